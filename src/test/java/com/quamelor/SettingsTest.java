package com.quamelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.quamelor.invoice.TVInfosArt;
import com.quamelor.invoice.TVModiFac;
import com.quamelor.moteur.AppSettings;
import com.quamelor.moteur.DatabaseManager;
import com.quamelor.moteur.FileStorage;
import com.quamelor.moteur.ReportFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings menu's screens, run from the app's start, and what reads their settings. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class SettingsTest extends AppTest {

    private final AppStart app = new AppStart();
    private final DatabaseManager db = DatabaseManager.getInstance();
    private final ReportFormatter formatter = ReportFormatter.getInstance();

    private static String text(String key) {
        return FileStorage.getInstance().getStringResource(key);
    }

    private Activity open(String key) throws Exception {
        app.launch();
        app.tap("back");
        app.tap(text("MENU_paramc"));
        return app.tap(text(key));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static EditText edit(View view, String caption) {
        if (view instanceof EditText && caption.equals(((TextView) ((View) view.getParent()).findViewById(R.id.id_libsup)).getText().toString()))
            return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = edit(((ViewGroup) view).getChildAt(i), caption);
                if (found != null) return found;
            }
        return null;
    }

    /** Types into the edit row under the caption, then leaves it, as the user does. */
    private static void type(Activity screen, String caption, String value) {
        EditText edit = edit(screen.getWindow().getDecorView(), caption);
        edit.requestFocus();
        edit.setText(value);
        edit.clearFocus();
        idle();
    }

    /** Taps the entry of the open dialog's list. */
    private static void choose(String label) {
        View view = AppStart.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label);
        while (!(view.getParent() instanceof AdapterView)) view = (View) view.getParent();
        AdapterView<?> list = (AdapterView<?>) view.getParent();
        int position = list.getPositionForView(view);
        list.performItemClick(view, position, list.getItemIdAtPosition(position));
        idle();
    }

    private static String shown(Activity screen) {
        StringBuilder out = new StringBuilder();
        AppStart.texts(screen.getWindow().getDecorView(), out);
        return out.toString();
    }

    private String paText(int paid) {
        return db.queryString("SELECT PAT FROM PA WHERE PAID = " + paid, true, true);
    }

    private int paInt(int paid) {
        return db.queryInt("SELECT PAI FROM PA WHERE PAID = " + paid, true, true);
    }

    @Test
    public void companySettingsReachTheirReaders() throws Exception {
        // a quote that only lacks the company identity to be validated
        int quote = db.insertEntry(3, 1);
        db.executeSql("UPDATE EF SET EFMTNETAP = 1000, EFTIT = 'Cuisine' WHERE EFID = " + quote, true, true);
        db.executeSql("INSERT INTO DF (EFID, DFRA, DFLI, DFQT, DFPU) VALUES (" + quote + ", 10, 'Pose', 100, 1000)", true, true);
        TVModiFac editor = Robolectric.buildActivity(TVModiFac.class, new Intent().putExtra("paramId", quote)).setup().get();
        assertFalse(editor.validateDocument());
        assertEquals(text("PRMENT_verif"), ShadowToast.getTextOfLatestToast());

        Activity screen = open("CONF_prment");
        type(screen, text("PRMENT_nom1"), "Atelier Dupont");
        type(screen, text("PRMENT_nom2"), "Dupont SARL");
        type(screen, text("PRMENT_adr"), "3 rue Haute");
        type(screen, text("PRMENT_sir"), "12345678900012");
        type(screen, text("PRMENT_idtvashort"), "FR12345678901");
        app.tap(text("PRMENT_taxno"));
        choose(text("PRMENT_tax2"));
        type(screen, "Taxe 1", "TVA");
        type(screen, "Taxe 1 (%)", "20");
        type(screen, "Taxe 2", "TVA réduite");
        type(screen, "Taxe 2 (%)", "5,5");
        app.tap(formatter.currencyLabel(3, true));
        choose(formatter.currencyLabel(20, true));
        app.tap(text("CUR_symb"));
        choose(text("CUR_code"));
        app.tap(text("CUR_aft"));
        choose(text("CUR_bef"));
        app.tap("back");

        assertEquals("FR12345678901", paText(1024));
        assertEquals(1, paInt(2023));
        assertTrue(formatter.formatCurrency(1250, true).endsWith("GBP"));
        // the identity check passes; the header lines (document settings) are checked next
        assertFalse(editor.validateDocument());
        assertEquals(text("PRMENT_min_yestax"), ShadowToast.getTextOfLatestToast());
        // the line editor offers both taxes
        AppSettings.getInstance().setHoverId(301);
        AppSettings.getInstance().setSnapMode(1);
        String lineEditor = shown(Robolectric.buildActivity(TVInfosArt.class).setup().get());
        assertTrue(lineEditor, lineEditor.contains("TVA 20%") && lineEditor.contains("TVA réduite " + formatter.formatQuantity(5500, false) + "%"));
    }

    @Test
    public void taxRowsFollowTheRegimeAndAnOtherCurrencyUsesItsText() throws Exception {
        Activity screen = open("CONF_prment");
        app.tap(text("PRMENT_taxno"));
        choose(text("PRMENT_tax3"));
        assertTrue(shown(screen).contains("Taxe 3 (%)"));
        assertTrue(shown(screen).contains(text("PRMENT_taxuniq")));
        app.tap(text("PRMENT_tax3"));
        choose(text("PRMENT_taxno"));
        assertFalse(shown(screen).contains("Taxe 1"));
        assertFalse(shown(screen).contains(text("PRMENT_taxuniq")));
        assertEquals(1, AppSettings.getInstance().getStrokeStyle());

        app.tap(formatter.currencyLabel(3, true));
        choose(formatter.currencyLabel(22, true));
        assertFalse(shown(screen).contains(text("CUR_symb")));
        type(screen, text("CUR_aut"), "XPF");
        assertEquals("XPF", paText(2025));
        assertTrue(formatter.formatCurrency(1250, true).endsWith("XPF"));
    }
}
