/*
 * Saves a downloaded PDF page for an issue unless the handler is render-only, then loads that page
 * through PDFHandler. Listeners are told when the page has loaded; the page is then rendered at
 * the thumbnail render size, scaled down, JPEG-compressed and stored with the issue, and listeners
 * receive the scaled bitmap. All work runs on one static pool shared by every handler. Listeners
 * must be attached before start, because the pool thread and the PDF callbacks read the listener
 * list later.
 */
package com.cyraren.hcknewsstand.core;

import android.graphics.Bitmap;
import android.util.Log;

import com.bellatra.handler.PDFHandler;
import com.bellatra.handler.PDFHandlerAdapter;
import com.bellatra.handler.PDFHandlerTask;
import com.cyraren.hcknewsstand.core.object.Issue;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PDFDownloadHandler {
    Issue issue;
    /**
     * Page number used both to save the data and to build the PDF path that is loaded.
     */
    int page;

    /**
     * All handlers share one pool of four threads.
     */
    static ExecutorService pool = Executors.newFixedThreadPool(4);

    byte[] data;

    /**
     * Only the constructor without data sets this, leaving data null so the task skips saving.
     */
    boolean renderOnly = false;

    /**
     * Not synchronized, so attach every listener before start.
     */
    ArrayList<PDFDownloadHandlerInterface> callbacks = new ArrayList<PDFDownloadHandlerInterface>();

    public PDFDownloadHandler(int issueID, int titleID, int page, byte[] data) {
        // If this lookup yields null, the task fails on the pool thread the first time it uses
        // issue.
        this.issue = Cache.getIssueById(issueID, titleID);
        this.page = page;
        this.data = data;
    }

    public PDFDownloadHandler(Issue issue, int page, byte[] data) {
        this.issue = issue;
        this.page = page;
        this.data = data;
    }

    public PDFDownloadHandler(int issueID, int titleID, int page) {
        this.issue = Cache.getIssueById(issueID, titleID);
        this.page = page;
        this.renderOnly = true;
    }

    public void attachListener(PDFDownloadHandlerInterface callback) {
        callbacks.add(callback);
    }

    public void start() {
        if (!renderOnly) {
            // Every call submits a new task, so calling start twice saves and renders twice.
            pool.execute(new SaveAndRender(issue, page, data, false));
        }else{
            pool.execute(new SaveAndRender(issue, page, null, true));
        }
    }


    /**
     * An inner class, so it reads the outer handler's listener list; the other values are copied
     * in when the task is created.
     */
    class SaveAndRender implements Runnable{

        boolean renderOnly = false;

        Issue issue;
        int page;
        byte[] data;

        public SaveAndRender(Issue issue, int page, byte[] data, boolean renderOnly) {
            this.issue = issue;
            this.page = page;
            this.data = data;
            this.renderOnly = renderOnly;
        }

        public void run() {
            if (!renderOnly) {
                // Saving must finish before loadPDFDocument below, which opens the file at
                // getPDFPath for the same page.
                issue.savePDF(data, page);
                Log.d("Saving", issue.name);
            }

            PDFHandlerAdapter callback = new PDFHandlerAdapter() {
                @Override
                public void onPDFLoaded() {

                    for (int i=0; i<callbacks.size(); i++) {
                        // Listeners learn the page is available before its thumbnail is rendered.
                        callbacks.get(i).OnFileLoaded();
                    }

                    // Passes this same adapter, so its onRendered below receives the bitmap.
                    PDFHandler.renderPDF(issue.getPDFPath(page), 0, 0, Engine.ZALTERO_THUMBNAIL_RENDER_WIDTH, Engine.ZALTERO_THUMBNAIL_RENDER_HEIGHT, 1.0f, 1.0f, PDFHandlerTask.RENDER_THUMB, this);
                }

                @Override
                public void onRendered(Bitmap bitmap) {
                    // Scales the 700x999 render to 140x198, about one fifth in each dimension,
                    // with filtering on.
                    Bitmap thumbnail =Bitmap.createScaledBitmap(bitmap, Engine.ZALTERO_THUMBNAIL_SCALED_WIDTH, Engine.ZALTERO_THUMBNAIL_SCALED_HEIGHT, true);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    byte[] byteArray =stream.toByteArray();

                    for (int i=0; i<callbacks.size(); i++) {
                        callbacks.get(i).OnRendered(thumbnail);
                    }

                    // Listeners get the bitmap before the JPEG thumbnail is stored.
                    issue.savePageThumbnail(page, byteArray);
                }
            };

            PDFHandler.loadPDFDocument(issue.getPDFPath(page), callback);
        }
    }
}
