package com.ixtator.sdk.provider;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

/**
 * Holds the one trust store that TLS uses. It starts empty, and the certificates from the
 * assets are added to it.
 */
public class KeyStoreProvider {
    private static volatile KeyStoreProvider instance;
    private KeyStore keyStore;

    private KeyStoreProvider() {
    }

    public static KeyStoreProvider getInstance() {
        KeyStoreProvider localInstance = instance;
        if (localInstance == null) {
            synchronized (KeyStoreProvider.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new KeyStoreProvider();
                }
            }
        }
        return localInstance;
    }

    public synchronized KeyStore getKeyStore() throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
        if (keyStore == null) {
            KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
            store.load(null, null);
            keyStore = store;
        }
        return keyStore;
    }

    /**
     * cert is an X.509 certificate as PEM text or as base64 of its DER bytes.
     */
    public void addCertificate(String alias, String cert) throws CertificateException, KeyStoreException, NoSuchAlgorithmException, IOException {
        byte[] data = cert.contains("-----BEGIN") ? cert.getBytes(StandardCharsets.US_ASCII) : Base64.decode(cert, Base64.DEFAULT);
        getKeyStore().setCertificateEntry(alias, CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(data)));
    }
}
