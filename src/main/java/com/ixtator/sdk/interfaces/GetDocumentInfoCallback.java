package com.ixtator.sdk.interfaces;

import com.ixtator.sdk.docs.models.DownloadDocInfo;

/**
 * Delivers a document's info, or the failure details.
 */
public interface GetDocumentInfoCallback {

    void onOperationSuccessful(DownloadDocInfo downloadDocInfo);

    void onOperationFailed(int errorCode, String errorDescription, Throwable throwable);
}
