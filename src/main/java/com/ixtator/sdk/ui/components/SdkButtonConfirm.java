package com.ixtator.sdk.ui.components;

import android.content.Context;
import android.widget.Button;

/**
 * The confirm button of the SDK screens.
 */
public class SdkButtonConfirm extends Button {

    public SdkButtonConfirm(Context context) {
        super(context);
    }
}
