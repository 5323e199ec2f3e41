/*
 * Vertical LinearLayout that creates its own SdkButtonConfirm and adds it at full width and
 * wrapped height; callers reach the button through getButtonConfirm to set text and clicks.
 */
package com.ixtator.sdk.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Footer of a screen holding its confirm button.
 */
public class SdkButtonFooter extends LinearLayout {
    private final SdkButtonConfirm mButtonConfirm;

    /**
     * Children declared in XML are added after this constructor, so they sit below the button.
     */
    public SdkButtonFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mButtonConfirm = new SdkButtonConfirm(context);
        addView(mButtonConfirm, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public SdkButtonConfirm getButtonConfirm() {
        return mButtonConfirm;
    }
}
