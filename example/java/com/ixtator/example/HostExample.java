/*
 * Runs one end-to-end flow against a local DssServer inside a Robolectric activity, and the order
 * of the steps matters. The SDK is given the server's address before registration. Registration
 * must save the session keys before the three calls that take the kid, since getCaParams, getCert
 * and signMO all receive it. Each asynchronous call reports through a Result adapted to its
 * callback interface and is awaited before the next one starts, so results print in call order.
 * The server is stopped on every path once it has started.
 */
package com.ixtator.example;

import android.util.Base64;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.ixtator.sdk.CryptoProDss;
import com.ixtator.sdk.TestHost;
import com.ixtator.sdk.TestHost.Result;
import com.ixtator.sdk.auth.keysUtils.JniUtils;
import com.ixtator.sdk.auth.keysUtils.Keys;
import com.ixtator.sdk.auth.keysUtils.Session;
import com.ixtator.sdk.auth.models.Device;
import com.ixtator.sdk.auth.models.RegInfo;
import com.ixtator.sdk.cert.Cert;
import com.ixtator.sdk.docs.models.UploadDocInfo;
import com.ixtator.sdk.interfaces.SdkCertificateCallback;
import com.ixtator.sdk.interfaces.SdkMoOperationWithSuspendCallback;
import com.ixtator.sdk.interfaces.SdkPolicyCaParamsCallback;
import com.ixtator.sdk.policy.Policy;
import com.ixtator.sdk.sign.Sign;
import com.ixtator.sdk.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;

import stubs.server.DssServer;

/**
 * The host app's part, in one short run on Robolectric: start the signature-server stand-in,
 * initialise the SDK, get keys for this device, then make three of the SDK's public calls and
 * print what each returned. Run (README.md):
 * mvn -B -q test -Dtest=HostExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /**
     * Used twice: as the password sent with the registration and as the password that
     * decryptBothKeys opens the device's keys with.
     */
    private static final String PASSWORD = "11111111";

    @Test
    public void run() throws Exception {
        // Started before the try, so the finally block only stops a server that actually started.
        DssServer server = DssServer.start();
        try {
            // setup() takes the activity through create, start and resume, giving the SDK a live
            // FragmentActivity.
            FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            // The emulated device passes the SDK's safety checks
            TestHost.makeDeviceSafe(activity);

            // Both initialisation results are only printed, not checked, so the run goes on after
            // a failed init.
            print("initDSS", CryptoProDss.initDSS(activity));
            HashMap<String, String[]> urls = new HashMap<>();
            urls.put("dss", new String[]{server.url()});
            CryptoProDss.init(activity, urls, code -> print("init", code));

            // Registration: the transport key's public key goes to the server, whose Device answer
            // carries this device's keys; they are opened once and stored without protection.
            long[] transport = new long[1];
            // The native call fills transport[0], the one-element out-parameter, with the value
            // the later calls take for the transport key.
            JniUtils.getTransportKeyJNI(transport);
            // Encoded with NO_WRAP so the public key fits on one line inside the RegInfo JSON
            // string.
            String publicKey = Base64.encodeToString(JniUtils.getPublicKeyInfoJNI(transport[0], new int[1]), Base64.NO_WRAP);
            Device device = new Gson().fromJson(server.register(null, new RegInfo("push-token", "1.0", publicKey).toJsonString(), PASSWORD, 0), Device.class);
            // The same transport value that produced the registered public key is passed here, so
            // the Device's blobs, which were encrypted for that key, can be opened.
            Keys keys = Keys.getKeysFromDevice(activity, JniUtils.getJni(), device, transport[0]);
            Session session = Session.decryptBothKeys(keys, PASSWORD);
            // Changed before both saves below, so what they write reflects no protection.
            session.changeProtectionType(Constants.KeyProtectionType.NO_PROTECTION);
            session.saveStrongType(activity);
            session.saveKeys(activity);
            String kid = device.getKid();
            print("registered kid", kid);

            // as() adapts the Result to the callback type the call expects, and await() then
            // yields what that callback delivered.
            Result<Object> ca = new Result<>();
            new Policy().getCaParams(activity, kid, ca.as(SdkPolicyCaParamsCallback.class));
            print("getCaParams", ca.await());

            HashMap<String, String> dn = new HashMap<>();
            dn.put("CN", "Example User");
            Result<Object> certificate = new Result<>();
            new Cert().getCert(activity, kid, DssServer.CA_ID, DssServer.TPL_AUTO, dn, certificate.as(SdkCertificateCallback.class));
            print("getCert", certificate.await());

            // The document is added for this device's uid, and the returned id names the single
            // document signMO is asked to sign.
            String docId = server.addDocument(device.getUid(), "contract.txt", "I agree.".getBytes(StandardCharsets.UTF_8));
            Result<Object> signed = new Result<>();
            new Sign().signMO(activity, kid, new HashMap<>(), false, true,
                    Collections.singletonList(new UploadDocInfo(docId)), true, signed.as(SdkMoOperationWithSuspendCallback.class));
            print("signMO", signed.await());
        } finally {
            // Runs even when a call throws.
            server.stop();
        }
    }

    /**
     * Reduces a Result to one line: a non-null code is a failure and prints the code and
     * description, otherwise the value prints as JSON. Other objects, such as the init code or the
     * kid, print through string concatenation.
     */
    private static void print(String call, Object result) {
        if (result instanceof Result) {
            Result<?> r = (Result<?>) result;
            // For example, code 5 with description "x" prints "failed 5: x", and a success whose
            // value is null prints "null".
            result = r.code != null ? "failed " + r.code + ": " + r.description : new Gson().toJson(r.value);
        }
        System.out.println("[example] " + call + " -> " + result);
    }
}
