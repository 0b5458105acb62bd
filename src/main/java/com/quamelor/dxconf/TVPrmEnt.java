/*
 * Builds the company-settings list from table PA and writes each edit back to it. buildItems reads
 * every value through paInt and paText into ReportItem rows that RowAdapter shows. Text edits come
 * back through onTextChanged, which finds the matching row by PAID and sub-index and updates both
 * the table and that row's title in place. Choices go through onItemClick to a dialog and then to
 * applyChoice, which rebuilds the whole list, because the regime and the currency decide which
 * rows exist.
 */
package com.quamelor.dxconf;

import android.app.AlertDialog;
import android.content.DialogInterface;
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

/**
 * Company settings (menu 2301, RowAdapter screen 134), all held in table PA:
 * the company texts printed on documents (PAT of 1001-1004, 1008-1012 and 1024), the tax regime
 * (PAI of 1019: 1 no tax, 2 to 4 one to three rates), how taxes combine (1020), the name (PAT) and
 * rate in thousandths (PAI) of each tax in 1021-1023, and the currency (PAI of 2021 currency, 2022
 * symbol or code, 2023 before or after the amount; PAT of 2025 is the text of currency 22).
 * Text rows (2000) carry the PAID as quantity and, for taxes, 1 (name) or 2 (rate) as unit price.
 * Choice rows (2003, category 2) carry the PAID as quantity and the stored value as flag.
 */
public class TVPrmEnt extends RecyclerActivity {

    /**
     * TEXT_IDS and TEXT_KEYS are parallel arrays: entry i of one is the PAID whose text is shown
     * under the caption at entry i of the other, so both must keep the same length and order. 1024
     * is listed fifth, so it shows after 1004 rather than in numeric order.
     */
    private static final int[] TEXT_IDS = {1001, 1002, 1003, 1004, 1024, 1008, 1009, 1010, 1011, 1012};
    private static final String[] TEXT_KEYS = {"PRMENT_nom1", "PRMENT_nom2", "PRMENT_adr", "PRMENT_sir",
            "PRMENT_idtvashort", "PRMENT_ema", "PRMENT_tel", "PRMENT_fax", "PRMENT_mob", "PRMENT_sit"};

    /**
     * Both are null until onCreate. The adapter is given this same list, so reloadItems refills it
     * rather than replacing it.
     */
    private RowAdapter adapter = null;
    private ArrayList<ReportItem> items = null;

    /**
     * A missing row gives 0; otherwise dbManager.getIntOrZero decides the value. It is called only
     * from buildItems, which keeps the database open around it, and the cursor is closed before
     * returning.
     */
    private int paInt(int paid) {
        Cursor c = DatabaseManager.database.rawQuery("SELECT PAI FROM PA WHERE PAID = ?", new String[]{String.valueOf(paid)});
        int value = c.moveToFirst() ? dbManager.getIntOrZero(c, 0) : 0;
        c.close();
        return value;
    }

    /**
     * Same lookup as paInt for the text column; a missing row gives the empty string.
     */
    private String paText(int paid) {
        Cursor c = DatabaseManager.database.rawQuery("SELECT PAT FROM PA WHERE PAID = ?", new String[]{String.valueOf(paid)});
        String value = c.moveToFirst() ? dbManager.getStringOrEmpty(c, 0) : "";
        c.close();
        return value;
    }

    /**
     * Any PAID other than the four listed, which in this class means 2023, falls to
     * currencyPositionLabel. The same mapping titles the row and every dialog entry, so the two
     * always agree.
     */
    private String choiceLabel(int paid, int code) {
        switch (paid) {
            case 1019: return formatter.taxRateLabel(code);
            case 1020: return formatter.paymentTaxLabel(code);
            case 2021: return formatter.currencyLabel(code, true);
            case 2022: return formatter.currencyFieldLabel(code);
            default: return formatter.currencyPositionLabel(code);
        }
    }

    /**
     * The current code becomes both the flag and the label. For example, a stored regime of 3
     * gives a row titled formatter.taxRateLabel(3), with quantity 1019 and flag 3.
     */
    private ReportItem choiceRow(int paid, String caption) {
        int value = paInt(paid);
        return new ReportItem(choiceLabel(paid, value), caption, 2, 2003, paid, 0, value);
    }

    /**
     * Tax rows are shown like TVInfosArt does: one per rate the regime has (regime - 1).
     */
    private ArrayList<ReportItem> buildItems() {
        ArrayList<ReportItem> list = new ArrayList<>();
        // One open serves every read below. The close at the end must stay after the last paText
        // or paInt call.
        dbManager.openDatabase();
        list.add(new ReportItem(storage.getStringResource("CONF_prment"), 1998));

        list.add(new ReportItem(storage.getStringResource("PRMENT_coo"), 1999));
        for (int i = 0; i < TEXT_IDS.length; i++)
            list.add(new ReportItem(paText(TEXT_IDS[i]), storage.getStringResource(TEXT_KEYS[i]), 0, 2000, TEXT_IDS[i], 0, 0));

        list.add(new ReportItem(storage.getStringResource("PRMENT_taxparag"), 1999));
        // The regime decides the rows. With 1, or 0 when the row is missing, the loop adds
        // nothing. With 2 it adds one pair (1021). With 3 it adds the combination choice and two
        // pairs (1021, 1022). With 4 it adds the choice and three pairs. Any value above 4 is
        // capped at three pairs by n <= 3.
        int regime = paInt(1019);
        list.add(choiceRow(1019, ""));
        // The combination choice exists only when there are at least two rates, that is regime 3
        // or 4.
        if (regime > 2) list.add(choiceRow(1020, ""));
        for (int n = 1; n < regime && n <= 3; n++) {
            // Each tax gives two rows with the same PAID 1020 + n. Unit price 1 marks the name
            // text and unit price 2 marks the rate, which is shown from its stored thousandths.
            // onTextChanged tells the two apart by that unit price.
            String caption = String.format(storage.getStringResource("PRMENT_taxx"), n);
            list.add(new ReportItem(paText(1020 + n), caption, 0, 2000, 1020 + n, 1, 0));
            list.add(new ReportItem(formatter.formatQuantity(paInt(1020 + n), false), caption + " (%)", 0, 2000, 1020 + n, 2, 0));
        }

        list.add(new ReportItem(storage.getStringResource("PRMENT_cur"), 1999));
        list.add(choiceRow(2021, ""));
        // Currency 22 has no symbol or code: its text (2025) is shown instead of the display choice.
        if (paInt(2021) == 22)
            list.add(new ReportItem(paText(2025), storage.getStringResource("CUR_aut"), 0, 2000, 2025, 0, 0));
        else
            list.add(choiceRow(2022, ""));
        // The position choice is always present, whatever the currency.
        list.add(choiceRow(2023, ""));
        // A section row with empty text closes the list.
        list.add(new ReportItem("", 1999));

        dbManager.closeDatabase();
        return list;
    }

    private void reloadItems() {
        // The list is refilled in place, so the adapter's reference to it stays valid.
        items.clear();
        items.addAll(buildItems());
        adapter.notifyDataSetChanged();
    }

    /**
     * Stores a choice, keeps the in-memory settings current, and rebuilds the rows (the regime and
     * the currency decide which rows exist).
     */
    private void applyChoice(int paid, int code) {
        // The value is written first, and then the in-memory copies are refreshed. This way the
        // rebuild below, and later screens, read the new regime or currency.
        dbManager.updateSettingInt(paid, code);
        if (paid == 1019) settings.setTaxRegime(code);
        if (paid == 2021 || paid == 2022) formatter.loadSettings();
        reloadItems();
    }

    @Override
    public void onActionClick() {}

    @Override
    public void onBackClick() {
        storage.playAlert(1057);
        // Clearing edit focus makes a field still being edited lose focus. That is when RowAdapter
        // reports its change, so the edit is saved before the screen closes.
        adapter.clearEditFocus();
        finishWithFade();
    }

    /**
     * Called by RowAdapter when a text row loses focus with a changed text. The high int of tag is
     * the PAID, the low int 2 for a tax rate (stored in thousandths) and 0 or 1 for a text.
     */
    public void onTextChanged(long tag, String text) {
        // For example, the rate row of tax 2 carries high int 1022 and low int 2.
        int paid = formatter.highInt(tag);
        int sub = formatter.lowInt(tag);
        ReportItem row = null;
        // This is a linear scan, and the last matching row wins. If nothing matches, row stays
        // null and only the table is updated.
        for (ReportItem item : items)
            if (item.getId() == 2000 && item.getQuantity() == paid && item.getUnitPrice() == sub) row = item;

        if (sub == 2) {
            // The stored number is what the row shows next, not the text as typed.
            int rate = formatter.parseThousandths(text);
            dbManager.updateSettingInt(paid, rate);
            if (row != null) row.setTitle(formatter.formatQuantity(rate, false));
            // The edit shows the stored rate once the focus change is over.
            RecyclerView recyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        } else {
            // Names and company texts are saved as typed. 2025 reloads the formatter because it is
            // the text used for currency 22.
            dbManager.updateSettingText(paid, text);
            if (row != null) row.setTitle(text);
            if (paid == 2025) formatter.loadSettings();
        }
    }

    /**
     * Category 2 rows open the list of their codes; the chosen code is stored under the row's PAID.
     */
    public void onItemClick(View v, int position) {
        ReportItem item = adapter.getItem(position);
        hideKeyboard();
        // hideKeyboard runs before the check, so a tap on any row hides the keyboard, but only
        // choice rows open a dialog.
        if (item.getCategory() != 2) return;

        storage.playAlert(1063);
        // This commits a pending text edit before the dialog opens.
        adapter.clearEditFocus();
        final int paid = item.getQuantity();
        // Codes run from 1 to count. 1019 has four regimes and 2021 has 22 currencies. 1020, 2022
        // and 2023 have two codes each.
        int count = (paid == 1019) ? 4 : (paid == 2021) ? 22 : 2;
        final ArrayList<CodeLabel> choices = new ArrayList<>();
        for (int code = 1; code <= count; code++) choices.add(new CodeLabel(code, choiceLabel(paid, code)));

        ArrayList<CharSequence> labels = new ArrayList<>();
        for (CodeLabel c : choices) labels.add(c.getLabel());
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Dialog item n is choices.get(n), and its code id is what gets stored.
        builder.setTitle(null).setItems(labels.toArray(new CharSequence[labels.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int n) {
                applyChoice(paid, choices.get(n).getId());
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        // styleDialog is called after show because it needs the dialog's buttons.
        styleDialog(dialog, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The rows are built before the adapter exists, because the adapter is constructed with
        // this list.
        items = buildItems();
        adapter = new RowAdapter(this, items, isPhoneLayout());
        adapter.setScreen(134, 0);
        adapter.setSubMode(3);
        adapter.setValueMode(1);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }
}
