/*
 * Sends signing (MO) and confirmation (MT) approval requests to the remote service through
 * Retrofit once an authorization session exists. Both public methods follow the same path. If no
 * session is needed, they hand the request straight back. Otherwise they get a session for the
 * auth key, build an authorization header over the request's JSON, choose a plain or an extended
 * endpoint, and enqueue the call asynchronously. The outcome reaches the caller only through the
 * supplied callback, as a result or as a numeric error code. One shared instance is kept per
 * service URL.
 */
package com.ixtator.sdk.sign.utils;

import android.content.Context;

import com.ixtator.sdk.Connection;
import com.ixtator.sdk.R;
import com.ixtator.sdk.auth.keysUtils.Session;
import com.ixtator.sdk.interfaces.ConfirmMoOperationCallback;
import com.ixtator.sdk.interfaces.ConfirmMtOperationCallback;
import com.ixtator.sdk.interfaces.SessionCallback;
import com.ixtator.sdk.sign.SigningKey;
import com.ixtator.sdk.sign.SigningKeyInfo;
import com.ixtator.sdk.sign.models.ApproveRequestMO;
import com.ixtator.sdk.sign.models.ApproveRequestMT;
import com.ixtator.sdk.sign.models.Operation;
import com.ixtator.sdk.sign.models.SignatureResult;
import com.ixtator.sdk.utils.Constants;
import com.ixtator.sdk.utils.DssError;
import com.ixtator.sdk.utils.ResponseParser;
import com.ixtator.sdk.utils.SdkLog;
import com.google.gson.JsonParseException;

import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SignRestUtils extends Connection<SignApi> {

    /**
     * Field initializers run after the super constructor returns, so this relies on the inherited
     * retrofit already being built by then.
     */
    private SignApi mApi = retrofit.create(SignApi.class);
    /**
     * volatile so that a thread reading a non-null reference outside the lock sees a fully
     * constructed instance.
     */
    private static volatile SignRestUtils instance;

    private SignRestUtils(String urlDss) {
        super(urlDss);
    }

    /**
     * Double-checked locking: the unlocked check skips the lock on the common path, and the
     * repeated check under the lock stops two threads asking for the same new URL from creating
     * two instances. A call with a different URL replaces the shared instance, while earlier
     * holders keep their old object.
     */
    public static SignRestUtils getSignRestUtils(String urlDss) {
        SignRestUtils localInstance = instance;
        if (localInstance == null || !localInstance.mUrlDss.equals(urlDss)) {
            synchronized (SignRestUtils.class) {
                localInstance = instance;
                if (localInstance == null || !localInstance.mUrlDss.equals(urlDss)) {
                    instance = localInstance = new SignRestUtils(urlDss);
                }
            }
        }
        // Returning the local copy avoids a second volatile read that could pick up an instance
        // built for another URL in the meantime.
        return localInstance;
    }

    /**
     * Each branch below ends in a single callback method: onSuspendedResult,
     * onImmediateResultSuccessful, onImmediateResultSuccessfulEx or onResultFailed.
     */
    public void signDocuments(final Context context, String kid, boolean withoutUi, final ApproveRequestMO approveRequestMO, boolean needSession, final ConfirmMoOperationCallback callback) {
        // Without a session no request is sent, and the unchanged request object is handed back
        // through onSuspendedResult.
        if (!needSession) {
            callback.onSuspendedResult(approveRequestMO);
            return;
        }
        // A session failure is passed to the caller with the session's own code and description,
        // unchanged.
        Session.getSession(context, Constants.KeyType.AUTH_KEY, kid, null, withoutUi, new SessionCallback() {
            @Override
            public void onOperationSuccessful(Session session) {
                SdkLog.i("MO operation confirmation started");
                // The header is computed over the same JSON string that becomes the body, so both
                // must come from the same toJsonString output or they would disagree.
                String authorizationHeader = session.buildAuthorizationHeader(context, Constants.KeyType.AUTH_KEY, approveRequestMO.toJsonString());
                RequestBody bodyRequest = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), approveRequestMO.toJsonString());

                // The extended endpoint is used when the operation's certificate is among the local signing keys
                boolean isExMethodAvailable = false;
                // Any exception here falls back to the plain endpoint instead of failing the
                // request, for example a null parameter map or a non-numeric certId that makes
                // parseInt throw.
                try {
                    List<SigningKeyInfo> availableKeys = new SigningKey().listKeys(context);
                    if (availableKeys != null && !availableKeys.isEmpty()) {
                        // Stays 0 when the parameters have no certId entry; the first matching
                        // entry wins.
                        int certId = 0;
                        for (Map.Entry<String, String> en: approveRequestMO.getApprovedOperation().getParameters().entrySet()) {
                            if (en.getKey().equals("certId")) {
                                certId = Integer.parseInt(en.getValue());
                                break;
                            }
                        }
                        // Example: certId "42" parses to 42, and the extended endpoint is chosen
                        // only if some local key has cid 42.
                        for (SigningKeyInfo signingKeyInfo: availableKeys) {
                            if (signingKeyInfo.getCid() == certId) {
                                isExMethodAvailable = true;
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (isExMethodAvailable) {
                    // The extended endpoint returns an Operation, delivered through
                    // onImmediateResultSuccessfulEx rather than onImmediateResultSuccessful.
                    mApi.signDocumentEx(bodyRequest, authorizationHeader).enqueue(new Callback<Operation>() {
                        @Override
                        public void onResponse(Call<Operation> call, Response<Operation> response) {
                            // Only status 200 counts as success; any other status, including other
                            // 2xx codes, is parsed as a DssError.
                            if (response.code() == 200) {
                                if (response.body() != null) {
                                    SdkLog.i("MO confirmation call successful");
                                    callback.onImmediateResultSuccessfulEx(response.body());
                                } else {
                                    SdkLog.e("MO operation confirmation response body is empty");
                                    // Code 160: the status was 200 but there was no body to
                                    // deliver.
                                    callback.onResultFailed(160, context.getString(R.string.SIGN_MO_OPERATION_RESPONSE_BODY_IS_EMPTY), null);
                                }
                            } else {
                                // Code 152 carries the server's error description for any non-200
                                // status.
                                DssError errorDss = ResponseParser.parseError(response, retrofit);
                                SdkLog.e("MO confirmation response code :" + response.code() + " message :" + errorDss.getErrorDescription());
                                callback.onResultFailed(152, errorDss.getErrorDescription(), null);
                            }
                        }

                        @Override
                        public void onFailure(Call<Operation> call, Throwable t) {
                            // A Gson parse failure of the response maps to 155; any other
                            // transport failure maps to 151 with a null description.
                            if (t instanceof JsonParseException) {
                                SdkLog.e("MO confirmation deserialization error", t);
                                callback.onResultFailed(155, context.getString(R.string.SIGNATURE_RESULT_DESERIALIZATION), t);
                            } else {
                                SdkLog.e("MO confirmation call failed", t);
                                callback.onResultFailed(151, null, t);
                            }
                        }
                    });
                } else {
                    // The plain endpoint returns a SignatureResult and uses the same status and
                    // error-code mapping as the extended branch.
                    mApi.signDocument(bodyRequest, authorizationHeader).enqueue(new Callback<SignatureResult>() {
                        @Override
                        public void onResponse(Call<SignatureResult> call, Response<SignatureResult> response) {
                            if (response.code() == 200) {
                                if (response.body() != null) {
                                    SdkLog.i("MO confirmation call successful");
                                    callback.onImmediateResultSuccessful(response.body());
                                } else {
                                    SdkLog.e("MO operation confirmation response body is empty");
                                    callback.onResultFailed(160, context.getString(R.string.SIGN_MO_OPERATION_RESPONSE_BODY_IS_EMPTY), null);
                                }
                            } else {
                                DssError errorDss = ResponseParser.parseError(response, retrofit);
                                SdkLog.e("MO confirmation response code :" + response.code() + " message :" + errorDss.getErrorDescription());
                                callback.onResultFailed(152, errorDss.getErrorDescription(), null);
                            }
                        }

                        @Override
                        public void onFailure(Call<SignatureResult> call, Throwable t) {
                            if (t instanceof JsonParseException) {
                                SdkLog.e("MO confirmation deserialization error", t);
                                callback.onResultFailed(155, context.getString(R.string.SIGNATURE_RESULT_DESERIALIZATION), t);
                            } else {
                                SdkLog.e("MO confirmation call failed", t);
                                callback.onResultFailed(151, null, t);
                            }
                        }
                    });
                }
            }

            @Override
            public void onOperationFailed(int errorCode, String errorDescription, Throwable t) {
                SdkLog.e("Session closed");
                callback.onResultFailed(errorCode, errorDescription, t);
            }
        });
    }

    /**
     * Same flow as signDocuments, except that the caller's isConfirmEx flag picks the endpoint
     * instead of a local key lookup, and the error codes are 154 for a non-200 status and 153 for
     * a transport failure.
     */
    public void confirmOperation(final Context context, final String kid, final boolean withoutUi, final ApproveRequestMT approveRequestMT, boolean needSession, final boolean isConfirmEx, final ConfirmMtOperationCallback callback) {
        // Logged before the needSession check, so it also appears for suspended results.
        SdkLog.i("MT operation confirmation started");
        if (!needSession) {
            callback.onSuspendedResult(approveRequestMT);
            return;
        }
        Session.getSession(context, Constants.KeyType.AUTH_KEY, kid, null, withoutUi, new SessionCallback() {
            @Override
            public void onOperationSuccessful(Session session) {
                String authorizationHeader = session.buildAuthorizationHeader(context, Constants.KeyType.AUTH_KEY, approveRequestMT.toJsonString());
                RequestBody bodyRequest = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), approveRequestMT.toJsonString());
                if (isConfirmEx) {
                    // The extended confirmation returns a SignatureResult whose body is passed on
                    // without a null check, so a 200 with an empty body reaches the callback as
                    // null.
                    Call<SignatureResult> call = mApi.confirmOperationEx(bodyRequest, authorizationHeader);
                    // call.request() builds the request without sending it, so the URL can be
                    // logged before enqueue.
                    SdkLog.i("Async call MT operation confirm\r\n" + call.request().url());
                    call.enqueue(new Callback<SignatureResult>() {
                        @Override
                        public void onResponse(Call<SignatureResult> call, Response<SignatureResult> response) {
                            if (response.code() == 200) {
                                SdkLog.i("MT confirmation call successful");
                                callback.onImmediateResultSuccessful(response.body());
                            } else {
                                DssError errorDss = ResponseParser.parseError(response, retrofit);
                                SdkLog.e("MT confirmation response code :" + response.code() + " message :" + errorDss.getErrorDescription());
                                SdkLog.i("MT operation confirmation failed");
                                callback.onResultFailed(154, errorDss.getErrorDescription(), null);
                            }
                        }

                        @Override
                        public void onFailure(Call<SignatureResult> call, Throwable t) {
                            SdkLog.e("MT confirmation call failed", t);
                            callback.onResultFailed(153, null, t);
                        }
                    });
                } else {
                    // The plain confirmation has no response body, so success is reported as
                    // onImmediateResultSuccessful(null).
                    Call<Void> call = mApi.confirmOperation(bodyRequest, authorizationHeader);
                    SdkLog.i("Async call MT operation confirm\r\n" + call.request().url().toString());
                    call.enqueue(new Callback<Void>() {
                        @Override
                        public void onResponse(Call<Void> call, Response<Void> response) {
                            if (response.code() == 200) {
                                SdkLog.i("MT confirmation call successful");
                                callback.onImmediateResultSuccessful(null);
                            } else {
                                DssError errorDss = ResponseParser.parseError(response, retrofit);
                                SdkLog.e("MT confirmation response code :" + response.code() + " message :" + errorDss.getErrorDescription());
                                SdkLog.i("MT operation confirmation failed");
                                callback.onResultFailed(154, errorDss.getErrorDescription(), null);
                            }
                        }

                        @Override
                        public void onFailure(Call<Void> call, Throwable t) {
                            SdkLog.e("MT confirmation call failed", t);
                            callback.onResultFailed(153, null, t);
                        }
                    });
                }
            }

            @Override
            public void onOperationFailed(int errorCode, String errorDescription, Throwable t) {
                SdkLog.e("Session closed");
                callback.onResultFailed(errorCode, errorDescription, t);
            }
        });
    }
}
