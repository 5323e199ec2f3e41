/*
 * Response whose single field, operations, Gson fills from the JSON key of that name; the class
 * exposes no getter for it.
 */
package com.ixtator.sdk.sign.models;

import com.ixtator.sdk.ModelTemplate;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The user's operations matching the request's filter.
 */
public class OperationsInfo extends ModelTemplate {

    @Expose
    @SerializedName("operations")
    private List<Operation> operations;
}
