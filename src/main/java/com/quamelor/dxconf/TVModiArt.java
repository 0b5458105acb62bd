/*
 * Edits one article row of the AR table, chosen by the paramId extra, as a RecyclerView list of
 * labelled fields. buildItems reads the row, with its family label from FAR, into ReportItem rows
 * keyed by field ids 4001 to 4013. The adapter's edit callbacks pass each edit through updateField
 * to saveField, which writes one column per call with an UPDATE. After a save the adapter row is
 * patched in place, or the whole list is rebuilt when the shown text comes from a join. Leaving
 * through onBackClick requires a label and a non-zero price, and deletion is refused while DF rows
 * still point at the article.
 */
package com.quamelor.dxconf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quamelor.R;
import com.quamelor.moteur.CodeLabel;
import com.quamelor.moteur.DatabaseManager;
import com.quamelor.moteur.RecyclerActivity;
import com.quamelor.moteur.ReportItem;
import com.quamelor.moteur.RowAdapter;

import java.util.ArrayList;

public class TVModiArt extends RecyclerActivity {

    /**
     * Built in onCreate from items; updateField patches its rows by field id, and reloadItems
     * notifies it after a rebuild.
     */
    private RowAdapter adapter = null;
    /**
     * reloadItems clears and refills this same instance rather than assigning a new list, so the
     * list given to the adapter in onCreate is the one that changes.
     */
    private ArrayList<ReportItem> items = null;
    /**
     * ARID of the edited row, set from the paramId extra in onCreate, which gives 0 when the extra
     * is absent; every query and UPDATE here is keyed on it.
     */
    private int recordId = -1;
    /**
     * Non-zero when the caller passes the creation extra; in buildItems it only selects the title.
     */
    private int creation = 0;
    /**
     * Reset to 0 at the start of each buildItems call and set to 1 there when the label is empty
     * or the price is 0; it decides whether the mandatory-fields notice row is added.
     */
    private int missingRequired = 0;

    // FONCTION : Recharge toute la liste
    private void reloadItems() {
        appHelper.logDebug("ARG", "recharge totale");
        // Every row is rebuilt from the database, so saved edits reappear and the required markers
        // are recomputed.
        items.clear();
        items.addAll(buildItems());
        RecyclerView recyclerView = findViewById(R.id.my_recycler_view);
        // The notification is posted to the RecyclerView's message queue, so it runs after the
        // current callback returns rather than inside it.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Takes one edited value by field id, saves it, then updates what is shown. Ids 4001 to 4004
     * are text rows, so the raw text is shown back. 4005, 4007 and 4013 hold an int state, which
     * is parsed for the adapter while saveField still gets the string. Any other id matches no
     * case, so nothing is saved.
     */
    private void updateField(int quantity, String value) {
        switch (quantity) {
            case 4001, 4002, 4003, 4004 -> {
                saveField(quantity, value);
                adapter.setTextById(quantity, value);
            }
            case 4005, 4007, 4013 -> {
                int intValue = formatter.parseIntSafe(value);
                saveField(quantity, value);
                adapter.setValueById(quantity, intValue);
            }
            case 4006 -> {
                // The family row shows FARLI, which only the join in buildItems supplies, so after
                // the new FARID is stored the whole list is rebuilt instead of patched.
                saveField(quantity, value);
                reloadItems();
            }
        }
    }

    // Flow
    // --------------------------------------------

    private void deleteRecord() {
        // Reached only from the OK button in confirmDelete, after its count found no DF row
        // referencing this ARID.
        String request = String.format("DELETE FROM AR WHERE ARID=%d", recordId);
        prefsStore.executeSql(request, true, true);
        settings.setArticlesChanged(1);
        // Returns RESULT_OK, the same result a successful back exit gives.
        setResult(RESULT_OK, new Intent());
        finishWithFade();
    }

    // Methodes
    // --------------------------------------------

    private String markRequired(String label, int missing) {
        // A positive missing value appends the marker, so markRequired("Price", 1) gives "Price
        // (*)"; with missing 0 the label comes back unchanged.
        if (missing > 0) {
            return String.format("%s (*)", label);
        }
        return label;
    }

    /**
     * Checks the values shown in the adapter rather than the database: an empty label or a price
     * parsing to 0 blocks leaving the screen. The price is parsed as saveField stores it.
     */
    private boolean checkRequired() {
        if ("".equals(adapter.getLabelById(4001))) {
            appHelper.logDebug("ARG", "pb libellé");
            return false;
        }
        String priceText = adapter.getLabelById(4002);
        int price = formatter.parseHundredths(priceText);
        if (price == 0) {
            appHelper.logDebug("ARG", "pb pu");
            return false;
        }
        return true;
    }

    private void confirmDelete() {
        appHelper.playAlert(1063);
        appHelper.logDebug("ARG", "effacement enreg");
        // Any DF row that still references this article blocks deletion: the toast is shown and no
        // dialog opens.
        String verifRequest = String.format("SELECT COUNT(*) FROM DF WHERE ARID = %d", recordId);
        int count = prefsStore.queryInt(verifRequest, true, true);
        if (count > 0) {
            appHelper.showShortToast(appHelper.getStringResource("ARTI_facem"));
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(appHelper.getStringResource("ARTI_effdef"));
        builder.setPositiveButton(appHelper.getStringResource("GEN_ok"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                deleteRecord();
            }
        });
        // Only the positive button deletes; this one just dismisses the dialog and the record
        // stays.
        builder.setNegativeButton(appHelper.getStringResource("GEN_cancel"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Fermer
            }
        });
        builder.show();
    }

    /**
     * Loads the row once and turns it into the ordered screen rows. When no row matches recordId
     * the locals keep their defaults (empty text, 0), so the label and price both count as
     * missing.
     */
    private ArrayList<ReportItem> buildItems() {

        ReportItem ri;
        String stLabel = "";
        int iValidated = 0;
        ArrayList<ReportItem> items = new ArrayList<>();
        int arpu = 0;
        int refarid = 0;
        String stUn = "";
        String stReference = "";
        int typeprod = 0;
        String st = "";
        String stFamily = "";
        int isTaxable = 0;

        prefsStore.openDatabase();

        String labelCarac = appHelper.getStringResource("ARTI_carac");
        String labelDivers = appHelper.getStringResource("ARTI_div");

        // Columns are read by position, so this select list must stay aligned with the indexes
        // used below (0 to 7 and 12). The LEFT JOIN keeps the article when it has no family, and
        // the family label then reads as empty.
        String sAr = String.format("SELECT AR.ARLI, AR.ARPU, AR.ARUN, AR.ARRE, AR.ARIN, AR.FARID, FAR.FARLI, AR.ARVAL, AR.ARCATBR, AR.ARCATLI, AR.ARCATEXCL, AR.ARCATIMG, AR.ARTAX FROM AR LEFT JOIN FAR ON (AR.FARID=FAR.FARID) WHERE AR.ARID=%d", recordId);
        Cursor ars = DatabaseManager.database.rawQuery(sAr, null);
        if (ars != null && ars.getCount() > 0) {
            ars.moveToFirst();

            stLabel = prefsStore.getStringOrEmpty(ars, 0);
            arpu = prefsStore.getIntOrZero(ars, 1);
            stUn = prefsStore.getStringOrEmpty(ars, 2);
            stReference = prefsStore.getStringOrEmpty(ars, 3);
            typeprod = prefsStore.getIntOrZero(ars, 4);
            refarid = prefsStore.getIntOrZero(ars, 5);
            stFamily = prefsStore.getStringOrEmpty(ars, 6);
            iValidated = prefsStore.getIntOrZero(ars, 7);
            isTaxable = prefsStore.getIntOrZero(ars, 12);
        }
        if (ars != null) ars.close();

        // Read before the database is closed; a tax regime of 1 leaves out the taxable toggle
        // further down.
        int iOptionMode = settings.getTaxRegime();

        prefsStore.closeDatabase();


        // Entête

        String stTitle = appHelper.getStringResource("ARTI_tit");
        if (creation > 0) {
            stTitle = appHelper.getStringResource("ARTI_crea");
        }
        ri = new ReportItem(stTitle, 1998);
        items.add(ri);

        // The 416 here is the value onMenuAction tests before offering to delete the record.
        ri = new ReportItem(labelCarac, "", 1, 1999, 0, 0, 416);
        items.add(ri);

        // Reset because the list is rebuilt on every reload; the label and price checks below set
        // it again.
        missingRequired = 0;

        int missing = 0;

        if ("".equals(stLabel)) {
            missing = 1;
            missingRequired = 1;
        }
        ri = new ReportItem(stLabel, markRequired(appHelper.getStringResource("ARTI_lib"), missing), 0, 2000, 4001, missing, 0);
        items.add(ri);

        missing = 0;

        if (arpu==0) {
            missing = 1;
            missingRequired = 1;
        }
        // ARPU is stored as an integer and shown as formatted text, and saveField parses that text
        // back when the row is edited.
        String p = formatter.formatPriceDot(arpu);
        appHelper.logDebug("PDF", String.format("arpu >> %s", p));
        ri = new ReportItem(p, markRequired(appHelper.getStringResource("ARTI_pu"), missing), 0, 2000, 4002, missing, 0);
        items.add(ri);

        if (iOptionMode != 1) {
            ri = new ReportItem(appHelper.getStringResource("ARTI_taxable"), "", 4, 2003, 4013, 0, isTaxable);
            items.add(ri);
        }

        ri = new ReportItem(stUn, appHelper.getStringResource("ARTI_un"), 0, 2000, 4003, 0, 0);
        items.add(ri);

        ri = new ReportItem(appHelper.getStringResource("ARTI_valide"), "", 4, 2003, 4007, 0, iValidated);
        items.add(ri);

        ri = new ReportItem(labelDivers, 1999);
        items.add(ri);

        ri = new ReportItem(stReference, appHelper.getStringResource("ARTI_ref"), 0, 2000, 4004, 0, 0);
        items.add(ri);

        // The impact choices are one string joined with the @#@ separator: product, service, then
        // two blank entries. typeprod, the stored ARIN, goes in as the selected position, and
        // onImpactChanged saves the chosen position back to ARIN.
        st = appHelper.getStringResource("ARTI_prod") + "@#@" + appHelper.getStringResource("ARTI_presta") + "@#@ @#@ @#@";
        ri = new ReportItem(st, appHelper.getStringResource("ARTI_imp"), 0, 2020, 4005, 0, typeprod);
        items.add(ri);

        // The family row shows the joined FARLI and carries FARID as its value; tapping it opens
        // the picker in onItemClicked.
        ri = new ReportItem(stFamily, appHelper.getStringResource("ARTI_fam"), 2, 2003, 4006, 0, refarid);
        items.add(ri);

        if (missingRequired > 0) {
            ri = new ReportItem(appHelper.getStringResource("MC_obl"), 2014);
            items.add(ri);
        }

        // Blank closing row after the last section.
        ri = new ReportItem("", 1999);
        items.add(ri);

        return items;
    }

    /**
     * Builds one UPDATE for the column matching fieldid. Text columns go through escapeText and
     * are wrapped in double quotes. Numeric columns insert value as given, so callers pass digits
     * from String.format("%d") or from the price parser. Cases that fall through to the shared
     * tail also set the articles-changed flag. Those that execute and return early (4003, 4007,
     * 4009 to 4012) do not set it, and 4005 sets it itself. Unknown ids write nothing.
     */
    private void saveField(int fieldid, String value) {
        String requete = "";
        switch (fieldid) {
            case 4001 -> {
                String escaped = prefsStore.escapeText(value);
                formatter.identity(escaped);
                requete = String.format("UPDATE AR set ARLI=\"%s\" WHERE ARID=%d", escaped, recordId);
            }
            case 4002 -> {
                // LOGIQUE : Transformation du texte prix vers le format entier en centimes.
                appHelper.logDebug("ARPU", value);
                int arpu = formatter.parseHundredths(value);
                // value is replaced by the integer's decimal form, so the UPDATE writes a bare
                // number rather than the typed text.
                value = String.format("%d", arpu);
                requete = String.format("UPDATE AR set ARPU=%s WHERE ARID=%d", value, recordId);
            }
            case 4003 -> {
                String escaped = prefsStore.escapeText(value);
                formatter.identity(escaped);
                requete = String.format("UPDATE AR set ARUN=\"%s\" WHERE ARID=%d", escaped, recordId);
                prefsStore.executeSql(requete, true, true);
                return;
            }
            case 4004 -> {
                String escaped = prefsStore.escapeText(value);
                formatter.identity(escaped);
                requete = String.format("UPDATE AR set ARRE=\"%s\" WHERE ARID=%d", escaped, recordId);
            }
            case 4005 -> {
                requete = String.format("UPDATE AR set ARIN=%s WHERE ARID=%d", value, recordId);
                settings.setArticlesChanged(1);
                prefsStore.executeSql(requete, true, true);
                return;
            }
            case 4006 -> {
                requete = String.format("UPDATE AR set FARID=%s WHERE ARID=%d", value, recordId);
            }
            case 4007 -> {
                requete = String.format("UPDATE AR set ARVAL=%s WHERE ARID=%d", value, recordId);
                prefsStore.executeSql(requete, true, true);
                return;
            }
            case 4013 -> {
                requete = String.format("UPDATE AR set ARTAX=%s WHERE ARID=%d", value, recordId);
            }
            case 4009 -> {
                String escaped = prefsStore.escapeText(value);
                formatter.identity(escaped);
                requete = String.format("UPDATE AR set ARCATBR=\"%s\" WHERE ARID=%d", escaped, recordId);
                prefsStore.executeSql(requete, true, true);
                return;
            }
            case 4010 -> {
                String escaped = prefsStore.escapeText(value);
                formatter.identity(escaped);
                requete = String.format("UPDATE AR set ARCATLI=\"%s\" WHERE ARID=%d", escaped, recordId);
                prefsStore.executeSql(requete, true, true);
                return;
            }
            case 4011 -> {
                requete = String.format("UPDATE AR set ARCATEXCL=%s WHERE ARID=%d", value, recordId);
                prefsStore.executeSql(requete, true, true);
                return;
            }
            case 4012 -> {
                requete = String.format("UPDATE AR set ARCATIMG=%s WHERE ARID=%d", value, recordId);
                prefsStore.executeSql(requete, true, true);
                return;
            }
            default -> {
                return;
            }
        }
        // Shared tail for the cases without an early return: 4001, 4002, 4004, 4006 and 4013.
        prefsStore.executeSql(requete, true, true);
        settings.setArticlesChanged(1);
    }

    private void setUp() {
    }


    // Actionbar
    // --------------------------------------------

    @Override
    public void onActionClick() {

    }

    @Override
    public void onBackClick() {
        appHelper.playAlert(1057);
        // Focus is cleared before checkRequired reads the values held by the adapter.
        adapter.clearEditFocus();
        // On failure the list is rebuilt from the database, so the (*) markers and notice row
        // match what is stored, and the screen stays open.
        if (!checkRequired()) {
            reloadItems();
            appHelper.showShortToast(appHelper.getStringResource("ARTI_verif"));
            return;
        }
        setResult(RESULT_OK, new Intent());
        finishWithFade();
    }

    // Cliques
    // --------------------------------------------


    public void onFamilySelected(int adapterPosition, int chosenId) {
        // The chosen FARID goes through updateField as text, which saves it and then rebuilds the
        // list.
        updateField(4006, String.format("%d", chosenId));
    }

    public void onTextEdited(long tag, String newText) {
        // The field id comes from the high int of the adapter's tag.
        int fieldId = formatter.highInt(tag);
        formatter.lowInt(tag);
        updateField(fieldId, newText);
    }

    public void onItemClicked(View v, int adapterPosition) {
        ReportItem ri = adapter.getItem(adapterPosition);
        int category = ri.getCategory();
        int quantity = ri.getQuantity();
        hideKeyboard();
        // Category 4 rows are toggles. The flag is flipped and the row redrawn first, and the new
        // state is saved only for 4007, 4011 and 4013.
        if (category == 4) {
            int isChecked = ri.toggleFlag();
            adapter.notifyItemChanged(adapterPosition);
            if ((quantity == 4007) || (quantity == 4011) || (quantity == 4013)) {
                appHelper.playAlert(1063);
                updateField(quantity, String.format("%d", isChecked));
                return;
            }
        }
        // Category 2 is the family picker for 4006. Families with a non-empty FARLI are loaded
        // into codeLabels in label order.
        if (category == 2) {
            appHelper.playAlert(1063);
            if (quantity == 4006) {
                ArrayList<CodeLabel> codeLabels = new ArrayList<>();
                int responseId = 0;
                String reqTitle = "";
                if (quantity == 4006) {
                    reqTitle = appHelper.getStringResource("MC_fam");
                    prefsStore.openDatabase();
                    String request = String.format("SELECT FARID,FARLI FROM FAR ORDER BY FARLI ASC");
                    Cursor cursor = DatabaseManager.database.rawQuery(request, null);
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        do {
                            responseId = prefsStore.getIntOrZero(cursor, 0);
                            String responseStr = prefsStore.getStringOrEmpty(cursor, 1);
                            if (!"".equals(responseStr)) {
                                codeLabels.add(new CodeLabel(responseId, responseStr));
                            }
                        } while (cursor.moveToNext());
                    }
                    if (cursor != null) cursor.close();
                    prefsStore.closeDatabase();
                }
                // optionsArray is built from codeLabels in the same order, so the dialog index
                // which maps straight to codeLabels.get(which). Picking the third label, for
                // example, saves the FARID at index 2.
                ArrayList<CharSequence> optionsArray = new ArrayList<>();
                for (CodeLabel option : codeLabels) {
                    optionsArray.add(option.getLabel());
                }
                final CharSequence[] options = optionsArray.toArray(new CharSequence[optionsArray.size()]);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(reqTitle)
                        .setItems(options, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                onFamilySelected(adapterPosition, codeLabels.get(which).getId());
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
                styleDialog(alert, false);
            }
        }
    }

    public void onMenuAction(long tag) {
        formatter.highInt(tag);
        // Only the low int of the tag is tested; 416 starts the delete confirmation.
        int action = formatter.lowInt(tag);
        if (action == 416) {
            appHelper.logDebug("ESSAI", "efface");
            confirmDelete();
        }
    }

    public void onImpactChanged(long tag, int position) {
        int fieldId = formatter.highInt(tag);
        formatter.lowInt(tag);
        // Only the impact row 4005 is saved, and the position becomes the new ARIN value, so
        // choosing the second entry writes 1.
        if ( fieldId == 4005 ) {
            updateField(fieldId, String.format("%d", position));
        }
    }

    // ----------------------------------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        Intent intent = getIntent();
        // Extras are read before buildItems, because its query uses recordId and its title depends
        // on creation.
        recordId = intent.getIntExtra("paramId", 0);

        creation = intent.getIntExtra("creation", 0);

        setUp();

        items = buildItems();

        adapter = new RowAdapter(this, items, isPhoneLayout());
        adapter.setScreen(133, 0);
        adapter.setSubMode(3);
        adapter.setValueMode(1);

        // The adapter goes on the same RecyclerView that reloadItems later finds by id.
        RecyclerView rv = findViewById(R.id.my_recycler_view);
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(adapter);
    }

}
