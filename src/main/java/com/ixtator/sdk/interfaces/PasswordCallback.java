package com.ixtator.sdk.interfaces;

/**
 * Outcome of the password screen: the password entered, a cancel, or a failure.
 */
public interface PasswordCallback {

    void onPasswordEntered(String password, String encodedPassword);

    void onOperationCancelled();

    void onOperationFailed(int code, String message, Throwable t);
}
