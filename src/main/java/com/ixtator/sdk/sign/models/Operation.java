package com.ixtator.sdk.sign.models;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An operation the user confirms: its documents, and for client-side operations the device
 * certificate and the parameters of the signing or decryption.
 */
public class Operation {

    @Expose
    @SerializedName("transactionId")
    private String transactionId;

    @Expose
    @SerializedName("description")
    private OperationDescription description;

    @Expose
    @SerializedName("documents")
    private Document[] documents;

    @Expose
    @SerializedName("isClientSide")
    private boolean isClientSide;

    /**
     * Decimal id of the device certificate for client-side operations.
     */
    @Expose
    @SerializedName("certificateId")
    private String certificateId;

    @Expose
    @SerializedName("parameters")
    private Map<String, String> parameters;

    @Expose
    @SerializedName("isFullDocRequired")
    private boolean isFullDocRequired;

    /**
     * Documents declined on the operation screen, sent as declined with a client-side
     * confirmation. Not part of the JSON.
     */
    private transient List<DeclineRequest> declineDocs = new ArrayList<>();

    /**
     * A copy with only the documents confirmed on the operation screen, carrying the declined ones.
     */
    public Operation pick(List<ConfirmRequest> confirmDocs, List<DeclineRequest> declineDocs) {
        Gson gson = new Gson();
        Operation picked = gson.fromJson(gson.toJson(this), Operation.class);
        List<Document> kept = new ArrayList<>();
        for (Document document : documents) {
            for (ConfirmRequest confirm : confirmDocs) {
                if (document.getId().equals(confirm.getDocId())) kept.add(document);
            }
        }
        picked.documents = kept.toArray(new Document[0]);
        picked.declineDocs = declineDocs;
        return picked;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public OperationDescription getDescription() {
        return description;
    }

    public Document[] getDocuments() {
        return documents;
    }

    public boolean getIsClientSide() {
        return isClientSide;
    }

    public String getCertificateId() {
        return certificateId;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public boolean getIsFullDocRequired() {
        return isFullDocRequired;
    }

    public List<DeclineRequest> getDeclineDocs() {
        return declineDocs;
    }
}
