/*
 * Stores one key record per kid as JSON in the "sdk_dss" preferences, together with a string set
 * under "userList" that lists the saved kids. getKeysFromDevice builds a record by decrypting a
 * device's blobs with a transport handle. saveKeys and deleteKeys keep the record and the index in
 * step, and the lookup helpers walk the index and load each record. The record also counts failed
 * password and biometric attempts and blocks further password tries for a while.
 */
package com.ixtator.sdk.auth.keysUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.ixtator.sdk.auth.models.Device;
import com.ixtator.sdk.auth.models.DssUser;
import com.ixtator.sdk.auth.models.Verification;
import com.ixtator.sdk.utils.Constants;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@SuppressWarnings("unused")
public class Keys extends Device {

    @Expose
    @SerializedName("mKeyName")
    String keyName;
    @Expose
    String encodedPassword;
    @Expose
    @SerializedName("mProtectionFlags")
    String protectionFlags;

    /**
     * Serialized under the name keyType.
     */
    @Expose
    @SerializedName("keyType")
    private boolean isStrong = true;
    @Expose
    private long createTime;
    @Expose
    private String profile;

    static final String LIST_OF_USERS = "userList";

    /**
     * Counts failed password attempts; compared against MAX_ERROR_COUNT and cleared only by
     * resetTryCount.
     */
    @Expose
    private byte attemptCount;
    @Expose
    private byte biometricAttemptCount;
    @Expose
    private long lastErrorAttemptTime;
    @Expose
    @SerializedName("mProtectionType")
    Constants.KeyProtectionType protectionType;
    @Expose
    String authProtectionFlags;

    /**
     * One minute in milliseconds, measured from the most recent failed attempt.
     */
    private static final long BLOCK_TIME = 60000;
    private static final byte MAX_ERROR_COUNT = 3;

    @Expose
    private String seed;

    /**
     * This field and confirmKeyBlob hold the first and second halves of the decrypted blob, in
     * Base64.
     */
    @Expose
    @SerializedName("authKeyBlob")
    String authKeyBlob;
    @Expose
    @SerializedName("confirmKeyBlob")
    String confirmKeyBlob;

    Keys() {
    }

    public static Keys loadKeys(Context context, String kid) {
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        SharedPreferences preferences = context.getSharedPreferences("sdk_dss", Context.MODE_PRIVATE);
        if (preferences.contains(kid)) {
            return gson.fromJson(preferences.getString(kid, "{}"), Keys.class);
        }
        return null;
    }

    public static Keys getKeysFromDevice(Context context, JniUtils jni, Device device, long hTransportHandle) {
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        // A JSON round trip copies the Device fields into a new Keys.
        Keys keys = gson.fromJson(gson.toJson(device), Keys.class);
        byte[] userPublicKey = Base64.decode(device.getPublicKey(), Base64.NO_WRAP);
        byte[] encryptedBlobs = Base64.decode(device.getEncryptedBlobs(), Base64.NO_WRAP);
        int[] error = new int[1];
        byte[] decryptedBlobs = jni.decryptEncryptedKeyJNI(hTransportHandle, userPublicKey, userPublicKey.length, encryptedBlobs, encryptedBlobs.length, error);
        // A null result means decryption failed; the error code is not examined.
        if (decryptedBlobs == null) return null;
        // Splits at half the length: 64 bytes give 0–31 for auth and 32–63 for confirm, while 65
        // bytes give 32 and 33.
        keys.authKeyBlob = Base64.encodeToString(Arrays.copyOfRange(decryptedBlobs, 0, decryptedBlobs.length / 2), Base64.NO_WRAP);
        keys.confirmKeyBlob = Base64.encodeToString(Arrays.copyOfRange(decryptedBlobs, decryptedBlobs.length / 2, decryptedBlobs.length), Base64.NO_WRAP);
        return keys;
    }


    public void saveKeys(Context context) {
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        SharedPreferences preferences = context.getSharedPreferences("sdk_dss", Context.MODE_PRIVATE);
        // Copies the set because the instance returned by getStringSet must not be modified.
        Set<String> keysSet = new HashSet<>(preferences.getStringSet(LIST_OF_USERS, new HashSet<>()));
        // The index is rewritten only for a new kid, but the record below is always overwritten.
        if (!keysSet.contains(kid)) {
            keysSet.add(kid);
            preferences.edit().putStringSet(LIST_OF_USERS, keysSet).apply();
        }
        preferences.edit().putString(kid, gson.toJson(this)).apply();
    }

    public void deleteKeys(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("sdk_dss", Context.MODE_PRIVATE);
        Set<String> keysSet = new HashSet<>(preferences.getStringSet(LIST_OF_USERS, new HashSet<>()));
        // The record is removed only when its kid is in the index.
        if (keysSet.contains(kid)) {
            keysSet.remove(kid);
            preferences.edit().putStringSet(LIST_OF_USERS, keysSet).apply();
            if (preferences.contains(kid)) {
                preferences.edit().remove(kid).apply();
            }
        }
    }

    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    public void changeState(String state) {
        this.state = state;
    }

    public static List<DssUser> getKeysList(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("sdk_dss", Context.MODE_PRIVATE);
        Set<String> keysSet = preferences.getStringSet(LIST_OF_USERS, new HashSet<>());
        List<DssUser> users = new ArrayList<>();
        // A listed kid whose record is missing is skipped.
        for (String kid : keysSet) {
            Keys keys = loadKeys(context, kid);
            if (keys != null) {
                DssUser user = new DssUser(keys.kid, keys.uid, keys.getAlias(), keys.getState(),
                        keys.profile, keys.notBefore, keys.notAfter,
                        keys.getServiceUrl(), keys.getKeyName(), keys.isStrong);
                users.add(user);
            }
        }
        return users;
    }

    public DssUser getDssUser() {
        return new DssUser(this.kid, this.uid, this.getAlias(), this.getState(),
                this.profile, this.notBefore, this.notAfter,
                this.getServiceUrl(), this.getKeyName(), this.isStrong);
    }

    /**
     * Returns the stored key name, or null when there is no record for kid.
     */
    public static String existKey(Context context, String kid) {
        SharedPreferences preferences = context.getSharedPreferences("sdk_dss", Context.MODE_PRIVATE);
        if (!preferences.contains(kid)) {
            return null;
        } else {
            Keys keys = loadKeys(context, kid);
            if (keys != null) {
                return keys.getKeyName();
            } else {
                return null;
            }

        }
    }

    String getKeyName() {
        return keyName;
    }

    public Constants.KeyProtectionType getProtectionType() {
        return protectionType;
    }

    String getEncodedPassword() {
        return encodedPassword;
    }

    /**
     * Scans the index linearly, loading and parsing every record.
     */
    public static boolean existName(Context context, String keyName) {
        SharedPreferences preferences = context.getSharedPreferences("sdk_dss", Context.MODE_PRIVATE);
        Set<String> keysSet = preferences.getStringSet(LIST_OF_USERS, new HashSet<>());
        for (String kid : keysSet) {
            Keys keys = loadKeys(context, kid);
            if (keys != null) {
                String name = keys.getKeyName();
                if (name != null && name.equals(keyName)) return true;
            }
        }
        return false;
    }

    public static boolean existUrl(Context context, String url) {
        SharedPreferences preferences = context.getSharedPreferences("sdk_dss", Context.MODE_PRIVATE);
        Set<String> keysSet = preferences.getStringSet(LIST_OF_USERS, new HashSet<>());
        for (String kid : keysSet) {
            Keys keys = loadKeys(context, kid);
            if (keys != null) {
                String serviceUrl = keys.getServiceUrl();
                if (serviceUrl != null && serviceUrl.equals(url)) return true;
            }
        }
        return false;
    }

    boolean setSeed(Verification verification) {
        // The seed changes only when both uid and kid match; otherwise it is left unchanged and
        // false is returned.
        if (this.uid.equals(verification.getUid()) && this.kid.equals(verification.getKid())) {
            this.seed = verification.getSeed();
            return true;
        }
        return false;
    }

    @Override
    protected void setUid(String uid) {
        super.setUid(uid);
    }

    public boolean isStrong() {
        return isStrong;
    }

    void setStrong(boolean strong) {
        isStrong = strong;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    void resetTryCount(Context context) {
        attemptCount = 0;
        biometricAttemptCount = 0;
        saveKeys(context);
    }

    /**
     * Each failure increments the count, stamps the time and persists immediately.
     */
    public void registerError(Context context) {
        attemptCount++;
        lastErrorAttemptTime = Calendar.getInstance().getTimeInMillis();
        saveKeys(context);
    }

    public boolean isBlocked() {
        // With a count of 3 and the last error 30 s ago this returns true, and 61 s later it
        // returns false even though the count stays at 3 or more.
        return (attemptCount >= MAX_ERROR_COUNT) && (Calendar.getInstance().getTimeInMillis() - lastErrorAttemptTime < BLOCK_TIME);
    }

    void registerBiometricError(Context context) {
        biometricAttemptCount++;
        saveKeys(context);
    }

    public byte getRemainsAttemptCount() {
        if (isBlocked()) {
            return 0;
        } else {
            // No failures gives 3 and two failures give 1. Once the block has expired with a count
            // of 3 or more, n is 0 or less, so one more attempt is allowed, and a further failure
            // blocks again.
            int n = MAX_ERROR_COUNT - attemptCount;
            return (byte) (n <= 0 ? 1 : n);
        }
    }

    boolean isBiometricBlocked() {
        // Unlike isBlocked there is no time limit; this stays true until resetTryCount.
        return biometricAttemptCount >= MAX_ERROR_COUNT;
    }

    /**
     * Removes the kid from the index only; the stored record itself stays.
     */
    static void clearMissingData(Context context, String kid) {
        SharedPreferences preferences = context.getSharedPreferences("sdk_dss", Context.MODE_PRIVATE);
        Set<String> keysSet = new HashSet<>(preferences.getStringSet(LIST_OF_USERS, new HashSet<>()));
        if (keysSet.contains(kid)) {
            keysSet.remove(kid);
            preferences.edit().putStringSet(LIST_OF_USERS, keysSet).apply();
        }
    }

    @Override
    public String getServiceUrl() {
        String serviceUrl = super.getServiceUrl();
        // Adds a missing trailing slash, like KInitSession.
        return serviceUrl.endsWith("/") ? serviceUrl : serviceUrl + "/";
    }

    boolean isExpired() {
        // notAfter is compared in seconds since the epoch; the key counts as expired only once it
        // is strictly earlier than now.
        long current = Calendar.getInstance().getTimeInMillis() / 1000;
        return this.notAfter < current;
    }

}
