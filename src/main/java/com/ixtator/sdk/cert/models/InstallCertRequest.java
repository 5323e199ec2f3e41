package com.ixtator.sdk.cert.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Hands the server a certificate to keep for the user.
 */
public class InstallCertRequest {

    @Expose
    @SerializedName("cert")
    private String cert;

    public InstallCertRequest(String cert) {
        this.cert = cert;
    }
}
