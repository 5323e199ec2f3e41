package com.ixtator.sdk.auth.models;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Payload of a "kinit" QR code: the initial key, encrypted under the activation password, with
 * its kid and the service address.
 */
public class KInit {

    @Expose
    @SerializedName("kid")
    protected String kid;

    /**
     * Base64 of the encrypted key.
     */
    @Expose
    @SerializedName("keyContent")
    protected String keyContent;

    @Expose
    @SerializedName("serviceUrl")
    private String serviceUrl;

    public String getKeyContent() {
        return keyContent;
    }

    public String getServiceUrl() {
        return serviceUrl;
    }

    public static KInit fromJsonString(String json) {
        return new GsonBuilder().disableHtmlEscaping().create().fromJson(json, KInit.class);
    }
}
