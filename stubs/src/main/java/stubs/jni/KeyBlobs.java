/*
 * Stand-in formats of the native library jni_mydss_cryptlib (the library can't be had here): the
 * password-protected key blobs, the server's key blobs sent to the device's transport key, the
 * HMAC, the raw signature and the encrypted documents the device key decrypts. Shared by
 * ShadowJniUtils (device side) and by the signature-server stand-in (server side).
 *
 * Key blob:       salt(16) | iv(12) | AES-256-GCM(flags(4, big-endian) | key), AAD = kid,
 *                 AES key = PBKDF2-HMAC-SHA256(password, salt, 2000 rounds).
 * Server blobs:   iv(12) | AES-256-GCM(authBlob | confirmBlob), no AAD, AES key =
 *                 SHA-256(ECDH P-256 secret of the server key pair and the transport key).
 *                 The two blobs must have the same length (the SDK splits at length/2).
 * HMAC:           HMAC over GOST R 34.11-2012 256 (32 bytes).
 * Raw signature:  GOST R 34.10-2012 256 over a GOST R 34.11-2012 256 hash, s(32) | r(32), the
 *                 form of BouncyCastle's "GOST3411WITHECGOST3410-2012-256".
 * CMS envelope:   EnvelopedData, key agreement ECDHGOST3410_2012_256 + GOST28147 CryptoPro wrap.
 * XML envelope:   the "xml" part is a CMS envelope of a 32-byte AES key; the data part is
 *                 iv(12) | AES-256-GCM(content).
 */
package stubs.jni;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyAgreeRecipientInfoGenerator;
import org.bouncycastle.crypto.digests.GOST3411_2012_256Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.ECGOST3410_2012Signer;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class KeyBlobs {
    /** Passed to JCA calls explicitly; not registered with Security. */
    public static final Provider BC = new BouncyCastleProvider();
    /** Nonces and keys; addEntropyJNI feeds its seed. */
    public static final SecureRandom RANDOM = new SecureRandom();
    public static final String SIGNATURE = "GOST3411WITHECGOST3410-2012-256";

    private KeyBlobs() {
    }

    public static byte[] hmac(byte[] key, byte[] data) {
        HMac mac = new HMac(new GOST3411_2012_256Digest());
        mac.init(new KeyParameter(key));
        mac.update(data, 0, data.length);
        byte[] out = new byte[mac.getMacSize()];
        mac.doFinal(out, 0);
        return out;
    }

    public static byte[] digest(byte[] data) {
        GOST3411_2012_256Digest d = new GOST3411_2012_256Digest();
        d.update(data, 0, data.length);
        byte[] out = new byte[d.getDigestSize()];
        d.doFinal(out, 0);
        return out;
    }

    public static byte[] random(int length) {
        byte[] out = new byte[length];
        RANDOM.nextBytes(out);
        return out;
    }

    /** A key blob that unprotect opens with the same kid and password. */
    public static byte[] protect(byte[] kid, byte[] secretKey, byte[] password, int flags) throws GeneralSecurityException {
        byte[] salt = random(16);
        byte[] iv = random(12);
        byte[] plain = ByteBuffer.allocate(4 + secretKey.length).putInt(flags).put(secretKey).array();
        return Arrays.concatenate(salt, iv, gcm(true, passwordKey(password, salt), iv, kid, plain));
    }

    /** flags(4, big-endian) | key; throws on a wrong kid or password. */
    public static byte[] unprotect(byte[] kid, byte[] blob, byte[] password) throws GeneralSecurityException {
        return gcm(false, passwordKey(password, Arrays.copyOfRange(blob, 0, 16)),
                Arrays.copyOfRange(blob, 16, 28), kid, Arrays.copyOfRange(blob, 28, blob.length));
    }

    /** EC P-256 key pair: the device's transport key, and the server's key for its blobs. */
    public static KeyPair transportKeyPair() throws GeneralSecurityException {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC", BC);
        g.initialize(new ECGenParameterSpec("secp256r1"), RANDOM);
        return g.generateKeyPair();
    }

    /** Device.encryptedBlobs; Device.publicKey is serverKeyPair.getPublic().getEncoded(). */
    public static byte[] encryptForTransport(byte[] transportPublicKeyDer, KeyPair serverKeyPair,
                                             byte[] authBlob, byte[] confirmBlob) throws GeneralSecurityException {
        byte[] iv = random(12);
        byte[] key = agree(serverKeyPair.getPrivate(), transportPublicKeyDer);
        return Arrays.concatenate(iv, gcm(true, key, iv, null, Arrays.concatenate(authBlob, confirmBlob)));
    }

    public static byte[] decryptFromTransport(PrivateKey transportKey, byte[] serverPublicKeyDer, byte[] blobs) throws GeneralSecurityException {
        return gcm(false, agree(transportKey, serverPublicKeyDer), Arrays.copyOfRange(blobs, 0, 12), null,
                Arrays.copyOfRange(blobs, 12, blobs.length));
    }

    /** GOST R 34.10-2012 256-bit key pair, parameter set A: the key of every container. */
    public static KeyPair gostKeyPair() throws GeneralSecurityException {
        KeyPairGenerator g = KeyPairGenerator.getInstance("ECGOST3410-2012", BC);
        g.initialize(new ECGenParameterSpec("Tc26-Gost-3410-12-256-paramSetA"), RANDOM);
        return g.generateKeyPair();
    }

    public static byte[] rawSign(PrivateKey key, byte[] hash) throws IOException {
        ECGOST3410_2012Signer signer = new ECGOST3410_2012Signer();
        signer.init(true, new ParametersWithRandom(PrivateKeyFactory.createKey(key.getEncoded()), RANDOM));
        BigInteger[] rs = signer.generateSignature(hash);
        return Arrays.concatenate(BigIntegers.asUnsignedByteArray(32, rs[1]), BigIntegers.asUnsignedByteArray(32, rs[0]));
    }

    public static boolean verifyRaw(PublicKey key, byte[] hash, byte[] signature) throws IOException {
        ECGOST3410_2012Signer signer = new ECGOST3410_2012Signer();
        signer.init(false, PublicKeyFactory.createKey(key.getEncoded()));
        return signer.verifySignature(hash, new BigInteger(1, Arrays.copyOfRange(signature, 32, 64)),
                new BigInteger(1, Arrays.copyOfRange(signature, 0, 32)));
    }

    /** CMS EnvelopedData for the holder of the certificate's (GOST 2012 256, set A) key. */
    public static byte[] envelopeCms(X509CertificateHolder recipient, byte[] content)
            throws GeneralSecurityException, CMSException, IOException {
        KeyPair ephemeral = gostKeyPair();
        JceKeyAgreeRecipientInfoGenerator info = new JceKeyAgreeRecipientInfoGenerator(
                CMSAlgorithm.ECDHGOST3410_2012_256, ephemeral.getPrivate(), ephemeral.getPublic(),
                CMSAlgorithm.GOST28147_CRYPTOPRO_WRAP).setUserKeyingMaterial(random(8)).setProvider(BC);
        info.addRecipient(new JcaX509CertificateConverter().setProvider(BC).getCertificate(recipient));
        CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
        generator.addRecipientInfoGenerator(info);
        return generator.generate(new CMSProcessableByteArray(content),
                new JceCMSContentEncryptorBuilder(CMSAlgorithm.GOST28147_GCFB).setProvider(BC).build()).getEncoded();
    }

    /** {xml (CMS envelope of the content key), data (iv | AES-256-GCM(content))}. */
    public static byte[][] encryptXml(X509CertificateHolder recipient, byte[] content)
            throws GeneralSecurityException, CMSException, IOException {
        byte[] key = random(32);
        byte[] iv = random(12);
        return new byte[][]{envelopeCms(recipient, key), Arrays.concatenate(iv, gcm(true, key, iv, null, content))};
    }

    static byte[] gcm(boolean encrypt, byte[] key, byte[] iv, byte[] aad, byte[] in) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding", BC);
        c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        if (aad != null) c.updateAAD(aad);
        return c.doFinal(in);
    }

    private static byte[] passwordKey(byte[] password, byte[] salt) {
        PKCS5S2ParametersGenerator g = new PKCS5S2ParametersGenerator(new SHA256Digest());
        g.init(password, salt, 2000);
        return ((KeyParameter) g.generateDerivedParameters(256)).getKey();
    }

    private static byte[] agree(PrivateKey own, byte[] peerPublicKeyDer) throws GeneralSecurityException {
        KeyAgreement ka = KeyAgreement.getInstance("ECDH", BC);
        ka.init(own);
        ka.doPhase(KeyFactory.getInstance("EC", BC).generatePublic(new X509EncodedKeySpec(peerPublicKeyDer)), true);
        return MessageDigest.getInstance("SHA-256").digest(ka.generateSecret());
    }
}
