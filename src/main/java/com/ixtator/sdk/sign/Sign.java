/*
 * Runs document signing and decryption operations for a key id, reporting every outcome through
 * the caller's callback with numeric codes such as 220, 162, 163, 150, 164, 219 and 222. Each
 * public entry point first checks CryptoProDss initialization and then obtains a Session through
 * Session.getSession. The work continues inside that session callback: it either shows
 * OperationView or builds the approval itself, then sends it through SignRestUtils. Client-side
 * operations go to operationByKey, which finds the local key whose cid matches the operation's
 * certificate id and hands off to signByKey or decryptByKey. Those run JniUtils per document,
 * upload results where needed, and fill position-indexed lists shared by the asynchronous
 * callbacks; confirmSignByKey is called once no slot is null.
 */
package com.ixtator.sdk.sign;

import android.content.Context;

import com.ixtator.sdk.CryptoProDss;
import com.ixtator.sdk.R;
import com.ixtator.sdk.auth.keysUtils.JniUtils;
import com.ixtator.sdk.auth.keysUtils.Session;
import com.ixtator.sdk.auth.models.Transaction;
import com.ixtator.sdk.cert.models.ProviderInfo;
import com.ixtator.sdk.docs.Docs;
import com.ixtator.sdk.docs.models.DownloadDocInfo;
import com.ixtator.sdk.docs.models.UploadDocInfo;
import com.ixtator.sdk.docs.models.UploadFile;
import com.ixtator.sdk.docs.utils.DocsUtils;
import com.ixtator.sdk.interfaces.ConfirmMoOperationCallback;
import com.ixtator.sdk.interfaces.ConfirmMtOperationCallback;
import com.ixtator.sdk.interfaces.GetDocumentInfoCallback;
import com.ixtator.sdk.interfaces.ModalViewCallback;
import com.ixtator.sdk.interfaces.OperationCallback;
import com.ixtator.sdk.interfaces.SdkGetDocumentCallback;
import com.ixtator.sdk.interfaces.SdkMoOperationCallback;
import com.ixtator.sdk.interfaces.SdkMoOperationWithSuspendCallback;
import com.ixtator.sdk.interfaces.SdkMtOperationCallback;
import com.ixtator.sdk.interfaces.SdkMtOperationWithSuspendCallback;
import com.ixtator.sdk.interfaces.SdkSignByKeyCallback;
import com.ixtator.sdk.interfaces.SdkUploadDocumentCallback;
import com.ixtator.sdk.interfaces.SessionCallback;
import com.ixtator.sdk.sign.models.ApproveRequestMO;
import com.ixtator.sdk.sign.models.ApproveRequestMT;
import com.ixtator.sdk.sign.models.ApprovedOperationMo;
import com.ixtator.sdk.sign.models.ApprovedOperationMt;
import com.ixtator.sdk.sign.models.ConfirmRequest;
import com.ixtator.sdk.sign.models.DeclineRequest;
import com.ixtator.sdk.sign.models.Document;
import com.ixtator.sdk.sign.models.Operation;
import com.ixtator.sdk.sign.models.SignatureResult;
import com.ixtator.sdk.sign.utils.SignRestUtils;
import com.ixtator.sdk.ui.ModalView;
import com.ixtator.sdk.ui.operation.DataUtils;
import com.ixtator.sdk.ui.operation.OperationOptions;
import com.ixtator.sdk.ui.operation.OperationView;
import com.ixtator.sdk.utils.Constants;
import com.ixtator.sdk.utils.SdkLog;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Class, suited for working with operations
 */
public class Sign {

    /**
     * Method for confirming an MT operation. Displays the documents of the operation
     * unless the session is not strong and silent mode is requested.
     * input:
     * - Context
     * - kid standard parameter
     * - requestedOperation the operation to confirm; if null, the operation of the loaded transaction is used
     * - multipleChoice - true - allow to select multiple documents
     * - setConfirm - whether the confirmation request is sent immediately
     * - setSilent - true - the screen for displaying information about the operation will not
     *   be called when the session is not strong
     * - sdkMtOperationWithSuspendCallback - Interface for handling the methods used
     */
    public void signMT(Context context, String kid, Operation requestedOperation, boolean multipleChoice,
                       boolean setConfirm, boolean setSilent,
                       SdkMtOperationWithSuspendCallback sdkMtOperationWithSuspendCallback) {

        // The initialization check comes before any session request, so an uninitialized SDK fails
        // with 220 and nothing else runs, not even logging.
        if (!CryptoProDss.isInitialized()) {
            sdkMtOperationWithSuspendCallback.onOperationFailed(220,
                    context.getString(R.string.NOT_SAFE_USAGE_CANCELLED_BY_USER), null);
            return;
        }

        SdkLog.i("MT operation method started");

        // Everything below runs only after Session.getSession, requested with CONFIRM_KEY at the
        // end of this method, delivers a session; a session failure goes straight to the caller.
        SessionCallback sessionCallback = new SessionCallback() {
            @Override
            public void onOperationSuccessful(Session session) {
                // Adapter for the client-side path through operationByKey. The SignatureResult is
                // dropped because the MT caller's success method takes no argument.
                SdkSignByKeyCallback callback = new SdkSignByKeyCallback() {

                    @Override
                    public void onOperationSuccessful(@SuppressWarnings("unused") SignatureResult signResultOperation) {
                        sdkMtOperationWithSuspendCallback.onOperationSuccessful();
                    }

                    @Override
                    public void onSuspendedResultMT(ApproveRequestMT approveRequestMT) {
                        sdkMtOperationWithSuspendCallback.onOperationSuspendedConfirm(approveRequestMT);
                    }

                    @Override
                    public void onOperationFailed(int errorCode, String errorDescription, Throwable throwable) {
                        sdkMtOperationWithSuspendCallback.onOperationFailed(errorCode, errorDescription, throwable);
                    }
                };

                // Adapter for the server-side path through SignRestUtils.confirmOperation. A
                // suspended result hands the ApproveRequestMT to the caller, which is the request
                // type the MT deferredRequest overload accepts.
                ConfirmMtOperationCallback mtOperationCallback = new ConfirmMtOperationCallback() {
                    @Override
                    public void onImmediateResultSuccessful(@SuppressWarnings("unused") SignatureResult signResultOperation) {
                        SdkLog.i("MT operation method successful");
                        sdkMtOperationWithSuspendCallback.onOperationSuccessful();
                    }

                    @Override
                    public void onSuspendedResult(ApproveRequestMT approveRequestMT) {
                        SdkLog.i("MT operation method successful");
                        sdkMtOperationWithSuspendCallback.onOperationSuspendedConfirm(approveRequestMT);
                    }

                    @Override
                    public void onResultFailed(int errorCode, String errorDescription, Throwable throwable) {
                        SdkLog.i("MT operation method failed");
                        sdkMtOperationWithSuspendCallback.onOperationFailed(errorCode, errorDescription, throwable);
                    }
                };

                Operation operation = requestedOperation;

                // A null requestedOperation falls back to the loaded Transaction, but only if its uid
                // equals the session's. A missing or foreign transaction fails with 162, one
                // without an operation with 163.
                if (operation == null) {
                    Transaction transaction = Transaction.getInstance();
                    if (transaction == null || !transaction.getUid().equals(session.getUid())) {
                        SdkLog.i("MT operation method failed");
                        sdkMtOperationWithSuspendCallback.onOperationFailed(162,
                                context.getString(R.string.TRANSACTION_STRUCT_NOT_LOADED), null);
                        return;
                    }
                    if (transaction.getOperation() == null) {
                        SdkLog.i("MT operation method failed");
                        sdkMtOperationWithSuspendCallback.onOperationFailed(163,
                                context.getString(R.string.TRANSACTION_STRUCT_NOT_CONTAINS_OPERATION), null);
                        return;
                    }
                    operation = transaction.getOperation();
                }

                // operation is reassigned above and so is not effectively final. This copy is what
                // the anonymous OperationCallback below may capture.
                Operation finalOperation = operation;

                // The screen is skipped only when the session is not strong and setSilent is true.
                // A strong session always shows it, whatever setSilent says.
                if (session.isStrong() || !setSilent) {
                    OperationOptions operationOptions = new OperationOptions(session,
                            multipleChoice, OperationView.OperationType.MT);

                    OperationView.showOperation(context, operationOptions, finalOperation, setConfirm, new OperationCallback() {
                        @Override
                        public void onConfirmResult(List<ConfirmRequest> confirmDocs, List<DeclineRequest> declineDocs) {
                            // For client-side operations operationByKey processes only the
                            // documents picked on the screen and reports the others as declined.
                            // With none picked, the declines go out as below.
                            if (finalOperation.getIsClientSide() && !confirmDocs.isEmpty()) {
                                // confirmEx is false here. Only the signMO and MO deferredRequest
                                // paths pass true into operationByKey.
                                operationByKey(finalOperation.pick(confirmDocs, declineDocs), context, kid, setConfirm, setSilent, false, callback);
                            }else{
                                // Seconds since the epoch: a clock of 1,700,000,000,123 ms gives
                                // 1,700,000,000. The MO approvals below pass milliseconds
                                // unchanged.
                                Calendar calendar = Calendar.getInstance();
                                ApprovedOperationMt approvedOperation = new ApprovedOperationMt(
                                        finalOperation.getTransactionId(), confirmDocs, declineDocs, calendar.getTimeInMillis() / 1000L);

                                // The HMAC is computed over the JSON text, and the same
                                // toJsonString output is the payload of the request. The session's
                                // CONFIRM_KEY material builds it.
                                String confHmac = session.buildConfHmacForOperation(context, approvedOperation.toJsonString());
                                ApproveRequestMT approveRequest = new ApproveRequestMT(approvedOperation.toJsonString(), confHmac);

                                // Arguments after kid are silent mode, the approval, setConfirm
                                // and the confirmEx flag, which this server-side path fixes to
                                // false.
                                SignRestUtils.getSignRestUtils(session.getServiceUrl()).confirmOperation(context,
                                        kid, setSilent, approveRequest, setConfirm,false, mtOperationCallback);
                            }
                        }

                        @Override
                        public void onDeclineResult(List<DeclineRequest> declineDocs) {
                            // Declining asks once more. Only onConfirm sends a request; onCancel
                            // fails with 150, the same code as leaving the screen.
                            ModalView.showConfirmCancellationDialog(context, new ModalViewCallback() {
                                @Override
                                public void onConfirm() {
                                    Calendar calendar = Calendar.getInstance();
                                    // The confirm list is null here, whereas the silent path below
                                    // sends an empty decline list. Only declined documents go to
                                    // the server.
                                    ApprovedOperationMt approvedOperation = new ApprovedOperationMt(
                                            finalOperation.getTransactionId(), null, declineDocs, calendar.getTimeInMillis() / 1000L);

                                    String confHmac = session.buildConfHmacForOperation(context, approvedOperation.toJsonString());
                                    ApproveRequestMT approveRequest = new ApproveRequestMT(approvedOperation.toJsonString(), confHmac);
                                    SignRestUtils.getSignRestUtils(session.getServiceUrl()).confirmOperation(context,
                                            kid, setSilent, approveRequest, setConfirm, false, mtOperationCallback);
                                }

                                @Override
                                public void onCancel() {
                                    SdkLog.i("MT operation cancelled");
                                    sdkMtOperationWithSuspendCallback.onOperationFailed(150,
                                            context.getString(R.string.SIGN_MT_OPERATION_CANCELLED), null);
                                }
                            });
                        }

                        @Override
                        public void onError(int errorCode, String errorDescription, Throwable throwable) {
                            SdkLog.i("MT operation method failed");
                            sdkMtOperationWithSuspendCallback.onOperationFailed(errorCode, errorDescription, throwable);
                        }

                        @Override
                        public void onOperationCancelled() {
                            SdkLog.i("MT operation cancelled");
                            sdkMtOperationWithSuspendCallback.onOperationFailed(150,
                                    context.getString(R.string.SIGN_MT_OPERATION_CANCELLED), null);
                        }
                    });
                } else {
                    // With no screen, nothing can be picked, so a client-side operation is handed
                    // to operationByKey whole.
                    if (operation.getIsClientSide()) {
                        operationByKey(operation, context, kid, setConfirm, setSilent, false, callback);
                    }else{
                        Calendar calendar = Calendar.getInstance();

                        List<ConfirmRequest> confirmDocs = new ArrayList<>();
                        // Every document of the operation is confirmed with its id and hash, and
                        // the decline list stays empty.
                        for (Document doc : operation.getDocuments()) {
                            confirmDocs.add(new ConfirmRequest(
                                    doc.getId(), doc.getHash()));
                        }
                        ArrayList<DeclineRequest> declineDocs = new ArrayList<>();
                        ApprovedOperationMt approvedOperation = new ApprovedOperationMt(
                                operation.getTransactionId(), confirmDocs, declineDocs, calendar.getTimeInMillis() / 1000L);

                        String confHmac = session.buildConfHmacForOperation(context, approvedOperation.toJsonString());
                        ApproveRequestMT approveRequest = new ApproveRequestMT(approvedOperation.toJsonString(), confHmac);
                        SignRestUtils.getSignRestUtils(session.getServiceUrl()).confirmOperation(context,
                                kid, setSilent, approveRequest, setConfirm, false, mtOperationCallback);

                    }
                }
            }

            @Override
            public void onOperationFailed(int errorCode, String errorDescription, Throwable throwable) {
                SdkLog.i("MT operation method failed");
                sdkMtOperationWithSuspendCallback.onOperationFailed(errorCode, errorDescription, throwable);
            }
        };

        // The session is requested with CONFIRM_KEY. signMO and both deferredRequest overloads use
        // AUTH_KEY instead.
        Session.getSession(context, Constants.KeyType.CONFIRM_KEY, kid, null, setSilent, sessionCallback);
    }


    /**
     * Method for signing documents as an MO operation.
     * input:
     * - Context
     * - kid standard parameter
     * - parameters Additional parameters related to the operation
     * - multipleChoice - true - allow to select multiple documents
     * - setConfirm - whether the confirmation request is sent immediately
     * - uploadDocInfo Information about the documents
     * - setSilent - true - the documents are signed without showing them, false - the operation
     *   screen will be shown
     * - sdkMoOperationWithSuspendCallback - Interface for handling the methods used
     */
    public void signMO(Context context, String kid, Map<String, String> parameters, boolean multipleChoice,
                       boolean setConfirm, List<UploadDocInfo> uploadDocInfo, boolean setSilent,
                       SdkMoOperationWithSuspendCallback sdkMoOperationWithSuspendCallback) {
        if (!CryptoProDss.isInitialized()) {
            sdkMoOperationWithSuspendCallback.onOperationFailed(220,
                    context.getString(R.string.NOT_SAFE_USAGE_CANCELLED_BY_USER), null);
            return;
        }

        SdkLog.i("MO operation method started");

        SessionCallback sessionCallback = new SessionCallback() {
            @Override
            public void onOperationSuccessful(Session session) {

                // onImmediateResultSuccessfulEx returns an Operation that still needs on-device
                // work. It is run through operationByKey with confirmEx true, and an MT suspension
                // from that path is reported through onOperationSuspendedConfirmMT.
                ConfirmMoOperationCallback callback = new ConfirmMoOperationCallback() {
                    @Override
                    public void onImmediateResultSuccessful(SignatureResult signResultOperation) {
                        SdkLog.i("MO operation method successful");
                        sdkMoOperationWithSuspendCallback.onOperationSuccessful(signResultOperation);
                    }

                    @Override
                    public void onSuspendedResult(ApproveRequestMO approveRequestMO) {
                        SdkLog.i("MO operation method successful");
                        sdkMoOperationWithSuspendCallback.onOperationSuspendedConfirmMO(approveRequestMO);
                    }

                    @Override
                    public void onResultFailed(int errorCode, String errorDescription, Throwable throwable) {
                        SdkLog.i("MO operation method failed");
                        sdkMoOperationWithSuspendCallback.onOperationFailed(errorCode, errorDescription, throwable);
                    }

                    @Override
                    public void onImmediateResultSuccessfulEx(Operation operation) {
                        SdkLog.i("MO operation method successful");
                        operationByKey(operation, context, kid, setConfirm, setSilent, true,
                                new SdkSignByKeyCallback() {
                                    @Override
                                    public void onOperationSuccessful(SignatureResult signResultOperation) {
                                        sdkMoOperationWithSuspendCallback.onOperationSuccessful(signResultOperation);
                                    }

                                    @Override
                                    public void onSuspendedResultMT(ApproveRequestMT approveRequestMT) {
                                        sdkMoOperationWithSuspendCallback.onOperationSuspendedConfirmMT(approveRequestMT);
                                    }

                                    @Override
                                    public void onOperationFailed(int errorCode, String errorDescription, Throwable throwable) {
                                        sdkMoOperationWithSuspendCallback.onOperationFailed(errorCode, errorDescription, throwable);
                                    }
                                });
                    }
                };

                // Silent mode signs every listed document without a screen. Otherwise the screen
                // opens first and is filled as document information arrives.
                if (setSilent) {
                    SdkLog.i("Starting loading documents for MO operation");
                    // collect the confirmations of this call only
                    ArrayList<ConfirmRequest> confirmDocs = new ArrayList<>();
                    for (UploadDocInfo docInfo : uploadDocInfo) {
                        SdkLog.i("Starting loading document id =" + docInfo.getDocId());

                        // getDocumentInfo answers asynchronously, so confirmDocs fills in the
                        // order the callbacks arrive, not in the order of uploadDocInfo.
                        DocsUtils.getDocumentInfo(context, kid, docInfo.getDocId(), new GetDocumentInfoCallback() {
                            @Override
                            public void onOperationSuccessful(DownloadDocInfo downloadDocInfo) {
                                confirmDocs.add(new ConfirmRequest(
                                        docInfo.getDocId(), downloadDocInfo.getDocumentHash()));

                                // Completion is counted, not tracked per document: the request
                                // goes out once the number of collected confirmations equals
                                // uploadDocInfo.size(). Each silent signMO call keeps its own
                                // list.
                                if (confirmDocs.size() == uploadDocInfo.size()) {
                                    Calendar calendar = Calendar.getInstance();
                                    ApprovedOperationMo approvedOperation = new ApprovedOperationMo(
                                            parameters, confirmDocs, new ArrayList<>(), calendar.getTimeInMillis());
                                    ApproveRequestMO approveRequestMO = new ApproveRequestMO(approvedOperation);
                                    // setSilent is always true in this branch, so silent mode is
                                    // forwarded as true.
                                    SignRestUtils.getSignRestUtils(session.getServiceUrl()).signDocuments(context, kid, setSilent,
                                            approveRequestMO, setConfirm, callback);
                                }
                            }

                            @Override
                            public void onOperationFailed(int errorCode, String errorDescription, Throwable throwable) {
                                SdkLog.i("document id =" + docInfo.getDocId() + " failed to load");
                                // A failed lookup is reported as 219, with the original code
                                // discarded. That document never adds a confirmation, so the count
                                // never reaches uploadDocInfo.size() and no signing request is
                                // sent. If uploadDocInfo is empty, the loop does not run and no
                                // callback fires at all.
                                sdkMoOperationWithSuspendCallback.onOperationFailed(
                                        219, errorDescription, throwable);
                            }
                        });
                    }
                } else {
                    OperationOptions operationOptions = new OperationOptions(session,
                            multipleChoice, OperationView.OperationType.MO);

                    // The null operation opens an empty MO screen. The loop below fills it through
                    // OperationView.addToMoOperation, which is why the screen must be shown before
                    // loading starts.
                    OperationView.showOperation(context, operationOptions, null,
                            setConfirm, new OperationCallback() {
                                @Override
                                public void onConfirmResult(List<ConfirmRequest> confirmDocs,
                                                            List<DeclineRequest> declineDocs) {
                                    Calendar calendar = Calendar.getInstance();
                                    ApprovedOperationMo approvedOperation = new ApprovedOperationMo(parameters,
                                            confirmDocs, declineDocs, calendar.getTimeInMillis());
                                    ApproveRequestMO approveRequestMO = new ApproveRequestMO(approvedOperation);
                                    SignRestUtils.getSignRestUtils(session.getServiceUrl()).signDocuments(context, kid,
                                            false, approveRequestMO, setConfirm, callback);
                                }

                                @Override
                                public void onDeclineResult(List<DeclineRequest> declineDocs) {
                                    SdkLog.i("MO operation cancelled");
                                    // Both declining and cancelling the MO screen fail with 164.
                                    // Unlike MT, no decline request is sent to the server.
                                    sdkMoOperationWithSuspendCallback.onOperationFailed(
                                            164, context.getString(R.string.SIGN_MO_OPERATION_CANCELLED),
                                            null);
                                }

                                @Override
                                public void onError(int errorCode, String errorDescription, Throwable throwable) {
                                    SdkLog.i("MT operation method failed");
                                    sdkMoOperationWithSuspendCallback.onOperationFailed(errorCode, errorDescription, throwable);
                                }

                                @Override
                                public void onOperationCancelled() {
                                    SdkLog.i("MO operation cancelled");
                                    sdkMoOperationWithSuspendCallback.onOperationFailed(
                                            164, context.getString(R.string.SIGN_MO_OPERATION_CANCELLED),
                                            null);
                                }
                            });

                    SdkLog.i("Starting loading documents for MO operation");

                    for (UploadDocInfo docInfo : uploadDocInfo) {
                        SdkLog.i("Starting loading document id =" + docInfo.getDocId());

                        DocsUtils.getDocumentInfo(context, kid, docInfo.getDocId(), new GetDocumentInfoCallback() {
                            @Override
                            public void onOperationSuccessful(DownloadDocInfo downloadDocInfo) {
                                // Each document is added to the open screen once its hash,
                                // snippet, info and view flags arrive. Add order follows callback
                                // order.
                                OperationView.addToMoOperation(new Document(docInfo.getDocId(),
                                        downloadDocInfo.getDocumentHash(), downloadDocInfo.getSnippet(),
                                        downloadDocInfo.getDocumentInfo(), downloadDocInfo.isPrintableViewAvailable(),
                                        downloadDocInfo.isRawViewAvailable()));
                                SdkLog.i("document id =" + docInfo.getDocId() + " successfully loaded");
                            }

                            @Override
                            public void onOperationFailed(int errorCode, String errorDescription, Throwable throwable) {
                                // A failed document is only logged. It is simply missing from the
                                // screen, and the caller is not told.
                                SdkLog.i("document id =" + docInfo.getDocId() + " failed to load");
                            }
                        });
                    }
                }
            }

            @Override
            public void onOperationFailed(int errorCode, String errorDescription, Throwable throwable) {
                SdkLog.i("MO operation method failed");
                sdkMoOperationWithSuspendCallback.onOperationFailed(errorCode, errorDescription, throwable);
            }
        };

        // MO signing uses the AUTH_KEY session, not CONFIRM_KEY.
        Session.getSession(context, Constants.KeyType.AUTH_KEY, kid, null, setSilent, sessionCallback);
    }

    /**
     * Runs a client-side operation with a key stored on the device. A server-side operation
     * returns at once without calling callback. Otherwise the operation's type is compared
     * case-insensitively: "signDocument" goes to signByKey, "decryptDocument" goes to
     * decryptByKey, and anything else fails with 222.
     */
    private void operationByKey(Operation operation, Context context, String kid, boolean setConfirm,
                                boolean setSilent, boolean confirmEx,SdkSignByKeyCallback callback) {
        if (!operation.getIsClientSide()) {
            return;
        }

        // Adapter passed down to confirmSignByKey. It maps the confirmation outcomes onto the
        // SdkSignByKeyCallback the caller gave.
        ConfirmMtOperationCallback mtOperationCallback = new ConfirmMtOperationCallback() {
            @Override
            public void onImmediateResultSuccessful(SignatureResult signResultOperation) {
                callback.onOperationSuccessful(signResultOperation);
            }

            @Override
            public void onSuspendedResult(ApproveRequestMT approveRequestMT) {
                callback.onSuspendedResultMT(approveRequestMT);
            }

            @Override
            public void onResultFailed(int errorCode, String errorDescription, Throwable throwable) {
                callback.onOperationFailed(errorCode, errorDescription, throwable);
            }
        };


        // The certificate id must be a decimal integer. Integer.parseInt throws
        // NumberFormatException otherwise, and nothing here catches it.
        int cid = Integer.parseInt(operation.getCertificateId());

        List<SigningKeyInfo> list = null;
        // Any exception from listKeys is only printed, leaving list null, which is reported as 222
        // "SigningKeys empty".
        try {
            list = new SigningKey().listKeys(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (list != null) {
            ProviderInfo providerInfo = null;
            // The first key with a matching cid supplies the ProviderInfo that every native call
            // of this operation uses. No match fails with "key not found".
            for (SigningKeyInfo signingKeyInfo : list) {
                if (signingKeyInfo.getCid() == cid) {
                    providerInfo = signingKeyInfo.getProviderInfo();
                    break;
                }
            }

            if (providerInfo != null) {
                // Both sides are lowercased with Locale.ROOT, so "SIGNDOCUMENT" and "signdocument"
                // route the same way whatever the device locale is.
                String type = operation.getDescription().getType().toLowerCase(Locale.ROOT);
                String typeSignDocument = "signDocument".toLowerCase(Locale.ROOT);
                String typeDecryptDocument = "decryptDocument".toLowerCase(Locale.ROOT);
                if (type.equals(typeSignDocument)) {
                    signByKey(operation, context, kid, setConfirm, setSilent, callback,
                            mtOperationCallback, providerInfo, confirmEx);
                } else if (type.equals(typeDecryptDocument)) {
                    decryptByKey(operation, context, kid, setConfirm, setSilent, callback,
                            mtOperationCallback, providerInfo, confirmEx);
                } else {
                    callback.onOperationFailed(222, operation.getDescription().getType() + "not valid", null);
                }
            } else {
                callback.onOperationFailed(222, "key not found", null);
            }
        } else {
            callback.onOperationFailed(222, "SigningKeys empty", null);
        }
    }

    /**
     * Decrypts every document of the operation on the device. Each plaintext is uploaded as a new
     * document, and once all uploads have returned ids they are confirmed through confirmSignByKey
     * as idDecryptedDocuments.
     */
    private void decryptByKey(Operation operation, Context context, String kid, boolean setConfirm, boolean setSilent, SdkSignByKeyCallback callback, ConfirmMtOperationCallback mtOperationCallback, ProviderInfo providerInfo, boolean confirmEx) {
        String typeDecrypt = "CMS";
        boolean isXMLdecrypt = false;
        String encryptionTypeString = "encryptionType".toLowerCase(Locale.ROOT);
        boolean useFssScenario = false;
        String useFssScenarioString = "useFssScenario".toLowerCase(Locale.ROOT);

        // Parameter keys match case-insensitively, but values are compared exactly. encryptionType
        // must be "CMS" or "XML", so "xml" fails with 222. useFssScenario turns on only for
        // "true". The defaults are CMS and off.
        for (Map.Entry<String, String> entry : operation.getParameters().entrySet()) {
            String key = entry.getKey().toLowerCase(Locale.ROOT);
            if (key.equals(encryptionTypeString)) {
                typeDecrypt = entry.getValue();
            }
            if (key.equals(useFssScenarioString)) {
                useFssScenario = entry.getValue().equals("true");
            }
        }
        int sizeDocument = operation.getDocuments().length;
        // One null slot per document. nCopies alone is immutable, and copying it into an ArrayList
        // is what lets the upload callbacks call set(index, ...).
        ArrayList<String> idDecryptedDocuments = new ArrayList<>(Collections.nCopies(sizeDocument, null));
        // A one-element out-parameter for the native calls, shared by every document of this call.
        int[] nativeErrorCode = new int[1];
        // CMS leaves isXMLdecrypt false and XML sets it. Any other value fails before a single
        // download starts.
        if (typeDecrypt.equals("CMS")) {
        } else if (typeDecrypt.equals("XML")) {
            isXMLdecrypt = true;
        } else {
            callback.onOperationFailed(222, "encryptionType not valid", null);
            return;
        }
        // Each iteration captures its own index, so a result lands at its document's position even
        // when downloads and uploads finish out of order.
        int next = 0;
        for (Document document : operation.getDocuments()) {
            int index = next++;
            // XML decryption downloads the document's pre-data id, while CMS downloads the
            // document id itself. A null id fails that document only. The loop goes on, so
            // callback can fire several times, and the confirmation never goes out because that
            // slot stays null.
            String documentID = isXMLdecrypt ? document.getDocumentPreDataId() : document.getId();
            if (documentID != null) {
                Docs docs = new Docs();
                // Copies made only so the anonymous download callback can capture them; the
                // originals are assigned more than once above.
                boolean finalIsXMLdecrypt = isXMLdecrypt;
                boolean finalUseFssScenario = useFssScenario;
                docs.downloadDocument(context, kid, documentID , new SdkGetDocumentCallback() {
                    @Override
                    public void onOperationSuccessful(byte[] encryptedData) {
                        String xmlKey = document.getXmlEncryptedKey();
                        // XML decryption needs the document's hex xmlEncryptedKey, decoded by
                        // hexStringToByteArray and passed with its length. Without it the document
                        // fails with 222.
                        if (finalIsXMLdecrypt && xmlKey == null) {
                            callback.onOperationFailed(222, "xmlEncryptedKey  is empty", null);
                            return;
                        }
                        byte[] decryptData = null;
                        if (finalIsXMLdecrypt) {
                            decryptData = decryptXml(providerInfo, encryptedData, DataUtils.hexStringToByteArray(xmlKey), finalUseFssScenario, nativeErrorCode);
                        } else {
                            decryptData = decryptCms(providerInfo, encryptedData,  nativeErrorCode);
                        }
                        // A null or zero-length native result fails the document with "signData is
                        // empty", and no file or upload is attempted.
                        if (decryptData != null && decryptData.length > 0) {
                            File signFile = DataUtils.fileFromSignData(decryptData, context);
                            if (signFile != null) {
                                // Spaces become %20 so the URI constructor accepts the path; for
                                // example, "/data/a b.bin" becomes "/data/a%20b.bin". Other
                                // characters that URI rejects throw URISyntaxException, which
                                // leaves sdkSignUri null and reports 222.
                                String pathURI = signFile.getAbsolutePath().replace(" ", "%20");
                                URI sdkSignUri = null;
                                try {
                                    sdkSignUri = new URI(pathURI);
                                } catch (URISyntaxException e) {
                                    e.printStackTrace();
                                }
                                if (sdkSignUri != null) {
                                    Docs docs = new Docs();
                                    // The upload carries only the temporary file's name and URI;
                                    // both other fields are empty strings.
                                    UploadFile uploadFile = new UploadFile(signFile.getName(), "", "", sdkSignUri);
                                    docs.uploadDocument(context, kid, uploadFile, new SdkUploadDocumentCallback() {
                                        @Override
                                        public void onOperationSuccessful(String idDocument) {
                                            // The temporary file is deleted on both upload
                                            // outcomes.
                                            signFile.delete();
                                            idDecryptedDocuments.set(index, idDocument);
                                            // Each id stays at its document's position, which
                                            // confirmSignByKey pairs with document i; the last
                                            // upload to finish sends the confirmation.
                                            if (!idDecryptedDocuments.contains(null)) {
                                                // The ids go in as the third list, so the first two
                                                // are null and each ConfirmRequest carries a
                                                // decrypted-document id.
                                                confirmSignByKey(operation, context, kid, null, null, idDecryptedDocuments, setConfirm, setSilent, confirmEx, mtOperationCallback);
                                            }
                                        }

                                        @Override
                                        public void onOperationFailed(int errorCode, String errorDescription, Throwable throwable) {
                                            signFile.delete();
                                            callback.onOperationFailed(errorCode, errorDescription, throwable);
                                        }
                                    });
                                } else {
                                    callback.onOperationFailed(222, "sdkSignUri is not valid", null);
                                }
                            } else {
                                callback.onOperationFailed(222, "signFile is not save", null);
                            }
                        } else {
                            callback.onOperationFailed(222, "signData is empty", null);

                        }
                    }

                    @Override
                    public void onOperationFailed(int errorCode, String errorDescription, Throwable throwable) {
                        callback.onOperationFailed(errorCode, errorDescription, throwable);
                    }
                });
            } else {
                callback.onOperationFailed(222, "docId is empty", null);

            }
        }
    }


    /**
     * Signs every document of the operation on the device and confirms once all are signed. With
     * signatureType "CMS" (the default) or "CAdES", the signature container is uploaded as a
     * document and confirmed by its id. With "GOST3410", the signature itself is confirmed as a
     * hex string; any other type fails with 222. isDetached is on only for the exact value "true"
     * and is used by the CMS forms.
     */
    private void signByKey(Operation operation, Context context, String kid, boolean setConfirm, boolean setSilent, SdkSignByKeyCallback callback, ConfirmMtOperationCallback mtOperationCallback, ProviderInfo providerInfo, boolean confirmEx) {
        String typeSign = "CMS";
        String signatureTypeString = "signatureType".toLowerCase(Locale.ROOT);
        boolean isDetached = false;
        String isDetachedString = "isDetached".toLowerCase(Locale.ROOT);

        // Keys match case-insensitively, so "SignatureType" is accepted. Values are compared
        // exactly, so "cades" is not accepted as a type.
        for (Map.Entry<String, String> entry : operation.getParameters().entrySet()) {
            String key = entry.getKey().toLowerCase(Locale.ROOT);
            if (key.equals(signatureTypeString)) {
                typeSign = entry.getValue();
            } else if (key.equals(isDetachedString)) {
                isDetached = entry.getValue().equals("true");
            }
        }
        int sizeDocument = operation.getDocuments().length;
        // Both lists are sized one slot per document. CMS and CAdES fill idSignedDocuments through
        // upload ids, and GOST3410 fills hashesDocuments with hex signatures.
        ArrayList<String> hashesDocuments = new ArrayList<>(Collections.nCopies(sizeDocument, null));
        ArrayList<String> idSignedDocuments = new ArrayList<>(Collections.nCopies(sizeDocument, null));

        // uploads the signature as a document and confirms once all documents are signed
        ConfirmSignByKey confirmSignByKey = (signData, index) -> {
            // Turns one CMS result into a temporary file, uploads it and records the returned id
            // at index. Each failure reports 222 or the upload's own error and leaves the slot
            // null.
            if (signData != null && signData.length > 0) {
                File signFile = DataUtils.fileFromSignData(signData, context);
                if (signFile != null) {
                    String pathURI = signFile.getAbsolutePath().replace(" ", "%20");
                    URI sdkSignUri = null;
                    try {
                        sdkSignUri = new URI(pathURI);
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                    if (sdkSignUri != null) {
                        Docs docs = new Docs();
                        UploadFile uploadFile = new UploadFile(signFile.getName(), "", "", sdkSignUri);
                        docs.uploadDocument(context, kid, uploadFile, new SdkUploadDocumentCallback() {
                            @Override
                            public void onOperationSuccessful(String idDocument) {
                                signFile.delete();
                                idSignedDocuments.set(index, idDocument);
                                // Each id stays at its document's position, as confirmSignByKey
                                // pairs them; the last upload to finish sends the confirmation.
                                if (!idSignedDocuments.contains(null)) {
                                    // Inside this lambda the call resolves to the confirmSignByKey
                                    // method, not the local variable of the same name, because an
                                    // argument list always names a method. The ids go in as the
                                    // second list.
                                    confirmSignByKey(operation, context, kid, null, idSignedDocuments, null, setConfirm, setSilent, confirmEx, mtOperationCallback);
                                }
                            }

                            @Override
                            public void onOperationFailed(int errorCode, String errorDescription, Throwable throwable) {
                                signFile.delete();
                                callback.onOperationFailed(errorCode, errorDescription, throwable);
                            }
                        });
                    } else {
                        callback.onOperationFailed(222, "sdkSignUri is not valid", null);
                    }
                } else {
                    callback.onOperationFailed(222, "signFile is not save", null);
                }
            } else {
                callback.onOperationFailed(222, "signData is empty", null);
            }
        };
        // collects the signature hashes and confirms once all documents are signed
        ConfirmSignByKey confirmSignHashByKey = (signHash, index) -> {
            if (signHash != null && signHash.length > 0) {
                // Each signature is kept hex-encoded at its document's position. The confirmation
                // is sent once every document has one.
                hashesDocuments.set(index, DataUtils.bytesToHex(signHash));
                if (!hashesDocuments.contains(null)) {
                    // The hex signatures go in as the first list, so each ConfirmRequest carries
                    // its document's signature value.
                    confirmSignByKey(operation, context, kid, hashesDocuments, null, null, setConfirm, setSilent, confirmEx, mtOperationCallback);
                }
            } else {
                callback.onOperationFailed(222, "signHash empty", null);
            }
        };

        // index is fixed per iteration so that the asynchronous download callbacks still write to
        // their own document's slot.
        int next = 0;
        for (Document document : operation.getDocuments()) {
            int index = next++;
            // A fresh error array per document here, whereas decryptByKey shares one across all
            // documents.
            int[] nativeErrorCode = new int[1];
            if (typeSign.equals("CMS") || typeSign.equals("CAdES")) {
                // With a full document required, the whole document is downloaded and signed.
                // Otherwise the document's hex pre-signed hash is decoded and signed at once,
                // inside this loop.
                if (operation.getIsFullDocRequired()) {
                    Docs docs = new Docs();
                    // isDetached is assigned in the parameter loop and so is not effectively
                    // final. This copy lets the anonymous callback capture it, while the hash
                    // branch below reads isDetached directly.
                    boolean finalIsDetached = isDetached;
                    docs.downloadDocument(context, kid, document.getId(), new SdkGetDocumentCallback() {
                        @Override
                        public void onOperationSuccessful(byte[] signData) {
                            byte[] finalData = signCms(providerInfo, finalIsDetached, signData, nativeErrorCode);
                            confirmSignByKey.run(finalData, index);
                        }

                        @Override
                        public void onOperationFailed(int errorCode, String errorDescription, Throwable throwable) {
                            callback.onOperationFailed(errorCode, errorDescription, throwable);
                        }
                    });
                } else {
                    byte[] signData = signCms(providerInfo, isDetached, DataUtils.hexStringToByteArray(document.getDocumentPreSignedHash()), nativeErrorCode);
                    confirmSignByKey.run(signData, index);
                }
            } else if (typeSign.equals("GOST3410")) {
                if (operation.getIsFullDocRequired()) {
                    Docs docs = new Docs();
                    docs.downloadDocument(context, kid, document.getId(), new SdkGetDocumentCallback() {
                        @Override
                        public void onOperationSuccessful(byte[] signData) {
                            // The full-document GOST3410 path calls sign with detached false, and
                            // the pre-signed-hash path below passes true.
                            byte[] finalData = sign(providerInfo, false, signData, nativeErrorCode);
                            confirmSignHashByKey.run(finalData, index);
                        }

                        @Override
                        public void onOperationFailed(int errorCode, String errorDescription, Throwable throwable) {
                            callback.onOperationFailed(errorCode, errorDescription, throwable);
                        }
                    });
                } else {
                    byte[] signHash = sign(providerInfo, true, DataUtils.hexStringToByteArray(document.getDocumentPreSignedHash()), nativeErrorCode);
                    confirmSignHashByKey.run(signHash, index);
                }
            } else {
                // The type check runs on the first document before anything is signed. An unknown
                // type therefore fails once and returns without downloads or native calls.
                callback.onOperationFailed(222, "signatureType not valid", null);
                return;
            }
        }
    }

    /**
     * Builds and sends the MT confirmation for a client-side operation. The callers shown pass
     * exactly one of signHashsHEX, idSignedDocuments and idDecryptedDocuments as non-null. A
     * non-null list needs at least as many entries as the operation has documents, or get(index)
     * throws IndexOutOfBoundsException inside the session callback. A session with the
     * confirmation key is requested here, so the HMAC is built by that session.
     */
    final void confirmSignByKey(Operation operation, Context context, String kid, ArrayList<String> signHashsHEX, ArrayList<String> idSignedDocuments, ArrayList<String> idDecryptedDocuments, boolean setConfirm, boolean setSilent, boolean confirmEx, ConfirmMtOperationCallback webApiCallback) {
        SessionCallback sessionCallback = new SessionCallback() {
            @Override
            public void onOperationSuccessful(Session session) {
                // Each ConfirmRequest pairs a document's id and hash with entry i of whichever
                // result list is non-null; the other two fields stay null.
                Calendar calendar = Calendar.getInstance();
                List<ConfirmRequest> confirmDocs = new ArrayList<>();

                // index walks the lists in step with getDocuments(), so entry i of whichever list is
                // set is paired with document i.
                int index = 0;
                for (Document doc : operation.getDocuments()) {
                    ConfirmRequest confirmRequest = new ConfirmRequest(
                            doc.getId(), doc.getHash(),
                            signHashsHEX == null ? null : signHashsHEX.get(index),
                            idSignedDocuments == null ? null : idSignedDocuments.get(index),
                            idDecryptedDocuments == null ? null : idDecryptedDocuments.get(index));
                    confirmDocs.add(confirmRequest);
                    index++;
                }

                // The operation's own decline list is sent alongside the confirmations, so
                // documents declined earlier are reported in the same approval.
                ArrayList<DeclineRequest> declineDocs = new ArrayList<>(operation.getDeclineDocs());
                ApprovedOperationMt approvedOperation = new ApprovedOperationMt(
                        operation.getTransactionId(), confirmDocs, declineDocs, calendar.getTimeInMillis() / 1000L);

                // The HMAC covers the JSON text, and the same toJsonString output is the payload,
                // as in signMT.
                String confHmac = session.buildConfHmacForOperation(context, approvedOperation.toJsonString());
                ApproveRequestMT approveRequest = new ApproveRequestMT(approvedOperation.toJsonString(), confHmac);
                // This is the only confirmOperation call that forwards confirmEx from its caller
                // instead of fixing it to false.
                SignRestUtils.getSignRestUtils(session.getServiceUrl()).confirmOperation(context,
                        kid, setSilent, approveRequest, setConfirm, confirmEx, webApiCallback);
            }

            @Override
            public void onOperationFailed(int errorCode, String errorDescription, Throwable throwable) {
                // A failed session surfaces as onResultFailed. operationByKey's adapter turns that
                // into callback.onOperationFailed.
                webApiCallback.onResultFailed(errorCode, errorDescription, throwable);
            }
        };

        // A CONFIRM_KEY session is requested for every confirmation, with setSilent passed
        // through.
        Session.getSession(context, Constants.KeyType.CONFIRM_KEY, kid, null, setSilent, sessionCallback);
    }


    /**
     * Method for proceeding with deferred MT operations. Method is used to send a previously
     * suspended request to sign documents.
     * input:
     * - Context
     * - kid standard parameter
     * - approveRequestMT the request to sign the documents from MT operations
     * - sdkMtOperationCallback Interface for handling the methods used
     */
    public void deferredRequest(Context context, String kid, ApproveRequestMT approveRequestMT,
                                SdkMtOperationCallback sdkMtOperationCallback) {

        if (!CryptoProDss.isInitialized()) {
            sdkMtOperationCallback.onOperationFailed(220,
                    context.getString(R.string.NOT_SAFE_USAGE_CANCELLED_BY_USER), null);
            return;
        }

        SessionCallback sessionCallback = new SessionCallback() {
            @Override
            public void onOperationSuccessful(Session session) {
                ConfirmMtOperationCallback callback = new ConfirmMtOperationCallback() {
                    @Override
                    public void onImmediateResultSuccessful(@SuppressWarnings("unused") SignatureResult signResultOperation) {
                        SdkLog.i("MT operation method successful");
                        sdkMtOperationCallback.onOperationSuccessful();
                    }

                    // A second suspension is dropped: no caller method is invoked for it.
                    @Override
                    public void onSuspendedResult(ApproveRequestMT approveRequestMT) {
                    }

                    @Override
                    public void onResultFailed(int errorCode, String errorDescription, Throwable throwable) {
                        SdkLog.i("MT operation method failed");
                        sdkMtOperationCallback.onOperationFailed(errorCode, errorDescription, throwable);
                    }
                };

                // The stored request is sent as it is, HMAC included, in silent mode with
                // setConfirm true and confirmEx false; no new approval or HMAC is built.
                SignRestUtils.getSignRestUtils(session.getServiceUrl()).confirmOperation(context, kid,
                        true, approveRequestMT, true, false, callback);
            }

            @Override
            public void onOperationFailed(int errorCode, String errorDescription, Throwable throwable) {
                SdkLog.i("MT operation method failed");
                sdkMtOperationCallback.onOperationFailed(errorCode, errorDescription, throwable);
            }
        };

        // This overload uses an AUTH_KEY session, always silent.
        Session.getSession(context, Constants.KeyType.AUTH_KEY, kid, null, true, sessionCallback);
    }

    /**
     * Method for proceeding with deferred MO operations. Method is used to send a previously
     * suspended request to sign documents.
     * input:
     * - Context
     * - kid standard parameter
     * - approveRequestMO the request to sign the documents from MO operations
     * - sdkMoOperationCallback Interface for handling the methods used
     */
    public void deferredRequest(Context context, String kid, ApproveRequestMO approveRequestMO,
                                SdkMoOperationCallback sdkMoOperationCallback) {

        if (!CryptoProDss.isInitialized()) {
            sdkMoOperationCallback.onOperationFailed(220,
                    context.getString(R.string.NOT_SAFE_USAGE_CANCELLED_BY_USER), null);
            return;
        }

        SessionCallback sessionCallback = new SessionCallback() {
            @Override
            public void onOperationSuccessful(Session session) {
                ConfirmMoOperationCallback callback = new ConfirmMoOperationCallback() {
                    @Override
                    public void onImmediateResultSuccessful(SignatureResult signResultOperation) {
                        SdkLog.i("MO operation method successful");
                        sdkMoOperationCallback.onOperationSuccessful(signResultOperation);
                    }

                    @Override
                    public void onImmediateResultSuccessfulEx(Operation operation) {
                        SdkLog.i("MO operation method successful");
                        // The on-device pass runs with setConfirm true, setSilent false and
                        // confirmEx true.
                        operationByKey(operation, context, kid, true, false, true,
                                new SdkSignByKeyCallback() {
                                    @Override
                                    public void onOperationSuccessful(SignatureResult signResultOperation) {
                                        sdkMoOperationCallback.onOperationSuccessful(signResultOperation);
                                    }

                                    @Override
                                    public void onOperationFailed(int errorCode, String errorDescription, Throwable throwable) {
                                        sdkMoOperationCallback.onOperationFailed(errorCode, errorDescription, throwable);
                                    }

                                    // An MT suspension from the on-device pass is dropped here; no
                                    // caller method is invoked.
                                    @Override
                                    public void onSuspendedResultMT(ApproveRequestMT approveRequestMT) {

                                    }
                                });
                    }

                    // A repeated MO suspension is dropped as well.
                    @Override
                    public void onSuspendedResult(ApproveRequestMO approveRequestMO) {
                    }

                    @Override
                    public void onResultFailed(int errorCode, String errorDescription, Throwable throwable) {
                        SdkLog.i("MO operation method failed");
                        sdkMoOperationCallback.onOperationFailed(errorCode, errorDescription, throwable);
                    }
                };

                // The stored MO request is sent silently with setConfirm true, without being
                // rebuilt.
                SignRestUtils.getSignRestUtils(session.getServiceUrl()).signDocuments(context, kid, true,
                        approveRequestMO, true, callback);

            }

            @Override
            public void onOperationFailed(int errorCode, String errorDescription, Throwable throwable) {
                SdkLog.i("MO operation method failed");
                sdkMoOperationCallback.onOperationFailed(errorCode, errorDescription, throwable);
            }
        };

        Session.getSession(context, Constants.KeyType.AUTH_KEY, kid, null, true, sessionCallback);

    }

    /**
     * Produces a raw signature of data with the container named by providerInfo. The length goes
     * with the array to the native side, and the native error code is written into
     * nativeErrorCode[0].
     */
    private byte[] sign(ProviderInfo providerInfo, boolean detached, byte[] data, int[] nativeErrorCode) {
        SdkLog.i("Start signing");
        String keyPassword = "";
        return JniUtils.sign(providerInfo.getProvName(),
                providerInfo.getProvType(), providerInfo.getContainerName(), keyPassword, detached, data, data.length, nativeErrorCode);
    }

    /**
     * Produces a CMS signature container. detached comes from the operation's isDetached
     * parameter; the native call returns the container bytes.
     */
    private byte[] signCms(ProviderInfo providerInfo, boolean detached, byte[] data, int[] nativeErrorCode) {
        SdkLog.i("Start signing CMS");
        String keyPassword = "";
        return JniUtils.signCms(providerInfo.getProvName(),
                providerInfo.getProvType(), providerInfo.getContainerName(), keyPassword, detached, data, data.length, nativeErrorCode);
    }


    /**
     * Decrypts a CMS envelope with the container's private key. There is no detached flag, and the
     * native call returns the plaintext bytes.
     */
    private byte[] decryptCms(ProviderInfo providerInfo, byte[] data, int[] nativeErrorCode) {
        SdkLog.i("Start signing CMS");
        String keyPassword = "";
        return JniUtils.decryptCms(providerInfo.getProvName(),
                providerInfo.getProvType(), providerInfo.getContainerName(), keyPassword, data, data.length, nativeErrorCode);
    }

    /**
     * Decrypts XML-encrypted data with the decoded per-document key, passing both arrays with
     * their lengths. fss is the operation's useFssScenario flag.
     */
    private byte[] decryptXml(ProviderInfo providerInfo, byte[] data, byte[] key, boolean fss, int[] nativeErrorCode) {
        SdkLog.i("Start signing Xml");
        String keyPassword = "";
        return JniUtils.decryptXml(providerInfo.getProvName(),
                providerInfo.getProvType(), providerInfo.getContainerName(), keyPassword,fss, data, data.length, key, key.length, nativeErrorCode);
    }

    /**
     * Lets signByKey hand each native result, with its document's position, to the matching
     * upload or hash-collecting step; used as a lambda target.
     */
    interface ConfirmSignByKey {
        /**
         * signData is a native result, which may be null, and index is the document's position in
         * getDocuments(), used as the slot in signByKey's lists.
         */
        void run(byte[] signData, int index);
    }

}
