/*
 * Checks how Keys records persist in the app's storage: saving, loading by kid, lookup by name and
 * by service URL, listing and deleting, and the attempt counter that blocks a key after three
 * recorded errors. Keys are built from JSON with Gson, so the tests need no registration or
 * crypto.
 */
package com.ixtator.sdk.auth.keysUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.Gson;
import com.ixtator.sdk.auth.models.DssUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KeysTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** A stored key as the server's Device gives it, the way getKeysFromDevice copies it. */
    static Keys keys(String kid, String serviceUrl) {
        // Gson fills the fields straight from JSON. The uid is derived from the kid, so keys("k1",
        // …) gets uid "u-k1".
        return new Gson().fromJson("{\"kid\":\"" + kid + "\",\"uid\":\"u-" + kid + "\",\"alias\":\"a\","
                + "\"state\":\"active\",\"notAfter\":4102444800,\"serviceUrl\":\"" + serviceUrl + "\"}", Keys.class);
    }

    @Test
    public void savedKeysAreListedFoundAndDeleted() {
        Keys first = keys("k1", "https://dss.local");
        first.setKeyName("phone");
        first.saveKeys(context);
        // The second key's URL ends with a slash, unlike the first, so the URL lookups below can
        // only match k1.
        keys("k2", "https://other.local/").saveKeys(context);

        assertEquals("k1", Keys.loadKeys(context, "k1").getKid());
        assertEquals("phone", Keys.existKey(context, "k1"));
        assertNull(Keys.existKey(context, "k3"));
        assertTrue(Keys.existName(context, "phone"));
        assertFalse(Keys.existName(context, "tablet"));
        // The stored URL is compared with its trailing slash
        assertTrue(Keys.existUrl(context, "https://dss.local/"));
        assertFalse(Keys.existUrl(context, "https://dss.local"));

        // Each saved kid is one entry in the list, so the two saves give two users.
        List<DssUser> users = Keys.getKeysList(context);
        assertEquals(2, users.size());

        // Deleting through the k1 object removes only k1; k2 stays and is the one entry left.
        first.deleteKeys(context);
        assertNull(Keys.loadKeys(context, "k1"));
        assertEquals(1, Keys.getKeysList(context).size());
    }

    @Test
    public void threeErrorsBlockTheKeyUntilReset() {
        Keys key = keys("k1", "https://dss.local");
        // A new key starts with three attempts before any error is recorded.
        assertEquals(3, key.getRemainsAttemptCount());
        // registerError writes the lowered count to storage, so a freshly loaded copy already
        // shows 2.
        key.registerError(context);
        assertEquals(2, Keys.loadKeys(context, "k1").getRemainsAttemptCount());
        key.registerError(context);
        // Two errors leave one attempt and do not block; the third brings the count to 0 and sets
        // the block.
        assertFalse(key.isBlocked());
        key.registerError(context);
        Keys stored = Keys.loadKeys(context, "k1");
        assertTrue(stored.isBlocked());
        assertEquals(0, stored.getRemainsAttemptCount());
        // The reset is called on the loaded copy and is saved, so a new load shows the key
        // unblocked.
        stored.resetTryCount(context);
        assertFalse(Keys.loadKeys(context, "k1").isBlocked());
    }
}
