/*
 * Tests Session and KInitSession without any screen: silent opening with a password, reuse of the
 * single open session, closing when the app stops, refusal codes for unknown, expired and blocked
 * keys, password and protection changes, and activation sessions. Signatures are recomputed with
 * KeyBlobs from the raw keys TestKeys issued and compared byte for byte with what the SDK
 * produced. @After closes the session so no test inherits an open one.
 */
package com.ixtator.sdk.auth.keysUtils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.ixtator.sdk.CryptoProDss;
import com.ixtator.sdk.auth.models.KInit;
import com.ixtator.sdk.interfaces.SessionCallback;
import com.ixtator.sdk.utils.Constants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import stubs.jni.KeyBlobs;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    /**
     * TestKeys protects the confirm key with PASSWORD and the auth key with DEFAULT_PASSWORD.
     */
    private static final String PASSWORD = TestKeys.PASSWORD;
    private static final String DEFAULT_PASSWORD = TestKeys.DEFAULT_PASSWORD;

    private final Context context = RuntimeEnvironment.getApplication();
    private final TestKeys server = new TestKeys(context);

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

    /**
     * The result is read straight after the call, with no looper idling, so these paths must
     * report before getSession returns.
     */
    private Result open(Constants.KeyType keyType, String kid, String password) {
        Result result = new Result();
        Session.getSession(context, keyType, kid, password, true, result);
        return result;
    }

    /** Checks a "myDSS kid:hmac:nonce" header against the key the server issued. */
    private void assertHeader(byte[] key, String kid, String header, String androidId, String body) {
        // The header is "myDSS kid:hmac:nonce". The signed data is kid + Android ID + body +
        // decoded nonce + current 180-second window index; for example, t = 1,000,000 s gives
        // window 5555. ISO-8859-1 maps each nonce byte to one char and back unchanged.
        String[] parts = header.substring("myDSS ".length()).split(":");
        assertEquals(kid, parts[0]);
        String data = kid + androidId + body + new String(Base64.decode(parts[2], Base64.NO_WRAP), StandardCharsets.ISO_8859_1)
                + System.currentTimeMillis() / 1000 / 180;
        assertArrayEquals(KeyBlobs.hmac(key, data.getBytes(StandardCharsets.ISO_8859_1)), Base64.decode(parts[1], Base64.NO_WRAP));
    }

    @Test
    public void authSessionSignsRequests() throws Exception {
        server.openOnce(server.register("k1", 0), PASSWORD);
        Session.closeSession();
        // The auth key opens with no password given.
        Session session = open(Constants.KeyType.AUTH_KEY, "k1", null).session;
        // ANDROID_ID is not set yet, so the expected data uses an empty ID. After it is set, the
        // overload taking true must sign with "a1b2c3d4".
        assertHeader(server.authKey, "k1", session.buildAuthorizationHeader(context, Constants.KeyType.AUTH_KEY, "{\"a\":1}"), "", "{\"a\":1}");
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        assertHeader(server.authKey, "k1", session.buildAuthorizationHeader(context, Constants.KeyType.AUTH_KEY, true, "b"), "a1b2c3d4", "b");
    }

    @Test
    public void silentConfirmSessionNeedsTheRightPassword() throws Exception {
        server.openOnce(server.register("k1", 0), PASSWORD);
        Session.closeSession();

        // No password gives 31 and a wrong one gives 27. The confirmation HMAC covers only kid +
        // operation string, with no nonce or time.
        assertEquals(Integer.valueOf(31), open(Constants.KeyType.CONFIRM_KEY, "k1", null).code);
        assertEquals(Integer.valueOf(27), open(Constants.KeyType.CONFIRM_KEY, "k1", "wrong").code);
        Session session = open(Constants.KeyType.CONFIRM_KEY, "k1", PASSWORD).session;
        String hmac = session.buildConfHmacForOperation(context, "eyJvcCI6MX0=");
        assertArrayEquals(KeyBlobs.hmac(server.confirmKey, "k1eyJvcCI6MX0=".getBytes()), Base64.decode(hmac, Base64.NO_WRAP));
        // The open session serves both key types until it is closed
        assertSame(session, open(Constants.KeyType.CONFIRM_KEY, "k1", null).session);
        assertSame(session, open(Constants.KeyType.AUTH_KEY, "k1", null).session);
        // Once closed, the silent request fails with 31 again.
        Session.closeSession();
        assertEquals(Integer.valueOf(31), open(Constants.KeyType.CONFIRM_KEY, "k1", null).code);
    }

    @Test
    public void sessionClosesWhenTheAppStops() throws Exception {
        // What the lifecycle-process AAR's manifest entry does in a merged app manifest
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        // initDSS gets the activity. Stopping it and idling a second covers the delay
        // ProcessLifecycleOwner waits before reporting the stop, after which the open session is
        // gone.
        ActivityController<FragmentActivity> app = Robolectric.buildActivity(FragmentActivity.class).setup();
        CryptoProDss.initDSS(app.get());
        server.openOnce(server.register("k1", 0), PASSWORD);
        assertNotNull(open(Constants.KeyType.CONFIRM_KEY, "k1", null).session);

        app.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Integer.valueOf(31), open(Constants.KeyType.CONFIRM_KEY, "k1", null).code);
    }

    @Test
    public void keysThatCannotOpenAreRefused() throws Exception {
        // The expected codes are 15 for an unknown kid, 5 for a key whose notAfter passed 60 s
        // ago, and 20 after three recorded errors block the key.
        assertEquals(Integer.valueOf(15), open(Constants.KeyType.AUTH_KEY, "unknown", null).code);

        server.register("old", PASSWORD, 0, System.currentTimeMillis() / 1000 - 60);
        assertEquals(Integer.valueOf(5), open(Constants.KeyType.AUTH_KEY, "old", null).code);

        Keys keys = server.register("k1", 0);
        for (int i = 0; i < 3; i++) {
            keys.registerError(context);
        }
        assertEquals(Integer.valueOf(20), open(Constants.KeyType.AUTH_KEY, "k1", null).code);
    }

    @Test
    public void keyWithoutProtectionOpensBothKeys() throws Exception {
        // Both keys are wrapped with the default password, so NO_PROTECTION is accepted.
        // getSession then opens the confirm key without any password.
        Session session = server.openOnce(server.register("k1", DEFAULT_PASSWORD, 0, System.currentTimeMillis() / 1000 + 3600), DEFAULT_PASSWORD);
        assertTrue(session.changeProtectionType(Constants.KeyProtectionType.NO_PROTECTION));
        session.saveKeys(context);
        Session.closeSession();

        Result result = new Result();
        Session.getSession(context, Constants.KeyType.CONFIRM_KEY, "k1", null, false, result);
        assertNotNull(result.session.buildConfHmacForOperation(context, "x"));
    }

    @Test
    public void changedPasswordIsTheOneThatOpens() throws Exception {
        Session session = server.openOnce(server.register("k1", 0), PASSWORD);
        // The new password replaces the old only once saved; checkPassword then accepts only the
        // new one against the stored key.
        assertTrue(session.changePassword("87654321"));
        session.saveKeys(context);

        Keys stored = Keys.loadKeys(context, "k1");
        assertTrue(Session.checkPassword(context, stored, "87654321"));
        assertFalse(Session.checkPassword(context, stored, PASSWORD));
    }

    @Test
    public void protectionTypeFollowsTheKeyFlags() throws Exception {
        // 0x0080 denies storing the password under the OS's protection; 0x0020 sets a password policy
        Keys keys = server.register("k1", 0x00A0);
        Session session = Session.decryptBothKeys(keys, PASSWORD);
        // Pass policy is 1 under the 0x0020 bit, and only PASSWORD protection is accepted.
        assertEquals(1, session.getPassPolicy());
        assertFalse(session.changeProtectionType(Constants.KeyProtectionType.BIOMETRIC));
        assertFalse(session.changeProtectionType(Constants.KeyProtectionType.NO_PROTECTION));
        assertTrue(session.changeProtectionType(Constants.KeyProtectionType.PASSWORD));
    }

    @Test
    public void activationKeySignsItsToken() throws Exception {
        // The activation key is wrapped under "qr-pass", so a wrong password yields null. Its
        // header uses the same format with an empty Android ID, and the service URL comes back
        // with a trailing slash.
        byte[] key = KeyBlobs.random(32);
        String content = Base64.encodeToString(KeyBlobs.protect("act1".getBytes(), key, "qr-pass".getBytes(), 0), Base64.NO_WRAP);
        KInit kInit = KInit.fromJsonString("{\"kid\":\"act1\",\"keyContent\":\"" + content + "\",\"serviceUrl\":\"https://127.0.0.1/dss\"}");

        assertNull(KInitSession.getKinitSession(kInit, "wrong"));
        KInitSession session = KInitSession.getKinitSession(kInit, "qr-pass");
        assertHeader(key, "act1", session.buildAuthorizationHeader("token"), "", "token");
        assertEquals("https://127.0.0.1/dss/", session.getServiceUrl());
    }
}
