/*
 * Drives CryptoProDss.init under Robolectric on a device that TestHost first makes pass every
 * check, then fails one check at a time. init returns the first result code, or null while the
 * callback waits on the security warning. answerWarning clicks one of that dialog's buttons and
 * lets the result arrive. Further tests cover the guard on local key operations and the mapping of
 * server error codes to text.
 */
package com.ixtator.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.ixtator.sdk.policy.Policy;
import com.ixtator.sdk.utils.Constants.CSPInitCode;
import com.ixtator.sdk.utils.DssError;
import com.ixtator.sdk.utils.ResponseParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

@RunWith(RobolectricTestRunner.class)
public class CryptoProDssTest {
    private FragmentActivity activity;
    private final List<CSPInitCode> codes = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        TestHost.makeDeviceSafe(activity);
    }

    private CSPInitCode init() {
        codes.clear();
        CryptoProDss.init(activity, new HashMap<>(), codes::add);
        // Idling runs the work queued on the main looper, so codes holds any result delivered
        // there.
        shadowOf(Looper.getMainLooper()).idle();
        return codes.isEmpty() ? null : codes.get(0);
    }

    /** Answers the security warning, which must be showing. */
    private void answerWarning(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Without the reset, a later getLatestDialog would still return this dismissed dialog.
        ShadowDialog.reset();
    }

    @Test
    public void initOnSafeDevice() {
        assertEquals(0, CryptoProDss.initDSS(activity));
        assertEquals(CSPInitCode.initOk, init());
        assertTrue(CryptoProDss.isInitialized());
    }

    @Test
    public void unsafeDeviceIsWarnedOnceUntilItsChecksChange() {
        CryptoProDss.initDSS(activity);
        TestHost.setRooted(true);
        // The failing check brings up a warning, and no code arrives until it is answered.
        assertNull(init());
        answerWarning(DialogInterface.BUTTON_POSITIVE);
        // Accepting reports the failing check yet still initialises the SDK.
        assertEquals(CSPInitCode.initDeviceRooted, codes.get(0));
        assertTrue(CryptoProDss.isInitialized());

        // The failing checks are the same as when accepted, so the code comes at once and no
        // dialog shows.
        assertEquals(CSPInitCode.initDeviceRooted, init());
        assertNull(ShadowDialog.getLatestDialog());

        // Losing the lock screen too changes the mask from 1 to 3, so the warning returns. With
        // both checks failing, the code given is still the root one.
        TestHost.setLockScreen(activity, false);
        assertNull(init());
        answerWarning(DialogInterface.BUTTON_POSITIVE);
        assertEquals(CSPInitCode.initDeviceRooted, codes.get(0));
    }

    @Test
    public void eachUnsafeCheckHasItsCode() {
        CryptoProDss.initDSS(activity);
        TestHost.setLockScreen(activity, false);
        init();
        answerWarning(DialogInterface.BUTTON_POSITIVE);
        assertEquals(CSPInitCode.initLockScreenNotInstalled, codes.get(0));

        // Restoring the lock screen leaves the overlay app as the only failure.
        TestHost.setLockScreen(activity, true);
        // A non-system package (its ApplicationInfo flags are 0) holding a granted
        // SYSTEM_ALERT_WINDOW is what hasOverlayApps looks for.
        PackageInfo overlay = new PackageInfo();
        overlay.packageName = "com.example.overlay";
        overlay.applicationInfo = new ApplicationInfo();
        overlay.requestedPermissions = new String[]{Manifest.permission.SYSTEM_ALERT_WINDOW};
        overlay.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
        shadowOf(activity.getPackageManager()).installPackage(overlay);
        init();
        answerWarning(DialogInterface.BUTTON_POSITIVE);
        assertEquals(CSPInitCode.initDeviceHasSpyPrograms, codes.get(0));

        // With the overlay gone and the protection app removed, only the missing protection app
        // fails.
        shadowOf(activity.getPackageManager()).removePackage("com.example.overlay");
        shadowOf(activity.getPackageManager()).removePackage(TestHost.PROTECTION_APP);
        init();
        // the warning names the missing protection app
        assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString()
                .endsWith(":\n- " + activity.getString(R.string.sdk_security_warning_no_protection_app)));
        answerWarning(DialogInterface.BUTTON_POSITIVE);
        assertEquals(CSPInitCode.initDeviceDoesNotHaveKaspersky, codes.get(0));
    }

    @Test
    public void refusingTheWarningBlocksTheSdk() {
        CryptoProDss.initDSS(activity);
        TestHost.setRooted(true);
        init();
        answerWarning(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(CSPInitCode.initDeviceRooted, codes.get(0));
        // Refusing also reports the failing check but leaves the SDK uninitialised.
        assertFalse(CryptoProDss.isInitialized());

        // The refusal persists as a block: initDSS now returns 1 where a safe device gave 0.
        assertEquals(1, CryptoProDss.initDSS(activity));
        assertFalse(CryptoProDss.isInitialized());
    }

    @Test
    public void initWithoutProvidersIsRefused() {
        // Clearing this static flag makes init report that the providers were not initialised.
        ReflectionHelpers.setStaticField(CryptoProDss.class, "mCspInitialized", false);
        assertEquals(CSPInitCode.initCspNotInitialized, init());
    }

    @Test
    public void localKeysNeedAnInitialisedSdk() throws Exception {
        ReflectionHelpers.setStaticField(CryptoProDss.class, "mInitialized", false);
        Policy policy = new Policy();
        // Runs both key operations in turn, and each must throw the same user-cancelled message
        // while the SDK is not initialised.
        for (int i = 0; i < 2; i++) {
            try {
                if (i == 0) policy.addEntropy(activity, "entropy"); else policy.generateKeyPair(activity, "pass", "user1", false);
                fail();
            } catch (Exception e) {
                assertEquals(activity.getString(R.string.NOT_SAFE_USAGE_CANCELLED_BY_USER), e.getMessage());
            }
        }

        CryptoProDss.initDSS(activity);
        init();
        policy.addEntropy(activity, "entropy");
        policy.generateKeyPair(activity, "pass", "user1", false);
        try {
            // A second pair for user1 without leave to replace must throw; with it, the next call
            // succeeds.
            policy.generateKeyPair(activity, "pass", "user1", false);
            fail();
        } catch (Exception expected) {
            // the pair exists and is not to be replaced
        }
        policy.generateKeyPair(activity, "pass", "user1", true);
    }

    @Test
    public void serverErrorsAreDescribedFromTheXml() {
        CryptoProDss.initDSS(activity);
        init();
        Retrofit retrofit = new Retrofit.Builder().baseUrl("https://127.0.0.1/")
                .addConverterFactory(GsonConverterFactory.create()).build();
        // Response.error builds the failed 400 response locally, so no request is sent and the
        // base URL is never contacted.
        Response<Void> response = Response.error(400, ResponseBody.create(MediaType.parse("application/json"),
                "{\"error\":\"invalid_grant\",\"error_description\":\"bad hmac\"}"));
        DssError error = ResponseParser.parseError(response, retrofit);
        // The body's own description, bad hmac, gives way to the predefined text for
        // invalid_grant, which getErrorDescription prefers.
        assertEquals("The key or the confirmation is not valid", error.getErrorDescription());
    }
}
