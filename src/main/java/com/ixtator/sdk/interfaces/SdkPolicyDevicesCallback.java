package com.ixtator.sdk.interfaces;

import com.ixtator.sdk.policy.models.DeviceInfo;

import java.util.List;

/**
 * Delivers the user's devices, or the failure details.
 */
public interface SdkPolicyDevicesCallback {

    void onOperationSuccessful(List<DeviceInfo> deviceInfos);

    void onOperationFailed(int status, String message, Throwable throwable);
}
