/*
 * Part of the signature-server stand-in (DssServer): its TLS context, with a server certificate
 * for 127.0.0.1 and localhost issued at start by the fixed root in root.pem (the root that
 * src/main/assets/certs.json lists); its GOST CA that issues users' certificates from PKCS#10
 * requests; CMS signatures; and the small PDFs of the document views.
 */
package stubs.server;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

import stubs.jni.KeyBlobs;

import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Builds a self-signed CA in the constructor from the KeyBlobs key pair, with serial 1, 3650 days
 * of validity and CA basic constraints; issue signs each subject key with that CA for 365 days
 * under the caller's serial. tls does not use that CA: it reads the root key and certificate from
 * root.pem, signs a fresh 256-bit EC leaf valid 30 days, and loads both into an in-memory PKCS12
 * store with an empty password, giving the context key managers only. verifyCms checks only the
 * first signer and turns any exception into false; pdf computes each xref offset from the bytes
 * already written.
 */
final class ServerCrypto {
    private static final long DAY = 86_400_000L;
    private final KeyPair caKeys;
    private final X509CertificateHolder caCert;

    ServerCrypto() throws Exception {
        caKeys = KeyBlobs.gostKeyPair();
        X500Name name = new X500Name("CN=Signature server stand-in CA");
        caCert = sign(new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(System.currentTimeMillis() - DAY),
                new Date(System.currentTimeMillis() + 3650 * DAY), name, caKeys.getPublic())
                .addExtension(Extension.basicConstraints, true, new BasicConstraints(true)), caKeys.getPrivate(), KeyBlobs.SIGNATURE);
    }

    /**
     * The platform's "TLS" context (Conscrypt under Robolectric: SunJSSE's own context breaks
     * there) with a fresh EC key and a certificate for 127.0.0.1 and localhost.
     */
    static SSLContext tls() throws Exception {
        PrivateKey rootKey;
        X509CertificateHolder root;
        try (PEMParser pem = new PEMParser(new InputStreamReader(
                ServerCrypto.class.getResourceAsStream("root.pem"), StandardCharsets.US_ASCII))) {
            rootKey = new JcaPEMKeyConverter().setProvider(KeyBlobs.BC).getPrivateKey((PrivateKeyInfo) pem.readObject());
            root = (X509CertificateHolder) pem.readObject();
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        KeyPair keys = generator.generateKeyPair();
        long now = System.currentTimeMillis();
        X509CertificateHolder leaf = sign(new JcaX509v3CertificateBuilder(root.getSubject(), BigInteger.valueOf(now),
                new Date(now - DAY), new Date(now + 30 * DAY), new X500Name("CN=127.0.0.1"), keys.getPublic())
                .addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[]{
                        new GeneralName(GeneralName.iPAddress, "127.0.0.1"), new GeneralName(GeneralName.dNSName, "localhost")})),
                rootKey, "SHA256withECDSA");
        JcaX509CertificateConverter converter = new JcaX509CertificateConverter().setProvider(KeyBlobs.BC);
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("server", keys.getPrivate(), new char[0],
                new Certificate[]{converter.getCertificate(leaf), converter.getCertificate(root)});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, new char[0]);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    X509CertificateHolder issue(long serial, X500Name subject, SubjectPublicKeyInfo key) throws Exception {
        long now = System.currentTimeMillis();
        return sign(new X509v3CertificateBuilder(caCert.getSubject(), BigInteger.valueOf(serial), new Date(now - DAY),
                new Date(now + 365 * DAY), subject, key), caKeys.getPrivate(), KeyBlobs.SIGNATURE);
    }

    static PKCS10CertificationRequest request(X500Name subject, KeyPair keys) throws Exception {
        return new JcaPKCS10CertificationRequestBuilder(subject, keys.getPublic()).build(signer(keys.getPrivate(), KeyBlobs.SIGNATURE));
    }

    static boolean verify(PKCS10CertificationRequest request) throws Exception {
        return request.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(KeyBlobs.BC)
                .build(request.getSubjectPublicKeyInfo()));
    }

    /** CMS SignedData over data, with the content attached. */
    static byte[] signCms(KeyPair keys, X509CertificateHolder cert, byte[] data) throws Exception {
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder()
                .setProvider(KeyBlobs.BC).build()).build(signer(keys.getPrivate(), KeyBlobs.SIGNATURE), cert));
        generator.addCertificate(cert);
        return generator.generate(new CMSProcessableByteArray(data), true).getEncoded();
    }

    /** True when the CMS signs data (attached, or detached over data) with cert's key. */
    static boolean verifyCms(byte[] cms, byte[] data, X509CertificateHolder cert) {
        try {
            CMSSignedData signed = new CMSSignedData(cms);
            if (signed.getSignedContent() == null) signed = new CMSSignedData(new CMSProcessableByteArray(data), cms);
            else if (!Arrays.equals(data, (byte[]) signed.getSignedContent().getContent())) return false;
            SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
            return signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(KeyBlobs.BC).build(cert));
        } catch (Exception e) {
            return false;
        }
    }

    /** A PDF with the lines set in Helvetica, 50 to a page; characters outside ASCII become "?". */
    static byte[] pdf(List<String> lines) {
        List<String> pages = new ArrayList<>();
        for (int i = 0; i < Math.max(lines.size(), 1); i += 50) {
            StringBuilder text = new StringBuilder("BT /F1 10 Tf 40 800 Td 14 TL\n");
            for (String line : lines.subList(i, Math.min(i + 50, lines.size()))) {
                text.append('(').append(line.replaceAll("[^\\x20-\\x7e]", "?").replaceAll("([()\\\\])", "\\\\$1")).append(") '\n");
            }
            pages.add(text.append("ET").toString());
        }
        List<String> objects = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        objects.add("<</Type/Catalog/Pages 2 0 R>>");
        objects.add(null);
        objects.add("<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>");
        for (String page : pages) {
            kids.append(objects.size() + 1).append(" 0 R ");
            objects.add("<</Type/Page/Parent 2 0 R/MediaBox[0 0 595 842]/Resources<</Font<</F1 3 0 R>>>>/Contents "
                    + (objects.size() + 2) + " 0 R>>");
            objects.add("<</Length " + page.length() + ">>\nstream\n" + page + "\nendstream");
        }
        objects.set(1, "<</Type/Pages/Kids[" + kids + "]/Count " + pages.size() + ">>");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        write(out, "%PDF-1.4\n");
        for (int i = 0; i < objects.size(); i++) {
            xref.append(String.format("%010d 00000 n \n", out.size()));
            write(out, (i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n");
        }
        int start = out.size();
        write(out, xref + "trailer\n<</Size " + (objects.size() + 1) + "/Root 1 0 R>>\nstartxref\n" + start + "\n%%EOF\n");
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String text) {
        out.writeBytes(text.getBytes(StandardCharsets.US_ASCII));
    }

    private static ContentSigner signer(PrivateKey key, String algorithm) throws Exception {
        return new JcaContentSignerBuilder(algorithm).setProvider(KeyBlobs.BC).build(key);
    }

    private static X509CertificateHolder sign(X509v3CertificateBuilder builder, PrivateKey key, String algorithm) throws Exception {
        return builder.build(signer(key, algorithm));
    }
}
