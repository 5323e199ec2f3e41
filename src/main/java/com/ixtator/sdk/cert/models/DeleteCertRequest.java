package com.ixtator.sdk.cert.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Deletes a certificate by cid or a request by rid; either may be null.
 */
public class DeleteCertRequest {

    @Expose
    @SerializedName("cid")
    private String cid;

    @Expose
    @SerializedName("rid")
    private String rid;

    public DeleteCertRequest(String cid, String rid) {
        this.cid = cid;
        this.rid = rid;
    }
}
