/*
 * Immutable record of a local file to upload. DocsRestUtils.uploadDocumentCall reads the bytes
 * from the URI's path and puts fileName into the JSON body.
 */
package com.ixtator.sdk.docs.models;

import java.net.URI;

/**
 * A local file to upload as a document.
 */
public class UploadFile {
    private final String fileName;
    private final String mimeType;
    private final String description;
    /**
     * Only getPath() of this URI is used to open the file, so its scheme and host play no part.
     */
    private final URI fileUri;

    public UploadFile(String fileName, String mimeType, String description, URI fileUri) {
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.description = description;
        this.fileUri = fileUri;
    }

    public String getFileName() {
        return fileName;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getDescription() {
        return description;
    }

    public URI getFileUri() {
        return fileUri;
    }
}
