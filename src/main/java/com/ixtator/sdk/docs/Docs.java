/*
 * Opens an auth-key session for the given kid and, once it is ready, hands the document transfer
 * to the DocsRestUtils instance for that session's service URL. Control passes through two
 * asynchronous hops. Session.getSession answers on the SessionCallback, and only its success
 * branch starts the HTTP call, so nothing reaches the server when the session cannot be opened.
 * The caller's callback receives either the REST result or the session failure.
 */
package com.ixtator.sdk.docs;

import android.content.Context;

import com.ixtator.sdk.auth.keysUtils.Session;
import com.ixtator.sdk.docs.models.UploadFile;
import com.ixtator.sdk.docs.utils.DocsRestUtils;
import com.ixtator.sdk.interfaces.SdkGetDocumentCallback;
import com.ixtator.sdk.interfaces.SdkUploadDocumentCallback;
import com.ixtator.sdk.interfaces.SessionCallback;
import com.ixtator.sdk.utils.Constants;

/**
 * Downloads and uploads documents of the key's service. Each call opens the auth session for kid
 * itself; session failures are passed on with the session's code.
 */
public class Docs {

    /**
     * On success the callback gets the raw response body bytes, and docId goes unchanged into the
     * documents/{id} path.
     */
    public void downloadDocument(final Context context, String kid, final String docId, final SdkGetDocumentCallback callback) {
        Session.getSession(context, Constants.KeyType.AUTH_KEY, kid, null, true, new SessionCallback() {
            @Override
            public void onOperationSuccessful(Session session) {
                // Looking up DocsRestUtils by the session's URL on every call lets the shared
                // instance follow whichever service the kid belongs to.
                DocsRestUtils.getDocsRestUtils(session.getServiceUrl()).downloadDocumentCall(context, session, docId, callback);
            }

            @Override
            public void onOperationFailed(int errorCode, String errorDescription, Throwable throwable) {
                callback.onOperationFailed(errorCode, errorDescription, throwable);
            }
        });
    }

    /**
     * Delivers the id the server gives the new document.
     */
    public void uploadDocument(final Context context, String kid, final UploadFile uploadFile, final SdkUploadDocumentCallback callback) {
        Session.getSession(context, Constants.KeyType.AUTH_KEY, kid, null, true, new SessionCallback() {
            @Override
            public void onOperationSuccessful(Session session) {
                DocsRestUtils.getDocsRestUtils(session.getServiceUrl()).uploadDocumentCall(context, session, uploadFile, callback);
            }

            @Override
            public void onOperationFailed(int errorCode, String errorDescription, Throwable throwable) {
                callback.onOperationFailed(errorCode, errorDescription, throwable);
            }
        });
    }
}
