/*
 * Drives the app from its start screen into the settings menu and through its screens (company,
 * documents, logo, colours and legends, emails, misc, data deletion). Each test taps captions,
 * types into edit rows and taps tagged icons, then reads what was written to the PA and PAN
 * setting tables. It also checks how other parts read those values back: the quote editor, the
 * line editor, the formatter, the mail intent, the menu and the list flags. Navigation helpers
 * must run in order, from launch through the settings menu to a screen. The logo tests share the
 * `documents` field, which logoScreen sets and placeLogo reads.
 */
package com.quamelor;

import static com.quamelor.AppStart.idle;
import static com.quamelor.AppStart.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.quamelor.dxconf.gestLogoPart2;
import com.quamelor.invoice.TVInfosArt;
import com.quamelor.invoice.TVListeFac;
import com.quamelor.invoice.TVModiFac;
import com.quamelor.moteur.AppSettings;
import com.quamelor.moteur.BillingHelper;
import com.quamelor.moteur.DatabaseManager;
import com.quamelor.moteur.FileStorage;
import com.quamelor.moteur.ReportFormatter;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The settings menu's screens, run from the app's start, and what reads their settings. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h4000dp")
public class SettingsTest extends AppTest {

    /**
     * JUnit builds a new test instance for every test method, so each test gets its own AppStart
     * driver to launch and tap through.
     */
    private final AppStart app = new AppStart();
    /**
     * Tests call the database directly to seed entries and settings before a screen opens, so the
     * screen reads those rows when it is built.
     */
    private final DatabaseManager db = DatabaseManager.getInstance();
    /**
     * Expected captions and amounts come from the same formatter the screens use (currency, font,
     * skin and sort labels), so an assert matches whatever text that formatter produces.
     */
    private final ReportFormatter formatter = ReportFormatter.getInstance();

    /**
     * Runs before every test so that any sound source the app prepares finds media info in the
     * shadow player instead of failing.
     */
    @Before
    public void deviceServices() {
        // the app's sound plays once sounds are switched on
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    /**
     * Launch must come first. Going back from the first screen reaches the screen whose
     * MENU_paramc caption opens the settings menu, which is returned.
     */
    private Activity settingsMenu() throws Exception {
        app.launch();
        app.tap("back");
        return app.tap(text("MENU_paramc"));
    }

    /**
     * Always starts again from launch, so each call rebuilds the path settings menu, then the
     * screen captioned text(key).
     */
    private Activity open(String key) throws Exception {
        settingsMenu();
        return app.tap(text(key));
    }

    /** The edit row under the caption. */
    private static EditText edit(Activity screen, String caption) {
        // Matches the first EditText whose parent holds an id_libsup caption equal to the given
        // text. Every EditText visited before the match must also sit beside an id_libsup view, or
        // findViewById gives null and the lambda throws.
        return (EditText) AppStart.find(screen.getWindow().getDecorView(), view -> view instanceof EditText
                && caption.contentEquals(((TextView) ((View) view.getParent()).findViewById(R.id.id_libsup)).getText()));
    }

    /** The view that carries the action or menu code in its tag. */
    private View tagged(View root, int code) {
        // Only Long tags pass the instanceof check. formatter.lowInt turns the tag into the int
        // compared with code, and views without a tag or with another tag type are skipped.
        return AppStart.find(root, view -> view.getTag() instanceof Long && formatter.lowInt((Long) view.getTag()) == code);
    }

    /** Types into the edit row under the caption, then leaves it, as the user does. */
    private static void type(Activity screen, String caption, String value) {
        // If no row carries the caption, edit throws while searching, so the caption must be on
        // screen.
        EditText edit = edit(screen, caption);
        // Focus is given before the text and taken away after it. The screens store a row's value
        // when focus leaves it, as eachKindKeepsItsTemplates shows, so setText alone would store
        // nothing here.
        edit.requestFocus();
        edit.setText(value);
        edit.clearFocus();
        // Runs the work posted by the focus change so the setting is written before the caller
        // asserts on the tables.
        idle();
    }

    /**
     * Reads the text column PAT of one PA setting row; value comes from the AppTest base.
     */
    private String paText(int paid) {
        return value("SELECT PAT FROM PA WHERE PAID = ?", paid);
    }

    /**
     * Reads the int column PAI of one PA setting row; count is used here for its int result, not
     * to count rows.
     */
    private int paInt(int paid) {
        return count("SELECT PAI FROM PA WHERE PAID = ?", paid);
    }

    /** Taps the section's action icon that carries the code. */
    private void action(Activity screen, String section, int code) throws Exception {
        // Two parents up from the section's caption is the section header that holds its icons.
        // Searching only there keeps an icon with the same code in another section from being
        // tapped.
        app.click(tagged((View) AppStart.find(screen.getWindow().getDecorView(), section).getParent().getParent(), code));
    }

    /** A tap (down then up) on the view, at x, y. */
    private static void touch(View view, float x, float y) {
        // Down at time 0 and up at 10 ms at the same point, so the view sees a tap rather than a
        // move. idle then runs the click work it posts.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Drags one row of the list onto another: long press, move, release. */
    private static void drag(RecyclerView list, String from, String to) {
        // Climbs from the matched texts to the list's direct children, so the rows themselves are
        // measured and not their inner text views.
        View a = AppStart.find(list, from), b = AppStart.find(list, to);
        while (a.getParent() != list) a = (View) a.getParent();
        while (b.getParent() != list) b = (View) b.getParent();
        // The press starts at the centre of row a, and y2 is the bottom edge of row b. For a at y
        // 0 with height 100 and b at y 200 with height 100, y is 50 and y2 is 300.
        float x = a.getX() + a.getWidth() / 2f, y = a.getY() + a.getHeight() / 2f, y2 = b.getY() + b.getHeight();
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // One second held still is longer than the long-press timeout, so the list's drag helper
        // takes the row before any move arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Ten moves 20 ms apart (event times 1020 to 1200), each a tenth of the way. With y 50 and
        // y2 300 the moves land at 75, 100, and so on up to 300.
        for (int k = 1; k <= 10; k++) {
            list.dispatchTouchEvent(MotionEvent.obtain(0, 1000 + k * 20, MotionEvent.ACTION_MOVE, x, y + (y2 - y) * k / 10, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // Released on the target's bottom edge at time 1300, then one more second lets the drop
        // and its settling animation finish.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 1300, MotionEvent.ACTION_UP, x, y2, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private String headerLines() {
        // Joins the PANI1 values of the CLID 3000 rows with spaces, in PANI2 order, giving a
        // string such as "1014 1002" that shows both the content and the order of the header
        // lines.
        return value("SELECT group_concat(PANI1, ' ') FROM (SELECT PANI1 FROM PAN WHERE CLID = ? ORDER BY PANI2)", 3000);
    }

    /**
     * A quote with amount, title and one line fails validation for lack of company identity. After
     * the company screen is filled, it fails on a later check, and the typed taxes and currency
     * reach the formatter and the line editor.
     */
    @Test
    public void companySettingsReachTheirReaders() throws Exception {
        // a quote that only lacks the company identity to be validated
        int quote = db.insertEntry(3, 1);
        sql("UPDATE EF SET EFMTNETAP = ?, EFTIT = ? WHERE EFID = ?", 1000, "Cuisine", quote);
        sql("INSERT INTO DF (EFID, DFRA, DFLI, DFQT, DFPU) VALUES (?, ?, ?, ?, ?)", quote, 10, "Pose", 100, 1000);
        // The editor is built before the settings change and asked again later. The second answer
        // proves validateDocument reads the current settings, not values taken when the activity
        // was created.
        TVModiFac editor = Robolectric.buildActivity(TVModiFac.class, new Intent().putExtra("paramId", quote)).setup().get();
        // Validation is refused and PRMENT_verif is the latest toast, which is the identity check
        // failing.
        assertFalse(editor.validateDocument());
        assertEquals(text("PRMENT_verif"), ShadowToast.getTextOfLatestToast());

        Activity screen = open("CONF_prment");
        type(screen, text("PRMENT_nom1"), "Atelier Dupont");
        type(screen, text("PRMENT_nom2"), "Dupont SARL");
        type(screen, text("PRMENT_adr"), "3 rue Haute");
        type(screen, text("PRMENT_sir"), "12345678900012");
        type(screen, text("PRMENT_idtvashort"), "FR12345678901");
        // Choosing PRMENT_tax2 in place of the no-tax regime makes the two named rate rows appear,
        // and those rows are typed into next.
        app.tap(text("PRMENT_taxno"));
        app.choose(text("PRMENT_tax2"));
        type(screen, "Taxe 1", "TVA");
        type(screen, "Taxe 1 (%)", "20");
        type(screen, "Taxe 2", "TVA réduite");
        type(screen, "Taxe 2 (%)", "5,5");
        // The currency choice shows as its label for currency 3 before the change. Label 20 is
        // chosen, then the code display and the other position.
        app.tap(formatter.currencyLabel(3, true));
        app.choose(formatter.currencyLabel(20, true));
        app.tap(text("CUR_symb"));
        app.choose(text("CUR_code"));
        app.tap(text("CUR_aft"));
        app.choose(text("CUR_bef"));
        app.tap("back");

        // Leaving by back came first, so these reads show what the screen stored by then.
        assertEquals("FR12345678901", paText(1024));
        assertEquals(1, paInt(2023));
        assertTrue(formatter.formatCurrency(1250, true).endsWith("GBP"));
        // the identity check passes; the header lines (document settings) are checked next
        assertFalse(editor.validateDocument());
        // The toast has moved on from PRMENT_verif to PRMENT_min_yestax, which is how the test
        // knows the identity check now passes.
        assertEquals(text("PRMENT_min_yestax"), ShadowToast.getTextOfLatestToast());
        // the line editor offers both taxes
        AppSettings.getInstance().setLineEditMode(301);
        AppSettings.getInstance().setArticleTax(1);
        // The line edit mode and article tax are set first so that TVInfosArt builds its tax
        // choices. The typed "5,5" must appear exactly as formatQuantity(5500, false) renders it.
        String lineEditor = shown(Robolectric.buildActivity(TVInfosArt.class).setup().get());
        assertTrue(lineEditor, lineEditor.contains("TVA 20%") && lineEditor.contains("TVA réduite " + formatter.formatQuantity(5500, false) + "%"));
    }

    /**
     * The tax regime choice controls how many rate rows and the single-rate line are shown. A
     * currency without a preset gets a free text that the formatter then appends.
     */
    @Test
    public void taxRowsFollowTheRegimeAndAnOtherCurrencyUsesItsText() throws Exception {
        Activity screen = open("CONF_prment");
        // Choosing PRMENT_tax3 shows a third rate row and the PRMENT_taxuniq line.
        app.tap(text("PRMENT_taxno"));
        app.choose(text("PRMENT_tax3"));
        assertTrue(shown(screen).contains("Taxe 3 (%)"));
        assertTrue(shown(screen).contains(text("PRMENT_taxuniq")));
        // Going back to no tax hides every rate row and the single-rate line, and AppSettings then
        // reports regime 1.
        app.tap(text("PRMENT_tax3"));
        app.choose(text("PRMENT_taxno"));
        assertFalse(shown(screen).contains("Taxe 1"));
        assertFalse(shown(screen).contains(text("PRMENT_taxuniq")));
        assertEquals(1, AppSettings.getInstance().getTaxRegime());

        // For currency 22 the symbol-or-code choice is hidden and a CUR_aut edit row is offered in
        // its place.
        app.tap(formatter.currencyLabel(3, true));
        app.choose(formatter.currencyLabel(22, true));
        assertFalse(shown(screen).contains(text("CUR_symb")));
        // The typed text is stored in setting 2025 and is what formatCurrency appends to the
        // amount.
        type(screen, text("CUR_aut"), "XPF");
        assertEquals("XPF", paText(2025));
        assertTrue(formatter.formatCurrency(1250, true).endsWith("XPF"));
    }

    /**
     * Model, font, paper format, page numbers, one header line and the footer text are set on the
     * documents screen, then checked in PA, in PAN and in AppSettings.
     */
    @Test
    public void documentSettingsAreStored() throws Exception {
        // The header line choices are labelled with the text of their source setting, so setting
        // 1002 is given a text to choose by.
        sql("UPDATE PA SET PAT = ? WHERE PAID = ?", "Dupont SARL", 1002);
        Activity screen = open("CONF_docu");
        app.tap(text("MOD_m1"));
        // Tapping the current model caption opens a dialog whose pager holds one page per model.
        View pager = ShadowDialog.getLatestDialog().findViewById(R.id.myfivepanelpager);
        // A touch at (1, 1) on the ileft image of the MOD_m2 page picks that model, which later
        // shows as setting 2000 equal to 2.
        touch(((View) AppStart.find(pager, text("MOD_m2")).getParent()).findViewById(R.id.ileft), 1, 1);
        app.tap(formatter.fontName(1492));
        app.choose(formatter.fontName(1497));
        app.tap(formatter.pdfFormatLabel(1));
        app.choose(formatter.pdfFormatLabel(2));
        app.tap(text("DOCS_affnpage"));
        // Icon 419 of the second section adds a header line row captioned by DOCS_li formatted
        // with its position, starting at 1.
        action(screen, text("DOCS_sec2"), 419);
        // The new row is tapped and "Dupont SARL" chosen. The PAN row then stores 1002, the id of
        // the setting whose text was chosen.
        app.tap(String.format(text("DOCS_li"), 1));
        app.choose("Dupont SARL");
        type(screen, text("DOCS_ftxt"), "Payable à 30 jours");
        app.tap("back");

        // Ints and texts from different settings are read back after leaving. The paper format is
        // also read from AppSettings to show that the in-memory value follows the stored one.
        assertEquals(2, paInt(2000));
        assertEquals(1497, paInt(2010));
        assertEquals(2, paInt(2020));
        assertEquals(2, AppSettings.getInstance().getPaperFormat());
        assertEquals(1, paInt(1217));
        // Exactly one header line exists, holding the chosen setting's id.
        assertEquals("1002", headerLines());
        assertEquals("Payable à 30 jours", paText(2006));
    }

    /**
     * Two header lines are added, swapped by dragging, then one is deleted. headerLines is checked
     * after each step.
     */
    @Test
    public void headerLinesAreReorderedAndDeleted() throws Exception {
        sql("UPDATE PA SET PAT = ? WHERE PAID = ?", "Dupont SARL", 1002);
        sql("UPDATE PA SET PAT = ? WHERE PAID = ?", "0102030405", 1009);
        Activity screen = open("CONF_docu");
        // Called twice, so rows DOCS_li 1 and DOCS_li 2 exist before either is given a source.
        action(screen, text("DOCS_sec2"), 419);
        action(screen, text("DOCS_sec2"), 419);
        app.tap(String.format(text("DOCS_li"), 1));
        app.choose("Dupont SARL");
        app.tap(String.format(text("DOCS_li"), 2));
        // The phone line is labelled with the PRMENT_tel caption, " : " and the text of setting
        // 1009.
        String phone = text("PRMENT_tel") + " : 0102030405";
        app.choose(phone);
        // Icon 421 is tapped before dragging, and icon 418 afterwards, before the order is read
        // back.
        action(screen, text("DOCS_sec2"), 421);
        // The "Dupont SARL" row is pressed and moved onto the bottom edge of the phone row, so it
        // ends up after it.
        drag((RecyclerView) screen.findViewById(R.id.my_recycler_view), "Dupont SARL", phone);
        action(screen, text("DOCS_sec2"), 418);
        // The order is now the phone line, then 1002.
        assertEquals("1014 1002", headerLines());

        // After icon 420, each row offers id_imgauche and id_imgdroite. Tapping both on the phone
        // row removes it from the table and from the screen.
        action(screen, text("DOCS_sec2"), 420);
        // Each click searches the screen again, because the row can be rebuilt between the two
        // taps.
        app.click(((View) AppStart.find(screen.getWindow().getDecorView(), phone).getParent().getParent()).findViewById(R.id.id_imgauche));
        app.click(((View) AppStart.find(screen.getWindow().getDecorView(), phone).getParent().getParent()).findViewById(R.id.id_imgdroite));
        assertEquals("1002", headerLines());
        assertFalse(shown(screen).contains(phone));
    }

    /**
     * Which tax rows appear, and which default texts icon 417 writes, depend on the tax regime.
     * Both regimes are tried in turn.
     */
    @Test
    public void taxRowsAndDefaultTextsFollowTheRegime() throws Exception {
        Activity screen = open("CONF_docu");
        // Under the starting regime, the no-tax line is shown and no tax column choice is offered.
        assertTrue(shown(screen).contains(text("DOCS_notva")));
        assertFalse(shown(screen).contains(text("DOCS_coltva")));
        // Icon 417 of section five, once confirmed, writes the default texts into settings 2011
        // and 2012.
        action(screen, text("DOCS_sec5"), 417);
        app.tap(text("GEN_ok"));
        assertEquals(text("FAC_exotva"), paText(2011));
        assertEquals(text("FAC_disp"), paText(2012));
        app.tap("back");

        // Regime 2 is written both to setting 1019 and to AppSettings, so the reopened screen sees
        // it whichever of the two it reads.
        db.updateSettingInt(1019, 2);
        AppSettings.getInstance().setTaxRegime(2);
        // The back tap at the end of the first part returned to the settings menu, so the
        // documents screen is opened again from there and built under the new regime.
        screen = app.tap(text("CONF_docu"));
        assertFalse(shown(screen).contains(text("DOCS_notva")));
        // The rate-or-code choice exists only under this regime, and choosing the code stores 2 in
        // setting 2018.
        app.tap(text("DOCS_choixtaux"));
        app.choose(text("DOCS_choixcode"));
        assertEquals(2, paInt(2018));
        action(screen, text("DOCS_sec5"), 417);
        app.tap(text("GEN_ok"));
        assertEquals(text("FAC_imsoc"), paText(2012));
        assertEquals(text("FAC_blaretard"), paText(2006));
    }

    /**
     * Two address layout choices are stored as ints. The numbering row accepts input only after
     * its unlock icon is tapped, and then stores prefix and number.
     */
    @Test
    public void addressRowsAndUnlockedNumberingAreStored() throws Exception {
        Activity screen = open("CONF_docu");
        app.tap(text("DOCS_clidroit"));
        app.choose(text("DOCS_cligauche"));
        app.tap(text("DOCS_cpavant"));
        app.choose(text("DOCS_cpapres"));
        assertEquals(2, paInt(1212));
        assertEquals(2, paInt(2019));

        // The number row starts with InputType TYPE_NULL, so nothing can be typed into it until it
        // is unlocked.
        assertEquals(InputType.TYPE_NULL, edit(screen, text("DOCS_fnum")).getInputType());
        // Icon 423 of the third section unlocks the row. After it, the prefix goes to setting 2004
        // as text and the number to setting 2005 as an int.
        action(screen, text("DOCS_sec3"), 423);
        type(screen, text("DOCS_fpref"), "F-");
        type(screen, text("DOCS_fnum"), "12");
        assertEquals("F-", paText(2004));
        assertEquals(12, paInt(2005));
    }

    /** The gallery as the picker's result reaches the app: an image Uri whose DATA column is the file. */
    public static class Gallery extends ContentProvider {
        /**
         * Static, because the provider instance is created by Robolectric and not by the test.
         * pick sets it before the app queries.
         */
        static String file;
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the Uri and all filters and always returns one row whose DATA column holds the
         * file path. Whatever picked Uri the app resolves, it gets that file.
         */
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{file});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    /**
     * Holds the documents screen below the logo screen. placeLogo hands the logo screen's result
     * to it, so logoScreen must run before placeLogo.
     */
    private Activity documents;

    private Activity logoScreen() throws Exception {
        // The provider is registered under the MediaStore authority before any screen opens, so
        // the picked Uri resolves through it.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        documents = open("CONF_docu");
        return app.tap(text("DOCS_logo"));
    }

    /** The open button, then a picture of that size handed back as the gallery picker does. */
    private static void pickLogo(Activity logoScreen, int width, int height) throws Exception {
        // Draws a solid red bitmap of the requested size and saves it as a JPEG at quality 90 in
        // the app's external files folder. Only the picture's size varies between calls.
        File picture = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "picture.jpg");
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            image.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        pick(logoScreen, picture);
    }

    /** The open button, then the file handed back as the gallery picker does. */
    private static void pick(Activity logoScreen, File picture) throws Exception {
        // Set before the button is tapped, because the provider reads the path when the app
        // queries the returned Uri.
        Gallery.file = picture.getPath();
        logoScreen.findViewById(R.id.openbutton).performClick();
        // The open button must start a picker for a result with ACTION_PICK, and that same intent
        // is used to return the result.
        Intent pick = shadowOf(logoScreen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The toast count taken before the result lets the loop below tell when the app's answer
        // to this pick has arrived.
        int toasts = ShadowToast.shownToastCount();
        // The returned Uri sits under the external images Uri. Its last segment does not matter,
        // since the provider ignores it.
        shadowOf(logoScreen).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));
        // The pick is handled by work that completes later, so the loop sleeps and idles until a
        // new toast appears, for at most 500 × 10 ms = 5 s. On timeout it returns quietly and the
        // caller's toast assert fails.
        for (int i = 0; i < 500 && ShadowToast.shownToastCount() == toasts; i++) {
            Thread.sleep(10);
            idle();
        }
    }

    /** The position button: Documents opens the placing screen. */
    private gestLogoPart2 placeLogo(Activity logoScreen) {
        // The position button ends the logo screen with a result code.
        logoScreen.findViewById(R.id.positbutton).performClick();
        // Robolectric does not pass a finished activity's result back by itself, so the logo
        // screen's intent and result code are handed to documents. Documents then starts the
        // placing screen.
        shadowOf(documents).receiveResult(logoScreen.getIntent(), shadowOf(logoScreen).getResultCode(), null);
        // The placing screen is built from the intent Documents started, so it receives exactly
        // the extras Documents put in.
        return Robolectric.buildActivity(gestLogoPart2.class, shadowOf(documents).getNextStartedActivity()).setup().get();
    }

    private int pan(int set, int row, String column) {
        // The column name is joined into the SQL text, so only fixed column names are passed,
        // while CLID and PANI1 go in as parameters.
        return count("SELECT " + column + " FROM PAN WHERE CLID = ? AND PANI1 = ?", set, row);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)  // the sample page is drawn with real text measures
    @Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = {PdfStandIns.ShadowPdfDocument.class,
            PdfStandIns.ShadowPdfRenderer.class, PdfStandIns.ShadowPdfPage.class})
    public void logoIsPickedThenPlacedOverTheSamplePage() throws Exception {
        // A 200 × 100 pick is accepted with LOGO_good formatted with 200, 100 and 0, and the
        // stored logo keeps its width of 200.
        Activity logoScreen = logoScreen();
        pickLogo(logoScreen, 200, 100);
        assertEquals(String.format(text("LOGO_good"), 200, 100, 0), ShadowToast.getTextOfLatestToast());
        assertEquals(200, BitmapFactory.decodeFile(FileStorage.getInstance().getLogoPath()).getWidth());

        gestLogoPart2 placing = placeLogo(logoScreen);
        View logo = placing.findViewById(R.id.imdrag), page = placing.findViewById(R.id.container);
        // Pressing at (5, 5) on the logo is the step that would begin a drag.
        logo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // no window manager takes the drag here: a drag that does not start leaves the logo shown
        assertEquals(View.VISIBLE, logo.getVisibility());
        // The drag start and a drop at (400, 700) on the page are sent straight to onDrag, with
        // the logo view as the local state.
        placing.onDrag(page, DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).setLocalState(logo).build());
        placing.onDrag(page, DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setLocalState(logo).setX(400).setY(700).build());
        // The plus button is followed by 100 ms of looper time so the change it posts is applied
        // before the logo is measured.
        placing.findViewById(R.id.plusbutton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.VISIBLE, logo.getVisibility());
        int width = logo.getWidth(), height = logo.getHeight();
        placing.findViewById(R.id.contbutton).performClick();

        // the rotated logo's size, then its place and size on screen (PANI2) and on the page (PANI3)
        assertEquals("1", value("SELECT PANT FROM PAN WHERE CLID = ? AND PANI1 = ?", 3004, 2300));
        assertEquals(100, pan(3004, 2300, "PANI2"));
        // The stored left position is the drop x minus half of (width − 5), using integer
        // division. For a width of 185 that is 400 − 90 = 310.
        assertEquals(400 - (width - 5) / 2, pan(3004, 2301, "PANI2"));
        assertEquals(width, pan(3004, 2303, "PANI2"));
        assertEquals(height, pan(3004, 2304, "PANI2"));
        // Screen positions are turned into page positions by dividing by the display height over
        // 841.
        float ratio = placing.getWindowManager().getDefaultDisplay().getHeight() / 841f;
        // For a display 1920 pixels high, ratio is about 2.283, so 310 becomes (int) 135.8 = 135.
        assertEquals((int) ((400 - (width - 5) / 2) / ratio), pan(3004, 2302, "PANI3"));
        assertEquals((int) (width / ratio), pan(3004, 2304, "PANI3"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)  // an unreadable picture decodes to nothing, as on a device
    public void logoOutOfLimitsOrUnreadableIsRefusedAndDeletingTheLogoForgetsItsPlace() throws Exception {
        // Seeds an existing logo placement with PANT "1", so the delete at the end must be what
        // resets it to "0".
        sql("UPDATE PAN SET PANT = ?, PANI2 = ?, PANI3 = ? WHERE CLID = ? AND PANI1 = ?", "1", 100, 200, 3004, 2300);
        Activity logoScreen = logoScreen();
        // A 700 × 100 picture is refused. LOGO_grosse is formatted with the picked size and the
        // limits 600 and 350.
        pickLogo(logoScreen, 700, 100);
        assertEquals(String.format(text("LOGO_grosse"), 700, 100, 600, 350), ShadowToast.getTextOfLatestToast());
        // A refused pick leaves no logo file and keeps the position button hidden.
        assertFalse(new File(FileStorage.getInstance().getLogoPath()).exists());
        assertEquals(View.INVISIBLE, logoScreen.findViewById(R.id.positbutton).getVisibility());
        // A text file named .jpg decodes to nothing under native graphics, so the app answers with
        // ANDR_photprob and stores no logo.
        File unreadable = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "notes.jpg");
        Files.write(unreadable.toPath(), "not a picture".getBytes());
        pick(logoScreen, unreadable);
        assertEquals(text("ANDR_photprob"), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(FileStorage.getInstance().getLogoPath()).exists());

        // An accepted pick shows the position button again.
        pickLogo(logoScreen, 200, 100);
        assertEquals(View.VISIBLE, logoScreen.findViewById(R.id.positbutton).getVisibility());
        // Delete removes the logo file, resets PANT of row 2300 to "0" and hides the delete
        // button.
        app.click(logoScreen.findViewById(R.id.delbutton));
        assertFalse(new File(FileStorage.getInstance().getLogoPath()).exists());
        assertEquals("0", value("SELECT PANT FROM PAN WHERE CLID = ? AND PANI1 = ?", 3004, 2300));
        assertEquals(View.INVISIBLE, logoScreen.findViewById(R.id.delbutton).getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)  // the sample page is drawn with real text measures
    @Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = {PdfStandIns.ShadowPdfDocument.class,
            PdfStandIns.ShadowPdfRenderer.class, PdfStandIns.ShadowPdfPage.class})
    public void logoDroppedOutsideIsShownAgainAndADropStaysOnThePage() throws Exception {
        // A drag that ends without a drop shows the logo again. A drop far outside the page is
        // kept inside its bounds.
        Activity logoScreen = logoScreen();
        pickLogo(logoScreen, 200, 100);
        gestLogoPart2 placing = placeLogo(logoScreen);
        View logo = placing.findViewById(R.id.imdrag), page = placing.findViewById(R.id.container);
        logo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        placing.onDrag(page, DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).setLocalState(logo).build());
        // DRAG_ENDED with no DROP before it must leave the logo visible.
        placing.onDrag(page, DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_ENDED).setLocalState(logo).build());
        assertEquals(View.VISIBLE, logo.getVisibility());

        placing.onDrag(page, DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).setLocalState(logo).build());
        // A drop at (5000, −50) lies right of and above the page.
        placing.onDrag(page, DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setLocalState(logo).setX(5000).setY(-50).build());
        // x is held to the page width minus the logo width, within 1 pixel, and y is raised to 10.
        assertEquals(page.getWidth() - logo.getWidth(), (int) logo.getX(), 1);
        assertEquals(10, (int) logo.getY());
    }

    @Test
    public void colourRowsStoreThePickedColourOfTheModel() throws Exception {
        open("CONF_docu");
        Activity colours = app.tap(text("COULEG_tit"));
        app.tap(text("COULEG_cadre"));
        // The picker is read from the latest dialog's decor view, so it must be the dialog the
        // frame row just opened.
        View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        View hue = picker.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewHue);
        View square = picker.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewSatBri);
        // A touch two thirds down the hue bar sets the hue. The channel checks below confirm it
        // comes out green.
        touch(hue, 1, hue.getHeight() * 2 / 3f);
        // The top right of the saturation-brightness square gives the strongest, brightest shade
        // of that hue.
        touch(square, square.getWidth() - 1, 1);
        // The preview's colour is read before OK, so the stored value can be compared with exactly
        // what the picker showed.
        int picked = ((ColorDrawable) picker.findViewById(yuku.ambilwarna.R.id.ambilwarna_newColor).getBackground()).getColor();
        app.tap("OK");

        // model 1 (PA 2000) keeps its colours under CLID 3001, where the PDFs read them
        assertEquals(picked, pan(3001, 2223, "PANI2"));
        // Green above 240 with red and blue below 20 confirms the touches reached the hue bar and
        // the square as intended.
        assertTrue(Color.green(picked) > 240 && Color.red(picked) < 20 && Color.blue(picked) < 20);
        // The swatch sits in the row two parents above the frame caption.
        View row = (View) AppStart.find(colours.getWindow().getDecorView(), text("COULEG_cadre")).getParent().getParent();
        assertEquals(picked, ((ColorDrawable) row.findViewById(R.id.id_showcoul).getBackground()).getColor());
    }

    @Test
    public void coloursFollowTheChosenModelAndResetToItsDefaults() throws Exception {
        // Model 2 is chosen through setting 2000 before the screen opens, so the colour rows edit
        // model 2.
        db.updateSettingInt(2000, 2);
        open("CONF_docu");
        Activity colours = app.tap(text("COULEG_tit"));
        app.tap(text("COULEG_cadre"));
        View square = ShadowDialog.getLatestDialog().findViewById(yuku.ambilwarna.R.id.ambilwarna_viewSatBri);
        // The bottom left of the square gives an almost black colour, stored as 0xFF010101.
        touch(square, 1, square.getHeight() - 1);
        app.tap("OK");
        // Only CLID 3002 changes; model 1 under CLID 3001 keeps 0x2D7188.
        assertEquals(0xFF010101, pan(3002, 2223, "PANI2"));
        assertEquals(0x2D7188, pan(3001, 2223, "PANI2"));

        // The section caption is COULEG_sec4 formatted with the model name. Its icon 436 resets
        // model 2 to 0xCBD2E7 and shows COULEG_raz.
        action(colours, String.format(text("COULEG_sec4"), text("MOD_m2")), 436);
        assertEquals(0xCBD2E7, pan(3002, 2223, "PANI2"));
        assertEquals(text("COULEG_raz"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void legendsAndTheirSwitchAreStored() throws Exception {
        // Regime 2 is in force when the legend rows are typed into. Each legend text and the
        // switch go to their own PA setting.
        AppSettings.getInstance().setTaxRegime(2);
        open("CONF_docu");
        Activity colours = app.tap(text("COULEG_tit"));
        type(colours, text("PDF_legnap"), "Total TTC");
        type(colours, text("PDF_legtva"), "Taxe");
        // Tapping the PDF_topbondecde switch stores 0 in setting 2119.
        app.tap(text("PDF_topbondecde"));
        assertEquals("Total TTC", paText(2105));
        assertEquals("Taxe", paText(2107));
        assertEquals(0, paInt(2119));
    }

    @Test
    public void emailTemplatesAreUsedWhenAQuoteIsMailed() throws Exception {
        // The client's name and address are what the #NOMCLIENT# field and the recipient must
        // show.
        sql("INSERT INTO CL (CLNO, CLEM, CLCIV) VALUES (?, ?, ?)", "Martin", "martin@example.com", 0);
        int quote = db.insertEntry(3, 1);
        // EFTOP 1 with number 12 and prefix "D-" give "D-12" for #NUMDEVIS#, and the title gives
        // "Cuisine" for #TITREDEVIS#.
        sql("UPDATE EF SET EFNUM = ?, EFPRFIX = ?, EFTIT = ?, EFMTNETAP = ?, EFTOP = ? WHERE EFID = ?", 12, "D-", "Cuisine", 1000, 1, quote);
        // An empty file is enough here, since the send only needs a PDF to exist at the quote's
        // path.
        new FileOutputStream(FileStorage.getInstance().getPdfPath(quote)).close();  // its PDF is made

        Activity emails = open("CONF_email");
        // EM_dev switches the screen to the quote templates, so the rows typed next belong to
        // quotes.
        app.tap(text("EM_dev"));
        type(emails, text("EM_suj"), "Notre devis #NUMDEVIS#");
        type(emails, text("EM_txt"), "Bonjour #NOMCLIENT#, voici le devis #TITREDEVIS#.");
        type(emails, text("EM_cc"), "compta@example.com");
        app.tap("back");
        TVListeFac quotes = (TVListeFac) app.tap(text("MENU_devis"));
        // prepareEmail fills the templates and starts an ACTION_SEND intent, which is read from
        // the shadow below.
        quotes.prepareEmail(quote);

        Intent mail = shadowOf(quotes).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // Each field name in the subject and text is replaced by the quote's or client's value,
        // and the rest of the template is kept as typed.
        assertEquals("Notre devis D-12", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Bonjour Martin, voici le devis Cuisine.", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("compta@example.com", mail.getStringArrayExtra(Intent.EXTRA_CC)[0]);
        assertEquals("martin@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void eachKindKeepsItsTemplatesAndAPendingEditIsKeptOnSwitching() throws Exception {
        // Each kind keeps its own template settings. An edit still holding focus is stored when
        // the kind is switched.
        Activity emails = open("CONF_email");
        EditText subject = edit(emails, text("EM_suj"));
        // Focus is kept on the subject, unlike in type, so nothing is stored until the switch
        // below.
        subject.requestFocus();
        subject.setText("Votre facture");
        // Switching kinds stores the pending subject under setting 4010. The row then shows the
        // quote default EM_devsuj.
        app.tap(text("EM_dev"));
        assertEquals("Votre facture", paText(4010));
        assertEquals(text("EM_devsuj"), edit(emails, text("EM_suj")).getText().toString());

        // The blind copy typed now goes to setting 4003. Setting 4013 stays empty, so the two
        // kinds do not share it.
        type(emails, text("EM_cci"), "archive@example.com");
        assertEquals("archive@example.com", paText(4003));
        assertEquals("", paText(4013));
    }

    @Test
    public void miscSettingsAreStoredAndTheMenuFollowsSkinAndBackground() throws Exception {
        // Sound, text size, explanations, separator, skin, skin colour and discount mode are each
        // checked in PA and in the object that reads them. Afterwards the menu's background and
        // title colour follow the skin.
        Activity misc = open("CONF_div");
        // Sound is switched on here, which is what the media info given in deviceServices is for.
        app.tap(text("DIV_son"));
        app.tap("A+");
        app.tap(text("DIV_explic"));
        app.tap(text("DIV_septab"));
        app.choose(text("DIV_sepvirg"));
        app.tap(formatter.skinLabel(1));
        app.choose(formatter.skinLabel(3));
        app.tap(text("DIV_skincol"));
        app.click(ShadowDialog.getLatestDialog().findViewById(R.id.sk2));
        // The discount choice is found by the label of its current value in setting 2600, then 23
        // is chosen.
        app.tap(formatter.discountModeLabel(paInt(2600)));
        app.choose(formatter.discountModeLabel(23));
        // Each stored int is checked next to its reader in FileStorage or AppSettings, so both the
        // table and the in-memory value must follow.
        assertEquals(1, paInt(1200));
        assertEquals(1, FileStorage.getInstance().getSoundMode());
        assertEquals(13, paInt(1219));
        assertEquals(13, FileStorage.getInstance().getDisplayTextSize());
        assertEquals(0, paInt(1202));
        assertEquals(0, AppSettings.getInstance().getExplanations());
        // Choosing DIV_sepvirg stores 34 in setting 1216.
        assertEquals(34, paInt(1216));
        assertEquals(3, AppSettings.getInstance().getBackgroundSkin());
        assertEquals(2, paInt(1221));
        assertEquals(23, AppSettings.getInstance().getDiscountMode());

        // Back returns to the settings menu, rebuilt with the new skin.
        Activity menu = app.tap("back");
        // The menu's background must be created from skin 3's thumbnail resource, and its title
        // takes themeColor(7).
        assertEquals(formatter.skinThumbnailRes(3), shadowOf(menu.getWindow().getDecorView().getBackground()).getCreatedFromResId());
        TextView title = (TextView) AppStart.find(menu.getWindow().getDecorView(), text("MENU_paraml"));
        assertEquals(formatter.themeColor(7), title.getCurrentTextColor());
    }

    @Test
    public void listAmountsFollowTheRegimeAndListChoicesMarkTheListsForReload() throws Exception {
        // Regime 2 adds the affiliation row. Changing it, or a sort choice, marks the lists for
        // reload.
        Activity misc = open("CONF_div");
        // Under the starting regime the DIV_devfac row is absent.
        assertFalse(shown(misc).contains(text("DIV_devfac")));
        app.tap("back");
        AppSettings.getInstance().setTaxRegime(2);
        // The screen is reopened so it is built under regime 2.
        misc = app.tap(text("CONF_div"));
        app.tap(formatter.affiliationLabel(paInt(1215)));
        app.choose(formatter.affiliationLabel(2));
        assertEquals(2, paInt(1215));
        assertEquals(1, AppSettings.getInstance().getQuotesChanged());
        assertEquals(1, AppSettings.getInstance().getInvoicesChanged());

        // The flag is cleared first, so the next assert proves the sort choice alone sets it
        // again.
        AppSettings.getInstance().setInvoicesChanged(0);
        // Tapping the invoice sort row's caption opens its choice list, and sort 5 is stored in
        // setting 1204.
        app.click(AppStart.find(misc.getWindow().getDecorView(), text("DIV_fac")));  // the sort row's caption
        app.choose(formatter.sortLabel(5));
        assertEquals(5, paInt(1204));
        assertEquals(1, AppSettings.getInstance().getInvoicesChanged());
    }

    @Test
    public void textSizeIsStoredFromElevenAndShownBack() throws Exception {
        // A++ stores 14, and reopening the screen checks A++ and unchecks A-, so the radios are
        // restored from the stored size.
        open("CONF_div");
        app.tap("A++");
        assertEquals(14, paInt(1219));
        app.tap("back");
        Activity misc = app.tap(text("CONF_div"));
        assertTrue(((RadioButton) AppStart.find(misc.getWindow().getDecorView(), "A++")).isChecked());
        assertFalse(((RadioButton) AppStart.find(misc.getWindow().getDecorView(), "A-")).isChecked());
    }

    /** Pro bought from the plus menu, the billing stand-in answering paid; back on the settings menu. */
    private void buyPro() throws Exception {
        // Billing answers paid before the purchase starts. The route starts from the settings menu
        // and ends back on it.
        BillingHelper.setPaid(true);
        app.tap(text("MENU_plus"));
        // The purchase entry's caption is VP_affmenu formatted with an empty string and trimmed.
        app.tap(String.format(text("VP_affmenu"), "").trim());
        app.tap(text("VP_go"));
        app.tap(text("MENU_paramc"));
    }

    /**
     * Inserts an entry of the given type and makes it validated (EFTOP 1), dated as given, with
     * its number equal to its id.
     */
    private int document(int type, String date) {
        int id = db.insertEntry(type, 1);
        // The id is known only after insertion, so the number is set by an update.
        sql("UPDATE EF SET EFDA = ?, EFTOP = ?, EFNUM = ? WHERE EFID = ?", date, 1, id, id);
        return id;
    }

    @Test
    public void deletingDataNeedsProThenDeletesOneKindOfOneYear() throws Exception {
        // 2023 holds two quotes of type 3 and one entry of type 1, and 2024 holds one quote. Only
        // the older quote has a PDF.
        int oldQuote = document(3, "2023-05-02 10:00:00");
        document(3, "2023-06-12 10:00:00");
        document(1, "2023-06-15 10:00:00");
        int newQuote = document(3, "2024-01-08 10:00:00");
        new FileOutputStream(FileStorage.getInstance().getPdfPath(oldQuote)).close();

        // Without pro, the row tagged 2310 has no label, so it is found by tag. Tapping it only
        // shows MEN_soon.
        app.click(tagged(settingsMenu().getWindow().getDecorView(), 2310));  // the row shows no label without pro
        assertEquals(text("MEN_soon"), ShadowToast.getTextOfLatestToast());

        buyPro();
        // Buying pro also turns on FileStorage's debug mode.
        assertTrue(FileStorage.getInstance().isDebugMode());
        app.tap(text("CONF_supp"));
        Activity deleting = app.tap(text("GEN_ok"));
        String rows = shown(deleting);
        // The year line is followed by a newline, two spaces and the count of quotes in that year.
        assertTrue(rows, rows.contains(String.format(text("SUPPDA_annee"), "2023") + "\n  " + String.format(text("SUPPDA_xdev"), 2)));
        assertTrue(rows, rows.contains(String.format(text("SUPPDA_xfac"), 1)));

        // The 2023 quotes row is chosen and confirmed. Both 2023 quotes go, while the type 1 entry
        // and the 2024 quote stay.
        app.tap(String.format(text("SUPPDA_xdev"), 2));
        app.tap(text("GEN_ok"));
        assertEquals(text("SUPPDA_term"), ShadowToast.getTextOfLatestToast());
        assertEquals(String.valueOf(newQuote), value("SELECT group_concat(EFID) FROM EF WHERE EFTYP = ?", 3));
        assertEquals(1, count("SELECT COUNT(*) FROM EF WHERE EFTYP = ?", 1));
        // The deleted quote's PDF file is removed along with it.
        assertFalse(new File(FileStorage.getInstance().getPdfPath(oldQuote)).exists());
        assertTrue(shown(deleting).contains(String.format(text("SUPPDA_xdev"), 0)));
    }

    @Test
    public void onlyValidatedDataIsOfferedAndReceiptsGoWithTheirLinks() throws Exception {
        // A draft never validated is left out. A receipt is deleted together with its link rows.
        int draft = db.insertEntry(3, 1);
        settingsMenu();
        buyPro();
        app.tap(text("CONF_supp"));
        // With only the draft, the deletion dialog says SUPPDA_rien instead of listing counts.
        assertTrue(shown(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(text("SUPPDA_rien")));
        app.tap(text("GEN_ok"));

        // A 2022 receipt and one RF link row for it are added before the deletion screen is opened
        // again.
        sql("INSERT INTO RE (REMTH, RETRE, CLID, REDA) VALUES (?, ?, ?, ?)", 1000, 1, 1, "2022-09-01 10:00:00");
        sql("INSERT INTO RF (REID, EFID, REMTH) VALUES (?, ?, ?)", 1, 5, 1000);
        app.tap(text("CONF_supp"));
        Activity deleting = app.tap(text("GEN_ok"));
        // The draft adds no quote count.
        assertFalse(shown(deleting).contains(String.format(text("SUPPDA_xdev"), 1)));
        // Choosing the receipts row and confirming empties both RE and RF.
        app.tap(String.format(text("SUPPDA_xreg"), 1));
        app.tap(text("GEN_ok"));
        assertEquals(0, db.queryInt("SELECT COUNT(*) FROM RE", true, true) + db.queryInt("SELECT COUNT(*) FROM RF", true, true));
        // The draft is still the only entry left in EF.
        assertEquals(draft, db.queryInt("SELECT EFID FROM EF", true, true));
    }
}
