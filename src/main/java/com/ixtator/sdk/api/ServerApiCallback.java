package com.ixtator.sdk.api;

/**
 * Result of a server call: the result, a failure, or an expired session.
 */
public interface ServerApiCallback<T> {

    void onFailed(Error error);

    void onSuccess(T result);

    void onSessionTimeout();
}
