/*
 * Parsed from the policy/params answer, which is fetched without a session; keys absent from the
 * JSON leave the fields null.
 */
package com.ixtator.sdk.policy.models;

import com.ixtator.sdk.ModelTemplate;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The service's public parameters.
 */
public class ParamsDss extends ModelTemplate {

    @Expose
    @SerializedName("serviceUrl")
    private String serviceUrl;

    @Expose
    @SerializedName("version")
    private String version;
}
