/*
 * Tests DataUtils against a local DssServer stub. It checks hex conversion in both directions,
 * then loads one raw page and the preview of a server document and checks what is kept in memory.
 * Finally it replaces the temp directory with a plain file so that a page load fails. A helper
 * turns each asynchronous load into a return value by polling its callback while idling the main
 * looper.
 */
package com.ixtator.sdk.ui.operation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.pdf.PdfRenderer;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.ixtator.sdk.TestHost;
import com.ixtator.sdk.auth.keysUtils.Keys;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Consumer;

import stubs.server.DssServer;

@RunWith(RobolectricTestRunner.class)
public class DataUtilsTest {
    private static DssServer server;

    @AfterClass
    public static void stopServer() {
        // Guards against the case where no test started the server, as in a run of hexRoundTrip
        // alone.
        if (server != null) server.stop();
        server = null;
    }

    @Test
    public void hexRoundTrip() {
        byte[] bytes = {0x0A, (byte) 0xFF, 0x00, 0x7F};
        assertEquals("0AFF007F", DataUtils.bytesToHex(bytes));
        // Hex is written in upper case, but reading accepts lower and mixed case: "0aff007F" gives
        // back the same four bytes.
        assertArrayEquals(bytes, DataUtils.hexStringToByteArray("0aff007F"));
    }

    /** What a loader reported: the page count, or the id of a failure. */
    private static Object load(Consumer<DataUtils.PdfRenderCallback> loader) throws Exception {
        // A one-element array lets the anonymous callback store its result. An Integer means
        // success with a page count; a String is the id given to onFailed.
        Object[] out = new Object[1];
        loader.accept(new DataUtils.PdfRenderCallback() {
            @Override public void onSuccessful(PdfRenderer renderer, int pagesCount) { out[0] = pagesCount; }
            @Override public void onFailed(String id, Throwable t) { out[0] = id; }
        });
        // Waits up to 30 seconds, idling the main looper every 10 ms so callbacks posted to it can
        // run. On timeout it returns null, and the caller's assertEquals fails.
        long end = System.currentTimeMillis() + 30_000;
        while (out[0] == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return out[0];
    }

    @Test
    public void pagesFromTheServerAreKeptInMemory() throws Exception {
        server = DssServer.start();
        FragmentActivity activity = TestHost.init(server);
        String kid = TestHost.register(activity, server, null);
        StringBuilder text = new StringBuilder();
        // 120 numbered clauses. The assertions below expect three pages, with page 1 starting at
        // clause 51, so clause 50 ends page 0.
        for (int i = 1; i <= 120; i++) text.append("Clause ").append(i).append(".\n");
        String id = server.addDocument(Keys.loadKeys(activity, kid).getUid(), "contract.txt", text.toString().getBytes(StandardCharsets.UTF_8));
        DataUtils data = DataUtils.getInstance(activity, kid);

        // one raw page of three
        assertEquals(1, load(callback -> data.loadRawPdfSinglePageFromServer(id, 1, callback)));
        assertEquals(3, data.getRawSizeFromMemory(id));
        // The text is searched for as PDF string literals such as "(Clause 51.)", which works only
        // while the page content is stored uncompressed.
        String page = new String(Files.readAllBytes(data.mRawSinglePagesDocMap.get(id).get(1).file.toPath()), StandardCharsets.US_ASCII);
        assertTrue(page.contains("(Clause 51.)") && !page.contains("(Clause 50.)"));
        // Asking again for a page already in memory calls onFailed with "already loaded" as its
        // first argument instead of the document id.
        assertEquals("already loaded", load(callback -> data.loadRawPdfSinglePageFromServer(id, 1, callback)));

        // The preview reports the same three pages as the raw page count above.
        assertEquals(3, load(callback -> data.loadPreviewPdfFromServer(id, callback)));
        assertEquals(3, data.getPreviewSizeFromMemory(id));

        // a page that can't be written (tempFiles is a plain file now) fails and is not kept
        File temp = new File(activity.getFilesDir(), "tempFiles");
        // The directory is emptied first, because File.delete removes only an empty directory.
        // Recreating it as a plain file then makes writing page 0 fail.
        for (File file : temp.listFiles()) file.delete();
        assertTrue(temp.delete() && temp.createNewFile());
        assertEquals(id, load(callback -> data.loadRawPdfSinglePageFromServer(id, 0, callback)));
        // The failure was reported with the document id. The document's page map still exists from
        // the page 1 load but has no entry for page 0.
        assertFalse(data.mRawSinglePagesDocMap.get(id).containsKey(0));
    }
}
