/*
 * Gson fills kid, alias and state from each element of the policy/devices list, and fields absent
 * from the JSON stay null.
 */
package com.ixtator.sdk.policy.models;

import com.ixtator.sdk.ModelTemplate;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One of the user's registered devices.
 */
public class DeviceInfo extends ModelTemplate {

    @Expose
    @SerializedName("kid")
    private String kid;

    @Expose
    @SerializedName("alias")
    private String alias;

    @Expose
    @SerializedName("state")
    private String state;
}
