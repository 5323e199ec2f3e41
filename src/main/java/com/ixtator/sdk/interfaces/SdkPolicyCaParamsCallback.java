package com.ixtator.sdk.interfaces;

import com.ixtator.sdk.policy.models.CaParams;

/**
 * Delivers the CA parameters, or the failure details.
 */
public interface SdkPolicyCaParamsCallback {

    void onOperationSuccessful(CaParams caParams);

    void onOperationFailed(int status, String message, Throwable throwable);
}
