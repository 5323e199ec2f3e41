package com.ixtator.sdk.interfaces;

/**
 * Success without a payload, or the failure details.
 */
public interface SimpleCallback {

    void onOperationSuccessful();

    void onOperationFailed(int errorCode, String errorDescription, Throwable throwable);
}
