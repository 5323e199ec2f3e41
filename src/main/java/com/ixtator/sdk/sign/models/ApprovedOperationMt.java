package com.ixtator.sdk.sign.models;

import com.ixtator.sdk.ModelTemplate;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The user's answer to a transaction; its JSON is what the confirmation HMAC covers. timestamp is
 * in epoch seconds.
 */
public class ApprovedOperationMt extends ModelTemplate {

    @Expose
    @SerializedName("transactionId")
    private String transactionId;

    @Expose
    @SerializedName("confirm")
    private List<ConfirmRequest> confirm;

    @Expose
    @SerializedName("decline")
    private List<DeclineRequest> decline;

    @Expose
    @SerializedName("timestamp")
    private long timestamp;

    public ApprovedOperationMt(String transactionId, List<ConfirmRequest> confirm, List<DeclineRequest> decline, long timestamp) {
        this.transactionId = transactionId;
        this.confirm = confirm;
        this.decline = decline;
        this.timestamp = timestamp;
    }
}
