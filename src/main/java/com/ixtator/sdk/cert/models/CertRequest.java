package com.ixtator.sdk.cert.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * Request for a new certificate from a CA, by template and distinguished name.
 */
public class CertRequest {

    @Expose
    @SerializedName("caId")
    private int caId;

    @Expose
    @SerializedName("tpl")
    private String tpl;

    @Expose
    @SerializedName("dn")
    private Map<String, String> dn;

    public CertRequest(int caId, String tpl, Map<String, String> dn) {
        this.caId = caId;
        this.tpl = tpl;
        this.dn = dn;
    }
}
