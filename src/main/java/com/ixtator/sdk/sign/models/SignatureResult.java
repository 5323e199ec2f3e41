package com.ixtator.sdk.sign.models;

import com.ixtator.sdk.ModelTemplate;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The server's result of a signing: the transaction and the ids of the documents it produced.
 */
public class SignatureResult extends ModelTemplate {

    @Expose
    @SerializedName("transactionId")
    private String transactionId;

    @Expose
    @SerializedName("documentIds")
    private List<String> documentIds;
}
