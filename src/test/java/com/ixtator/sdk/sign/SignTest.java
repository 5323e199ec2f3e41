/*
 * Runs Sign end to end against the server: each test registers a device and has the server issue a
 * certificate for a server-held key. deviceKey adds a device-held key where signing or decryption
 * must happen here. A test adds documents and an operation on the server, calls signMT or signMO,
 * and drives any screen by finding its check boxes and buttons in the view tree. It then reads the
 * operation's status or approved lists back from the server. With setConfirm false the answer
 * comes back suspended and is sent later by deferredRequest.
 */
package com.ixtator.sdk.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixtator.sdk.R;
import com.ixtator.sdk.ServerTest;
import com.ixtator.sdk.TestHost;
import com.ixtator.sdk.TestHost.Result;
import com.ixtator.sdk.auth.keysUtils.Keys;
import com.ixtator.sdk.auth.models.RawQR;
import com.ixtator.sdk.auth.qrUtils.QRReader;
import com.ixtator.sdk.cert.Cert;
import com.ixtator.sdk.cert.models.Certificate;
import com.ixtator.sdk.cert.models.ProviderInfo;
import com.ixtator.sdk.docs.models.UploadDocInfo;
import com.ixtator.sdk.interfaces.SdkCertificateCallback;
import com.ixtator.sdk.interfaces.SdkMoOperationCallback;
import com.ixtator.sdk.interfaces.SdkMoOperationWithSuspendCallback;
import com.ixtator.sdk.interfaces.SdkMtOperationCallback;
import com.ixtator.sdk.interfaces.SdkMtOperationWithSuspendCallback;
import com.ixtator.sdk.interfaces.SdkQrCallback;
import com.ixtator.sdk.sign.models.ApproveRequestMO;
import com.ixtator.sdk.sign.models.ApproveRequestMT;
import com.ixtator.sdk.sign.models.Operation;
import com.ixtator.sdk.sign.models.SignatureResult;
import com.ixtator.sdk.ui.operation.OperationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubs.server.DssServer;

/** Sign's MT and MO flows against the server stand-in, on the operation screen and silent. */
@RunWith(RobolectricTestRunner.class)
public class SignTest extends ServerTest {
    private final Sign sign = new Sign();
    private final Cert cert = new Cert();
    private FragmentActivity activity;
    private String kid;
    private String uid;

    @Before
    public void setUp() throws Exception {
        activity = TestHost.init(server);
        kid = TestHost.register(activity, server, null);
        uid = Keys.loadKeys(activity, kid).getUid();
        // a certificate whose key the server holds, for server-side signing
        Result<Certificate> issued = new Result<>();
        cert.getCert(activity, kid, DssServer.CA_ID, DssServer.TPL_AUTO, Map.of("CN", "Test User"), issued.as(SdkCertificateCallback.class));
        // ok() makes setup wait for the certificate, so every test starts with it issued.
        issued.ok();
    }

    private String doc(String text) {
        // The document "a" is a.txt holding "a: the parties agree.".
        return server.addDocument(uid, text + ".txt", (text + ": the parties agree.").getBytes(StandardCharsets.UTF_8));
    }

    private static Operation operation(String tx) {
        // The server's JSON for the operation, read into the Operation model signMT takes.
        return new Gson().fromJson(server.operation(tx), Operation.class);
    }

    private static String status(String tx) {
        // The status is read from the server, not from the callback.
        return op(tx).get("status").getAsString();
    }

    private static JsonObject op(String tx) {
        return JsonParser.parseString(server.operation(tx)).getAsJsonObject();
    }

    private static JsonObject json(Object model) {
        return new Gson().toJsonTree(model).getAsJsonObject();
    }

    /** The docIds listed under key ("confirm" or "decline") of an approved operation. */
    private static List<String> ids(JsonObject approved, String key) {
        List<String> ids = new ArrayList<>();
        // A missing key gives an empty list, so an operation with nothing declined yields no
        // decline ids.
        if (approved.has(key)) for (JsonElement e : approved.getAsJsonArray(key)) ids.add(e.getAsJsonObject().get("docId").getAsString());
        return ids;
    }

    /** A key on the device, certified by the server's CA; returns its cid. */
    private String deviceKey() throws Exception {
        Result<Certificate> request = new Result<>();
        cert.getClientCert(activity, kid, DssServer.CA_ID, DssServer.TPL_AUTO, Map.of("CN", "Device key"), request.as(SdkCertificateCallback.class));
        Result<Certificate> issued = new Result<>();
        // The request is signed on the device in a container named after kid and then issued.
        cert.signRequest(activity, kid, "", request.ok(), new ProviderInfo("GOST R 34.10-2012 provider", 80,
                "\\\\.\\HDIMAGE\\sign-" + kid), issued.as(SdkCertificateCallback.class));
        // The cid is returned as text, as operations and certId take it.
        return String.valueOf(issued.ok().getCid());
    }

    private Result<Object> signMT(Operation operation, boolean multipleChoice, boolean setConfirm, boolean setSilent) {
        Result<Object> result = new Result<>();
        sign.signMT(activity, kid, operation, multipleChoice, setConfirm, setSilent, result.as(SdkMtOperationWithSuspendCallback.class));
        // Idling the main looper runs posted work, such as starting the screen, before the test
        // looks.
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    private Result<Object> signMO(Map<String, String> parameters, boolean setConfirm, boolean setSilent, String... docIds) {
        List<UploadDocInfo> docs = new ArrayList<>();
        for (String id : docIds) docs.add(new UploadDocInfo(id));
        Result<Object> result = new Result<>();
        sign.signMO(activity, kid, parameters, true, setConfirm, docs, setSilent, result.as(SdkMoOperationWithSuspendCallback.class));
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    /** Reads a transaction QR code that carries payload. */
    private void scan(String payload) throws Exception {
        Result<RawQR> read = new Result<>();
        String qr = "{\"type\":\"Transaction\",\"data\":" + payload + "}";
        // Encoded as QRReaderTest does; success loads the transaction that signMT with a null
        // operation uses.
        QRReader.getQRCode(activity, Base64.encodeToString(qr.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP), read.as(SdkQrCallback.class));
        read.ok();
    }

    /** The operation screen Sign started last. */
    private OperationView screen() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The started activity must be the operation screen; it is built from that same intent.
        assertEquals(OperationView.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(OperationView.class, intent).setup().get();
    }

    /** The views of type under view, in layout order. */
    private static <V extends View> List<V> views(View view, Class<V> type, List<V> found) {
        // Depth-first, parent before children, so found holds the views in layout order.
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), type, found);
        }
        return found;
    }

    private static List<CheckBox> checks(OperationView screen) {
        return views(screen.getWindow().getDecorView(), CheckBox.class, new ArrayList<>());
    }

    /** Clicks the first button labelled label. */
    private static void click(OperationView screen, String label) {
        for (Button button : views(screen.getWindow().getDecorView(), Button.class, new ArrayList<>())) {
            // Only the first matching button is clicked; the looper is idled afterwards so work it
            // posts runs.
            if (button.getText().toString().equals(label)) {
                button.performClick();
                break;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void answerDialog(int button) {
        // The dialog the last click opened.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mtOnTheScreenConfirmsTheCheckedDocumentAndDeferredRequestSendsIt() throws Exception {
        String a = doc("a");
        String b = doc("b");
        String tx = server.addOperation(uid, "signDocument", null, null, a, b);
        // multipleChoice gives a check box per document; setConfirm false keeps the answer unsent.
        Result<Object> suspended = signMT(operation(tx), true, false, false);
        OperationView screen = screen();
        assertEquals(2, checks(screen).size());
        // Unchecking the second box moves b to the decline list.
        checks(screen).get(1).setChecked(false);
        click(screen, "Confirm");
        assertTrue(screen.isFinishing());

        // setConfirm false: the answer comes back unsent, b declined
        JsonObject approved = JsonParser.parseString(json(suspended.ok()).get("approvedOperation").getAsString()).getAsJsonObject();
        assertEquals(List.of(a), ids(approved, "confirm"));
        assertEquals(List.of(b), ids(approved, "decline"));
        assertEquals("pending", status(tx));

        Result<Void> sent = new Result<>();
        // The suspended value is the MT request deferredRequest sends.
        sign.deferredRequest(activity, kid, (ApproveRequestMT) suspended.value, sent.as(SdkMtOperationCallback.class));
        sent.ok();
        assertEquals("confirmed", status(tx));
    }

    @Test
    public void mtSilentConfirmsEveryDocumentWithoutTheScreen() throws Exception {
        String tx = server.addOperation(uid, "signDocument", null, null, doc("a"), doc("b"));
        // Silent and confirmed: the value is null and no screen starts.
        assertNull(signMT(operation(tx), false, true, true).ok());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("confirmed", status(tx));
    }

    @Test
    public void mtClientSideSignsAndDecryptsWithTheDeviceKey() throws Exception {
        String cid = deviceKey();
        // signatureType, isDetached, isFullDocRequired; the server verifies each signature
        String[][] signings = {{"CMS", "true", "true"}, {"CMS", "false", "false"}, {"CAdES", "false", "true"},
                {"CAdES", "true", "false"}, {"GOST3410", "false", "true"}, {"GOST3410", "false", "false"}};
        for (String[] s : signings) {
            String tx = server.addOperation(uid, "signDocument", cid,
                    Map.of("signatureType", s[0], "isDetached", s[1], "isFullDocRequired", s[2]), doc("a"));
            signMT(operation(tx), false, true, true).ok();
            // The joined combination names the failing case in the message.
            assertEquals(String.join(" ", s), "confirmed", status(tx));
        }
        // the server checks that the uploaded plaintext is the document it encrypted
        for (String type : new String[]{"CMS", "XML"}) {
            String tx = server.addOperation(uid, "decryptDocument", cid, Map.of("encryptionType", type), doc("secret"));
            signMT(operation(tx), false, true, true).ok();
            assertEquals(type, "confirmed", status(tx));
        }
        // a signature type it does not know: 222
        String tx = server.addOperation(uid, "signDocument", cid, Map.of("signatureType", "XAdES"), doc("a"));
        // XAdES is not among the known signature types, so the call fails with 222.
        assertEquals(Integer.valueOf(222), signMT(operation(tx), false, true, true).await().code);
    }

    @Test
    public void mtOnTheScreenSignsOnTheDeviceOnlyTheCheckedDocument() throws Exception {
        String cid = deviceKey();
        String a = doc("a");
        String b = doc("b");
        String tx = server.addOperation(uid, "signDocument", cid, Map.of("signatureType", "GOST3410"), a, b);
        Result<Object> suspended = signMT(operation(tx), true, false, false);
        OperationView screen = screen();
        checks(screen).get(1).setChecked(false);
        click(screen, "Confirm");

        JsonObject approved = JsonParser.parseString(json(suspended.ok()).get("approvedOperation").getAsString()).getAsJsonObject();
        assertEquals(List.of(a), ids(approved, "confirm"));
        assertEquals(List.of(b), ids(approved, "decline"));
    }

    @Test
    public void deviceSigningConfirmsEachDocumentWithItsOwnResult() throws Exception {
        String cid = deviceKey();
        // a long contract first: its download and upload finish after the short annex's; the
        // server checks each document's signature or plaintext against that document
        byte[] contract = "clause\n".repeat(60_000).getBytes(StandardCharsets.UTF_8);
        String[][] operations = {{"signDocument", "isFullDocRequired", "true"}, {"decryptDocument", "encryptionType", "CMS"}};
        for (String[] o : operations) {
            // Each operation gets a new contract and annex, contract first.
            String tx = server.addOperation(uid, o[0], cid, Map.of(o[1], o[2]), server.addDocument(uid, "contract.txt", contract), doc("annex"));
            signMT(operation(tx), false, true, true).ok();
            assertEquals(o[0], "confirmed", status(tx));
        }
    }

    @Test
    public void mtWithoutAnOperationTakesTheScannedTransaction() throws Exception {
        String tx = server.addOperation(uid, "signDocument", null, null, doc("a"));
        // server.transaction gives the payload a transaction QR code would carry.
        scan(server.transaction(tx));
        signMT(null, false, true, true).ok();
        assertEquals("confirmed", status(tx));

        // another user's transaction: 162; one without an operation: 163
        scan(server.transaction(server.addOperation("someone else", "signDocument", null, null)));
        // Another user's transaction fails with 162.
        assertEquals(Integer.valueOf(162), signMT(null, false, true, true).await().code);
        scan("{\"uid\":\"" + uid + "\"}");
        // A payload with only the uid has no operation, giving 163.
        assertEquals(Integer.valueOf(163), signMT(null, false, true, true).await().code);
    }

    @Test
    public void moOnTheScreenListsTheDocumentsAsTheyLoad() throws Exception {
        Result<Object> signed = signMO(new HashMap<>(), true, false, doc("a"), doc("b"));
        OperationView screen = screen();
        // opened empty, it lists each document once its info arrives
        long end = System.currentTimeMillis() + 30_000;
        while (checks(screen).size() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, checks(screen).size());
        // each row's menu opens the document's views (rendering them needs the platform's PDF library)
        click(screen, "\u2026");
        PopupWindow menu = shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        assertEquals("Original", ((TextView) menu.getContentView().findViewById(R.id.pm_sdk_pdf_menu_raw)).getText().toString());
        assertEquals("Printable", ((TextView) menu.getContentView().findViewById(R.id.pm_sdk_pdf_menu_printable)).getText().toString());
        menu.dismiss();
        click(screen, "Confirm");
        // Both documents are signed.
        assertEquals(2, json(signed.ok()).getAsJsonArray("documentIds").size());
    }

    @Test
    public void moSilentSuspendedIsSignedByDeferredRequest() throws Exception {
        Result<Object> suspended = signMO(new HashMap<>(Map.of("note", "x")), false, true, doc("a"), doc("b"));
        // Suspended silently, both documents stand in the confirm list and no screen starts.
        assertEquals(2, ids(json(((ApproveRequestMO) suspended.ok()).getApprovedOperation()), "confirm").size());
        assertNull(shadowOf(activity).getNextStartedActivity());

        Result<SignatureResult> signed = new Result<>();
        sign.deferredRequest(activity, kid, (ApproveRequestMO) suspended.value, signed.as(SdkMoOperationCallback.class));
        assertEquals(2, json(signed.ok()).getAsJsonArray("documentIds").size());
    }

    @Test
    public void twoSilentMoCallsAtOnceEachGetTheirOwnDocuments() throws Exception {
        String[][] calls = {{doc("a"), doc("b")}, {doc("c"), doc("d")}};
        List<Result<Object>> results = new ArrayList<>();
        // No looper idling or waiting between the two calls.
        for (String[] ids : calls) { // both start before either's answers are read
            List<UploadDocInfo> docs = new ArrayList<>();
            for (String id : ids) docs.add(new UploadDocInfo(id));
            results.add(new Result<>());
            sign.signMO(activity, kid, new HashMap<>(), true, true, docs, true, results.get(results.size() - 1).as(SdkMoOperationWithSuspendCallback.class));
        }
        for (int i = 0; i < calls.length; i++) {
            // Each result's transaction is looked up on the server and its documents compared as a
            // set, ignoring order.
            JsonObject signed = op(json(results.get(i).ok()).get("transactionId").getAsString());
            Set<String> ids = new HashSet<>();
            for (JsonElement d : signed.getAsJsonArray("documents")) ids.add(d.getAsJsonObject().get("id").getAsString());
            assertEquals(Set.of(calls[i]), ids);
        }
    }

    @Test
    public void moForADeviceCertificateIsSignedOnTheDevice() throws Exception {
        // certId is the device key's cid, so the server answers with an operation to be signed
        // here.
        Map<String, String> parameters = Map.of("certId", deviceKey(), "signatureType", "GOST3410");
        // the server answers with an operation for the device key (Ex), confirmed once signed here
        Result<Object> signed = signMO(new HashMap<>(parameters), true, true, doc("a"), doc("b"));
        assertEquals(2, json(signed.ok()).getAsJsonArray("documentIds").size());
        assertTrue(op(json(signed.value).get("transactionId").getAsString()).get("isClientSide").getAsBoolean());

        // the same answer to a deferred request
        Result<Object> suspended = signMO(new HashMap<>(parameters), false, true, doc("c"));
        Result<SignatureResult> deferred = new Result<>();
        sign.deferredRequest(activity, kid, (ApproveRequestMO) suspended.ok(), deferred.as(SdkMoOperationCallback.class));
        assertEquals(1, json(deferred.ok()).getAsJsonArray("documentIds").size());
    }

    @Test
    public void declineIsConfirmedInADialogAndBackCancels() throws Exception {
        String tx = server.addOperation(uid, "signDocument", null, null, doc("a"));
        Result<Object> declined = signMT(operation(tx), false, true, false);
        click(screen(), "Decline");
        // Yes in the dialog sends the decline.
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        declined.ok();
        assertEquals("declined", status(tx));

        // no in the dialog, or back on the screen: 150
        tx = server.addOperation(uid, "signDocument", null, null, doc("b"));
        Result<Object> kept = signMT(operation(tx), false, true, false);
        click(screen(), "Decline");
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Integer.valueOf(150), kept.await().code);
        // The same still-pending operation again, this time left by back.
        Result<Object> back = signMT(operation(tx), false, true, false);
        screen().onBackPressed();
        assertEquals(Integer.valueOf(150), back.await().code);
        assertEquals("pending", status(tx));

        // MO: decline and back both report 164
        Result<Object> moDeclined = signMO(new HashMap<>(), true, false, doc("c"));
        click(screen(), "Decline");
        assertEquals(Integer.valueOf(164), moDeclined.await().code);
        Result<Object> moBack = signMO(new HashMap<>(), true, false, doc("d"));
        screen().onBackPressed();
        assertEquals(Integer.valueOf(164), moBack.await().code);
    }

    @Test
    public void missingDocumentOrKeyFails() throws Exception {
        // silent MO: a document that does not load reports 219
        assertEquals(Integer.valueOf(219), signMO(new HashMap<>(), true, true, "doc-none").await().code);
        // client-side MT for a certificate whose key is not on this device: 222
        String tx = server.addOperation(uid, "signDocument", "999", null, doc("a"));
        assertEquals(Integer.valueOf(222), signMT(operation(tx), false, true, true).await().code);
    }
}
