package com.ixtator.sdk.utils;

public class Constants {

    public enum KeyType {
        AUTH_KEY,
        CONFIRM_KEY
    }

    /**
     * Stored in the key's JSON by constant name, so the names must not change.
     */
    public enum KeyProtectionType {
        NO_PROTECTION,
        PASSWORD,
        BIOMETRIC
    }

    /**
     * Results of CryptoProDss.init.
     */
    public enum CSPInitCode {
        initOk,
        initCspNotInitialized,
        initCertNotInstalled,
        initDeviceRooted,
        initLockScreenNotInstalled,
        initDeviceHasSpyPrograms,
        initDeviceDoesNotHaveKaspersky
    }
}
