/*
 * Checks Docs and DocsUtils against the server. An uploaded file must come back byte for byte, and
 * a missing id must give the server's 404 with its text. For a document placed on the server
 * directly, the info, one rendered page and the preview must agree with its content. Each test
 * registers a fresh device, so calls are made as that device's user.
 */
package com.ixtator.sdk.docs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentActivity;

import com.ixtator.sdk.ServerTest;
import com.ixtator.sdk.TestHost;
import com.ixtator.sdk.TestHost.Result;
import com.ixtator.sdk.api.ServerApiCallback;
import com.ixtator.sdk.auth.keysUtils.Keys;
import com.ixtator.sdk.docs.models.DownloadDocInfo;
import com.ixtator.sdk.docs.models.FileData;
import com.ixtator.sdk.docs.models.UploadFile;
import com.ixtator.sdk.docs.utils.DocsUtils;
import com.ixtator.sdk.interfaces.GetDocumentInfoCallback;
import com.ixtator.sdk.interfaces.SdkGetDocumentCallback;
import com.ixtator.sdk.interfaces.SdkUploadDocumentCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import stubs.jni.KeyBlobs;
import stubs.server.DssServer;

@RunWith(RobolectricTestRunner.class)
public class DocsTest extends ServerTest {
    private final Docs docs = new Docs();
    private FragmentActivity activity;
    private String kid;

    @Before
    public void setUp() throws Exception {
        activity = TestHost.init(server);
        kid = TestHost.register(activity, server, null);
    }

    /** 120 lines of text: three pages of the views. */
    private static byte[] contract() {
        StringBuilder text = new StringBuilder();
        // 120 clauses, one per line; with three pages the last page starts at clause 101.
        for (int i = 1; i <= 120; i++) text.append("Clause ").append(i).append(": the parties agree.\n");
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void uploadedDocumentDownloadsUnchanged() throws Exception {
        byte[] content = new byte[3000];
        // Random bytes, so a change to any byte anywhere on the way shows up in the comparison.
        KeyBlobs.RANDOM.nextBytes(content);
        // A file name with a space in it.
        File file = new File(activity.getCacheDir(), "scan 1.bin");
        Files.write(file.toPath(), content);
        Result<String> uploaded = new Result<>();
        docs.uploadDocument(activity, kid, new UploadFile("scan 1.bin", "application/octet-stream", "", file.toURI()),
                uploaded.as(SdkUploadDocumentCallback.class));
        String id = uploaded.ok();
        // The server's stored copy is checked before downloading, so a failure shows which
        // direction changed the bytes.
        assertArrayEquals(content, server.document(id));

        Result<byte[]> downloaded = new Result<>();
        docs.downloadDocument(activity, kid, id, downloaded.as(SdkGetDocumentCallback.class));
        assertArrayEquals(content, downloaded.ok());

        Result<byte[]> missing = new Result<>();
        docs.downloadDocument(activity, kid, "doc-none", missing.as(SdkGetDocumentCallback.class));
        assertEquals(Integer.valueOf(404), missing.await().code);
        assertEquals("Not found on the server", missing.description);
    }

    @Test
    public void infoAndPagesDescribeTheDocument() throws Exception {
        byte[] content = contract();
        // Placed on the server under the device's uid, bypassing upload.
        String id = server.addDocument(Keys.loadKeys(activity, kid).getUid(), "contract.txt", content);

        Result<DownloadDocInfo> info = new Result<>();
        DocsUtils.getDocumentInfo(activity, kid, id, info.as(GetDocumentInfoCallback.class));
        // The hash is the Base64 of KeyBlobs.digest over the raw content.
        assertEquals(Base64.getEncoder().encodeToString(KeyBlobs.digest(content)), info.ok().getDocumentHash());
        // The snippet joins the lines with spaces.
        assertTrue(info.value.getSnippet().startsWith("Clause 1: the parties agree. Clause 2"));

        Result<FileData> raw = new Result<>();
        DocsUtils.getDocumentRaw(activity, kid, id, 1, 2, raw.as(ServerApiCallback.class));
        assertEquals(3, raw.ok().pageCount);
        String page = new String(raw.value.data, StandardCharsets.US_ASCII);
        // The page is a PDF drawing each line as a literal string in parentheses; it holds clause
        // 101 but not 100, so a page boundary falls between them.
        assertTrue(page.startsWith("%PDF-") && page.contains("(Clause 101: the parties agree.)") && !page.contains("(Clause 100:"));

        Result<FileData> preview = new Result<>();
        DocsUtils.getDocumentPreview(activity, kid, id, preview.as(ServerApiCallback.class));
        assertEquals(3, preview.ok().pageCount);
        // /Count 3 in the PDF page tree says the preview holds all three pages.
        assertTrue(new String(preview.value.data, StandardCharsets.US_ASCII).contains("/Count 3"));
    }
}
