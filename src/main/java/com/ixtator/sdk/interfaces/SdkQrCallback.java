/*
 * Receives a RawQR on success, a failure with status, message and cause, or a cancellation that
 * carries no data.
 */
package com.ixtator.sdk.interfaces;

import com.ixtator.sdk.auth.models.RawQR;

public interface SdkQrCallback {

    void onOperationSuccessful(RawQR rawQR);

    void onOperationFailed(int status, String message, Throwable throwable);

    void onOperationCancelled();
}
