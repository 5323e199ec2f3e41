package com.ixtator.sdk.sign.models;

import com.ixtator.sdk.ModelTemplate;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of a transaction confirmation: the approved operation as JSON text, next to the HMAC the
 * confirmation key made over exactly that text.
 */
public class ApproveRequestMT extends ModelTemplate {

    @Expose
    @SerializedName("approvedOperation")
    private String approvedOperation;

    @Expose
    @SerializedName("confHmac")
    private String confHmac;

    public ApproveRequestMT(String approvedOperation, String confHmac) {
        this.approvedOperation = approvedOperation;
        this.confHmac = confHmac;
    }
}
