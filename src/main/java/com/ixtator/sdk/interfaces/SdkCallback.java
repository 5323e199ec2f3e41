package com.ixtator.sdk.interfaces;

/**
 * Success without a payload, or the failure details.
 */
public interface SdkCallback {

    void onOperationSuccessful();

    void onOperationFailed(int code, String status, Throwable throwable);
}
