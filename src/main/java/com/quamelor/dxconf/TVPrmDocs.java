/*
 * Shows the document settings as a recycler list built from the PA settings table and from the
 * ordered PAN rows of CLID 3000, and sends each tap to a toggle, a choice list, the model pager
 * dialog or another activity. buildEntries reads every value inside one open and close of the
 * database. Each change is written to the database first, and then reload refills the shared items
 * list in place. The fields filterOn, dragging, factureMode and secondaryMode change the section
 * headers and row flags that buildEntries produces. Header actions arrive in onMenuAction, and
 * drag moves swap entries in items until commitDragOrder writes the new PANI2 order.
 */
package com.quamelor.dxconf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.quamelor.R;
import com.quamelor.moteur.CodeLabel;
import com.quamelor.moteur.DatabaseManager;
import com.quamelor.moteur.RecyclerActivity;
import com.quamelor.moteur.ReportItem;
import com.quamelor.moteur.RowAdapter;

import java.util.ArrayList;
import java.util.Collections;

import ui.touch.listener.SimpleTouchListener;

/**
 * Paramètres des documents.
 *
 * Chaque ligne appelle un éditeur particulier.
 *
 */
public class TVPrmDocs extends RecyclerActivity {

    /**
     * Created in onCreate around the items list. reload, applyValue and onRowClick all use it, so
     * none of them may run before onCreate.
     */
    private RowAdapter adapter = null;
    /**
     * The same list object is refilled by reload and swapped by the drag callback. It must stay
     * the one instance built in onCreate.
     */
    private ArrayList<ReportItem> items = null; // référence transmise à RowAdapter
    /**
     * Set by showOptions and read by onOptionChosen. Only code 235 uses it, and there it names the
     * PAN row whose PANI1 is changed.
     */
    private int panId = 0;
    /**
     * Delete mode. buildEntries clears it when no PAN row is left. While it is set, the section 2
     * header offers only action 418 and PAN rows get valueMaster 1.
     */
    private boolean filterOn = false;
    private boolean factureMode = false;
    /**
     * Flips the section 4 header between actions 424 and 425. It also gives rows 2007 and 2008
     * flag 0 when set and 2 when clear.
     */
    private boolean secondaryMode = false;
    /**
     * Move mode. getMovementFlags allows drags only while it is set, and PAN rows then get
     * valueMaster 3.
     */
    private boolean dragging = false;

    // la vérification d'ordre
    private boolean orderChanged = false;

    // l'écouteur de fermeture du dialog qui synchronise l'état d'affichage du pager
    private DialogInterface.OnDismissListener pagerDismissListener = new DialogInterface.OnDismissListener() {

        // Runs on every dismissal, whether from onPagerItemClick or from the back key. Clearing
        // pagerShowing here lets showPager open the dialog again.
        @Override
        public void onDismiss(DialogInterface dialog) {

            storage.logDebug("PICKER", "out");
            pagerShowing = false;

        }

    };

    /**
     * Set by showPager. onPagerItemClick dismisses it and sets it back to null.
     */
    private Dialog pagerDialog = null;
    // on garde en mémoire l'état d'affichage du pager
    private boolean pagerShowing = false;

    /**
     * Réaffiche le contenu de la liste des paramètres après une action.
     */
    private void reload() {

        // Rebuilds every row, not only the one that changed, so headers, flags and line numbers
        // follow the current modes and database.
        storage.logDebug("ARG", "recharge totale");

        // Filling the existing list keeps the object that RowAdapter and the drag callback hold.
        // Assigning a new list would leave them on the old rows.
        items.clear();
        items.addAll(buildEntries());

        RecyclerView recyclerView = (RecyclerView)findViewById(R.id.my_recycler_view);
        // The notification is posted to the view's queue, so it runs after the click, dialog or
        // touch callback that called reload has returned.
        recyclerView.post(new Runnable() {

            @Override
            public void run() {

                adapter.notifyDataSetChanged();

            }

        });

    }

    /**
     * Shows the new value on the matching adapter row and stores it in PA. onDocSelected uses it
     * for edited text rows and onRowClick for toggles. For example, "42" on id 2005 shows the text
     * "42" and stores the integer 42.
     */
    private void applyValue(int paid, String value) {

        int num = 0;

        // PA ids outside these lists are ignored. 2005 and 2008 are shown as text but stored as
        // a number. 1217, 2002, 2015 and 2016 are flags stored as numbers. The remaining ids are
        // free text.
        switch (paid) {

            case 2005:
            case 2008:

                adapter.setTextById(paid, value);
                num = formatter.parseIntSafe(value);
                dbManager.updateSettingInt(paid, num);
                break;

            case 1217:
            case 2002:
            case 2015:
            case 2016:

                num = formatter.parseIntSafe(value);
                adapter.setValueById(paid, num);
                dbManager.updateSettingInt(paid, num);
                break;

            case 2004:
            case 2006:
            case 2007:
            case 2009:
            case 2011:
            case 2012:
            case 2017:

                adapter.setTextById(paid, value);
                formatter.identity(value);
                dbManager.updateSettingText(paid, value);
                break;

        }

    }

    /**
     * Remet les textes par défaut des mentions des documents selon le régime de TVA.
     */
    private void applyIntegrityCondition(int code) {

        // Only code 10234 is handled, and showIntegrityDialog passes it when the user confirms.
        // Any other code does nothing.
        switch(code) {

            /* on remet les textes par défaut */
            case 10234:

                // Tax regime 1 resets three texts (2011, 2012 and 2006). Other regimes reset only
                // 2012 and 2006, and use a different default for 2012.
                boolean withSecond = (settings.getTaxRegime() != 1);

                // All updates share one open and close. reload runs only after closeDatabase,
                // because buildEntries opens the database itself.
                dbManager.openDatabase();

                if (withSecond) {

                    // The resource text is escaped before it is put between double quotes in the
                    // UPDATE statement.
                    String sql = String.format ("UPDATE PA set PAT=\"%s\" WHERE PAID=%d", dbManager.escapeText (storage.getStringResource("FAC_imsoc")), 2012);
                    dbManager.executeSql(sql, false, false);

                    sql = String.format ("UPDATE PA set PAT=\"%s\" WHERE PAID=%d", dbManager.escapeText (storage.getStringResource("FAC_blaretard")), 2006);
                    dbManager.executeSql(sql, false, false);

                }
                else {

                    String sql = String.format ("UPDATE PA set PAT=\"%s\" WHERE PAID=%d", dbManager.escapeText (storage.getStringResource("FAC_exotva")), 2011);
                    dbManager.executeSql(sql, false, false);

                    sql = String.format ("UPDATE PA set PAT=\"%s\" WHERE PAID=%d", dbManager.escapeText (storage.getStringResource("FAC_disp")), 2012);
                    dbManager.executeSql(sql, false, false);

                    sql = String.format ("UPDATE PA set PAT=\"%s\" WHERE PAID=%d", dbManager.escapeText (storage.getStringResource("FAC_blaretard")), 2006);
                    dbManager.executeSql(sql, false, false);

                }

                dbManager.closeDatabase();
                // Rebuilds the list so the restored texts appear on rows 2006, 2011 and 2012.
                reload ();
                break;

        }

    }

    /* Demande confirmation avant de remettre les mentions par défaut. */
    private void showIntegrityDialog() {

        // Asks before overwriting the document mentions. Only the positive button changes
        // anything, and cancel just closes the dialog.
        storage.playAlert(1063);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog;

        builder.setMessage(storage.getStringResource("FAC_integcond"));

        builder.setPositiveButton(storage.getStringResource("GEN_ok"), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                applyIntegrityCondition(10234);

            }
        });

        builder.setNegativeButton (storage.getStringResource("GEN_cancel"), new DialogInterface.OnClickListener() {

            @Override
            public void onClick (DialogInterface dialog, int which) {

            }
        });

        dialog = builder.create();
        dialog.show();
        // Called after show because an AlertDialog creates its window and buttons only when it is
        // shown.
        styleDialog(dialog, false);

    }

    /**
     * Démarre l'éditeur d'image.
     */
    private void openLogoPart1 () {

        // Started for a result with request code 149. onActivityResult continues to the second
        // editor only when this one returns result code 1.
        Intent intent = new Intent(this, gestLogoPart1.class);
        startActivityForResultWithFade(intent, 149);

    }

    /**
     * Démarre l'éditeur d'image.
     */
    private void openLogoPart2() {

        // Started without a result, so nothing in this activity follows its return.
        Intent intent = new Intent(this, gestLogoPart2.class);
        startActivityWithFade(intent);

    }

    /**
     * Edition complète des couleurs.
     *
     */
    private void openColorEditor() {

        // Opened from row 2013. Nothing in this activity reads a result from it.
        Intent intent = new Intent(this, TVCouleg.class);
        startActivityWithFade(intent);

    }

    /**
     * Construction de la liste des paramètres à afficher.
     *
     * @return ArrayList<ReportItem> la liste des informations
     */
    private ArrayList<ReportItem> buildEntries () {

        // Builds every row from top to bottom: title, section 1 values, the section 2 header and
        // PAN rows, sections 3 to 5, and a final empty row. One open of the database covers all
        // queries up to the close near the end.
        ReportItem header = null;
        ArrayList<ReportItem> values = new ArrayList<> ();
        String section1 = storage.getStringResource("DOCS_sec1");
        String section2 = storage.getStringResource("DOCS_sec2");
        String section3 = storage.getStringResource("DOCS_sec3");
        String section4 = storage.getStringResource("DOCS_sec4");
        String section5 = storage.getStringResource("DOCS_sec5");
        int nb = 0;

        values.add(new ReportItem(storage.getStringResource("DOCS_tit"), 1998));

        dbManager.openDatabase();

        // Counts the PAN rows of CLID 3000. The count decides which actions the section 2 header
        // offers.
        String sql = String.format ("SELECT COUNT(PAN.PANID) FROM PAN LEFT JOIN PA ON (PAN.PANI1=PA.PAID) WHERE PAN.CLID=%d ORDER BY PAN.PANI2 ASC", 3000);
        nb = dbManager.queryInt(sql, false, false);

        // After the last row is deleted in delete mode, this leaves delete mode so the header goes
        // back to offering the add action.
        if (nb == 0) {

            if (filterOn) filterOn = false;

        }

        values.add(new ReportItem(section1, 1999));

        sql = String.format ("SELECT PAI FROM PA WHERE PAID = %d", 2000);
        int num = dbManager.queryInt(sql, false, false);
        String label = formatter.monthName(num);
        // In the seven-argument form, the third argument is the category tested in onRowClick (2
        // opens a chooser or editor, 4 toggles). The fifth is the row id returned by getQuantity,
        // and the seventh is the flag returned by getFlag. Here the flag holds the current model,
        // which onRowClick passes to showPager.
        values.add(new ReportItem (label, storage.getStringResource("DOCS_style"), 2, 2003, 2000, 0, num));

        sql = String.format ("SELECT PAI FROM PA WHERE PAID = %d", 2010);
        num = dbManager.queryInt(sql, false, false);
        label = formatter.fontName(num);
        values.add(new ReportItem (label, storage.getStringResource("DOCS_police"), 2, 2003, 2010, 0, num));

        sql = String.format ("SELECT PAI FROM PA WHERE PAID = %d", 2020);
        num = dbManager.queryInt(sql, false, false);
        label = formatter.pdfFormatLabel(num);
        values.add(new ReportItem (label, storage.getStringResource("DOCS_formatpap"), 2, 2003, 2020, 0, num));
        // Logo and color rows carry no stored value. Tapping them opens the matching activity.
        values.add(new ReportItem (storage.getStringResource("DOCS_logo"), "", 2, 2003, 2001, 0, 0));

        values.add(new ReportItem (storage.getStringResource("COULEG_tit"), "", 2, 2003, 2013, 0, 0));

        sql = String.format ("SELECT PAI FROM PA WHERE PAID = %d", 2002);
        num = dbManager.queryInt(sql, false, false);
        // Category 4 makes a toggle row. num is its starting flag, and onRowClick flips it with
        // toggleFlag.
        values.add(new ReportItem (storage.getStringResource("DOCS_affu"), "", 4, 2003, 2002, 0, num));

        sql = String.format ("SELECT PAI FROM PA WHERE PAID = %d", 1212);
        num = dbManager.queryInt(sql, false, false);
        label = formatter.clientSideLabel(num);
        values.add(new ReportItem (label, storage.getStringResource("DOCS_enveloppe"), 2, 2003, 1212, 0, num));

        sql = String.format ("SELECT PAI FROM PA WHERE PAID = %d", 2019);
        num = dbManager.queryInt(sql, false, false);
        label = formatter.cpaLabel(num);
        values.add(new ReportItem (label, storage.getStringResource("DOCS_adrgui"), 2, 2003, 2019, 0, num));

        // Tax regime 1 hides the TVA column row (2018) and shows the 2011 text row further down;
        // every other regime does the reverse. applyIntegrityCondition follows the same split.
        boolean withSecond = (settings.getTaxRegime() != 1);

        if (withSecond) {

            sql = String.format ("SELECT PAI FROM PA WHERE PAID = %d", 2018);
            num = dbManager.queryInt(sql, false, false);
            label = formatter.docChoiceLabel(num);
            values.add(new ReportItem (label, storage.getStringResource("DOCS_coltva"), 2, 2003, 2018, 0, num));

        }

        sql = String.format ("SELECT PAI FROM PA WHERE PAID = %d", 1217);
        num = dbManager.queryInt(sql, false, false);
        values.add(new ReportItem (storage.getStringResource("DOCS_affnpage"), "", 4, 2003, 1217, 0, num));

        // In normal mode the header offers actions by row count: none gives 419, one gives 419 and
        // 420, and two or more give 419, 420 and 421. In each case the third argument equals the
        // number of non-zero action codes. In delete or move mode only 418 is offered, which
        // leaves the mode.
        if (!filterOn && ! dragging) {

            switch (nb) {

                case 0:

                    header = new ReportItem(section2, "", 1, 1999, 0, 0, 419);
                    break;

                case 1:

                    header = new ReportItem(section2, "", 2, 1999, 0, 419, 420);
                    break;

                default :

                    header = new ReportItem(section2, "", 3, 1999, 419, 420, 421);
                    break;

            }

        }
        else {

            header = new ReportItem(section2, "", 1, 1999, 0, 0, 418);

        }

        values.add(header);

        // Passed as the last argument of each PAN row. It is 0 in normal mode, 1 in delete mode
        // and 3 in move mode. dragging is checked second, so it wins if both flags are set.
        int valueMaster = 0;

        if (filterOn) valueMaster = 1;
        if (dragging) valueMaster = 3;

        // Same rows as the count above, ordered by PANI2, the sort key that commitDragOrder
        // rewrites. Column 0 is PANID, column 1 is the PA id shown, and column 3 is that PA row's
        // text.
        sql = String.format ("SELECT PAN.PANID,PAN.PANI1,PAN.PANI2,PA.PAT FROM PAN LEFT JOIN PA ON (PAN.PANI1=PA.PAID) WHERE PAN.CLID=%d ORDER BY PAN.PANI2 ASC", 3000);

        // Runs directly on the shared static database. It depends on the openDatabase call made at
        // the start of this method.
        Cursor cursor = DatabaseManager.database.rawQuery(sql, null);

        int lineNumber = 0;

        // A null or empty cursor skips the loop and leaves lineNumber at 0, which adds the
        // no-record row below.
        if (cursor != null && cursor.getCount() > 0) {

            cursor.moveToFirst();

            do {

                int panid = dbManager.getIntOrZero(cursor, 0);
                int paid = dbManager.getIntOrZero(cursor, 1);
                String patt = dbManager.getStringOrEmpty(cursor, 3);

                lineNumber++;

                // les lignes dérivées affichent le libellé et la valeur de la fiche entreprise
                switch (paid) {

                    // Each derived id shows a label and the company value it points to. The pairs
                    // are 1018 to 1004, 1014 to 1009, 1015 to 1010, 1016 to 1011, 1017 to 1012,
                    // 1013 to 1008 and 1025 to 1024. They must match the pairs offered in
                    // showOptions, or a chosen entry would show different text here.
                    case 1018:

                        sql = String.format ("SELECT PAT FROM PA WHERE PAID = %d", 1004);
                        patt = String.format("%s : %s", storage.getStringResource("PRMENT_sir"), queryText(sql));
                        break;

                    case 1014:

                        sql = String.format ("SELECT PAT FROM PA WHERE PAID = %d", 1009);
                        patt = String.format("%s : %s", storage.getStringResource("PRMENT_tel"), queryText(sql));
                        break;

                    case 1015:

                        sql = String.format ("SELECT PAT FROM PA WHERE PAID = %d", 1010);
                        patt = String.format("%s : %s", storage.getStringResource("PRMENT_fax"), queryText(sql));
                        break;

                    case 1016:

                        sql = String.format ("SELECT PAT FROM PA WHERE PAID = %d", 1011);
                        patt = String.format("%s : %s", storage.getStringResource("PRMENT_mob"), queryText(sql));
                        break;

                    case 1017:

                        sql = String.format ("SELECT PAT FROM PA WHERE PAID = %d", 1012);
                        patt = String.format("%s : %s", storage.getStringResource("PRMENT_sit"), queryText(sql));
                        break;

                    case 1013:

                        sql = String.format ("SELECT PAT FROM PA WHERE PAID = %d", 1008);
                        patt = String.format("%s : %s", storage.getStringResource("PRMENT_ema"), queryText(sql));
                        break;

                    case 1025:

                        sql = String.format ("SELECT PAT FROM PA WHERE PAID = %d", 1024);
                        patt = String.format("%s : %s", storage.getStringResource("PRMENT_idtvashort"), queryText(sql));
                        break;

                    default:

                        // Any other id keeps the PA text read through the join.
                        break;

                }

                storage.logDebug("SQL", String.format ("panid %d", panid));
                // lineNumber is incremented before this line, so rows are numbered from 1 in display
                // order through the DOCS_li format.
                String lineLabel = String.format (storage.getStringResource("DOCS_li"), lineNumber);
                // Row id 3000 marks a PAN row for the drag callback and for commitDragOrder. Its
                // flag carries the PANID, which showOptions uses for code 235 and commitDragOrder
                // uses to renumber, and its sixth argument holds the displayed PA id.
                values.add(new ReportItem (patt, lineLabel, 2, 2003, 3000, paid, panid, "", valueMaster));
            }
            while (cursor.moveToNext());

        }
        // Only the cursor is closed here. The database stays open for the queries of sections 3 to
        // 5.
        if (cursor != null) cursor.close();

        // Shown only when the cursor gave no row, so section 2 is never left without content.
        if (lineNumber == 0) {

            values.add(new ReportItem(storage.getStringResource("DOCS_noenr"), 2014));

        }

        // section 3

        int flag = 2;


        if (factureMode) {

            flag = 0;
            values.add(new ReportItem(section3, "", 1, 1999, 0, 0, 422));

        }
        else {

            values.add(new ReportItem(section3, "", 1, 1999, 0, 0, 423));

        }

        sql = String.format ("SELECT PAT FROM PA WHERE PAID = %d", 2004);
        String patt = dbManager.queryString(sql, false, false);
        // Category 0 rows are ignored by onRowClick. Their edits are stored by applyValue, which
        // lists 2004, 2006, 2007, 2009, 2011, 2012 and 2017 as text.
        values.add(new ReportItem (patt, storage.getStringResource("DOCS_fpref"), 0, 2000, 2004, 0, 0, "", flag));

        sql = String.format ("SELECT PAI FROM PA WHERE PAID = %d", 2005);
        num = dbManager.queryInt(sql, false, false);
        // The counter is shown as decimal text. applyValue parses it back to an integer before
        // storing id 2005.
        values.add(new ReportItem (String.format("%d", num), storage.getStringResource("DOCS_fnum"), 0, 2000, 2005, 0, 0, "", flag));

        sql = String.format ("SELECT PAT FROM PA WHERE PAID = %d", 2006);
        patt = dbManager.queryString(sql, false, false);
        values.add(new ReportItem (patt, storage.getStringResource("DOCS_ftxt"), 0, 2000, 2006, 0, 0));

        sql = String.format ("SELECT PAT FROM PA WHERE PAID = %d", 2017);
        patt = dbManager.queryString(sql, false, false);
        values.add(new ReportItem (patt, storage.getStringResource("DOCS_zsup"), 0, 2000, 2017, 0, 0));

        sql = String.format ("SELECT PAI FROM PA WHERE PAID = %d", 2015);
        num = dbManager.queryInt(sql, false, false);
        // Toggle for 2015 in section 3. Section 4 has a matching toggle, 2016, that uses the same
        // label.
        values.add(new ReportItem (storage.getStringResource("DOCS_titob"), "", 4, 2003, 2015, 0, num));

        // Same pattern as section 3, driven by secondaryMode, with header actions 424 and 425.
        if (secondaryMode) {

            flag = 0;
            values.add(new ReportItem(section4, "", 1, 1999, 0, 0, 424));

        }
        else {

            flag = 2;
            values.add(new ReportItem(section4, "", 1, 1999, 0, 0, 425));

        }

        sql = String.format ("SELECT PAT FROM PA WHERE PAID = %d", 2007);
        patt = dbManager.queryString(sql, false, false);
        values.add(new ReportItem (patt, storage.getStringResource("DOCS_dpref"), 0, 2000, 2007, 0, 0, "", flag));

        sql = String.format ("SELECT PAI FROM PA WHERE PAID = %d", 2008);
        num = dbManager.queryInt(sql, false, false);
        values.add(new ReportItem (String.format("%d", num), storage.getStringResource("DOCS_dnum"), 0, 2000, 2008, 0, 0, "", flag));

        sql = String.format ("SELECT PAT FROM PA WHERE PAID = %d", 2009);
        patt = dbManager.queryString(sql, false, false);
        values.add(new ReportItem (patt, storage.getStringResource("DOCS_dtxt"), 0, 2000, 2009, 0, 0));

        sql = String.format ("SELECT PAI FROM PA WHERE PAID = %d", 2016);
        num = dbManager.queryInt(sql, false, false);
        values.add(new ReportItem (storage.getStringResource("DOCS_titob"), "", 4, 2003, 2016, 0, num));

        // The section 5 header offers action 417, which opens the confirmation before the mentions
        // are reset to their defaults.
        values.add(new ReportItem(section5, "", 1, 1999, 0, 0, 417));

        sql = String.format ("SELECT PAT FROM PA WHERE PAID = %d", 2012);
        patt = dbManager.queryString(sql, false, false);
        values.add(new ReportItem (patt, storage.getStringResource("DOCS_dispi"), 0, 2000, 2012, 0, 0));

        // Shown only for tax regime 1, which is also the only regime whose reset rewrites 2011.
        if (!withSecond) {

            sql = String.format ("SELECT PAT FROM PA WHERE PAID = %d", 2011);
            patt = dbManager.queryString(sql, false, false);
            values.add(new ReportItem (patt, storage.getStringResource("DOCS_notva"), 0, 2000, 2011, 0, 0));

        }

        // A final entry with empty text, built like the title row.
        values.add(new ReportItem ("", 1999));
        dbManager.closeDatabase();

        return values;

    }

    /**
     * Préparation avant la construction de la liste.
     */
    private void prepare() {
    }

    @Override
    public void onActionClick () {

    }

    /**
     * Gère le retour arrière.
     */
    @Override
    public void onBackClick () {

        // Clears the edit focus before the activity finishes.
        storage.playAlert(1057);
        adapter.clearEditFocus();

        // Returns RESULT_OK with an empty intent. Every change was already written to the database
        // when it was made.
        setResult(RESULT_OK, new Intent());
        finishWithFade ();

    }

    /**
     * Enregistre la valeur choisie dans la liste de propositions.
     */
    public void onOptionChosen(int listCode, int codeId) {

        // tva

        if (listCode == 256) {

            // listCode is the code that showOptions opened the list with, and codeId is the id of
            // the chosen CodeLabel. Each branch stores the id in its PA integer and then rebuilds
            // the list.
            dbManager.updateSettingInt (2018, codeId);
            reload ();

        }

        // police

        if (listCode == 234) {

            dbManager.updateSettingInt (2010, codeId);
            reload ();

        }

        // adresse entreprise

        if (listCode == 261) {

            dbManager.updateSettingInt (2019, codeId);
            reload ();

        }

        // enveloppe

        if (listCode == 267) {

            dbManager.updateSettingInt (1212, codeId);
            reload ();

        }

        // le format du papier

        if (listCode == 257) {

            dbManager.updateSettingInt (2020, codeId);

            // The paper format is also passed to settings, so the in-memory setting matches the
            // stored one.
            settings.setPaperFormat(codeId);
            reload ();

        }

        // information d'une ligne PAN

        if (listCode == 235) {

            // codeId here is a PA id. For example, choosing the 1014 entry writes PANI1=1014, and
            // buildEntries then shows the PRMENT_tel label with the text of 1009.
            String sql = String.format("UPDATE PAN SET PANI1=%d WHERE PANID=%d", codeId, panId);
            dbManager.executeSql(sql, true, true);

            reload ();

        }

    }

    /**
     * Affiche le sélecteur de modèle.
     */
    public void showPager(int lastValueMode) {

        // pagerShowing stays true until the dismiss listener runs, so a second tap while the
        // dialog is open does nothing.
        if (pagerShowing) return;    // re-entrance

        Dialog dialog = new Dialog(this);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.pager);

        // The adapter gets the mode before clamping. A mode outside 1 to 3 therefore highlights no
        // page.
        PageModeAdapter pagerAdapter = new PageModeAdapter (this, lastValueMode);
        ViewPager pager = (ViewPager)dialog.findViewById (R.id.myfivepanelpager);

        pager.setAdapter(pagerAdapter);

        // Clamps the mode to the range 1 to 3 before choosing the page. A mode of 0 opens page 0
        // and a mode of 5 opens page 2.
        int currentPosition = (lastValueMode < 1) ? 1 : lastValueMode;
        currentPosition = (currentPosition > 3) ? 3 : currentPosition;

        // les modes 1 à 3 occupent les pages 0 à 2
        pager.setCurrentItem(currentPosition - 1);

        dialog.show();
        styleDialog (dialog, false);
        // Set only after show, together with the dialog reference that onPagerItemClick dismisses.
        pagerShowing = true;
        pagerDialog = dialog;

        pagerDialog.setOnDismissListener(pagerDismissListener);  // précise l'écouteur

    }

    /**
     * Lancement des listes de proposition de valeurs.
     */
    public void showOptions (int panId, int code) {

        // Final because the click listener reads it. The clicked index is mapped back to that
        // CodeLabel's id.
        final ArrayList<CodeLabel> codeLabels = new ArrayList<> ();
        String sql = "";

        // Kept for onOptionChosen, which uses it only for code 235 to know which PAN row to update.
        this.panId = panId;

        // Each code fills the list with its own choices. A code that matches no branch leaves the
        // list empty, so the dialog shows no items.
        if (code == 256) {

            codeLabels.add (new CodeLabel(1, formatter.docChoiceLabel(1)));
            codeLabels.add (new CodeLabel(2, formatter.docChoiceLabel(2)));

        }

        if (code == 267) {

            codeLabels.add (new CodeLabel (1, formatter.clientSideLabel(1)));
            codeLabels.add (new CodeLabel (2, formatter.clientSideLabel(2)));

        }

        if (code == 261) {

            codeLabels.add (new CodeLabel(1, formatter.cpaLabel(1)));
            codeLabels.add (new CodeLabel (2, formatter.cpaLabel(2)));

        }

        if (code == 257) {

            codeLabels.add (new CodeLabel (1, formatter.pdfFormatLabel(1)));
            codeLabels.add (new CodeLabel (2, formatter.pdfFormatLabel(2)));
            codeLabels.add (new CodeLabel (3, formatter.pdfFormatLabel(3)));
            codeLabels.add (new CodeLabel (4, formatter.pdfFormatLabel(4)));

        }

        // The fonts appear in this fixed order. Each entry's id is the value that onOptionChosen
        // stores in 2010.
        if (code == 234) {

            codeLabels.add(new CodeLabel(1495, formatter.fontName(1495)));
            codeLabels.add(new CodeLabel(1493, formatter.fontName(1493)));
            codeLabels.add(new CodeLabel(1494, formatter.fontName(1494)));
            codeLabels.add(new CodeLabel(1497, formatter.fontName(1497)));
            codeLabels.add(new CodeLabel(1492, formatter.fontName(1492)));
            codeLabels.add(new CodeLabel(1496, formatter.fontName(1496)));

        }

        if (code == 235) {

            dbManager.openDatabase();
            // Reads the ten company values in ascending PAID order, so the choices follow id order
            // rather than the order of the arguments.
            sql = String.format("SELECT PAID,PAT FROM PA WHERE (PAID=%d or PAID=%d or PAID=%d or PAID=%d or PAID=%d or PAID=%d or PAID=%d or PAID=%d or PAID=%d or PAID=%d) ORDER BY PAID ASC"

                    , 1001, 1002, 1003, 1004, 1008, 1009, 1010, 1011, 1012, 1024);

            Cursor cursor = DatabaseManager.database.rawQuery(sql, null);

            if (cursor != null && cursor.getCount() > 0) {

                cursor.moveToFirst();

                do {

                    int idcode = dbManager.getIntOrZero(cursor, 0);
                    String patt = dbManager.getStringOrEmpty(cursor, 1);
                    String label = "";

                    // A value with empty text is left out. Its labelled variant is left out too,
                    // so for example 1014 is offered only when 1009 has text.
                    if (!"".equals(patt)) {

                        codeLabels.add(new CodeLabel (idcode, patt));

                        // certaines valeurs proposent aussi une version avec libellé
                        switch (idcode) {

                            case 1004:

                                label = String.format("%s : %s", storage.getStringResource("PRMENT_sir"), patt);
                                codeLabels.add(new CodeLabel(1018, label));
                                break;

                            case 1009:

                                label = String.format("%s : %s", storage.getStringResource("PRMENT_tel"), patt);
                                codeLabels.add(new CodeLabel(1014, label));
                                break;

                            case 1010:

                                label = String.format("%s : %s", storage.getStringResource("PRMENT_fax"), patt);
                                codeLabels.add(new CodeLabel(1015, label));
                                break;

                            case 1011:

                                label = String.format("%s : %s", storage.getStringResource("PRMENT_mob"), patt);
                                codeLabels.add(new CodeLabel(1016, label));
                                break;

                            case 1012:

                                label = String.format("%s : %s", storage.getStringResource("PRMENT_sit"), patt);
                                codeLabels.add(new CodeLabel(1017, label));
                                break;

                            case 1008:

                                label = String.format("%s : %s", storage.getStringResource("PRMENT_ema"), patt);
                                codeLabels.add(new CodeLabel(1013, label));
                                break;

                            case 1024:

                                label = String.format("%s : %s", storage.getStringResource("PRMENT_idtvashort"), patt);
                                codeLabels.add(new CodeLabel(1025, label));
                                break;

                        }

                    }

                }

                while (cursor.moveToNext());

            }
            if (cursor != null) cursor.close();

            dbManager.closeDatabase();

        }



        if (code == 259) {

            codeLabels.add (new CodeLabel (1, formatter.signatureLabel(1)));
            codeLabels.add (new CodeLabel (2, formatter.signatureLabel(2)));

        }

        if (code == 260) {

            codeLabels.add (new CodeLabel (1, formatter.currencyFieldLabel(1)));
            codeLabels.add (new CodeLabel (2, formatter.currencyFieldLabel(2)));

        }

        if (code == 253) {

            codeLabels.add (new CodeLabel (1, formatter.paymentDelayLabel(1)));
            codeLabels.add (new CodeLabel (2, formatter.paymentDelayLabel(2)));
            codeLabels.add (new CodeLabel (3, formatter.paymentDelayLabel(3)));
            codeLabels.add (new CodeLabel (4, formatter.paymentDelayLabel(4)));

        }

        if (code == 254) {

            codeLabels.add (new CodeLabel (1, formatter.paymentTaxLabel(1)));
            codeLabels.add (new CodeLabel (2, formatter.paymentTaxLabel(2)));

        }

        // Labels are copied in the same order as codeLabels, so the index the dialog reports
        // matches the CodeLabel at that index.
        ArrayList<CharSequence> labelsAdapterArray = new ArrayList<>();

        for (CodeLabel codeLabel : codeLabels) {

            labelsAdapterArray.add (codeLabel.getLabel());

        }

        CharSequence rawLabelsArray[] = labelsAdapterArray.toArray(new CharSequence[labelsAdapterArray.size ()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle (null)
                .setItems(rawLabelsArray, new DialogInterface.OnClickListener() {

                    // le click est détecté
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // code is the method parameter, captured by the listener. It sends the
                        // chosen id to the same branch that opened the list.
                        onOptionChosen (code, codeLabels.get(which).getId());

                    }

                });

        AlertDialog dialog = builder.create();
        dialog.show();
        styleDialog (dialog, false);

    }

    /**
     * Lecture de la valeur puis traitements cohérents.
     */
    public void onDocSelected (long tag, String newValue) {

        // The row's PA id is taken from the high half of the tag before the value is stored.
        int paid = formatter.highInt(tag);
        formatter.lowInt(tag);

        applyValue (paid, newValue);

    }

    void toggleSecondaryMode() {

        // Flipping the mode and rebuilding changes the section 4 header action and the flag of
        // rows 2007 and 2008.
        storage.playAlert(1063);  // click sound

        secondaryMode = ! secondaryMode;

        reload ();

    }

    /**
     * Démarrage de la fonction de drag&drop.
     *
     */
    void startDrag() {

        // Set before reload so the header offers only 418, PAN rows get valueMaster 3, and
        // getMovementFlags starts allowing drags.
        dragging = true;
        reload ();

        storage.logDebug("SQL", "AVANT DRAG DROP");

    }

    /**
     * Passage en mode suppression.
     */
    void enterDeleteMode() {

        storage.playAlert(1063);

        // The rebuild gives PAN rows valueMaster 1 and leaves 418 as the only header action.
        filterOn = true;
        reload ();

    }

    void toggleFactureMode() {

        storage.playAlert(1063);  // click sound
        // Flipping the mode and rebuilding changes the section 3 header action and the flag of
        // rows 2004 and 2005.
        factureMode = ! factureMode;
        reload ();

    }

    /**
     * Quitte le mode suppression, ou le mode déplacement en enregistrant le nouvel ordre.
     */
    void commitDragOrder () {

        storage.playAlert(1063);   // click sound

        // Action 418 ends whichever mode is active. Leaving delete mode writes nothing, because
        // each deletion was stored when it happened.
        if (filterOn) {

            filterOn = false;
            reload ();

        }
        else {

            if (dragging) {

                dragging = false;
                storage.logDebug("SQL", "APRES DRAG DROP");
                String sql = "";

                // orderChanged is set when a PAN row becomes draggable. Without it, leaving move
                // mode only rebuilds the list.
                if (orderChanged) {

                    dbManager.openDatabase();

                    int count = items.size();

                    if (count > 0) {

                        // PAN rows are renumbered in their displayed order in steps of 10. Three
                        // rows get 10, 20 and 30, which leaves room between them.
                        int sq = 10;

                        for (int i=0; i<items.size(); i++) {

                            ReportItem ri = items.get(i);

                            // Only PAN rows are counted, so headers and setting rows take no
                            // numbers.
                            if (ri.getQuantity() == 3000) {

                                // The flag of a PAN row holds its PANID.
                                int value = ri.getFlag();
                                sql = String.format("UPDATE PAN SET PANI2=%d WHERE PANID=%d", sq, value);
                                sq += 10;

                                dbManager.executeSql(sql, false, false);

                            }

                        }


                    }

                    dbManager.closeDatabase();

                }

                // dragging is already false, so the rebuild restores the normal header and
                // valueMaster 0.
                reload ();

            }

        }


    }

    /**
     * Ajoute une ligne à la table PAN.
     */
    void addPanRow() {

        storage.playAlert(1063);
        // The new row belongs to CLID 3000 and starts with PA id 1006 and sort key 99, so it
        // appears after rows renumbered below 99.
        String sql = String.format ("INSERT INTO PAN (CLID,PANT,PANI1,PANI2,PANI3) VALUES (%d,\"%s\",%d,%d,%d)", 3000, "", 1006, 99, 0);
        dbManager.executeSql(sql, true, true);

        reload ();

    }

    /**
     * Active le champ correspondant à la valeur ou lance le dialog selon la nature de la valeur.
     */
    public void onRowClick(View v, int position) {

        // A row that is just a message or of priority 3 is ignored. Category 4 rows toggle, and
        // category 2 rows open the chooser, pager or activity tied to their row id. Other
        // categories do nothing here.
        ReportItem report = adapter.getItem(position);
        int category = report.getCategory();
        int rowId = report.getQuantity();

        int priority, flag, value;

        hideKeyboard ();

        priority = report.getPriority();

        if (priority == 1) return;  // message d'information

        if (priority == 3) return;

        // toggleFlag returns the new value. The adapter is refreshed first, and only rows 1217,
        // 2002, 2015 and 2016 are then stored. applyValue receives the value as decimal text and
        // parses it back.
        if (category == 4) {

            value = report.toggleFlag();
            adapter.notifyItemChanged(position);

            if (rowId == 1217) {

                storage.playAlert(1063);
                applyValue(rowId, String.format("%d", value));

            }

            if (rowId == 2002) {

                storage.playAlert(1063);  // click sound
                applyValue(rowId, String.format("%d", value));

            }

            if (rowId == 2015) {

                storage.playAlert(1063);  // click sound
                applyValue(rowId, String.format("%d", value));

            }

            if (rowId == 2016) {

                storage.playAlert(1063);  // click sound
                applyValue(rowId, String.format("%d", value));

            }

            return;

        }

        if (category == 2) {

            flag = report.getFlag();

            storage.playAlert(1063);  // click sound

            // A PAN row passes its PANID, kept as panId, so choosing an entry updates that row's
            // PANI1.
            if (rowId == 3000) {

                showOptions (flag, 235);

            }

            if (rowId == 1212) {

                showOptions (0, 267);

            }

            if (rowId == 2019) {

                showOptions (0, 261);

            }

            if (rowId == 2010) {

                showOptions (0, 234);

            }

            if (rowId == 2020) {

                showOptions (0, 257);

            }

            if (rowId == 2018) {

                showOptions (0, 256);

            }

            if (rowId == 2000) {

                // The flag of row 2000 holds the current model, which the pager uses to pick and
                // highlight its starting page.
                showPager (flag);

            }

            if (rowId == 2001) {

                // The logo editor opens only when checkStoragePermission returns true. Otherwise
                // this tap does nothing more.
                if (checkStoragePermission()) {

                    openLogoPart1 ();

                }

            }

            if (rowId == 2013) {

                openColorEditor ();

            }

        }


    }

    /**
     * Efface une ligne de la table PAN.
     */
    public void deleteRow (int panId) {

        // Removes one row by its PANID. The rebuild recounts the rows and, after the last one
        // goes, also leaves delete mode.
        String sql = String.format("DELETE FROM PAN WHERE PANID=%d", panId);
        dbManager.executeSql(sql, true, true);

        reload ();

        storage.logDebug("SQL", sql);

    }

    /**
     * Traite les actions des en-têtes de section.
     */
    public void onMenuAction(long tag) {

        formatter.highInt(tag);
        // The action code comes from the low half of the tag. Each code matches one offered by a
        // section header in buildEntries.
        int action = formatter.lowInt(tag);

        // 419 adds, 420 enters delete mode, 421 enters move mode, and 418 leaves either mode. 422
        // and 423 toggle section 3, 424 and 425 toggle section 4, and 417 asks to reset the
        // mentions.
        switch (action) {

            case 419:

                storage.logDebug("SQL", "AJOUT");
                addPanRow ();
                break;

            case 420:

                storage.logDebug("SQL", "DEL");
                enterDeleteMode ();
                break;

            case 421:

                storage.logDebug("SQL", "MOVE");
                startDrag ();
                break;

            case 418:

                storage.logDebug("SQL", "MAIN");
                commitDragOrder ();
                break;

            case 422:

            case 423:

                storage.logDebug("SQL", "CAD FAC");
                toggleFactureMode ();
                break;

            case 424:

            case 425:

                storage.logDebug("SQL", "CAD FAC");
                toggleSecondaryMode ();
                break;

            case 417:

                showIntegrityDialog ();
                break;

        }

    }

    /**
     * Enregistre le modèle choisi dans le pager.
     */
    public void onPagerItemClick (int newMode) {

        storage.logDebug("IMG", String.format ("click en %d ", newMode));
        // Dismissing fires pagerDismissListener, which clears pagerShowing. The reference is then
        // dropped so a new dialog can replace it.
        pagerDialog.dismiss();
        pagerDialog = null;

        // newMode is 1, 2 or 3, set by the page touched in PageModeAdapter.
        dbManager.updateSettingInt (2000, newMode);

        reload ();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request 149 is the first logo editor. Only result code 1 opens the second editor, and
        // any other result stops here.
        if (requestCode == 149) {

            if (resultCode == 1) {

                openLogoPart2();

            }

        }

    }

    @Override
    protected void onCreate (Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        prepare ();

        // The list is built before the adapter because RowAdapter receives this same list object.
        items = buildEntries ();
        adapter = new RowAdapter(this, items, isPhoneLayout ());
        adapter.setScreen (135, 0);
        adapter.setSubMode (3);
        adapter.setValueMode(1);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        recyclerView.setAdapter (adapter);

        // Swipes do nothing. Moves only rearrange items in memory, and the database order is
        // written later by commitDragOrder.
        ItemTouchHelper.Callback helper = new ItemTouchHelper.Callback()
        {
            @Override
            public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
            }

            @Override
            public boolean onMove (RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {

                // Adapter positions are also indexes into items, which the adapter shows, so the
                // swap and the notification move the same entry.
                final int fromPosition = source.getAdapterPosition();
                final int targetPosition = target.getAdapterPosition();

                Collections.swap(items, fromPosition, targetPosition);
                adapter.notifyItemMoved(fromPosition, targetPosition);
                storage.logDebug("SQL", String.format ("drop de %d >> %d", fromPosition, targetPosition));

                return true;

            }

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {

                // Outside move mode no row can be dragged.
                if (! dragging) return 0;

                int position = viewHolder.getAdapterPosition();

                // Only PAN rows, row id 3000, may start a drag.
                if (adapter.getItem(position).getQuantity() !=3000) return 0;

                // Set once a PAN row is offered for drag, before any move happens. commitDragOrder
                // then rewrites PANI2 for every PAN row.
                orderChanged = true;

                // Drag is allowed in all four directions, and the swipe flags stay empty.
                return makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.START | ItemTouchHelper.END);

            }

        };

        new ItemTouchHelper(helper).attachToRecyclerView(recyclerView);

    }

    /**
     * Adaptateur du choix de modèle.
     */
    public class PageModeAdapter extends PagerAdapter {

        /**
         * The stored model, used only to highlight its page label.
         */
        private int selectedMode;
        private Context context;

        public PageModeAdapter (Context context, int inputMode) {

            this.context = context;
            this.selectedMode = inputMode;

        }

        /**
         * Touching the image picks the model tied to that page and passes it to onPagerItemClick.
         */
        private void bindTouch(ImageView image, final int newMode) {

            image.setOnTouchListener (new SimpleTouchListener(context) {

                @Override
                public void onTouched(MotionEvent event) {

                    onPagerItemClick(newMode);

                }

            });

        }

        /**
         * Only the label of the current model is restyled. Other labels keep the style from the
         * layout.
         */
        private void highlightSelected(TextView label, int candidat) {

            if (candidat == selectedMode) {

                label.setTypeface(null, Typeface.ITALIC);
                label.setPaintFlags(label.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                label.setTextColor(Color.parseColor("#26AA12"));

            }


        }

        @Override
        public int getCount() {

            // One page for each of the models 1 to 3.
            return 3;

        }

        @Override
        public void destroyItem (ViewGroup container, int position, Object object) {

            ((ViewPager)container).removeView((View)object);

        }

        @Override
        public boolean isViewFromObject (View view, Object object) {

            // instantiateItem returns the inflated view itself, so identity is enough to match a
            // page to its key.
            return view == (View)object;

        }

        /**
         * Page p shows model p plus 1 with its image, touch handler and label. For example,
         * position 1 shows mode 2.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            LayoutInflater inflater = (LayoutInflater)container.getContext().getSystemService (Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent, then added to the pager by hand below.
            View item = inflater.inflate(R.layout.pager_inside_dx, null);

            ImageView leftImage = (ImageView)item.findViewById(R.id.ileft);
            TextView rightLabel = (TextView)item.findViewById (R.id.libright);

            switch(position) {

                case 0:

                    leftImage.setImageResource(R.drawable.mod1);
                    bindTouch(leftImage, 1);
                    rightLabel.setText(storage.getStringResource("MOD_m1"));
                    highlightSelected (rightLabel, 1);
                    break;

                case 1:

                    leftImage.setImageResource(R.drawable.mod2);
                    bindTouch(leftImage, 2);
                    rightLabel.setText(storage.getStringResource("MOD_m2"));
                    highlightSelected (rightLabel, 2);
                    break;

                case 2:

                    leftImage.setImageResource(R.drawable.mod3);
                    bindTouch(leftImage, 3);
                    rightLabel.setText(storage.getStringResource("MOD_m3"));
                    highlightSelected (rightLabel, 3);
                    break;

            }

            ((ViewPager) container).addView(item, 0);

            // The view is returned as the page key that isViewFromObject and destroyItem expect.
            return item;

        }

        @Override
        public Parcelable saveState() {

            // No state is saved, so every page is rebuilt from selectedMode when needed.
            return null;

        }

    }

}
