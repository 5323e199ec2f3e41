/*
 * Opens, caches and uses a keyed session over native HMAC keys stored as encrypted blobs.
 * getSession reuses the single static instance when its kid matches and the state allows.
 * Otherwise startSession loads the stored Keys, checks expiry and blocking, then either imports
 * the keys with a fixed or supplied password or shows a biometric or password dialog, reporting
 * through the SessionCallback. Importing runs decryptAuthKey then decryptBothKeys, which store
 * native handles and the 32-bit protection status as a four-char string that the flag getters
 * decode with fromByteArray. An open session signs headers and confirmation data with those
 * handles; closeSession frees both handles and drops the shared instance, and getSessionState
 * calls it once ten minutes have passed since a full open or when no confirm handle is held.
 */
package com.ixtator.sdk.auth.keysUtils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import androidx.biometric.BiometricPrompt;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import com.ixtator.sdk.R;
import com.ixtator.sdk.auth.biometricUtils.Biometric;
import com.ixtator.sdk.auth.biometricUtils.CryptoUtils;
import com.ixtator.sdk.interfaces.BiometricCallback;
import com.ixtator.sdk.interfaces.PasswordCallback;
import com.ixtator.sdk.interfaces.SessionCallback;
import com.ixtator.sdk.ui.PasswordEnterView;
import com.ixtator.sdk.utils.Constants;
import com.ixtator.sdk.utils.SdkLog;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Adds native key handles to the stored key data; at most one Session is shared through the static
 * instance, which the decrypt methods write and closeSession clears.
 */
public class Session extends Keys {
    /**
     * 600,000 ms, i.e. ten minutes, compared by getSessionState against the time since
     * decryptBothKeys set creationTime.
     */
    private static final long TIMEOUT_VALUE = 10 * 60 * 1000;
    /**
     * Native handles returned by importEncryptedKeyJNI; 0 means none is held. closeSession frees
     * both and resets them to 0, and a zero confirmHandle makes getSessionState close the session.
     */
    private long authHandle = 0;
    private long confirmHandle = 0;

    /**
     * Bit masks over the 32-bit protection status: bit 0 adds ANDROID_ID to signed data, 0x0080
     * makes changeProtectionType refuse BIOMETRIC, 0x0200 feeds saveStrongType, and bits 5 and 6
     * (mask 0x0060) hold the pass policy.
     */
    private static final int KEY_FLAG_FINGERPRINT_REQUIRED = 0x0001;
    private static final int KEY_FLAG_PASS_POLICY_POS = 5;
    private static final int KEY_FLAG_DENY_STORE_WITH_OS_PROTECTION = 0x0080;
    private static final int KEY_FLAG_WEAKNESS = 0x0200;

    /**
     * Shared session, replaced under the class lock by the decrypt methods; creationTime is set
     * only by decryptBothKeys and is 0 after closeSession.
     */
    private static volatile Session instance = null;
    private static volatile long creationTime;

    /**
     * Reported by getSessionState; OPENED_AUTH_ONLY is returned only on the path that has just
     * closed the session.
     */
    public enum SessionState {
        CLOSED,
        OPENED_AUTH_ONLY,
        OPENED_FULL
    }

    // Big-endian int from up to 4 bytes; shorter arrays are stored reversed into the low bytes
    private static int fromByteArray(byte[] bytes) {
        // Example: {0x01, 0x02} gives value[3]=0x01 and value[2]=0x02, so 0x0201 = 513. An empty
        // array gives 0, and longer arrays use only their first four bytes. The four-byte flag
        // strings built by decryptBothKeys take the plain big-endian path.
        byte[] value = bytes.length >= 4 ? bytes : new byte[4];
        if (bytes.length < 4) {
            for (int i = 0; i < bytes.length; i++) {
                value[3-i] = bytes[i];
            }
        }

        return (value[0] & 0xFF) << 24 | (value[1] & 0xFF) << 16 |
                (value[2] & 0xFF) << 8 | (value[3] & 0xFF) << 0;
    }

    /**
     * Has a side effect: a stale or auth-only instance is closed here and its handles are freed.
     */
    private static SessionState getSessionState() {
        if (instance != null) {
            Calendar now = Calendar.getInstance();
            long currentTime = now.getTimeInMillis();
            // Example: a session opened at t and checked at t + 600,000 ms counts as expired. An
            // instance made by decryptAuthKey alone has confirmHandle 0 and is closed on its first
            // check, so instance is null afterwards and getSession falls through to startSession.
            if (instance.confirmHandle == 0 || (currentTime - creationTime) >= TIMEOUT_VALUE) {
                closeSession();
                return SessionState.OPENED_AUTH_ONLY;
            } else {
                return SessionState.OPENED_FULL;
            }
        } else {
            return SessionState.CLOSED;
        }
    }

    /**
     * Builds a signed Authorization header value for the chosen key. The HMAC covers kid, optional
     * ANDROID_ID, body, a fresh 32-byte nonce and the current 180-second step, and the header
     * carries kid, HMAC and nonce in Base64. Returns null for any other key type, or when nonce or
     * HMAC generation returns a nonzero code.
     */
    public String buildAuthorizationHeader(Context context, Constants.KeyType keyType, String body) {
        String authHeader;
        String baseString;
        // A null body is signed as empty data, exactly like an empty string.
        if (body == null) {
            body = "";
        }
        Calendar now = Calendar.getInstance();
        // Time step of 180 seconds
        long timeStep = now.getTimeInMillis() / 1000 / 180;
        long handle;
        if (keyType == Constants.KeyType.AUTH_KEY) {
            handle = this.authHandle;
        } else if (keyType == Constants.KeyType.CONFIRM_KEY) {
            handle = this.confirmHandle;
        } else {
            return null;
        }
        // ANDROID_ID is mixed in only when bit 0 of protectionFlags is set.
        if (getDeviceFingerprintRequired()) {
            baseString = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } else {
            baseString = "";
        }
        JniUtils.getJni();
        byte[] nonce = new byte[32];
        int returnCode = JniUtils.genNonceJNI(nonce);
        if (returnCode == 0) {
            // Order matters for anyone recomputing the HMAC: kid, base string, body, nonce, then
            // the decimal step text, each converted with the platform default charset and joined
            // without separators.
            byte[] baseDataArray = com.google.common.primitives.Bytes.concat(kid.getBytes(),
                    baseString.getBytes(), body.getBytes(), nonce, String.valueOf(timeStep).getBytes());
            byte[] hmac = new byte[32];
            Arrays.fill(hmac, (byte) 0);
            int err = JniUtils.generateHMACJNI(handle, baseDataArray, baseDataArray.length, 0, hmac);
            if (err == 0) {
                String hmacString = Base64.encodeToString(hmac, Base64.NO_WRAP);
                String nonceString = Base64.encodeToString(nonce, Base64.NO_WRAP);
                // Result shape: the fixed prefix and a space, then kid, HMAC and nonce joined by
                // colons; the time step itself is not sent.
                authHeader = "myDSS " + kid + ":" + hmacString + ":" + nonceString;
            } else {
                authHeader = null;
            }
        } else {
            authHeader = null;
        }
        return authHeader;
    }

    /**
     * Same as the overload above, except that secOp, not bit 0 of protectionFlags, decides whether
     * ANDROID_ID is included.
     */
    public String buildAuthorizationHeader(Context context, Constants.KeyType keyType, boolean secOp, String body) {
        String authHeader;
        String baseString;
        if (body == null) {
            body = "";
        }
        Calendar now = Calendar.getInstance();
        // Time step of 180 seconds
        long timeStep = now.getTimeInMillis() / 1000 / 180;
        long handle;
        if (keyType == Constants.KeyType.AUTH_KEY) {
            handle = this.authHandle;
        } else if (keyType == Constants.KeyType.CONFIRM_KEY) {
            handle = this.confirmHandle;
        } else {
            return null;
        }
        if (secOp) {
            baseString = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } else {
            baseString = "";
        }
        JniUtils.getJni();
        byte[] nonce = new byte[32];
        int returnCode = JniUtils.genNonceJNI(nonce);
        if (returnCode == 0) {
            byte[] baseDataArray = com.google.common.primitives.Bytes.concat(kid.getBytes(),
                    baseString.getBytes(), body.getBytes(), nonce, String.valueOf(timeStep).getBytes());
            byte[] hmac = new byte[32];
            Arrays.fill(hmac, (byte) 0);
            int err = JniUtils.generateHMACJNI(handle, baseDataArray, baseDataArray.length, 0, hmac);
            if (err == 0) {
                String hmacString = Base64.encodeToString(hmac, Base64.NO_WRAP);
                String nonceString = Base64.encodeToString(nonce, Base64.NO_WRAP);
                authHeader = "myDSS " + kid + ":" + hmacString + ":" + nonceString;
            } else {
                authHeader = null;
            }
        } else {
            authHeader = null;
        }
        return authHeader;
    }

    /**
     * Signs kid, optional ANDROID_ID and the given text with the confirm key, without nonce or
     * time step, so the same input and key always give the same Base64 HMAC. A null input throws
     * on getBytes; a nonzero native code gives null.
     */
    public String buildConfHmacForOperation(Context context, String base64EncodedString) {
        String baseString;
        if (getDeviceFingerprintRequired()) {
            baseString = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } else {
            baseString = "";
        }
        byte[] baseDataArray = com.google.common.primitives.Bytes.concat(kid.getBytes(), 
                baseString.getBytes(), base64EncodedString.getBytes());
        byte[] hmac = new byte[32];
        Arrays.fill(hmac, (byte) 0);
        JniUtils.getJni();
        int err = JniUtils.generateHMACJNI(this.confirmHandle, baseDataArray, baseDataArray.length, 0, hmac);

        if (err == 0) {
            return Base64.encodeToString(hmac, Base64.NO_WRAP);
        } else {
            return null;
        }
    }

    /**
     * Signs only the bytes of the given text with the confirm key; a null input or a nonzero
     * native code gives null.
     */
    public String buildConfHmacForProfile(String base64EncodedString) {
        JniUtils.getJni();
        if (base64EncodedString == null) {
            return null;
        }
        byte[] baseDataArray = base64EncodedString.getBytes();
        byte[] hmac = new byte[32];
        Arrays.fill(hmac, (byte) 0);
        int err = JniUtils.generateHMACJNI(this.confirmHandle, baseDataArray, baseDataArray.length, 0, hmac);
        
        if (err == 0) {
            return Base64.encodeToString(hmac, Base64.NO_WRAP);
        } else {
            return null;
        }
    }

    /**
     * Frees both native handles, then zeroes them, resets creationTime and drops the shared
     * instance; with no instance it does nothing. Callers still holding that Session object see
     * its handles as 0 afterwards.
     */
    public static void closeSession() {
        if (instance != null) {
            JniUtils jni = JniUtils.getJni();
            jni.freeHandleJNI(instance.confirmHandle);
            jni.freeHandleJNI(instance.authHandle);
            instance.authHandle = 0;
            instance.confirmHandle = 0;
            creationTime = 0;
            instance = null;
        }
    }

    /**
     * Re-exports both keys using the HMAC algorithm id from the native layer: the confirm key
     * under newPassword with protectionFlags, the auth key under the fixed password with
     * authProtectionFlags. Both blob fields are replaced only when both status codes are 0,
     * otherwise both stay as they were; saveKeys is not called here.
     */
    public boolean changePassword(String newPassword) {
        JniUtils jni = JniUtils.getJni();
        int[] status = new int[1];
        // The cast to char keeps only the low 16 bits; e.g. flags 0x00010281 become 0x0281.
        char protectionFlagsChar = (char) fromByteArray(protectionFlags.getBytes(Charset.forName("ISO-8859-1")));
        byte[] newPasswordBytes = newPassword.getBytes();
        byte[] exportedKey = JniUtils.exportKeyJNI(this.confirmHandle, this.kid.getBytes(),
                this.kid.length(), newPasswordBytes, newPasswordBytes.length,
                jni.getCALG_HMAC_GR3411_2012_256(), protectionFlagsChar, status);
        int[] statusAuth = new int[1];
        char authProtectionFlagsChar = (char) fromByteArray(authProtectionFlags.getBytes(Charset.forName("ISO-8859-1")));
        byte[] exportedAuthKey = JniUtils.exportKeyJNI(this.authHandle, this.kid.getBytes(),
                this.kid.length(), "11111111".getBytes(), "11111111".length(),
                jni.getCALG_HMAC_GR3411_2012_256(), authProtectionFlagsChar, statusAuth);

        if (statusAuth[0] == 0 && status[0] == 0) {
            confirmKeyBlob = Base64.encodeToString(exportedKey, Base64.NO_WRAP);
            authKeyBlob = Base64.encodeToString(exportedAuthKey, Base64.NO_WRAP);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Refuses BIOMETRIC when flag 0x0080 is set and NO_PROTECTION when the pass policy is nonzero,
     * leaving the state untouched in both cases.
     */
    public boolean changeProtectionType(Constants.KeyProtectionType newProtectionType) {
        if (newProtectionType == Constants.KeyProtectionType.BIOMETRIC && !getOsProtection()) {
            return false;
        } else if (newProtectionType == Constants.KeyProtectionType.NO_PROTECTION && getPassPolicy() != 0) {
            return false;
        }

        // Leaving BIOMETRIC, or setting it again, drops the stored encoded password that the
        // biometric path decodes.
        if (this.protectionType == Constants.KeyProtectionType.BIOMETRIC) {
            this.encodedPassword = "";
        }

        this.protectionType = newProtectionType;

        return true;
    }

    private boolean getOsProtection() {
        return (fromByteArray(protectionFlags.getBytes(Charset.forName("ISO-8859-1"))) & KEY_FLAG_DENY_STORE_WITH_OS_PROTECTION) == 0;
    }

    /**
     * Example: flags 0x0040 give (0x0040 & 0x0060) >> 5 = 2; results range from 0 to 3.
     */
    public int getPassPolicy() {
        return (fromByteArray(protectionFlags.getBytes(Charset.forName("ISO-8859-1"))) & 0x0060) >> KEY_FLAG_PASS_POLICY_POS;
    }

    private boolean getDeviceFingerprintRequired() {
        return (fromByteArray(protectionFlags.getBytes(Charset.forName("ISO-8859-1"))) & KEY_FLAG_FINGERPRINT_REQUIRED) != 0;
    }

    /**
     * True when flag 0x0200 is set; used only by saveStrongType.
     */
    private boolean getKeyType() {
        return (fromByteArray(protectionFlags.getBytes(Charset.forName("ISO-8859-1"))) & KEY_FLAG_WEAKNESS) != 0;
    }

    public void setEncodedPassword(String newEncodedPassword) {
        this.encodedPassword = newEncodedPassword;
    }

    @Override
    public void setUid(String uid) {
        super.setUid(uid);
    }

    @Override
    public void setProfile(String profile) {
        super.setProfile(profile);
    }

    /**
     * Resolves a session without the cache. Checks run in this order: load, expiry, blocking,
     * unprotected keys, auth-only request, silent mode, then UI. Each branch reports once through
     * callback.
     */
    static public void startSession(Context context, Constants.KeyType keyType, String kid, String password,
                                    boolean withoutUi, SessionCallback callback) {
        Keys keys = loadKeys(context, kid);
        if (keys != null) {
            if (keys.isExpired()) {
                callback.onOperationFailed(5, context.getString(R.string.KEYS_EXPIRED), null);
                SdkLog.e("Error. Keys are expired");
                return;
            }

            if (keys.isBlocked()) {
                callback.onOperationFailed(20,
                        context.getString(R.string.KEYS_BLOCKED_FOR_ERROR_ATTEMPTS), null);
                SdkLog.e("Error. Keys are blocked for too many error attempts");
                return;
            }

            // Unprotected keys open both keys with the fixed password and show no UI.
            if (keys.getProtectionType() == Constants.KeyProtectionType.NO_PROTECTION) {
                Session session = decryptBothKeys(keys, "11111111");
                if (session != null) {
                    SdkLog.i("Session opened for " + session.keyName);
                    callback.onOperationSuccessful(session);
                } else {
                    callback.onOperationFailed(28,
                            context.getString(R.string.ERROR_ENCRYPTING_WITH_DEFAULT_PASSWORD), null);
                    SdkLog.e("Error decrypting keys with default password");
                }
                return;
            } else if (keyType == Constants.KeyType.AUTH_KEY) {
                Session session = decryptAuthKey(keys, "11111111");
                if (session != null) {
                    SdkLog.i("Session opened for auth key" + session.keyName);
                    callback.onOperationSuccessful(session);
                } else {
                    callback.onOperationFailed(28,
                            context.getString(R.string.ERROR_ENCRYPTING_WITH_DEFAULT_PASSWORD), null);
                    SdkLog.e("Error decrypting auth key with default password");
                }
                return;
            } else if (withoutUi) {
                if (!keys.isStrong() && password != null) {
                    Session session = decryptBothKeys(keys, password);
                    if (session != null) {
                        SdkLog.i("(Silent) Session opened for " + session.keyName);
                        callback.onOperationSuccessful(session);
                    } else {
                        callback.onOperationFailed(27,
                                context.getString(R.string.ERROR_ENCRYPTING_WITH_PASSWORD), null);
                        SdkLog.e("(Silent) Error decrypting keys with password"); }
                    return;
                } else if (!keys.isStrong() && password == null && keyType == Constants.KeyType.AUTH_KEY) {
                    Session session = decryptAuthKey(keys, "11111111");
                    if (session != null) {
                        SdkLog.i("(Silent) Auth only session opened for " + session.keyName);
                        callback.onOperationSuccessful(session);
                    } else {
                        callback.onOperationFailed(28,
                                context.getString(R.string.ERROR_ENCRYPTING_WITH_DEFAULT_PASSWORD), null);
                        SdkLog.e("(Silent) Error decrypting auth key with default password");
                    }
                    return;
                } else if (!keys.isStrong() && password == null && keyType == Constants.KeyType.CONFIRM_KEY) {
                    callback.onOperationFailed(31,
                            context.getString(R.string.CANNOT_START_SILENT_SESSION_WITHOUT_PASSWORD), null);
                    SdkLog.e("(Silent) Error decrypting confirm key without password");
                    return;
                }
            }

            // Biometric is tried only when the keys use it, canAuthenticateViaBiometric returns 7
            // and the API level is at least 23; every other case gets the plain password dialog.
            if (keys.getProtectionType() == Constants.KeyProtectionType.BIOMETRIC
                    && Biometric.canAuthenticateViaBiometric(context) == 7
                    && Build.VERSION.SDK_INT >= 23) {
                showBiometricDialog(context, keys, false, callback);
            } else {
                showPasswordDialog(context, keys, callback);
            }
        } else {
            // Missing stored keys are reported with code 15, and clearMissingData is then called
            // for this kid.
            callback.onOperationFailed(15,
                    context.getString(R.string.ERROR_LOADING_KEYS), null);
            SdkLog.e("Error loading keys from memory");
            clearMissingData(context, kid);
        }
    }

    /**
     * Blocked biometrics go straight to the password dialog. A failed prompt leads to the plain
     * dialog, while a successful prompt that cannot yield a password leads to the dialog that
     * stores a new encoded password.
     */
    private static void showBiometricDialog(Context context, Keys keys, boolean withUi, SessionCallback sessionCallback) {
        if (!keys.isBiometricBlocked()) {
            Biometric.auth(context, keys.getKid(), true, withUi, new BiometricCallback() {
                @Override
                public void onOperationSuccessfull(FingerprintManagerCompat.AuthenticationResult result) {
                    successCallback(result, null);
                }

                @Override
                public void onOperationSuccessfull(BiometricPrompt.AuthenticationResult result) {
                    successCallback(null, result);
                }

                @Override
                public void onOperationFailed(int biometricErrorCode) {
                    // Code 1 (cancellation) is not counted as a biometric error
                    if (biometricErrorCode != 1){
                        keys.registerBiometricError(context);
                    }
                    showPasswordDialog(context, keys, sessionCallback);
                }

                private void successCallback(FingerprintManagerCompat.AuthenticationResult fingerprintResult,
                                             BiometricPrompt.AuthenticationResult biometricResult) {
                    // Both results null means the prompt succeeded without data, so the password
                    // is asked for and encoded again.
                    if (fingerprintResult == null && biometricResult == null){
                        SdkLog.e("Got empty result from biometric. Show password dialog");
                        showPasswordDialogWithEncryption(context, keys, sessionCallback);
                        return;
                    }
                    try {
                        // The decoding key is kid followed by createTime, the same text
                        // showPasswordDialogWithEncryption encodes with, so only a password stored
                        // that way decodes.
                        String decodedPassword = CryptoUtils.decode(keys.getEncodedPassword(),
                                keys.getKid() + String.valueOf(keys.getCreateTime()));
                        if (decodedPassword != null) {
                            Session session = decryptBothKeys(keys, decodedPassword);
                            if (session != null) {
                                SdkLog.i("Session opened for " + session.keyName);
                                // A successful unlock resets the try count before the callback
                                // runs.
                                session.resetTryCount(context);
                                sessionCallback.onOperationSuccessful(session);
                                return;
                            }
                        }
                        SdkLog.e("Cannot decode pass with fingerprint. Show password dialog");
                        showPasswordDialogWithEncryption(context, keys, sessionCallback);
                    }
                    catch (NullPointerException ex) {
                        SdkLog.e("Got empty crypto object from biometric. Show password dialog");
                        showPasswordDialogWithEncryption(context, keys, sessionCallback);
                    }

                }
            });
        } else {
            showPasswordDialog(context, keys, sessionCallback);
        }
    }

    /**
     * Any decrypt failure on entry, including a wrong password, is reported with code 20 and the
     * blocked message; no error is registered and the dialog is not shown again.
     */
    private static void showPasswordDialog(Context context, Keys keys, SessionCallback sessionCallback) {
        PasswordEnterView.showPasswordEnterView(context, keys, new PasswordCallback() {
            @Override
            public void onPasswordEntered(String password, String encodedPassword) {
                Session session = decryptBothKeys(keys, password);
                if (session != null) {
                    session.resetTryCount(context);
                    SdkLog.i("Session opened for " + session.keyName);
                    sessionCallback.onOperationSuccessful(session);
                } else {
                    sessionCallback.onOperationFailed(20,
                            context.getString(R.string.KEYS_BLOCKED_FOR_ERROR_ATTEMPTS), null);
                    SdkLog.e("Keys  blocked for too many error attempts to decrypt key");
                }
            }

            @Override
            public void onOperationCancelled() {
                SdkLog.i("Entering password was cancelled");
                sessionCallback.onOperationFailed(11,
                        context.getString(R.string.ENTERING_PASSWORD_WAS_CANCELLED), null);
            }

            @Override
            public void onOperationFailed(int code, String message, Throwable t) {
                sessionCallback.onOperationFailed(code, message, t);
            }
        });
    }

    /**
     * Unlike showPasswordDialog, success here also stores the password encoded with kid plus
     * createTime and saves the keys, so the next biometric unlock can decode it.
     */
    private static void showPasswordDialogWithEncryption(Context context, Keys keys, SessionCallback sessionCallback) {
        PasswordEnterView.showPasswordEnterView(context, keys, new PasswordCallback() {
            @Override
            public void onPasswordEntered(String password, String encodedPassword) {
                Session session = decryptBothKeys(keys, password);
                if (session != null) {
                    String newEncodedPassword = CryptoUtils.encode(password, session.getKid()
                            + String.valueOf(session.getCreateTime()));
                    session.setEncodedPassword(newEncodedPassword);
                    session.resetTryCount(context);
                    session.saveKeys(context);
                    SdkLog.i("Session opened for " + session.keyName);
                    sessionCallback.onOperationSuccessful(session);
                } else {
                    // Blocking is checked before registering. A wrong entry while unblocked
                    // registers an error and reopens this dialog, and only the next wrong entry
                    // after the keys become blocked reports code 20. The loop ends on success,
                    // cancel, a dialog failure or blocking.
                    if (!keys.isBlocked()) {
                        keys.registerError(context);
                        showPasswordDialogWithEncryption(context, keys, sessionCallback);
                        SdkLog.e("Error decrypting keys, wrong password");
                    } else {
                        SdkLog.e("Keys  blocked for too many error attempts to decrypt key");
                        sessionCallback.onOperationFailed(20,
                                context.getString(R.string.KEYS_BLOCKED_FOR_ERROR_ATTEMPTS), null);
                    }
                }
            }

            @Override
            public void onOperationCancelled() {
                SdkLog.i("Entering password was cancelled");
                sessionCallback.onOperationFailed(11,
                        context.getString(R.string.ENTERING_PASSWORD_WAS_CANCELLED), null);
            }

            @Override
            public void onOperationFailed(int code, String message, Throwable t) {
                sessionCallback.onOperationFailed(code, message, t);
            }
        });
    }

    /**
     * Opens a full session: the auth key is imported first with the fixed password, then the
     * confirm blob with password. Returns null for a null password or when either import fails.
     */
    public static Session decryptBothKeys(Keys keys, String password) {
        if (password == null) {
            SdkLog.e("decryptBothKeys: password=null; return null;");
            return null;
        } else
        {
            // decryptAuthKey already sets instance on success. If the confirm import then fails,
            // instance stays this auth-only session and creationTime is not updated.
            Session session = decryptAuthKey(keys, "11111111");
            if (session != null) {
                JniUtils.getJni();
                long[] importedKeyPtr = new long[1];
                int[] status = new int[1];
                byte[] pwd = password.getBytes();
                byte[] kid = session.kid.getBytes();

                int err = JniUtils.importEncryptedKeyJNI(kid, kid.length, Base64.decode(session.confirmKeyBlob, Base64.NO_WRAP), pwd, pwd.length, importedKeyPtr, status);

                // These are written before err is checked, and session is the object
                // decryptAuthKey already placed in instance, so a failed import still changes the
                // shared instance's confirmHandle and protectionFlags.
                session.confirmHandle = importedKeyPtr[0];
                byte[] tempArray = toByteArray(status[0]);
                // The flags are kept as the four big-endian status bytes decoded as ISO-8859-1,
                // which maps each byte to one char, so fromByteArray reads them back unchanged.
                session.protectionFlags = new String(tempArray, Charset.forName("ISO-8859-1"));

                if (err == 0) {
                    Calendar now = Calendar.getInstance();
                    // Starts the ten-minute window that getSessionState checks.
                    creationTime = now.getTimeInMillis();
                    synchronized (Session.class) {
                        instance = session;
                    }
                    return session;
                }
            }

            return null;
        }
    }

    /**
     * Imports the auth blob under password into a new Session and makes it the instance on
     * success. A null password throws on getBytes.
     */
    private static Session decryptAuthKey(Keys keys, String password) {
        // Copy the stored keys into a new Session through a JSON round trip
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        // Handles absent from the JSON keep their default 0, so the copy holds no confirm handle
        // until decryptBothKeys imports one.
        Session session = gson.fromJson(gson.toJson(keys), Session.class);
        JniUtils.getJni();

        long[] importedAuthKeyPtr = new long[1];
        int[] statusAuth = new int[1];

        byte[] pwd = password.getBytes();
        byte[] kid = session.kid.getBytes();

        int err = JniUtils.importEncryptedKeyJNI(kid, kid.length, Base64.decode(session.authKeyBlob, Base64.NO_WRAP), pwd, pwd.length, importedAuthKeyPtr, statusAuth);

        // As in decryptBothKeys, handle and flags are stored before err is checked; on failure
        // this copy is dropped and instance is left as it was.
        session.authHandle = importedAuthKeyPtr[0];
        byte[] tempArray = toByteArray(statusAuth[0]);
        session.authProtectionFlags = new String(tempArray, Charset.forName("ISO-8859-1"));

        if (err == 0) {
            synchronized (Session.class) {
                instance = session;
            }
            return session;
        }

        return null;
    }

    /**
     * Sets the strong flag from bit 0x0200 of protectionFlags; nothing is saved here.
     */
    public void saveStrongType(Context context) {
        setStrong(getKeyType());
    }

    /**
     * Returns the cached instance without prompting when its kid matches: AUTH_KEY needs any state
     * but CLOSED, CONFIRM_KEY needs OPENED_FULL. getSessionState may close a stale instance first,
     * so the null check fails and startSession runs.
     */
    static public void getSession(Context context, Constants.KeyType keyType, String kid, String password,
                                  boolean withoutUi, SessionCallback callback) {
        if (keyType == Constants.KeyType.AUTH_KEY && getSessionState() != SessionState.CLOSED
                && instance != null && instance.getKid().equals(kid)) {
            callback.onOperationSuccessful(instance);
        } else if (keyType == Constants.KeyType.CONFIRM_KEY && getSessionState() == SessionState.OPENED_FULL
                && instance != null && instance.getKid().equals(kid)) {
            callback.onOperationSuccessful(instance);
        } else {
            startSession(context, keyType, kid, password, withoutUi, callback);
        }
    }

    /**
     * Tests password by importing the confirm blob and freeing the resulting handle at once;
     * neither keys nor instance is changed. A null password throws on getBytes.
     */
    public static boolean checkPassword(Context context, Keys keys, String password) {
        JniUtils jni = JniUtils.getJni();
        long [] importedKeyPtr = new long[1];
        int [] status = new int[1];
        byte[] pwd = password.getBytes();
        byte[] kid = keys.getKid().getBytes();

        int err = JniUtils.importEncryptedKeyJNI(kid, kid.length, Base64.decode(keys.confirmKeyBlob, Base64.NO_WRAP), pwd, pwd.length, importedKeyPtr, status);
        jni.freeHandleJNI(importedKeyPtr[0]);

        if (err == 0) {
            return true;
        }

        return false;
    }

    /**
     * Inverse of fromByteArray for four bytes, e.g. 0x00000281 gives {0x00, 0x00, 0x02, 0x81}.
     */
    private static byte[] toByteArray(int value) {
        return new byte[] {
                (byte)(value >> 24),
                (byte)(value >> 16),
                (byte)(value >> 8),
                (byte) value};
    }
}
