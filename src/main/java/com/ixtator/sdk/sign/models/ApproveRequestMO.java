package com.ixtator.sdk.sign.models;

import com.ixtator.sdk.ModelTemplate;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of the request that signs the documents of an operation started on the device.
 */
public class ApproveRequestMO extends ModelTemplate {

    @Expose
    @SerializedName("approvedOperation")
    private ApprovedOperationMo approvedOperation;

    public ApproveRequestMO(ApprovedOperationMo approvedOperation) {
        this.approvedOperation = approvedOperation;
    }

    public ApprovedOperationMo getApprovedOperation() {
        return approvedOperation;
    }
}
