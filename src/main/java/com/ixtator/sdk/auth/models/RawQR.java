package com.ixtator.sdk.auth.models;

import com.google.gson.JsonElement;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A QR code's content: {"type": "...", "data": {...}}. The data stays raw JSON until a model
 * for its type parses it.
 */
public class RawQR {

    @Expose
    @SerializedName("type")
    private String type;

    @Expose
    @SerializedName("data")
    private JsonElement data;

    public String getType() {
        return type;
    }

    /**
     * Null when the code has no data.
     */
    public Data getData() {
        return data == null ? null : new Data(data);
    }

    public static class Data {
        private final JsonElement json;

        Data(JsonElement json) {
            this.json = json;
        }

        /**
         * The data as JSON text, for the fromJsonString of the model that fits the type.
         */
        public String toJsonString() {
            return json.toString();
        }
    }
}
