/*
 * Checks the JSON that RegInfo and RegisterInfo write for registration: RegInfo gives the HUAWEI
 * device type as osType 3 and leaves out email, while RegisterInfo writes the type by name.
 */
package com.ixtator.sdk.auth.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegModelsTest {

    @Test
    public void regInfoCarriesTheKeyAndDeviceType() {
        // Angle brackets in the push address must come back unchanged once the JSON is parsed.
        JsonObject json = JsonParser.parseString(new RegInfo("push<1>", "2.0", "PUBKEY",
                RegisterInfo.DeviceType.HUAWEI).toJsonString()).getAsJsonObject();
        assertEquals("PUBKEY", json.get("publicKey").getAsString());
        assertEquals("push<1>", json.get("pushAddress").getAsString());
        assertEquals(3, json.get("osType").getAsInt());
        // RegInfo is given no email, so the field is absent.
        assertFalse(json.has("email"));
    }

    @Test
    public void registerInfoNamesItsDeviceType() {
        JsonObject json = JsonParser.parseString(new RegisterInfo("push", "2.0", "user", "+1", "a@b.c",
                "token", RegisterInfo.DeviceType.HUAWEI).toJsonString()).getAsJsonObject();
        // RegisterInfo writes the enum's name, "HUAWEI", not a number.
        assertEquals("HUAWEI", json.get("deviceType").getAsString());
        assertEquals("token", json.get("token").getAsString());
    }
}
