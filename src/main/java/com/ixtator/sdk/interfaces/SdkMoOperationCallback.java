package com.ixtator.sdk.interfaces;

import com.ixtator.sdk.sign.models.SignatureResult;

/**
 * Operation outcome: a signature result or a failure.
 */
public interface SdkMoOperationCallback {

    void onOperationSuccessful(SignatureResult signatureResult);

    void onOperationFailed(int code, String status, Throwable throwable);
}
