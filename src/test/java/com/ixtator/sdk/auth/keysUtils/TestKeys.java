/*
 * Plays the server's part of registration for the keysUtils tests. Each instance makes two random
 * 32-byte keys and wraps each with KeyBlobs under a password and the given flags; the auth key
 * always uses DEFAULT_PASSWORD and the confirm key the given one. Both are encrypted for the
 * device's transport key and passed as Device JSON through Keys.getKeysFromDevice, and the result
 * is saved. Tests keep authKey and confirmKey to recompute HMACs.
 */
package com.ixtator.sdk.auth.keysUtils;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ixtator.sdk.auth.models.Device;

import java.security.KeyPair;

import stubs.jni.KeyBlobs;

/** The server's side of registration: key blobs for the device's transport key, as a Device, stored. */
class TestKeys {
    static final String PASSWORD = "12345678";
    static final String DEFAULT_PASSWORD = "11111111";

    /**
     * Raw key bytes, shared by every register call on this instance, so signatures can be checked
     * against them.
     */
    final byte[] authKey = KeyBlobs.random(32);
    final byte[] confirmKey = KeyBlobs.random(32);
    private final Context context;

    TestKeys(Context context) {
        this.context = context;
    }

    Keys register(String kid, String confirmPassword, int flags, long notAfter) throws Exception {
        // Each registration gets a new JNI transport key. Its public part receives the blobs, and
        // its handle lets getKeysFromDevice decrypt them.
        long[] transport = new long[1];
        assertEquals(0, JniUtils.getTransportKeyJNI(transport));
        byte[] transportPublicKey = JniUtils.getPublicKeyInfoJNI(transport[0], new int[1]);
        // The server-side key pair used for the encryption. Its public key travels in the JSON as
        // "publicKey".
        KeyPair server = KeyBlobs.transportKeyPair();
        byte[] blobs = KeyBlobs.encryptForTransport(transportPublicKey, server,
                KeyBlobs.protect(kid.getBytes(), authKey, DEFAULT_PASSWORD.getBytes(), flags),
                KeyBlobs.protect(kid.getBytes(), confirmKey, confirmPassword.getBytes(), flags));
        JsonObject json = new JsonObject();
        json.addProperty("kid", kid);
        json.addProperty("uid", "user-" + kid);
        // notAfter is epoch seconds. The short overload sets now + 3600, one hour ahead, while
        // SessionTest passes a past value for an expired key.
        json.addProperty("notAfter", notAfter);
        json.addProperty("serviceUrl", "https://127.0.0.1/dss");
        json.addProperty("publicKey", Base64.encodeToString(server.getPublic().getEncoded(), Base64.NO_WRAP));
        json.addProperty("encryptedBlobs", Base64.encodeToString(blobs, Base64.NO_WRAP));
        Keys keys = Keys.getKeysFromDevice(context, JniUtils.getJni(), new Gson().fromJson(json, Device.class), transport[0]);
        keys.saveKeys(context);
        return keys;
    }

    /**
     * Confirm password PASSWORD and one hour of validity.
     */
    Keys register(String kid, int flags) throws Exception {
        return register(kid, PASSWORD, flags, System.currentTimeMillis() / 1000 + 3600);
    }

    /**
     * The host's first unlock after registration: both keys opened once and saved, which stores
     * the key's protection flags and its strong mark (a key without flag 0x0200 allows silent
     * sessions).
     */
    Session openOnce(Keys keys, String password) {
        Session session = Session.decryptBothKeys(keys, password);
        session.saveStrongType(context);
        session.saveKeys(context);
        return session;
    }
}
