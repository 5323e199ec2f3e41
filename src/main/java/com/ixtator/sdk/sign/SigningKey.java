package com.ixtator.sdk.sign;

import android.content.Context;

import com.ixtator.sdk.auth.keysUtils.JniUtils;
import com.ixtator.sdk.cert.models.ProviderInfo;
import com.ixtator.sdk.interfaces.SigningKeyCallback;
import com.ixtator.sdk.utils.SigningKeyInfoUtils;

import java.util.List;

/**
 * The device's signing key pairs, as stored when their certificate requests were signed.
 */
public class SigningKey {

    public List<SigningKeyInfo> listKeys(Context context) {
        return SigningKeyInfoUtils.getSigningKeyInfoList(context);
    }

    /**
     * Deletes the container's key pair and its stored entry. A native failure reports 223 with
     * the native result in the text.
     */
    public void deleteKeyPair(Context context, ProviderInfo providerInfo, SigningKeyCallback callback) {
        int result = JniUtils.deleteKeyPair(providerInfo.getProvName(), providerInfo.getProvType(), providerInfo.getContainerName());
        if (result == 0) {
            SigningKeyInfoUtils.removeSigningKeyInfo(context, providerInfo.getContainerName());
            callback.onOperationSuccessful(true);
        } else {
            callback.onOperationFailed(223, "deleteKeyPair failed: " + result, null);
        }
    }
}
