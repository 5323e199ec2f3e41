/*
 * Stand-in for the signature server (the service can't be had here): an HTTPS server on
 * 127.0.0.1 at a free port, state in memory, that answers the REST calls of the SDK's *Api
 * interfaces. Every call but GET policy/params must carry "myDSS kid:b64(hmac):b64(nonce)": the
 * HMAC (KeyBlobs.hmac) with the auth key issued to kid over kid, the device fingerprint when the
 * key's flags ask for it (0x0001), the body, the nonce and the 180-second time step (one step
 * either way accepted). Errors are {"error", "error_description"} with the keys of
 * res/xml/sdk_dss_error_description.xml. Tests and the example start it in-process and make
 * state with its public methods. TLS, the CA, CMS and the PDFs are in ServerCrypto.
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.encoders.Hex;

import stubs.jni.KeyBlobs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class DssServer {
    public static final int CA_ID = 1;
    /** Certificate templates: "auto" is issued at once, "approval" stays pending until approve(rid). */
    public static final String TPL_AUTO = "auto";
    public static final String TPL_APPROVAL = "approval";
    /** Operation codes, as operations/history filters them: signDocument 1, decryptDocument 2. */
    public static final int OP_SIGN = 1;
    public static final int OP_DECRYPT = 2;

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final int LINES_PER_PAGE = 50;

    private final ServerCrypto crypto = new ServerCrypto();
    /** Its key for the devices' blobs (Device.publicKey). */
    private final KeyPair blobKeys = KeyBlobs.transportKeyPair();
    private final HttpsServer http;
    private final String url;
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<Integer, Cert> certs = new LinkedHashMap<>();
    private final Map<String, Doc> docs = new HashMap<>();
    private final Map<String, Op> ops = new LinkedHashMap<>();
    private int nextId;
    /** Set by a test: certificate contents go out as MIME base64, in lines of 76 characters. */
    public volatile boolean wrapCertificates;

    private static final class Device {
        String kid, uid, alias, fingerprint, state = "active";
        byte[] authKey, confirmKey;
        int flags;
    }

    private static final class Cert {
        int rid, cid;
        String uid, tpl, name, state = "pending";
        boolean isDefault;
        X500Name subject;
        PKCS10CertificationRequest request;
        X509CertificateHolder cert;
        /** The key pair of a certificate whose key the server holds; null for a device key. */
        KeyPair keys;
    }

    private static final class Doc {
        String id, uid, fileName;
        byte[] content;
    }

    private static final class Op {
        String id, uid, type, certId, status = "pending";
        boolean clientSide, fullDoc;
        Map<String, String> parameters;
        final List<String> docIds = new ArrayList<>();
        /** Document id → the plaintext a decryptDocument operation expects back. */
        final Map<String, byte[]> plain = new HashMap<>();
        /** Document id → hex of the CMS-enveloped content key (encryptionType XML). */
        final Map<String, String> xmlKeys = new HashMap<>();
    }

    private static final class Refused extends RuntimeException {
        final int status;
        final String key;

        Refused(int status, String key, String description) {
            super(description);
            this.status = status;
            this.key = key;
        }
    }

    private DssServer() throws Exception {
        http = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(ServerCrypto.tls()));
        http.createContext("/", this::handle);
        http.start();
        url = "https://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /**
     * Its TLS runs on the platform's default provider as it is at this call. Under Robolectric
     * that is Conscrypt only inside a test (or @Before), not yet in @BeforeClass; a server started
     * there on SunJSSE fails its handshakes once Conscrypt is registered.
     */
    public static DssServer start() throws Exception {
        return new DssServer();
    }

    /** "https://127.0.0.1:PORT/". */
    public String url() {
        return url;
    }

    public void stop() {
        http.stop(0);
    }

    /**
     * Registers a device for a RegInfo's JSON (its publicKey is the device's transport key) and
     * answers the Device JSON: the auth key under the default password "11111111" and the confirm
     * key under password, both with the protection flags, encrypted for the transport key. A null
     * uid makes a new user.
     */
    public synchronized String register(String uid, String regInfoJson, String password, int flags) throws Exception {
        JsonObject info = JsonParser.parseString(regInfoJson).getAsJsonObject();
        Device device = newDevice(uid, flags);
        device.alias = str(info, "alias") != null ? str(info, "alias") : str(info, "deviceModel");
        device.fingerprint = str(info, "deviceFingerprint");
        device.confirmKey = KeyBlobs.random(32);
        byte[] kid = device.kid.getBytes(StandardCharsets.UTF_8);
        byte[] blobs = KeyBlobs.encryptForTransport(Base64.getDecoder().decode(str(info, "publicKey")), blobKeys,
                KeyBlobs.protect(kid, device.authKey, "11111111".getBytes(StandardCharsets.UTF_8), flags),
                KeyBlobs.protect(kid, device.confirmKey, password.getBytes(StandardCharsets.UTF_8), flags));
        long now = System.currentTimeMillis() / 1000;
        return GSON.toJson(obj("kid", device.kid, "uid", device.uid, "alias", device.alias, "state", device.state,
                "notBefore", now, "notAfter", now + 365 * 86400, "serviceUrl", url,
                "publicKey", b64(blobKeys.getPublic().getEncoded()), "encryptedBlobs", b64(blobs)));
    }

    /**
     * A KInit payload for uid (null: a new user): a new kid whose auth key is protected with
     * password. Its headers pass authorize, but it opens no REST call.
     */
    public synchronized String kinit(String uid, String password) throws Exception {
        Device device = newDevice(uid, 0);
        device.state = "kinit";
        return GSON.toJson(obj("kid", device.kid, "keyContent", b64(KeyBlobs.protect(device.kid.getBytes(StandardCharsets.UTF_8),
                device.authKey, password.getBytes(StandardCharsets.UTF_8), 0)), "serviceUrl", url));
    }

    /** The kid whose auth key made header over body, or null. */
    public synchronized String authorize(String header, byte[] body) {
        String[] parts = header == null || !header.startsWith("myDSS ") ? new String[0] : header.substring(6).split(":");
        Device device = parts.length == 3 ? devices.get(parts[0]) : null;
        if (device == null) return null;
        byte[] mac;
        byte[] base;
        try {
            mac = Base64.getDecoder().decode(parts[1]);
            base = Arrays.concatenate(utf8(device.kid), fingerprint(device), body, Base64.getDecoder().decode(parts[2]));
        } catch (RuntimeException e) {
            return null;
        }
        long step = System.currentTimeMillis() / 1000 / 180;
        for (long s = step - 1; s <= step + 1; s++) {
            if (MessageDigest.isEqual(mac, KeyBlobs.hmac(device.authKey, Arrays.concatenate(base, utf8(String.valueOf(s)))))) {
                return device.kid;
            }
        }
        return null;
    }

    /** Forgets a device: its requests are refused from then on. */
    public synchronized void removeDevice(String kid) {
        devices.remove(kid);
    }

    public synchronized String addDocument(String uid, String fileName, byte[] content) {
        return newDoc(uid, fileName, content).id;
    }

    public synchronized byte[] document(String id) {
        Doc doc = docs.get(id);
        return doc == null ? null : doc.content;
    }

    /**
     * A pending operation of uid over the documents, returning its transactionId. type is
     * "signDocument" or "decryptDocument"; certId null makes it server-side, else it is processed
     * on the device with the key of that client certificate (cid). A client-side decryptDocument
     * operation carries each document encrypted for that certificate (CMS, or encryptionType
     * "XML") and expects the plaintext back. parameters (may be null) go to the device as given;
     * "isFullDocRequired" "true" sets that flag.
     */
    public synchronized String addOperation(String uid, String type, String certId, Map<String, String> parameters,
                                            String... docIds) throws Exception {
        Op op = newOp(uid, type, certId, parameters);
        for (String id : docIds) {
            Doc doc = doc(uid, id);
            if ("decryptDocument".equals(type) && certId != null) {
                X509CertificateHolder cert = clientCert(uid, certId).cert;
                if ("XML".equals(op.parameters.get("encryptionType"))) {
                    byte[][] xml = KeyBlobs.encryptXml(cert, doc.content);
                    id = newDoc(uid, doc.fileName + ".enc", xml[1]).id;
                    op.xmlKeys.put(id, Hex.toHexString(xml[0]));
                } else {
                    id = newDoc(uid, doc.fileName + ".p7m", KeyBlobs.envelopeCms(cert, doc.content)).id;
                }
                op.plain.put(id, doc.content);
            }
            op.docIds.add(id);
        }
        return op.id;
    }

    /** The Operation JSON the REST calls give, with the server's status, opCode and uid beside. */
    public synchronized String operation(String transactionId) {
        return GSON.toJson(opJson(ops.get(transactionId)));
    }

    /** The payload of a "Transaction" QR code for the operation: {"uid", "operation"}. */
    public synchronized String transaction(String transactionId) {
        Op op = ops.get(transactionId);
        return GSON.toJson(obj("uid", op.uid, "operation", opJson(op)));
    }

    /** uid's certificates as GET certificates lists them, with name and isDefault beside. */
    public synchronized String certificates(String uid) throws IOException {
        JsonArray list = new JsonArray();
        for (Cert cert : certs.values()) if (cert.uid.equals(uid)) list.add(certJson(cert));
        return GSON.toJson(list);
    }

    /** The CA issues the pending request rid. */
    public synchronized void approve(int rid) throws Exception {
        Cert cert = certs.get(rid);
        if (cert == null || cert.request == null || cert.cert != null) throw new IllegalStateException("No pending request " + rid);
        issue(cert);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object result;
        Headers headers = exchange.getResponseHeaders();
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            String call = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath().substring(1);
            synchronized (this) {
                result = route(call, exchange.getRequestHeaders().getFirst("Authorization"), body, query, headers);
            }
        } catch (Refused e) {
            status = e.status;
            result = obj("error", e.key, "error_description", e.getMessage());
        } catch (RuntimeException | IOException e) {
            status = 400;
            result = obj("error", "invalid_request", "error_description", e.toString());
        } catch (Exception e) {
            status = 500;
            result = obj("error", "server_error", "error_description", e.toString());
        }
        byte[] out = result == null ? new byte[0] : result instanceof byte[] ? (byte[]) result : utf8(GSON.toJson(result));
        if (!headers.containsKey("Content-Type")) {
            headers.set("Content-Type", result instanceof byte[] ? "application/octet-stream" : "application/json; charset=utf-8");
        }
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        if (out.length > 0) exchange.getResponseBody().write(out);
        exchange.close();
    }

    private Object route(String call, String authorization, byte[] body, Map<String, String> query, Headers headers) throws Exception {
        if (call.equals("GET policy/params")) return obj("serviceUrl", url, "version", "1.0");
        String kid = authorize(authorization, body);
        Device device = kid == null ? null : devices.get(kid);
        if (device == null || !device.state.equals("active")) {
            throw new Refused(401, "unauthorized", "The authorization header is missing, unknown or wrong");
        }
        String uid = device.uid;
        JsonObject in = call.startsWith("POST") ? JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject() : null;
        switch (call) {
            case "GET policy/ca":
                return obj("caId", CA_ID, "name", "Signature server stand-in CA", "templates", List.of(TPL_AUTO, TPL_APPROVAL));
            case "GET policy/devices":
                JsonArray list = new JsonArray();
                for (Device d : devices.values()) {
                    if (d.uid.equals(uid) && !d.state.equals("kinit")) list.add(obj("kid", d.kid, "alias", d.alias, "state", d.state));
                }
                return list;
            case "GET operations/history":
                return history(uid, query);
            case "GET operations":
                JsonArray found = new JsonArray();
                String status = query.get("operationStatusFilter");
                String additional = query.get("isAdditionalOperationRequired");
                for (Op op : ops.values()) {
                    if (op.uid.equals(uid) && (status == null || status.equals(op.status))
                            && (additional == null || Boolean.parseBoolean(additional) == op.clientSide)) found.add(opJson(op));
                }
                return obj("operations", found);
            case "POST certificates":
                return certJson(newCert(uid, in, false));
            case "POST certificates/client":
                return certJson(newCert(uid, in, true));
            case "POST certificates/client/sign":
                return certJson(clientRequest(uid, in));
            case "GET certificates":
                return JsonParser.parseString(certificates(uid));
            case "POST certificates/install":
                Cert installed = new Cert();
                installed.cert = new X509CertificateHolder(Base64.getDecoder().decode(str(in, "cert")));
                installed.subject = installed.cert.getSubject();
                installed.uid = uid;
                installed.rid = ++nextId;
                installed.cid = ++nextId;
                installed.state = "active";
                certs.put(installed.rid, installed);
                return null;
            case "POST certificates/delete":
                certs.remove((str(in, "cid") != null ? cert(uid, str(in, "cid")) : certByRid(uid, str(in, "rid"))).rid);
                return null;
            case "POST certificates/name":
                cert(uid, str(in, "cid")).name = str(in, "name");
                return null;
            case "POST certificates/hold":
                return changeState(uid, in, "active", "hold");
            case "POST certificates/unhold":
                return changeState(uid, in, "hold", "active");
            case "POST certificates/revoke":
                return changeState(uid, in, "active|hold", "revoked");
            case "POST certificates/default":
                Cert chosen = cert(uid, str(in, "cid"));
                boolean isDefault = in.get("isDefault").getAsBoolean();
                for (Cert cert : certs.values()) if (isDefault && cert.uid.equals(uid)) cert.isDefault = false;
                chosen.isDefault = isDefault;
                return null;
            case "POST documents":
                return obj("id", newDoc(uid, str(in, "fileName"), Base64.getDecoder().decode(str(in, "content"))).id);
            case "POST operations/mo":
                return signMo(uid, in.getAsJsonObject("approvedOperation"), false);
            case "POST operations/mo/ex":
                return signMo(uid, in.getAsJsonObject("approvedOperation"), true);
            case "POST operations/mt":
                confirmMt(device, in);
                return null;
            case "POST operations/mt/ex":
                return confirmMt(device, in);
            default:
                break;
        }
        String[] path = call.split("[ /]");
        if (path[0].equals("GET") && path[1].equals("documents") && path.length <= 4) {
            Doc doc = doc(uid, path[2]);
            if (path.length == 3) return doc.content;
            List<String> lines = lines(doc);
            int pages = Math.max(1, (lines.size() + LINES_PER_PAGE - 1) / LINES_PER_PAGE);
            switch (path[3]) {
                case "info":
                    return obj("documentHash", hash(doc), "snippet", snippet(lines), "documentInfo",
                            doc.fileName + ", " + doc.content.length + " bytes", "printableViewAvailable", true, "rawViewAvailable", true);
                case "raw":
                    int index = Integer.parseInt(query.getOrDefault("pageIndex", "0"));
                    int count = Integer.parseInt(query.getOrDefault("pageCount", "1"));
                    if (index < 0 || index >= pages || count < 1) throw new Refused(400, "invalid_request", "No page " + index + " of " + pages);
                    headers.set("X-Page-Count", String.valueOf(pages));
                    headers.set("Content-Type", "application/pdf");
                    return ServerCrypto.pdf(lines.subList(Math.min(index * LINES_PER_PAGE, lines.size()),
                            Math.min((index + count) * LINES_PER_PAGE, lines.size())));
                case "preview":
                    List<String> printable = new ArrayList<>(List.of("Document: " + doc.fileName, "Hash: " + hash(doc), ""));
                    printable.addAll(lines);
                    headers.set("X-Page-Count", String.valueOf(Math.max(1, (printable.size() + LINES_PER_PAGE - 1) / LINES_PER_PAGE)));
                    headers.set("Content-Type", "application/pdf");
                    return ServerCrypto.pdf(printable);
                default:
                    break;
            }
        }
        throw new Refused(404, "not_found", "No such call: " + call);
    }

    private JsonObject history(String uid, Map<String, String> query) {
        List<Op> list = new ArrayList<>();
        String codes = query.get("opCodes");
        for (Op op : ops.values()) {
            if (op.uid.equals(uid) && (codes == null || codes.isEmpty() || List.of(codes.split(",")).contains(String.valueOf(opCode(op))))) {
                list.add(op);
            }
        }
        Collections.reverse(list);
        int from = Integer.parseInt(query.getOrDefault("bookmark", "0"));
        int to = Math.min(list.size(), from + Integer.parseInt(query.getOrDefault("rpp", "20")));
        JsonArray page = new JsonArray();
        for (Op op : list.subList(Math.min(from, to), to)) page.add(opJson(op));
        return obj("bookmark", to < list.size() ? to : null, "operations", page);
    }

    private Cert newCert(String uid, JsonObject in, boolean client) throws Exception {
        String tpl = str(in, "tpl");
        if (in.get("caId").getAsInt() != CA_ID || !(TPL_AUTO.equals(tpl) || TPL_APPROVAL.equals(tpl))) {
            throw new Refused(400, "invalid_request", "Unknown CA " + in.get("caId") + " or template " + tpl);
        }
        X500NameBuilder subject = new X500NameBuilder(BCStyle.INSTANCE);
        Map<String, String> dn = in.has("dn") ? GSON.fromJson(in.get("dn"), new TypeToken<Map<String, String>>() {}.getType()) : null;
        if (dn == null || dn.isEmpty()) dn = Map.of("CN", uid);
        for (Map.Entry<String, String> rdn : dn.entrySet()) subject.addRDN(BCStyle.INSTANCE.attrNameToOID(rdn.getKey()), rdn.getValue());
        Cert cert = new Cert();
        cert.uid = uid;
        cert.tpl = tpl;
        cert.rid = ++nextId;
        cert.subject = subject.build();
        if (!client) {
            cert.keys = KeyBlobs.gostKeyPair();
            cert.request = ServerCrypto.request(cert.subject, cert.keys);
            if (TPL_AUTO.equals(tpl)) issue(cert);
        }
        certs.put(cert.rid, cert);
        return cert;
    }

    /** The device's signed PKCS#10 request for a certificates/client request. */
    private Cert clientRequest(String uid, JsonObject in) throws Exception {
        Cert cert = certByRid(uid, str(in, "rid"));
        if (cert.keys != null || cert.request != null) {
            throw new Refused(400, "invalid_request", "Request " + cert.rid + " does not wait for a device's request");
        }
        PKCS10CertificationRequest request = new PKCS10CertificationRequest(Base64.getDecoder().decode(str(in, "request")));
        if (!ServerCrypto.verify(request)) throw new Refused(400, "invalid_request", "The request's signature does not verify");
        cert.request = request;
        if (TPL_AUTO.equals(cert.tpl)) issue(cert);
        return cert;
    }

    private void issue(Cert cert) throws Exception {
        cert.cid = ++nextId;
        cert.cert = crypto.issue(cert.cid, cert.request.getSubject(), cert.request.getSubjectPublicKeyInfo());
        cert.state = "active";
    }

    private Object changeState(String uid, JsonObject in, String from, String to) {
        Cert cert = cert(uid, str(in, "cid"));
        if (!cert.state.matches(from)) throw new Refused(400, "invalid_request", "Certificate " + cert.cid + " is " + cert.state);
        cert.state = to;
        return null;
    }

    /**
     * An MO approval: the confirmed documents (their hashes checked) are signed by the server
     * with the user's certificate (parameters' certId, else the default, else the first active
     * one whose key it holds); ex instead returns them as a client-side Operation for the device
     * key of certId, to be confirmed through operations/mt/ex.
     */
    private JsonObject signMo(String uid, JsonObject approved, boolean ex) throws Exception {
        Map<String, String> parameters = GSON.fromJson(approved.get("parameters"), new TypeToken<Map<String, String>>() {}.getType());
        Op op = newOp(uid, "signDocument", ex ? parameters.get("certId") : null, parameters);
        for (JsonElement confirm : array(approved, "confirm")) {
            Doc doc = doc(uid, str(confirm.getAsJsonObject(), "docId"));
            checkHash(doc, confirm.getAsJsonObject());
            op.docIds.add(doc.id);
        }
        for (JsonElement decline : array(approved, "decline")) doc(uid, str(decline.getAsJsonObject(), "docId"));
        if (ex) {
            clientCert(uid, op.certId);
            return opJson(op);
        }
        op.status = op.docIds.isEmpty() ? "declined" : "confirmed";
        return obj("transactionId", op.id, "documentIds", serverSign(uid, parameters.get("certId"), op.docIds));
    }

    /**
     * An MT approval: the confHmac (confirm key over kid, fingerprint and the approvedOperation
     * text) is checked, then each confirmed document: a server-side operation's are signed here;
     * a client-side one's raw signature or uploaded CMS must verify with the certificate's key,
     * or the uploaded plaintext must be the one encrypted. The result lists the documents made.
     */
    private JsonObject confirmMt(Device device, JsonObject in) throws Exception {
        String text = str(in, "approvedOperation");
        byte[] expected = KeyBlobs.hmac(device.confirmKey, Arrays.concatenate(utf8(device.kid), fingerprint(device), utf8(text)));
        if (!MessageDigest.isEqual(expected, Base64.getDecoder().decode(str(in, "confHmac")))) {
            throw new Refused(403, "invalid_grant", "The confirmation HMAC does not match the approved operation");
        }
        JsonObject approved = JsonParser.parseString(text).getAsJsonObject();
        Op op = ops.get(str(approved, "transactionId"));
        if (op == null || !op.uid.equals(device.uid)) throw new Refused(404, "not_found", "No operation " + str(approved, "transactionId"));
        if (!op.status.equals("pending")) throw new Refused(400, "invalid_request", "Operation " + op.id + " is " + op.status);
        List<String> confirmed = new ArrayList<>();
        List<String> results = new ArrayList<>();
        for (JsonElement element : array(approved, "confirm")) {
            JsonObject confirm = element.getAsJsonObject();
            Doc doc = op.docIds.contains(str(confirm, "docId")) ? docs.get(str(confirm, "docId")) : null;
            if (doc == null) throw new Refused(400, "invalid_request", "Document " + str(confirm, "docId") + " is not in operation " + op.id);
            checkHash(doc, confirm);
            confirmed.add(doc.id);
            if (op.clientSide && op.type.equals("decryptDocument")) {
                Doc plain = doc(device.uid, str(confirm, "decryptedDocId"));
                if (!Arrays.areEqual(plain.content, op.plain.get(doc.id))) throw new Refused(403, "invalid_grant", "Document " + plain.id + " is not the plaintext of " + doc.id);
                results.add(plain.id);
            } else if (op.clientSide) {
                X509CertificateHolder cert = clientCert(device.uid, op.certId).cert;
                String signature = str(confirm, "signature");
                boolean valid = signature != null
                        ? KeyBlobs.verifyRaw(new JcaX509CertificateConverter().setProvider(KeyBlobs.BC).getCertificate(cert).getPublicKey(),
                                KeyBlobs.digest(doc.content), Hex.decode(signature))
                        : ServerCrypto.verifyCms(doc(device.uid, str(confirm, "signedDocId")).content,
                                op.fullDoc ? doc.content : KeyBlobs.digest(doc.content), cert);
                if (!valid) throw new Refused(403, "invalid_grant", "The signature of document " + doc.id + " does not verify");
                results.add(signature != null ? newDoc(device.uid, doc.fileName + ".sig", Hex.decode(signature)).id : str(confirm, "signedDocId"));
            }
        }
        if (!op.clientSide) results = serverSign(device.uid, op.certId, confirmed);
        op.status = confirmed.isEmpty() ? "declined" : "confirmed";
        return obj("transactionId", op.id, "documentIds", results);
    }

    private List<String> serverSign(String uid, String certId, List<String> docIds) throws Exception {
        List<String> signed = new ArrayList<>();
        if (docIds.isEmpty()) return signed;
        Cert signer = null;
        for (Cert cert : certs.values()) {
            boolean usable = cert.uid.equals(uid) && cert.keys != null && "active".equals(cert.state);
            if (usable && (certId != null ? String.valueOf(cert.cid).equals(certId) : signer == null || cert.isDefault)) signer = cert;
        }
        if (signer == null) throw new Refused(400, "invalid_request", "No active certificate whose key the server holds");
        for (String id : docIds) {
            Doc doc = docs.get(id);
            signed.add(newDoc(uid, doc.fileName + ".sig", ServerCrypto.signCms(signer.keys, signer.cert, doc.content)).id);
        }
        return signed;
    }

    private Device newDevice(String uid, int flags) {
        Device device = new Device();
        device.kid = UUID.randomUUID().toString();
        device.uid = uid != null ? uid : "user-" + ++nextId;
        device.flags = flags;
        device.authKey = KeyBlobs.random(32);
        devices.put(device.kid, device);
        return device;
    }

    private Doc newDoc(String uid, String fileName, byte[] content) {
        Doc doc = new Doc();
        doc.id = "doc-" + ++nextId;
        doc.uid = uid;
        doc.fileName = fileName;
        doc.content = content;
        docs.put(doc.id, doc);
        return doc;
    }

    private Op newOp(String uid, String type, String certId, Map<String, String> parameters) {
        Op op = new Op();
        op.id = "tx-" + ++nextId;
        op.uid = uid;
        op.type = type;
        op.certId = certId;
        op.clientSide = certId != null;
        op.parameters = parameters != null ? parameters : new HashMap<>();
        op.fullDoc = "true".equals(op.parameters.get("isFullDocRequired"));
        ops.put(op.id, op);
        return op;
    }

    private Doc doc(String uid, String id) {
        Doc doc = id == null ? null : docs.get(id);
        if (doc == null || !doc.uid.equals(uid)) throw new Refused(404, "not_found", "No document " + id);
        return doc;
    }

    private Cert cert(String uid, String cid) {
        for (Cert cert : certs.values()) {
            if (cert.uid.equals(uid) && cert.cid != 0 && String.valueOf(cert.cid).equals(cid)) return cert;
        }
        throw new Refused(404, "not_found", "No certificate " + cid);
    }

    private Cert certByRid(String uid, String rid) {
        Cert cert = rid == null ? null : certs.get(Integer.parseInt(rid));
        if (cert == null || !cert.uid.equals(uid)) throw new Refused(404, "not_found", "No request " + rid);
        return cert;
    }

    /** An active certificate of a key on the device. */
    private Cert clientCert(String uid, String cid) {
        Cert cert = cert(uid, cid);
        if (cert.keys != null || !"active".equals(cert.state)) throw new Refused(400, "invalid_request", "Certificate " + cid + " is not an active device certificate");
        return cert;
    }

    private static void checkHash(Doc doc, JsonObject confirm) {
        if (!hash(doc).equals(str(confirm, "hash"))) throw new Refused(400, "invalid_request", "The hash of document " + doc.id + " does not match");
    }

    private JsonObject certJson(Cert cert) throws IOException {
        byte[] content = cert.cert != null ? cert.cert.getEncoded() : cert.request != null ? cert.request.getEncoded() : cert.subject.getEncoded();
        return obj("content", wrapCertificates ? Base64.getMimeEncoder().encodeToString(content) : b64(content), "caId", CA_ID, "rid", cert.rid, "cid", cert.cid, "state", cert.state,
                "name", cert.name, "isDefault", cert.isDefault);
    }

    private JsonObject opJson(Op op) {
        JsonArray documents = new JsonArray();
        for (String id : op.docIds) {
            Doc doc = docs.get(id);
            documents.add(obj("id", id, "hash", hash(doc), "snippet", snippet(lines(doc)), "documentInfo", doc.fileName,
                    "printableViewAvailable", true, "rawViewAvailable", true,
                    "documentPreDataId", op.xmlKeys.containsKey(id) ? id : null, "xmlEncryptedKey", op.xmlKeys.get(id),
                    "documentPreSignedHash", Hex.toHexString(KeyBlobs.digest(doc.content))));
        }
        return obj("transactionId", op.id, "description", obj("type", op.type), "documents", documents,
                "isClientSide", op.clientSide, "certificateId", op.certId, "parameters", op.parameters,
                "isFullDocRequired", op.fullDoc, "status", op.status, "opCode", opCode(op), "uid", op.uid);
    }

    private static int opCode(Op op) {
        return "decryptDocument".equals(op.type) ? OP_DECRYPT : OP_SIGN;
    }

    /** The document as text lines of up to 90 characters, or as hex lines when it is not text. */
    private static List<String> lines(Doc doc) {
        String text = new String(doc.content, StandardCharsets.UTF_8);
        boolean binary = text.chars().anyMatch(c -> c == 0xFFFD || c < 0x20 && c != '\n' && c != '\r' && c != '\t');
        List<String> lines = new ArrayList<>();
        for (String line : binary ? Hex.toHexString(doc.content).split("(?<=\\G.{64})") : text.split("\r?\n")) {
            for (int i = 0; i < line.length() || i == 0; i += 90) lines.add(line.substring(i, Math.min(line.length(), i + 90)));
        }
        return lines;
    }

    private static String snippet(List<String> lines) {
        String text = String.join(" ", lines).trim();
        return text.length() > 100 ? text.substring(0, 100) : text;
    }

    private static String hash(Doc doc) {
        return b64(KeyBlobs.digest(doc.content));
    }

    private static byte[] fingerprint(Device device) {
        return (device.flags & 0x0001) != 0 && device.fingerprint != null ? utf8(device.fingerprint) : new byte[0];
    }

    private static JsonObject obj(Object... pairs) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] != null) object.add((String) pairs[i], GSON.toJsonTree(pairs[i + 1]));
        }
        return object;
    }

    private static String str(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static JsonArray array(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? new JsonArray() : value.getAsJsonArray();
    }

    private static String b64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
