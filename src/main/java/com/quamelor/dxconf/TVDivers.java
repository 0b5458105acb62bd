/*
 * Shows the general settings screen as one list of rows in four sections (general, appearance,
 * lists, discounts), built from integer settings stored in table PA. buildItems reads each setting
 * and tags its row with the setting id. onItemClick dispatches on the row's category and that id:
 * category 4 rows toggle and save at once, while category 2 rows open a choice dialog (or the skin
 * colour dialog). A picked code returns through handleDialogResult. Every change writes the
 * setting, updates the matching runtime setting where there is one, and calls reloadItems to
 * rebuild the rows from storage.
 */
package com.quamelor.dxconf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quamelor.R;
import com.quamelor.moteur.CodeLabel;
import com.quamelor.moteur.RecyclerActivity;
import com.quamelor.moteur.ReportItem;
import com.quamelor.moteur.RowAdapter;

import java.util.ArrayList;

public class TVDivers extends RecyclerActivity {

    private RowAdapter adapter = null;
    /**
     * Created in onCreate and handed to the adapter; reloadItems only ever refills this object.
     */
    private ArrayList<ReportItem> items = null;
    /**
     * Setting id of the choice dialog that is open. showChoiceDialog sets it, and
     * handleDialogResult writes the picked code to it. This is what lets the shared request code
     * 238 update the right one of 1203 and 1204.
     */
    private int pendingSettingId;

    /**
     * onItemClick passes the current skin colour as skinColor.
     */
    private void openSkinDialog(int skinColor) {
        SkinDialog dialog = new SkinDialog();
        dialog.open(this, skinColor);
    }

    /**
     * Each setting row gets the PAI value read for its PAID and carries that id, so clicks and
     * dialogs can map the row back to the setting. Section title rows use the two-argument
     * constructor.
     */
    private ArrayList<ReportItem> buildItems() {
        ArrayList<ReportItem> list = new ArrayList<>();
        String titleGeneral = storage.getStringResource("DIV_sec1");   String titleLists = storage.getStringResource("DIV_sec2");
        String titleAppearance = storage.getStringResource("DIV_sec2bis"); String titleDiscounts = storage.getStringResource("DIV_sec3");

        int value;

        prefsStore.openDatabase();
        list.add(new ReportItem(appHelper.getStringResource("DIV_tit"),1998));

        list.add(new ReportItem(titleGeneral,1999));
        value = dbManager.queryInt(String.format("SELECT PAI FROM PA WHERE PAID = %d", 1200), false, false);
            list.add(new ReportItem( storage.getStringResource("DIV_son"), "", 4,2003,1200,0,value)); //son
        value = dbManager.queryInt(String.format("SELECT PAI FROM PA WHERE PAID = %d", 1219), false, false);
            // Values below 11 are clamped before the shift, so the index never goes negative. For
            // example, a stored 13 gives index 2, and a stored 5 or 0 gives index 0.
            if (value < 11) value = 11;
        value=value-11;
            // The label string holds four options joined by "@#@". Index 0 to 3 therefore covers
            // stored sizes 11 to 14, which onValueChanged restores by adding 11.
            list.add(new ReportItem( "A-@#@A@#@A+@#@A++@#@", storage.getStringResource("PARAM_police"), 0,2025,1219,0,value)); //taille
        value = dbManager.queryInt(String.format("SELECT PAI FROM PA WHERE PAID = %d", 1202), false, false);
            list.add(new ReportItem( storage.getStringResource("DIV_explic"), " ", 4,2003,1202,0,value)); //explications
        // The signature row exists only while feature 1144 is enabled, so its toggle cannot be
        // reached otherwise.
        if (features.isFeatureEnabled(1144))
        {
            value = dbManager.queryInt(String.format("SELECT PAI FROM PA WHERE PAID = %d", 1213), false, false);
            list.add(new ReportItem( storage.getStringResource("DIV_sign"), "", 2,2003,1213,0,value)); // signature
        }
        value = dbManager.queryInt(String.format("SELECT PAI FROM PA WHERE PAID = %d", 1216), false, false);
        String sep = formatter.separatorLabel(value);
            list.add(new ReportItem( sep, storage.getStringResource("DIV_seplib"), 2,2003,1216,0,value)); // séparateur

        list.add(new ReportItem(titleAppearance,1999));
        value = dbManager.queryInt(String.format("SELECT PAI FROM PA WHERE PAID = %d", 1211), false, false);
        String label = formatter.skinLabel(value);
            list.add(new ReportItem( label, storage.getStringResource("DIV_fond"), 2,2003,1211,0,value)); //fond
        // This row's value comes from settings.getSkinColor(), not from PA. Its id 1221 is only
        // the key that onItemClick and applySkinColor use.
        value = settings.getSkinColor();
            list.add(new ReportItem( storage.getStringResource("DIV_skincol"), " ", 2,2003,1221,0,value)); // couleur skin

        list.add(new ReportItem(titleLists,1999));
        // Tax regime 1 (no tax) hides the 1215 row, so its choice list can only be opened in the other
        // modes.
        boolean vatEnabled= settings.getTaxRegime() != 1;
        if (vatEnabled)  {
             value = dbManager.queryInt(String.format("SELECT PAI FROM PA WHERE PAID = %d", 1215), false, false);
             label = formatter.affiliationLabel(value);
                 list.add(new ReportItem( label, storage.getStringResource("DIV_devfac"), 2,2003,1215,0,value)); //devisefac
        }
        value = dbManager.queryInt(String.format("SELECT PAI FROM PA WHERE PAID = %d", 1203), false, false);
        label = formatter.sortLabel(value);
            list.add(new ReportItem( label, storage.getStringResource("DIV_dev"), 2,2003,1203,0,value));
        value = dbManager.queryInt(String.format("SELECT PAI FROM PA WHERE PAID = %d", 1208), false, false);
            list.add(new ReportItem( storage.getStringResource("DIV_rup"), storage.getStringResource("DIV_dev"), 4,2003,1208,0,value)); //rupture
        value = dbManager.queryInt(String.format("SELECT PAI FROM PA WHERE PAID = %d", 1204), false, false);
        label = formatter.sortLabel(value);
            list.add(new ReportItem( label, storage.getStringResource("DIV_fac"), 2,2003,1204,0,value));
        value = dbManager.queryInt(String.format("SELECT PAI FROM PA WHERE PAID = %d", 1209), false, false);
            list.add(new ReportItem( storage.getStringResource("DIV_rup"), storage.getStringResource("DIV_fac"), 4,2003,1209,0,value)); //rupture

        list.add(new ReportItem(titleDiscounts,1999));
            value = dbManager.queryInt(String.format("SELECT PAI FROM PA WHERE PAID = %d", 2600), false, false);
            label = formatter.discountModeLabel(value);
                list.add(new ReportItem( label, storage.getStringResource("DIV_rems"), 2,2003,2600,0,value)); //uniteremise
            // An empty section row closes the list.
            list.add(new ReportItem("",1999));

        prefsStore.closeDatabase();
        return list;
    }

    /**
     * Clears and refills the same list object the adapter was built with, so the adapter's
     * reference stays valid. Replacing items with a new list would leave the screen showing
     * stale rows.
     */
    private void reloadItems() {

        appHelper.logDebug("ARG", "recharge totale" );
            items.clear();

        items.addAll(buildItems());
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActionClick() {}

    private void initLayout() {
    }

    @Override
    public void onBackClick() {
        appHelper.playAlert(1057);
        // The result is RESULT_OK with an empty Intent, so the caller gets no data back.
        setResult(RESULT_OK, new Intent());
        finishWithFade();
    }

    /**
     * Applique la couleur de skin choisie
     */
    public void applySkinColor(int color) {
        // Saves the colour under 1221 and in settingsHelper, then rebuilds the rows. The rebuilt
        // colour row reads settings.getSkinColor().
        dbManager.updateSettingInt(1221, color);
        settingsHelper.setSkinColor(color);
        reloadItems();
    }

    /**
     * Each request code stores result under pendingSettingId, so showChoiceDialog must have run
     * first for the same setting. Codes 237 and 236 also push the value into runtime settings, and
     * any code not matched here changes nothing.
     */
    public void handleDialogResult(int requestCode, int result) {

        //             "DIV_septab","DIV_sepvirg","DIV_seppvirg"
        if (requestCode == 262)  {
            dbManager.updateSettingInt(pendingSettingId, result);
            reloadItems();
        }
        if (requestCode == 255)  {
            dbManager.updateSettingInt(pendingSettingId,result);
            reloadItems();
        }
         if (requestCode == 238) {
             dbManager.updateSettingInt(pendingSettingId, result);
             reloadItems();
         }
         // Fond Ecran
         if (requestCode == 237) {
             dbManager.updateSettingInt(pendingSettingId, result);
             settings.setBackgroundSkin(result);
             // setBackground runs before the rebuild so the new skin shows at once.
             setBackground();
             reloadItems();
         }

        // unite remise
        if (requestCode == 236) {
            dbManager.updateSettingInt(pendingSettingId,result);
            settings.setDiscountMode(result);
            reloadItems();
        }

    }

    public void showChoiceDialog(int settingId) {

        // For an id not matched below, the list stays empty and requestCode stays 0, which
        // handleDialogResult does not handle.
        int requestCode=0;
        pendingSettingId =settingId;
        ArrayList<CodeLabel> choices = new ArrayList<>();
        if (settingId ==1216) {
            requestCode=262;
            choices.add(new CodeLabel(33, storage.getStringResource("DIV_septab")));
            choices.add(new CodeLabel(34, storage.getStringResource("DIV_sepvirg")));
            choices.add(new CodeLabel(35, storage.getStringResource("DIV_seppvirg")));
        }

        if (settingId ==1215) {
            requestCode=255;
            choices.add(new CodeLabel(1, formatter.affiliationLabel(1)));
            choices.add(new CodeLabel(2, formatter.affiliationLabel(2)));
        }

        if (settingId ==1203 ||settingId ==1204) {
            requestCode=238;
            choices.add(new CodeLabel(1, formatter.sortLabel(1)));
            choices.add(new CodeLabel(2, formatter.sortLabel(2)));
            choices.add(new CodeLabel(3, formatter.sortLabel(3)));
            choices.add(new CodeLabel(4, formatter.sortLabel(4)));
            choices.add(new CodeLabel(5, formatter.sortLabel(5)));
            choices.add(new CodeLabel(6, formatter.sortLabel(6)));
            choices.add(new CodeLabel(7, formatter.sortLabel(7)));
        }

        if (settingId ==1211) {
            requestCode=237;
            choices.add(new CodeLabel(1, formatter.skinLabel(1)));
            choices.add(new CodeLabel(2, formatter.skinLabel(2)));
            choices.add(new CodeLabel(3, formatter.skinLabel(3)));
            choices.add(new CodeLabel(4, formatter.skinLabel(4)));
            choices.add(new CodeLabel(5, formatter.skinLabel(5)));
            choices.add(new CodeLabel(6, formatter.skinLabel(6)));
            choices.add(new CodeLabel(7, formatter.skinLabel(7)));
            choices.add(new CodeLabel(8, formatter.skinLabel(8)));
        }

        if (settingId ==2600) {
            requestCode=236;
            // Choices appear in this order, so the discount codes are listed 25 down to 22.
            choices.add(new CodeLabel(25, formatter.discountModeLabel(25)));
            choices.add(new CodeLabel(24, formatter.discountModeLabel(24)));
            choices.add(new CodeLabel(23, formatter.discountModeLabel(23)));
            choices.add(new CodeLabel(22, formatter.discountModeLabel(22)));
        }

        ArrayList<String> labels = new ArrayList<>();
        for (CodeLabel p : choices) labels.add(p.getLabel());
        // The dialog needs a CharSequence array. Its order matches choices, and the click handler
        // relies on that.
        final CharSequence[] choiceLabels = labels.toArray(new CharSequence[labels.size()]);

        final int code=requestCode;
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(null).setItems(choiceLabels, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int n) {
                // choiceLabels was built from choices in the same order, so position n selects the
                // matching CodeLabel.
                CodeLabel choice = choices.get(n);
                handleDialogResult(code,choice.getId());
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        // styleDialog is applied after show().
        styleDialog(dialog, false);

    }

    /**
     * Rows of category 2 open a dialog and rows of category 4 toggle. getQuantity() gives the
     * setting id set in buildItems.
     */
    public void onItemClick(View v, int position) {
        ReportItem item = adapter.getItem(position);
        int cat = item.getCategory();
        int paid = item.getQuantity();
        hideKeyboard();

        if (cat == 2) {
            appHelper.playAlert(1063);
            // The quotes and invoices changed flags are raised when the dialog opens, before any
            // choice is made.
            if (paid == 1203) { showChoiceDialog(1203); settings.setQuotesChanged(1); }
            if (paid == 1204) { showChoiceDialog(1204); settings.setInvoicesChanged(1); }
            if (paid == 1211) { showChoiceDialog(1211); } //fond
            // The skin colour does not use showChoiceDialog. Its dialog receives the current
            // colour, and its result path does not go through handleDialogResult.
            if (paid == 1221) { openSkinDialog(settings.getSkinColor()); } // section skin
            if (paid ==2600) { showChoiceDialog(2600); } //unite remise
            if (paid ==1215) {  showChoiceDialog(1215);  settings.setQuotesChanged(1);
                settings.setInvoicesChanged(1);} //devisefac
            if (paid ==1216) { showChoiceDialog(1216); } //séparateur
        }
        if (cat == 4) {
            int value;

            // toggleFlag returns the flipped value, which is saved as is for the ids listed below.
            value = item.toggleFlag();

            if (paid == 1200 || paid == 1201 || paid == 1202 || paid == 1208 || paid == 1209) {
                appHelper.playAlert(1063);
                dbManager.updateSettingInt(paid,value);
                // The sound and explanation settings are also pushed to runtime, so they take
                // effect without reading PA again.
                if (paid == 1200)
                    storage.setSoundMode(value);
                if (paid == 1202) settings.setExplanations(value);
                if (paid == 1208) settings.setQuotesChanged(1);
                if (paid == 1209) settings.setInvoicesChanged(1);
                reloadItems();
            }
        }

    }

    /**
     * The high int of itemKey carries the row id, and only 1219 (font size) is handled. index is
     * the 0-based index: 3 is stored as 14 and set as display text size, while the adapter keeps 3 to match
     * the row built in buildItems.
     */
    public void onValueChanged(long itemKey,int index) {

        int rowId = formatter.highInt(itemKey);
        formatter.lowInt(itemKey);
        if (rowId == 1219) {
            // Adding 11 undoes the shift in buildItems. For example, index 0 is stored as 11.
            int storedSize=index+11;
            dbManager.updateSettingInt(rowId, storedSize);
            adapter.setValueById(rowId,index);
            storage.setDisplayTextSize(storedSize);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getIntent();
        initLayout();

        // The list must exist before the adapter that wraps it is created.
        items = buildItems();
        adapter = new RowAdapter(this, items, isPhoneLayout());
        adapter.setScreen(141,0);
        adapter.setSubMode(3);
        adapter.setValueMode(1);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

    }

    }
