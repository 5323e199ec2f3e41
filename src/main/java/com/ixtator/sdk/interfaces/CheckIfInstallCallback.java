/*
 * Receives a boolean existence result, or a failure with status, message and cause.
 */
package com.ixtator.sdk.interfaces;

public interface CheckIfInstallCallback {
    void onOperationFailed(int status, String message, Throwable throwable);

    void onOperationSuccessful(boolean exist);
}
