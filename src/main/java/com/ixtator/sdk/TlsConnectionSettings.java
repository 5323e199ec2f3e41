/*
 * Builds a GOST TLS client setup from a key store and hands its parts to OkHttp. The constructor
 * first creates a GostX509 trust manager factory from the JTLS provider and initializes it with
 * the key store, then creates a GostTLS SSLContext that uses those trust managers; this order
 * matters because the context needs the factory. Connection reads the socket factory, the first
 * trust manager and a connection spec.
 */
package com.ixtator.sdk;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.ConnectionSpec;
import okhttp3.TlsVersion;

public class TlsConnectionSettings {
    private SSLContext sslContext;
    private TrustManagerFactory trustManagerFactory;

    public TlsConnectionSettings(KeyStore keyStore) throws NoSuchAlgorithmException,
            KeyStoreException, NoSuchProviderException, KeyManagementException {
        setTrustManagerFactory(keyStore);
        setSslContext();
    }

    SSLSocketFactory getSocketFactory() {
        return sslContext.getSocketFactory();
    }

    X509TrustManager getTrustedManager() {
        // OkHttp needs this X509TrustManager alongside the socket factory; only the factory's
        // first trust manager is returned.
        return (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
    }

    /**
     * Starts from MODERN_TLS but replaces its versions and cipher suites; a new spec is built on
     * every call.
     */
    ConnectionSpec getSpec() {
        return new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                .tlsVersions(TlsVersion.TLS_1_2, TlsVersion.TLS_1_1, TlsVersion.TLS_1_0)
                .cipherSuites("TLS_GOSTR341112_256_WITH_KUZNYECHIK_CTR_OMAC",
                        "TLS_GOSTR341112_256_WITH_MAGMA_CTR_OMAC", "TLS_CIPHER_2012",
                        "TLS_CIPHER_2001")
                .build();
    }

    private void setTrustManagerFactory(KeyStore keyStore) throws KeyStoreException,
            NoSuchProviderException, NoSuchAlgorithmException {
        trustManagerFactory = TrustManagerFactory.getInstance(
                "GostX509", "JTLS");
        trustManagerFactory.init(keyStore);
    }

    private void setSslContext() throws NoSuchProviderException, KeyManagementException,
            NoSuchAlgorithmException {
        sslContext = SSLContext.getInstance(
                "GostTLS", "JTLS");
        // Null key managers mean no client certificate is presented; null randomness leaves the
        // provider's default source.
        sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
    }
}
