package com.ixtator.sdk.interfaces;

/**
 * Delivers a document's bytes, or the failure details.
 */
public interface SdkGetDocumentCallback {

    void onOperationSuccessful(byte[] signData);

    void onOperationFailed(int errorCode, String errorDescription, Throwable throwable);
}
