/*
 * Exercises QRReader in two ways under Robolectric. Given Base64 text, getQRCode parses it at once
 * and reports to an SdkQrCallback, which the Result helper records. Given null, it starts the
 * scanner activity, which the tests take from the started intents and then drive through pause,
 * resume, rotation, back and the gallery result. The parsing tests pin the accepted types and the
 * failure statuses. The screen tests check the customized text and icon, the camera permission
 * request, cancelling, and the gallery path. Customization is global, so each test ends by
 * resetting it.
 */
package com.ixtator.sdk.auth.qrUtils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.util.Base64;

import com.ixtator.sdk.R;
import com.ixtator.sdk.auth.models.RawQR;
import com.ixtator.sdk.auth.models.Transaction;
import com.ixtator.sdk.interfaces.SdkQrCallback;
import com.ixtator.sdk.ui.customization.Customization;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class QRReaderTest {

    /**
     * The Robolectric application: getQRCode is called with it, and the activities it starts are
     * read back from its shadow.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Records what getQRCode reported. */
    private static class Result implements SdkQrCallback {
        RawQR qr;
        /**
         * Stays null until a failure or a cancel is reported, so a null code means neither
         * arrived; a cancel is stored as -1 so tests can tell it apart from the failure statuses.
         */
        Integer code;

        @Override public void onOperationSuccessful(RawQR qrId) { qr = qrId; }
        @Override public void onOperationFailed(int status, String message, Throwable throwable) { code = status; }
        @Override public void onOperationCancelled() { code = -1; }
    }

    @After
    public void defaultLook() {
        // The customization set by fromJson outlives a test, so an empty one is loaded to keep one
        // test's text, tint and icon out of the next.
        Customization.fromJson("{}");
    }

    private Result read(String qrText) {
        Result result = new Result();
        // getQRCode takes the code's content Base64-encoded; NO_WRAP keeps the encoding on one
        // line.
        QRReader.getQRCode(context, Base64.encodeToString(qrText.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP), result);
        return result;
    }

    @Test
    public void everyAcceptedTypeIsParsed() {
        // One code per accepted type, each with the data fields its type needs; the capitalisation
        // varies on purpose.
        String[] codes = {
                "{\"type\":\"kinit\",\"data\":{\"kid\":\"k1\",\"keyContent\":\"AAEC\",\"serviceUrl\":\"https://dss.local\"}}",
                "{\"type\":\"Verification\",\"data\":{\"uid\":\"u1\",\"kid\":\"k1\",\"seed\":\"s\"}}",
                "{\"type\":\"newdev\",\"data\":{\"kid\":\"k1\"}}",
                "{\"type\":\"Transaction\",\"data\":{\"uid\":\"t1\",\"operation\":{\"transactionId\":\"t1\"}}}"};
        for (String code : codes) {
            Result result = read(code);
            assertNull(code, result.code);
            // The type value starts right after the nine characters {"type":" and ends at the next
            // quote; for the first code this gives kinit, which getType must return exactly as
            // written.
            assertEquals(code.substring(9, code.indexOf("\"", 9)), result.qr.getType());
        }
    }

    @Test
    public void scannedTransactionBecomesTheLoadedOne() {
        // Lowercase type is accepted too, and parsing loads the transaction into the Transaction
        // singleton, which signMT with a null operation later reads.
        Result result = read("{\"type\":\"transaction\",\"data\":{\"uid\":\"t7\",\"operation\":{\"transactionId\":\"t7\"}}}");
        assertNull(result.code);
        assertEquals("t7", Transaction.getInstance().getUid());
        assertEquals("t7", Transaction.getInstance().getOperation().getTransactionId());
    }

    @Test
    public void unknownTypeAndBrokenDataGive19() {
        // An unknown type, a type without data and text that is not JSON all give 19.
        assertEquals(Integer.valueOf(19), read("{\"type\":\"coupon\",\"data\":{}}").code);
        assertEquals(Integer.valueOf(19), read("{\"type\":\"kinit\"}").code);
        assertEquals(Integer.valueOf(19), read("not json").code);
    }

    @Test
    public void textThatIsNotBase64Gives21() {
        Result result = new Result();
        // Text that does not decode as Base64 fails with 21 before any parsing, so no RawQR is
        // reported.
        QRReader.getQRCode(context, "%%%not base64%%%", result);
        assertEquals(Integer.valueOf(21), result.code);
        assertNull(result.qr);
    }

    /** Opens the scanner screen as getQRCode starts it, without a code in hand. */
    private ActivityController<QRReader> openScanner(Result result) {
        // A null code makes getQRCode start the scanner instead; setup() takes that intent through
        // create, start and resume.
        QRReader.getQRCode(context, null, result);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(QRReader.class, intent).setup();
    }

    private static byte[] png() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8 by 8 PNG; the width check further down proves the custom icon replaced the default
        // one.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    @Test
    public void scannerShowsItsTextAsksForTheCameraAndBackCancels() {
        // Sets the description text, the icon tint and the gallery icon as Base64 PNG.
        Customization.fromJson("{\"dialogString\":{\"qrDescription\":\"Scan the code\"},\"body\":{\"qrReader\":{\"imageTintColor\":\"#FF0000\","
                + "\"galleryIcon\":\"" + Base64.encodeToString(png(), Base64.NO_WRAP) + "\"}}}");
        Result result = new Result();
        ActivityController<QRReader> scanner = openScanner(result);
        QRReader reader = scanner.get();
        TextView description = reader.findViewById(R.id.ac_sdk_qrreader_tv_description);
        assertEquals("Scan the code", description.getText().toString());
        ImageButton gallery = reader.findViewById(R.id.ac_sdk_qrreader_btn_load_qr);
        assertEquals(8, ((BitmapDrawable) gallery.getDrawable()).getBitmap().getWidth());
        // "#FF0000" has no alpha part, so the filter color carries full alpha: 0xFFFF0000.
        assertEquals(0xFFFF0000, ((PorterDuffColorFilter) gallery.getColorFilter()).getColor());

        // The camera starts once the preview surface exists; without the permission it is asked for
        SurfaceView surface = reader.findViewById(R.id.ac_sdk_surfaceQRReader);
        // Pausing and resuming before the surface exists must not register a second holder
        // callback.
        scanner.pause().resume();
        // one reader, however often the screen resumes
        assertEquals(1, shadowOf(surface).getFakeSurfaceHolder().getCallbacks().size());
        // Iterating a copy keeps the loop valid if a callback adds or removes holder callbacks
        // while it runs.
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(surface.getHolder());
        }
        // Robolectric grants no permissions unless told to, so starting the camera asks for
        // CAMERA.
        ShadowActivity.PermissionsRequest request = shadowOf(reader).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        // that reader is released; resuming, as from the app's settings, builds the next one
        scanner.pause().resume();
        assertEquals(1, shadowOf(surface).getFakeSurfaceHolder().getCallbacks().size());

        reader.onBackPressed();
        scanner.destroy();
        // Back followed by destroy reaches onOperationCancelled, stored as -1.
        assertEquals(Integer.valueOf(-1), result.code);
    }

    @Test
    public void rotatingTheNextScannerReportsNothingAndBackOneCancel() {
        // one scan ends (by back: decoding a code needs Play services), then the next scanner is turned
        Result first = new Result();
        ActivityController<QRReader> scanner = openScanner(first);
        scanner.get().onBackPressed();
        scanner.destroy();
        assertEquals(Integer.valueOf(-1), first.code);

        Result next = new Result();
        scanner = openScanner(next);
        // A copy of the current configuration, so only orientation and screen size change.
        Configuration turned = new Configuration(scanner.get().getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        turned.screenWidthDp = turned.screenHeightDp;
        // Width comes from the unchanged resources because turned.screenWidthDp was already
        // overwritten; 320 by 470 becomes 470 by 320.
        turned.screenHeightDp = scanner.get().getResources().getConfiguration().screenWidthDp;
        // The configuration change recreates the activity; the scan in progress must report
        // nothing.
        scanner.configurationChange(turned);
        assertNull(next.code);
        scanner.get().onBackPressed();
        scanner.destroy();
        assertEquals(Integer.valueOf(-1), next.code);
    }

    @Test
    public void galleryImageNeedsAnOperationalDetector() {
        Result result = new Result();
        ActivityController<QRReader> scanner = openScanner(result);
        QRReader reader = scanner.get();
        ImageButton gallery = reader.findViewById(R.id.ac_sdk_qrreader_btn_load_qr);
        // Without a customized icon the button shows the default gallery drawable.
        assertEquals(R.drawable.ic_sdk_gallery_24px, shadowOf(gallery.getDrawable()).getCreatedFromResId());
        gallery.performClick();
        // The click starts a chooser for result, whose answer is delivered back below.
        Intent chooser = shadowOf(reader).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

        Uri image = Uri.parse("content://media/external/images/1");
        // Lets the content resolver return the PNG bytes for the image URI.
        shadowOf(reader.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(png()));
        shadowOf(reader).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(image));
        // No Play services here, so the detector is not operational: the screen says so and stays
        assertEquals("QR-code scanner unavaliable", ShadowToast.getTextOfLatestToast());
        // The screen stays open and no callback fires.
        assertFalse(reader.isFinishing());
        assertNull(result.code);
    }
}
