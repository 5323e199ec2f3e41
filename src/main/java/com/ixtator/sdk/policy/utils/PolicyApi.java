/*
 * Retrofit declarations for the policy and operations queries. Each method returns an unexecuted
 * Call, which PolicyRestUtils enqueues after supplying the signed Authorization header.
 */
package com.ixtator.sdk.policy.utils;

import com.ixtator.sdk.policy.models.CaParams;
import com.ixtator.sdk.policy.models.DeviceInfo;
import com.ixtator.sdk.policy.models.OperationHistory;
import com.ixtator.sdk.policy.models.ParamsDss;
import com.ixtator.sdk.sign.models.OperationsInfo;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Query;

/**
 * Policy endpoints, relative to the DSS address. Null query values are left out of the URL.
 */
public interface PolicyApi {

    /**
     * The only endpoint here without an Authorization header, so it can be called before any
     * session exists.
     */
    @GET("policy/params")
    Call<ParamsDss> getParamsDss();

    @GET("policy/ca")
    Call<CaParams> getCaParams(@Header("Authorization") String authorization);

    @GET("policy/devices")
    Call<List<DeviceInfo>> getUserDevices(@Header("Authorization") String authorization);

    /**
     * For example, rpp 20 with a null bookmark and null opCodes requests
     * operations/history?rpp=20.
     */
    @GET("operations/history")
    Call<OperationHistory> getOperationHistory(@Query("rpp") Integer rpp, @Query("bookmark") Integer bookmark,
                                               @Query("opCodes") String opCodes, @Header("Authorization") String authorization);

    /**
     * Both filters are Strings, so their text is sent exactly as the caller gives it.
     */
    @GET("operations")
    Call<OperationsInfo> getOperationsList(@Query("operationStatusFilter") String operationStatusFilter,
                                           @Query("isAdditionalOperationRequired") String isAdditionalOperationRequired,
                                           @Header("Authorization") String authorization);
}
