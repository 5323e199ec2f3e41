/*
 * Keeps one process-wide Customization in a volatile static field that both entry points share.
 * getCustomization builds an instance holding only the field defaults when none is set; fromJson
 * swaps in a Gson-parsed one that later getCustomization calls return. The nested classes group
 * settings by screen area and are reached only through these getters.
 */
package com.ixtator.sdk.ui.customization;

import android.content.Context;

import com.google.gson.Gson;

/**
 * Colours, texts and label indexes of the SDK screens. The defaults below apply until fromJson
 * installs a parsed customization; keys missing from the JSON keep their defaults.
 */
public class Customization {
    private static volatile Customization sCurrent;

    /**
     * Initialized here so an instance built without a JSON section still returns an object from
     * each getter instead of null.
     */
    private Body body = new Body();
    private Header header = new Header();
    private DialogString dialogString = new DialogString();
    private ViewButtonTextIndex viewButtonTextIndex = new ViewButtonTextIndex();

    /**
     * The context is not read; the instance made here carries only field defaults.
     */
    public static Customization getCustomization(Context context) {
        if (sCurrent == null) {
            sCurrent = new Customization();
        }
        return sCurrent;
    }

    /**
     * Parses the JSON and makes the result the current customization.
     */
    public static Customization fromJson(String json) {
        // Gson returns null for a null or empty string, which then becomes current, so the next
        // getCustomization call starts over with defaults; malformed JSON throws before sCurrent
        // is touched.
        Customization customization = new Gson().fromJson(json, Customization.class);
        sCurrent = customization;
        return customization;
    }

    public Body getBody() {
        return body;
    }

    public Header getHeader() {
        return header;
    }

    public DialogString getDialogString() {
        return dialogString;
    }

    public ViewButtonTextIndex getViewButtonTextIndex() {
        return viewButtonTextIndex;
    }

    public static class Body {
        private String backgroundColor = "#FFFFFF";
        private QrReader qrReader = new QrReader();
        private SignCell signCell = new SignCell();

        public String getBackgroundColor() {
            return backgroundColor;
        }

        public QrReader getQrReader() {
            return qrReader;
        }

        public SignCell getSignCell() {
            return signCell;
        }
    }

    public static class SignCell {
        private SubMenu subMenu = new SubMenu();
        /**
         * Default popup menu text is 16 sp, and the null font means the default typeface.
         */
        private TextStyle subMenuText = new TextStyle("#212121", 16, null);

        public SubMenu getSubMenu() {
            return subMenu;
        }

        public TextStyle getSubMenuText() {
            return subMenuText;
        }
    }

    public static class Header {
        private String backgroundColor = "#3F51B5";
        private TextStyle title = new TextStyle("#FFFFFF", 20, null);

        public String getBackgroundColor() {
            return backgroundColor;
        }

        public TextStyle getTitle() {
            return title;
        }
    }

    /**
     * Indexes into the label string arrays (passwordConfirm, signMt..., signMo...).
     */
    public static class ViewButtonTextIndex {
        /**
         * Each index defaults to 0, picking the first entry of its label array.
         */
        private byte password = 0;
        private byte signMT = 0;
        private byte signMO = 0;

        public byte getPassword() {
            return password;
        }

        public byte getSignMT() {
            return signMT;
        }

        public byte getSignMO() {
            return signMO;
        }
    }
}
