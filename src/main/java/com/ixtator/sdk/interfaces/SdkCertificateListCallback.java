package com.ixtator.sdk.interfaces;

import com.ixtator.sdk.cert.models.Certificate;

import java.util.List;

/**
 * Delivers the certificate list, or the failure details.
 */
public interface SdkCertificateListCallback {

    void onOperationSuccessful(List<Certificate> certificates);

    void onOperationFailed(int code, String description, Throwable throwable);
}
