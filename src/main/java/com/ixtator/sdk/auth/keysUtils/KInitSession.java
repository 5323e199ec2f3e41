/*
 * Builds an authenticated session from a KInit: getKinitSession copies its fields into this
 * subclass, then imports the encrypted key through native code to get a session handle.
 * buildAuthorizationHeader then uses that handle to produce an HMAC-signed header, so it only
 * works on an instance returned by getKinitSession. The handle lives only in memory and is never
 * serialized.
 */
package com.ixtator.sdk.auth.keysUtils;

import android.util.Base64;

import com.ixtator.sdk.auth.models.KInit;
import com.google.common.primitives.Bytes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Arrays;
import java.util.Calendar;

public class KInitSession extends KInit {

    /**
     * Transient, so the Gson copy and any JSON output skip it; it is set only after a successful
     * key import.
     */
    private transient long authHandle;

    public static KInitSession getKinitSession(KInit kInit, String password) {
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        // The JSON round trip copies every field Gson serializes from KInit into the subclass, and
        // keyContent is then assigned directly from the getter.
        KInitSession initSession = gson.fromJson(gson.toJson(kInit), KInitSession.class);
        initSession.keyContent = kInit.getKeyContent();
        // Calling getJni initializes JniUtils, whose static block loads the native library before
        // the native calls below.
        JniUtils.getJni();
        long[] phHandle = new long[1];
        int[] error_code = new int[1];
        byte[] bytesPassword = password.getBytes();
        byte[] bytesKid = initSession.kid.getBytes();
        // keyContent is Base64 without line breaks; on any nonzero result the session is dropped
        // and null is returned, with error_code not read.
        int jniImportResult = JniUtils.importEncryptedKeyJNI(bytesKid, bytesKid.length,
                Base64.decode(initSession.keyContent, Base64.NO_WRAP),
                bytesPassword, bytesPassword.length, phHandle, error_code);
        if (jniImportResult == 0) {
            initSession.authHandle = phHandle[0];
            return initSession;

        } else {
            return null;
        }
    }

    public String buildAuthorizationHeader(String signToken) {
        // Null is treated as an empty token, so the HMAC input keeps the same shape.
        if (signToken == null) signToken = "";
        // Counts 180-second windows since the epoch, e.g. 1,000,000,000,000 ms gives 1,000,000,000
        // s, then window 5,555,555, so every request in the same window signs the same value.
        long authTimeStamp = Calendar.getInstance().getTimeInMillis() / 1000 / 180;
        JniUtils.getJni();
        byte[] nonce = new byte[32];
        if (JniUtils.genNonceJNI(nonce) == 0) {
            // The HMAC input is kid, token, the 32 nonce bytes and the window number's decimal
            // digits, joined with no separators.
            byte[] baseData = Bytes.concat(kid.getBytes(), signToken.getBytes(), nonce, String.valueOf(authTimeStamp).getBytes());
            byte[] hmac = new byte[32];
            Arrays.fill(hmac, (byte) 0);
            if (JniUtils.generateHMACJNI(authHandle, baseData, baseData.length, 0, hmac) == 0) {
                String hmacString = Base64.encodeToString(hmac, Base64.NO_WRAP);
                // The result has the form "myDSS kid:hmac:nonce", with both binary parts in
                // Base64. Null is returned if either native call fails.
                return "myDSS " + kid + ":" + hmacString + ":" + Base64.encodeToString(nonce, Base64.NO_WRAP);
            }
        }
        return null;
    }

    @Override
    public String getServiceUrl() {
        String serviceUrl = super.getServiceUrl();
        // Adds a missing trailing slash, so "host/api" becomes "host/api/".
        return serviceUrl.endsWith("/") ? serviceUrl : serviceUrl + "/";
    }
}
