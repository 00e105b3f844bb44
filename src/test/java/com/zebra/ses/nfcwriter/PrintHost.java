/*
 * Replaces the host's printing in the tests. Any PdfDocument page the app starts draws onto a
 * PageCanvas, which records bitmaps and texts instead of rendering them. Finished pages collect in
 * a static list that nothing here clears, so the list spans every document made since the class
 * was loaded. PrintManager.print only stores the adapter, and the test then drives the print steps
 * itself.
 */
package com.zebra.ses.nfcwriter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's printing for the tests: Robolectric has no native PDF and no print spooler.
 */
class PrintHost {

    /** What one page shows: the barcode images and the texts drawn on it. */
    static class PageCanvas extends Canvas {
        /**
         * Only this drawBitmap overload and drawText(String, float, float, Paint) are recorded.
         * Every other draw call falls through to Canvas and leaves no trace.
         */
        final List<Bitmap> barcodes = new ArrayList<>();
        final List<String> texts = new ArrayList<>();

        @Override
        public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
            barcodes.add(bitmap);
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
        }
    }

    /** A PDF document that keeps its finished pages. */
    @Implements(PdfDocument.class)
    public static class Pdf {
        static final List<PageCanvas> pages = new ArrayList<>();

        /**
         * The empty constructor keeps the native PDF document from being created.
         */
        @Implementation
        protected void __constructor__() {
        }

        @Implementation
        protected PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo) {
            // Builds the Page through its non-public constructor around a fresh PageCanvas, so
            // whatever the app draws lands in the recorder.
            return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                    ClassParameter.from(Canvas.class, new PageCanvas()),
                    ClassParameter.from(PdfDocument.PageInfo.class, pageInfo));
        }

        @Implementation
        protected void finishPage(PdfDocument.Page page) {
            // The cast holds because every page comes from startPage above.
            pages.add((PageCanvas) page.getCanvas());
        }

        @Implementation
        protected void writeTo(OutputStream output) throws java.io.IOException {
            // Writes a short text with the page count instead of real PDF bytes. The count
            // includes pages of earlier documents too.
            output.write(("%PDF pages: " + pages.size()).getBytes());
        }

        @Implementation
        protected void close() {
        }
    }

    /** The print manager, which hands the adapter to the spooler that the test plays. */
    @Implements(PrintManager.class)
    public static class Spooler {
        /**
         * Only the most recent adapter is kept.
         */
        static PrintDocumentAdapter adapter;

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            adapter = documentAdapter;
            // The caller never gets a PrintJob back.
            return null;
        }
    }
}
