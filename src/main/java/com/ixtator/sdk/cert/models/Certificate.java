package com.ixtator.sdk.cert.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A certificate or certificate request as the server reports it.
 */
public class Certificate {

    /**
     * Base64 of the DER certificate, or of the request while it is pending.
     */
    @Expose
    @SerializedName("content")
    private String content;

    @Expose
    @SerializedName("caId")
    private int caId;

    /**
     * Request id.
     */
    @Expose
    @SerializedName("rid")
    private int rid;

    /**
     * Certificate id, 0 while there is none.
     */
    @Expose
    @SerializedName("cid")
    private int cid;

    /**
     * "active", "out_of_order", "pending", "hold" or "revoked".
     */
    @Expose
    @SerializedName("state")
    private String state;

    /**
     * The name the user gave it, or null.
     */
    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("isDefault")
    private boolean isDefault;

    public String getContent() {
        return content;
    }

    public int getCaId() {
        return caId;
    }

    public int getRid() {
        return rid;
    }

    public int getCid() {
        return cid;
    }

    public String getState() {
        return state;
    }

    public String getName() {
        return name;
    }

    public boolean getIsDefault() {
        return isDefault;
    }
}
