package com.ixtator.sdk.interfaces;

import com.ixtator.sdk.sign.models.ApproveRequestMT;

/**
 * Operation outcome: success, a failure, or suspension awaiting confirmation of the request.
 */
public interface SdkMtOperationWithSuspendCallback {

    void onOperationSuccessful();

    void onOperationSuspendedConfirm(ApproveRequestMT approveRequestMT);

    void onOperationFailed(int code, String status, Throwable throwable);
}
