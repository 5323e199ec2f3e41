/*
 * Builds one PolicyApi call per request and signs it with the session's auth-key header where the
 * endpoint needs one. It then hands the call to the inherited enqueue with a success lambda that
 * passes the parsed body to the caller's callback. The session and callback come from the caller,
 * and nothing here opens a session or keeps per-request state. Shared state is limited to the
 * static instance and its API proxy.
 */
package com.ixtator.sdk.policy.utils;

import android.content.Context;

import com.ixtator.sdk.Connection;
import com.ixtator.sdk.auth.keysUtils.Session;
import com.ixtator.sdk.interfaces.SdkPolicyCaParamsCallback;
import com.ixtator.sdk.interfaces.SdkPolicyDevicesCallback;
import com.ixtator.sdk.interfaces.SdkPolicyOperationHistoryCallback;
import com.ixtator.sdk.interfaces.SdkPolicyOperationsInfoCallback;
import com.ixtator.sdk.interfaces.SdkPolicyParamsDssCallback;
import com.ixtator.sdk.utils.Constants;


import retrofit2.Call;

/**
 * Holds the policy REST API for one DSS address, shared as a single instance like SignRestUtils.
 * Failures report the HTTP status with the server's description, or 0 with the throwable when the
 * call itself failed.
 */
public class PolicyRestUtils extends Connection<PolicyApi> {

    /**
     * Created after super(urlDss) has built retrofit, because field initialisers run once the
     * superclass constructor returns.
     */
    private PolicyApi mApi = retrofit.create(PolicyApi.class);
    private static volatile PolicyRestUtils instance;

    private PolicyRestUtils(String urlDss) {
        super(urlDss);
    }

    /**
     * A request for another URL replaces the shared instance under the class lock. Re-checking
     * inside the lock stops two threads asking for the same new URL from building two instances.
     */
    public static PolicyRestUtils getPolicyRestUtils(String urlDss) {
        PolicyRestUtils localInstance = instance;
        if (localInstance == null || !localInstance.mUrlDss.equals(urlDss)) {
            synchronized (PolicyRestUtils.class) {
                localInstance = instance;
                if (localInstance == null || !localInstance.mUrlDss.equals(urlDss)) {
                    instance = localInstance = new PolicyRestUtils(urlDss);
                }
            }
        }
        return localInstance;
    }

    /**
     * Sent without a session, so without an authorization header.
     */
    public void getParamsDssCall(Context context, final SdkPolicyParamsDssCallback callback) {
        enqueue(mApi.getParamsDss(), r -> callback.onOperationSuccessful(r.body()), callback::onOperationFailed);
    }

    public void getCaParamsCall(Context context, Session session, final SdkPolicyCaParamsCallback callback) {
        // Each call builds a fresh header, so the signature is made per request rather than
        // reused.
        enqueue(mApi.getCaParams(authorization(context, session)), r -> callback.onOperationSuccessful(r.body()), callback::onOperationFailed);
    }

    public void getUserDevicesCall(Context context, Session session, final SdkPolicyDevicesCallback callback) {
        enqueue(mApi.getUserDevices(authorization(context, session)), r -> callback.onOperationSuccessful(r.body()), callback::onOperationFailed);
    }

    public void getOperationHistoryCall(Context context, Session session, Integer rpp, Integer bookmark, String opCodes, final SdkPolicyOperationHistoryCallback callback) {
        enqueue(mApi.getOperationHistory(rpp, bookmark, opCodes, authorization(context, session)), r -> callback.onOperationSuccessful(r.body()), callback::onOperationFailed);
    }

    public void getOperationsListCall(Context context, Session session, String operationStatusFilter, String isAdditionalOperationRequired, final SdkPolicyOperationsInfoCallback callback) {
        enqueue(mApi.getOperationsList(operationStatusFilter, isAdditionalOperationRequired, authorization(context, session)), r -> callback.onOperationSuccessful(r.body()), callback::onOperationFailed);
    }

    // GET requests have no body, so the HMAC covers the empty string.
    private static String authorization(Context context, Session session) {
        // Every signed request in this class uses the auth key type, the same type Docs and
        // DocsUtils open sessions with.
        return session.buildAuthorizationHeader(context, Constants.KeyType.AUTH_KEY, "");
    }
}
