package com.ixtator.sdk.sign.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * What an operation does; type is "signDocument" or "decryptDocument" for client-side ones.
 */
public class OperationDescription {

    @Expose
    @SerializedName("type")
    private String type;

    public String getType() {
        return type;
    }
}
