package com.ixtator.sdk.docs.models;

/**
 * Names a document already uploaded to the server.
 */
public class UploadDocInfo {
    private String docId;

    public UploadDocInfo(String docId) {
        this.docId = docId;
    }

    public String getDocId() {
        return docId;
    }
}
