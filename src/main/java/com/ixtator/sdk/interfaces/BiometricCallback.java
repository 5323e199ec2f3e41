package com.ixtator.sdk.interfaces;

import androidx.biometric.BiometricPrompt;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

/**
 * Biometric outcome: a result from either API, or a failure code (1 is a cancellation).
 */
public interface BiometricCallback {

    void onOperationSuccessfull(FingerprintManagerCompat.AuthenticationResult result);

    void onOperationSuccessfull(BiometricPrompt.AuthenticationResult result);

    void onOperationFailed(int biometrikErrorCode);
}
