/*
 * Groups the document popup menu's shadow, border and background defaults; Customization reaches
 * it through Body, then SignCell, and Gson maps JSON keys to these field names.
 */
package com.ixtator.sdk.ui.customization;

/**
 * Look of the document popup menu. Widths and radius are in pixels.
 */
public class SubMenu {
    private ShadowStyle shadowStyle = new ShadowStyle();
    private BorderStyle borderStyle = new BorderStyle();
    private String backgroundColor = "#FFFFFF";

    public ShadowStyle getShadowStyle() {
        return shadowStyle;
    }

    public BorderStyle getBorderStyle() {
        return borderStyle;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public static class ShadowStyle {
        /**
         * Eight hex digits read as #AARRGGBB, so the first pair is alpha: 0x33 is 51 of 255, a 20
         * percent opaque black.
         */
        private String color = "#33000000";
        private int width = 4;

        public String getColor() {
            return color;
        }

        public int getWidth() {
            return width;
        }
    }

    public static class BorderStyle {
        private String color = "#BDBDBD";
        private int width = 1;
        private int radius = 8;

        public String getColor() {
            return color;
        }

        public int getWidth() {
            return width;
        }

        public int getRadius() {
            return radius;
        }
    }
}
