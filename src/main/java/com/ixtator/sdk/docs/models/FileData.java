package com.ixtator.sdk.docs.models;

/**
 * A downloaded PDF and the number of pages of the document it belongs to.
 */
public class FileData {
    public byte[] data;
    public int pageCount;

    public FileData(byte[] data, int pageCount) {
        this.data = data;
        this.pageCount = pageCount;
    }
}
