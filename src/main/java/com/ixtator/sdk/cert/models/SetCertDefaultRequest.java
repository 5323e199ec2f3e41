/*
 * JSON body for the default-certificate call. isDefault true marks the certificate named by cid as
 * the default, and false clears that mark.
 */
package com.ixtator.sdk.cert.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Sets or clears a certificate as the user's default.
 */
public class SetCertDefaultRequest {

    @Expose
    @SerializedName("cid")
    private String cid;

    @Expose
    @SerializedName("isDefault")
    private boolean isDefault;

    public SetCertDefaultRequest(String cid, boolean isDefault) {
        this.cid = cid;
        this.isDefault = isDefault;
    }
}
