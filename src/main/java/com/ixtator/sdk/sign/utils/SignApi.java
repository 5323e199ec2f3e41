package com.ixtator.sdk.sign.utils;

import com.ixtator.sdk.sign.models.Operation;
import com.ixtator.sdk.sign.models.SignatureResult;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * Operation endpoints, relative to the DSS address. The authorization value is the one built by
 * Session.buildAuthorizationHeader over the same body text.
 */
public interface SignApi {

    @POST("operations/mo/ex")
    Call<Operation> signDocumentEx(@Body RequestBody body, @Header("Authorization") String authorization);

    @POST("operations/mo")
    Call<SignatureResult> signDocument(@Body RequestBody body, @Header("Authorization") String authorization);

    @POST("operations/mt/ex")
    Call<SignatureResult> confirmOperationEx(@Body RequestBody body, @Header("Authorization") String authorization);

    @POST("operations/mt")
    Call<Void> confirmOperation(@Body RequestBody body, @Header("Authorization") String authorization);
}
