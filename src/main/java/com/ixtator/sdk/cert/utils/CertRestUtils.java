/*
 * Turns certificate request models into signed REST calls and sends each answer to an SDK
 * callback. Each call with a body goes through post, which serialises the model once, signs that
 * text and sends that same text. The list call has no body and signs the empty string itself.
 * Calls that return a Certificate pass the response body on, while the others report only success.
 */
package com.ixtator.sdk.cert.utils;

import android.content.Context;

import com.ixtator.sdk.Connection;
import com.ixtator.sdk.auth.keysUtils.Session;
import com.ixtator.sdk.cert.models.CertRequest;
import com.ixtator.sdk.cert.models.ClientCertRequest;
import com.ixtator.sdk.cert.models.DeleteCertRequest;
import com.ixtator.sdk.cert.models.HoldCertRequest;
import com.ixtator.sdk.cert.models.InstallCertRequest;
import com.ixtator.sdk.cert.models.RevokeCertRequest;
import com.ixtator.sdk.cert.models.SetCertDefaultRequest;
import com.ixtator.sdk.cert.models.SetCertFriendlyNameRequest;
import com.ixtator.sdk.cert.models.UnholdCertRequest;
import com.ixtator.sdk.interfaces.SdkCertificateCallback;
import com.ixtator.sdk.interfaces.SdkCertificateListCallback;
import com.ixtator.sdk.interfaces.SimpleCallback;
import com.ixtator.sdk.utils.Constants;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.function.BiFunction;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;

/**
 * Holds the certificate REST API for one DSS address, shared as a single instance like
 * SignRestUtils. Each body is signed in the auth header with the session's auth key. Failures
 * report the HTTP status with the server's description, or 0 with the throwable when the call
 * itself failed.
 */
public class CertRestUtils extends Connection<CertApi> {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * Field initialisers run after super(urlDss) returns, so retrofit is read only after the
     * Connection constructor has set it up for this address.
     */
    private CertApi mApi = retrofit.create(CertApi.class);
    /**
     * volatile so a thread that reads it outside the lock sees a fully built instance.
     */
    private static volatile CertRestUtils instance;

    private CertRestUtils(String urlDss) {
        super(urlDss);
    }

    public static CertRestUtils getCertRestUtils(String urlDss) {
        CertRestUtils localInstance = instance;
        // Double-checked locking: the first test skips the lock when the address is unchanged, and
        // the second test, under the lock, stops two threads from each building an instance. A new
        // address replaces the shared instance, but a caller still holding the old one keeps using
        // the old address.
        if (localInstance == null || !localInstance.mUrlDss.equals(urlDss)) {
            synchronized (CertRestUtils.class) {
                localInstance = instance;
                if (localInstance == null || !localInstance.mUrlDss.equals(urlDss)) {
                    instance = localInstance = new CertRestUtils(urlDss);
                }
            }
        }
        return localInstance;
    }

    public void getCertCall(Context context, Session session, CertRequest request, final SdkCertificateCallback callback) {
        // The Certificate from the response body is passed to the callback as it arrives.
        post(context, session, request, mApi::getCert, r -> callback.onOperationSuccessful(r.body()), callback::onOperationFailed);
    }

    public void getClientCertCall(Context context, Session session, CertRequest request, final SdkCertificateCallback callback) {
        post(context, session, request, mApi::getClientCert, r -> callback.onOperationSuccessful(r.body()), callback::onOperationFailed);
    }

    public void signCertRequest(Context context, Session session, ClientCertRequest request, final SdkCertificateCallback callback) {
        post(context, session, request, mApi::signCertRequest, r -> callback.onOperationSuccessful(r.body()), callback::onOperationFailed);
    }

    /**
     * A GET without a body, so the HMAC covers the empty string.
     */
    public void getCertListCall(Context context, Session session, final SdkCertificateListCallback callback) {
        // The header is built on the caller's thread before the call is queued.
        enqueue(mApi.getCertList(session.buildAuthorizationHeader(context, Constants.KeyType.AUTH_KEY, "")),
                r -> callback.onOperationSuccessful(r.body()), callback::onOperationFailed);
    }

    public void setCertCall(Context context, Session session, InstallCertRequest request, final SimpleCallback callback) {
        // Void answer: success carries no data, and the response itself is not read.
        post(context, session, request, mApi::setCert, r -> callback.onOperationSuccessful(), callback::onOperationFailed);
    }

    public void deleteCertCall(Context context, Session session, DeleteCertRequest request, final SimpleCallback callback) {
        post(context, session, request, mApi::deleteCert, r -> callback.onOperationSuccessful(), callback::onOperationFailed);
    }

    public void setNameCertCall(Context context, Session session, SetCertFriendlyNameRequest request, final SimpleCallback callback) {
        post(context, session, request, mApi::setNameCert, r -> callback.onOperationSuccessful(), callback::onOperationFailed);
    }

    public void suspendCertCall(Context context, Session session, HoldCertRequest request, final SimpleCallback callback) {
        post(context, session, request, mApi::suspendCert, r -> callback.onOperationSuccessful(), callback::onOperationFailed);
    }

    public void resumeCertCall(Context context, Session session, UnholdCertRequest request, final SimpleCallback callback) {
        post(context, session, request, mApi::resumeCert, r -> callback.onOperationSuccessful(), callback::onOperationFailed);
    }

    public void revokeCertCall(Context context, Session session, RevokeCertRequest request, final SimpleCallback callback) {
        post(context, session, request, mApi::revokeCert, r -> callback.onOperationSuccessful(), callback::onOperationFailed);
    }

    public void setDefaultCertCall(Context context, Session session, SetCertDefaultRequest request, final SimpleCallback callback) {
        post(context, session, request, mApi::setDefaultCert, r -> callback.onOperationSuccessful(), callback::onOperationFailed);
    }

    // The header is built from the same JSON text that is sent as the body.
    private <T> void post(Context context, Session session, Object request, BiFunction<RequestBody, String, Call<T>> api,
                          Success<T> success, Failure failure) {
        // Field order follows the declarations, so SetCertDefaultRequest("42", true) becomes
        // {"cid":"42","isDefault":true}, and that exact text is both signed and sent.
        String body = GSON.toJson(request);
        // The header depends on the body text, so the Retrofit call can only be built after this
        // step.
        String authorizationHeader = session.buildAuthorizationHeader(context, Constants.KeyType.AUTH_KEY, body);
        // The charset in the media type makes OkHttp write the string as UTF-8 bytes.
        enqueue(api.apply(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body), authorizationHeader), success, failure);
    }
}
