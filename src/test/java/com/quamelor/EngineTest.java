package com.quamelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quamelor.moteur.DatabaseReader;
import com.quamelor.moteur.FileStorage;
import com.quamelor.moteur.ImportHeader;
import com.quamelor.moteur.ReportFormatter;

import java.io.File;
import java.text.SimpleDateFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
    public void backupHeaderIsReadOrRefused() {
        ImportHeader header = new DatabaseReader().readInfo(storage.getDataDbPath());
        assertEquals(1272, header.getMagic());
        assertEquals(8, header.getVersion());
        assertEquals(1499, header.getCode());
        assertEquals(1270, new DatabaseReader().readInfo(storage.getDataDbPath() + ".none").getMagic());
    }

    @Test
    public void dueDatesFollowTheTerm() throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        // end of next month, wrapping into the next year
        assertEquals("2027-01-31", day.format(formatter.computeDueDate(day.parse("2026-12-10"), 7)));
        // the 15th, two months ahead
        assertEquals("2027-02-15", day.format(formatter.computeDueDate(day.parse("2026-12-10"), 9)));
        assertEquals("2027-02-28", day.format(formatter.computeDueDate(day.parse("2026-12-31"), 8)));
    }

    @Test
    public void amountsAreParsedAndFormatted() {
        assertEquals(1250, formatter.parseHundredths("12,50"));
        assertEquals("12", formatter.formatPrice(1200));
        assertEquals(1234.5f, formatter.parseLocalizedFloat(formatter.formatCurrency(123450, true)), 0.001f);
    }
}
