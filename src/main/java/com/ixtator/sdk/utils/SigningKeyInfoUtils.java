/*
 * Stores every SigningKeyInfo as one Gson-serialized list under "signingKeys" in the "sdk_dss"
 * preferences. Each change reads the whole list, edits it and writes it back. Every public method
 * locks the class, so two changes cannot interleave and lose each other's entries; the nested read
 * inside each change reenters the same lock.
 */
package com.ixtator.sdk.utils;

import android.content.Context;

import com.ixtator.sdk.sign.SigningKeyInfo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Keeps the SigningKeyInfo entries as one JSON list in the "sdk_dss" preferences.
 */
public class SigningKeyInfoUtils {
    private static final String SIGNING_KEYS = "signingKeys";

    public static synchronized List<SigningKeyInfo> getSigningKeyInfoList(Context context) {
        String json = context.getSharedPreferences("sdk_dss", Context.MODE_PRIVATE).getString(SIGNING_KEYS, null);
        // The TypeToken keeps the element type that erasure would drop. Nothing stored, or stored
        // JSON null, gives a new empty list that callers may add to.
        List<SigningKeyInfo> list = json == null ? null : new Gson().fromJson(json, new TypeToken<List<SigningKeyInfo>>() {}.getType());
        return list != null ? list : new ArrayList<>();
    }

    public static synchronized void addSigningKeyInfo(Context context, SigningKeyInfo signingKeyInfo) {
        List<SigningKeyInfo> list = getSigningKeyInfoList(context);
        list.add(signingKeyInfo);
        save(context, list);
    }

    /**
     * Replaces the entries with the same kid and rid.
     */
    public static synchronized void updateSigningKeyInfo(Context context, SigningKeyInfo signingKeyInfo) {
        List<SigningKeyInfo> list = getSigningKeyInfoList(context);
        for (int i = 0; i < list.size(); i++) {
            SigningKeyInfo item = list.get(i);
            // Every match is replaced, not just the first; with no match, the list is saved
            // unchanged.
            if (item.getRid() == signingKeyInfo.getRid() && Objects.equals(item.getKid(), signingKeyInfo.getKid())) {
                list.set(i, signingKeyInfo);
            }
        }
        save(context, list);
    }

    public static synchronized void removeSigningKeyInfo(Context context, String containerName) {
        List<SigningKeyInfo> list = getSigningKeyInfoList(context);
        // Entries without provider info are always kept.
        list.removeIf(item -> item.getProviderInfo() != null && containerName.equals(item.getProviderInfo().getContainerName()));
        save(context, list);
    }

    private static void save(Context context, List<SigningKeyInfo> list) {
        context.getSharedPreferences("sdk_dss", Context.MODE_PRIVATE).edit().putString(SIGNING_KEYS, new Gson().toJson(list)).apply();
    }
}
