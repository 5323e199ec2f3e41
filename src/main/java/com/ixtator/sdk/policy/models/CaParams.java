package com.ixtator.sdk.policy.models;

import com.ixtator.sdk.ModelTemplate;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A CA the user may request certificates from, and its templates.
 */
public class CaParams extends ModelTemplate {

    @Expose
    @SerializedName("caId")
    private int caId;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("templates")
    private List<String> templates;
}
