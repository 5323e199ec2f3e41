package com.ixtator.sdk.interfaces;

import com.ixtator.sdk.auth.keysUtils.Session;

/**
 * Delivers the opened session, or the failure details.
 */
public interface SessionCallback {

    void onOperationSuccessful(Session session);

    void onOperationFailed(int errorCode, String errorDescription, Throwable throwable);
}
