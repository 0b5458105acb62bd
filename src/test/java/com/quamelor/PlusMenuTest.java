/*
 * Runs the plus menu's jobs end to end under native graphics: dashboard totals and charts, period
 * reports drawn as PDFs, late invoices, monthly export archives, database backup and restore, help
 * pages, the support mail and the paid offer. startOnPlus launches the app, optionally files
 * clients, documents and a receipt through the database manager and SQL, and then opens the plus
 * menu, which every test starts from. The PdfStandIns shadows capture what was drawn, printed or
 * saved, and ImageFiles makes chart loading behave as on a device. Expected amounts are hundredths
 * formatted by the same ReportFormatter the screens use, so the locale does not break the
 * comparisons.
 */
package com.quamelor;

import static com.quamelor.AppStart.idle;
import static com.quamelor.AppStart.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.print.PrintDocumentAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quamelor.dxplus.DashAdapter;
import com.quamelor.dxplus.ReportBuilder;
import com.quamelor.dxplus.ZipArchiver;
import com.quamelor.invoice.TVListeFac;
import com.quamelor.invoice.TVModiFac;
import com.quamelor.moteur.AppSettings;
import com.quamelor.moteur.BillingHelper;
import com.quamelor.moteur.DatabaseManager;
import com.quamelor.moteur.DatabaseReader;
import com.quamelor.moteur.FileStorage;
import com.quamelor.moteur.ImportHeader;
import com.quamelor.moteur.ReportFormatter;
import com.quamelor.moteur.ReportItem;
import com.quamelor.moteur.TVnewMenu;
import com.quamelor.touch.TouchImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNativeBitmapFactory;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The plus menu's jobs, from the app's start, on documents and payments filed as the app files them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h4000dp", shadows = {PdfStandIns.ShadowPdfDocument.class, PdfStandIns.ShadowPdfRenderer.class,
        PdfStandIns.ShadowPdfPage.class, PdfStandIns.ShadowPrintManager.class, PdfStandIns.ShadowGallery.class,
        PlusMenuTest.ImageFiles.class})
public class PlusMenuTest extends AppTest {

    /**
     * Under native graphics, Robolectric's BitmapFactory.decodeFile creates a missing file (its
     * ShadowLinux.open picks "rw" from the permission bits, not the flags). A device finds no file
     * and returns null, which this does; an existing file is decoded from a stream.
     */
    @Implements(value = BitmapFactory.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
    public static class ImageFiles extends ShadowNativeBitmapFactory {
        /**
         * Only decodeFile is replaced; the other BitmapFactory methods keep running natively
         * because callNativeMethodsByDefault is set.
         */
        @Implementation
        protected static Bitmap decodeFile(String path, BitmapFactory.Options options) {
            // A null or missing path returns null before any open, so no empty file is created
            // that a later exists() check would find; the test for a period without data relies on
            // this.
            if (path == null || !new File(path).isFile()) return null;
            try (InputStream in = new FileInputStream(path)) {
                return BitmapFactory.decodeStream(in, null, options);
            } catch (IOException e) {
                return null;
            }
        }
    }

    private final AppStart app = new AppStart();
    private final DatabaseManager db = DatabaseManager.getInstance();
    private final FileStorage storage = FileStorage.getInstance();
    private final ReportFormatter formatter = ReportFormatter.getInstance();

    // Formats hundredths with the currency mark, as the screens show amounts, so the expected text
    // matches the locale in use.
    private String money(int hundredths) {
        return formatter.formatCurrency(hundredths, true);
    }

    /** The texts drawn on page i of the last PDF made, each followed by '|'. */
    private static String page(int i) {
        // Each text is followed by '|', so a search such as |F2| matches one whole drawn text and
        // not part of a longer one.
        StringBuilder out = new StringBuilder();
        for (String text : PdfStandIns.drawn(i)) out.append(text).append('|');
        return out.toString();
    }

    /** A validated document numbered F + its id, due on its date; its tax is at one rate. */
    private int doc(int type, int client, String date, int net, int rate) {
        // insertEntry creates the row and returns its id; the update then fills in dates, number
        // and amounts, so the document number is F followed by the id.
        int id = db.insertEntry(type, client);
        // Rates are in thousandths of a percent: 20000 means 20 percent, so a net of 100000 gives
        // 100000 * 20000 / 100000 = 20000, and 5500 on 50000 gives 2750. The division rounds down.
        int tax = net * rate / 100000;
        // Both date columns get the same day and time, so a document falls due on its own date
        // unless an update moves the second one; the total is net plus tax.
        sql("UPDATE EF SET EFDA=?, EFDAE=?, EFTOP=?, EFNUM=?, EFPRFIX=?, EFMTHNET=?, EFMTTX=?, EFMTNETAP=?,"
                + " EFTXT1PO=?, EFTXT1BA=?, EFTXT1MT=? WHERE EFID=?", date + " 10:00:00", date + " 10:00:00", 1, id,
                "F", net, tax, net + tax, rate, net, tax, id);
        return id;
    }

    /**
     * Starts the app (its welcome page closed) and opens the plus menu. With data: Acme (a company
     * of the family Industrie) and Martin Paul (a private client); invoices F1 (paid on 2024-03-01),
     * F2, credit note F3, F4 in 2023, F5 due in 2099, quote F6 and an unvalidated F7.
     */
    private Activity startOnPlus(boolean data) throws Exception {
        // Cleared first because the gallery shadow's field is static and would otherwise keep a
        // path from an earlier test.
        PdfStandIns.ShadowGallery.saved = null;
        app.launch();
        TVListeFac quotes = (TVListeFac) app.tap("back");
        if (data) {
            sql("INSERT INTO FCL (FCLID,FCLLI) VALUES (?,?)", 50, "Industrie");
            // The client ids 1 and 2 passed to doc below rely on these being the first two client
            // rows: the company client first, then the private client.
            sql("INSERT INTO CL (CLSO,CLPP,CLNO,CLPRE,FCLID,CLVAL,CLCRE) VALUES (?,?,?,?,?,?,?)", "Acme", 0, "", "", 50, 1, 1);
            sql("INSERT INTO CL (CLSO,CLPP,CLNO,CLPRE,FCLID,CLVAL,CLCRE) VALUES (?,?,?,?,?,?,?)", "", 1, "Martin", "Paul", 0, 1, 1);
            // Document ids, and so the numbers F1 to F7, follow the order of these calls.
            int paid = doc(1, 1, "2024-02-10", 100000, 20000);
            doc(1, 2, "2024-05-10", 50000, 5500);
            doc(2, 1, "2024-05-20", 10000, 20000);
            doc(1, 1, "2023-11-20", 7000, 0);
            // F5's due date is moved far ahead, so it is never late.
            sql("UPDATE EF SET EFDAE=? WHERE EFID=?", "2099-01-01 10:00:00", doc(1, 2, "2024-06-01", 20000, 20000));
            doc(3, 1, "2024-05-15", 99900, 0);
            // F7 is set back to unvalidated right after it is filed.
            sql("UPDATE EF SET EFTOP=? WHERE EFID=?", 0, doc(1, 1, "2024-05-12", 88800, 0));
            // The receipt pays F1 and is filed before the plus menu opens, so every screen opened
            // afterwards finds it.
            quotes.createReceipt(paid, new DateTime(2024, 3, 1, 10, 0));
        }
        return app.tap(text("MENU_plus"));
    }

    /** The n-th shown view of this id. */
    private static View view(Activity activity, int id, int n) {
        // Only visible views count, in depth-first order, so n picks among what the user sees.
        List<View> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), id, found);
        return found.get(n);
    }

    private static void collect(View view, int id, List<View> out) {
        // A hidden view hides its whole subtree, so the walk stops there.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view.getId() == id) out.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), id, out);
    }

    @Test
    public void dashboardTotalsFollowModeYearAndGrouping() throws Exception {
        // Set before the app starts, so the screens read this regime when they open.
        AppSettings.getInstance().setTaxRegime(2);  // a tax regime
        startOnPlus(true);
        Activity dash = app.tap(text("PLUS_dash"));
        // The first year shown holds only F4: one sale of 7000 at a zero rate.
        assertTrue(shown(dash).contains("2023\n  1 " + text("PATE_vte1") + "\n  " + text("PATE_tvtes") + "\n  " + money(7000)));
        // The year is a picker: tapping its label opens the choices and choose picks one.
        app.tap("2023");
        app.choose("2024");
        // quotes and unvalidated documents left out, credit notes taken off
        String sales = shown(dash);
        // For the chosen year, F1 100000 + F2 50000 + F5 20000 - F3 10000 = 160000 over four
        // documents; F6 and F7 add nothing.
        assertTrue(sales, sales.contains("4 " + text("PATE_vtes") + "\n  " + text("PATE_tvtes") + "\n  " + money(160000)));
        // The first quarter holds F1 alone; the second is 50000 - 10000 + 20000 = 60000.
        assertTrue(sales, sales.contains(text("DASH_t1p") + "\n  " + money(100000)));
        assertTrue(sales, sales.contains(text("DASH_t2p") + "\n  " + money(60000)));
        // Month 5 is F2 less F3, 40000; month 6 is F5, 20000.
        assertTrue(sales, sales.contains(text("GRAPH_m5") + "\n  " + money(40000) + "\n  " + text("GRAPH_m6") + "\n  " + money(20000)));
        app.tap(text("MENU_factures"));
        // Payments mode counts the single receipt on F1, 100000.
        app.choose(text("MENU_regl"));
        assertTrue(shown(dash).contains("1 " + text("PATE_enc1") + "\n  " + text("PATE_tenc") + "\n  " + money(100000)));
        app.tap(text("MENU_regl"));
        app.choose(text("PRMENT_taxparag"));
        // Taxes: 20000 on F1, 2750 on F2, 4000 on F5, less 2000 on the credit note, which makes
        // 24750.
        assertTrue(shown(dash).contains("2024\n  4 " + text("PATE_tax") + "\n  " + text("PATE_ttax") + "\n  " + money(24750)));
        app.tap(text("PRMENT_taxparag"));
        app.choose(text("MENU_factures"));
        // Going back to invoices leaves the three chart images written, each of them non-empty.
        for (int chart = 1; chart <= 3; chart++) assertTrue(new File(storage.getImageByType(chart)).length() > 0);
        // each chart's swap switches its grouping
        app.click(view(dash, R.id.img_swap, 0));
        app.click(view(dash, R.id.img_swap, 1));
        assertTrue(shown(dash).contains(text("DASH_palfc") + "\n  " + text("DASH_pala")));
    }

    @Test
    public void dashboardSectionRowRecycledForOneWithoutSubtitleShowsNone() throws Exception {
        startOnPlus(false);
        Activity dash = app.tap(text("PLUS_dash"));
        RecyclerView list = (RecyclerView) view(dash, R.id.my_recycler_view, 0);
        // Two rows of view type 1999: the first with a subtitle, the second from the two-argument
        // constructor with empty text.
        DashAdapter adapter = new DashAdapter(dash, new ArrayList<>(Arrays.asList(
                new ReportItem("Acme", "Industrie", 0, 1999, 0, 0, 0), new ReportItem("", 1999))), true);
        // The dashboard's own list serves as parent, so the row inflates with its real layout
        // parameters.
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, 1999);
        adapter.bindViewHolder(row, 0);
        adapter.bindViewHolder(row, 1);
        assertEquals("", ((TextView) row.itemView.findViewById(R.id.id_libsup)).getText().toString());
    }

    @Test
    public void periodReportOpensItsPagesToPrintAndMail() throws Exception {
        startOnPlus(true);
        Activity dash = app.tap(text("PLUS_dash"));
        app.tap("2023");
        app.choose("2024");
        // Tapping a month without sales leaves the dashboard in front; the identity check proves
        // that no new screen started.
        assertTrue(app.tap(text("GRAPH_m3")) == dash);  // a month without sales opens nothing
        Activity report = app.tap(text("DASH_t2p"));
        assertEquals(3, report.getIntent().getIntExtra("p_nbp", 0));  // the rows, then the client and article sections
        assertNotNull(((ImageView) view(report, R.id.photo_view, 0)).getDrawable());
        app.click(view(report, R.id.printbutton, 0));
        PrintDocumentAdapter printed = ((PdfStandIns.ShadowPrintManager) Shadow.extract(
                report.getSystemService(Context.PRINT_SERVICE))).adapter;
        // The adapter kept by ShadowPrintManager holds the PDF in its private file field, read
        // here by reflection.
        File pdf = ReflectionHelpers.getField(printed, "file");
        assertEquals(new File(storage.getRapDir(), "xRap_fac_2024_t2.pdf"), pdf);
        app.click(view(report, R.id.emailbutton, 0));
        Intent mail = app.started;
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The mailed copy has a different name from the printed file, so only the end of the URI
        // is compared.
        assertTrue(mail.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/rapport_fac_2024_t2.pdf"));
        assertTrue(app.tap("back") == dash);
    }

    @Test
    public void reportPagesHoldThePeriodRowsSectionsAndTaxRates() throws Exception {
        startOnPlus(true);
        String pdf = new File(storage.getRapDir(), "test.pdf").getPath();
        ReportBuilder reports = new ReportBuilder();
        // buildReport returns the number of pages it wrote; each call rewrites the file and,
        // through its first page, resets the drawn texts.
        assertEquals(1, reports.buildReport(0, "2024", 6013, pdf, 0, 0, true));
        String rows = page(0);
        // Only F2, F3 and F5 appear: F1 and F4 lie outside this period, F6 is a quote and F7 is
        // unvalidated.
        for (String no : new String[]{"F1|", "F4|", "F6|", "F7|"}) assertFalse(rows, rows.contains(no));
        assertTrue(rows, rows.contains("F3|Acme|") && rows.contains("|F2|Martin Paul|") && rows.contains("|F5|"));
        // The credit note shows as the negative amount -10000.
        assertTrue(rows, rows.contains(formatter.formatCurrency(-10000, false) + "|"));
        // 60000 is the period's net total, the same as the second quarter on the dashboard.
        assertTrue(rows, rows.contains("|" + formatter.formatCurrency(60000, false) + "|"));
        // Three pages: the rows, then the client and article sections; a private client shows as
        // surname and initial, and a company shows its family.
        assertEquals(3, reports.buildReport(0, "2024", 5, pdf, 1, 1, true));
        assertTrue(page(1), page(1).contains("|Martin P.|") && page(1).contains("|Industrie|"));
        // payments by their own date
        assertEquals(1, reports.buildReport(1, "2024", 3, pdf, 0, 0, true));
        assertTrue(page(0), page(0).contains("|F1|Acme|") && page(0).contains(formatter.formatCurrency(100000, false)));
        // taxes: one line a rate, then their total
        assertEquals(1, reports.buildReport(2, "2024", 6016, pdf, 0, 0, true));
        String taxes = page(0);
        // The 20 percent line: base 100000 + 20000 - 10000 = 110000 and tax 20000 + 4000 - 2000 =
        // 22000.
        assertTrue(taxes, taxes.contains("|" + formatter.formatQuantity(20000, false) + "%|" + formatter.formatCurrency(110000, false) + "|" + formatter.formatCurrency(22000, false) + "|"));
        // The 5.5 percent line holds F2 alone, 50000 and 2750.
        assertTrue(taxes, taxes.contains("|" + formatter.formatQuantity(5500, false) + "%|" + formatter.formatCurrency(50000, false) + "|" + formatter.formatCurrency(2750, false) + "|"));
        assertTrue(taxes, taxes.contains("|Total|" + formatter.formatCurrency(24750, false) + "|"));
    }

    @Test
    public void chartOpensFullScreenAndSavesToTheGallery() throws Exception {
        startOnPlus(true);
        Activity dash = app.tap(text("PLUS_dash"));
        // Index 1 is the second visible main image.
        Activity chart = app.click(view(dash, R.id.img_princ, 1));  // the pie
        assertTrue(shown(chart).contains(String.format(text("RAP_vta"), "2023", "EUR")));
        Bitmap pie = ((BitmapDrawable) ((ImageView) view(chart, R.id.photo_view, 0)).getDrawable()).getBitmap();
        // The height is checked because the bitmap is shown turned.
        assertEquals(1200, pie.getHeight());  // turned a quarter
        assertTrue(view(chart, R.id.photo_view, 0) instanceof TouchImageView);
        // Saving sends the file path of the shown chart, the type-2 image, to the gallery and
        // confirms with a toast.
        app.click(view(chart, R.id.actionbutton, 0));
        assertEquals(text("GRAPH_albok"), ShadowToast.getTextOfLatestToast());
        assertEquals(storage.getImageByType(2), PdfStandIns.ShadowGallery.saved);
        assertTrue(app.tap("back") == dash);
    }

    @Test
    public void aPeriodWithoutDataShowsNoChartAndSavesNone() throws Exception {
        AppSettings.getInstance().setTaxRegime(2);
        startOnPlus(true);
        Activity dash = app.tap(text("PLUS_dash"));
        // Once data exists, the first chart file is present; switching to a tax mode with no tax
        // must delete it rather than leave the old image.
        assertTrue(new File(storage.getImageByType(1)).exists());
        app.tap(text("MENU_factures"));
        app.choose(text("PRMENT_taxparag"));  // no tax in 2023
        assertFalse(new File(storage.getImageByType(1)).exists());
        Activity chart = app.click(view(dash, R.id.img_princ, 0));
        // With no file, ImageFiles returns null and the full-screen view has no drawable.
        assertNull(((ImageView) view(chart, R.id.photo_view, 0)).getDrawable());
        app.click(view(chart, R.id.actionbutton, 0));
        // With nothing to save, the action shows its own failure message.
        assertEquals(text("GRAPH_albniet"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lateInvoicesAreGroupedByClientWithTheTotalDue() throws Exception {
        startOnPlus(true);
        // F8 falls due at midnight tonight, less than a day ahead: not late; F9 fell due yesterday
        sql("UPDATE EF SET EFDAE=? WHERE EFID=?", db.formatDateTime(DateTime.now().plusDays(1).withTimeAtStartOfDay()),
                doc(1, 2, "2024-06-02", 1000, 0));
        // F9, which fell due yesterday, joins the private client's late list.
        sql("UPDATE EF SET EFDAE=? WHERE EFID=?", db.formatDateTime(DateTime.now().minusDays(1)), doc(1, 2, "2024-06-03", 2000, 0));
        String late = shown(app.tap(text("PLUS_retard")));
        // paid, not yet due, quotes and unvalidated documents are left out; credit notes are taken off
        for (String no : new String[]{"F1 ", "F5 ", "F6 ", "F7 ", "F8 "}) assertFalse(late, late.contains("N° " + no));
        int acme = late.indexOf("Acme\n"), martin = late.indexOf("Martin Paul\n");
        // The company client comes first, with F3 and F4 under it, then the private client with F2
        // and F9.
        assertTrue(late, acme > 0 && acme < late.indexOf("N° F3 ") && late.indexOf("N° F4 ") < martin);
        // The private client's F2 is 50000 + 2750 = 52750.
        assertTrue(late, martin < late.indexOf("N° F2 ") && late.contains(": " + money(52750)) && late.contains("N° F9 "));
        // Grand total: 52750 for F2, plus 7000 for F4, less 12000 for F3 (10000 plus 2000 tax),
        // plus 2000 for F9, which makes 49750.
        assertTrue(late, late.contains(String.format(text("RET_tot"), money(52750 + 7000 - 12000 + 2000))));
        assertTrue(app.tap("back") instanceof TVnewMenu);
    }

    @Test
    public void lateInvoicesShowTheNoneRowWhenNothingIsDue() throws Exception {
        startOnPlus(false);
        assertTrue(shown(app.tap(text("PLUS_retard"))).contains(text("RET_aucun")));
    }

    /** Export for May 2024 with the rows showing these texts ticked; returns what it started. */
    private Intent export(String... ticks) throws Exception {
        // Callers must be on the plus menu, since the export screen is opened from it.
        Activity export = app.tap(text("PLUS_io"));
        app.tap(text("EXP_noannee"));
        app.choose("2024");
        app.tap(text("EXP_nomois"));
        app.choose(text("PP2_m5"));
        for (String tick : ticks) app.tap(tick);
        view(export, R.id.actionbutton, 0).performClick();
        // Waits up to 400 times 25 ms, ten seconds, for the screen's private busy flag to clear,
        // idling the main looper each time so that posted results run.
        for (int i = 0; i < 400 && ReflectionHelpers.<Boolean>getField(export, "busy"); i++) {
            Thread.sleep(25);
            idle();
        }
        // Returns null when nothing was started, as when no mail app takes the intent.
        return shadowOf(export).getNextStartedActivity();
    }

    private List<String> entries(String zip) throws IOException {
        List<String> names = new ArrayList<>();
        // Entries are listed in their stored order, so the assertions below also check that order.
        try (ZipFile file = new ZipFile(storage.getExternalFile(zip))) {
            file.stream().forEach(entry -> names.add(entry.getName()));
        }
        return names;
    }

    @Test
    public void exportZipsTheMonthsDocumentsAndReportAndMailsThem() throws Exception {
        startOnPlus(true);
        // Each tick label has a count formatted into it: two invoice documents (F2 and F3) and one
        // report for month 5.
        Intent mail = export(String.format(text("EXP_fpdf"), 2), String.format(text("EXP_frap"), 1));
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        // One attachment per archive, documents and reports.
        assertEquals(2, mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        // The credit note is filed under its own name prefix in the archive.
        assertEquals(Arrays.asList("Facture F2.pdf", "Avoir F3.pdf"), entries("export_fac_2024_05.zip"));
        assertEquals(Arrays.asList("rapport_fac_2024_05.pdf"), entries("quamelor_rapports.zip"));
        app.tap("back");  // the copies are deleted
        assertFalse(new File(storage.getExternalFile("quamelor_rapports.zip")).exists());
    }

    @Test
    public void exportBeforeAndroidMMailsEveryArchive() throws Exception {
        startOnPlus(true);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is lowered to API 22 for this test and restored in finally, because the static
        // is shared by every later test in the process.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        try {
            Intent mail = export(String.format(text("EXP_fpdf"), 2), String.format(text("EXP_frap"), 1));
            List<Uri> streams = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            assertEquals(2, streams.size());
            // Below API 23 the archives are attached as plain file URIs, documents first.
            assertEquals(Uri.fromFile(new File(storage.getExternalFile("export_fac_2024_05.zip"))), streams.get(0));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void exportTakesTheTickedKindsOnlyAndSaysWhenNoMailAppTakesIt() throws Exception {
        startOnPlus(true);
        // checkActivities makes starting an intent that no activity resolves fail, as on a device
        // with no mail app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);  // no mail app
        String quotesRow = String.format(text("EXP_dpdf"), 1);
        // The quotes row is tapped twice, ticking and then unticking it, so only invoices are
        // exported; no intent is started because no mail app takes it.
        assertNull(export(quotesRow, quotesRow, String.format(text("EXP_fpdf"), 2)));
        assertEquals(text("CONN_envmail"), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(storage.getExternalFile("export_fac_2024_05.zip")).exists());
        assertFalse(new File(storage.getExternalFile("export_dev_2024_05.zip")).exists());
        assertTrue(app.tap("back") instanceof TVnewMenu);
    }

    @Test
    public void backupZipsTheDatabaseAndMailsIt() throws Exception {
        startOnPlus(true);
        app.tap(text("SVG_tit"));
        app.tap(text("GEN_ok"));
        assertEquals(Intent.ACTION_SEND, app.started.getAction());
        // The backup is shared through the file provider, with read permission granted to the
        // receiving app.
        assertEquals("content://com.quamelor.fileprovider/dux/quameLor.df6", app.started.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertTrue((app.started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(Arrays.asList("quameLor.db"), entries("quameLor.df6"));
        // the archived database carries the device and the date that a restore reads
        File folder = Files.createTempDirectory("df6").toFile();
        // unzip returns 0 when it succeeds.
        assertEquals(0, new ZipArchiver().unzip(storage.getDf6Path(), folder.getPath()));
        String copy = new File(folder, "quameLor.db").getPath();
        ImportHeader header = new DatabaseReader().readInfo(copy);
        assertEquals(1272, header.getMagic());
        assertEquals(formatter.deviceName(), header.getDevice());
        assertEquals(storage.formatDateShort(new Date()), header.getDate());
        SQLiteDatabase saved = SQLiteDatabase.openDatabase(copy, null, 0);
        // The copy holds all seven documents that startOnPlus filed.
        assertEquals(7, DatabaseUtils.longForQuery(saved, "SELECT COUNT(*) FROM EF", null));
        saved.close();
        // zipped again on a computer that adds a folder of its own, it still opens to its restore
        File again = new File(folder, "again.df6");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(again))) {
            // A folder entry and a resource-fork entry come before the database, as some desktop
            // archivers write them; the restore must still find the database entry.
            for (String name : new String[]{"__MACOSX/", "__MACOSX/._quameLor.db", "quameLor.db"}) {
                zip.putNextEntry(new ZipEntry(name));
                if (name.equals("quameLor.db")) Files.copy(new File(copy).toPath(), zip);
            }
        }
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(again));
        // The activity that resolves this ACTION_VIEW is opened as the system would open it; its
        // dialog names the device and day read from the header.
        app.open(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name, view);
        assertTrue(dialogShows(String.format(text("IMP_carac"), formatter.deviceName(), storage.formatDateShort(new Date()))));
    }

    /** The help page shown, after following link if not null, as its web view would. */
    private static String help(Activity welcome, String link) {
        WebView web = (WebView) view(welcome, R.id.webview, 0);
        // A link is followed by calling the web view client's override as a tap would; the page
        // text is read from the last loadDataWithBaseURL, so pages are loaded as data and not by
        // URL.
        if (link != null) shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "file:///android_asset/" + link);
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void helpPagesFollowTheirLinksAndComeBackToTheIndex() throws Exception {
        Activity welcome = app.launch();  // the first start's page
        assertTrue(help(welcome, null).contains("<h2>Bienvenue</h2>"));
        assertTrue(app.click(view(welcome, R.id.contbutton, 0)) instanceof TVListeFac);
        app.tap(text("MENU_paramc"));
        Activity index = app.tap(text("PLUS_aide"));
        assertTrue(help(index, null).contains("<h2>Sommaire de l'aide</h2>"));
        assertTrue(help(index, "dash.html").contains("<h2>Tableau de bord</h2>"));
        // The help's own back button returns to the index before the screen is left.
        app.click(view(index, R.id.backbutton, 0));
        assertTrue(help(index, null).contains("<h2>Sommaire de l'aide</h2>"));
        assertTrue(app.tap("back") instanceof TVnewMenu);
        app.tap(text("MENU_plus"));
        Activity news = app.tap(text("PLUS_news"));
        assertTrue(help(news, null).contains("<h2>Nouveautés</h2>"));
        // This link leaves the app: it starts a view intent instead of loading a page.
        help(news, "goduxfacti.html");
        assertEquals(text("PLUS_liendux"), shadowOf(news).getNextStartedActivity().getDataString());
        assertTrue(app.click(view(news, R.id.backbutton, 0)) instanceof TVnewMenu);
    }

    @Test
    public void supportMailCarriesTheDeviceSummaryAndTheAppsRowOpensItsLink() throws Exception {
        startOnPlus(false);
        app.tap(text("PLUS_cont"));
        assertEquals(Intent.ACTION_SEND, app.started.getAction());
        assertEquals("support@company.example", app.started.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String subject = app.started.getStringExtra(Intent.EXTRA_SUBJECT);
        // The subject must hold the app version, the device name and the Android release.
        assertTrue(subject, subject.contains("v1.95") && subject.contains(formatter.deviceName())
                && subject.contains(Build.VERSION.RELEASE));
        app.tap(text("PLUS_giga"));
        assertEquals(Intent.ACTION_VIEW, app.started.getAction());
        assertEquals(text("PLUS_lienapps"), app.started.getDataString());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);  // no mail app
        app.tap(text("PLUS_cont"));
        assertEquals(text("CONN_envmail"), ShadowToast.getTextOfLatestToast());
    }

    /** The quotes list, as the bottom menu opens it, asked for a new document: what it started. */
    private Intent newQuote() throws Exception {
        TVListeFac list = (TVListeFac) app.tap(text("MENU_devis"));
        // The toolbar action is sent packed with packInts, and idle runs what it posts before the
        // started intent is read.
        list.onToolbarAction(formatter.packInts(0, 426));
        idle();
        return shadowOf(list).getNextStartedActivity();
    }

    private static boolean dialogShows(String text) {
        return AppStart.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text) != null;
    }

    @Test
    public void proOfferLeavesTheFreeVersionUnpaidAndUnlocksProWhenPaid() throws Exception {
        startOnPlus(true);  // seven documents: past the free version's limit
        // The offer row's label is the format filled with an empty argument and trimmed, so it
        // matches the text the row shows.
        String offer = String.format(text("VP_affmenu"), "").trim();
        app.tap(offer);
        assertTrue(dialogShows(text("VP_blapro")));
        app.tap(text("VP_go"));
        // Without payment the offer only shows a toast; debug mode stays off and the free limit
        // still applies.
        assertEquals(text("VP_nietpro"), ShadowToast.getTextOfLatestToast());
        assertFalse(storage.isDebugMode());
        // A new quote is refused: nothing starts and the offer dialog shows again.
        assertNull(newQuote());
        assertTrue(dialogShows(text("VP_blapro")));
        // setPaid makes the next purchase attempt succeed.
        BillingHelper.setPaid(true);
        app.tap(text("MENU_plus"));
        app.tap(offer);
        Activity menu = app.tap(text("VP_go"));
        assertEquals(text("VP_okpro"), ShadowToast.getTextOfLatestToast());
        // Once paid, the menu shows the already-active text and no longer lists the offer.
        assertTrue(shown(menu).contains(text("VP_dejaact")) && !shown(menu).contains(offer));
        assertTrue(shown(app.tap(text("MENU_paramc"))).contains(text("CONF_supp")));
        // A new quote now opens TVModiFac.
        assertEquals(TVModiFac.class.getName(), newQuote().getComponent().getClassName());
    }
}
