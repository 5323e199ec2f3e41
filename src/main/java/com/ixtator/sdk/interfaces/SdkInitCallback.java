package com.ixtator.sdk.interfaces;

import com.ixtator.sdk.utils.Constants;

/**
 * Reports the result of the SDK initialisation.
 */
public interface SdkInitCallback {

    void onInit(Constants.CSPInitCode code);
}
