package com.ixtator.sdk.auth.models;

import com.ixtator.sdk.sign.models.Operation;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Payload of a "transaction" QR code: the user's uid and the operation to confirm.
 */
public class Transaction {
    private static volatile Transaction sLoaded;

    @Expose
    @SerializedName("uid")
    private String uid;

    @Expose
    @SerializedName("operation")
    private Operation operation;

    /**
     * The transaction last parsed by fromJsonString, or null when none was.
     */
    public static Transaction getInstance() {
        return sLoaded;
    }

    public String getUid() {
        return uid;
    }

    public Operation getOperation() {
        return operation;
    }

    /**
     * Parses the payload and keeps the result as the loaded transaction.
     */
    public static Transaction fromJsonString(String json) {
        sLoaded = new GsonBuilder().disableHtmlEscaping().create().fromJson(json, Transaction.class);
        return sLoaded;
    }
}
