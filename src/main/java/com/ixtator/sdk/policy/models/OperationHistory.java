package com.ixtator.sdk.policy.models;

import com.ixtator.sdk.ModelTemplate;
import com.ixtator.sdk.sign.models.Operation;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One page of past operations; bookmark asks for the next page.
 */
public class OperationHistory extends ModelTemplate {

    @Expose
    @SerializedName("bookmark")
    private Integer bookmark;

    @Expose
    @SerializedName("operations")
    private List<Operation> operations;
}
