package com.ixtator.sdk.cert.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Names the crypto provider and the key container on the device. The container name starts with
 * a 12-character reader prefix, such as "\\.\HDIMAGE\".
 */
public class ProviderInfo {

    @Expose
    @SerializedName("provName")
    private String provName;

    @Expose
    @SerializedName("provType")
    private int provType;

    @Expose
    @SerializedName("containerName")
    private String containerName;

    public ProviderInfo(String provName, int provType, String containerName) {
        this.provName = provName;
        this.provType = provType;
        this.containerName = containerName;
    }

    public String getProvName() {
        return provName;
    }

    public int getProvType() {
        return provType;
    }

    public String getContainerName() {
        return containerName;
    }
}
