package com.ixtator.sdk.utils;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;

public class KeyUtils {
    private static final String DEFAULT_ALIAS = "userKey";
    private static final String KEY_ALGORITHM = "GOST3410_2012_256";

    /**
     * Generates a key pair with the JCSP provider and keeps its private key in the JCSP
     * container HDIMAGE\<alias> under the password, where alias is userHash, or "userKey" when it is null.
     * An existing entry is replaced when revokeAndAdd is set; otherwise an Exception is thrown.
     */
    public static void generateKeyPair(String password, String userHash, boolean revokeAndAdd) throws Exception {
        String alias = userHash != null ? userHash : DEFAULT_ALIAS;
        KeyStore keyStore = KeyStore.getInstance("HDIMAGE\\" + alias, "JCSP");
        // The container is opened with the password that keeps its key.
        keyStore.load(null, password.toCharArray());
        if (keyStore.containsAlias(alias)) {
            if (!revokeAndAdd) {
                throw new Exception("Key " + alias + " already exists");
            }
            keyStore.deleteEntry(alias);
        }
        KeyPair keyPair = KeyPairGenerator.getInstance(KEY_ALGORITHM, "JCSP").generateKeyPair();
        // Kept as PKCS#8 bytes: a private key given as a Key needs a certificate chain, and the
        // pair has no certificate yet.
        keyStore.setKeyEntry(alias, keyPair.getPrivate().getEncoded(), null);
    }
}
