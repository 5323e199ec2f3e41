package com.ixtator.sdk.interfaces;

/**
 * Operation outcome: success without a payload, or a failure.
 */
public interface SdkMtOperationCallback {

    void onOperationSuccessful();

    void onOperationFailed(int code, String status, Throwable throwable);
}
