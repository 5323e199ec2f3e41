/*
 * JSON body for the certificate unhold call, carrying only the cid of the certificate to resume.
 */
package com.ixtator.sdk.cert.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Resumes a suspended certificate.
 */
public class UnholdCertRequest {

    @Expose
    @SerializedName("cid")
    private String cid;

    public UnholdCertRequest(String cid) {
        this.cid = cid;
    }
}
