/*
 * Checks that ModalView's cancellation dialog shows the expected question, and that its positive
 * button calls onConfirm and its negative button calls onCancel. Each callback appends a word to a
 * shared StringBuilder, so the final string shows which callbacks ran and in what order.
 */
package com.ixtator.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.ixtator.sdk.interfaces.ModalViewCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ModalViewTest {
    /**
     * JUnit 4 makes a new test instance for each test method, so this starts empty in each test
     * and collects the answers from both calls to answer.
     */
    private final StringBuilder answers = new StringBuilder();
    private final ModalViewCallback callback = new ModalViewCallback() {
        @Override public void onConfirm() { answers.append("confirm "); }
        @Override public void onCancel() { answers.append("cancel "); }
    };

    private void answer(Activity activity, int button) {
        ModalView.showConfirmCancellationDialog(activity, callback);
        // This is the dialog most recently shown, which is the one opened on the line above, so
        // each call checks its own dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Decline the documents of this operation?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        // Runs the tasks queued on the main looper, so a callback that is posted rather than
        // called directly has run before the next dialog opens or the result is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void yesConfirmsAndNoCancels() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        answer(activity, DialogInterface.BUTTON_POSITIVE);
        answer(activity, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("confirm cancel ", answers.toString());
    }
}
