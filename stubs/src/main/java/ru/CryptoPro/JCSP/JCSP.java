/*
 * Stand-in for the crypto-provider library's JCA provider "JCSP" (the library can't be had here).
 * Key stores of type HDIMAGE\<name> for any name: each name's entries are kept in memory for the
 * process in memory; a private key may be kept without a certificate chain. Key-pair generator GOST3410_2012_256: BouncyCastle
 * ECGOST3410-2012 keys, 256 bits, parameter set A (as KeyBlobs.gostKeyPair).
 */
package ru.CryptoPro.JCSP;

import stubs.jni.KeyBlobs;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyFactory;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class JCSP extends Provider {
    private static final Map<String, Map<String, Entry>> STORES = new ConcurrentHashMap<>();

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

    /** One container's entries, kept for the process: a key (under its password) or a certificate. */
    private static final class Entry {
        final Key key;
        final char[] password;
        final Certificate[] chain;
        final Date created = new Date();

        Entry(Key key, char[] password, Certificate[] chain) {
            this.key = key;
            this.password = password == null ? null : password.clone();
            this.chain = chain == null ? null : chain.clone();
        }
    }

    /**
     * The entries kept under this store's name. Unlike PKCS12, a container keeps a private key
     * without a certificate chain, as a key pair is made before its certificate is issued.
     */
    public static final class HdImageStore extends KeyStoreSpi {
        private final String name;
        private Map<String, Entry> entries;
        private char[] password;

        HdImageStore(String name) {
            this.name = name;
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            entries = STORES.computeIfAbsent(name, n -> new ConcurrentHashMap<>());
            this.password = password;
        }

        /**
         * This stub writes nothing, so the containers end with the process. The library's HDIMAGE
         * store keeps its containers in files.
         */
        @Override
        public void engineStore(OutputStream stream, char[] password) {
            // The entries are kept in memory only
        }

        @Override
        public Key engineGetKey(String alias, char[] password) throws UnrecoverableKeyException {
            Entry entry = entries.get(alias);
            if (entry == null || entry.key == null) {
                return null;
            }
            if (entry.password != null && !Arrays.equals(entry.password, password)) {
                throw new UnrecoverableKeyException("wrong password for " + alias);
            }
            return entry.key;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Entry entry = entries.get(alias);
            return entry == null || entry.chain == null ? null : entry.chain.clone();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Certificate[] chain = engineGetCertificateChain(alias);
            return chain == null || chain.length == 0 ? null : chain[0];
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            Entry entry = entries.get(alias);
            return entry == null ? null : entry.created;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            entries.put(alias, new Entry(key, password, chain));
        }

        /** A GOST private key in PKCS#8, kept under the container's password given to load. */
        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            try {
                Key privateKey = KeyFactory.getInstance("ECGOST3410-2012", KeyBlobs.BC).generatePrivate(new PKCS8EncodedKeySpec(key));
                entries.put(alias, new Entry(privateKey, password, chain));
            } catch (GeneralSecurityException e) {
                throw new KeyStoreException(e);
            }
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            entries.put(alias, new Entry(null, null, new Certificate[]{cert}));
        }

        @Override
        public void engineDeleteEntry(String alias) { entries.remove(alias); }
        @Override
        public Enumeration<String> engineAliases() { return Collections.enumeration(entries.keySet()); }
        @Override
        public boolean engineContainsAlias(String alias) { return entries.containsKey(alias); }
        @Override
        public int engineSize() { return entries.size(); }
        @Override
        public boolean engineIsKeyEntry(String alias) { return entries.containsKey(alias) && entries.get(alias).key != null; }
        @Override
        public boolean engineIsCertificateEntry(String alias) { return entries.containsKey(alias) && entries.get(alias).key == null; }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, Entry> entry : entries.entrySet()) {
                if (entry.getValue().chain != null && entry.getValue().chain.length > 0 && entry.getValue().chain[0].equals(cert)) {
                    return entry.getKey();
                }
            }
            return null;
        }
    }
}
