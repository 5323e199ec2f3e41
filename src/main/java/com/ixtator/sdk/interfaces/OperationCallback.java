package com.ixtator.sdk.interfaces;

import com.ixtator.sdk.sign.models.ConfirmRequest;
import com.ixtator.sdk.sign.models.DeclineRequest;

import java.util.List;

/**
 * Outcome of the operation screen: documents confirmed or declined, an error, or a cancel.
 */
public interface OperationCallback {

    void onConfirmResult(List<ConfirmRequest> confirmDocs, List<DeclineRequest> declineDocs);

    void onDeclineResult(List<DeclineRequest> declineDocs);

    void onError(int errorCode, String errorDescription, Throwable throwable);

    void onOperationCancelled();
}
