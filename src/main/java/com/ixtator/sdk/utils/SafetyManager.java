/*
 * Runs four device checks and packs their failures into a bit mask, which isFlagsChanged compares
 * with the mask last saved. The setters change only the fields; saveCurrentState writes them,
 * together with a freshly computed mask, to "sdk_dss". Build with loadState, or call
 * loadPreviousState, before isFlagsChanged. Otherwise the saved mask is 0 and any failing check
 * counts as a change.
 */
package com.ixtator.sdk.utils;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.util.HashMap;

/**
 * Checks the device (root, lock screen, overlay apps, protection app) and keeps, in the "sdk_dss"
 * preferences, the check results last saved, whether the user accepted an unsafe device, and
 * whether the SDK is blocked.
 */
public class SafetyManager {
    private static final String PREF_FLAGS = "safetyFlags";
    private static final String PREF_CONFIRMED = "safetyConfirmedUnsafe";
    private static final String PREF_BLOCKED = "safetyBlocked";
    private static final String PROTECTION_APP_PACKAGE = "com.kaspersky.kes";
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su",
            "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su", "/su/bin/su"};

    private final Context mContext;
    private int mSavedFlags;
    private boolean mConfirmedUnsafe;
    private boolean mIsBlocked;

    /**
     * With loadState the saved state is read at once, as init needs it for isFlagsChanged.
     * urlsMap is not used by the checks.
     */
    public SafetyManager(Context context, boolean loadState, HashMap<String, String[]> urlsMap) {
        // Only the application context is kept, so the manager does not hold a passed Activity
        // alive.
        mContext = context.getApplicationContext();
        if (loadState) {
            loadPreviousState(context);
        }
    }

    public void loadPreviousState(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("sdk_dss", Context.MODE_PRIVATE);
        // Missing keys read as 0 and false, so on a first run an unsafe device shows as changed.
        mSavedFlags = preferences.getInt(PREF_FLAGS, 0);
        mConfirmedUnsafe = preferences.getBoolean(PREF_CONFIRMED, false);
        mIsBlocked = preferences.getBoolean(PREF_BLOCKED, false);
    }

    public void saveCurrentState(Context context) {
        // The mask is recomputed at save time rather than taken from an earlier check. apply
        // writes asynchronously, but later reads see the values at once.
        mSavedFlags = currentFlags();
        context.getSharedPreferences("sdk_dss", Context.MODE_PRIVATE).edit()
                .putInt(PREF_FLAGS, mSavedFlags)
                .putBoolean(PREF_CONFIRMED, mConfirmedUnsafe)
                .putBoolean(PREF_BLOCKED, mIsBlocked)
                .apply();
    }

    public boolean getIsBlockedFlag() {
        return mIsBlocked;
    }

    public void setIsBlockedFlag(boolean isBlocked) {
        mIsBlocked = isBlocked;
    }

    public boolean isConfirmedUnsafe() {
        return mConfirmedUnsafe;
    }

    public void setConfirmedUnsafe(boolean confirmedUnsafe) {
        mConfirmedUnsafe = confirmedUnsafe;
    }

    public boolean isSafe() {
        return currentFlags() == 0;
    }

    public boolean isFlagsChanged() {
        return currentFlags() != mSavedFlags;
    }

    // One bit per failed check: root, no lock screen, overlay apps, no protection app.
    private int currentFlags() {
        // Example: a rooted device with a lock screen, no overlay apps and no protection app gives
        // 1 | 0 | 0 | 8 = 9. Only 0 means every check passed, which is what isSafe tests.
        return (isRooted() ? 1 : 0) | (hasLockScreen() ? 0 : 2) | (hasOverlayApps() ? 4 : 0) | (hasProtectionApp() ? 0 : 8);
    }

    public boolean isRooted() {
        // Builds signed with test keys carry "test-keys" in their tags, a sign of a custom system
        // image.
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        // Otherwise root shows as an su binary at any of these paths; the first one found ends the
        // search.
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasLockScreen() {
        KeyguardManager keyguardManager = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
        // A missing keyguard service counts as no lock screen.
        return keyguardManager != null && keyguardManager.isDeviceSecure();
    }

    /**
     * True when an installed non-system app other than this one has been granted
     * SYSTEM_ALERT_WINDOW.
     */
    public boolean hasOverlayApps() {
        for (PackageInfo info : mContext.getPackageManager().getInstalledPackages(PackageManager.GET_PERMISSIONS)) {
            if (info.requestedPermissions == null || info.packageName.equals(mContext.getPackageName())
                    || (info.applicationInfo != null && (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)) {
                continue;
            }
            for (int i = 0; i < info.requestedPermissions.length; i++) {
                // requestedPermissionsFlags runs parallel to requestedPermissions, so the same
                // index gives that permission's grant state. Requesting the permission without the
                // grant does not count.
                if (Manifest.permission.SYSTEM_ALERT_WINDOW.equals(info.requestedPermissions[i])
                        && (info.requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasProtectionApp() {
        try {
            // Only presence matters: the lookup throws NameNotFoundException when the package is
            // not installed.
            mContext.getPackageManager().getPackageInfo(PROTECTION_APP_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
