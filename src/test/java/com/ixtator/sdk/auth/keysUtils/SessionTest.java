package com.ixtator.sdk.auth.keysUtils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ixtator.sdk.auth.models.Device;
import com.ixtator.sdk.auth.models.KInit;
import com.ixtator.sdk.interfaces.SessionCallback;
import com.ixtator.sdk.utils.Constants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;

import stubs.jni.KeyBlobs;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private static final String PASSWORD = "12345678";
    private static final String DEFAULT_PASSWORD = "11111111";

    private final Context context = RuntimeEnvironment.getApplication();
    private byte[] authKey;
    private byte[] confirmKey;

    /** What getSession reported. */
    private static class Result implements SessionCallback {
        Session session;
        Integer code;

        @Override public void onOperationSuccessful(Session session) { this.session = session; }
        @Override public void onOperationFailed(int errorCode, String errorDescription, Throwable throwable) { code = errorCode; }
    }

    @After
    public void close() {
        Session.closeSession();
    }

    /** The server's side of registration: key blobs for the device's transport key, as a Device. */
    private Keys register(String kid, String confirmPassword, int flags, long notAfter) throws Exception {
        long[] transport = new long[1];
        assertEquals(0, JniUtils.getTransportKeyJNI(transport));
        byte[] transportPublicKey = JniUtils.getPublicKeyInfoJNI(transport[0], new int[1]);
        KeyPair server = KeyBlobs.transportKeyPair();
        authKey = KeyBlobs.random(32);
        confirmKey = KeyBlobs.random(32);
        byte[] blobs = KeyBlobs.encryptForTransport(transportPublicKey, server,
                KeyBlobs.protect(kid.getBytes(), authKey, DEFAULT_PASSWORD.getBytes(), flags),
                KeyBlobs.protect(kid.getBytes(), confirmKey, confirmPassword.getBytes(), flags));
        JsonObject json = new JsonObject();
        json.addProperty("kid", kid);
        json.addProperty("uid", "user-" + kid);
        json.addProperty("notAfter", notAfter);
        json.addProperty("serviceUrl", "https://127.0.0.1/dss");
        json.addProperty("publicKey", Base64.encodeToString(server.getPublic().getEncoded(), Base64.NO_WRAP));
        json.addProperty("encryptedBlobs", Base64.encodeToString(blobs, Base64.NO_WRAP));
        Keys keys = Keys.getKeysFromDevice(context, JniUtils.getJni(), new Gson().fromJson(json, Device.class), transport[0]);
        keys.saveKeys(context);
        return keys;
    }

    private Keys register(String kid, int flags) throws Exception {
        return register(kid, PASSWORD, flags, System.currentTimeMillis() / 1000 + 3600);
    }

    /**
     * The host's first unlock after registration: both keys opened once and saved, which stores
     * the key's protection flags and its strong mark (a key without flag 0x0200 allows silent
     * sessions).
     */
    private Session openOnce(Keys keys, String password) {
        Session session = Session.decryptBothKeys(keys, password);
        session.saveStrongType(context);
        session.saveKeys(context);
        return session;
    }

    private Result open(Constants.KeyType keyType, String kid, String password) {
        Result result = new Result();
        Session.getSession(context, keyType, kid, password, true, result);
        return result;
    }

    /** Checks a "myDSS kid:hmac:nonce" header against the key the server issued. */
    private void assertHeader(byte[] key, String kid, String header, String androidId, String body) {
        String[] parts = header.substring("myDSS ".length()).split(":");
        assertEquals(kid, parts[0]);
        String data = kid + androidId + body + new String(Base64.decode(parts[2], Base64.NO_WRAP), StandardCharsets.ISO_8859_1)
                + System.currentTimeMillis() / 1000 / 180;
        assertArrayEquals(KeyBlobs.hmac(key, data.getBytes(StandardCharsets.ISO_8859_1)), Base64.decode(parts[1], Base64.NO_WRAP));
    }

    @Test
    public void authSessionSignsRequests() throws Exception {
        openOnce(register("k1", 0), PASSWORD);
        Session.closeSession();
        Session session = open(Constants.KeyType.AUTH_KEY, "k1", null).session;
        assertHeader(authKey, "k1", session.buildAuthorizationHeader(context, Constants.KeyType.AUTH_KEY, "{\"a\":1}"), "", "{\"a\":1}");
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        assertHeader(authKey, "k1", session.buildAuthorizationHeader(context, Constants.KeyType.AUTH_KEY, true, "b"), "a1b2c3d4", "b");
    }

    @Test
    public void silentConfirmSessionNeedsTheRightPassword() throws Exception {
        openOnce(register("k1", 0), PASSWORD);
        Session.closeSession();

        assertEquals(Integer.valueOf(31), open(Constants.KeyType.CONFIRM_KEY, "k1", null).code);
        assertEquals(Integer.valueOf(27), open(Constants.KeyType.CONFIRM_KEY, "k1", "wrong").code);
        Session session = open(Constants.KeyType.CONFIRM_KEY, "k1", PASSWORD).session;
        String hmac = session.buildConfHmacForOperation(context, "eyJvcCI6MX0=");
        assertArrayEquals(KeyBlobs.hmac(confirmKey, "k1eyJvcCI6MX0=".getBytes()), Base64.decode(hmac, Base64.NO_WRAP));
        // The open session serves both key types until it is closed
        assertSame(session, open(Constants.KeyType.CONFIRM_KEY, "k1", null).session);
        assertSame(session, open(Constants.KeyType.AUTH_KEY, "k1", null).session);
        Session.closeSession();
        assertEquals(Integer.valueOf(31), open(Constants.KeyType.CONFIRM_KEY, "k1", null).code);
    }

    @Test
    public void keysThatCannotOpenAreRefused() throws Exception {
        assertEquals(Integer.valueOf(15), open(Constants.KeyType.AUTH_KEY, "unknown", null).code);

        register("old", PASSWORD, 0, System.currentTimeMillis() / 1000 - 60);
        assertEquals(Integer.valueOf(5), open(Constants.KeyType.AUTH_KEY, "old", null).code);

        Keys keys = register("k1", 0);
        for (int i = 0; i < 3; i++) {
            keys.registerError(context);
        }
        assertEquals(Integer.valueOf(20), open(Constants.KeyType.AUTH_KEY, "k1", null).code);
    }

    @Test
    public void keyWithoutProtectionOpensBothKeys() throws Exception {
        Session session = openOnce(register("k1", DEFAULT_PASSWORD, 0, System.currentTimeMillis() / 1000 + 3600), DEFAULT_PASSWORD);
        assertTrue(session.changeProtectionType(Constants.KeyProtectionType.NO_PROTECTION));
        session.saveKeys(context);
        Session.closeSession();

        Result result = new Result();
        Session.getSession(context, Constants.KeyType.CONFIRM_KEY, "k1", null, false, result);
        assertNotNull(result.session.buildConfHmacForOperation(context, "x"));
    }

    @Test
    public void changedPasswordIsTheOneThatOpens() throws Exception {
        Session session = openOnce(register("k1", 0), PASSWORD);
        assertTrue(session.changePassword("87654321"));
        session.saveKeys(context);

        Keys stored = Keys.loadKeys(context, "k1");
        assertTrue(Session.checkPassword(context, stored, "87654321"));
        assertFalse(Session.checkPassword(context, stored, PASSWORD));
    }

    @Test
    public void protectionTypeFollowsTheKeyFlags() throws Exception {
        // 0x0080 denies storing the password under the OS's protection; 0x0020 sets a password policy
        Keys keys = register("k1", 0x00A0);
        Session session = Session.decryptBothKeys(keys, PASSWORD);
        assertEquals(1, session.getPassPolicy());
        assertFalse(session.changeProtectionType(Constants.KeyProtectionType.BIOMETRIC));
        assertFalse(session.changeProtectionType(Constants.KeyProtectionType.NO_PROTECTION));
        assertTrue(session.changeProtectionType(Constants.KeyProtectionType.PASSWORD));
    }

    @Test
    public void activationKeySignsItsToken() throws Exception {
        byte[] key = KeyBlobs.random(32);
        String content = Base64.encodeToString(KeyBlobs.protect("act1".getBytes(), key, "qr-pass".getBytes(), 0), Base64.NO_WRAP);
        KInit kInit = KInit.fromJsonString("{\"kid\":\"act1\",\"keyContent\":\"" + content + "\",\"serviceUrl\":\"https://127.0.0.1/dss\"}");

        assertNull(KInitSession.getKinitSession(kInit, "wrong"));
        KInitSession session = KInitSession.getKinitSession(kInit, "qr-pass");
        assertHeader(key, "act1", session.buildAuthorizationHeader("token"), "", "token");
        assertEquals("https://127.0.0.1/dss/", session.getServiceUrl());
    }
}
