/*
 * Default texts for the QR scanner and password screens, exposed only through getters.
 * Customization holds one instance as dialogString, and Gson fills it by field name, so JSON keys
 * must match these names exactly.
 */
package com.ixtator.sdk.ui.customization;

/**
 * Texts shown on the SDK screens.
 */
public class DialogString {
    /**
     * The first two texts serve the QR scanner screen; the others belong to password entry and its
     * attempt counter.
     */
    private String qrDescription = "Point the camera at the QR code";
    private String incorrectQRCode = "This QR code is not supported";
    private String numberOfAttempts = "Attempts left";
    private String passwordHeader = "Password";
    private String incorrectPassword = "Incorrect password";
    private String numberOfAttemptsExceeded = "No attempts left: the keys are blocked";
    private String passwordEmpty = "Enter the password";
    private String passwordTitle = "Key password";
    private String passwordPlaceholder = "Password";

    public String getQrDescription() {
        return qrDescription;
    }

    public String getIncorrectQRCode() {
        return incorrectQRCode;
    }

    public String getNumberOfAttempts() {
        return numberOfAttempts;
    }

    public String getPasswordHeader() {
        return passwordHeader;
    }

    public String getIncorrectPassword() {
        return incorrectPassword;
    }

    public String getNumberOfAttemptsExceeded() {
        return numberOfAttemptsExceeded;
    }

    public String getPasswordEmpty() {
        return passwordEmpty;
    }

    public String getPasswordTitle() {
        return passwordTitle;
    }

    public String getPasswordPlaceholder() {
        return passwordPlaceholder;
    }
}
