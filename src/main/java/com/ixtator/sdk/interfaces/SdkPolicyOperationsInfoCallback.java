package com.ixtator.sdk.interfaces;

import com.ixtator.sdk.sign.models.OperationsInfo;

/**
 * Delivers the list of operations, or the failure details.
 */
public interface SdkPolicyOperationsInfoCallback {

    void onOperationSuccessful(OperationsInfo operationsInfo);

    void onOperationFailed(int status, String message, Throwable throwable);
}
