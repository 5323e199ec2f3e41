/*
 * Stand-in for the crypto-provider library's CSPConfig (the library can't be had here).
 * Only what the SDK calls: INSTANCE.getCSPProviderInfo().getLicense().
 */
package ru.CryptoPro.JCSP;

import ru.cprocsp.ACSP.tools.license.ACSPLicense;

public final class CSPConfig {
    public static final CSPConfig INSTANCE = new CSPConfig();

    private final ProviderInfo providerInfo = new ProviderInfo();

    private CSPConfig() {
    }

    public ProviderInfo getCSPProviderInfo() {
        return providerInfo;
    }

    public static final class ProviderInfo {
        private final ACSPLicense license = new ACSPLicense();

        public Object getLicense() {
            return license;
        }
    }
}
