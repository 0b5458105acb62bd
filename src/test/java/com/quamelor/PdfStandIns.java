/*
 * Lets PDF reports be drawn, written, read back and printed in a JVM test, with gallery saves
 * recorded. ShadowPdfDocument keeps each page as a bitmap and records every string drawn on it in
 * a static list. Its writeTo emits a small PDF holding one JPEG image per page; ShadowPdfRenderer
 * finds those JPEG streams again by their Length entry, so ShadowPdfPage can paint them onto a
 * caller's bitmap. The print manager and gallery shadows only keep what they were handed, for a
 * test to inspect. The static fields outlive a single document, so tests read them right after the
 * code under test has run.
 */
package com.quamelor;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-ins, in tests only, for Android's PDF, print and gallery services that Robolectric cannot
 * run. A test lists them in its @Config(shadows = ...) and runs under @GraphicsMode(NATIVE).
 */
public final class PdfStandIns {

    private PdfStandIns() { }

    /** The texts drawn on the pages of the last document begun, all pages in order. */
    static List<String> drawn() {
        // Joins the per-page lists in page order; the result is empty until some document has
        // started a page.
        List<String> all = new ArrayList<>();
        for (List<String> page : ShadowPdfDocument.drawn) all.addAll(page);
        return all;
    }

    /** The texts drawn on page i (from 0) of the last document begun. */
    static List<String> drawn(int page) {
        // Throws IndexOutOfBoundsException when the last document has fewer than page + 1 pages.
        return ShadowPdfDocument.drawn.get(page);
    }

    /**
     * PdfDocument and PdfRenderer have no native code under Robolectric. Here the pages are drawn
     * on bitmaps and written as a PDF of JPEG page images, which the renderer reads back.
     */
    @Implements(PdfDocument.class)
    public static class ShadowPdfDocument {
        /** The texts drawn on each page of the last document begun. */
        static final List<List<String>> drawn = new ArrayList<>();
        /**
         * Bitmaps of this document's pages, in order; each PdfDocument gets its own shadow, so
         * this list holds one document's pages, unlike the static drawn list.
         */
        private final List<Bitmap> pages = new ArrayList<>();

        @Implementation
        protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
            // The first page of a new document clears the texts of the previous document; later
            // pages add to them.
            if (pages.isEmpty()) drawn.clear();
            List<String> texts = new ArrayList<>();
            drawn.add(texts);
            pages.add(Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888));
            // An anonymous Canvas subclass records each drawText call before drawing it, so tests
            // know the texts without reading pixels; only this four-argument overload is recorded.
            Canvas canvas = new Canvas(pages.get(pages.size() - 1)) {
                @Override
                public void drawText(String text, float x, float y, Paint paint) {
                    texts.add(text);
                    super.drawText(text, x, y, paint);
                }
            };
            // Page is built by reflection around the recording canvas, so whatever the code under
            // test draws on the page's canvas lands in that bitmap and in texts.
            return ReflectionHelpers.callConstructor(PdfDocument.Page.class, from(Canvas.class, canvas), from(PdfDocument.PageInfo.class, info));
        }

        @Implementation
        protected void finishPage(PdfDocument.Page page) { }

        @Implementation
        protected void close() { }

        @Implementation
        protected void writeTo(OutputStream out) throws IOException {
            // The PDF is built in memory first, so each object's byte offset is known for the xref
            // table written at the end.
            ByteArrayOutputStream pdf = new ByteArrayOutputStream();
            List<Integer> at = new ArrayList<>();
            StringBuilder kids = new StringBuilder();
            // Objects are numbered 1 for the catalog, 2 for the page tree, then three per page i:
            // 3+3i the page, 4+3i its content stream, 5+3i its image. For two pages the kids are 3
            // and 6.
            for (int i = 0; i < pages.size(); i++) kids.append(3 + 3 * i).append(" 0 R ");
            pdf.write("%PDF-1.4\n".getBytes(ISO_8859_1));
            object(pdf, at, "<</Type/Catalog/Pages 2 0 R>>", null);
            object(pdf, at, "<</Type/Pages/Count " + pages.size() + "/Kids[" + kids + "]>>", null);
            for (int i = 0; i < pages.size(); i++) {
                int w = pages.get(i).getWidth(), h = pages.get(i).getHeight();
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                pages.get(i).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
                // The content stream scales the unit image square to w by h from the origin and
                // draws it, so the image fills the page.
                String draw = "q " + w + " 0 0 " + h + " 0 0 cm /P Do Q";
                object(pdf, at, "<</Type/Page/Parent 2 0 R/MediaBox[0 0 " + w + " " + h + "]/Resources<</XObject<</P "
                        + (5 + 3 * i) + " 0 R>>>>/Contents " + (4 + 3 * i) + " 0 R>>", null);
                // Length is the character count of the draw string, which equals its byte count
                // because the string is ASCII.
                object(pdf, at, "<</Length " + draw.length() + ">>", draw.getBytes(ISO_8859_1));
                // DCTDecode marks the stream as JPEG; ShadowPdfRenderer searches for the exact
                // text /DCTDecode/Length, so the key order here must stay as it is.
                object(pdf, at, "<</Type/XObject/Subtype/Image/Width " + w + "/Height " + h
                        + "/ColorSpace/DeviceRGB/BitsPerComponent 8/Filter/DCTDecode/Length " + jpeg.size() + ">>", jpeg.toByteArray());
            }
            // Byte offset of the xref table, written after startxref.
            int xref = pdf.size();
            // Entry 0 is the head of the free list; one in-use entry follows per object, each 20
            // bytes long with a ten-digit offset.
            StringBuilder end = new StringBuilder("xref\n0 " + (at.size() + 1) + "\n0000000000 65535 f \n");
            for (int offset : at) end.append(String.format("%010d 00000 n \n", offset));
            end.append("trailer\n<</Size ").append(at.size() + 1).append("/Root 1 0 R>>\nstartxref\n").append(xref).append("\n%%EOF\n");
            pdf.write(end.toString().getBytes(ISO_8859_1));
            pdf.writeTo(out);
        }

        /**
         * Objects are numbered in the order they are written: the offset is recorded before the
         * header, and at.size() after that add is the new object's number, starting at 1.
         */
        private static void object(ByteArrayOutputStream pdf, List<Integer> at, String dict, byte[] stream) throws IOException {
            at.add(pdf.size());
            pdf.write(((at.size()) + " 0 obj\n" + dict).getBytes(ISO_8859_1));
            if (stream != null) {
                pdf.write("\nstream\n".getBytes(ISO_8859_1));
                pdf.write(stream);
                pdf.write("\nendstream".getBytes(ISO_8859_1));
            }
            pdf.write("\nendobj\n".getBytes(ISO_8859_1));
        }
    }

    /** Reads back the page images of a PDF that ShadowPdfDocument wrote. */
    @Implements(PdfRenderer.class)
    public static class ShadowPdfRenderer {
        @RealObject private PdfRenderer real;
        private final List<Bitmap> pages = new ArrayList<>();

        @Implementation
        protected void __constructor__(ParcelFileDescriptor input) throws IOException {
            byte[] pdf;
            try (InputStream in = new FileInputStream(input.getFileDescriptor())) {
                pdf = in.readAllBytes();
            }
            String text = new String(pdf, ISO_8859_1);
            String mark = "/DCTDecode/Length ";
            // Each /DCTDecode/Length occurrence starts one page image. The number after it, up to
            // the next '>', is the JPEG byte count, and the bytes begin 7 characters after the
            // following stream keyword. ISO-8859-1 maps each byte to one char, so indices in text
            // are byte offsets in pdf.
            for (int at = text.indexOf(mark); at >= 0; at = text.indexOf(mark, at + 1)) {
                int start = text.indexOf("stream\n", at) + 7;
                pages.add(BitmapFactory.decodeByteArray(pdf, start, Integer.parseInt(text.substring(at + mark.length(), text.indexOf('>', at)))));
            }
        }

        @Implementation
        protected int getPageCount() {
            return pages.size();
        }

        @Implementation
        protected PdfRenderer.Page openPage(int index) {
            // The real Page is built by reflection, so ShadowPdfPage's constructor runs with this
            // renderer and index.
            return ReflectionHelpers.callConstructor(PdfRenderer.Page.class, from(PdfRenderer.class, real), from(int.class, index));
        }

        @Implementation
        protected void close() { }
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPdfPage {
        private Bitmap page;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            // Takes the decoded bitmap from the renderer's shadow; an index past the page count
            // throws here rather than at render.
            page = ((ShadowPdfRenderer) Shadow.extract(renderer)).pages.get(index);
        }

        @Implementation
        protected void render(Bitmap destination, Rect clip, Matrix transform, int mode) {
            // Clip, transform and mode are ignored: the page image is scaled to fill the whole
            // destination.
            new Canvas(destination).drawBitmap(page, null, new Rect(0, 0, destination.getWidth(), destination.getHeight()), null);
        }

        @Implementation
        protected void close() { }
    }

    /** Prints nothing: keeps the adapter, for a test to write the document with it. */
    @Implements(PrintManager.class)
    public static class ShadowPrintManager {
        PrintDocumentAdapter adapter;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            // Only the last adapter is kept and no layout or write is started, so the test drives
            // the adapter itself.
            this.adapter = adapter;
            return null;
        }
    }

    /** The gallery: keeps the path of the last image saved to it. */
    @Implements(MediaStore.Images.Media.class)
    public static class ShadowGallery {
        /**
         * Static, so the value survives across activities; PlusMenuTest sets it back to null
         * before each start.
         */
        static String saved;

        @Implementation
        protected static String insertImage(ContentResolver resolver, String path, String title, String description) {
            // Only the path is recorded; the title and description are dropped.
            saved = path;
            return "content://media/external/images/media/1";
        }
    }
}
