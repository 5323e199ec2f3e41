package com.ixtator.sdk.interfaces;

/**
 * Delivers the id of the uploaded document, or the failure details.
 */
public interface SdkUploadDocumentCallback {

    void onOperationSuccessful(String idDocument);

    void onOperationFailed(int errorCode, String errorDescription, Throwable throwable);
}
