/*
 * Exposes SDK policy operations: loading UI customization from a local file, querying the service
 * for parameters, devices, operation history and operation lists, and opening a numbered key store
 * before KeyUtils generates a key pair. Each callback-based method first checks that CryptoProDss
 * is initialized and otherwise fails at once with status 220 and a localized message; the two
 * methods that throw do so instead. The kid-based queries run in two asynchronous steps: an
 * authentication session is obtained for the kid, then PolicyRestUtils is built for that session's
 * service URL and the request is sent with the session. Results and failures from either step are
 * logged and passed unchanged to the caller's callback.
 */
package com.ixtator.sdk.policy;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixtator.sdk.CryptoProDss;
import com.ixtator.sdk.R;
import com.ixtator.sdk.auth.keysUtils.JniUtils;
import com.ixtator.sdk.auth.keysUtils.Session;
import com.ixtator.sdk.interfaces.SdkPolicyCaParamsCallback;
import com.ixtator.sdk.interfaces.SdkPolicyDevicesCallback;
import com.ixtator.sdk.interfaces.SdkPolicyOperationHistoryCallback;
import com.ixtator.sdk.interfaces.SdkPolicyOperationsInfoCallback;
import com.ixtator.sdk.interfaces.SdkPolicyParamsDssCallback;
import com.ixtator.sdk.interfaces.SessionCallback;
import com.ixtator.sdk.policy.models.CaParams;
import com.ixtator.sdk.policy.models.DeviceInfo;
import com.ixtator.sdk.policy.models.OperationHistory;
import com.ixtator.sdk.policy.models.ParamsDss;
import com.ixtator.sdk.policy.utils.PolicyRestUtils;
import com.ixtator.sdk.sign.models.OperationsInfo;
import com.ixtator.sdk.ui.customization.Customization;
import com.ixtator.sdk.utils.Constants;
import com.ixtator.sdk.utils.KeyUtils;
import com.ixtator.sdk.utils.SdkLog;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

public class Policy {

    /**
     * The URI is used only for its path, which is opened as a local file, so its scheme, host and
     * query play no part. A missing file raises FileNotFoundException, which is an IOException, to
     * the caller.
     */
    public void setPersonalisation(URI personalisationUrl) throws IOException {
        InputStream inputStream = new FileInputStream(personalisationUrl.getPath());
        SdkLog.d("Document opened for reading");
        // For a FileInputStream, available() gives the bytes left in the file, so the buffer is
        // sized to hold the whole file in one read.
        byte[] buffer = new byte[inputStream.available()];
        // An empty buffer reads 0 bytes, never -1, so the loop also stops on 0
        while ((inputStream.read(buffer)) > 0) ;
        inputStream.close();

        // The bytes are decoded with the platform default charset, UTF-8 on Android, before being
        // parsed as JSON.
        Customization.fromJson(new String(buffer));

    }

    public void getParamsDSS(@NonNull Context context, @NonNull String serviceUrl, @NonNull final SdkPolicyParamsDssCallback sdkPolicyParamsDssCallback) {
        // This precondition is shared by every callback-based method here: before initialization
        // the callback gets status 220 synchronously, on the caller's thread, and no request is
        // sent.
        if (!CryptoProDss.isInitialized()) {
            sdkPolicyParamsDssCallback.onOperationFailed(220, context.getString(R.string.NOT_SAFE_USAGE_CANCELLED_BY_USER), null);
            return;
        }
        SdkLog.i("Get dss params method started");
        // Unlike the kid-based methods below, no session is needed: the caller supplies the
        // service URL directly and the request carries only the context.
        PolicyRestUtils policyRestUtils = PolicyRestUtils.getPolicyRestUtils(serviceUrl);
        // The wrapper only logs, then forwards the result or the status, message and throwable
        // from PolicyRestUtils unchanged.
        policyRestUtils.getParamsDssCall(context, new SdkPolicyParamsDssCallback() {
            @Override
            public void onOperationSuccessful(ParamsDss paramsDss) {
                SdkLog.i("Dss params successfully obtained");
                sdkPolicyParamsDssCallback.onOperationSuccessful(paramsDss);
            }

            @Override
            public void onOperationFailed(int status, String message, Throwable throwable) {
                SdkLog.i("Get dss params method failed");
                sdkPolicyParamsDssCallback.onOperationFailed(status, message, throwable);
            }
        });
    }

    public void getCaParams(@NonNull final Context context, @NonNull String kid, @NonNull final SdkPolicyCaParamsCallback sdkPolicyCaParamsCallback) {
        if (!CryptoProDss.isInitialized()) {
            sdkPolicyCaParamsCallback.onOperationFailed(220, context.getString(R.string.NOT_SAFE_USAGE_CANCELLED_BY_USER), null);
            return;
        }
        SdkLog.i("Get ca params method started");
        // An authenticated session for the kid is obtained first. The session's service URL
        // addresses the request, and session failures reach the same callback.
        Session.getSession(context, Constants.KeyType.AUTH_KEY, kid, null, true, new SessionCallback() {
            @Override
            public void onOperationSuccessful(final Session session) {

                // The URL comes from the session rather than from a caller argument, so the
                // request goes to the service the kid's session was obtained from.
                PolicyRestUtils policyRestUtils = PolicyRestUtils.getPolicyRestUtils(session.getServiceUrl());
                policyRestUtils.getCaParamsCall(context, session, new SdkPolicyCaParamsCallback() {
                    @Override
                    public void onOperationSuccessful(CaParams caParams) {
                        SdkLog.i("Get Ca params method successful");
                        sdkPolicyCaParamsCallback.onOperationSuccessful(caParams);
                    }

                    @Override
                    public void onOperationFailed(int status, String message, Throwable throwable) {
                        SdkLog.i("Get ca params method failed");
                        sdkPolicyCaParamsCallback.onOperationFailed(status, message, throwable);
                    }
                });
            }

            // A failed session skips the REST call entirely, and its status, message and throwable
            // reach the caller unchanged through the same callback a failed request would use.
            @Override
            public void onOperationFailed(int status, String message, Throwable throwable) {
                SdkLog.i("Get ca params method failed");
                sdkPolicyCaParamsCallback.onOperationFailed(status, message, throwable);
            }
        });
    }

    public void getUserDevices(@NonNull final Context context, @NonNull String kid, @NonNull final SdkPolicyDevicesCallback sdkPolicyDevicesCallback) {
        if (!CryptoProDss.isInitialized()) {
            sdkPolicyDevicesCallback.onOperationFailed(220, context.getString(R.string.NOT_SAFE_USAGE_CANCELLED_BY_USER), null);
            return;
        }
        SdkLog.i("Get user devices method started");
        // Same two-step flow as getCaParams: the session comes first, then the devices request
        // goes to the session's service URL.
        Session.getSession(context, Constants.KeyType.AUTH_KEY, kid, null, true, new SessionCallback() {
            @Override
            public void onOperationSuccessful(final Session session) {
                PolicyRestUtils policyRestUtils = PolicyRestUtils.getPolicyRestUtils(session.getServiceUrl());
                // The device list is passed on as the same list object received here, with no
                // filtering.
                policyRestUtils.getUserDevicesCall(context, session, new SdkPolicyDevicesCallback() {
                    @Override
                    public void onOperationSuccessful(List<DeviceInfo> deviceInfos) {
                        SdkLog.i("Get user devices method successful");
                        sdkPolicyDevicesCallback.onOperationSuccessful(deviceInfos);
                    }

                    @Override
                    public void onOperationFailed(int status, String message, Throwable throwable) {
                        SdkLog.i("Get user devices method failed");
                        sdkPolicyDevicesCallback.onOperationFailed(status, message, throwable);
                    }
                });
            }

            @Override
            public void onOperationFailed(int status, String message, Throwable throwable) {
                SdkLog.i("Get user devices method failed");
                sdkPolicyDevicesCallback.onOperationFailed(status, message, throwable);
            }
        });
    }

    /**
     * rpp and bookmark may be null and are forwarded unchanged, while operationCodes is first
     * turned into a comma-separated string.
     */
    public void getHistoryOperations(@NonNull final Context context, @NonNull String kid, @Nullable final Integer rpp, @Nullable final Integer bookmark, @Nullable final ArrayList<Integer> operationCodes, @NonNull final SdkPolicyOperationHistoryCallback sdkPolicyOperationHistoryCallback) {
        if (!CryptoProDss.isInitialized()) {
            sdkPolicyOperationHistoryCallback.onOperationFailed(220, context.getString(R.string.NOT_SAFE_USAGE_CANCELLED_BY_USER), null);
            return;
        }
        SdkLog.i("Get operation history method started");
        Session.getSession(context, Constants.KeyType.AUTH_KEY, kid, null, true, new SessionCallback() {
            @Override
            public void onOperationSuccessful(Session session) {
                // The codes are joined with commas and no spaces, so [3, 17, 5] gives "3,17,5"; a
                // null element is appended as the text null.
                StringBuilder opCodes = new StringBuilder();
                if (operationCodes != null)
                    for (Integer operationCode : operationCodes) {
                        if (opCodes.length() > 0)
                            opCodes.append(",");
                        opCodes.append(operationCode);
                    }
                PolicyRestUtils policyRestUtils = PolicyRestUtils.getPolicyRestUtils(session.getServiceUrl());
                // A null list sends null, but an empty list sends the empty string, because the
                // null check looks at the list and not at the joined text.
                policyRestUtils.getOperationHistoryCall(context, session, rpp, bookmark, operationCodes == null ? null : opCodes.toString(), new SdkPolicyOperationHistoryCallback() {
                    @Override
                    public void onOperationSuccessful(OperationHistory operationHistory) {
                        SdkLog.i("Get user devices method successful");
                        sdkPolicyOperationHistoryCallback.onOperationSuccessful(operationHistory);
                    }

                    @Override
                    public void onOperationFailed(int status, String message, Throwable throwable) {
                        SdkLog.i("Get operation history method failed");
                        sdkPolicyOperationHistoryCallback.onOperationFailed(status, message, throwable);
                    }
                });
            }

            @Override
            public void onOperationFailed(int status, String message, Throwable throwable) {
                SdkLog.i("Get operation history method failed");
                sdkPolicyOperationHistoryCallback.onOperationFailed(status, message, throwable);
            }
        });
    }

    /**
     * Both filters are optional strings passed through as given; nothing here checks their
     * contents.
     */
    public void getOperations(@NonNull final Context context, @NonNull String kid, @Nullable final String operationStatusFilter, @Nullable final String isAdditionalOperationRequired, @NonNull final SdkPolicyOperationsInfoCallback sdkPolicyOperationsInfoCallback) {
        if (!CryptoProDss.isInitialized()) {
            sdkPolicyOperationsInfoCallback.onOperationFailed(220, context.getString(R.string.NOT_SAFE_USAGE_CANCELLED_BY_USER), null);
            return;
        }
        SdkLog.i("Get operation list method started");
        // Same two-step flow as the other kid-based methods, with the session's service URL
        // addressing the operations request.
        Session.getSession(context, Constants.KeyType.AUTH_KEY, kid, null, true, new SessionCallback() {
            @Override
            public void onOperationSuccessful(Session session) {
                PolicyRestUtils policyRestUtils = PolicyRestUtils.getPolicyRestUtils(session.getServiceUrl());
                policyRestUtils.getOperationsListCall(context, session, operationStatusFilter, isAdditionalOperationRequired, new SdkPolicyOperationsInfoCallback() {
                    @Override
                    public void onOperationSuccessful(OperationsInfo operationsInfo) {
                        SdkLog.i("Get operation list method successful");
                        sdkPolicyOperationsInfoCallback.onOperationSuccessful(operationsInfo);
                    }

                    @Override
                    public void onOperationFailed(int status, String message, Throwable throwable) {
                        SdkLog.i("Get operation list method failed");
                        sdkPolicyOperationsInfoCallback.onOperationFailed(status, message, throwable);
                    }
                });
            }

            @Override
            public void onOperationFailed(int status, String message, Throwable throwable) {
                SdkLog.i("Get operation list method failed");
                sdkPolicyOperationsInfoCallback.onOperationFailed(status, message, throwable);
            }
        });
    }

    /**
     * Reports the uninitialized case by throwing rather than through a callback. A new container
     * number is taken from shared preferences, and a JCSP key store of type HDIMAGE\container
     * followed by that number is looked up and loaded. Only after that does
     * KeyUtils.generateKeyPair run with the password, the optional user hash and the revokeAndAdd
     * flag.
     */
    public void generateKeyPair(final @NonNull Context context, @NonNull String password, @Nullable String userHash, boolean revokeAndAdd) throws Exception {
        if (!CryptoProDss.isInitialized()) {
            throw new Exception(context.getString(R.string.NOT_SAFE_USAGE_CANCELLED_BY_USER));
        }
        // KeyStore.getInstance throws if the JCSP provider is not registered or does not offer
        // this type. The counter is saved before this call, so a failure here still uses up that
        // number and the next call takes the following one.
        KeyStore keyStore = KeyStore.getInstance("HDIMAGE\\container" + incrementKKNumber(context), "JCSP");
        // Passing null for both stream and password initializes the key store without reading any
        // input or checking a password.
        keyStore.load(null, null);
        KeyUtils.generateKeyPair(password, userHash, revokeAndAdd);
    }

    /**
     * Reads KeyPairNumber from the private sdk_dss preferences, starting from 0 when the key is
     * absent, adds one and stores the result. So a stored 4 returns 5, and the first call ever
     * returns 1. apply() updates the in-memory value at once and writes to disk in the background,
     * so the next call sees the new number even before the write finishes.
     */
    private int incrementKKNumber(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("sdk_dss", Context.MODE_PRIVATE);
        int kkNum = sharedPreferences.getInt("KeyPairNumber", 0) + 1;
        sharedPreferences.edit().putInt("KeyPairNumber", kkNum).apply();
        return kkNum;
    }

    /**
     * Applies the same initialization check as generateKeyPair, then passes the text unchanged to
     * the native entropy call.
     */
    public void addEntropy(final @NonNull Context context, @NonNull String secText) throws Exception {
        if (!CryptoProDss.isInitialized()) {
            throw new Exception(context.getString(R.string.NOT_SAFE_USAGE_CANCELLED_BY_USER));
        }
        JniUtils.getJni().addEntropyJNI(secText);
    }
}
