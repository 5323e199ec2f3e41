/*
 * Drives Session.getSession for a CONFIRM key through its interactive paths under Robolectric: the
 * PasswordEnterView screen it starts, attempt counting and blocking, cancelling, personalisation
 * of that screen, and the biometric prompt with its fallback to the password screen. Each test
 * registers and first-unlocks "k1" through TestKeys, then closes the session so getSession has to
 * ask again. Results land in the shared session and code fields through one callback. The main
 * looper is idled after each step because screen starts and callbacks are posted to it.
 */
package com.ixtator.sdk.auth.keysUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.biometric.BiometricPrompt;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.fragment.app.FragmentActivity;

import com.ixtator.sdk.R;
import com.ixtator.sdk.auth.biometricUtils.Biometric;
import com.ixtator.sdk.auth.biometricUtils.CryptoUtils;
import com.ixtator.sdk.interfaces.BiometricCallback;
import com.ixtator.sdk.interfaces.SessionCallback;
import com.ixtator.sdk.policy.Policy;
import com.ixtator.sdk.ui.PasswordEnterView;
import com.ixtator.sdk.ui.components.SdkButtonFooter;
import com.ixtator.sdk.ui.components.SdkTextInput;
import com.ixtator.sdk.ui.customization.Customization;
import com.ixtator.sdk.utils.Constants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** The password screen and biometric unlock, as Session.getSession opens them. */
@RunWith(RobolectricTestRunner.class)
public class SessionScreensTest {
    /**
     * This is the same password TestKeys.register uses for the confirm key, so entering it on the
     * screen opens that key.
     */
    private static final String PASSWORD = TestKeys.PASSWORD;

    private final Application context = RuntimeEnvironment.getApplication();
    private final TestKeys server = new TestKeys(context);
    /**
     * Both stay null until the callback reports, so a null session means no success was delivered.
     */
    private Session session;
    private Integer code;
    private final SessionCallback callback = new SessionCallback() {
        @Override public void onOperationSuccessful(Session s) { session = s; }
        @Override public void onOperationFailed(int errorCode, String errorDescription, Throwable throwable) { code = errorCode; }
    };

    @After
    public void close() {
        Session.closeSession();
        // Puts the screen customization back to its defaults so the personalisation test cannot
        // affect later tests.
        Customization.fromJson("{}");
    }

    /** A key after its first unlock, closed again. */
    private Session registered() throws Exception {
        // openOnce stores the key's flags and strong mark. Closing afterwards matters because an
        // open session would be reused instead of opening the screen.
        Session first = server.openOnce(server.register("k1", 0), PASSWORD);
        Session.closeSession();
        return first;
    }

    private void getSession(Context from) {
        // With no password passed for a password-protected key, getSession starts the password
        // screen. The idle runs the start that was posted.
        Session.getSession(from, Constants.KeyType.CONFIRM_KEY, "k1", null, false, callback);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the password screen that was started last. */
    private PasswordEnterView passwordScreen() {
        // The started intent is popped here and checked, then the screen is built from that same
        // intent so it receives the request's extras.
        Intent intent = shadowOf(context).getNextStartedActivity();
        assertEquals(PasswordEnterView.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PasswordEnterView.class, intent).setup().get();
    }

    private static SdkTextInput input(PasswordEnterView screen) {
        // The text input is the first child of the edit container. Its own children are used by
        // index: 0 is the label, 2 the error line and 3 the hint line.
        return (SdkTextInput) ((LinearLayout) screen.findViewById(R.id.ac_sdk_enter_password_dialog_edit_container)).getChildAt(0);
    }

    /** The input's error (2) or hint (3) line; null when hidden. */
    private static String line(PasswordEnterView screen, int index) {
        TextView line = (TextView) input(screen).getChildAt(index);
        return line.getVisibility() == View.VISIBLE ? line.getText().toString() : null;
    }

    private static void enter(PasswordEnterView screen, String password) {
        // Replaces the whole text, not appends, then presses confirm as a user would.
        input(screen).getText().replace(0, input(screen).getText().length(), password);
        ((SdkButtonFooter) screen.findViewById(R.id.ac_sdk_enter_password_dialog_footer)).getButtonConfirm().performClick();
    }

    @Test
    public void rightPasswordOpensTheConfirmSession() throws Exception {
        registered();
        getSession(context);
        PasswordEnterView screen = passwordScreen();
        assertEquals("Password", ((TextView) screen.getSupportActionBar().getCustomView()).getText().toString());
        // Before any try, the hint shows the full count of three.
        assertEquals("Attempts left: 3", line(screen, 3));

        enter(screen, PASSWORD);
        // A correct password finishes the screen and hands the callback a session that can build a
        // confirmation HMAC.
        assertTrue(screen.isFinishing());
        assertNotNull(session.buildConfHmacForOperation(context, "x"));
    }

    @Test
    public void wrongAndEmptyPasswordsCountDownToTheBlock() throws Exception {
        registered();
        getSession(context);
        PasswordEnterView screen = passwordScreen();

        // An empty entry only shows an error and does not cost an attempt: one wrong entry after
        // it still leaves 2 of 3.
        enter(screen, "");
        assertEquals("Enter the password", line(screen, 2));
        enter(screen, "wrong");
        assertEquals("Incorrect password", line(screen, 2));
        assertEquals("Attempts left: 2", line(screen, 3));
        // The second and third wrong entries use up the last attempts. The block message replaces
        // the error, and the hint is hidden.
        enter(screen, "wrong");
        enter(screen, "wrong");
        assertEquals("No attempts left: the keys are blocked", line(screen, 2));
        assertNull(line(screen, 3));
        // Blocked, even the right password is refused
        enter(screen, PASSWORD);
        assertEquals("No attempts left: the keys are blocked", line(screen, 2));
        // The refused entry leaves the screen open, delivers no session and keeps the block in
        // storage.
        assertFalse(screen.isFinishing());
        assertNull(session);
        assertTrue(Keys.loadKeys(context, "k1").isBlocked());
    }

    @Test
    public void backCancelsWithCode11() throws Exception {
        registered();
        getSession(context);
        PasswordEnterView screen = passwordScreen();
        // Back finishes the screen and reports code 11 through onOperationFailed.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertEquals(Integer.valueOf(11), code);
    }

    @Test
    public void personalisationChangesThePasswordScreen() throws Exception {
        // The personalisation JSON sets the header colour, selects button text index 1 for the
        // password screen, and renames two dialog strings.
        File file = new File(context.getFilesDir(), "personalisation.json");
        Files.write(file.toPath(), ("{\"header\":{\"backgroundColor\":\"#00897B\"},\"viewButtonTextIndex\":{\"password\":1},"
                + "\"dialogString\":{\"passwordHeader\":\"Unlock\",\"numberOfAttempts\":\"Tries\"}}").getBytes());
        new Policy().setPersonalisation(file.toURI());

        registered();
        getSession(context);
        PasswordEnterView screen = passwordScreen();
        // The header colour #00897B shows up as the navigation bar colour, with full alpha added,
        // giving 0xFF00897B.
        assertEquals(0xFF00897B, screen.getWindow().getNavigationBarColor());
        assertEquals("Unlock", ((TextView) screen.getSupportActionBar().getCustomView()).getText().toString());
        // The renamed numberOfAttempts string still gets the count appended, giving "Tries: 3".
        assertEquals("Tries: 3", line(screen, 3));
        // Button text index 1 for the password screen makes the confirm button read "OK".
        assertEquals("OK", ((SdkButtonFooter) screen.findViewById(R.id.ac_sdk_enter_password_dialog_footer)).getButtonConfirm().getText().toString());
        // What the JSON leaves out keeps its default
        assertEquals("Key password", ((TextView) input(screen).getChildAt(0)).getText().toString());

        // An empty file returns, and the defaults apply again
        Files.write(file.toPath(), new byte[0]);
        // The reread runs on its own daemon thread with a 10 s limit. If reading hangs, the test
        // fails at the timeout instead of blocking the run, and the stuck thread cannot keep the
        // JVM alive.
        FutureTask<Void> read = new FutureTask<>(() -> { new Policy().setPersonalisation(file.toURI()); return null; });
        Thread reading = new Thread(read);
        reading.setDaemon(true);
        reading.start();
        read.get(10, TimeUnit.SECONDS);
        // After the empty file, the password button index is back to its default of 0.
        assertEquals(0, Customization.getCustomization(context).getViewButtonTextIndex().getPassword());
    }

    /** A BIOMETRIC key with the given stored password, on a device where biometric unlock can be used. */
    private FragmentActivity biometricKey(String keyMaterial) throws Exception {
        // The first unlock is converted to BIOMETRIC protection, and the password is stored
        // encoded with CryptoUtils. A null keyMaterial uses "k1" plus the key's create time, the
        // same material the later decode checks with; any other value leaves a password that value
        // cannot decode.
        Session first = registered();
        assertTrue(first.changeProtectionType(Constants.KeyProtectionType.BIOMETRIC));
        first.setEncodedPassword(CryptoUtils.encode(PASSWORD, keyMaterial == null ? "k1" + first.getCreateTime() : keyMaterial));
        first.saveKeys(context);
        ((ShadowBiometricManager) Shadow.extract(context.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        // Shadows report biometric hardware usable and the keyguard secure. The check must then
        // return 7 before the test goes on.
        shadowOf(context.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        assertEquals(7, Biometric.canAuthenticateViaBiometric(context));
        // An activity is returned because getSession shows the biometric prompt only when called
        // from one.
        return Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    /** getSession from an activity, which shows the biometric prompt. */
    private void getSessionWithPrompt(FragmentActivity activity) {
        getSession(activity);
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
    }

    @Test
    public void biometricUnlockOpensWithTheStoredPassword() throws Exception {
        // A successful prompt opens the session from the stored password and starts no password
        // screen.
        getSessionWithPrompt(biometricKey(null));
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(session.buildConfHmacForOperation(context, "x"));
        assertNull(shadowOf(context).getNextStartedActivity());
    }

    @Test
    public void failedBiometricFallsBackToThePasswordScreen() throws Exception {
        getSessionWithPrompt(biometricKey(null));
        // A lockout error from the prompt falls back to the password screen, where the right
        // password still opens the session.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.ERROR_LOCKOUT, "locked");
        shadowOf(Looper.getMainLooper()).idle();
        enter(passwordScreen(), PASSWORD);
        assertNotNull(session);
    }

    @Test
    public void undecodablePasswordIsStoredAnewFromThePasswordScreen() throws Exception {
        // The prompt succeeds, but the stored password was encoded under other material, so the
        // password screen opens. Entering the password there stores it again under "k1" plus the
        // create time.
        getSessionWithPrompt(biometricKey("another key"));
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(Looper.getMainLooper()).idle();
        enter(passwordScreen(), PASSWORD);
        shadowOf(Looper.getMainLooper()).idle();
        Keys stored = Keys.loadKeys(context, "k1");
        assertEquals(PASSWORD, CryptoUtils.decode(stored.getEncodedPassword(), "k1" + stored.getCreateTime()));
    }

    @Test
    public void promptReportsACancelAsCode1() throws Exception {
        // A one-element array lets the anonymous callback record the code. A user cancel in the
        // prompt is reported to Biometric.auth's caller as 1.
        int[] failed = new int[1];
        Biometric.auth(biometricKey(null), "k1", true, true, new BiometricCallback() {
            @Override public void onOperationSuccessfull(FingerprintManagerCompat.AuthenticationResult result) { }
            @Override public void onOperationSuccessfull(BiometricPrompt.AuthenticationResult result) { }
            @Override public void onOperationFailed(int biometricErrorCode) { failed[0] = biometricErrorCode; }
        });
        shadowOf(Looper.getMainLooper()).idle();
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.ERROR_USER_CANCELED, "cancelled");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, failed[0]);
    }
}
