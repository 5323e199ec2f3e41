/*
 * Receives a boolean existence flag, or a failure with code, message and cause.
 */
package com.ixtator.sdk.interfaces;

public interface SigningKeyCallback {

    void onOperationFailed(int code, String message, Throwable throwable);

    void onOperationSuccessful(boolean isExist);
}
