/*
 * Builds a focusable popup with two text buttons, raw and printable, styled from the sign-cell
 * sub-menu customization and labelled from string arrays picked by operation type, MT or else MO,
 * and the configured text index. Callers attach actions through the two setters, each of which
 * wraps the given listener so the popup dismisses itself after it runs.
 */
package com.ixtator.sdk.ui.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixtator.sdk.R;
import com.ixtator.sdk.ui.customization.Customization;
import com.ixtator.sdk.ui.customization.SubMenu;
import com.ixtator.sdk.ui.customization.TextStyle;
import com.ixtator.sdk.ui.operation.OperationView;
import com.ixtator.sdk.ui.utils.CustomizationUtils;

public class SdkPopupMenu extends PopupWindow {

    private TextView btnRaw;
    private TextView btnPrintable;
    /**
     * Always refers to this popup; the click wrappers below use it to dismiss the menu.
     */
    private SdkPopupMenu popupMenu = this;


    public SdkPopupMenu(Context context, OperationView.OperationType operationType) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the layout's own root attributes are used as the popup's
        // content.
        @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.pm_sdk_pdf_menu, null);

        popupMenu.setContentView(view);
        // A focusable popup takes key focus, so the back key closes it and the buttons can be
        // clicked.
        popupMenu.setFocusable(true);
        SubMenu subMenu = Customization.getCustomization(context).getBody().getSignCell().getSubMenu();
        // The background is layered from the sub-menu shadow, border and colour in that order.
        popupMenu.setBackgroundDrawable(CustomizationUtils.drawLayers(
                subMenu.getShadowStyle(), subMenu.getBorderStyle(), subMenu.getBackgroundColor()));
        TextStyle textStyleSubMenu = Customization.getCustomization(context).getBody().getSignCell().getSubMenuText();
        btnRaw = view.findViewById(R.id.pm_sdk_pdf_menu_raw);
        CustomizationUtils.setTextViewCustomizationNormal(context, btnRaw, textStyleSubMenu);
        btnRaw.setGravity(Gravity.CENTER_VERTICAL);
        String btnTextRaw;
        String btnTextPrintable;

        // The configured text index falls back to the first variant when out of range
        if (operationType == OperationView.OperationType.MT) {
            // One text index picks both labels but is range-checked against each array on its own,
            // so arrays of different lengths each fall back to entry 0 independently.
            String[] array = context.getResources().getStringArray(R.array.signMtSubMenuRaw);
            byte textIndex = Customization.getCustomization(context).getViewButtonTextIndex().getSignMT();
            btnTextRaw = array[(textIndex >= 0 && textIndex < array.length) ? textIndex : 0];

            array = context.getResources().getStringArray(R.array.signMtSubMenuPrintable);
            btnTextPrintable = array[(textIndex >= 0 && textIndex < array.length) ? textIndex : 0];
        } else {
            String[] array = context.getResources().getStringArray(R.array.signMoSubMenuRaw);
            byte textIndex = Customization.getCustomization(context).getViewButtonTextIndex().getSignMO();
            btnTextRaw = array[(textIndex >= 0 && textIndex < array.length) ? textIndex : 0];

            array = context.getResources().getStringArray(R.array.signMoSubMenuPrintable);
            btnTextPrintable = array[(textIndex >= 0 && textIndex < array.length) ? textIndex : 0];
        }
        btnRaw.setText(btnTextRaw);

        btnPrintable = view.findViewById(R.id.pm_sdk_pdf_menu_printable);
        btnPrintable.setText(btnTextPrintable);
        CustomizationUtils.setTextViewCustomizationNormal(context, btnPrintable, textStyleSubMenu);
        btnPrintable.setGravity(Gravity.CENTER_VERTICAL);
    }

    /**
     * Set only after construction; a second call replaces the first listener, and the menu closes
     * after the listener returns.
     */
    public void setOnRawClickListener(View.OnClickListener listener) {
        btnRaw.setOnClickListener(v -> {
            listener.onClick(v);
            popupMenu.dismiss();
        });
    }

    public void setOnPrintableClickListener(View.OnClickListener listener) {
        btnPrintable.setOnClickListener(v -> {
            listener.onClick(v);
            popupMenu.dismiss();
        });
    }

}
