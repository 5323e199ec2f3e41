/*
 * Lists one bullet line per failing SafetyManager check below a fixed message and records the
 * user's choice. showSecurityWarningDialog puts the manager and callback in static fields before
 * showing the fragment, and onCreateDialog reads them, so the dialog only works when opened
 * through that method.
 */
package com.ixtator.sdk.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.ixtator.sdk.R;
import com.ixtator.sdk.interfaces.SimpleCallback;
import com.ixtator.sdk.utils.SafetyManager;

/**
 * Names the device's safety problems and asks whether to go on. Continue records the
 * confirmation and calls onOperationSuccessful; Refuse records the block and calls
 * onOperationFailed with code 220.
 */
public class SecurityWarningView extends DialogFragment {
    /**
     * Static because the framework builds the fragment itself; a later showSecurityWarningDialog
     * call replaces both, and a dialog recreated by the framework reads whatever they hold then.
     */
    private static SafetyManager sSafetyManager;
    private static SimpleCallback sCallback;

    public static void showSecurityWarningDialog(FragmentManager fragmentManager, SafetyManager safetyManager, SimpleCallback callback) {
        sSafetyManager = safetyManager;
        sCallback = callback;
        SecurityWarningView view = new SecurityWarningView();
        // Not cancelable, so back and outside touches do nothing and the dialog closes only
        // through one of its two buttons.
        view.setCancelable(false);
        view.show(fragmentManager, "SecurityWarningView");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        StringBuilder message = new StringBuilder(getString(R.string.sdk_security_warning_message));
        // Rooting and overlay apps are flagged when present, lock screen and protection app when
        // absent; with none flagged only the base message shows.
        if (sSafetyManager.isRooted()) {
            message.append("\n- ").append(getString(R.string.sdk_security_warning_rooted));
        }
        if (!sSafetyManager.hasLockScreen()) {
            message.append("\n- ").append(getString(R.string.sdk_security_warning_no_lock_screen));
        }
        if (sSafetyManager.hasOverlayApps()) {
            message.append("\n- ").append(getString(R.string.sdk_security_warning_overlay_apps));
        }
        if (!sSafetyManager.hasProtectionApp()) {
            message.append("\n- ").append(getString(R.string.sdk_security_warning_no_protection_app));
        }
        String refused = getString(R.string.NOT_SAFE_USAGE_CANCELLED_BY_USER);
        // Copied to locals so the button lambdas keep the values seen at creation even if the
        // statics are replaced before a tap.
        SafetyManager safetyManager = sSafetyManager;
        SimpleCallback callback = sCallback;
        // The answer is saved with the current checks: going on is not asked again until they
        // change, and refusing blocks the SDK at the next initDSS.
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.sdk_security_warning_title)
                .setMessage(message.toString())
                .setPositiveButton(R.string.sdk_security_warning_continue, (dialog, which) -> {
                    safetyManager.setConfirmedUnsafe(true);
                    // Clearing the block flag here undoes an earlier refusal; the state is saved
                    // before the callback runs.
                    safetyManager.setIsBlockedFlag(false);
                    safetyManager.saveCurrentState(requireContext());
                    callback.onOperationSuccessful();
                })
                .setNegativeButton(R.string.sdk_security_warning_refuse, (dialog, which) -> {
                    safetyManager.setIsBlockedFlag(true);
                    safetyManager.saveCurrentState(requireContext());
                    callback.onOperationFailed(220, refused, null);
                })
                .create();
    }
}
