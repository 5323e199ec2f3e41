package com.ixtator.sdk.cert.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * A PKCS#10 request signed with a key held on the device, sent for the request rid.
 */
public class ClientCertRequest {

    @Expose
    @SerializedName("caId")
    private int caId;

    @Expose
    @SerializedName("rid")
    private String rid;

    /**
     * Base64 of the signed request.
     */
    @Expose
    @SerializedName("request")
    private String request;

    @Expose
    @SerializedName("parameters")
    private Map<String, String> parameters;

    public ClientCertRequest(int caId, String rid, String request, Map<String, String> parameters) {
        this.caId = caId;
        this.rid = rid;
        this.request = request;
        this.parameters = parameters;
    }
}
