package com.ixtator.sdk.auth.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The server's answer to a device registration, and the base of the stored keys. No field may
 * share a JSON name with a field of Keys or Session, since Gson writes them into one object.
 */
public class Device {

    @Expose
    @SerializedName("kid")
    protected String kid;

    @Expose
    @SerializedName("uid")
    protected String uid;

    @Expose
    @SerializedName("alias")
    protected String alias;

    @Expose
    @SerializedName("state")
    protected String state;

    /**
     * Epoch seconds.
     */
    @Expose
    @SerializedName("notBefore")
    protected long notBefore;

    /**
     * Epoch seconds.
     */
    @Expose
    @SerializedName("notAfter")
    protected long notAfter;

    @Expose
    @SerializedName("serviceUrl")
    protected String serviceUrl;

    /**
     * Base64 of the server's public key.
     */
    @Expose
    @SerializedName("publicKey")
    protected String publicKey;

    /**
     * Base64 of the auth and confirm key blobs, encrypted for the device's transport key.
     */
    @Expose
    @SerializedName("encryptedBlobs")
    protected String encryptedBlobs;

    public String getKid() {
        return kid;
    }

    public String getUid() {
        return uid;
    }

    protected void setUid(String uid) {
        this.uid = uid;
    }

    public String getAlias() {
        return alias;
    }

    public String getState() {
        return state;
    }

    public String getServiceUrl() {
        return serviceUrl;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public String getEncryptedBlobs() {
        return encryptedBlobs;
    }
}
