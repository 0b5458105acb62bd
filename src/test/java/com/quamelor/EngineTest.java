/*
 * Checks the engine as it stands after process start: the database rows, folders and fonts created
 * at start, and a database built by the older schema scripts and then brought up by initDatabase.
 * It also checks the header DatabaseReader reads from the data file and the formatter's due-date
 * and amount helpers. Each test uses the FileStorage and ReportFormatter singletons, taken once
 * per test object, and queries the live database through count from AppTest.
 */
package com.quamelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.quamelor.moteur.DatabaseManager;
import com.quamelor.moteur.DatabaseReader;
import com.quamelor.moteur.FileStorage;
import com.quamelor.moteur.ImportHeader;
import com.quamelor.moteur.ReportFormatter;

import java.io.File;
import java.text.SimpleDateFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The engine as AppDelegate sets it up at the process start. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest extends AppTest {

    private final FileStorage storage = FileStorage.getInstance();
    private final ReportFormatter formatter = ReportFormatter.getInstance();

    @Test
    public void processStartCreatesDatabaseFoldersAndFonts() {
        assertEquals(8, count("SELECT PAI FROM PA WHERE PAID = ?", 50));
        assertEquals(3, count("SELECT PAI FROM PA WHERE PAID = ?", 2021));
        assertTrue(new File(storage.getRapDir()).isDirectory());
        assertTrue(new File(storage.getRscDir(), "Aero Matics Regular.ttf").isFile());
        assertTrue(new File(storage.getRscDir(), "goodfish bd.ttf").isFile());
    }

    @Test
    public void aDatabaseOfAnOlderVersionRunsEveryLaterScript() {
        DatabaseManager db = DatabaseManager.getInstance();
        File file = new File(storage.getDataDbPath());
        // The file is deleted first so that only the scripts run below shape the schema, not the
        // database the start already created.
        SQLiteDatabase.deleteDatabase(file);
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // The scripts are private instance methods, called by reflection in their order; a renamed
        // script makes ReflectionHelpers throw instead of being skipped.
        for (String script : new String[]{"createSchemaV1", "upgradeToV2", "upgradeToV3", "upgradeToV4", "upgradeToV5", "upgradeToV6"})
            ReflectionHelpers.callInstanceMethod(db, script, ClassParameter.from(SQLiteDatabase.class, old));
        // Closed before initDatabase so the manager opens the file itself and finds the version
        // the scripts left.
        old.close();
        assertEquals(1000, db.initDatabase());
        assertEquals(8, count("SELECT PAI FROM PA WHERE PAID = ?", 50));
        assertEquals(11, count("SELECT PAI FROM PA WHERE PAID = ?", 1219));  // version 7
        assertEquals(0, count("SELECT COUNT(CLSOFAC) FROM CL"));  // version 8
    }

    @Test
    public void backupHeaderIsReadOrRefused() {
        // readInfo reads the header of the data file the start created; the assertions below pin
        // its magic, version and code.
        ImportHeader header = new DatabaseReader().readInfo(storage.getDataDbPath());
        assertEquals(1272, header.getMagic());
        assertEquals(8, header.getVersion());
        assertEquals(1499, header.getCode());
        // A path with no file behind it does not throw; readInfo returns a header whose magic
        // differs from the readable file's.
        assertEquals(1270, new DatabaseReader().readInfo(storage.getDataDbPath() + ".none").getMagic());
    }

    @Test
    public void dueDatesFollowTheTerm() throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        // end of next month, wrapping into the next year
        assertEquals("2027-01-31", day.format(formatter.computeDueDate(day.parse("2026-12-10"), 7)));
        // the 15th, two months ahead
        assertEquals("2027-02-15", day.format(formatter.computeDueDate(day.parse("2026-12-10"), 9)));
        // Starting from a month's last day, term 8 lands on the last day of the month two months
        // on, cut to that month's 28 days.
        assertEquals("2027-02-28", day.format(formatter.computeDueDate(day.parse("2026-12-31"), 8)));
    }

    @Test
    public void amountsAreParsedAndFormatted() {
        // Amounts are whole hundredths: the comma-decimal text 12,50 parses to 1250, and 1200
        // formats back as 12 with no decimals shown.
        assertEquals(1250, formatter.parseHundredths("12,50"));
        assertEquals("12", formatter.formatPrice(1200));
        assertEquals(30000000, formatter.applyDiscount(30000, 100000, 0));  // 300 x 1000.00
        // formatCurrency and parseLocalizedFloat round-trip: 123450 hundredths becomes a localized
        // currency text that parses back to 1234.5, compared within 0.001.
        assertEquals(1234.5f, formatter.parseLocalizedFloat(formatter.formatCurrency(123450, true)), 0.001f);
    }
}
