package com.ixtator.sdk.auth.models;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Payload of a "verification" QR code: the seed for the key with this uid and kid.
 */
public class Verification {

    @Expose
    @SerializedName("uid")
    private String uid;

    @Expose
    @SerializedName("kid")
    private String kid;

    @Expose
    @SerializedName("seed")
    private String seed;

    public String getUid() {
        return uid;
    }

    public String getKid() {
        return kid;
    }

    public String getSeed() {
        return seed;
    }

    public static Verification fromJsonString(String json) {
        return new GsonBuilder().disableHtmlEscaping().create().fromJson(json, Verification.class);
    }
}
