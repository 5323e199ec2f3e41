/*
 * Receives either a boolean result, or a failure with status, message and cause.
 */
package com.ixtator.sdk.interfaces;

public interface CheckIfAccessibleOnThisDeviceCallback {

    void onOperationFailed(int status, String message, Throwable throwable);

    void onOperationSuccessful(boolean accessible);
}
