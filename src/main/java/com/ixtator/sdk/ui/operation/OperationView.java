/*
 * Builds its layout in code: a scrolling list of document rows above Decline and Confirm buttons.
 * showOperation fills the static options, callback and document list, then starts the activity;
 * onCreate registers itself in sOpenView and builds a row per document, and addToMoOperation
 * appends documents later. Every exit takes the callback out of sCallback before calling it, so
 * each showOperation reports at most one result.
 */
package com.ixtator.sdk.ui.operation;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.ixtator.sdk.R;
import com.ixtator.sdk.interfaces.OperationCallback;
import com.ixtator.sdk.sign.models.ConfirmRequest;
import com.ixtator.sdk.sign.models.DeclineRequest;
import com.ixtator.sdk.sign.models.Document;
import com.ixtator.sdk.sign.models.Operation;
import com.ixtator.sdk.ui.components.SdkPopupMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the documents of an operation and lets the user confirm (the chosen ones, or all of them
 * without multiple choice) or decline them all; back cancels. Like PasswordEnterView it gets its
 * data through static fields, so it must be started via showOperation.
 */
public class OperationView extends AppCompatActivity {
    public enum OperationType { MT, MO }

    /**
     * Static so the static entry points and the activity share them; a new showOperation replaces
     * them even while a screen is still open.
     */
    private static OperationOptions sOptions;
    private static OperationCallback sCallback;
    /**
     * Same order as the rows and mChecks; answer pairs each document with its checkbox by index.
     */
    private static List<Document> sDocuments = new ArrayList<>();
    private static OperationView sOpenView;

    /**
     * One entry per row, null when there is no checkbox, keeping indexes aligned with sDocuments.
     */
    private final List<CheckBox> mChecks = new ArrayList<>();
    private LinearLayout mList;

    public static void showOperation(Context context, OperationOptions options, Operation operation,
                                     boolean setConfirm, OperationCallback callback) {
        sOptions = options;
        sCallback = callback;
        // A fresh list so an earlier operation's documents never carry over; a null operation
        // opens an empty screen that addToMoOperation can fill.
        sDocuments = new ArrayList<>();
        if (operation != null) {
            sDocuments.addAll(Arrays.asList(operation.getDocuments()));
        }
        Intent intent = new Intent(context, OperationView.class);
        // NEW_TASK lets this start from a non-Activity context such as the application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Appends a loaded document to the MO screen, on the main thread.
     */
    public static void addToMoOperation(Document document) {
        // The document enters sDocuments even with no screen open yet, so onCreate's loop builds
        // its row later.
        Runnable add = () -> {
            sDocuments.add(document);
            if (sOpenView != null) sOpenView.addRow(document);
        };
        // Views may only change on the main thread, so calls from other threads are posted to the
        // main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) add.run();
        else new Handler(Looper.getMainLooper()).post(add);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.sdk_operation_title);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(this);
        mList = new LinearLayout(this);
        mList.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(mList);
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout buttons = new LinearLayout(this);
        Button decline = new Button(this);
        decline.setText(R.string.sdk_decline);
        decline.setOnClickListener(v -> answer(false));
        Button confirm = new Button(this);
        confirm.setText(R.string.sdk_confirm);
        confirm.setOnClickListener(v -> answer(true));
        buttons.addView(decline, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(confirm, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(buttons);
        setContentView(root);

        // Documents added before this point are already in sDocuments and get rows from the loop;
        // later ones reach this instance through sOpenView.
        sOpenView = this;
        for (Document document : sDocuments) addRow(document);
    }

    private void addRow(Document document) {
        LinearLayout row = new LinearLayout(this);
        // Without multiple choice the null is still added, so mChecks keeps one entry per row.
        CheckBox check = null;
        if (sOptions.isMultipleChoice()) {
            check = new CheckBox(this);
            check.setChecked(true);
            row.addView(check);
        }
        mChecks.add(check);
        TextView name = new TextView(this);
        name.setText(document.getSnippet() != null ? document.getSnippet() : document.getId());
        row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The button appears only if the document has at least one view, and the menu offers only
        // the views it has.
        if (document.isRawViewAvailable() || document.isPrintableViewAvailable()) {
            Button more = new Button(this);
            more.setText("\u2026");
            more.setOnClickListener(v -> {
                SdkPopupMenu menu = new SdkPopupMenu(this, sOptions.getOperationType());
                if (document.isRawViewAvailable()) menu.setOnRawClickListener(m -> loadPage(document.getId(), true));
                if (document.isPrintableViewAvailable()) menu.setOnPrintableClickListener(m -> loadPage(document.getId(), false));
                menu.showAsDropDown(v);
            });
            row.addView(more);
        }
        mList.addView(row);
    }

    // Confirm sends the chosen documents as confirmed and the rest as declined; decline declines all.
    private void answer(boolean confirm) {
        List<ConfirmRequest> confirmDocs = new ArrayList<>();
        List<DeclineRequest> declineDocs = new ArrayList<>();
        for (int i = 0; i < sDocuments.size(); i++) {
            Document document = sDocuments.get(i);
            CheckBox check = i < mChecks.size() ? mChecks.get(i) : null;
            // Example: three rows with the second unchecked; confirm yields confirmDocs [first,
            // third] and declineDocs [second], while decline puts all three in declineDocs.
            if (confirm && (check == null || check.isChecked())) {
                confirmDocs.add(new ConfirmRequest(document.getId(), document.getHash()));
            } else {
                declineDocs.add(new DeclineRequest(document.getId()));
            }
        }
        // Cleared before finish so a second tap or back press finds null and reports nothing; the
        // callback runs after finish is requested.
        OperationCallback callback = sCallback;
        sCallback = null;
        finish();
        if (callback == null) return;
        if (confirm) callback.onConfirmResult(confirmDocs, declineDocs);
        else callback.onDeclineResult(declineDocs);
    }

    @Override
    public void onBackPressed() {
        OperationCallback callback = sCallback;
        sCallback = null;
        finish();
        // Back reports cancellation with no document lists, unlike an explicit decline.
        if (callback != null) callback.onOperationCancelled();
    }

    @Override
    protected void onDestroy() {
        // Cleared only if it still points here, so a newer screen already registered by its own
        // onCreate is kept.
        if (sOpenView == this) sOpenView = null;
        super.onDestroy();
    }

    /**
     * Shows page 0 of the document's raw or printable PDF: a local copy under
     * files/DSSDocuments/<kid>/ when there is one, else the pages DataUtils keeps in memory or
     * loads from the server.
     */
    private void loadPage(String id, boolean raw) {
        String kid = sOptions.getSession().getKid();
        DataUtils dataUtils = DataUtils.getInstance(getApplicationContext(), kid);
        // Only the printable view looks for a local preview file; the raw view looks for a local
        // raw page instead.
        PdfRenderer local = raw ? null : dataUtils.loadLocalPreview(this, kid);
        PdfRenderer.Page page = raw ? dataUtils.loadLocalRawPage(this, kid, 0) : local != null ? local.openPage(0) : null;
        // A local page wins; for the printable view a preview already in memory (size above 0)
        // comes next; only when both miss is the server asked.
        if (page != null || !raw && dataUtils.getPreviewSizeFromMemory(id) > 0) {
            showPage(page != null ? page : dataUtils.loadPreviewPageFromMemory(id, 0));
            return;
        }
        // Both callback outcomes run this same memory read on the UI thread; a null result ends in
        // the not-loaded toast.
        Runnable show = () -> showPage(raw ? dataUtils.loadRawPageFromMemory(id, 0) : dataUtils.loadPreviewPageFromMemory(id, 0));
        DataUtils.PdfRenderCallback callback = new DataUtils.PdfRenderCallback() {
            @Override
            public void onSuccessful(PdfRenderer renderer, int pagesCount) {
                runOnUiThread(show);
            }

            @Override
            public void onFailed(String failedId, Throwable t) {
                // A raw page loaded before is reported as a failure; it is then taken from memory.
                runOnUiThread(show);
            }
        };
        if (raw) dataUtils.loadRawPdfSinglePageFromServer(id, 0, callback);
        else dataUtils.loadPreviewPdfFromServer(id, callback);
    }

    private void showPage(PdfRenderer.Page page) {
        if (page == null) {
            Toast.makeText(this, R.string.sdk_page_not_loaded, Toast.LENGTH_SHORT).show();
            return;
        }
        // Sized to the page in points and erased to white first, because the renderer leaves
        // unpainted pixels as they are, which would otherwise stay transparent.
        Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        // The page and then the DataUtils renderer are closed before the dialog shows, as a
        // PdfRenderer allows one open page at a time and the bitmap already holds the pixels.
        page.close();
        DataUtils.getInstance(getApplicationContext(), sOptions.getSession().getKid()).closeRenderer();
        ImageView image = new ImageView(this);
        image.setImageBitmap(bitmap);
        new AlertDialog.Builder(this).setView(image).setPositiveButton(android.R.string.ok, null).show();
    }
}
