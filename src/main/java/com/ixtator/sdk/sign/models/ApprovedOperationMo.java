/*
 * Answer to a device-started operation, wrapped by ApproveRequestMO; it carries the operation's
 * parameter map where ApprovedOperationMt has a transaction id.
 */
package com.ixtator.sdk.sign.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

/**
 * The user's answer to an operation started on the device; timestamp is in epoch milliseconds.
 */
public class ApprovedOperationMo {

    @Expose
    @SerializedName("parameters")
    private Map<String, String> parameters;

    @Expose
    @SerializedName("confirm")
    private List<ConfirmRequest> confirm;

    @Expose
    @SerializedName("decline")
    private List<DeclineRequest> decline;

    @Expose
    @SerializedName("timestamp")
    private long timestamp;

    /**
     * References are stored as passed, not copied, so later edits to the caller's map or lists
     * show up when the body is serialized.
     */
    public ApprovedOperationMo(Map<String, String> parameters, List<ConfirmRequest> confirm, List<DeclineRequest> decline, long timestamp) {
        this.parameters = parameters;
        this.confirm = confirm;
        this.decline = decline;
        this.timestamp = timestamp;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }
}
