/*
 * Stacks a title, a masked text field, an error line and a hint line in that order, the last two
 * starting hidden. getText hands out the field's live Editable, so callers read or clear the typed
 * password through it.
 */
package com.ixtator.sdk.ui.components;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A titled password field with an error line and a hint line below it. A null text hides its line.
 */
public class SdkTextInput extends LinearLayout {
    private final TextView mTitle;
    private final EditText mEditText;
    private final TextView mError;
    private final TextView mHint;

    public SdkTextInput(Context context) {
        super(context);
        setOrientation(VERTICAL);
        mTitle = new TextView(context);
        mEditText = new EditText(context);
        // The password variation only applies together with TYPE_CLASS_TEXT and makes the field
        // mask its characters.
        mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mError = new TextView(context);
        mError.setTextColor(Color.parseColor("#D32F2F"));
        mHint = new TextView(context);
        addView(mTitle);
        addView(mEditText);
        addView(mError);
        addView(mHint);
        setLine(mError, null);
        setLine(mHint, null);
    }

    public Editable getText() {
        return mEditText.getText();
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public void setPlaceholder(String placeholder) {
        mEditText.setHint(placeholder);
    }

    public void setErrorText(String errorText) {
        setLine(mError, errorText);
    }

    public void setHint(String hint) {
        setLine(mHint, hint);
    }

    /**
     * GONE rather than INVISIBLE, so a hidden line takes no room; only null hides it, and an empty
     * string still leaves a visible empty line.
     */
    private static void setLine(TextView line, String text) {
        line.setText(text);
        line.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }
}
