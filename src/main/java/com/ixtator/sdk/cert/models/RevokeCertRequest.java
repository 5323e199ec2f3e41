/*
 * JSON body for the certificate revoke call; Gson writes the cid, reason and revokeTime under the
 * annotated names.
 */
package com.ixtator.sdk.cert.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Revokes a certificate for a reason code from revokeTime.
 */
public class RevokeCertRequest {

    @Expose
    @SerializedName("cid")
    private String cid;

    @Expose
    @SerializedName("reason")
    private int reason;

    @Expose
    @SerializedName("revokeTime")
    private long revokeTime;

    /**
     * The reason and the time are stored as given, with no range check here.
     */
    public RevokeCertRequest(String cid, int reason, long revokeTime) {
        this.cid = cid;
        this.reason = reason;
        this.revokeTime = revokeTime;
    }
}
