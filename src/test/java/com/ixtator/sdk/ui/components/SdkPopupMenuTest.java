/*
 * Checks how a per-operation label index in Customization picks the texts of the popup menu's two
 * document items. With the index set as in the test, MT (index 2) shows "Original document" and
 * "Printable form", and MO (index -1) shows "Original" and "Printable". Customization is shared
 * global state, so it is reloaded after each test.
 */
package com.ixtator.sdk.ui.components;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import com.ixtator.sdk.R;
import com.ixtator.sdk.ui.customization.Customization;
import com.ixtator.sdk.ui.operation.OperationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdkPopupMenuTest {
    @After
    public void defaultLook() {
        // Reloads Customization from an empty object, so the indexes set by a test do not carry
        // into later tests.
        Customization.fromJson("{}");
    }

    /**
     * Builds a new menu for the operation type and joins its raw and printable item texts with " /
     * ", so one assertion covers both labels.
     */
    private static String labels(Activity activity, OperationView.OperationType type) {
        SdkPopupMenu menu = new SdkPopupMenu(activity, type);
        return ((TextView) menu.getContentView().findViewById(R.id.pm_sdk_pdf_menu_raw)).getText() + " / "
                + ((TextView) menu.getContentView().findViewById(R.id.pm_sdk_pdf_menu_printable)).getText();
    }

    @Test
    public void labelIndexReachesTheLastVariantAndFallsBackOutOfRange() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Customization.fromJson("{\"viewButtonTextIndex\":{\"signMT\":2,\"signMO\":-1}}");
        assertEquals("Original document / Printable form", labels(activity, OperationView.OperationType.MT));
        assertEquals("Original / Printable", labels(activity, OperationView.OperationType.MO));
    }
}
