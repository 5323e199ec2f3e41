package com.ixtator.sdk.interfaces;

import com.ixtator.sdk.policy.models.OperationHistory;

/**
 * Delivers the operation history, or the failure details.
 */
public interface SdkPolicyOperationHistoryCallback {

    void onOperationSuccessful(OperationHistory operationHistory);

    void onOperationFailed(int status, String message, Throwable throwable);
}
