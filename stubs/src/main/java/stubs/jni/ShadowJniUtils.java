/*
 * Stand-in for the native library jni_mydss_cryptlib behind JniUtils (the library can't be had
 * here): a Robolectric shadow (robolectric.properties: shadows=stubs.jni.ShadowJniUtils) whose
 * methods do the natives' work in Java with BouncyCastle. Formats are in KeyBlobs. Handles and
 * key containers are kept in memory for the process. The container calls take (provider name,
 * provider type, container name, PIN); the PIN is not checked.
 */
package stubs.jni;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyAgreeEnvelopedRecipient;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(className = "com.ixtator.sdk.auth.keysUtils.JniUtils", isInAndroidSdk = false)
public class ShadowJniUtils {
    static final int NTE_BAD_DATA = 0x80090005;
    static final int NTE_EXISTS = 0x8009000F;
    static final int NTE_BAD_PUBLIC_KEY = 0x80090015;
    static final int NTE_BAD_KEYSET = 0x80090016;
    static final int NTE_FAIL = 0x80090020;
    static final int NTE_INVALID_HANDLE = 0x80090026;

    /** Handle → flags(4) | HMAC key (imported keys), or KeyPair (transport keys). */
    private static final Map<Long, Object> HANDLES = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_HANDLE = new AtomicLong();
    private static final Map<String, Container> CONTAINERS = new ConcurrentHashMap<>();

    private static final class Container {
        final KeyPair keys;
        volatile X509CertificateHolder cert;

        Container(KeyPair keys) {
            this.keys = keys;
        }
    }

    /**
     * Robolectric runs this empty method in place of JniUtils' own static initializer, so none of
     * that class's static setup runs under the shadow.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected byte[] decryptEncryptedKeyJNI(long pHHandle, byte[] UserPublicKey, int UserPublicKeyLen,
                                            byte[] EncryptedBlobs, int EncryptedBlobsLen, int[] err_code) {
        Object transport = HANDLES.get(pHHandle);
        try {
            byte[] out = KeyBlobs.decryptFromTransport(((KeyPair) transport).getPrivate(),
                    Arrays.copyOf(UserPublicKey, UserPublicKeyLen), Arrays.copyOf(EncryptedBlobs, EncryptedBlobsLen));
            set(err_code, 0);
            return out;
        } catch (Exception e) {
            set(err_code, NTE_BAD_DATA);
            return null;
        }
    }

    @Implementation
    protected static int generateHMACJNI(long hHandle, byte[] Data, int DataLen, int AlgHmac, byte[] Hmac) {
        byte[] key = secretKey(hHandle);
        if (key == null) return NTE_INVALID_HANDLE;
        byte[] mac = KeyBlobs.hmac(key, Arrays.copyOf(Data, DataLen));
        System.arraycopy(mac, 0, Hmac, 0, mac.length);
        return 0;
    }

    @Implementation
    protected static int genNonceJNI(byte[] RandomData) {
        KeyBlobs.RANDOM.nextBytes(RandomData);
        return 0;
    }

    @Implementation
    protected int addEntropyJNI(String Entropy) {
        KeyBlobs.RANDOM.setSeed(Entropy.getBytes(StandardCharsets.UTF_8));
        return 0;
    }

    @Implementation
    protected int freeHandleJNI(long hHandle) {
        HANDLES.remove(hHandle);
        return 0;
    }

    /** err_code[0] = the key's protection flags from the blob (left as is on failure). */
    @Implementation
    protected static int importEncryptedKeyJNI(byte[] KID, int KID_Len, byte[] key, byte[] Password, int PasswordLen,
                                               long[] phHandle, int[] err_code) {
        byte[] plain;
        try {
            plain = KeyBlobs.unprotect(Arrays.copyOf(KID, KID_Len), key, Arrays.copyOf(Password, PasswordLen));
        } catch (Exception e) {
            phHandle[0] = 0;
            return NTE_BAD_DATA;
        }
        phHandle[0] = put(plain);
        set(err_code, ByteBuffer.wrap(plain).getInt());
        return 0;
    }

    @Implementation
    protected static byte[] exportKeyJNI(long hHandle, byte[] KID, int KID_Len, byte[] Password, int PasswordLen,
                                         int AlgID, char KeyProtectTypes, int[] err_code) {
        byte[] key = secretKey(hHandle);
        try {
            byte[] blob = KeyBlobs.protect(Arrays.copyOf(KID, KID_Len), key,
                    Arrays.copyOf(Password, PasswordLen), KeyProtectTypes);
            set(err_code, 0);
            return blob;
        } catch (Exception e) {
            set(err_code, key == null ? NTE_INVALID_HANDLE : NTE_FAIL);
            return null;
        }
    }

    /** The transport key's X.509 SubjectPublicKeyInfo (DER). */
    @Implementation
    protected static byte[] getPublicKeyInfoJNI(long hHandle, int[] err_code) {
        Object transport = HANDLES.get(hHandle);
        if (!(transport instanceof KeyPair)) {
            set(err_code, NTE_INVALID_HANDLE);
            return null;
        }
        set(err_code, 0);
        return ((KeyPair) transport).getPublic().getEncoded();
    }

    @Implementation
    protected static int getTransportKeyJNI(long[] phHandle) {
        try {
            phHandle[0] = put(KeyBlobs.transportKeyPair());
            return 0;
        } catch (Exception e) {
            return NTE_FAIL;
        }
    }

    @Implementation
    protected static int createKey(String provName, int provType, String keyName, String keyPassword) {
        try {
            return CONTAINERS.putIfAbsent(keyName, new Container(KeyBlobs.gostKeyPair())) == null ? 0 : NTE_EXISTS;
        } catch (Exception e) {
            return NTE_FAIL;
        }
    }

    @Implementation
    protected static String[] listKeys(String session, int KeyProtectionFlags, int[] error_code) {
        set(error_code, 0);
        return CONTAINERS.keySet().toArray(new String[0]);
    }

    @Implementation
    protected static int deleteKeyPair(String provName, int provType, String keyName) {
        return CONTAINERS.remove(keyName) != null ? 0 : NTE_BAD_KEYSET;
    }

    /** Raw s | r; with transformToRaw the data is already the GOST R 34.11-2012 256 hash. */
    @Implementation
    protected static byte[] sign(String provName, int provType, String keyName, String keyPassword,
                                 boolean transformToRaw, byte[] packData, int packDataLen, int[] error_code) {
        Container c = CONTAINERS.get(keyName);
        try {
            byte[] data = Arrays.copyOf(packData, packDataLen);
            byte[] out = KeyBlobs.rawSign(c.keys.getPrivate(), transformToRaw ? data : KeyBlobs.digest(data));
            set(error_code, 0);
            return out;
        } catch (Exception e) {
            set(error_code, c == null ? NTE_BAD_KEYSET : NTE_FAIL);
            return null;
        }
    }

    /** CMS SignedData with the installed certificate, or a self-signed one while none is. */
    @Implementation
    protected static byte[] signCms(String provName, int provType, String keyName, String keyPassword,
                                    boolean Detached, byte[] packData, int packDataLen, int[] error_code) {
        Container c = CONTAINERS.get(keyName);
        try {
            X509CertificateHolder cert = c.cert != null ? c.cert : selfSigned(c, keyName);
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                    new JcaDigestCalculatorProviderBuilder().setProvider(KeyBlobs.BC).build()).build(signer(c), cert));
            generator.addCertificate(cert);
            byte[] out = generator.generate(new CMSProcessableByteArray(Arrays.copyOf(packData, packDataLen)), !Detached)
                    .getEncoded();
            set(error_code, 0);
            return out;
        } catch (Exception e) {
            set(error_code, c == null ? NTE_BAD_KEYSET : NTE_FAIL);
            return null;
        }
    }

    @Implementation
    protected static byte[] decryptCms(String provName, int provType, String keyName, String keyPassword,
                                       byte[] packData, int packDataLen, int[] error_code) {
        Container c = CONTAINERS.get(keyName);
        try {
            byte[] out = openEnvelope(c, Arrays.copyOf(packData, packDataLen));
            set(error_code, 0);
            return out;
        } catch (Exception e) {
            set(error_code, c == null ? NTE_BAD_KEYSET : NTE_BAD_DATA);
            return null;
        }
    }

    /** xml = CMS envelope of the AES key, packData = iv(12) | AES-256-GCM(content); OAEP flag unused. */
    @Implementation
    protected static byte[] decryptXml(String provName, int provType, String keyName, String keyPassword,
                                       boolean DecryptByOAEP, byte[] packData, int packDataLen, byte[] xml, int xmlLen,
                                       int[] error_code) {
        Container c = CONTAINERS.get(keyName);
        try {
            byte[] key = openEnvelope(c, Arrays.copyOf(xml, xmlLen));
            byte[] out = KeyBlobs.gcm(false, key, Arrays.copyOf(packData, 12), null, Arrays.copyOfRange(packData, 12, packDataLen));
            set(error_code, 0);
            return out;
        } catch (Exception e) {
            set(error_code, c == null ? NTE_BAD_KEYSET : NTE_BAD_DATA);
            return null;
        }
    }

    /** DER certificate in the cert slot; its public key must be the container's. */
    @Implementation
    protected static int installCertificate(String provName, int provType, String keyName, String keyPassword,
                                            byte[] cert, int certLen) {
        Container c = CONTAINERS.get(keyName);
        if (c == null) return NTE_BAD_KEYSET;
        try {
            X509CertificateHolder holder = new X509CertificateHolder(Arrays.copyOf(cert, certLen));
            byte[] own = SubjectPublicKeyInfo.getInstance(c.keys.getPublic().getEncoded()).getPublicKeyData().getBytes();
            if (!Arrays.equals(own, holder.getSubjectPublicKeyInfo().getPublicKeyData().getBytes())) return NTE_BAD_PUBLIC_KEY;
            c.cert = holder;
            return 0;
        } catch (Exception e) {
            return NTE_BAD_DATA;
        }
    }

    /**
     * PKCS#10 request (DER) for the container's key. The subject comes from the DER in the
     * cert slot: a certificate, a PKCS#10 request or an X.500 name.
     */
    @Implementation
    protected static byte[] signCertificateRequest(String provName, int provType, String keyName,
                                                   String keyPassword, byte[] cert, int certLen, int[] error_code) {
        Container c = CONTAINERS.get(keyName);
        try {
            byte[] out = new JcaPKCS10CertificationRequestBuilder(subjectOf(Arrays.copyOf(cert, certLen)),
                    c.keys.getPublic()).build(signer(c)).getEncoded();
            set(error_code, 0);
            return out;
        } catch (Exception e) {
            set(error_code, c == null ? NTE_BAD_KEYSET : NTE_FAIL);
            return null;
        }
    }

    private static long put(Object value) {
        long handle = NEXT_HANDLE.incrementAndGet();
        HANDLES.put(handle, value);
        return handle;
    }

    private static byte[] secretKey(long handle) {
        Object plain = HANDLES.get(handle);
        return plain instanceof byte[] ? Arrays.copyOfRange((byte[]) plain, 4, ((byte[]) plain).length) : null;
    }

    private static void set(int[] out, int value) {
        if (out != null && out.length > 0) out[0] = value;
    }

    private static ContentSigner signer(Container c) throws Exception {
        return new JcaContentSignerBuilder(KeyBlobs.SIGNATURE).setProvider(KeyBlobs.BC).build(c.keys.getPrivate());
    }

    private static X509CertificateHolder selfSigned(Container c, String name) throws Exception {
        X500Name subject = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, name).build();
        long now = System.currentTimeMillis();
        return new JcaX509v3CertificateBuilder(subject, BigInteger.valueOf(now), new Date(now - 60_000L),
                new Date(now + 365L * 86_400_000L), subject, c.keys.getPublic()).build(signer(c));
    }

    private static byte[] openEnvelope(Container c, byte[] der) throws Exception {
        RecipientInformation recipient = new CMSEnvelopedData(der).getRecipientInfos().getRecipients().iterator().next();
        return recipient.getContent(new JceKeyAgreeEnvelopedRecipient(c.keys.getPrivate()).setProvider(KeyBlobs.BC));
    }

    private static X500Name subjectOf(byte[] der) {
        try {
            return new X509CertificateHolder(der).getSubject();
        } catch (Exception e) {
            // not a certificate
        }
        try {
            return new PKCS10CertificationRequest(der).getSubject();
        } catch (Exception e) {
            return X500Name.getInstance(der);
        }
    }
}
