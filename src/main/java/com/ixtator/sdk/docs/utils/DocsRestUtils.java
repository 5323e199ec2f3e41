/*
 * Turns document requests into Retrofit calls on DocsApi and adapts each answer to the callback
 * the caller passed. Every request carries the session's auth-key Authorization header, signed
 * over the exact body text sent. It then goes to the inherited enqueue with a success lambda and a
 * failure handler. Download answers become bytes, upload answers become the JSON "id" member, and
 * raw or preview answers become FileData.
 */
package com.ixtator.sdk.docs.utils;

import android.content.Context;

import com.ixtator.sdk.Connection;
import com.ixtator.sdk.api.ServerApiCallback;
import com.ixtator.sdk.auth.keysUtils.Session;
import com.ixtator.sdk.docs.models.FileData;
import com.ixtator.sdk.docs.models.UploadFile;
import com.ixtator.sdk.interfaces.GetDocumentInfoCallback;
import com.ixtator.sdk.interfaces.SdkGetDocumentCallback;
import com.ixtator.sdk.interfaces.SdkUploadDocumentCallback;
import com.ixtator.sdk.utils.Constants;
import com.ixtator.sdk.utils.SdkLog;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Holds the document REST API for one DSS address, shared as a single instance like
 * SignRestUtils. Failures report the HTTP status with the server's description, or 0 with the
 * throwable when the call itself failed.
 */
public class DocsRestUtils extends Connection<DocsApi> {

    /**
     * Instance initialisers run after the Connection constructor returns, so retrofit is already
     * built for this URL when the proxy is created.
     */
    private DocsApi mApi = retrofit.create(DocsApi.class);
    private static volatile DocsRestUtils instance;

    private DocsRestUtils(String urlDss) {
        super(urlDss);
    }

    /**
     * This is double-checked locking on a volatile field, and a different urlDss replaces the
     * shared instance. Calling with A, then B, then A builds three instances, while callers that
     * still hold an older one keep using it.
     */
    public static DocsRestUtils getDocsRestUtils(String urlDss) {
        DocsRestUtils localInstance = instance;
        if (localInstance == null || !localInstance.mUrlDss.equals(urlDss)) {
            synchronized (DocsRestUtils.class) {
                localInstance = instance;
                if (localInstance == null || !localInstance.mUrlDss.equals(urlDss)) {
                    instance = localInstance = new DocsRestUtils(urlDss);
                }
            }
        }
        return localInstance;
    }

    public void downloadDocumentCall(Context context, Session session, String docId, final SdkGetDocumentCallback callback) {
        // A GET has no body, so the header is signed over the empty string.
        enqueue(mApi.downloadDocument(docId, authorization(context, session, "")),
                response -> callback.onOperationSuccessful(response.body().bytes()), callback::onOperationFailed);
    }

    /**
     * Reads the file at the URI's path and sends it base64-encoded in a JSON body, which the auth
     * header signs.
     */
    public void uploadDocumentCall(Context context, Session session, UploadFile uploadFile, final SdkUploadDocumentCallback callback) {
        byte[] data;
        try {
            // The whole file is loaded into memory, and base64 then grows it by a third: 3 bytes
            // become 4 characters.
            data = Files.readAllBytes(new File(uploadFile.getFileUri().getPath()).toPath());
        } catch (IOException e) {
            SdkLog.e("Document file read failed", e);
            // A read failure is reported with code 0, and no request is sent.
            callback.onOperationFailed(0, e.getMessage(), e);
            return;
        }
        JsonObject json = new JsonObject();
        json.addProperty("fileName", uploadFile.getFileName());
        json.addProperty("content", Base64.getEncoder().encodeToString(data));
        // The same string is both signed and sent, so building it once keeps the signature
        // matching the transmitted bytes.
        String body = json.toString();
        RequestBody bodyRequest = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body);
        enqueue(mApi.uploadDocument(bodyRequest, authorization(context, session, body)),
                response -> callback.onOperationSuccessful(response.body().get("id").getAsString()), callback::onOperationFailed);
    }

    public void getDocumentInfoCall(Context context, Session session, String docId, final GetDocumentInfoCallback callback) {
        enqueue(mApi.getDocumentInfo(docId, authorization(context, session, "")),
                response -> callback.onOperationSuccessful(response.body()), callback::onOperationFailed);
    }

    public void getDocumentRawCall(Context context, Session session, String docId, int pageCount, int pageIndex, final ServerApiCallback<FileData> callback) {
        // Failures lose the status code: only the description and throwable reach the callback,
        // wrapped in a java.lang.Error.
        enqueue(mApi.getDocumentRaw(docId, pageCount, pageIndex, authorization(context, session, "")),
                response -> callback.onSuccess(fileData(response)), (code, description, t) -> callback.onFailed(new Error(description, t)));
    }

    public void getDocumentPreviewCall(Context context, Session session, String docId, final ServerApiCallback<FileData> callback) {
        enqueue(mApi.getDocumentPreview(docId, authorization(context, session, "")),
                response -> callback.onSuccess(fileData(response)), (code, description, t) -> callback.onFailed(new Error(description, t)));
    }

    // The PDF bytes with the page count from the X-Page-Count header, 1 when the header is absent.
    private static FileData fileData(Response<ResponseBody> response) throws IOException {
        // For example, a header of X-Page-Count: 12 gives a pageCount of 12.
        String pageCount = response.headers().get("X-Page-Count");
        return new FileData(response.body().bytes(), pageCount == null ? 1 : Integer.parseInt(pageCount));
    }

    private static String authorization(Context context, Session session, String body) {
        return session.buildAuthorizationHeader(context, Constants.KeyType.AUTH_KEY, body);
    }
}
