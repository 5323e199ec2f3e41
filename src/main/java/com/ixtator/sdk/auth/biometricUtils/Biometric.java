/*
 * Reports which kinds of biometric unlock the device supports and shows the system biometric
 * prompt, passing the outcome to a BiometricCallback. Both methods use the same BIOMETRIC_WEAK
 * authenticator set, so the capability check and the prompt judge the same sensors.
 */
package com.ixtator.sdk.auth.biometricUtils;

import android.app.KeyguardManager;
import android.content.Context;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.ixtator.sdk.R;
import com.ixtator.sdk.interfaces.BiometricCallback;

/**
 * Biometric checks and the biometric prompt.
 */
public class Biometric {
    private static final int AUTHENTICATORS = BiometricManager.Authenticators.BIOMETRIC_WEAK;

    /**
     * Bit mask: 1 = biometric hardware present, 2 = a biometric enrolled, 4 = secure lock screen.
     * 7 means biometric unlock is usable.
     */
    public static int canAuthenticateViaBiometric(Context context) {
        int result = 0;
        int status = BiometricManager.from(context).canAuthenticate(AUTHENTICATORS);
        // NONE_ENROLLED still shows that hardware exists, so it sets bit 1 but not bit 2. Any
        // other error sets neither bit. For example, a sensor with nothing enrolled on a
        // PIN-locked phone gives 1 | 4 = 5.
        if (status == BiometricManager.BIOMETRIC_SUCCESS || status == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) {
            result |= 1;
        }
        if (status == BiometricManager.BIOMETRIC_SUCCESS) {
            result |= 2;
        }
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // The lock-screen bit does not depend on the biometric status; a null service leaves it
        // clear.
        if (keyguardManager != null && keyguardManager.isKeyguardSecure()) {
            result |= 4;
        }
        return result;
    }

    /**
     * Shows the biometric prompt; it needs a FragmentActivity. Cancellation and a context that
     * cannot show the prompt report code 1; other errors report the prompt's error code.
     */
    public static void auth(Context context, String kid, boolean cryptoRequired, boolean withUi, BiometricCallback callback) {
        // Checked before any UI work because BiometricPrompt can only be built on a
        // FragmentActivity; this failure is reported at once on the caller's thread.
        if (!(context instanceof FragmentActivity)) {
            callback.onOperationFailed(1);
            return;
        }
        FragmentActivity activity = (FragmentActivity) context;
        // The prompt is built and shown on the UI thread, and its callbacks run on the main
        // executor, so the BiometricCallback is called on the main thread.
        activity.runOnUiThread(() -> {
            BiometricPrompt prompt = new BiometricPrompt(activity, ContextCompat.getMainExecutor(activity),
                    new BiometricPrompt.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                            callback.onOperationSuccessfull(result);
                        }

                        @Override
                        public void onAuthenticationError(int errorCode, CharSequence errString) {
                            // All three cancel paths, including the negative "use password"
                            // button, are reported as code 1; any other code is passed on
                            // unchanged.
                            if (errorCode == BiometricPrompt.ERROR_USER_CANCELED
                                    || errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON
                                    || errorCode == BiometricPrompt.ERROR_CANCELED) {
                                callback.onOperationFailed(1);
                            } else {
                                callback.onOperationFailed(errorCode);
                            }
                        }
                    });
            // The negative button text is required when only biometric authenticators are allowed.
            BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle(activity.getString(R.string.sdk_biometric_title))
                    .setNegativeButtonText(activity.getString(R.string.sdk_biometric_use_password))
                    .setAllowedAuthenticators(AUTHENTICATORS)
                    .build();
            prompt.authenticate(promptInfo);
        });
    }
}
