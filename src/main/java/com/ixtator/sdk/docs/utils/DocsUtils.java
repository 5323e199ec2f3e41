/*
 * Static entry points that open an auth-key session for a kid and then run one document query
 * through the DocsRestUtils instance for that session's service URL. getDocumentInfo forwards
 * session failures with their code and leaves the callback thread as delivered. getDocumentRaw and
 * getDocumentPreview wrap the caller's callback before asking for the session. As a result, both
 * the REST result and the session failure go through the same main-thread wrapper, and their
 * session failures carry no code or description.
 */
package com.ixtator.sdk.docs.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ixtator.sdk.api.ServerApiCallback;
import com.ixtator.sdk.auth.keysUtils.Session;
import com.ixtator.sdk.docs.models.FileData;
import com.ixtator.sdk.interfaces.GetDocumentInfoCallback;
import com.ixtator.sdk.interfaces.SessionCallback;
import com.ixtator.sdk.utils.Constants;

/**
 * Document queries by kid: each opens the auth session itself. ServerApiCallback results are
 * delivered on the main thread, and a session that cannot be opened is reported as
 * onSessionTimeout.
 */
public class DocsUtils {

    /**
     * The info answer and any failure reach the callback on whatever thread delivers them, since
     * no wrapper is applied here.
     */
    public static void getDocumentInfo(final Context context, String kid, final String docId, final GetDocumentInfoCallback callback) {
        Session.getSession(context, Constants.KeyType.AUTH_KEY, kid, null, true, new SessionCallback() {
            @Override
            public void onOperationSuccessful(Session session) {
                DocsRestUtils.getDocsRestUtils(session.getServiceUrl()).getDocumentInfoCall(context, session, docId, callback);
            }

            @Override
            public void onOperationFailed(int errorCode, String errorDescription, Throwable throwable) {
                callback.onOperationFailed(errorCode, errorDescription, throwable);
            }
        });
    }

    public static void getDocumentRaw(final Context context, String kid, final String docId, final int pageCount, final int pageIndex, ServerApiCallback<FileData> callback) {
        // Wrapping first means the onSessionTimeout below is also posted to the main thread.
        final ServerApiCallback<FileData> mainCallback = onMainThread(callback);
        Session.getSession(context, Constants.KeyType.AUTH_KEY, kid, null, true, new SessionCallback() {
            @Override
            public void onOperationSuccessful(Session session) {
                DocsRestUtils.getDocsRestUtils(session.getServiceUrl()).getDocumentRawCall(context, session, docId, pageCount, pageIndex, mainCallback);
            }

            @Override
            public void onOperationFailed(int errorCode, String errorDescription, Throwable throwable) {
                // Any session failure, whatever its code, becomes onSessionTimeout, and the code,
                // description and throwable are dropped.
                mainCallback.onSessionTimeout();
            }
        });
    }

    public static void getDocumentPreview(final Context context, String kid, final String docId, ServerApiCallback<FileData> callback) {
        final ServerApiCallback<FileData> mainCallback = onMainThread(callback);
        Session.getSession(context, Constants.KeyType.AUTH_KEY, kid, null, true, new SessionCallback() {
            @Override
            public void onOperationSuccessful(Session session) {
                DocsRestUtils.getDocsRestUtils(session.getServiceUrl()).getDocumentPreviewCall(context, session, docId, mainCallback);
            }

            @Override
            public void onOperationFailed(int errorCode, String errorDescription, Throwable throwable) {
                mainCallback.onSessionTimeout();
            }
        });
    }

    // Retrofit delivers on the main thread only on a device; this makes it so everywhere.
    private static <T> ServerApiCallback<T> onMainThread(final ServerApiCallback<T> callback) {
        // Handler.post queues each call on the main looper. The caller's method therefore runs
        // after the current main-thread message finishes, even when delivery already happens on
        // the main thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        return new ServerApiCallback<T>() {
            @Override
            public void onFailed(Error error) {
                handler.post(() -> callback.onFailed(error));
            }

            @Override
            public void onSuccess(T result) {
                handler.post(() -> callback.onSuccess(result));
            }

            @Override
            public void onSessionTimeout() {
                handler.post(callback::onSessionTimeout);
            }
        };
    }
}
