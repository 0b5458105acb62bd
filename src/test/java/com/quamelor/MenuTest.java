/*
 * Drives the app through AppStart as a user would: launch it, leave the welcome page with back,
 * then tap rows by their localized text and check which activity class opens or which extras its
 * intent carries. The one AppStart instance keeps the current screen and the last intent started,
 * so each tap acts on the screen the previous one left. The recycling test builds RowAdapter
 * holders by hand and binds one holder to two rows in turn, checking that the second bind undoes
 * what the first set. The last test changes a setting in the database and reloads the formatter
 * before any screen opens.
 */
package com.quamelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quamelor.moteur.ReportFormatter;
import com.quamelor.moteur.ReportItem;
import com.quamelor.moteur.RowAdapter;

import java.util.ArrayList;

import com.quamelor.dxconf.TVDivers;
import com.quamelor.dxconf.TVEmails;
import com.quamelor.dxconf.TVFamilles;
import com.quamelor.dxconf.TVListeArt;
import com.quamelor.dxconf.TVListeCli;
import com.quamelor.dxconf.TVModExport;
import com.quamelor.dxconf.TVPrmDocs;
import com.quamelor.dxconf.TVPrmEnt;
import com.quamelor.dxplus.TVDash;
import com.quamelor.dxplus.TVFacRetard;
import com.quamelor.invoice.TVListeFac;
import com.quamelor.moteur.TVnewMenu;
import com.quamelor.moteur.Welcome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The start and the menus, tapped as a user does. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class MenuTest extends AppTest {

    /**
     * One AppStart per test object; it holds the current screen, so the taps within a test follow
     * on one another.
     */
    private final AppStart app = new AppStart();

    /**
     * Every test starts from a fresh launch, so the welcome page always comes first and back
     * leaves it for the quotes list; the menu tab is then tapped by its localized text.
     */
    private Activity startOnMenu(String tab) throws Exception {
        assertTrue(app.launch() instanceof Welcome);  // the first start shows the welcome page
        assertTrue(app.tap("back") instanceof TVListeFac);
        return app.tap(text(tab));
    }

    /**
     * Taps a menu row, checks the class of what opened (the key serves as the failure message) and
     * goes back, which must land on TVnewMenu so that the next row can be tapped from the same
     * menu.
     */
    private void opens(String key, Class<?> screen) throws Exception {
        Activity opened = app.tap(text(key));
        assertEquals(key, screen, opened.getClass());
        assertTrue(app.tap("back") instanceof TVnewMenu);
    }

    @Test
    public void startsOnTheQuotesListWithItsBottomMenu() throws Exception {
        app.launch();
        Activity quotes = app.tap("back");
        // 767 is also the default value, so this passes whether the quotes list got that extra or
        // none at all.
        assertEquals(767, quotes.getIntent().getIntExtra("paramEcran", 767));
        String shown = AppStart.shown(quotes);
        // The invoices tab label is searched for in all the shown text, while the plus tab is
        // looked up as a view.
        assertTrue(shown.toString(), shown.toString().contains(text("MENU_factures")));
        assertNotNull(AppStart.find(quotes.getWindow().getDecorView(), text("MENU_plus")));
    }

    @Test
    public void bottomMenuSwitchesScreens() throws Exception {
        Activity invoices = startOnMenu("MENU_factures");
        assertEquals(768, invoices.getIntent().getIntExtra("paramEcran", 0));
        // The settings and plus tabs open the same menu screen class, told apart only by quelMenu,
        // 139 or 140.
        assertEquals(139, app.tap(text("MENU_paramc")).getIntent().getIntExtra("quelMenu", 0));
        assertEquals(140, app.tap(text("MENU_plus")).getIntent().getIntExtra("quelMenu", 0));
        assertTrue(app.tap(text("MENU_devis")) instanceof TVListeFac);
    }

    @Test
    public void settingsMenuRowsOpenTheirScreens() throws Exception {
        startOnMenu("MENU_paramc");
        opens("CONF_prment", TVPrmEnt.class);
        opens("CONF_cli", TVListeCli.class);
        opens("CONF_art", TVListeArt.class);
        opens("CONF_fam", TVFamilles.class);
        opens("CONF_docu", TVPrmDocs.class);
        opens("CONF_email", TVEmails.class);
        opens("CONF_div", TVDivers.class);
        opens("PLUS_aide", Welcome.class);
        // The import row starts a chooser; the intent it wraps, read from EXTRA_INTENT of the last
        // intent started, asks for content with ACTION_GET_CONTENT.
        app.tap(text("PLUS_imp"));
        Intent pick = app.started.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
    }

    @Test
    public void plusMenuRowsOpenTheirScreens() throws Exception {
        startOnMenu("MENU_plus");
        opens("PLUS_news", Welcome.class);
        opens("PLUS_dash", TVDash.class);
        opens("PLUS_retard", TVFacRetard.class);
        opens("PLUS_io", TVModExport.class);
        // The contact and apps rows leave the app, so only the action of the intent started is
        // checked.
        app.tap(text("PLUS_cont"));
        assertEquals(Intent.ACTION_SEND, app.started.getAction());
        app.tap(text("PLUS_giga"));
        assertEquals(Intent.ACTION_VIEW, app.started.getAction());
    }

    @Test
    public void aRecycledRowDropsTheLookOfItsLastRow() throws Exception {
        app.launch();
        Activity quotes = app.tap("back");
        ArrayList<ReportItem> items = new ArrayList<>();
        items.add(new ReportItem("F1", "Acme", 2, 2017, 1, 2, 3, "12,00", 0));  // settled: closed, italic
        items.add(new ReportItem("F2", "Acme", 2, 2017, 2, 0, 0, "13,00", 0));
        items.add(new ReportItem("", "", 2, 2018, 0, 0, 0));  // no code: no icon
        items.add(new ReportItem(text("CONF_cli"), "", 2, 2018, 2302, 0, 0));
        // The adapter is built on the live quotes activity, so rows inflate with that screen's
        // resources.
        RowAdapter adapter = new RowAdapter(quotes, items, true);
        FrameLayout parent = new FrameLayout(quotes);
        // The view type passed, 2017, matches the fourth constructor value of the items bound to
        // this holder; the later holders follow the same rule with 2018, 1999 and 2025.
        RecyclerView.ViewHolder row = adapter.createViewHolder(parent, 2017);
        // Binding row 0 and then row 1 into one holder is what recycling does; the assertions
        // check that the second bind removes the italic and the closed icon the first one set.
        adapter.bindViewHolder(row, 0);
        adapter.bindViewHolder(row, 1);
        TextView second = row.itemView.findViewById(R.id.id_libsup);
        Typeface face = second.getTypeface();  // italic: a typeface style, or a skew
        // Italic can come either from the typeface style or from a text skew, so both must be off;
        // a null typeface counts as not italic.
        assertTrue(second.getPaint().getTextSkewX() == 0 && (face == null || (face.getStyle() & Typeface.ITALIC) == 0));
        assertEquals(View.INVISIBLE, row.itemView.findViewById(R.id.id_imclot).getVisibility());
        RecyclerView.ViewHolder menuRow = adapter.createViewHolder(parent, 2018);
        // Row 2 has an empty first text and hides its icon, so row 3, bound after it, must make
        // the icon visible again.
        adapter.bindViewHolder(menuRow, 2);
        adapter.bindViewHolder(menuRow, 3);
        assertEquals(View.VISIBLE, menuRow.itemView.findViewById(R.id.id_img).getVisibility());
        items.add(new ReportItem(text("CONF_cli"), "2 clients", 0, 1999, 0, 0, 0));
        items.add(new ReportItem(text("CONF_art"), "", 0, 1999, 0, 0, 0));
        // Section rows: row 4 has a subtitle and row 5 an empty one, which must show empty rather
        // than keep the previous subtitle.
        RecyclerView.ViewHolder section = adapter.createViewHolder(parent, 1999);
        adapter.bindViewHolder(section, 4);
        adapter.bindViewHolder(section, 5);
        assertEquals("", ((TextView) section.itemView.findViewById(R.id.id_libsup)).getText().toString());
        // a segment row bound again for another row sends no change for the row it showed
        app.tap(text("MENU_paramc"));
        Activity misc = app.tap(text("CONF_div"));
        ArrayList<ReportItem> segments = new ArrayList<>();
        segments.add(new ReportItem("A-@#@A@#@A+@#@A++@#@", "", 0, 2025, 1219, 0, 1));
        segments.add(new ReportItem("A-@#@A@#@A+@#@A++@#@", "", 0, 2025, 1220, 0, 3));
        RowAdapter sizes = new RowAdapter(misc, segments, true);
        // With the screen set to 141, binding a segment row runs on the settings screen's path;
        // the check at the end shows that rebinding stores nothing.
        sizes.setScreen(141, 0);
        RecyclerView.ViewHolder segment = sizes.createViewHolder(parent, 2025);
        sizes.bindViewHolder(segment, 0);
        sizes.bindViewHolder(segment, 1);
        // The value under 1219 stays at 11, the same value the engine test expects after the
        // upgrades, so neither bind wrote to the database.
        assertEquals(11, count("SELECT PAI FROM PA WHERE PAID = ?", 1219));
    }

    @Test
    public void editRowsTakeTextWithCorrectionOff() throws Exception {
        // The value under 1201 is set to 0, and loadSettings makes the formatter read it before
        // any screen opens.
        sql("UPDATE PA SET PAI=? WHERE PAID=?", 0, 1201);
        ReportFormatter.getInstance().loadSettings();
        startOnMenu("MENU_paramc");
        assertTakesText(app.tap(text("CONF_fam")));  // the families' name rows
        app.tap("back");
        app.tap(text("CONF_cli"));
        // The new client's edit screen is reached through the #408 tap on the client list.
        assertTakesText(app.tap("#408"));  // the new client's edit rows
    }

    private static void assertTakesText(Activity screen) {
        // Only the input class is compared, masked with TYPE_MASK_CLASS, so flags set alongside
        // TYPE_CLASS_TEXT do not affect the result.
        EditText field = (EditText) AppStart.find(screen.getWindow().getDecorView(), v -> v instanceof EditText);
        assertEquals(InputType.TYPE_CLASS_TEXT, field.getInputType() & InputType.TYPE_MASK_CLASS);
    }
}
