/*
 * Downloads preview and single raw pages of PDF documents, writes them to temporary files and
 * opens their pages, or those of local documents, for rendering. A shared instance, whose context
 * and kid are reset by every getInstance call, holds per-document maps from page number to file
 * and from document id to page count; the download methods fill them and the memory readers look
 * them up. Every opener goes through openRenderer, which keeps the last renderer so closeRenderer
 * can release it after the caller closes its page.
 */
package com.ixtator.sdk.ui.operation;

import android.content.Context;
import android.graphics.pdf.PdfRenderer;
import android.os.Handler;
import android.os.ParcelFileDescriptor;

import com.ixtator.sdk.api.ServerApiCallback;
import com.ixtator.sdk.docs.models.FileData;
import com.ixtator.sdk.docs.utils.DocsUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class DataUtils {
    /**
     * Digits indexed by a 4-bit value from 0 to 15.
     */
    private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static DataUtils instance;
    /**
     * Read at each request attempt, so a later getInstance with another kid changes what pending
     * retries send.
     */
    private String mKid;


    transient Context mContext;
    /**
     * Per document id, page number to the file and page position inside it; all preview pages of a
     * document share one file.
     */
    ConcurrentHashMap<String, ConcurrentHashMap<Integer, IndexPageMap>> mPreviewDocMap = new ConcurrentHashMap<>();
    ConcurrentHashMap<String, Integer> mPreviewDocCounterMap = new ConcurrentHashMap<>();
    /**
     * Per document id, only the raw page downloaded last, since each download replaces the whole
     * inner map.
     */
    ConcurrentHashMap<String, ConcurrentHashMap<Integer, IndexPageMap>> mRawSinglePagesDocMap = new ConcurrentHashMap<>();
    /**
     * Total page count reported with a raw page, not the number of pages cached.
     */
    ConcurrentHashMap<String, Integer> mRawDocCounterMap = new ConcurrentHashMap<>();
    // the renderer, with its descriptor, of the page last opened here
    private PdfRenderer mRenderer;

    private DataUtils() {
    }

    public void setKid(String kid) {
        mKid = kid;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public static DataUtils getInstance(Context context, String kid) {
        if (instance == null) {
            instance = new DataUtils();
        }
        instance.setContext(context);
        instance.setKid(kid);
        return instance;
    }


    void loadRawPdfSinglePageFromServer(String id, int index, PdfRenderCallback callback) {
        // Single-element arrays let the lambda refer to itself and bump its attempt count, as
        // captured locals must be effectively final.
        final Runnable[] runnable = new Runnable[1];
        final int[] attemptCount = new int[1];
        if (mRawSinglePagesDocMap.containsKey(id) && mRawSinglePagesDocMap.get(id) != null &&
                mRawSinglePagesDocMap.get(id).containsKey(index)) {
            // A cached page is reported through onFailed with "already loaded" and no request is
            // made.
            if (callback != null) callback.onFailed("already loaded", null);
        } else {
            // The request re-posts itself on failure, counting attempts
            runnable[0] = () -> {
                attemptCount[0]++;
                DocsUtils.getDocumentRaw(mContext, mKid, id, 1, index, new ServerApiCallback<FileData>() {
                    @Override
                    public void onFailed(Error error) {
                        // Attempts one to nine repost themselves after 1000 ms; the tenth failure
                        // reports, so at most ten requests are made.
                        if (attemptCount[0] < 10) new Handler().postDelayed(runnable[0], 1000);
                        else if (callback != null) callback.onFailed(id, null);
                    }

                    @Override
                    public void onSuccess(FileData result) {
                        File file = fileFromSignData(result.data, mContext);
                        // a page that could not be written is not loaded
                        if (file == null) {
                            if (callback != null) callback.onFailed(id, null);
                            return;
                        }
                        ConcurrentHashMap<Integer, IndexPageMap> pages = new ConcurrentHashMap<>();
                        // The downloaded file holds just this page, so it is stored as page 0
                        // under the requested number: asking for index 5 later opens page 0 of
                        // this file.
                        pages.put(index, new IndexPageMap(0, file));
                        // Replaces any earlier map for id, so the check above only matches the
                        // page fetched last.
                        mRawSinglePagesDocMap.put(id, pages);
                        mRawDocCounterMap.put(id, result.pageCount);
                        if (callback != null) callback.onSuccessful(null, 1);
                    }

                    @Override
                    public void onSessionTimeout() {
                        // A session timeout reports failure at once without retrying.
                        if (callback != null) callback.onFailed(id, null);
                    }
                });
            };
            runnable[0].run();
        }
    }

    /**
     * Has no cache check; each call fetches the preview again and replaces the stored pages and
     * count.
     */
    void loadPreviewPdfFromServer(String id, PdfRenderCallback callback) {
        final Runnable[] runnable = new Runnable[1];
        final int[] attemptCount = new int[1];
        runnable[0] = () -> {
            attemptCount[0]++;
            DocsUtils.getDocumentPreview(mContext, mKid, id, new ServerApiCallback<FileData>() {
                @Override
                public void onFailed(Error error) {
                    if (attemptCount[0] < 10) new Handler().postDelayed(runnable[0], 1000);
                    else if (callback != null) callback.onFailed(id, null);
                }

                @Override
                public void onSuccess(FileData result) {
                    File file = fileFromSignData(result.data, mContext);
                    if (file == null) {
                        if (callback != null) callback.onFailed(id, null);
                        return;
                    }
                    ConcurrentHashMap<Integer, IndexPageMap> pages = new ConcurrentHashMap<>();
                    // With pageCount 3, keys 0, 1 and 2 map to pages 0, 1 and 2 of the same file.
                    for (int i = 0; i < result.pageCount; i++) {
                        pages.put(i, new IndexPageMap(i, file));
                    }
                    mPreviewDocCounterMap.put(id, result.pageCount);
                    mPreviewDocMap.put(id, pages);
                    if (callback != null) callback.onSuccessful(null, result.pageCount);
                }

                @Override
                public void onSessionTimeout() {
                    if (callback != null) callback.onFailed(id, null);
                }
            });
        };
        runnable[0].run();
    }

    /**
     * Each call opens a new descriptor and renderer, kept until closeRenderer; the caller owns the
     * returned page, and a renderer allows only one open page at a time.
     */
    PdfRenderer.Page loadPreviewPageFromMemory(String id, int index) {
        if (mPreviewDocMap.containsKey(id)) {
            ConcurrentHashMap<Integer, IndexPageMap> filesMap = mPreviewDocMap.get(id);
            if (filesMap != null && filesMap.containsKey(index)) {
                IndexPageMap fileMap = filesMap.get(index);
                if (fileMap != null) {
                    try {
                        ParcelFileDescriptor descriptor = ParcelFileDescriptor
                                .open(fileMap.file, ParcelFileDescriptor.MODE_READ_ONLY);
                        PdfRenderer renderer = openRenderer(descriptor);
                        // Opens the page position stored in the entry, which for previews equals
                        // the requested index.
                        return renderer.openPage(fileMap.index);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns 0 for an unknown id, the same as for a document reported with no pages.
     */
    int getPreviewSizeFromMemory(String id) {
        if (mPreviewDocCounterMap.containsKey(id))
            if (mPreviewDocCounterMap.get(id) != null) return mPreviewDocCounterMap.get(id);
        return 0;
    }

    /**
     * Same lookup as the preview reader, but a raw file has one page, so index selects the file
     * and page 0 is opened.
     */
    PdfRenderer.Page loadRawPageFromMemory(String id, int index) {
        if (mRawSinglePagesDocMap.containsKey(id)) {
            ConcurrentHashMap<Integer, IndexPageMap> filesMap = mRawSinglePagesDocMap.get(id);
            if (filesMap != null && filesMap.containsKey(index)) {
                IndexPageMap fileMap = filesMap.get(index);
                if (fileMap != null) {
                    try {
                        ParcelFileDescriptor descriptor = ParcelFileDescriptor
                                .open(fileMap.file, ParcelFileDescriptor.MODE_READ_ONLY);
                        PdfRenderer renderer = openRenderer(descriptor);
                        return renderer.openPage(fileMap.index);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return null;
    }

    int getRawSizeFromMemory(String id) {
        if (mRawDocCounterMap.containsKey(id))
            if (mRawDocCounterMap.get(id) != null) return mRawDocCounterMap.get(id);
        return 0;
    }

    /**
     * Opens page 0 of dataDir/files/DSSDocuments/kid/instanceSerial.pdf, for serial 2 the file
     * 2.pdf; a missing folder or file, or any exception, gives null.
     */
    PdfRenderer.Page loadLocalRawPage(Context context, String kid, int instanceSerial) {
        String docPath;
        try {
            String dataDir = context.getApplicationInfo().dataDir;
            File dssFolder = new File(dataDir + File.separator + "files" + File.separator + "DSSDocuments");
            if (dssFolder.exists() && dssFolder.isDirectory()) {

                docPath = dssFolder + File.separator + kid;
                File folder = new File(docPath);

                if (folder.exists() && folder.isDirectory()) {
                    docPath += File.separator + instanceSerial + ".pdf";
                    File pdfFile = new File(docPath);

                    if (!pdfFile.exists())
                        return null;

                    ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
                    PdfRenderer renderer = openRenderer(descriptor);

                    return renderer.openPage(0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the open renderer for printable.pdf, kept until closeRenderer; null when a folder or
     * the file is missing or opening fails.
     */
    PdfRenderer loadLocalPreview(Context context, String kid) {
        String docPath;
        try {
            String dataDir = context.getApplicationInfo().dataDir;
            File dssFolder = new File(dataDir + File.separator + "files" + File.separator + "DSSDocuments");
            if (dssFolder.exists() && dssFolder.isDirectory()) {
                docPath = dssFolder + File.separator + kid;
                File folder = new File(docPath);
                if (folder.exists() && folder.isDirectory()) {
                    // The preview of a local document is stored beside its numbered pages under a
                    // fixed name.
                    docPath += File.separator + "printable.pdf";
                    File pdfFile = new File(docPath);

                    if (!pdfFile.exists())
                        return null;

                    ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
                    return openRenderer(descriptor);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Writes to a new randomly named file under filesDir/tempFiles; null when it could not be
     * written whole.
     */
    public static File fileFromSignData(byte[] data, Context context) {
        File targetFile = null;
        try {
            // The result of mkdirs is ignored; if the folder is missing, opening the stream throws
            // and null is returned.
            File dirs = new File(context.getFilesDir(), "tempFiles");
            dirs.mkdirs();
            // A random UUID name keeps concurrent downloads from writing the same file; nothing
            // here deletes the file later.
            targetFile = new File(dirs, String.valueOf(UUID.randomUUID()));
            try (OutputStream stream = new FileOutputStream(targetFile)) {
                // Null data throws here, which the outer catch turns into a null result.
                ByteArrayInputStream input = new ByteArrayInputStream(data);
                int read;
                byte[] buffer = new byte[4 * 1024];
                while ((read = input.read(buffer)) != -1)
                    stream.write(buffer, 0, read);
                stream.flush();
            }
        } catch (Exception e) {
            // Removes a partly written file so no truncated PDF is left behind.
            if (targetFile != null) targetFile.delete();
            targetFile = null;
        }
        return targetFile;
    }

    /**
     * A renderer over the descriptor, kept until closeRenderer; a file it can't read keeps no
     * descriptor open.
     */
    private PdfRenderer openRenderer(ParcelFileDescriptor descriptor) throws IOException {
        try {
            // The renderer is stored before it is returned; if construction throws, mRenderer
            // keeps its previous value.
            return mRenderer = new PdfRenderer(descriptor);
        } catch (IOException e) {
            descriptor.close();
            throw e;
        }
    }

    /**
     * Closes the renderer of the page last opened here, once that page is closed.
     */
    void closeRenderer() {
        if (mRenderer != null) mRenderer.close();
        // Cleared so a second call does nothing.
        mRenderer = null;
    }

    /**
     * Each pair of characters becomes one byte, high digit first: "1A" gives 1 * 16 + 10 = 26; an
     * odd length makes the last charAt(i + 1) throw StringIndexOutOfBoundsException.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF turns a negative byte into 0 to 255, so -1 gives 255 and the text
            // "FF".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Pairs a file with the page position to open inside it; it is an inner class, so each entry
     * also refers to its DataUtils.
     */
    class IndexPageMap implements Serializable {
        int index;
        File file;

        IndexPageMap(int index, File file) {
            this.index = index;
            this.file = file;
        }
    }

    interface PdfRenderCallback {
        /**
         * Both download methods here pass a null renderer, putting only the page count in the
         * second argument: 1 for a raw page, the total for a preview.
         */
        void onSuccessful(PdfRenderer renderer, int pagesCount);

        void onFailed(String id, Throwable t);
    }
}
