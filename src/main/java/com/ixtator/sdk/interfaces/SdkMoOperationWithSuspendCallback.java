/*
 * Receives a SignatureResult on success, or a suspended operation as an ApproveRequestMO or an
 * ApproveRequestMT, each through its own method, or a failure with code, status and cause.
 */
package com.ixtator.sdk.interfaces;

import com.ixtator.sdk.sign.models.ApproveRequestMO;
import com.ixtator.sdk.sign.models.ApproveRequestMT;
import com.ixtator.sdk.sign.models.SignatureResult;

public interface SdkMoOperationWithSuspendCallback {

    void onOperationSuccessful(SignatureResult signatureResult);

    void onOperationSuspendedConfirmMO(ApproveRequestMO approveRequestMO);

    void onOperationSuspendedConfirmMT(ApproveRequestMT approveRequestMT);

    void onOperationFailed(int code, String status, Throwable throwable);
}
