/*
 * End-to-end tests of the client, article, family and import-log screens, plus the CSV importer.
 * Each test seeds rows with sql(), drives screens through AppStart taps and choices, and checks
 * both the database and the list text. titles() flattens the current RecyclerView's items into one
 * ';'-joined string. position(), row() and positionOf() turn item codes or titles into adapter
 * positions so fields can be typed into. The import tests either hand a file to the settings menu
 * as a picker result or call CsvImporter directly, then read result codes and the LOG table.
 */
package com.quamelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.quamelor.dxconf.CsvImporter;
import com.quamelor.moteur.ReportFormatter;
import com.quamelor.moteur.RowAdapter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Clients, articles, families, import logs and the CSV import, driven from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h3000dp")
public class ClientsArticlesTest extends AppTest {

    /**
     * One AppStart per test instance; its private screens deque, read by current(), is the screen
     * stack the helpers act on.
     */
    private final AppStart app = new AppStart();

    /**
     * Launches the app, leaves the first screen, then taps the menu entry and the row inside it.
     * The returned screen is whatever the last tap lands on.
     */
    private Activity open(String menu, String row) throws Exception {
        app.launch();
        app.tap("back");
        app.tap(text(menu));
        return app.tap(text(row));
    }

    /** The view of the adapter row at pos. */
    private static View row(Activity a, int pos) {
        // Idling first lets pending adapter and layout work finish.
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, which
        // would throw here; the tall screen in @Config keeps more rows laid out.
        shadowOf(Looper.getMainLooper()).idle();
        return ((RecyclerView) a.findViewById(R.id.my_recycler_view)).findViewHolderForAdapterPosition(pos).itemView;
    }

    /**
     * Rows are found by their getQuantity value, which the tests use as a field code (4001 is the
     * search row). The first match wins, and a missing code fails with an AssertionError naming
     * it.
     */
    private static int position(Activity a, int quantity) {
        RecyclerView list = a.findViewById(R.id.my_recycler_view);
        RowAdapter adapter = (RowAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) if (adapter.getItem(i).getQuantity() == quantity) return i;
        throw new AssertionError("no row " + quantity);
    }

    /** The screen on top of the app's stack. */
    @SuppressWarnings("unchecked")
    private Activity current() throws Exception {
        // The deque is private, so it is read by reflection; peek() returns its head, taken as the
        // top screen, and get() returns that controller's Activity.
        java.lang.reflect.Field f = AppStart.class.getDeclaredField("screens");
        f.setAccessible(true);
        return ((java.util.ArrayDeque<org.robolectric.android.controller.ActivityController<?>>) f.get(app)).peek().get();
    }

    /** Types value into the field row, then leaves the field, as a user does. */
    private void type(int field, String value) throws Exception {
        // The field code is mapped to its current position first, because positions shift when
        // rows are shown or hidden.
        typeAt(position(current(), field), value);
    }

    private void typeAt(int pos, String value) throws Exception {
        EditText edit = row(current(), pos).findViewById(R.id.id_lib);
        // The text is set while the field has focus and focus is then cleared, so the change is
        // handled as the user leaving the field. The idle that follows runs the posted work before
        // the next step reads the database.
        edit.requestFocus();
        edit.setText(value);
        edit.clearFocus();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the row icon that carries action code, as RowAdapter tags it, then follows the screen it opens. */
    private Activity action(int code) throws Exception {
        return app.tap("#" + code);
    }

    private static void client(String company, int pp, String name, String first, String city) {
        // Every seeded client gets the same address and postcode, with CLCIV 0 and CLCRE, FCLID
        // and CLVAL set to 1. Lists show such a client as "name first", for example "Durand Anne";
        // the tests pair pp 0 with a company name.
        sql("INSERT INTO CL (CLSO,CLPP,CLCIV,CLNO,CLPRE,CLAD,CLCP,CLVI,CLCRE,FCLID,CLVAL) VALUES "
                + "(?,?,?,?,?,?,?,?,?,?,?)", company, pp, 0, name, first, "1 rue Haute", "75001", city, 1, 1, 1);
    }

    private void search(String value) throws Exception {
        Activity a = current();
        // The search box is the row coded 4001. Firing IME_ACTION_SEARCH on it runs the search
        // without a focus change.
        EditText edit = row(a, position(a, 4001)).findViewById(R.id.id_lib);
        edit.setText(value);
        edit.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String titles() throws Exception {
        RowAdapter adapter = (RowAdapter) ((RecyclerView) current().findViewById(R.id.my_recycler_view)).getAdapter();
        StringBuilder b = new StringBuilder();
        // Each title is followed by ';', so an empty title shows up as ";;" and the string always
        // ends in ';'.
        for (int i = 0; i < adapter.getItemCount(); i++) b.append(adapter.getItem(i).getTitle()).append(';');
        return b.toString();
    }

    @Test
    public void clientsListGroupsSearchesAndSorts() throws Exception {
        // On an empty table the list shows only its no-record text; the clients are added after
        // backing out, so the list is rebuilt on reopening.
        open("MENU_paramc", "CONF_cli");
        assertTrue(titles(), titles().contains(text("CLI_noenr")));
        app.tap("back");
        // 20 clients Martina to Martint plus two more, so 22 rows in all.
        for (int i = 0; i < 20; i++) client("", 1, "Martin" + (char) ('a' + i), "Paul", "Lyon");
        client("ACME", 0, "Durand", "Anne", "Paris");
        client("", 1, "Bernard", "Luc", "Nantes");
        Activity list = app.tap(text("CONF_cli"));
        // ACME is listed by its company name, and the two empty titles after the list title
        // surround the empty search box.
        assertTrue(titles().startsWith(text("TIT_listecli") + ";;;" + text("CLI_tous") + ";ACME;Bernard Luc;"));
        // a header tap opens no record
        assertEquals(list, app.tap(text("CLI_tous")));
        // After "du" the toast carries 5 and Martina Paul is still listed, so the full list is
        // kept.
        search("du");
        assertEquals(text("ICS_oups").replace("%d", "5"), ShadowToast.getTextOfLatestToast());
        assertTrue(titles().contains("Martina Paul"));
        // "DUR" keeps only ACME, whose contact is Durand, and the search text now fills the slot
        // between the list title and the group header.
        search("DUR");
        assertEquals(text("TIT_listecli") + ";;DUR;" + text("CLI_tous") + ";ACME;;", titles());
        search("zzz");
        assertEquals(text("ICS_nores").replace("%d", "5"), ShadowToast.getTextOfLatestToast());
        // After these two actions and the choice, the list is split into two sections: MC_parts
        // holds Bernard Luc first, and MC_profs ends the list with ACME.
        action(443);
        action(409);
        app.choose(text("CLI_partprof"));
        assertTrue(titles(), titles().startsWith(text("TIT_listecli") + ";;;" + text("MC_parts") + ";Bernard Luc;"));
        assertTrue(titles(), titles().endsWith(";" + text("MC_profs") + ";ACME;;"));
    }

    @Test
    public void newClientIsEditedFieldByField() throws Exception {
        // The seeded family VIP is the one the form's family choice picks, and the join in the
        // check below resolves it.
        sql("INSERT INTO FCL (FCLLI) VALUES (?)", "VIP");
        open("MENU_paramc", "CONF_cli");
        Activity form = action(408);
        assertTrue(titles(), titles().startsWith(text("MC_crea")));
        // back on an incomplete form returns the same screen, shows MC_verif, adds the MC_obl text
        // and marks the 3004 row's label with " (*)".
        assertEquals(form, app.tap("back"));  // required fields empty: refused, marked
        assertEquals(text("MC_verif"), ShadowToast.getTextOfLatestToast());
        assertTrue(titles(), titles().contains(text("MC_obl")));
        assertNotNull(AppStart.find(row(form, position(form, 3004)), text("MC_no") + " (*)"));
        // The codes follow the same order as the columns in cols, so the expected "v3001/v3004/…"
        // string lines up column by column.
        int[] fields = {3001, 3004, 3005, 3006, 3007, 3008, 3009, 3010, 3011, 3012, 3025, 3021, 3022, 3023, 3013, 3020, 3018, 3019};
        for (int f : fields) type(f, "v" + f);
        app.tap(text("MC_civma"));
        app.tap(text("MC_valide"));
        app.tap(text("MC_cre"));
        app.choose(text("ECH_30jn"));
        app.tap(text("MC_fam"));
        app.choose("VIP");
        String cols = "CLSO,CLNO,CLPRE,CLAD,CLCP,CLVI,CLPA,CLEM,CLT1,CLT2,CLSOFAC,CLADFAC,CLCPFAC,CLVIFAC,CLCO,CLIDTVA,CLZ1,CLZ2";
        StringBuilder expected = new StringBuilder();
        for (int f : fields) expected.append('v').append(f).append('/');
        // The last five values come from CLCIV, CLVAL, CLCRE, the joined FCLLI and CLPP, set by
        // the taps and choices above.
        assertEquals(expected + "1/0/4/VIP/0", value("SELECT " + cols.replace(",", "||'/'||")
                + "||'/'||CLCIV||'/'||CLVAL||'/'||CLCRE||'/'||FCLLI||'/'||CLPP FROM CL JOIN FCL USING (FCLID)"));
        // a private client has no company rows
        app.tap(text("MC_part"));
        assertEquals("1", value("SELECT CLPP FROM CL"));
        // With CLPP 1 the company rows are hidden, including the 3001 value typed earlier.
        assertTrue(titles(), !titles().contains(text("PRMENT_cooprofac")) && !titles().contains("v3001"));
        // Clearing 3004, the field marked as required, makes back refuse again; refilling it lets
        // back return to the list, which shows "Durand v3005".
        type(3004, "");
        assertEquals(form, app.tap("back"));
        type(3004, "Durand");
        Activity list = app.tap("back");
        assertEquals("TVListeCli", list.getClass().getSimpleName());
        assertTrue(titles(), titles().contains(";Durand v3005;"));
    }

    @Test
    public void clientIsDeletedOnlyWithoutDocuments() throws Exception {
        client("", 1, "Durand", "Anne", "Paris");
        client("", 1, "Bernard", "Luc", "Nantes");
        // In a fresh table the first client gets CLID 1, so this EF row belongs to Durand and
        // blocks his deletion.
        sql("INSERT INTO EF (CLID,EFTYP,EFTOP) VALUES (?,?,?)", 1, 0, 0);
        open("MENU_paramc", "CONF_cli");
        app.tap("Durand Anne");
        action(412);
        // The refusal is a toast only; no confirmation dialog is opened.
        assertEquals(text("MC_facem"), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        app.tap("back");
        app.tap("Bernard Luc");
        action(412);
        // Cancel keeps both clients; the second attempt with OK deletes Bernard and refreshes the
        // list.
        app.tap(text("GEN_cancel"));
        assertEquals(2, count("SELECT COUNT(*) FROM CL"));
        action(412);
        app.tap(text("GEN_ok"));
        assertEquals("Durand", value("SELECT group_concat(CLNO) FROM CL"));
        assertEquals(text("TIT_listecli") + ";" + text("CLI_tous") + ";Durand Anne;;", titles());
    }

    @Test
    public void creditNoteOpensFromAClientWithInvoices() throws Exception {
        client("", 1, "Durand", "Anne", "Paris");
        // The client's existing EF row makes action 411 available from the client screen.
        sql("INSERT INTO EF (CLID,EFTYP,EFTOP) VALUES (?,?,?)", 1, 1, 1);
        open("MENU_paramc", "CONF_cli");
        app.tap("Durand Anne");
        Activity editor = action(411);
        assertEquals("TVModiFac", editor.getClass().getSimpleName());
        // The editor receives the new document's id as "paramId"; its row has EFTYP 2 and points
        // to client 1.
        int id = editor.getIntent().getIntExtra("paramId", 0);
        assertEquals("2/1", value("SELECT EFTYP||'/'||CLID FROM EF WHERE EFID=?", id));
        assertNotNull(AppStart.find(editor.getWindow().getDecorView(), text("TIT_brouillAv")));
        assertNotNull(AppStart.find(editor.getWindow().getDecorView(), "Durand Anne"));
    }

    @Test
    public void articleIsCreatedEditedAndDeleted() throws Exception {
        sql("INSERT INTO FAR (FARLI) VALUES (?)", "Papeterie");
        open("MENU_paramc", "CONF_prment");
        // A tax regime with one rate is set in the settings before the article form is opened.
        app.tap(text("PRMENT_taxno"));
        app.choose(text("PRMENT_tax1"));  // a tax regime with one rate
        app.tap("back");
        app.tap(text("CONF_art"));
        assertTrue(titles(), titles().contains(text("ARTI_noenr")));
        Activity form = action(413);
        assertTrue(titles(), titles().startsWith(text("ARTI_crea")));
        assertEquals(form, app.tap("back"));
        assertEquals(text("ARTI_verif"), ShadowToast.getTextOfLatestToast());
        type(4001, "Stylo");
        type(4002, "1,05");  // a comma price, saved and accepted on leaving, not truncated
        type(4003, "pce");
        type(4004, "ST1");
        app.tap(text("ARTI_prod"));
        app.tap(text("ARTI_valide"));
        app.tap(text("ARTI_taxable"));
        app.tap(text("ARTI_fam"));
        app.choose("Papeterie");
        // The typed "1,05" is stored as 105 in ARPU; the remaining values come from the option
        // taps and the family choice.
        assertEquals("Stylo/105/pce/ST1/0/Papeterie/0/0", value("SELECT ARLI||'/'||ARPU||'/'||ARUN||'/'||ARRE"
                + "||'/'||ARIN||'/'||FARLI||'/'||ARVAL||'/'||ARTAX FROM AR JOIN FAR USING (FARID)"));
        Activity list = app.tap("back");
        assertEquals("TVListeArt", list.getClass().getSimpleName());
        assertTrue(titles(), titles().contains(";Stylo;"));
        assertEquals(list, app.tap(text("ARTI_tous")));  // a header tap opens no record
        // A DF line that points to ARID 1 ties the article to a document, so deletion is refused
        // with ARTI_facem until that line is removed.
        sql("INSERT INTO DF (EFID,ARID) VALUES (?,?)", 1, 1);
        app.tap("Stylo");
        action(416);
        assertEquals(text("ARTI_facem"), ShadowToast.getTextOfLatestToast());
        sql("DELETE FROM DF");
        action(416);
        app.tap(text("GEN_ok"));
        assertEquals(0, count("SELECT COUNT(*) FROM AR"));
        assertTrue(titles(), titles().contains(text("ARTI_noenr")));
    }

    private int positionOf(String title) throws Exception {
        // Counts the ';'-separated titles before the first match. For titles "T;X;VIP;" and
        // ";VIP;", indexOf is 3, "T;X" splits into 2 parts, giving 1; callers add 1 to get VIP's
        // position, 2. A title without ';' lands on its own position, so +1 there means the next
        // row.
        return titles().substring(0, titles().indexOf(title)).split(";", -1).length - 1;
    }

    /** In delete mode: selects the family row, then taps its delete icon. */
    private void deleteFamily(String name) throws Exception {
        // The row is fetched again after the select click because row() idles and the adapter may
        // rebind the holder, which would leave r stale.
        View r = row(current(), positionOf(";" + name + ";") + 1);
        r.findViewById(R.id.id_imgauche).performClick();
        r = row(current(), positionOf(";" + name + ";") + 1);
        r.findViewById(R.id.id_imgdroite).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void familiesAreAddedRenamedAndDeleted() throws Exception {
        client("", 1, "Durand", "Anne", "Paris");
        sql("INSERT INTO AR (ARLI,ARPU,ARRE,FARID) VALUES (?,?,?,?)", "Stylo", 100, "ST1", 1);
        open("MENU_paramc", "CONF_fam");
        // The second 438 with the same name shows FAM_exist. "VIP/" shows two families after
        // family 1: VIP and one with an empty name, which typing "Pros" then names.
        action(438);
        typeAt(2, "VIP");
        action(438);
        typeAt(2, "VIP");
        assertEquals(text("FAM_exist"), ShadowToast.getTextOfLatestToast());
        assertEquals("VIP/", value("SELECT group_concat(FCLLI, '/') FROM FCL WHERE FCLID > ?", 1));
        typeAt(2, "Pros");
        action(440);
        typeAt(positionOf(text("FAM_art")) + 1, "Papeterie");
        // The client and the article are moved onto the families about to be deleted, so the
        // deletions must reassign them.
        sql("UPDATE CL SET FCLID = (SELECT FCLID FROM FCL WHERE FCLLI = ?)", "VIP");
        sql("UPDATE AR SET FARID = (SELECT FARID FROM FAR WHERE FARLI = ?)", "Papeterie");
        action(439);
        // family 1 offers no delete
        View first = row(current(), positionOf(";" + text("CLI_tous") + ";") + 1);
        assertEquals(View.INVISIBLE, first.findViewById(R.id.id_imgauche).getVisibility());
        deleteFamily("VIP");
        assertEquals(text("FAM_clidel"), ShadowToast.getTextOfLatestToast());
        // Deleting VIP sends the client back to family 1 and leaves only Pros after it.
        assertEquals("1/Pros", value("SELECT group_concat(FCLID) || '/' || (SELECT group_concat(FCLLI) FROM FCL WHERE FCLID > ?) FROM CL", 1));
        action(437);
        action(441);
        deleteFamily("Papeterie");
        assertEquals(text("FAM_artdel"), ShadowToast.getTextOfLatestToast());
        // Deleting Papeterie sends the article back to family 1, and FAR keeps only that one row.
        assertEquals("1/1", value("SELECT FARID || '/' || (SELECT COUNT(*) FROM FAR) FROM AR"));
    }

    private static void log(int type, String date, int result) {
        // Every seeded log has LGNBAV 0, LGNBAP 2, LGNBAJO 2 and file "f.csv (;)"; only the type,
        // date and result vary.
        sql("INSERT INTO LOG (LGTYP,LGERR,LGRES,LGFI,LGNBAV,LGNBAP,LGDAT,LGNBAJO) "
                + "VALUES (?,?,?,?,?,?,?,?)", type, "", result, "f.csv (;)", 0, 2, date, 2);
    }

    @Test
    public void importLogsAreGroupedByMonthAndDeleted() throws Exception {
        client("", 1, "Durand", "Anne", "Paris");
        // Three logs of type 12 spread over two months, and one of type 11 in the later month.
        log(12, "2026-03-10 10:00:00", 55);
        log(12, "2026-05-02 10:00:00", 55);
        log(12, "2026-05-20 10:00:00", 64);
        log(11, "2026-05-20 11:00:00", 55);
        open("MENU_paramc", "CONF_cli");
        Activity logs = action(410);
        assertEquals("TVLogs", logs.getClass().getSimpleName());
        String shown = titles();
        // The newest month comes first, and its first entry shows the IMP_imposs line for its
        // result-64 log.
        assertTrue(shown, shown.startsWith(text("CONF_logs") + ";05/2026;" + text("IMP_csvcompCLI") + "\n" + text("IMP_imposs")));
        // IMP_csvcompCLI appears once for each of the three type-12 logs; the type-11 log does not
        // carry it.
        assertEquals(shown, 3, shown.split(text("IMP_csvcompCLI")).length - 1);
        assertTrue(shown, shown.contains(";03/2026;"));
        // action 442 with OK deletes the type-12 logs of the top month and leaves that month's
        // type-11 log in the table.
        action(442);
        app.tap(text("GEN_ok"));
        assertEquals("2026-03-10 10:00:00/2026-05-20 11:00:00", value("SELECT group_concat(LGDAT, '/') FROM LOG"));
        assertEquals(text("CONF_logs") + ";03/2026;", titles().substring(0, titles().indexOf(text("IMP_csvcompCLI"))));
        action(442);
        // With no group left on this screen, OK returns to the client list.
        assertEquals("TVListeCli", app.tap(text("GEN_ok")).getClass().getSimpleName());  // nothing left: back to the list
    }

    /** Writes the CSV file under the app's files and hands it to the settings menu as the picker's result. */
    private Activity pickCsv(String name, String content) throws Exception {
        // The file goes under "ste01/" in the app's files folder, a path the
        // "com.quamelor.fileprovider" authority must be able to serve for getUriForFile below.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ste01/" + name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        Activity menu = app.tap(text("PLUS_imp"));
        Uri uri = FileProvider.getUriForFile(menu, "com.quamelor.fileprovider", file);
        // the provider answers the type and name; the bytes are read as a stream (a descriptor
        // cannot be closed under this JDK)
        shadowOf(menu.getContentResolver()).registerInputStream(uri, new java.io.ByteArrayInputStream(Files.readAllBytes(file.toPath())));
        // The OK result and content URI are delivered for the request app.started, as the document
        // picker would return them.
        shadowOf(menu).receiveResult(app.started, Activity.RESULT_OK, new Intent().setData(uri));
        shadowOf(Looper.getMainLooper()).idle();
        return menu;
    }

    private static String shownMessage() {
        // Reads the message view of the latest dialog; this throws if no dialog was shown.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** The last log row: type, result, counts before, after and added, file. */
    private static String logRow() {
        // substr(LGFI, -8) keeps the last 8 characters, so "f.csv (;)" becomes ".csv (;)".
        return value("SELECT LGTYP || '/' || LGRES || '/' || LGNBAV || '/' || LGNBAP || '/' || LGNBAJO || '/' || substr(LGFI, -8)"
                + " FROM LOG WHERE LGID = (SELECT MAX(LGID) FROM LOG)");
    }

    @Test
    public void csvFileIsImportedFromTheSettingsMenu() throws Exception {
        client("", 1, "Durand", "Anne", "Paris");
        app.launch();
        app.tap("back");
        app.tap(text("MENU_paramc"));
        app.tap(text("CONF_div"));
        // The separator chosen here is the one under which the ';'-separated files below import.
        app.tap(text("DIV_seplib"));
        app.choose(text("DIV_seppvirg"));
        app.tap("back");
        pickCsv("clients.csv", "nom-cli;pre-cli;ad-cli;cp-cli;vi-cli;fam-cli\n"
                + "Durand;Anne;1 rue Haute;75001;Paris;VIP\nMartin;Paul;2 rue Basse;69001;Lyon;VIP\n");
        app.tap(text("IMP_questCLI"));
        assertEquals(text("IMP_tt") + "\n" + text("IMP_rok"), shownMessage());
        // Durand already exists, so only Martin is added. VIP is created as family 2, and Martin's
        // FCLID points to it.
        assertEquals("Durand,Martin/VIP/2", value("SELECT group_concat(CLNO) || '/' || (SELECT group_concat(FCLLI) FROM FCL WHERE FCLID > ?)"
                + " || '/' || (SELECT FCLID FROM CL WHERE CLNO = ?) FROM CL", 1, "Martin"));
        // Type 12, result 55, 1 client before, 2 after and 1 added.
        assertEquals("12/55/1/2/1/.csv (;)", logRow());
        app.tap(text("GEN_ok"));
        // an articles file without its reference column is refused with its message
        pickCsv("articles.csv", "lib-art;pu-art\nStylo;2\n");
        app.tap(text("IMP_questART"));
        assertEquals(text("IMP_tt") + "\n" + text("IMP_imposs"), shownMessage());
        assertEquals(0, count("SELECT COUNT(*) FROM AR"));
        // The refused file leaves no article and logs type 11, result 62, zero counts and the
        // IMP_li1inval error.
        assertEquals("11/62/0/0/0/.csv (;)/" + text("IMP_li1inval"), logRow() + "/" + value("SELECT LGERR FROM LOG WHERE LGID = (SELECT MAX(LGID) FROM LOG)"));
    }

    /** Imports content as a file of the given type with the separator setting (PA 1216). */
    private static int importCsv(int separator, int type, String content) throws Exception {
        // Writes the separator setting to PA row 1216, then calls CsvImporter directly with no
        // screen involved. The returned int is the result code that is also logged.
        sql("UPDATE PA SET PAI = ? WHERE PAID = ?", separator, 1216);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "import.csv");
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return new CsvImporter().importFile(file.getPath(), type);
    }

    @Test
    public void csvColumnsAreFoundByHeaderWithTheSetSeparator() throws Exception {
        // comma, columns in any order, unknown columns ignored, a quoted comma price
        assertEquals(55, importCsv(34, 11, "ref-art,x,pu-art,lib-art,un-art\nST1,?,\"1,05\",Stylo,pce\nST2,?,2.10,Gomme,u.\n"));
        // "1,05" is stored as 105 and "2.10" as 210. With no family column both articles get FARID
        // 1, and the unknown x column is dropped.
        assertEquals("Stylo/105/pce/1,Gomme/210/u./1", value("SELECT group_concat(ARLI||'/'||ARPU||'/'||ARUN||'/'||FARID) FROM AR"));
        // tab (the setting's default), the full name split in two
        assertEquals(55, importCsv(33, 12, "nopre-cli\tad-cli\tcp-cli\tvi-cli\ttyp-cli\tsoc-cli\nDurand Anne\t1 rue\t75001\tParis\t2\tACME\n"));
        // "Durand Anne" is split into CLNO Durand and CLPRE Anne, typ-cli 2 is stored as CLPP 0,
        // and the company goes to CLSO.
        assertEquals("Durand/Anne/0/ACME/1", value("SELECT CLNO||'/'||CLPRE||'/'||CLPP||'/'||CLSO||'/'||FCLID FROM CL"));
        // the wrong separator finds no header
        assertEquals(62, importCsv(35, 12, "nom-cli,pre-cli,ad-cli,cp-cli,vi-cli\nMartin,Paul,2 rue,69001,Lyon\n"));
        // an empty required field
        assertEquals(64, importCsv(35, 12, "nom-cli;pre-cli;ad-cli;cp-cli;vi-cli\nMartin;Paul;;69001;Lyon\n"));
        assertEquals(text("IMP_liincomp"), value("SELECT LGERR FROM LOG WHERE LGRES = ?", 64));
        // The two failed imports add no client, so only Durand remains.
        assertEquals(1, count("SELECT COUNT(*) FROM CL"));
        // A missing file returns 59 and is still logged, giving one LOG row for each of the four
        // importFile calls.
        assertEquals(59, new CsvImporter().importFile("/none.csv", 12));
        assertEquals(4, count("SELECT COUNT(*) FROM LOG"));
    }

    @Test
    public void csvDuplicatesAreSkippedAndFailuresReported() throws Exception {
        sql("INSERT INTO AR (ARLI,ARPU,ARRE,FARID) VALUES (?,?,?,?)", "Stylo", 100, "ST1", 1);
        // Stylo/ST1 already exists and "Gomme bis" repeats GO1, so only Gomme and Règle are added.
        // New families Bureau and Dessin get ids 2 and 3.
        assertEquals(55, importCsv(35, 11, "lib-art;pu-art;ref-art;fam-art\nStylo;1;ST1;Bureau\n"
                + "Gomme;2;GO1;Bureau\nGomme bis;3;GO1;Bureau\nRègle;4;RE1;Dessin\n"));
        assertEquals("Stylo/1,Gomme/2,Règle/3", value("SELECT group_concat(ARLI||'/'||FARID) FROM AR"));
        assertEquals("Bureau,Dessin", value("SELECT group_concat(FARLI) FROM FAR WHERE FARID > ?", 1));
        // The first 11 characters give type 11, result 55, 1 article before, 3 after and 2 added.
        assertEquals("11/55/1/3/2", logRow().substring(0, 11));
        // no family column: family 1, no family created
        assertEquals(55, importCsv(35, 11, "lib-art;pu-art;ref-art\nCrayon;1;CR1\nFeutre;1;FE1\n"));
        assertEquals("1,1", value("SELECT group_concat(FARID) FROM AR WHERE ARRE IN (?,?)", "CR1", "FE1"));
        assertEquals(3, count("SELECT COUNT(*) FROM FAR"));
        // a line short of its price column fails: not reported as a success
        int result = importCsv(35, 11, "lib-art;ref-art;un-art;pu-art\nCahier;CA1;u.\n");
        assertTrue(String.valueOf(result), result != 55);
        // importErrorLabel maps this failing code to the IMP_encod text.
        assertEquals(text("IMP_encod"), ReportFormatter.getInstance().importErrorLabel(result));
    }
}
