/*
 * JSON body for the certificate naming call. The body's Gson leaves out null fields, so a null
 * name is not sent.
 */
package com.ixtator.sdk.cert.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gives a certificate a display name.
 */
public class SetCertFriendlyNameRequest {

    @Expose
    @SerializedName("cid")
    private String cid;

    @Expose
    @SerializedName("name")
    private String name;

    public SetCertFriendlyNameRequest(String cid, String name) {
        this.cid = cid;
        this.name = name;
    }
}
