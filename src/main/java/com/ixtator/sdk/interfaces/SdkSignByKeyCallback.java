/*
 * Receives a SignatureResult, a suspended ApproveRequestMT, or a failure with code, status and
 * cause.
 */
package com.ixtator.sdk.interfaces;

import com.ixtator.sdk.sign.models.ApproveRequestMT;
import com.ixtator.sdk.sign.models.SignatureResult;

public interface SdkSignByKeyCallback {

    void onOperationSuccessful(SignatureResult result);

    void onOperationFailed(int code, String status, Throwable throwable);

    void onSuspendedResultMT(ApproveRequestMT approveRequestMT);
}
