package com.ixtator.sdk.provider;

import androidx.fragment.app.FragmentActivity;

import java.security.Security;

import ru.CryptoPro.JCSP.JCSP;

/**
 * Registers the crypto library's JCA providers: "JCSP" (key stores and key pairs) and "JTLS"
 * (GOST trust manager and TLS context).
 */
public class CspProvider {
    private static volatile CspProvider instance;

    private CspProvider() {
    }

    public static CspProvider getInstance() {
        CspProvider localInstance = instance;
        if (localInstance == null) {
            synchronized (CspProvider.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new CspProvider();
                }
            }
        }
        return localInstance;
    }

    /**
     * Adds each provider that is not registered yet; true when both are registered afterwards.
     */
    public boolean initProviders(FragmentActivity activity) {
        if (Security.getProvider("JCSP") == null) {
            Security.addProvider(new JCSP());
        }
        if (Security.getProvider("JTLS") == null) {
            Security.addProvider(new ru.CryptoPro.ssl.Provider());
        }
        return Security.getProvider("JCSP") != null && Security.getProvider("JTLS") != null;
    }
}
