/*
 * Screen that asks for a key password, checks it against the given Keys and reports the outcome
 * through a PasswordCallback. showPasswordEnterView stores the Keys and callback in static fields
 * before starting the activity. onCreate and the click handler read those fields, so they must be
 * set before the activity is created. Each wrong password is registered on the Keys and the hint
 * shows the attempts left. Once the Keys report blocked, no password is checked. Pressing back
 * cancels the operation.
 */
package com.ixtator.sdk.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.ixtator.sdk.R;
import com.ixtator.sdk.auth.keysUtils.Keys;
import com.ixtator.sdk.auth.keysUtils.Session;
import com.ixtator.sdk.interfaces.PasswordCallback;
import com.ixtator.sdk.ui.components.SdkButtonConfirm;
import com.ixtator.sdk.ui.components.SdkButtonFooter;
import com.ixtator.sdk.ui.components.SdkTextInput;
import com.ixtator.sdk.ui.customization.Customization;
import com.ixtator.sdk.ui.customization.DialogString;
import com.ixtator.sdk.ui.utils.CustomizationUtils;

public class PasswordEnterView extends AppCompatActivity {
    /**
     * Static and shared by every instance: a second show call replaces the callback and keys for
     * any screen already open.
     */
    private static PasswordCallback sPasswordCallback;
    private static Keys sKeys;

    private SdkButtonConfirm mButtonConfirm;
    private SdkTextInput mPasswordInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The header background colour is applied to both the action bar and the navigation bar.
        this.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(CustomizationUtils.parseColor(Customization.getCustomization(this).getHeader().getBackgroundColor())));
        this.getWindow().setNavigationBarColor(CustomizationUtils.parseColor(Customization.getCustomization(this).getHeader().getBackgroundColor()));
        setContentView(R.layout.ac_sdk_enter_password_dialog);

        SdkButtonFooter sdkButtonFooter = findViewById(R.id.ac_sdk_enter_password_dialog_footer);
        mButtonConfirm = sdkButtonFooter.getButtonConfirm();
        LinearLayout editContainer = findViewById(R.id.ac_sdk_enter_password_dialog_edit_container);

        mPasswordInput = new SdkTextInput(this);
        // The hint is built with "%s: %s", giving the attempts label followed by the remaining
        // count, such as "label: 3".
        mPasswordInput.setHint(String.format("%s: %s", Customization.getCustomization(this).getDialogString().getNumberOfAttempts(), sKeys.getRemainsAttemptCount()));
        editContainer.addView(mPasswordInput);
        ActionBar actionBar = getSupportActionBar();
        TextView titlePassword = new TextView(getApplicationContext());
        titlePassword.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        CustomizationUtils.setTextViewCustomizationNormal(this, titlePassword, Customization.getCustomization(this).getHeader().getTitle());
        titlePassword.setText(Customization.getCustomization(this).getDialogString().getPasswordHeader());

        // Setting only DISPLAY_SHOW_CUSTOM hides the default title, so only the custom TextView is
        // shown.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        actionBar.setCustomView(titlePassword);
        CustomizationUtils.setBodyPersonalization(this, findViewById(R.id.ac_sdk_enter_password_dialog_vg_main));
        initUi(this);
        initActions(this);
    }

    private void initActions(final Context context) {
        final DialogString dialogString = Customization.getCustomization(context).getDialogString();
        mButtonConfirm.setOnClickListener(view -> {
            String password = mPasswordInput.getText().toString();
            // The empty and blocked tests come before checkPassword, so a password is checked only
            // when it is non-empty and the keys are not blocked. On success the callback gets the
            // password and null, then the screen closes.
            if (!password.equals("") && !sKeys.isBlocked() && Session.checkPassword(context, sKeys, password)) {
                sPasswordCallback.onPasswordEntered(password, null);
                PasswordEnterView.this.finish();
            } else if (!password.equals("") && !sKeys.isBlocked()) {
                mPasswordInput.setErrorText(dialogString.getIncorrectPassword());
                // The failure is registered after the incorrect-password message is shown. If this
                // registration blocks the keys, that message is replaced by the attempts-exceeded
                // one and the hint is cleared.
                sKeys.registerError(context);
                if (sKeys.isBlocked()) {
                    mPasswordInput.setErrorText(dialogString.getNumberOfAttemptsExceeded());
                    mPasswordInput.setHint(null);
                } else {
                    mPasswordInput.setHint(String.format("%s: %s", Customization.getCustomization(context).getDialogString().getNumberOfAttempts(), sKeys.getRemainsAttemptCount()));
                }
            } else if (!password.equals("") & sKeys.isBlocked()) {
                mPasswordInput.setHint(null);
                mPasswordInput.setErrorText(dialogString.getNumberOfAttemptsExceeded());
            } else {
                // Empty input always ends here, whether or not the keys are blocked.
                mPasswordInput.setErrorText(dialogString.getPasswordEmpty());
            }

        });
    }

    @Override
    public void onBackPressed() {
        // The callback is told before the screen closes; otherwise the caller would get no result
        // when the user goes back.
        sPasswordCallback.onOperationCancelled();
        this.finish();
    }

    private void initUi(final Context context) {
        final DialogString dialogString = Customization.getCustomization(context).getDialogString();
        String[] items = context.getResources().getStringArray(R.array.passwordConfirm);
        byte textIndex = Customization.getCustomization(context).getViewButtonTextIndex().getPassword();
        // An out-of-range index falls back to the first label: with three labels, an index of 5
        // uses items[0].
        if (textIndex >= items.length || textIndex < 0) {
            textIndex = 0;
        }
        mButtonConfirm.setText(items[textIndex]);
        mPasswordInput.setTitle(dialogString.getPasswordTitle());
        mPasswordInput.setPlaceholder(dialogString.getPasswordPlaceholder());
    }

    public static void showPasswordEnterView(Context context, Keys keys, PasswordCallback passwordCallback) {
        sPasswordCallback = passwordCallback;
        sKeys = keys;
        Intent intent = new Intent(context, PasswordEnterView.class);
        // NEW_TASK lets a non-Activity context, such as the application context, start this
        // screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
