package com.ixtator.sdk.interfaces;

import com.ixtator.sdk.policy.models.ParamsDss;

/**
 * Delivers the service parameters, or the failure details.
 */
public interface SdkPolicyParamsDssCallback {

    void onOperationSuccessful(ParamsDss paramsDss);

    void onOperationFailed(int status, String message, Throwable throwable);
}
