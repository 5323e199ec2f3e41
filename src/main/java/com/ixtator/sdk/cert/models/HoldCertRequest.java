/*
 * JSON body for the certificate hold call; Gson writes the cid and both times under the annotated
 * names.
 */
package com.ixtator.sdk.cert.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Suspends a certificate from holdTime until unHoldTime.
 */
public class HoldCertRequest {

    @Expose
    @SerializedName("cid")
    private String cid;

    @Expose
    @SerializedName("holdTime")
    private long holdTime;

    @Expose
    @SerializedName("unHoldTime")
    private long unHoldTime;

    /**
     * Times are stored exactly as given; this constructor does not check that holdTime precedes
     * unHoldTime.
     */
    public HoldCertRequest(String cid, long holdTime, long unHoldTime) {
        this.cid = cid;
        this.holdTime = holdTime;
        this.unHoldTime = unHoldTime;
    }
}
