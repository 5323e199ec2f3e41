/*
 * Turns customization values (colour strings, sizes, font asset paths, base64 images) into Android
 * view properties and drawables. Every colour goes through parseColor, so an unknown colour string
 * fails the whole call with IllegalArgumentException. Images and fonts fall back instead, to a
 * null bitmap or the default typeface. drawLayers builds a two-layer background from a submenu's
 * shadow and border styles.
 */
package com.ixtator.sdk.ui.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.Base64;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtator.sdk.ui.customization.Customization;
import com.ixtator.sdk.ui.customization.SubMenu;
import com.ixtator.sdk.ui.customization.TextStyle;

/**
 * Applies customization values to views.
 */
public class CustomizationUtils {

    /**
     * Throws IllegalArgumentException for an unknown colour.
     */
    public static int parseColor(String color) {
        return Color.parseColor(color);
    }

    /**
     * Decodes a base64 image; null when there is none or it cannot be decoded.
     */
    public static Bitmap getBitmap(Context context, String base64Image, BitmapFactory.Options options) {
        if (base64Image == null || base64Image.isEmpty()) {
            return null;
        }
        try {
            // Base64.decode throws IllegalArgumentException on malformed input, which is caught
            // below. decodeByteArray returns null rather than throwing when the bytes are not an
            // image, so both cases give null.
            byte[] bytes = Base64.decode(base64Image, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Applies colour, then size in scaled pixels (the one-argument setTextSize), then the font
     * asset if one is named. A bad colour throws before anything on the view is set.
     */
    public static void setTextViewCustomizationNormal(Context context, TextView textView, TextStyle textStyle) {
        textView.setTextColor(parseColor(textStyle.getColor()));
        textView.setTextSize(textStyle.getSize());
        if (textStyle.getFont() != null && !textStyle.getFont().isEmpty()) {
            // A missing font asset keeps the default typeface.
            try {
                textView.setTypeface(Typeface.createFromAsset(context.getAssets(), textStyle.getFont()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void setBodyPersonalization(Activity activity, RelativeLayout layout) {
        // The body background colour comes from the customization held for this activity.
        layout.setBackgroundColor(parseColor(Customization.getCustomization(activity).getBody().getBackgroundColor()));
    }

    /**
     * A shadow layer shifted by the shadow width under a filled, bordered layer.
     */
    public static Drawable drawLayers(SubMenu.ShadowStyle shadowStyle, SubMenu.BorderStyle borderStyle, String backgroundColor) {
        GradientDrawable shadow = new GradientDrawable();
        shadow.setColor(parseColor(shadowStyle.getColor()));
        shadow.setCornerRadius(borderStyle.getRadius());

        GradientDrawable background = new GradientDrawable();
        background.setColor(parseColor(backgroundColor));
        background.setStroke(borderStyle.getWidth(), parseColor(borderStyle.getColor()));
        background.setCornerRadius(borderStyle.getRadius());

        // Index 0 is drawn first, so the shadow lies beneath the background.
        LayerDrawable layers = new LayerDrawable(new Drawable[]{shadow, background});
        int offset = shadowStyle.getWidth();
        // With a shadow width of 4, the shadow is inset 4 px from the left and top and the
        // background 4 px from the right and bottom. That leaves 4 px of shadow showing along the
        // bottom and right edges.
        layers.setLayerInset(0, offset, offset, 0, 0);
        layers.setLayerInset(1, 0, 0, offset, offset);
        return layers;
    }
}
