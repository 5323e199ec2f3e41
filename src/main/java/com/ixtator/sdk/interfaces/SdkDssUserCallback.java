/*
 * Receives a user string on success, or a failure with status, message and cause.
 */
package com.ixtator.sdk.interfaces;

public interface SdkDssUserCallback {

    void onOperationFailed(int status, String message, Throwable throwable);

    void onOperationSuccessful(String user);
}
