package com.ixtator.sdk.utils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

/**
 * The server's error body, {"error": "...", "error_description": "..."}.
 */
public class DssError {
    private static HashMap<String, String> sPreDefinedErrorDescription = new HashMap<>();

    @Expose
    @SerializedName("error")
    private String error;

    @Expose
    @SerializedName("error_description")
    private String errorDescription;

    DssError(String error, String errorDescription) {
        this.error = error;
        this.errorDescription = errorDescription;
    }

    /**
     * Error code to text, used in place of the server's description for the codes it holds.
     */
    public static void setPreDefinedErrorDescription(HashMap<String, String> preDefinedErrorDescription) {
        sPreDefinedErrorDescription = preDefinedErrorDescription;
    }

    public String getErrorDescription() {
        String preDefined = error == null ? null : sPreDefinedErrorDescription.get(error);
        return preDefined != null ? preDefined : errorDescription;
    }
}
