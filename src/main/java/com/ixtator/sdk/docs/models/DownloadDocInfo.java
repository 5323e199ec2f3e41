/*
 * Gson model of the documents/{id}/info answer. Each field carries @Expose, so it is still read
 * when Gson excludes unexposed fields. A key missing from the JSON leaves its string null or its
 * flag false.
 */
package com.ixtator.sdk.docs.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A stored document's info: its hash, the text shown for it, and which views the server offers.
 */
public class DownloadDocInfo {

    @Expose
    @SerializedName("documentHash")
    private String documentHash;

    @Expose
    @SerializedName("snippet")
    private String snippet;

    @Expose
    @SerializedName("documentInfo")
    private String documentInfo;

    @Expose
    @SerializedName("printableViewAvailable")
    private boolean printableViewAvailable;

    @Expose
    @SerializedName("rawViewAvailable")
    private boolean rawViewAvailable;

    public String getDocumentHash() {
        return documentHash;
    }

    public String getSnippet() {
        return snippet;
    }

    public String getDocumentInfo() {
        return documentInfo;
    }

    public boolean isPrintableViewAvailable() {
        return printableViewAvailable;
    }

    public boolean isRawViewAvailable() {
        return rawViewAvailable;
    }
}
