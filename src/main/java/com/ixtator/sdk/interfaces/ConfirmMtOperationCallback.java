package com.ixtator.sdk.interfaces;

import com.ixtator.sdk.sign.models.ApproveRequestMT;
import com.ixtator.sdk.sign.models.SignatureResult;

/**
 * Confirmation outcome: an immediate result, a suspended approval request, or a failure.
 */
public interface ConfirmMtOperationCallback {

    void onImmediateResultSuccessful(SignatureResult signatureResult);

    void onSuspendedResult(ApproveRequestMT approveRequestMT);

    void onResultFailed(int errorCode, String errorDescription, Throwable throwable);
}
