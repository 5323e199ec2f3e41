package com.ixtator.sdk.docs.utils;

import com.ixtator.sdk.docs.models.DownloadDocInfo;
import com.google.gson.JsonObject;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Document endpoints, relative to the DSS address. Raw and preview answers are PDF bytes with the
 * document's page count in the X-Page-Count header.
 */
public interface DocsApi {

    @GET("documents/{id}")
    Call<ResponseBody> downloadDocument(@Path("id") String docId, @Header("Authorization") String authorization);

    /**
     * The body is {"fileName": ..., "content": base64 of the file}; the answer is {"id": ...}.
     */
    @POST("documents")
    Call<JsonObject> uploadDocument(@Body RequestBody body, @Header("Authorization") String authorization);

    @GET("documents/{id}/info")
    Call<DownloadDocInfo> getDocumentInfo(@Path("id") String docId, @Header("Authorization") String authorization);

    @GET("documents/{id}/raw")
    Call<ResponseBody> getDocumentRaw(@Path("id") String docId, @Query("pageCount") int pageCount,
                                      @Query("pageIndex") int pageIndex, @Header("Authorization") String authorization);

    @GET("documents/{id}/preview")
    Call<ResponseBody> getDocumentPreview(@Path("id") String docId, @Header("Authorization") String authorization);
}
