package com.ixtator.sdk.ui;

import android.app.AlertDialog;
import android.content.Context;

import com.ixtator.sdk.R;
import com.ixtator.sdk.interfaces.ModalViewCallback;

/**
 * Yes/no dialog asking the user to confirm declining an operation.
 */
public class ModalView {

    /**
     * Yes calls onConfirm; no, back and a touch outside call onCancel.
     */
    public static void showConfirmCancellationDialog(Context context, ModalViewCallback callback) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.sdk_decline_title)
                .setMessage(R.string.sdk_decline_message)
                .setPositiveButton(R.string.sdk_yes, (dialog, which) -> callback.onConfirm())
                .setNegativeButton(R.string.sdk_no, (dialog, which) -> callback.onCancel())
                .setOnCancelListener(dialog -> callback.onCancel())
                .show();
    }
}
