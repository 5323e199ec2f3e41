package com.ixtator.sdk.interfaces;

import com.ixtator.sdk.cert.models.Certificate;

/**
 * Delivers a certificate, or the failure details.
 */
public interface SdkCertificateCallback {

    void onOperationSuccessful(Certificate certificate);

    void onOperationFailed(int code, String description, Throwable throwable);
}
