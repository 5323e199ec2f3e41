/*
 * Stand-in for the crypto-provider library's JCA provider "JCSP" (the library can't be had here).
 * Key stores of type HDIMAGE\<name> for any name: each name's entries are kept in memory for the
 * process, in a PKCS12 key store. Key-pair generator GOST3410_2012_256: BouncyCastle
 * ECGOST3410-2012 keys, 256 bits, parameter set A (as KeyBlobs.gostKeyPair).
 */
package ru.CryptoPro.JCSP;

import stubs.jni.KeyBlobs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class JCSP extends Provider {
    private static final Map<String, KeyStore> STORES = new ConcurrentHashMap<>();

    public JCSP() {
        super("JCSP", "1.0", "Stand-in: HDIMAGE key stores, GOST R 34.10-2012 256 key pairs");
        put("KeyPairGenerator.GOST3410_2012_256", Gost256.class.getName());
    }

    /** Registers HDIMAGE\<name> on first request; later requests get the same Service. */
    @Override
    public synchronized Service getService(String type, String algorithm) {
        Service service = super.getService(type, algorithm);
        if (service == null && "KeyStore".equals(type) && algorithm.toUpperCase(Locale.ROOT).startsWith("HDIMAGE\\")) {
            putService(new StoreService(this, algorithm));
            service = super.getService(type, algorithm);
        }
        return service;
    }

    private static final class StoreService extends Service {
        StoreService(Provider provider, String name) {
            super(provider, "KeyStore", name, HdImageStore.class.getName(), null, null);
        }

        @Override
        public Object newInstance(Object constructorParameter) {
            return new HdImageStore(getAlgorithm());
        }
    }

    public static final class Gost256 extends KeyPairGeneratorSpi {
        private final KeyPairGenerator generator;

        public Gost256() throws GeneralSecurityException {
            generator = KeyPairGenerator.getInstance("ECGOST3410-2012", KeyBlobs.BC);
            generator.initialize(new ECGenParameterSpec("Tc26-Gost-3410-12-256-paramSetA"), KeyBlobs.RANDOM);
        }

        @Override
        public void initialize(int keysize, SecureRandom random) {
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            generator.initialize(params, random);
        }

        @Override
        public KeyPair generateKeyPair() {
            return generator.generateKeyPair();
        }
    }

    /** Every call goes to the PKCS12 store kept under this store's name. */
    public static final class HdImageStore extends KeyStoreSpi {
        private final String name;
        private KeyStore store;

        HdImageStore(String name) {
            this.name = name;
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException,
                CertificateException {
            KeyStore kept = STORES.get(name);
            if (kept == null || stream != null) {
                try {
                    kept = KeyStore.getInstance("PKCS12");
                } catch (KeyStoreException e) {
                    throw new IOException(e);
                }
                kept.load(stream, password);
                STORES.put(name, kept);
            }
            store = kept;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) throws IOException, NoSuchAlgorithmException,
                CertificateException {
            try {
                store.store(stream, password);
            } catch (KeyStoreException e) {
                throw new IOException(e);
            }
        }

        @Override
        public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
            try {
                return store.getKey(alias, password);
            } catch (KeyStoreException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) { return call(() -> store.getCertificateChain(alias)); }
        @Override
        public Certificate engineGetCertificate(String alias) { return call(() -> store.getCertificate(alias)); }
        @Override
        public Date engineGetCreationDate(String alias) { return call(() -> store.getCreationDate(alias)); }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            store.setKeyEntry(alias, key, password, chain);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            store.setKeyEntry(alias, key, chain);
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            store.setCertificateEntry(alias, cert);
        }

        @Override
        public void engineDeleteEntry(String alias) throws KeyStoreException { store.deleteEntry(alias); }
        @Override
        public Enumeration<String> engineAliases() { return call(store::aliases); }
        @Override
        public boolean engineContainsAlias(String alias) { return call(() -> store.containsAlias(alias)); }
        @Override
        public int engineSize() { return call(store::size); }
        @Override
        public boolean engineIsKeyEntry(String alias) { return call(() -> store.isKeyEntry(alias)); }
        @Override
        public boolean engineIsCertificateEntry(String alias) { return call(() -> store.isCertificateEntry(alias)); }
        @Override
        public String engineGetCertificateAlias(Certificate cert) { return call(() -> store.getCertificateAlias(cert)); }

        private interface StoreCall<T> {
            T run() throws GeneralSecurityException;
        }

        /** The store is loaded here, so KeyStoreException (not loaded) cannot happen. */
        private static <T> T call(StoreCall<T> c) {
            try {
                return c.run();
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
