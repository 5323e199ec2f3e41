/*
 * Retrofit interface for the certificate endpoints. Every method takes the Authorization header as
 * an argument, so each call carries a header built for its own body. The calls typed Call<Void>
 * return no data, and their success rests on the HTTP status alone.
 */
package com.ixtator.sdk.cert.utils;

import com.ixtator.sdk.cert.models.Certificate;

import java.util.List;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * Certificate endpoints, relative to the DSS address. Bodies are the JSON of the request models.
 */
public interface CertApi {

    @POST("certificates")
    Call<Certificate> getCert(@Body RequestBody body, @Header("Authorization") String authorization);

    /**
     * Both client-key endpoints answer with a Certificate, so a pending request and the
     * certificate it yields are read through one model.
     */
    @POST("certificates/client")
    Call<Certificate> getClientCert(@Body RequestBody body, @Header("Authorization") String authorization);

    @POST("certificates/client/sign")
    Call<Certificate> signCertRequest(@Body RequestBody body, @Header("Authorization") String authorization);

    /**
     * Shares the path of getCert and differs only by using GET instead of POST.
     */
    @GET("certificates")
    Call<List<Certificate>> getCertList(@Header("Authorization") String authorization);

    @POST("certificates/install")
    Call<Void> setCert(@Body RequestBody body, @Header("Authorization") String authorization);

    @POST("certificates/delete")
    Call<Void> deleteCert(@Body RequestBody body, @Header("Authorization") String authorization);

    @POST("certificates/name")
    Call<Void> setNameCert(@Body RequestBody body, @Header("Authorization") String authorization);

    @POST("certificates/hold")
    Call<Void> suspendCert(@Body RequestBody body, @Header("Authorization") String authorization);

    @POST("certificates/unhold")
    Call<Void> resumeCert(@Body RequestBody body, @Header("Authorization") String authorization);

    @POST("certificates/revoke")
    Call<Void> revokeCert(@Body RequestBody body, @Header("Authorization") String authorization);

    @POST("certificates/default")
    Call<Void> setDefaultCert(@Body RequestBody body, @Header("Authorization") String authorization);
}
