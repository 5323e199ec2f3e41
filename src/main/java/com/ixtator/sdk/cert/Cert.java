/*
 * Exposes certificate operations for a key identified by kid: requesting, installing, deleting,
 * renaming, suspending, resuming, revoking and marking certificates as default, plus signing a
 * certificate request with a locally created key. Almost every public method follows one pattern:
 * check that CryptoProDss is initialized, obtain a Session of the required key type, build a
 * request model, pass it to the CertRestUtils instance for the session's service URL, and relay
 * the result to the caller's callback. signRequest and sendSignRequest add native work through
 * JniUtils: creating a key pair in a container, signing the request, installing the issued
 * certificate, and storing a SigningKeyInfo record. installCertificate, checkIfInstalled and
 * checkIfAccessibleOnThisDevice use those stored records, matched by request id or certificate id,
 * to find a container or answer presence checks.
 */
package com.ixtator.sdk.cert;

import android.content.Context;

import com.ixtator.sdk.CryptoProDss;
import com.ixtator.sdk.R;
import com.ixtator.sdk.auth.keysUtils.JniUtils;
import com.ixtator.sdk.auth.keysUtils.Session;
import com.ixtator.sdk.cert.models.CertRequest;
import com.ixtator.sdk.cert.models.Certificate;
import com.ixtator.sdk.cert.models.ClientCertRequest;
import com.ixtator.sdk.cert.models.DeleteCertRequest;
import com.ixtator.sdk.cert.models.HoldCertRequest;
import com.ixtator.sdk.cert.models.InstallCertRequest;
import com.ixtator.sdk.cert.models.ProviderInfo;
import com.ixtator.sdk.cert.models.RevokeCertRequest;
import com.ixtator.sdk.cert.models.SetCertDefaultRequest;
import com.ixtator.sdk.cert.models.SetCertFriendlyNameRequest;
import com.ixtator.sdk.cert.models.UnholdCertRequest;
import com.ixtator.sdk.cert.utils.CertRestUtils;
import com.ixtator.sdk.interfaces.SdkCallback;
import com.ixtator.sdk.interfaces.SdkCertificateCallback;
import com.ixtator.sdk.interfaces.SdkCertificateListCallback;
import com.ixtator.sdk.interfaces.SessionCallback;
import com.ixtator.sdk.interfaces.SigningKeyCallback;
import com.ixtator.sdk.interfaces.SimpleCallback;
import com.ixtator.sdk.sign.SigningKey;
import com.ixtator.sdk.sign.SigningKeyInfo;
import com.ixtator.sdk.utils.Constants;
import com.ixtator.sdk.utils.SdkLog;
import com.ixtator.sdk.utils.SigningKeyInfoUtils;

import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds no instance state, only the three state constants below, so any instance behaves like any
 * other; each call builds its own session and request objects.
 */
public class Cert {
    /**
     * Compared with Certificate.getState() in sendSignRequest: active and out_of_order lead to a
     * local install, while pending only records the key.
     */
    private static final String STATE_Active = "active";
    private static final String STATE_OutOfOrder = "out_of_order";
    private static final String STATE_Pending = "pending";

    /**
     * Requests a certificate from the CA identified by caId using template tpl and the
     * distinguished-name fields in dn, under a CONFIRM_KEY session. A successful Certificate is
     * passed to the caller unchanged. Session and REST failures both reach the caller with their
     * original code, description and throwable.
     */
    public void getCert(final Context context, final String kid, final int caId, final String tpl, Map<String,String> dn, final SdkCertificateCallback sdkCertificateCallback) {
        // Every public method except the two check methods starts with this guard. When it fails,
        // the callback gets code 220 on the caller's thread and no session is requested.
        if (!CryptoProDss.isInitialized()) {
            sdkCertificateCallback.onOperationFailed(220, context.getString(R.string.NOT_SAFE_USAGE_CANCELLED_BY_USER), null);
            return;
        }
        SdkLog.i("Get cert method started");

        // The request model is built only inside the success callback, because the endpoint comes
        // from the session's service URL and the session itself is passed to the REST call.
        Session.getSession(context, Constants.KeyType.CONFIRM_KEY, kid, null, false, new SessionCallback() {
            @Override
            public void onOperationSuccessful(Session session) {
                CertRequest certRequest = new CertRequest(caId, tpl, dn);

                // A CertRestUtils instance is looked up per service URL, so sessions whose service
                // URLs differ go to different endpoints.
                CertRestUtils.getCertRestUtils(session.getServiceUrl()).getCertCall(context, session, certRequest, new SdkCertificateCallback() {
                    @Override
                    public void onOperationSuccessful(Certificate certificate) {
                        SdkLog.i("Get cert method successful");
                        sdkCertificateCallback.onOperationSuccessful(certificate);
                    }

                    @Override
                    public void onOperationFailed(int code, String description, Throwable throwable) {
                        SdkLog.i("Get cert method failed");
                        sdkCertificateCallback.onOperationFailed(code, description, throwable);
                    }
                });
            }

            @Override
            public void onOperationFailed(int code, String description, Throwable throwable) {
                // Uses the same log text as the REST failure path, so the log alone does not show
                // whether the session or the request failed.
                SdkLog.i("Get cert method failed");
                sdkCertificateCallback.onOperationFailed(code, description, throwable);
            }
        });
    }

    /**
     * Sends the certificate string to the service inside an InstallCertRequest. Nothing on the
     * device changes here; installing into a local container is done by installCertificate.
     */
    public void setCert(final Context context, final String kid, final String cert, final SdkCallback sdkCallback) {
        if (!CryptoProDss.isInitialized()) {
            sdkCallback.onOperationFailed(220, context.getString(R.string.NOT_SAFE_USAGE_CANCELLED_BY_USER), null);
            return;
        }
        SdkLog.i("Set cert method started");

        Session.getSession(context, Constants.KeyType.CONFIRM_KEY, kid, null, false, new SessionCallback() {
            @Override
            public void onOperationSuccessful(Session session) {
                InstallCertRequest installCertRequest = new InstallCertRequest(cert);

                CertRestUtils.getCertRestUtils(session.getServiceUrl()).setCertCall(context, session, installCertRequest, new SimpleCallback() {
                    @Override
                    public void onOperationSuccessful() {
                        SdkLog.i("Set cert method successful");
                        sdkCallback.onOperationSuccessful();
                    }

                    @Override
                    public void onOperationFailed(int code, String description, Throwable throwable) {
                        SdkLog.i("Set cert method failed");
                        sdkCallback.onOperationFailed(code, description, throwable);
                    }
                });
            }

            @Override
            public void onOperationFailed(int code, String description, Throwable throwable) {
                SdkLog.i("Set cert method failed");
                sdkCallback.onOperationFailed(code, description, throwable);
            }
        });
    }


    /**
     * Deletes a certificate or pending request on the service by certificate id cid, request id
     * rid, or both, under a CONFIRM_KEY session.
     */
    public void deleteCert(final Context context, final String kid, final String cid, final String rid, final SdkCallback sdkCallback) {
        if (!CryptoProDss.isInitialized()) {
            sdkCallback.onOperationFailed(220, context.getString(R.string.NOT_SAFE_USAGE_CANCELLED_BY_USER), null);
            return;
        }
        // This is the only argument check in the class, and it runs before any session is
        // requested. With cid "5" and rid null the call proceeds; with both null it fails at once
        // with code 70.
        if (cid == null && rid == null) {
            sdkCallback.onOperationFailed(70, context.getString(R.string.NO_CERT_ID_NEITHER_REQUEST_ID_ENTERED), null);
            return;
        }
        SdkLog.i("Delete cert method started");

        Session.getSession(context, Constants.KeyType.CONFIRM_KEY, kid, null, false, new SessionCallback() {
            @Override
            public void onOperationSuccessful(Session session) {
                DeleteCertRequest deleteCertRequest = new DeleteCertRequest(cid, rid);

                CertRestUtils.getCertRestUtils(session.getServiceUrl()).deleteCertCall(context, session, deleteCertRequest, new SimpleCallback() {
                    @Override
                    public void onOperationSuccessful() {
                        SdkLog.i("Delete cert method successful");
                        sdkCallback.onOperationSuccessful();
                    }

                    @Override
                    public void onOperationFailed(int code, String description, Throwable throwable) {
                        SdkLog.i("Delete cert method failed");
                        sdkCallback.onOperationFailed(code, description, throwable);
                    }
                });
            }

            @Override
            public void onOperationFailed(int code, String description, Throwable throwable) {
                SdkLog.i("Delete cert method failed");
                sdkCallback.onOperationFailed(code, description, throwable);
            }
        });
    }




    /**
     * Lists the certificates for kid. Unlike the CONFIRM_KEY methods, it asks for an AUTH_KEY
     * session with true as the fifth argument, as setNameCert and setDefaultCert also do. The list
     * from the REST layer goes to the caller as it is.
     */
    public void getCertList(final Context context, final String kid, final SdkCertificateListCallback certCallback) {
        if (!CryptoProDss.isInitialized()) {
            certCallback.onOperationFailed(220, context.getString(R.string.NOT_SAFE_USAGE_CANCELLED_BY_USER), null);
            return;
        }
        SdkLog.i("Get cert list method started");

        Session.getSession(context, Constants.KeyType.AUTH_KEY, kid, null, true, new SessionCallback() {
            @Override
            public void onOperationSuccessful(Session session) {
                CertRestUtils.getCertRestUtils(session.getServiceUrl()).getCertListCall(context, session, new SdkCertificateListCallback() {
                    @Override
                    public void onOperationSuccessful(List<Certificate> certificates) {
                        SdkLog.i("Cert list successfully obtained");
                        certCallback.onOperationSuccessful(certificates);
                    }

                    @Override
                    public void onOperationFailed(int code, String description, Throwable throwable) {
                        SdkLog.i("Get cert list method failed");
                        certCallback.onOperationFailed(code, description, throwable);
                    }
                });
            }

            @Override
            public void onOperationFailed(int code, String description, Throwable throwable) {
                SdkLog.i("Get cert list method failed");
                certCallback.onOperationFailed(code, description, throwable);
            }
        });
    }


    /**
     * Sets a friendly name for certificate cid on the service. Neither cid nor name is checked
     * here; both go straight into SetCertFriendlyNameRequest.
     */
    public void setNameCert(final Context context, final String kid, final String cid, final String name, final SdkCallback sdkCallback) {
        if (!CryptoProDss.isInitialized()) {
            sdkCallback.onOperationFailed(220, context.getString(R.string.NOT_SAFE_USAGE_CANCELLED_BY_USER), null);
            return;
        }
        SdkLog.i("Set cert name method started");

        Session.getSession(context, Constants.KeyType.AUTH_KEY, kid, null, true, new SessionCallback() {
            @Override
            public void onOperationSuccessful(Session session) {
                SetCertFriendlyNameRequest setCertFriendlyRequest = new SetCertFriendlyNameRequest(cid, name);

                CertRestUtils.getCertRestUtils(session.getServiceUrl()).setNameCertCall(context, session, setCertFriendlyRequest, new SimpleCallback() {
                    @Override
                    public void onOperationSuccessful() {
                        SdkLog.i("Set cert name method successful");
                        sdkCallback.onOperationSuccessful();
                    }

                    @Override
                    public void onOperationFailed(int code, String description, Throwable throwable) {
                        SdkLog.i("Set cert name method failed");
                        sdkCallback.onOperationFailed(code, description, throwable);
                    }
                });
            }

            @Override
            public void onOperationFailed(int code, String description, Throwable throwable) {
                SdkLog.i("Set cert name method failed");
                sdkCallback.onOperationFailed(code, description, throwable);
            }
        });
    }


    /**
     * Asks the service to suspend certificate cid. holdTime and unHoldTime are placed into
     * HoldCertRequest unchanged, with no local check of their order or range.
     */
    public void suspendCert(final Context context, final String kid, final String cid, final long holdTime, final long unHoldTime, final SdkCallback sdkCallback) {
        if (!CryptoProDss.isInitialized()) {
            sdkCallback.onOperationFailed(220, context.getString(R.string.NOT_SAFE_USAGE_CANCELLED_BY_USER), null);
            return;
        }
        SdkLog.i("Suspend cert method started");

        Session.getSession(context, Constants.KeyType.CONFIRM_KEY, kid, null, false, new SessionCallback() {
            @Override
            public void onOperationSuccessful(Session session) {
                HoldCertRequest suspendCertRequest = new HoldCertRequest(cid, holdTime, unHoldTime);


                CertRestUtils.getCertRestUtils(session.getServiceUrl()).suspendCertCall(context, session, suspendCertRequest, new SimpleCallback() {
                    @Override
                    public void onOperationSuccessful() {
                        SdkLog.i("Suspend cert method successful ");
                        sdkCallback.onOperationSuccessful();
                    }

                    @Override
                    public void onOperationFailed(int code, String description, Throwable throwable) {
                        SdkLog.i("Suspend cert method failed");
                        sdkCallback.onOperationFailed(code, description, throwable);
                    }
                });
            }

            @Override
            public void onOperationFailed(int code, String description, Throwable throwable) {
                SdkLog.i("Suspend cert method failed");
                sdkCallback.onOperationFailed(code, description, throwable);
            }
        });
    }

    /**
     * Reverses a suspension by sending an UnholdCertRequest holding only cid, under a CONFIRM_KEY
     * session like suspendCert.
     */
    public void resumeCert(final Context context, final String kid, final String cid, final SdkCallback sdkCallback) {
        if (!CryptoProDss.isInitialized()) {
            sdkCallback.onOperationFailed(220, context.getString(R.string.NOT_SAFE_USAGE_CANCELLED_BY_USER), null);
            return;
        }
        SdkLog.i("Resume cert method started");

        Session.getSession(context, Constants.KeyType.CONFIRM_KEY, kid, null, false, new SessionCallback() {
            @Override
            public void onOperationSuccessful(Session session) {
                UnholdCertRequest resumeCertRequest = new UnholdCertRequest(cid);

                CertRestUtils.getCertRestUtils(session.getServiceUrl()).resumeCertCall(context, session, resumeCertRequest, new SimpleCallback() {
                    @Override
                    public void onOperationSuccessful() {
                        SdkLog.i("Resume cert method successful");
                        sdkCallback.onOperationSuccessful();
                    }

                    @Override
                    public void onOperationFailed(int code, String description, Throwable throwable) {
                        SdkLog.i("Resume cert method failed");
                        sdkCallback.onOperationFailed(code, description, throwable);
                    }
                });
            }

            @Override
            public void onOperationFailed(int code, String description, Throwable throwable) {
                SdkLog.i("Resume cert method failed");
                sdkCallback.onOperationFailed(code, description, throwable);
            }
        });
    }


    /**
     * Revokes certificate cid with a numeric reason and revokeTime. Both are passed through to
     * RevokeCertRequest without local validation.
     */
    public void revokeCert(final Context context, final String kid, final String cid, final int reason, final long revokeTime, final SdkCallback sdkCallback) {
        if (!CryptoProDss.isInitialized()) {
            sdkCallback.onOperationFailed(220, context.getString(R.string.NOT_SAFE_USAGE_CANCELLED_BY_USER), null);
            return;
        }
        SdkLog.i("Revoke cert method started");

        Session.getSession(context, Constants.KeyType.CONFIRM_KEY, kid, null, false, new SessionCallback() {
            @Override
            public void onOperationSuccessful(Session session) {
                RevokeCertRequest revokeCertRequest = new RevokeCertRequest(cid, reason, revokeTime);

                CertRestUtils.getCertRestUtils(session.getServiceUrl()).revokeCertCall(context, session, revokeCertRequest, new SimpleCallback() {
                    @Override
                    public void onOperationSuccessful() {
                        SdkLog.i("Revoke cert method successful");
                        sdkCallback.onOperationSuccessful();
                    }

                    @Override
                    public void onOperationFailed(int code, String description, Throwable throwable) {
                        SdkLog.i("Revoke cert method failed");
                        sdkCallback.onOperationFailed(code, description, throwable);
                    }
                });
            }

            @Override
            public void onOperationFailed(int code, String description, Throwable throwable) {
                SdkLog.i("Revoke cert method failed");
                sdkCallback.onOperationFailed(code, description, throwable);
            }
        });
    }


    /**
     * The _default flag goes into SetCertDefaultRequest as given, so the same method can both set
     * and clear the default mark on cid.
     */
    public void setDefaultCert(final Context context, final String kid, final String cid, final boolean _default, final SdkCallback sdkCallback) {
        if (!CryptoProDss.isInitialized()) {
            sdkCallback.onOperationFailed(220, context.getString(R.string.NOT_SAFE_USAGE_CANCELLED_BY_USER), null);
            return;
        }
        SdkLog.i("Set cert default method started");

        Session.getSession(context, Constants.KeyType.AUTH_KEY, kid, null, true, new SessionCallback() {
            @Override
            public void onOperationSuccessful(Session session) {
                SetCertDefaultRequest setCertDefaultRequest = new SetCertDefaultRequest(cid, _default);

                CertRestUtils.getCertRestUtils(session.getServiceUrl()).setDefaultCertCall(context, session, setCertDefaultRequest, new SimpleCallback() {
                    @Override
                    public void onOperationSuccessful() {
                        SdkLog.i("Set cert default method successful");
                        sdkCallback.onOperationSuccessful();
                    }

                    @Override
                    public void onOperationFailed(int code, String description, Throwable throwable) {
                        SdkLog.i("Set cert default method failed");
                        sdkCallback.onOperationFailed(code, description, throwable);
                    }
                });
            }

            @Override
            public void onOperationFailed(int code, String description, Throwable throwable) {
                SdkLog.i("Set cert default method failed");
                sdkCallback.onOperationFailed(code, description, throwable);
            }
        });
    }

    /**
     * Mirrors getCert in session, arguments and request model, but calls getClientCertCall. It
     * shares getCert's log messages, so log lines do not tell the two apart.
     */
    public void getClientCert(final Context context, final String kid, final int caId, final String tpl, Map<String,String> dn, final SdkCertificateCallback sdkCertificateCallback) {
        if (!CryptoProDss.isInitialized()) {
            sdkCertificateCallback.onOperationFailed(220, context.getString(R.string.NOT_SAFE_USAGE_CANCELLED_BY_USER), null);
            return;
        }
        SdkLog.i("Get cert method started");

        Session.getSession(context, Constants.KeyType.CONFIRM_KEY, kid, null, false, new SessionCallback() {
            @Override
            public void onOperationSuccessful(Session session) {
                CertRequest certRequest = new CertRequest(caId, tpl, dn);

                CertRestUtils.getCertRestUtils(session.getServiceUrl()).getClientCertCall(context, session, certRequest, new SdkCertificateCallback() {
                    @Override
                    public void onOperationSuccessful(Certificate certificate) {
                        SdkLog.i("Get cert method successful");
                        sdkCertificateCallback.onOperationSuccessful(certificate);
                    }

                    @Override
                    public void onOperationFailed(int code, String description, Throwable throwable) {
                        SdkLog.i("Get cert method failed");
                        sdkCertificateCallback.onOperationFailed(code, description, throwable);
                    }
                });
            }

            @Override
            public void onOperationFailed(int code, String description, Throwable throwable) {
                SdkLog.i("Get cert method failed");
                sdkCertificateCallback.onOperationFailed(code, description, throwable);
            }
        });
    }


    /**
     * Produces a signed certificate request for a server-side certificate record. After a
     * CONFIRM_KEY session is obtained, it creates or reuses a key pair in the container described
     * by providerInfo, decodes certificate's Base64 content, has the native layer sign it with
     * pin, and hands the Base64 result to sendSignRequest. That method sends it, then installs or
     * records the returned certificate.
     */
    public void signRequest(final Context context, final String kid, final String pin, final Certificate certificate, final ProviderInfo providerInfo, final SdkCertificateCallback sdkCertificateCallback) {
        if (!CryptoProDss.isInitialized()) {
            sdkCertificateCallback.onOperationFailed(220, context.getString(R.string.NOT_SAFE_USAGE_CANCELLED_BY_USER), null);
            return;
        }
        SdkLog.i("Sign cert method started");

        Session.getSession(context, Constants.KeyType.CONFIRM_KEY, kid, null, false, new SessionCallback() {
            @Override
            public void onOperationSuccessful(Session session) {
                // createKey and signCertificateRequest are blocking native calls, so they run on a
                // new thread. From here on, work starts on that thread rather than the caller's.
                // This includes the code 223 failure in the else branch and the chain into
                // sendSignRequest.
                new Thread(() -> {
                    SdkLog.d("signRequest: createKey start at " + Calendar.getInstance().getTimeInMillis());
                    // The last argument is passed as an empty string. The returned int is a status
                    // code: 0 counts as success, and one other value is accepted as shown below.
                    int resultCreateKey = JniUtils.createKey(providerInfo.getProvName(), providerInfo.getProvType(), providerInfo.getContainerName(), "");
                    SdkLog.d("signRequest: createKey end at " + Calendar.getInstance().getTimeInMillis());

                    // -2146893809: the key pair already exists in the container
                    if (resultCreateKey == 0 || resultCreateKey == -2146893809) {
                        // Single-element array the native call fills with its error code. Its value
                        // is not read afterwards in this method.
                        int[] errorCode = new int[1];
                        // The MIME decoder also reads content that the server broke into lines.
                        // java.util.Base64 needs Android API level 26.
                        byte[] decodedCert = Base64.getMimeDecoder().decode(certificate.getContent().getBytes());
                        byte[] signCertRequest = JniUtils.signCertificateRequest(providerInfo.getProvName(), providerInfo.getProvType(), providerInfo.getContainerName(), pin, decodedCert, decodedCert.length, errorCode);
                        // A null result from the native signer becomes an empty string. The
                        // request is still sent, so any rejection comes from the service and not
                        // from this method.
                        String signCertRequestBase64 = signCertRequest != null ? Base64.getEncoder().encodeToString(signCertRequest) : "";

                        SdkLog.d("signRequest: signCertRequest = " + signCertRequest);
                        SdkLog.d("signRequest: resultCreateKey " + resultCreateKey);

                        // Runs on the worker thread, so the REST call and every later callback
                        // from sendSignRequest start from this background thread.
                        sendSignRequest(context, session, kid, certificate, signCertRequestBase64, pin, providerInfo, sdkCertificateCallback);
                    } else {
                        // Any other createKey status ends the flow here with code 223. No request
                        // is sent and no SigningKeyInfo is stored.
                        String errorText = context.getString(R.string.CREATE_KEY_FAILED);
                        sdkCertificateCallback.onOperationFailed(223, errorText, null);
                    }
                }).start();
            }

            @Override
            public void onOperationFailed(int code, String description, Throwable throwable) {
                SdkLog.i("signRequest method failed");
                sdkCertificateCallback.onOperationFailed(code, description, throwable);
            }
        });

    }

    /**
     * Sends the signed request to the service and finishes key setup locally based on the returned
     * certificate. The caller's certificate supplies only caId and rid.
     */
    private void sendSignRequest(final Context context, final Session session, final String kid, final Certificate certificate, final String signCertRequestBase64, final String pin, final ProviderInfo providerInfo, final SdkCertificateCallback sdkCertificateCallback) {
        // rid is sent as a decimal string (rid 42 becomes "42"), and the extra-parameters map is
        // always empty.
        ClientCertRequest clientCertRequest = new ClientCertRequest(certificate.getCaId(), String.valueOf(certificate.getRid()), signCertRequestBase64, new HashMap<>());
        SdkLog.d("signRequest: clientCertRequest = " + clientCertRequest);

        // Inside this callback the name certificate refers to the service's response, which hides
        // the outer parameter, so every read below uses the returned certificate.
        CertRestUtils.getCertRestUtils(session.getServiceUrl()).signCertRequest(context, session, clientCertRequest, new SdkCertificateCallback() {
            @Override
            public void onOperationSuccessful(Certificate certificate) {
                SdkLog.i("sendSingRequest method successful");
                // the first 12 characters of the container name are a fixed prefix
                SigningKeyInfo signingKeyInfo = new SigningKeyInfo(kid, providerInfo.getContainerName().substring(12), providerInfo, certificate.getCid(), certificate.getRid());


                // Decoded before the state check, although the bytes are used only on the install
                // path.
                byte[] decodedCert = Base64.getMimeDecoder().decode(certificate.getContent().getBytes());
                // Three states are accepted. Active and out_of_order install the certificate and
                // mark the record installed. Pending skips the native install and stores the
                // record without setInstall(true). Any other state fails with code 223.
                if (certificate.getState().equals(STATE_Active) || certificate.getState().equals(STATE_OutOfOrder) || certificate.getState().equals(STATE_Pending)) {
                    if (!certificate.getState().equals(STATE_Pending)) {
                        int installRes = JniUtils.installCertificate(providerInfo.getProvName(), providerInfo.getProvType(), providerInfo.getContainerName(), pin, decodedCert, decodedCert.length);
                        // A nonzero native result stops before the record is stored, so later
                        // lookups by rid or cid will not find this key.
                        if (installRes != 0) {
                            sdkCertificateCallback.onOperationFailed(223, "installRes is invalid", null);
                            return;
                        }

                        signingKeyInfo.setInstall(true);
                    }

                    // The stored record is what installCertificate finds by rid, and what both
                    // check methods scan, in later calls.
                    SigningKeyInfoUtils.addSigningKeyInfo(context, signingKeyInfo);
                    sdkCertificateCallback.onOperationSuccessful(certificate);
                } else {
                    String errorText = context.getString(R.string.CREATE_KEY_FAILED);
                    sdkCertificateCallback.onOperationFailed(223, errorText, null);
                }
            }

            @Override
            public void onOperationFailed(int code, String description, Throwable throwable) {
                // The caller is told of the failure first. Then the key pair created in
                // signRequest is deleted from the container; a successful delete is only logged.
                SdkLog.i("sendSingRequest method failed");
                sdkCertificateCallback.onOperationFailed(code, description, throwable);

                SigningKey signingKey = new SigningKey();
                signingKey.deleteKeyPair(context, providerInfo, new SigningKeyCallback(){
                    @Override
                    public void onOperationSuccessful(boolean result) {
                        SdkLog.i("SigningKey.deleteKeyPair method successful");
                    }

                    @Override
                    public void onOperationFailed(int code, String description, Throwable throwable) {
                        sdkCertificateCallback.onOperationFailed(code, description, throwable);
                    }
                });
            }
        });
    }

    /**
     * Installs a certificate that the service has issued into the local container that signRequest
     * set up earlier. It finds the stored SigningKeyInfo with the same request id, installs with
     * keyPin, and marks the record installed. It runs synchronously without a session, and every
     * failure path uses code 224 with the same message.
     */
    public void installCertificate(final Context context, final Certificate certificate, final String keyPin, final SdkCallback callback) {
        if (!CryptoProDss.isInitialized()) {
            callback.onOperationFailed(220, context.getString(R.string.NOT_SAFE_USAGE_CANCELLED_BY_USER), null);
            return;
        }
        SdkLog.i("Install cert method started");

        List<SigningKeyInfo> signingKeyInfoList = null;

        // An exception from listKeys is printed and swallowed. The list stays null and the call
        // ends with code 224 in the final else branch.
        try {
            SigningKey signingKey = new SigningKey();
            signingKeyInfoList = signingKey.listKeys(context);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (signingKeyInfoList != null) {
            SigningKeyInfo signingKeyInfoForRequest = null;

            for (SigningKeyInfo signingKeyInfo : signingKeyInfoList) {
                // Matches on rid alone and takes the first match, so a record from a pending
                // request can be found before its cid is known.
                if (signingKeyInfo.getRid() == certificate.getRid()) {
                    signingKeyInfoForRequest = signingKeyInfo;
                    break;
                }
            }

            if (signingKeyInfoForRequest == null) {
                String errorText = context.getString(R.string.CERTIFICATE_INSTALLATION_FAILED);
                callback.onOperationFailed(224, errorText, null);
            } else {
                ProviderInfo providerInfo = signingKeyInfoForRequest.getProviderInfo();

                // The record's ProviderInfo names the container. Without it there is no install
                // target, so the call fails with code 224.
                if (providerInfo == null) {
                    String errorText = context.getString(R.string.CERTIFICATE_INSTALLATION_FAILED);
                    callback.onOperationFailed(224, errorText, null);
                } else {
                    // The content is decoded with the MIME decoder, as in signRequest, so
                    // line-wrapped Base64 from the service is accepted.
                    byte[] decodedCert = Base64.getMimeDecoder().decode(certificate.getContent().getBytes());

                    int installResult = JniUtils.installCertificate(providerInfo.getProvName(), providerInfo.getProvType(), providerInfo.getContainerName(), keyPin, decodedCert, decodedCert.length);

                    if (installResult != 0) {
                        String errorText = context.getString(R.string.CERTIFICATE_INSTALLATION_FAILED);
                        callback.onOperationFailed(224, errorText, null);
                    } else {
                        // Persisting the install flag is what makes checkIfInstalled return true
                        // for this certificate later.
                        signingKeyInfoForRequest.setInstall(true);
                        SigningKeyInfoUtils.updateSigningKeyInfo(context, signingKeyInfoForRequest);

                        callback.onOperationSuccessful();
                    }
                }
            }
        } else {
            String errorText = context.getString(R.string.CERTIFICATE_INSTALLATION_FAILED);
            callback.onOperationFailed(224, errorText, null);
        }
    }


    /**
     * Returns true when a stored record marked as installed refers to certificate. A record with a
     * nonzero cid matches only on cid; a record with cid 0 matches on rid. For example, a record
     * with cid 0 and rid 7 matches a certificate with rid 7, while a record with cid 5 never
     * matches a certificate with cid 6, even when the rids agree. Exceptions from listKeys reach
     * the caller, and no initialization check is made.
     */
    public boolean checkIfInstalled(final Context context, final String pin, final Certificate certificate) throws Exception {
        SdkLog.i("checkIfInstalled method started");
        SigningKey signingKey = new SigningKey();
        List<SigningKeyInfo> signingKeyInfoList = signingKey.listKeys(context);

        if (signingKeyInfoList != null) {
            for (SigningKeyInfo signingKeyInfo : signingKeyInfoList) {
                if (signingKeyInfo.isInstall()) {
                    // A cid of 0 means the record has no certificate id yet, as with a key stored
                    // while its request was pending, so the request id is used instead.
                    if (signingKeyInfo.getCid() != 0) {
                        if (signingKeyInfo.getCid() == certificate.getCid())
                            return true;
                    } else if (signingKeyInfo.getRid() == certificate.getRid()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Uses the same cid-or-rid matching as checkIfInstalled but ignores the install flag, so a key
     * stored from a pending request counts as present. It takes cid and rid as ints instead of a
     * Certificate, and exceptions from listKeys reach the caller.
     */
    public boolean checkIfAccessibleOnThisDevice(final Context context, final String pin, int cid, int rid) throws Exception {
        SigningKey signingKey = new SigningKey();
        List<SigningKeyInfo> signingKeyInfoList = signingKey.listKeys(context);

        for (SigningKeyInfo signingKeyInfo : signingKeyInfoList) {
            if (signingKeyInfo.getCid() == 0) {
                if (signingKeyInfo.getRid() == rid) {
                    return true;
                }
            } else {
                if (signingKeyInfo.getCid() == cid) {
                    return true;
                }
            }
        }
        return false;
    }
}
