/*
 * Receives one of four outcomes: an immediate SignatureResult, an immediate Operation, a suspended
 * ApproveRequestMO, or a failure with code, status and cause.
 */
package com.ixtator.sdk.interfaces;

import com.ixtator.sdk.sign.models.ApproveRequestMO;
import com.ixtator.sdk.sign.models.Operation;
import com.ixtator.sdk.sign.models.SignatureResult;

public interface ConfirmMoOperationCallback {

    void onImmediateResultSuccessful(SignatureResult signatureResult);

    void onImmediateResultSuccessfulEx(Operation operation);

    void onResultFailed(int code, String status, Throwable e);

    void onSuspendedResult(ApproveRequestMO approveRequestMO);
}
