package com.ixtator.sdk.policy.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The service's public parameters.
 */
public class ParamsDss {

    @Expose
    @SerializedName("serviceUrl")
    private String serviceUrl;

    @Expose
    @SerializedName("version")
    private String version;
}
