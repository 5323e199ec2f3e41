package com.ixtator.sdk.sign.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A document of an operation, with the text and views the operation screen shows for it.
 */
public class Document {

    @Expose
    @SerializedName("id")
    private String id;

    @Expose
    @SerializedName("hash")
    private String hash;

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

    /**
     * Id of the document holding the encrypted data, for XML decryption.
     */
    @Expose
    @SerializedName("documentPreDataId")
    private String documentPreDataId;

    /**
     * Hex of the encrypted key, for XML decryption.
     */
    @Expose
    @SerializedName("xmlEncryptedKey")
    private String xmlEncryptedKey;

    /**
     * Hex of the hash to sign when the whole document is not required.
     */
    @Expose
    @SerializedName("documentPreSignedHash")
    private String documentPreSignedHash;

    public Document(String id, String hash, String snippet, String documentInfo,
                    boolean printableViewAvailable, boolean rawViewAvailable) {
        this.id = id;
        this.hash = hash;
        this.snippet = snippet;
        this.documentInfo = documentInfo;
        this.printableViewAvailable = printableViewAvailable;
        this.rawViewAvailable = rawViewAvailable;
    }

    public String getId() {
        return id;
    }

    public String getHash() {
        return hash;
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

    public String getDocumentPreDataId() {
        return documentPreDataId;
    }

    public String getXmlEncryptedKey() {
        return xmlEncryptedKey;
    }

    public String getDocumentPreSignedHash() {
        return documentPreSignedHash;
    }
}
