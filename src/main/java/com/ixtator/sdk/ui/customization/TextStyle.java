package com.ixtator.sdk.ui.customization;

/**
 * Text colour, size in sp and font, an asset path or null for the default typeface.
 */
public class TextStyle {
    private String color;
    private float size;
    private String font;

    public TextStyle() {
        this("#212121", 16, null);
    }

    public TextStyle(String color, float size, String font) {
        this.color = color;
        this.size = size;
        this.font = font;
    }

    public String getColor() {
        return color;
    }

    public float getSize() {
        return size;
    }

    public String getFont() {
        return font;
    }
}
