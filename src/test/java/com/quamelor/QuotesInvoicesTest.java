/*
 * Drives the quotes-and-invoices screens through Robolectric and checks both what they show and
 * the rows they leave in the database. Helpers seed the client, article, settings and document
 * tables with SQL, then tap icons, rows and menu items through the shared AppStart driver. The
 * driver keeps the current activity, the last started intent and the welcome page between calls.
 * Each test launches first and passes the welcome page before touching the lists. PDF rendering
 * and printing go through PdfStandIns shadows, whose log of drawn strings the preview and
 * demo-stamp tests read.
 */
package com.quamelor;

import static com.quamelor.AppStart.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintDocumentAdapter;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.quamelor.invoice.TVListeFac;
import com.quamelor.invoice.TVModiFac;
import com.quamelor.moteur.BillingHelper;
import com.quamelor.R;
import com.quamelor.moteur.DatabaseManager;
import com.quamelor.moteur.FileStorage;
import com.quamelor.moteur.ReportFormatter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Quotes and invoices: lists, editor, lines, PDF, print, email, restore. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1200dp", shadows = {PdfStandIns.ShadowPdfDocument.class, PdfStandIns.ShadowPdfRenderer.class,
        PdfStandIns.ShadowPdfPage.class, PdfStandIns.ShadowPrintManager.class, PdfStandIns.ShadowGallery.class})
public class QuotesInvoicesTest extends AppTest {

    static byte[] readAll(InputStream in) throws IOException {
        // Try-with-resources on the parameter closes the stream even when reading fails, so
        // callers may pass a stream they just opened.
        try (in) {
            return in.readAllBytes();
        }
    }

    // One driver per test instance; every helper below goes through it, so its notion of the
    // current activity is shared state.
    private final AppStart app = new AppStart();
    private final DatabaseManager db = DatabaseManager.getInstance();

    /** The icon or field of a row, by the code or row id RowAdapter puts in its tag. */
    static View tagged(Activity a, Class<? extends View> type, int code, int shift) {
        // The tag is a Long: with shift 0 the int cast keeps only its low 32 bits, which hold an
        // icon code; with shift 32 the high half holds a row id. Icons and fields are therefore
        // looked up with different shifts.
        return AppStart.find(a.getWindow().getDecorView(), v -> type.isInstance(v) && v.getTag() instanceof Long
                && (int) ((Long) v.getTag() >> shift) == code);
    }

    private Activity tapIcon(int code) throws Exception {
        return app.act(a -> tagged(a, ImageView.class, code, 0).performClick());
    }

    private Activity longTap(String label) throws Exception {
        return app.act(a -> {
            // The label's own view is usually not long-clickable, so the loop climbs to the first
            // ancestor that is; it would fail at the root if none were.
            View v = AppStart.find(a.getWindow().getDecorView(), label);
            while (!v.isLongClickable()) v = (View) v.getParent();
            v.performLongClick();
        });
    }

    private void type(Activity a, int row, String value) {
        // A field is found by its row id in the tag's high half, hence shift 32.
        EditText e = (EditText) tagged(a, EditText.class, row, 32);
        // Focus is given before and taken away after setText, as when a user types into a field
        // and leaves it.
        e.requestFocus();
        e.setText(value);
        e.clearFocus();
    }

    /** A client on 30 days, two articles, and the tax regime with line discounts and a 20% rate. */
    private void catalogue() {
        // The client's value 4 in CLCRE is the 30 days named above; that is the default the
        // editor's due-date row shows until changed.
        sql("INSERT INTO CL (CLSO,CLPP,CLNO,CLPRE,CLEM,CLCRE,CLVAL) VALUES (?,?,?,?,?,?,?)", "Acme", 0, "", "", "a@acme.test", 4, 1);
        sql("INSERT INTO AR (ARLI,ARPU,ARUN,ARRE,ARIN,ARVAL,ARTAX) VALUES (?,?,?,?,?,?,?)", "Widget", 1250, "u", "W1", 0, 1, 1);
        sql("INSERT INTO AR (ARLI,ARPU,ARUN,ARRE,ARIN,ARVAL,ARTAX) VALUES (?,?,?,?,?,?,?)", "Gadget", 400, "u", "G1", 0, 1, 1);
        sql("UPDATE PA SET PAI=? WHERE PAID=?", 2, 1019);
        sql("UPDATE PA SET PAI=? WHERE PAID=?", 22, 2600);
        sql("UPDATE PA SET PAI=?, PAT=? WHERE PAID=?", 20000, "TVA", 1021);
        // Settings are cached by ReportFormatter, so they must be reloaded after the PA updates or
        // the old values stay in use.
        ReportFormatter.getInstance().loadSettings();
    }

    /** The company identity and its header lines on the documents, as the settings screens leave them. */
    private void company() {
        for (int k = 1001; k <= 1004; k++) {
            sql("UPDATE PA SET PAT=? WHERE PAID=?", "Co " + k, k);
            // One header row is added for each identity setting 1001 to 1004. Without these,
            // validation is refused with PRMENT_verif.
            sql("INSERT INTO PAN (CLID,PANT,PANI1,PANI2,PANI3) VALUES (?,?,?,?,?)", 3000, "", k, k, 0);
        }
    }

    /** Picks the article in the article list, then sets quantity, price and discount in the line editor. */
    private Activity addLine(String article, String quantity, String price, String discount) throws Exception {
        tapIcon(432);
        Activity line = longTap(article);
        type(line, 2002, quantity);
        type(line, 2003, price);
        type(line, 2004, discount);
        return app.act(a -> a.findViewById(R.id.actionbutton).performClick());
    }

    /** The menu of the list row showing the label, then its item. */
    private Activity menu(String row, String item) throws Exception {
        // The row is tapped first to open its menu; choose then picks the item by its translated
        // text.
        app.tap(row);
        return app.choose(text(item));
    }

    /** An icon of the list row showing the label. */
    private void tapRowIcon(String label, int icon) throws Exception {
        app.act(a -> {
            View v = AppStart.find(a.getWindow().getDecorView(), label);
            while (!(v.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) v = (View) v.getParent();
            v.findViewById(icon).performClick();
        });
    }

    private android.app.Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private void slide(int slider, int progress) {
        ((android.widget.SeekBar) dialog().findViewById(slider)).setProgress(progress);
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** A document as the editor leaves it: type, date and net amount. */
    private int document(int type, String date, int amount) {
        int id = db.insertEntry(type, 0);
        // The time of day is appended because dates are stored as full timestamps. EFMTHNET and
        // EFMTNETAP get the same amount, which is the figure the lists display, e.g. 10000 shows
        // as 100.00€.
        sql("UPDATE EF SET EFDA=?, EFMTNETAP=?, EFMTHNET=? WHERE EFID=?", date + " 10:00:00", amount, amount, id);
        return id;
    }

    @Test
    public void listsShowTheDocumentsOfTheChosenYearAndPeriod() throws Exception {
        app.launch();
        // A fresh start shows the empty quotes list once the welcome page is closed.
        assertTrue(shown(app.tap("back")).contains(text("FAC_nofac1Dev")));
        document(1, "2025-03-10", 10000);
        document(1, "2026-05-02", 25000);
        document(3, "2026-05-02", 7000);
        String all = shown(app.tap(text("MENU_factures")));
        // The type-3 document of 70.00€ never appears among the invoices, whatever its date.
        assertTrue(all, all.contains("100.00€") && all.contains("250.00€") && !all.contains("70.00€"));
        tapIcon(427);
        slide(R.id.sld_p1, 1);  // the first year: 2025
        String year = shown(app.tap(text("GEN_ok")));
        assertTrue(year, year.contains("100.00€") && !year.contains("250.00€"));
        tapIcon(427);
        slide(R.id.sld_p1, 2);
        slide(R.id.sld_p2, 9);  // May
        String may = shown(app.tap(text("GEN_ok")));
        assertTrue(may, may.contains("250.00€") && !may.contains("100.00€"));
        tapIcon(427);
        slide(R.id.sld_p2, 5);  // January
        // January of 2026 holds none of the three documents, so the empty-selection text is shown.
        assertTrue(shown(app.tap(text("GEN_ok"))).contains(text("FAC_nosel1")));
    }

    @Test
    public void newDocumentOpensTheEditorUntilTheFreeLimit() throws Exception {
        start();
        for (int n = 1; n <= 3; n++) {
            // Each new document opens the editor on the next entry id, 1 to 3, and back returns to
            // the list.
            assertEquals(n, tapIcon(426).getIntent().getIntExtra("paramId", 0));
            assertTrue(app.tap("back") instanceof TVListeFac);
        }
        Activity list = tapIcon(426);  // a fourth one
        // At the free limit the list stays open and shows the purchase offer instead of the
        // editor.
        assertTrue(shown(list), list instanceof TVListeFac && shown(list).contains(text("VP_blapro")));
        app.tap(text("VP_go"));  // the store answers unpaid
        assertEquals(text("VP_nietpro"), toast());
        // A refused purchase creates nothing: still three entries.
        assertEquals(3, count("SELECT COUNT(*) FROM EF"));
        BillingHelper.setPaid(true);
        tapIcon(426);
        app.tap(text("VP_go"));
        assertEquals(text("VP_okpro"), toast());
        assertTrue(tapIcon(426) instanceof TVModiFac);
        assertEquals(4, count("SELECT COUNT(*) FROM EF"));
    }

    @Test
    public void editorBuildsAnInvoiceFromClientAndArticles() throws Exception {
        catalogue();
        start();
        app.tap(text("MENU_factures"));
        Activity editor = tapIcon(426);
        tapIcon(431);
        // Validating with no client chosen is refused with a toast naming the client.
        assertEquals(text("FAC_saicli"), toast());
        app.tap(text("FAC_clinonaff"));
        assertTrue(shown(longTap("Acme")).contains("Acme"));
        addLine("Widget", "3", "10", "5");
        // 3 × 10.00 = 30.00, less the 5% line discount, gives 28.50.
        assertTrue(shown(editor), shown(editor).contains("3 u x 10.00€ = 28.50€ (Remise 5.00%) TVA 20%"));
        app.tap("Widget");  // the line again
        // The line editor opened by tapping the line is the current activity; the quantity goes
        // from 3 to 4, so the line becomes 4 × 10.00 less 5% = 38.00.
        type(app.act(a -> { }), 2002, "4");
        app.act(a -> a.findViewById(R.id.actionbutton).performClick());
        addLine("Gadget", "1", "4", "0");
        tapIcon(433);
        tapRowIcon("Gadget", R.id.id_imgauche);
        tapRowIcon("Gadget", R.id.id_imgdroite);
        tapIcon(435);
        String lines = shown(editor);
        // Only the Widget line remains after the Gadget line is removed.
        assertTrue(lines, lines.contains("4 u x 10.00€ = 38.00€") && !lines.contains("Gadget"));
        app.tap(String.format("%s : %s", text("ACT_ech"), text("ECH_30jn")));
        app.choose(text("ECH_15jn"));
        // Choosing 15 days sets the due date EFDAE 15 days after the document date.
        assertEquals(15, count("SELECT julianday(EFDAE) - julianday(EFDA) FROM EF"));
        type(editor, 1004, "Kitchen");
        String totals = shown(editor);
        // The total of 38.00 gives tax at 20% of 7.60 and a net payable of 45.60.
        assertTrue(totals, totals.contains("38.00€\n  " + text("FAC_totht")) && totals.contains("7.60€\n  " + text("FAC_tottax"))
                && totals.contains("45.60€\n  " + text("FAC_netap")));
        tapIcon(431);
        // The company identity is still missing, so validation stops here until company() fills
        // it.
        assertEquals(text("PRMENT_verif"), toast());
        company();
        tapIcon(431);
        String listed = shown(app.tap(text("GEN_ok")));
        // The validated invoice is listed with its number 1 and its client.
        assertTrue(listed, listed.contains("N° 1 du") && listed.contains("Acme"));
    }

    /** The quotes list, once the welcome page of the first start is closed. */
    private Activity start() throws Exception {
        app.launch();
        return app.tap("back");
    }

    private Activity openEditor(int id) throws Exception {
        start();
        // start comes first so the welcome page is past before the editor is opened directly on
        // the entry.
        app.open(TVModiFac.class.getName(), new Intent().putExtra("paramId", id));
        return app.act(a -> { });
    }

    private void line(int doc, String label, int quantity, int price, int discount, int taxes) {
        // Amounts follow the editor's scale: quantity and discount in hundredths, 200 = 2 and 1000
        // = 10%, and price in cents. Every line gets the same DFRA of 10 and no article.
        sql("INSERT INTO DF (EFID,DFRA,ARID,DFLI,DFQT,DFPU,DFRE,DFTVA) VALUES (?,?,?,?,?,?,?,?)",
                doc, 10, 0, label, quantity, price, discount, taxes);
    }

    private void enter(String row, String value) throws Exception {
        app.tap(row);
        ((EditText) dialog().findViewById(R.id.saisieDia)).setText(value);
        app.tap(text("GEN_ok"));
    }

    @Test
    public void totalsSumEachTaxOnItsBaseBeforeDiscountAndShipping() throws Exception {
        catalogue();
        sql("UPDATE PA SET PAI=?, PAT=? WHERE PAID=?", 5500, "R", 1022);
        int id = document(1, "2026-05-02", 0);
        line(id, "a", 200, 1000, 0, 1);     // 20.00 at 20%
        line(id, "b", 100, 5000, 1000, 2);  // 45.00 after 10% off, at 5.5%
        line(id, "c", 100, 300, 0, 0);      // 3.00 untaxed
        line(id, "d", 100, 1000, 0, 3);     // 10.00 taxed at both rates
        openEditor(id);
        // A 10% discount and 5.00 of shipping are applied to the whole document.
        enter(text("FAC_rem"), "10");
        enter(text("FAC_fdp"), "5");
        String[] columns = {"EFMTH", "EFMTREM", "EFMTHNET", "EFTXT1BA", "EFTXT1MT", "EFTXT2BA", "EFTXT2MT", "EFEFTXT0BA", "EFMTTX", "EFMTNETAP"};
        int[] expected = {7800, 780, 7520, 3000, 600, 5500, 303, 300, 903, 8423};
        for (int i = 0; i < expected.length; i++) assertEquals(columns[i], expected[i], count("SELECT " + columns[i] + " FROM EF WHERE EFID=?", id));
    }

    @Test
    public void validationIsRefusedUntilTheDocumentIsComplete() throws Exception {
        catalogue();
        document(1, "2026-06-01", 1000);
        // An earlier validated invoice dated 2026-06-01 makes a later date necessary for the new
        // one.
        sql("UPDATE EF SET EFTOP=? WHERE EFID=?", 1, 1);
        int id = document(1, "2026-05-02", 0);
        sql("UPDATE EF SET CLID=? WHERE EFID=?", 1, id);
        openEditor(id);
        // each step: the statement (none for the first), the refusal it leads to, then the statement's bind args
        Object[][] steps = {
                {"", "FAC_nodet"},
                {"INSERT INTO DF (EFID,DFRA,DFLI,DFQT,DFPU,DFRE,DFTVA) VALUES (?,?,?,?,?,?,?)", "FAC_pbmt", id, 10, "", 100, 0, 0, 1},
                {"UPDATE EF SET EFMTNETAP=? WHERE EFID=?", "FAC_pbdatf", 1200, id},
                {"UPDATE EF SET EFDA=? WHERE EFID=?", "FAC_libdetvide", "2026-06-02 10:00:00", id},
                {"UPDATE DF SET DFLI=?", "FAC_titobli", "a"},
                {"UPDATE EF SET EFTIT=? WHERE EFID=?", "PRMENT_verif", "t", id},
                {"UPDATE PA SET PAT=? WHERE PAID BETWEEN ? AND ?", "PRMENT_min_yestax", "x", 1001, 1004}};
        // Each statement removes the cause of the previous refusal, so the next tap on validate
        // hits the next check in turn. The order of the steps follows the order of the editor's
        // checks.
        for (Object[] step : steps) {
            String statement = (String) step[0], refusal = (String) step[1];
            // Bind arguments start at index 2 of the step.
            if (!statement.isEmpty()) sql(statement, java.util.Arrays.copyOfRange(step, 2, step.length));
            tapIcon(431);
            // Only the text before the first % is compared, because refusal messages may carry
            // format placeholders.
            assertTrue(refusal, toast().startsWith(text(refusal).split("%")[0]));
        }
        company();
        tapIcon(431);
        // Formatting with "|" as the second argument and splitting on it keeps the confirmation
        // text up to that argument.
        assertTrue(shown(app.act(a -> { })).contains(String.format(text("FAC_cconfval"), "1", "|").split("\\|")[0]));
    }

    /** A validated invoice of Acme, numbered F7, with one line, its PDF not yet made. */
    private int validatedInvoice() {
        int id = document(1, "2026-05-02", 12000);
        // EFTOP 1 marks the invoice validated; EFPRFIX and EFNUM give the number F7.
        sql("UPDATE EF SET CLID=?, EFTOP=?, EFNUM=?, EFPRFIX=?, EFTIT=? WHERE EFID=?", 1, 1, 7, "F", "Kitchen", id);
        line(id, "Widget", 100, 10000, 0, 1);
        return id;
    }

    private byte[] pdf(int id) throws IOException {
        // Reads the PDF kept for the entry; the print and mail checks compare against these bytes.
        return java.nio.file.Files.readAllBytes(new File(FileStorage.getInstance().getPdfPath(id)).toPath());
    }

    @Test
    public void documentMenuActsOnTheInvoice() throws Exception {
        sql("UPDATE PA SET PAI=? WHERE PAID=?", 1, 2021);  // dollars, before the catalogue loads the settings
        catalogue();
        company();
        int id = validatedInvoice();
        // Backslash and $1 have meaning in regex replacement strings; the mail and subject checks
        // below expect them literally.
        sql("UPDATE CL SET CLNO=?", "Smith \\ $1");
        sql("UPDATE EF SET EFTIT=?", "Kitchen $2");
        start();
        Activity list = app.tap(text("MENU_factures"));
        Activity viewer = menu("Acme", "MIM_visu");
        assertTrue(((ImageView) viewer.findViewById(R.id.photo_view)).getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        app.tap("back");
        menu("Acme", "MIM_imp");
        File printed = File.createTempFile("print", ".pdf");
        // The print-manager shadow keeps the adapter the app handed to print, so the test can
        // drive the write itself.
        PrintDocumentAdapter job = ((PdfStandIns.ShadowPrintManager) Shadow.extract(list.getSystemService(Context.PRINT_SERVICE))).adapter;
        job.onWrite(
                new PageRange[]{PageRange.ALL_PAGES}, ParcelFileDescriptor.open(printed, ParcelFileDescriptor.MODE_READ_WRITE),
                new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() { });
        // Printing copies the stored PDF byte for byte.
        assertTrue(java.util.Arrays.equals(pdf(id), java.nio.file.Files.readAllBytes(printed.toPath())));
        ((File) org.robolectric.util.ReflectionHelpers.getField(job, "file")).delete();  // a job without its file fails
        // A one-element array lets the anonymous callback report the failure back to the test.
        String[] failed = {null};
        job.onWrite(
                new PageRange[]{PageRange.ALL_PAGES}, ParcelFileDescriptor.open(printed, ParcelFileDescriptor.MODE_READ_WRITE),
                new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                    @Override public void onWriteFailed(CharSequence error) { failed[0] = String.valueOf(error); }
                });
        assertTrue(failed[0] != null);
        menu("Acme", "MIM_ouvrir");
        // The started intent wraps the actual share intent in EXTRA_INTENT.
        Intent share = app.started.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", share.getType());
        menu("Acme", "MIM_email");
        assertEquals("a@acme.test", app.started.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String mail = app.started.getStringExtra(Intent.EXTRA_TEXT);
        // 100.00 plus 20% tax gives 120.00, shown in dollars because of the setting changed at the
        // start.
        assertTrue(mail, mail.contains("120.00$") && mail.contains(" Smith \\ $1,"));
        assertTrue(app.started.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("F7 - Kitchen $2"));
        android.net.Uri attached = app.started.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("application/pdf", list.getContentResolver().getType(attached));
        // The attachment, read through the content resolver, has the same bytes as the stored PDF.
        assertTrue(java.util.Arrays.equals(pdf(id), readAll(list.getContentResolver().openInputStream(attached))));
        menu("Acme", "MIM_marqclot");
        app.tap("OK");  // the receipt date: today
        // Marking it paid sets EFTOP to 3 and records a receipt of the full 120.00, linked through
        // RF.
        assertEquals(3, count("SELECT EFTOP FROM EF WHERE EFID=?", id));
        assertEquals(12000, count("SELECT RE.REMTH FROM RE JOIN RF ON RE.REID=RF.REID WHERE RF.EFID=?", id));
        menu("Acme", "MIM_enlevclot");
        app.tap(text("GEN_ok"));
        assertEquals(1, count("SELECT EFTOP FROM EF WHERE EFID=?", id));
        // Removing the mark returns EFTOP to 1 and deletes the receipt.
        assertEquals(0, count("SELECT COUNT(*) FROM RE"));
        Activity copy = menu("Acme", "MIM_dup");
        assertEquals(text("FAC_dup"), toast());
        // The copy opens in the editor as entry 2, with the lines copied.
        assertEquals(2, copy.getIntent().getIntExtra("paramId", 0));
        assertEquals("Widget", value("SELECT DFLI FROM DF WHERE EFID=?", 2));
    }

    @Test
    public void quoteMenuMarksConvertsAndUndoesTheLastValidationWithinTheLimit() throws Exception {
        catalogue();
        int id = document(3, "2020-05-02", 12000);
        sql("UPDATE EF SET CLID=?, EFTOP=?, EFNUM=?, EFPRFIX=?, EFTIT=? WHERE EFID=?", 1, 1, 1, "D", "Kitchen", id);
        sql("UPDATE PA SET PAI=? WHERE PAID=?", 2, 2008);
        line(id, "Widget", 100, 10000, 0, 1);
        start();
        String validated = String.format("(%s) Kitchen", text("FAC_topVal"));
        menu(validated, "MIM_marqrefus");
        // Refused sets EFTOP to 4; removing the mark restores 1.
        assertEquals(4, count("SELECT EFTOP FROM EF WHERE EFID=?", id));
        menu(validated, "MIM_enlevmarq");
        assertEquals(1, count("SELECT EFTOP FROM EF WHERE EFID=?", id));
        menu(validated, "MIM_devfac");
        assertEquals(text("FAC_transok"), toast());
        // Converting creates an invoice, type 1, carrying the quote's line.
        assertEquals("Widget", value("SELECT DFLI FROM DF JOIN EF USING (EFID) WHERE EFTYP=?", 1));
        menu(validated, "MIM_dup");
        app.tap("back");  // three documents now
        // With three documents, the free limit now blocks both conversion and duplication, and
        // shows the offer.
        assertTrue(shown(menu(validated, "MIM_devfac")).contains(text("VP_blapro")));
        app.tap(text("GEN_ok"));
        assertTrue(shown(menu(validated, "MIM_dup")).contains(text("VP_blapro")));
        app.tap(text("GEN_ok"));
        assertEquals(3, count("SELECT COUNT(*) FROM EF"));
        tapIcon(427);
        slide(R.id.sld_p1, 1);  // 2020
        slide(R.id.sld_p2, 9);  // May
        Activity list = app.tap(text("GEN_ok"));
        app.act(a -> a.findViewById(R.id.id_flash).performLongClick());
        app.act(a -> dialog().onBackPressed());  // dismissed: the action asks again
        app.act(a -> a.findViewById(R.id.id_flash).performLongClick());
        // The confirmation names the quote by prefix and number, D1.
        assertTrue(shown(list).contains(String.format(text("FAC_dvmodif"), "D1")));
        app.tap(text("GEN_ok"));
        // Undoing the validation clears state and number, so EFTOP and EFNUM sum to 0.
        assertEquals(0, count("SELECT EFTOP + EFNUM FROM EF WHERE EFID=?", id));
        // The setting set to 2 at the start drops back to 1 when the last validation is undone.
        assertEquals(1, count("SELECT PAI FROM PA WHERE PAID=?", 2008));
    }

    private static List<String> drawn() {
        // The PdfStandIns log of strings drawn into PDFs since it was last cleared.
        return PdfStandIns.drawn();
    }

    @Test
    public void previewDrawsThePdfInTheLayoutTheSettingsChooseAndShowsItsPages() throws Exception {
        company();
        catalogue();
        sql("UPDATE PA SET PAI=? WHERE PAID=?", 1, 1019);  // no tax: the simple layout
        sql("UPDATE PA SET PAI=? WHERE PAID=?", 2, 2000);  // its second style centres the quantity
        sql("UPDATE PA SET PAI=? WHERE PAID=?", 0, 2002);  // without the unit
        ReportFormatter.getInstance().loadSettings();
        int id = document(1, "2026-05-02", 3000);
        sql("UPDATE EF SET CLID=?, EFCRE=?, EFTIT=? WHERE EFID=?", 1, 3, "Kitchen", id);  // 15 days, the client's 30
        sql("UPDATE PA SET PAT=? WHERE PAID=?", "Paiement : #DELAIPAIEMENT# #ZONE1CLIENT# #TVACLIENT#", 2006);
        sql("UPDATE CL SET CLZ1=?, CLIDTVA=?", "Zone $1", "FR\\12");
        line(id, "Widget", 300, 1000, 0, 0);
        // Forty empty note lines push the document past one page, which EFNBP then records.
        for (int n = 0; n < 40; n++) line(id, "Note " + n, 0, 0, 0, 0);
        Activity editor = openEditor(id);
        Activity viewer = tapIcon(429);
        assertTrue(shown(viewer).contains(text("FAC_prev")));
        // The quantity 300 prints as 3, with no unit, next to the demo stamp and the first line of
        // the dated legend.
        assertTrue(drawn().toString(), drawn().contains("3") && drawn().contains("Widget") && drawn().contains(text("GENE_vdemo"))
                && drawn().contains(String.format(text("PDF_legdatetech"),
                FileStorage.getInstance().formatDateShort(db.parseDate("2026-05-02 10:00:00")), "", "").split("\n")[0]));
        // Each placeholder in the footer setting is replaced, with $ and backslash kept literally.
        // The simple layout has no tax-base legend.
        assertTrue(drawn().toString(), drawn().contains("Paiement : " + text("ECH_15jn") + " Zone $1 FR\\12")
                && !drawn().contains(text("PDF_legtbbase")));
        assertTrue(count("SELECT EFNBP FROM EF WHERE EFID=?", id) > 1);
        ImageView page = viewer.findViewById(R.id.photo_view);
        android.graphics.drawable.Drawable first = page.getDrawable();
        app.act(a -> a.findViewById(R.id.actionbutton).performClick());
        // The action button turns to the next page, so the drawable is replaced.
        assertTrue(first != null && page.getDrawable() != first);
        app.tap("back");
        sql("UPDATE PA SET PAI=? WHERE PAID=?", 2, 1019);  // with tax: the detailed layout
        ReportFormatter.getInstance().loadSettings();
        tapIcon(429);
        // After the reload, the detailed layout draws the tax-base legend.
        assertTrue(drawn().toString(), drawn().contains(text("PDF_legtbbase")) && drawn().contains("3"));
    }

    @Test
    public void theDemoStampStaysUntilProIsBought() throws Exception {
        catalogue();
        company();
        validatedInvoice();
        // Three documents reach the free limit, so tapping new below leads to the purchase.
        document(1, "2026-05-03", 0);
        document(1, "2026-05-04", 0);
        start();
        app.tap(text("MENU_factures"));
        menu("Acme", "MIM_visu");
        assertTrue(drawn().contains(text("GENE_vdemo")));
        app.tap("back");
        BillingHelper.setPaid(true);
        tapIcon(426);  // past the free limit: the purchase
        app.tap(text("VP_go"));
        // The log is cleared so the check below sees only the drawing made after the purchase.
        PdfStandIns.ShadowPdfDocument.drawn.clear();
        menu("Acme", "MIM_visu");
        assertTrue(drawn().contains("Widget") && !drawn().contains(text("GENE_vdemo")));
    }

    /** Opens the file as a file app does: TVListeFac with a VIEW intent. */
    private Activity openFile(File file) throws Exception {
        return open(android.net.Uri.fromFile(file));
    }

    private Activity open(android.net.Uri uri) throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, uri);
        // The handling activity is resolved from the VIEW intent through the package manager, so
        // the test follows the app's intent filters and names no class.
        app.open(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name, view);
        return app.act(a -> { });
    }

    @Test
    public void openingABackupRestoresItsDocuments() throws Exception {
        catalogue();
        validatedInvoice();
        // createBackup answers 0 on success; the backup file is the df6 path that is opened below.
        assertEquals(0, new com.quamelor.dxplus.ZipArchiver().createBackup());
        File backup = new File(FileStorage.getInstance().getDf6Path());
        // The documents are deleted so that only the restore can bring the invoice back.
        db.executeSql("DELETE FROM EF", true, true);
        Activity list = openFile(backup);
        // Only the second line of the restore prompt is checked, since its blank arguments change
        // the first.
        assertTrue(shown(list), shown(list).contains(String.format(text("IMP_carac"), "", "").split("\n")[1]));
        app.tap(text("GEN_ok"));
        assertEquals(text("IMP_ok"), toast());
        app.tap(text("MENU_factures"));
        String invoices = shown(app.tap("back"));  // past the welcome page, not shown over the restore
        assertTrue(invoices, invoices.contains("Kitchen"));
        // The restore brings back exactly the one invoice.
        assertEquals(1, count("SELECT COUNT(*) FROM EF"));
    }

    @Test
    public void aFileThatIsNotABackupIsRefused() throws Exception {
        File notes = File.createTempFile("notes", ".df6");
        java.nio.file.Files.write(notes.toPath(), "not a backup".getBytes(ISO_8859_1));
        openFile(notes);
        // A .df6 file with foreign content is refused with code 2; a wrong extension gives code 5.
        assertEquals(String.format(text("IMP_pbx"), 2), toast());
        openFile(File.createTempFile("notes", ".txt"));
        assertEquals(String.format(text("IMP_pbx"), 5), toast());
        File shared = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ste01/notes");  // no extension
        shared.getParentFile().mkdirs();
        assertTrue(shared.createNewFile());
        for (android.net.Uri uri : new android.net.Uri[]{android.net.Uri.fromFile(shared),
                androidx.core.content.FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "com.quamelor.fileprovider", shared)}) {
            // The toast is reset so the check reads the toast of this opening and not the previous
            // one.
            ShadowToast.reset();
            open(uri);
            assertEquals(String.format(text("IMP_pbx"), 5), toast());
        }
    }
}
