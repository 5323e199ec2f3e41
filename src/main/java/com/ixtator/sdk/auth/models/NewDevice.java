package com.ixtator.sdk.auth.models;

import com.google.gson.GsonBuilder;

/**
 * Payload of a "newdev" QR code. The SDK only checks that it parses; its fields are left to the
 * app, which gets the payload from RawQR.
 */
public class NewDevice {

    public static NewDevice fromJsonString(String json) {
        return new GsonBuilder().disableHtmlEscaping().create().fromJson(json, NewDevice.class);
    }
}
