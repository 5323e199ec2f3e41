package com.ixtator.sdk.sign.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A confirmed document: its id and hash, and for client-side operations one of the signature
 * (hex), the id of the uploaded signature or the id of the uploaded plaintext.
 */
public class ConfirmRequest {

    @Expose
    @SerializedName("docId")
    private String docId;

    @Expose
    @SerializedName("hash")
    private String hash;

    @Expose
    @SerializedName("signature")
    private String signature;

    @Expose
    @SerializedName("signedDocId")
    private String signedDocId;

    @Expose
    @SerializedName("decryptedDocId")
    private String decryptedDocId;

    public ConfirmRequest(String docId, String hash) {
        this.docId = docId;
        this.hash = hash;
    }

    public ConfirmRequest(String docId, String hash, String signature, String signedDocId, String decryptedDocId) {
        this.docId = docId;
        this.hash = hash;
        this.signature = signature;
        this.signedDocId = signedDocId;
        this.decryptedDocId = decryptedDocId;
    }

    public String getDocId() {
        return docId;
    }
}
