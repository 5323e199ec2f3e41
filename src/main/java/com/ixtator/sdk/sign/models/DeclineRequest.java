/*
 * Holds only the rejected document's id, serialized under the key docId.
 */
package com.ixtator.sdk.sign.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A declined document.
 */
public class DeclineRequest {

    @Expose
    @SerializedName("docId")
    private String docId;

    public DeclineRequest(String docId) {
        this.docId = docId;
    }
}
