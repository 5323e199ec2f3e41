package com.ixtator.sdk;

import com.google.gson.GsonBuilder;

/**
 * Base of the JSON models: toJsonString gives the object's Gson JSON, nulls left out and HTML
 * characters not escaped. Fields are written in declaration order, so the same object gives the
 * same text on every call.
 */
public abstract class ModelTemplate {

    public String toJsonString() {
        return new GsonBuilder().disableHtmlEscaping().create().toJson(this);
    }
}
