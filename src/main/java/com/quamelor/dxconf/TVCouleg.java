/*
 * Builds and edits the settings list for printed documents. Text legends are stored as PAT in
 * table PA by PAID, two on/off flags as PAI, and per-presentation colours as PANI2 in table PAN,
 * keyed by CLID and PANI1. onCreate first resolves the active presentation and its CLID through
 * loadInvoiceType, then buildRows reads every value into ReportItem rows shown by a RowAdapter.
 * Input comes back through onItemClick (flags and colour picker), onCommand (edited text) and
 * onRowAction (colour reset), and each path writes the database before it refreshes the list. Text
 * edits and the reset rebuild the whole list in place, while flag and colour changes patch only
 * the affected adapter value.
 */
package com.quamelor.dxconf;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quamelor.R;
import com.quamelor.moteur.RecyclerActivity;
import com.quamelor.moteur.ReportItem;
import com.quamelor.moteur.RowAdapter;

import java.util.ArrayList;

/**
 * Écran d'édition des couleurs et libellés d'impression (PA.PAID 2100-2119).
 * Gère aussi les couleurs des fonctions d'impression (PAN.PANI1 2223-2233).
 * Actions : RAZ couleurs uniquement.
 */
public class TVCouleg extends RecyclerActivity {
    /**
     * Created once in onCreate over the same items list; all refresh paths go through it, so the
     * handlers depend on onCreate having run.
     */
    private RowAdapter adapter = null;
    /**
     * The row list handed to the adapter; reloadAll clears and refills this same instance instead
     * of replacing it, so the adapter keeps showing the current rows.
     */
    private ArrayList<ReportItem> items = null;
    /**
     * Recomputed on each buildRows as "tax regime is not 1"; when false, the rows 2107 to 2113 and
     * the section 2 header are left out of the list.
     */
    private boolean vatEnabled = false;
    /**
     * CLID of the PAN rows that are read and written for colours; loadInvoiceType maps
     * presentation 1, 2 and 3 to 3001, 3002 and 3003, and anything else to 0.
     */
    private int clientId = 0;
    /**
     * Presentation number read from PA row 2000; it drives clientId, the default colour set chosen
     * in applyDefaultColors and the section 4 title.
     */
    private int invoiceType = 0;

    @Override
    public void onBackClick() {
        // Plays alert 1057, drops any edit focus held by the adapter, then closes with a fade;
        // nothing is written here, because values are stored when they are applied.
        appHelper.playAlert(1057);
        adapter.clearEditFocus();
        finishWithFade();
    }

    @Override
    public void onActionClick() {
        // Pas d'action dans cet écran
    }

    /**
     * Dispatches a tap by row category, reading the identifier through getQuantity and the current
     * value through getFlag before anything changes. buildRows passes category 4 for the flag rows
     * 2117 and 2119, and category 2 for the colour rows 2223 to 2233; any other category only
     * hides the keyboard.
     */
    public void onItemClick(View v, int pos) {
        ReportItem item = adapter.getItem(pos);
        int cat = item.getCategory();
        int paid = item.getQuantity();
        int value = item.getFlag();

        hideKeyboard();

        if (cat == 4) {
            // The flag is flipped on the item first and the row is redrawn; for 2117 or 2119 the
            // value returned by toggleFlag is then formatted as decimal text and persisted through
            // applyChange.
            int nouvelleValeur = item.toggleFlag();
            adapter.notifyItemChanged(pos);
            if (paid == 2117 || paid == 2119) {
                appHelper.playAlert(1063);
                applyChange(paid, String.format("%d", nouvelleValeur));
            }
        }
        if (cat == 2) {
            appHelper.playAlert(1063);
            // Only identifiers 2223 to 2233 open the picker, which is given the row's current
            // colour and its position so the callback can redraw that row; any other category 2
            // identifier only plays the alert.
            switch (paid) {
                case 2223: case 2224: case 2225: case 2226: case 2227: case 2228:
                case 2229: case 2230: case 2231: case 2232: case 2233: {
                    openColorPicker(paid, value, pos);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Only the low int of the packed id is tested; 436 is the same number (0x1B4) that buildRows
     * passes to the section 4 row, and it triggers the colour reset.
     */
    public void onRowAction(long gi) {
        formatter.highInt(gi);
        if (formatter.lowInt(gi) == 436) {
            resetColors();
        }
    }

    /**
     * The high int of gi names the PA identifier, and the edited text goes to applyChange. For
     * example, a gi whose high int is 2101 stores val as PAT of PA row 2101 and rebuilds the list;
     * identifiers outside applyChange's cases are ignored.
     */
    public void onCommand(long gi, String val) {
        int target = formatter.highInt(gi);
        formatter.lowInt(gi);
        applyChange(target, val);
    }

    /**
     * Persists one value by identifier. Text legends (2100 to 2113, 2115, 2116 and 2118) go
     * through updateSettingText, then a full reloadAll makes every row re-read the database. The
     * flags 2117 and 2119 are parsed with parseIntSafe, stored with updateSettingInt and patched
     * into the adapter by id without a rebuild. Any other identifier, including 2114, falls
     * through with no effect.
     */
    private void applyChange(int paidId, String val) {
        switch (paidId) {
            case 2100: case 2101: case 2102: case 2103: case 2104: case 2105:
            case 2106: case 2107: case 2108: case 2109: case 2110: case 2111:
            case 2112: case 2113: case 2115: case 2116: case 2118: {
                formatter.identity(val);
                prefsStore.updateSettingText(paidId, val);
                reloadAll();
                break;
            }
            case 2117: case 2119: {
                int toggleVal = formatter.parseIntSafe(val);
                prefsStore.updateSettingInt(paidId, toggleVal);
                adapter.setValueById(paidId, toggleVal);
                break;
            }
        }
    }

    /**
     * RAZ couleurs uniquement.
     */
    public void resetColors() {
        // Resets only the colours of the active presentation and shows the COULEG_raz message. It
        // then rebuilds the rows so the colour rows show the new database values; legends and
        // flags are left as they are.
        applyDefaultColors();
        appHelper.showShortToast(appHelper.getStringResource("COULEG_raz"));
        reloadAll();
    }

    /**
     * Ouvre le sélecteur de couleur pour modifier une couleur de fonction d'impression.
     */
    public void openColorPicker(final int paidId, int currentColor, final int pos) {
        // The dialog reports the chosen colour as an int, and nothing is written until onOk runs.
        yuku.ambilwarna.AmbilWarnaDialog dlg = new yuku.ambilwarna.AmbilWarnaDialog(this, currentColor,
                new yuku.ambilwarna.AmbilWarnaDialog.OnAmbilWarnaListener() {
                    @Override
                    public void onOk(yuku.ambilwarna.AmbilWarnaDialog dlg, int color) {
                        // Met à jour la valeur en BD
                        String sql = String.format("UPDATE PAN SET PANI2=%d WHERE CLID=%d AND PANI1=%d", color, clientId, paidId);
                        // The row is keyed by the current clientId and the tapped identifier, so a
                        // clientId of 0 targets CLID 0. Unlike the calls in applyDefaultColors,
                        // this runs outside any openDatabase/closeDatabase pair and passes true,
                        // true. The database is written first, then the adapter value, and then
                        // the row at the position captured when the picker opened is redrawn.
                        prefsStore.executeSql(sql, true, true);
                        // Met à jour l'adapter
                        adapter.setValueById(paidId, color);
                        // Rafraîchit la ligne dans le RecyclerView
                        adapter.notifyItemChanged(pos);
                    }

                    @Override
                    public void onCancel(yuku.ambilwarna.AmbilWarnaDialog dlg) {
                        // Annulation, rien à faire
                    }
                });
        dlg.show();
    }

    /**
     * Reads every shown value fresh from the database between a single openDatabase and
     * closeDatabase, and returns a new list in display order. The order is: title, header, the
     * 2118/2119 pair, the 2115 to 2117 group, sections 1 to 3, the section 4 reset row, the eleven
     * colour rows 2223 to 2233 and a closing empty row. Text rows read PAT, flag rows read PAI and
     * colour rows read PANI2.
     */
    private ArrayList<ReportItem> buildRows() {
        ArrayList<ReportItem> rows = new ArrayList<>();

        String HT_header = appHelper.getStringResource("COULEG_entete");
        String HT_section1 = appHelper.getStringResource("COULEG_sec1");
        String HT_section2 = appHelper.getStringResource("COULEG_sec2");
        String HT_section3 = appHelper.getStringResource("COULEG_sec3");
        String HT_adv = String.format(appHelper.getStringResource("COULEG_sec4"), formatter.monthName(invoiceType));

        prefsStore.openDatabase();
        // vatEnabled is set here, before any row that depends on it is added, so each rebuild
        // follows the current tax regime.
        vatEnabled = settings.getTaxRegime() != 1;

        String HT_content;

        rows.add(new ReportItem(appHelper.getStringResource("COULEG_tit"), 1998));

        rows.add(new ReportItem(HT_header, 1999));

        // Bon de commande
        HT_content = prefsStore.queryString(String.format("SELECT PAT FROM PA WHERE PAID = %d", 2118), false, false);
        rows.add(new ReportItem(HT_content, appHelper.getStringResource("PDF_bondecde"), 0, 2000, 2118, 0, 0));
        int PA_topbondecde = prefsStore.queryInt(String.format("SELECT PAI FROM PA WHERE PAID = %d", 2119), false, false);
        rows.add(new ReportItem(appHelper.getStringResource("PDF_topbondecde"),  "", 4, 2003, 2119, 0, PA_topbondecde));

        // An empty row built with 2016 separates the 2118/2119 pair from the 2115 to 2117 group.
        rows.add(new ReportItem("", 2016));

        // Livré et Facturé
        HT_content = prefsStore.queryString(String.format("SELECT PAT FROM PA WHERE PAID = %d", 2115), false, false);
        rows.add(new ReportItem(HT_content, appHelper.getStringResource("PDF_livrea"), 0, 2000, 2115, 0, 0));
        HT_content = prefsStore.queryString(String.format("SELECT PAT FROM PA WHERE PAID = %d", 2116), false, false);
        rows.add(new ReportItem(HT_content, appHelper.getStringResource("PDF_facturea"), 0, 2000, 2116, 0, 0));
        int PA_toplivrefact = prefsStore.queryInt(String.format("SELECT PAI FROM PA WHERE PAID = %d", 2117), false, false);
        rows.add(new ReportItem(appHelper.getStringResource("PDF_toplivrefact"),  "", 4, 2003, 2117, 0, PA_toplivrefact));

        // Section 1 : Articles
        rows.add(new ReportItem(HT_section1, 1999));
        HT_content = prefsStore.queryString(String.format("SELECT PAT FROM PA WHERE PAID = %d", 2100), false, false);
        rows.add(new ReportItem(HT_content, appHelper.getStringResource("PDF_legqte"), 0, 2000, 2100, 0, 0));
        HT_content = prefsStore.queryString(String.format("SELECT PAT FROM PA WHERE PAID = %d", 2101), false, false);
        rows.add(new ReportItem(HT_content, appHelper.getStringResource("PDF_legdes"), 0, 2000, 2101, 0, 0));
        HT_content = prefsStore.queryString(String.format("SELECT PAT FROM PA WHERE PAID = %d", 2102), false, false);
        rows.add(new ReportItem(HT_content, appHelper.getStringResource("PDF_legpu"), 0, 2000, 2102, 0, 0));
        HT_content = prefsStore.queryString(String.format("SELECT PAT FROM PA WHERE PAID = %d", 2106), false, false);
        rows.add(new ReportItem(HT_content, appHelper.getStringResource("PDF_remise"), 0, 2000, 2106, 0, 0));
        // With VAT enabled the item block gains the 2107 legend between 2106 and 2103, so the
        // display order does not follow the numeric order of identifiers.
        if (vatEnabled) {
            HT_content = prefsStore.queryString(String.format("SELECT PAT FROM PA WHERE PAID = %d", 2107), false, false);
            rows.add(new ReportItem(HT_content, appHelper.getStringResource("PDF_legtva"), 0, 2000, 2107, 0, 0));
        }
        HT_content = prefsStore.queryString(String.format("SELECT PAT FROM PA WHERE PAID = %d", 2103), false, false);
        rows.add(new ReportItem(HT_content, appHelper.getStringResource("PDF_legtot"), 0, 2000, 2103, 0, 0));

        // Section 2 : TVA
        if (vatEnabled) {
            rows.add(new ReportItem(HT_section2, 1999));

            HT_content = prefsStore.queryString(String.format("SELECT PAT FROM PA WHERE PAID = %d", 2110), false, false);
            rows.add(new ReportItem(HT_content, appHelper.getStringResource("PDF_legtbcode"), 0, 2000, 2110, 0, 0));
            HT_content = prefsStore.queryString(String.format("SELECT PAT FROM PA WHERE PAID = %d", 2111), false, false);
            rows.add(new ReportItem(HT_content, appHelper.getStringResource("PDF_legtbbase"), 0, 2000, 2111, 0, 0));
            HT_content = prefsStore.queryString(String.format("SELECT PAT FROM PA WHERE PAID = %d", 2112), false, false);
            rows.add(new ReportItem(HT_content, appHelper.getStringResource("PDF_legtbtaux"), 0, 2000, 2112, 0, 0));
            HT_content = prefsStore.queryString(String.format("SELECT PAT FROM PA WHERE PAID = %d", 2113), false, false);
            rows.add(new ReportItem(HT_content, appHelper.getStringResource("PDF_legtbtaxe"), 0, 2000, 2113, 0, 0));
        }

        // Section 3 : HT, FdP, Taxes, NAP
        rows.add(new ReportItem(HT_section3, 1999));
        // Section 3 always shows 2104 and 2105; the 2108 and 2109 rows between them appear only
        // with VAT enabled.
        HT_content = prefsStore.queryString(String.format("SELECT PAT FROM PA WHERE PAID = %d", 2104), false, false);
        rows.add(new ReportItem(HT_content, appHelper.getStringResource("PDF_legtotht"), 0, 2000, 2104, 0, 0));
        if (vatEnabled) {
            HT_content = prefsStore.queryString(String.format("SELECT PAT FROM PA WHERE PAID = %d", 2108), false, false);
            rows.add(new ReportItem(HT_content, appHelper.getStringResource("PDF_legfdp"), 0, 2000, 2108, 0, 0));
        }
        if (vatEnabled) {
            HT_content = prefsStore.queryString(String.format("SELECT PAT FROM PA WHERE PAID = %d", 2109), false, false);
            rows.add(new ReportItem(HT_content, appHelper.getStringResource("PDF_legtaxes"), 0, 2000, 2109, 0, 0));
        }
        HT_content = prefsStore.queryString(String.format("SELECT PAT FROM PA WHERE PAID = %d", 2105), false, false);
        rows.add(new ReportItem(HT_content, appHelper.getStringResource("PDF_legnap"), 0, 2000, 2105, 0, 0));

        // Infos plus (RAZ couleurs uniquement)
        rows.add(new ReportItem(HT_adv, "", 1, 1999, 0, 0, 0x1B4));

        // Choix de couleurs des fonctions d'impression
        String sqlCadre = String.format("SELECT PANI2 FROM PAN WHERE CLID=%d AND PANI1=%d", clientId, 2223);
        int valCadre = prefsStore.queryInt(sqlCadre, false, false);
        rows.add(new ReportItem(appHelper.getStringResource("COULEG_cadre"), "", 2, 2022, 2223, 0, valCadre));

        String sqlInfoSc = String.format("SELECT PANI2 FROM PAN WHERE CLID=%d AND PANI1=%d", clientId, 2224);
        int valInfoSc = prefsStore.queryInt(sqlInfoSc, false, false);
        rows.add(new ReportItem(appHelper.getStringResource("COULEG_infosc"), "", 2, 2022, 2224, 0, valInfoSc));

        String sqlFactDateCh = String.format("SELECT PANI2 FROM PAN WHERE CLID=%d AND PANI1=%d", clientId, 2225);
        int valFactDateCh = prefsStore.queryInt(sqlFactDateCh, false, false);
        rows.add(new ReportItem(appHelper.getStringResource("COULEG_factdatech"), "", 2, 2022, 2225, 0, valFactDateCh));

        String sqlCli = String.format("SELECT PANI2 FROM PAN WHERE CLID=%d AND PANI1=%d", clientId, 2226);
        int valCli = prefsStore.queryInt(sqlCli, false, false);
        rows.add(new ReportItem(appHelper.getStringResource("COULEG_cli"), "", 2, 2022, 2226, 0, valCli));

        String sqlTitre = String.format("SELECT PANI2 FROM PAN WHERE CLID=%d AND PANI1=%d", clientId, 2227);
        int valTitre = prefsStore.queryInt(sqlTitre, false, false);
        rows.add(new ReportItem(appHelper.getStringResource("COULEG_titre"), "", 2, 2022, 2227, 0, valTitre));

        String sqlCol = String.format("SELECT PANI2 FROM PAN WHERE CLID=%d AND PANI1=%d", clientId, 2228);
        int valCol = prefsStore.queryInt(sqlCol, false, false);
        rows.add(new ReportItem(appHelper.getStringResource("COULEG_col"), "", 2, 2022, 2228, 0, valCol));

        String sqlTot = String.format("SELECT PANI2 FROM PAN WHERE CLID=%d AND PANI1=%d", clientId, 2229);
        int valTot = prefsStore.queryInt(sqlTot, false, false);
        rows.add(new ReportItem(appHelper.getStringResource("COULEG_tot"), "", 2, 2022, 2229, 0, valTot));

        String sqlCorps = String.format("SELECT PANI2 FROM PAN WHERE CLID=%d AND PANI1=%d", clientId, 2230);
        int valCorps = prefsStore.queryInt(sqlCorps, false, false);
        rows.add(new ReportItem(appHelper.getStringResource("COULEG_corps"), "", 2, 2022, 2230, 0, valCorps));

        String sqlTxtSpe = String.format("SELECT PANI2 FROM PAN WHERE CLID=%d AND PANI1=%d", clientId, 2231);
        int valTxtSpe = prefsStore.queryInt(sqlTxtSpe, false, false);
        rows.add(new ReportItem(appHelper.getStringResource("COULEG_txtspe"), "", 2, 2022, 2231, 0, valTxtSpe));

        String sqlTxtIm = String.format("SELECT PANI2 FROM PAN WHERE CLID=%d AND PANI1=%d", clientId, 2232);
        int valTxtIm = prefsStore.queryInt(sqlTxtIm, false, false);
        rows.add(new ReportItem(appHelper.getStringResource("COULEG_txtim"), "", 2, 2022, 2232, 0, valTxtIm));

        String sqlBlanAp = String.format("SELECT PANI2 FROM PAN WHERE CLID=%d AND PANI1=%d", clientId, 2233);
        int valBlanAp = prefsStore.queryInt(sqlBlanAp, false, false);
        rows.add(new ReportItem(appHelper.getStringResource("COULEG_blanap"), "", 2, 2022, 2233, 0, valBlanAp));

        rows.add(new ReportItem("", 1999));

        // The database opened at the start of buildRows is closed only after the last colour
        // query.
        prefsStore.closeDatabase();
        return rows;
    }

    /**
     * Rebuilds the rows in place, clearing and refilling the shared items list so the adapter,
     * which holds that same list, sees the new content. notifyDataSetChanged is posted to the
     * RecyclerView, so it runs on a later turn of the main thread queue rather than inside the
     * current callback.
     */
    private void reloadAll() {
        appHelper.logDebug("ARG", "recharge totale");
        items.clear();
        items.addAll(buildRows());

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Writes the default colour set for the active presentation only. invoiceType 1, 2 or 3
     * selects CLID 3001, 3002 or 3003, the same mapping loadInvoiceType uses, so the two must
     * change together. Identifier 2223 gets a presentation-specific value and 2224 to 2233 are set
     * to 0. These are UPDATE statements, so a missing PAN row stays missing. Any other invoiceType
     * writes nothing, though the database is still opened and closed.
     */
    public void applyDefaultColors() {
        prefsStore.openDatabase();
        // Couleurs par défaut de la présentation active (CLID 3001 à 3003)
        switch (invoiceType) {
            case 1: {
                String sql;
                sql = String.format("UPDATE PAN SET pani2=%d WHERE clid=%d AND pani1=%d", 0x2D7188, 3001, 2223);
                prefsStore.executeSql(sql, false, false);
                sql = String.format("UPDATE PAN SET pani2=%d WHERE clid=%d AND pani1=%d", 0x0, 3001, 2224);
                prefsStore.executeSql(sql, false, false);
                sql = String.format("UPDATE PAN SET pani2=%d WHERE clid=%d AND pani1=%d", 0x0, 3001, 2225);
                prefsStore.executeSql(sql, false, false);
                sql = String.format("UPDATE PAN SET pani2=%d WHERE clid=%d AND pani1=%d", 0x0, 3001, 2226);
                prefsStore.executeSql(sql, false, false);
                sql = String.format("UPDATE PAN SET pani2=%d WHERE clid=%d AND pani1=%d", 0x0, 3001, 2227);
                prefsStore.executeSql(sql, false, false);
                sql = String.format("UPDATE PAN SET pani2=%d WHERE clid=%d AND pani1=%d", 0x0, 3001, 2228);
                prefsStore.executeSql(sql, false, false);
                sql = String.format("UPDATE PAN SET pani2=%d WHERE clid=%d AND pani1=%d", 0x0, 3001, 2229);
                prefsStore.executeSql(sql, false, false);
                sql = String.format("UPDATE PAN SET pani2=%d WHERE clid=%d AND pani1=%d", 0x0, 3001, 2230);
                prefsStore.executeSql(sql, false, false);
                sql = String.format("UPDATE PAN SET pani2=%d WHERE clid=%d AND pani1=%d", 0x0, 3001, 2231);
                prefsStore.executeSql(sql, false, false);
                sql = String.format("UPDATE PAN SET pani2=%d WHERE clid=%d AND pani1=%d", 0x0, 3001, 2232);
                prefsStore.executeSql(sql, false, false);
                sql = String.format("UPDATE PAN SET pani2=%d WHERE clid=%d AND pani1=%d", 0x0, 3001, 2233);
                prefsStore.executeSql(sql, false, false);
                break;
            }
            case 2: {
                String sql;
                sql = String.format("UPDATE PAN SET pani2=%d WHERE clid=%d AND pani1=%d", 0xCBD2E7, 3002, 2223);
                prefsStore.executeSql(sql, false, false);
                sql = String.format("UPDATE PAN SET pani2=%d WHERE clid=%d AND pani1=%d", 0x0, 3002, 2224);
                prefsStore.executeSql(sql, false, false);
                sql = String.format("UPDATE PAN SET pani2=%d WHERE clid=%d AND pani1=%d", 0x0, 3002, 2225);
                prefsStore.executeSql(sql, false, false);
                sql = String.format("UPDATE PAN SET pani2=%d WHERE clid=%d AND pani1=%d", 0x0, 3002, 2226);
                prefsStore.executeSql(sql, false, false);
                sql = String.format("UPDATE PAN SET pani2=%d WHERE clid=%d AND pani1=%d", 0x0, 3002, 2227);
                prefsStore.executeSql(sql, false, false);
                sql = String.format("UPDATE PAN SET pani2=%d WHERE clid=%d AND pani1=%d", 0x0, 3002, 2228);
                prefsStore.executeSql(sql, false, false);
                sql = String.format("UPDATE PAN SET pani2=%d WHERE clid=%d AND pani1=%d", 0x0, 3002, 2229);
                prefsStore.executeSql(sql, false, false);
                sql = String.format("UPDATE PAN SET pani2=%d WHERE clid=%d AND pani1=%d", 0x0, 3002, 2230);
                prefsStore.executeSql(sql, false, false);
                sql = String.format("UPDATE PAN SET pani2=%d WHERE clid=%d AND pani1=%d", 0x0, 3002, 2231);
                prefsStore.executeSql(sql, false, false);
                sql = String.format("UPDATE PAN SET pani2=%d WHERE clid=%d AND pani1=%d", 0x0, 3002, 2232);
                prefsStore.executeSql(sql, false, false);
                sql = String.format("UPDATE PAN SET pani2=%d WHERE clid=%d AND pani1=%d", 0x0, 3002, 2233);
                prefsStore.executeSql(sql, false, false);
                break;
            }
            case 3: {
                String sql;
                sql = String.format("UPDATE PAN SET pani2=%d WHERE clid=%d AND pani1=%d", 0x6495ED, 3003, 2223);
                prefsStore.executeSql(sql, false, false);
                sql = String.format("UPDATE PAN SET pani2=%d WHERE clid=%d AND pani1=%d", 0x0, 3003, 2224);
                prefsStore.executeSql(sql, false, false);
                sql = String.format("UPDATE PAN SET pani2=%d WHERE clid=%d AND pani1=%d", 0x0, 3003, 2225);
                prefsStore.executeSql(sql, false, false);
                sql = String.format("UPDATE PAN SET pani2=%d WHERE clid=%d AND pani1=%d", 0x0, 3003, 2226);
                prefsStore.executeSql(sql, false, false);
                sql = String.format("UPDATE PAN SET pani2=%d WHERE clid=%d AND pani1=%d", 0x0, 3003, 2227);
                prefsStore.executeSql(sql, false, false);
                sql = String.format("UPDATE PAN SET pani2=%d WHERE clid=%d AND pani1=%d", 0x0, 3003, 2228);
                prefsStore.executeSql(sql, false, false);
                sql = String.format("UPDATE PAN SET pani2=%d WHERE clid=%d AND pani1=%d", 0x0, 3003, 2229);
                prefsStore.executeSql(sql, false, false);
                sql = String.format("UPDATE PAN SET pani2=%d WHERE clid=%d AND pani1=%d", 0x0, 3003, 2230);
                prefsStore.executeSql(sql, false, false);
                sql = String.format("UPDATE PAN SET pani2=%d WHERE clid=%d AND pani1=%d", 0x0, 3003, 2231);
                prefsStore.executeSql(sql, false, false);
                sql = String.format("UPDATE PAN SET pani2=%d WHERE clid=%d AND pani1=%d", 0x0, 3003, 2232);
                prefsStore.executeSql(sql, false, false);
                sql = String.format("UPDATE PAN SET pani2=%d WHERE clid=%d AND pani1=%d", 0x0, 3003, 2233);
                prefsStore.executeSql(sql, false, false);
                break;
            }
        }
        prefsStore.closeDatabase();
    }

    private void loadInvoiceType() {
        // Reads the active presentation from PAI of PA row 2000 and derives clientId. Unlike the
        // queries in buildRows, this one runs outside any openDatabase/closeDatabase pair and
        // passes true, true. For example, a stored 2 gives invoiceType 2 and clientId 3002, while
        // 0 or 4 gives clientId 0, so colour reads and writes then target CLID 0.
        String invoiceSql = String.format("SELECT PAI FROM PA WHERE PAID = %d", 2000);
        invoiceType = prefsStore.queryInt(invoiceSql, true, true);
        clientId = 0;
        switch (invoiceType) {
            case 1: clientId = 3001; break;
            case 2: clientId = 3002; break;
            case 3: clientId = 3003; break;
            default: clientId = 0; break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getIntent();
        // loadInvoiceType must run before buildRows, which reads invoiceType for the section 4
        // title and clientId for the colour rows.
        loadInvoiceType();
        items = buildRows();

        // The adapter receives the items list itself, which reloadAll later clears and refills. It
        // is configured through setScreen, setSubMode and setValueMode before it is attached to
        // the RecyclerView.
        adapter = new RowAdapter(this, items, isPhoneLayout());
        adapter.setScreen(143, 0);
        adapter.setSubMode(3);
        adapter.setValueMode(1);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }
}
