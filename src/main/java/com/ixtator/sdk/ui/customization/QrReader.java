package com.ixtator.sdk.ui.customization;

/**
 * Look of the QR scanner screen. galleryIcon is a base64 image, or null for the bundled icon.
 */
public class QrReader {
    private TextStyle description = new TextStyle("#FFFFFF", 16, null);
    private String galleryIcon = null;
    private String imageTintColor = "#FFFFFF";

    public TextStyle getDescription() {
        return description;
    }

    public String getGalleryIcon() {
        return galleryIcon;
    }

    public String getImageTintColor() {
        return imageTintColor;
    }
}
