/*
 * Checks Policy's queries against the server: service and CA parameters, a user's devices, the
 * paged operation history and the operations list. It also checks the refusal for a removed device
 * and the status each query gives while initialisation is blocked. json turns a returned model
 * back into a Gson tree, so assertions read serialized field names. ids collects each
 * transactionId under "operations", which works for both OperationHistory and OperationsInfo.
 */
package com.ixtator.sdk.policy;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ixtator.sdk.CryptoProDss;
import com.ixtator.sdk.ServerTest;
import com.ixtator.sdk.TestHost;
import com.ixtator.sdk.TestHost.Result;
import com.ixtator.sdk.auth.keysUtils.Keys;
import com.ixtator.sdk.interfaces.SdkPolicyCaParamsCallback;
import com.ixtator.sdk.interfaces.SdkPolicyDevicesCallback;
import com.ixtator.sdk.interfaces.SdkPolicyOperationHistoryCallback;
import com.ixtator.sdk.interfaces.SdkPolicyOperationsInfoCallback;
import com.ixtator.sdk.interfaces.SdkPolicyParamsDssCallback;
import com.ixtator.sdk.policy.models.OperationHistory;
import com.ixtator.sdk.sign.models.OperationsInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.server.DssServer;

@RunWith(RobolectricTestRunner.class)
public class PolicyTest extends ServerTest {
    private final Policy policy = new Policy();

    private static JsonObject json(Object model) {
        return new Gson().toJsonTree(model).getAsJsonObject();
    }

    /** The transactionIds of the operations in a history page or an operations list. */
    private static List<String> ids(Object page) {
        List<String> ids = new ArrayList<>();
        for (JsonElement op : json(page).getAsJsonArray("operations")) ids.add(op.getAsJsonObject().get("transactionId").getAsString());
        return ids;
    }

    @Test
    public void paramsCaAndDevicesAreTheServers() throws Exception {
        FragmentActivity activity = TestHost.init(server);
        String kid = TestHost.register(activity, server, null);
        // A second device for the same uid, so the device list has two entries.
        String second = TestHost.register(activity, server, Keys.loadKeys(activity, kid).getUid());

        Result<Object> params = new Result<>();
        policy.getParamsDSS(activity, server.url(), params.as(SdkPolicyParamsDssCallback.class));
        // The service URL comes back as passed.
        assertEquals(server.url(), json(params.ok()).get("serviceUrl").getAsString());

        Result<Object> ca = new Result<>();
        policy.getCaParams(activity, kid, ca.as(SdkPolicyCaParamsCallback.class));
        JsonObject caParams = json(ca.ok());
        assertEquals(DssServer.CA_ID, caParams.get("caId").getAsInt());
        // Both templates, in the server's order.
        assertEquals("[\"auto\",\"approval\"]", caParams.get("templates").toString());

        Result<List<?>> devices = new Result<>();
        policy.getUserDevices(activity, second, devices.as(SdkPolicyDevicesCallback.class));
        List<String> kids = new ArrayList<>();
        for (Object device : devices.ok()) kids.add(json(device).get("kid").getAsString());
        assertEquals(Arrays.asList(kid, second), kids);
    }

    @Test
    public void historyPagesAndOperationsFilter() throws Exception {
        FragmentActivity activity = TestHost.init(server);
        String kid = TestHost.register(activity, server, null);
        String uid = Keys.loadKeys(activity, kid).getUid();
        String doc = server.addDocument(uid, "a.txt", "text".getBytes());
        String sign = server.addOperation(uid, "signDocument", null, null, doc);
        String decrypt = server.addOperation(uid, "decryptDocument", null, null, doc);
        // Only this operation names a certificate, "7", and it alone is listed when additional is
        // "true".
        String onDevice = server.addOperation(uid, "signDocument", "7", null, doc);

        OperationHistory first = history(activity, kid, 2, null, null);
        // History is newest first, two per page: three operations give onDevice and decrypt, then
        // sign after the bookmark.
        assertEquals(Arrays.asList(onDevice, decrypt), ids(first));
        OperationHistory next = history(activity, kid, 2, json(first).get("bookmark").getAsInt(), null);
        assertEquals(Arrays.asList(sign), ids(next));
        // The last page carries no bookmark, so the tree has no such member.
        assertEquals(null, json(next).get("bookmark"));
        // A code list holding only OP_DECRYPT keeps just the decrypt operation.
        assertEquals(Arrays.asList(decrypt), ids(history(activity, kid, null, null,
                new ArrayList<>(Arrays.asList(DssServer.OP_DECRYPT)))));

        assertEquals(Arrays.asList(onDevice), ids(operations(activity, kid, "pending", "true")));
        // The operations list runs oldest first, the reverse of the history.
        assertEquals(Arrays.asList(sign, decrypt), ids(operations(activity, kid, "pending", "false")));
        // Nothing has been confirmed, so the list is empty.
        assertEquals(Arrays.asList(), ids(operations(activity, kid, "confirmed", null)));
    }

    private OperationHistory history(Context context, String kid, Integer rpp, Integer bookmark, ArrayList<Integer> codes) throws Exception {
        Result<OperationHistory> result = new Result<>();
        policy.getHistoryOperations(context, kid, rpp, bookmark, codes, result.as(SdkPolicyOperationHistoryCallback.class));
        return result.ok();
    }

    private OperationsInfo operations(Context context, String kid, String status, String additional) throws Exception {
        Result<OperationsInfo> result = new Result<>();
        policy.getOperations(context, kid, status, additional, result.as(SdkPolicyOperationsInfoCallback.class));
        return result.ok();
    }

    @Test
    public void unknownDeviceIsRefusedWithTheServersError() throws Exception {
        FragmentActivity activity = TestHost.init(server);
        String kid = TestHost.register(activity, server, null);
        // The server forgets the device, so its next request is refused with 401.
        server.removeDevice(kid);
        Result<Object> ca = new Result<>();
        policy.getCaParams(activity, kid, ca.as(SdkPolicyCaParamsCallback.class));
        ca.await();
        assertEquals(Integer.valueOf(401), ca.code);
        // the text res/xml/sdk_dss_error_description.xml gives the server's "unauthorized"
        assertEquals("The request is not authorised", ca.description);
    }

    @Test
    public void everyQueryGives220UntilInitialized() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commit writes the safetyBlocked flag before initDSS runs, which then returns 1.
        activity.getSharedPreferences("sdk_dss", Context.MODE_PRIVATE).edit().putBoolean("safetyBlocked", true).commit();
        assertEquals(1, CryptoProDss.initDSS(activity));
        List<Result<Object>> results = new ArrayList<>();
        for (int i = 0; i < 5; i++) results.add(new Result<>());
        policy.getParamsDSS(activity, server.url(), results.get(0).as(SdkPolicyParamsDssCallback.class));
        policy.getCaParams(activity, "kid", results.get(1).as(SdkPolicyCaParamsCallback.class));
        policy.getUserDevices(activity, "kid", results.get(2).as(SdkPolicyDevicesCallback.class));
        policy.getHistoryOperations(activity, "kid", 10, null, null, results.get(3).as(SdkPolicyOperationHistoryCallback.class));
        policy.getOperations(activity, "kid", null, null, results.get(4).as(SdkPolicyOperationsInfoCallback.class));
        // Each of the five queries reports 220 rather than reaching the server.
        for (Result<Object> result : results) assertEquals(Integer.valueOf(220), result.await().code);
    }
}
