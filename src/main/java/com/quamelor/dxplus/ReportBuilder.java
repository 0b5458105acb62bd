/*
 * Builds the lines and header values for a sales, receipts or VAT report covering one year and one
 * period, then passes them to RapReport.renderDocument. buildReport picks a header format and an
 * SQL month filter from the report type and period code. It then runs a detail query whose rows
 * become "@#@"-separated lines tagged LT or L1, and for sales and receipts it keeps a running
 * total. That total is the denominator for the optional grouped sections, which addRankedRows
 * fills from getQuery's SQL, giving the rounding gap to one row so the shares sum to 100%. Every
 * cursor query goes through the static DatabaseManager.database, so that connection must be open
 * while they run.
 */
package com.quamelor.dxplus;

import android.database.Cursor;

import com.quamelor.moteur.AppSettings;
import com.quamelor.moteur.DatabaseManager;
import com.quamelor.moteur.FileStorage;
import com.quamelor.moteur.ReportFormatter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

// Construction des rapports (RAP) alimentés par les écritures
public class ReportBuilder
{
    /**
     * The four collaborators are singletons fetched once when the builder is created and shared by
     * every method here. Raw cursors go through the static DatabaseManager.database rather than
     * through the database field.
     */
    FileStorage storage = FileStorage.getInstance();
    ReportFormatter formatter = ReportFormatter.getInstance();
    DatabaseManager database = DatabaseManager.getInstance();
    AppSettings settings = AppSettings.getInstance();

    // Génère le document RAP complet pour le type (0=ventes,1=encaissements,2=TVA) et la période
    public int buildReport(int reportType, String year, int periodCode, String docTitle, int showClientGroups, int showArticleGroups, boolean openDatabase)
    {
        // When openDatabase is false, the caller must already have opened the database, because
        // every query here goes through DatabaseManager.database. When it is true, the database is
        // opened here and closed before rendering.
        int paperFormat = settings.getPaperFormat();
        // Report type 0 is sales, 1 is receipts and 2 is VAT; any other value leaves the header
        // empty, the filter empty and the line list empty. Period codes 6012 to 6015 select the
        // four quarters, 6016 the whole year, and any other code is treated as a month number.
        if (openDatabase) database.openDatabase();

        // Devise pour l'affichage
        String currencySymbol = settings.getCurrency();
        // The euro sign is replaced by the text "EUR" before it goes into the header formats; any
        // other currency string passes through unchanged.
        if ("€".equals(currencySymbol)) currencySymbol = "EUR";

        // Lit la valeur entière du paramètre 2010
        String fontQuery = String.format("SELECT PAI FROM PA WHERE PAID = %d", 2010);
        // The integer is turned into its decimal text because the header attribute list holds only
        // strings; it ends up third in that list.
        String fontFamily = String.format("%d", database.queryInt(fontQuery, false, false));

        String periodTitle = "";
        String headerLabel = "";

        // The three blocks run one after another but at most one matches the type. Quarter and
        // whole-year formats take year then currency, while each default format takes the period
        // code first, so a month code of 3 is passed as the first format argument.
        if (reportType == 2) {
            switch (periodCode) {
                case 6012:
                    headerLabel = String.format(storage.getStringResource("RAP_tx1"), year, currencySymbol);
                    break;
                case 6013:
                    headerLabel = String.format(storage.getStringResource("RAP_tx2"), year, currencySymbol);
                    break;
                case 6014:
                    headerLabel = String.format(storage.getStringResource("RAP_tx3"), year, currencySymbol);
                    break;
                case 6015:
                    headerLabel = String.format(storage.getStringResource("RAP_tx4"), year, currencySymbol);
                    break;
                case 6016:
                    headerLabel = String.format(storage.getStringResource("RAP_txa"), year, currencySymbol);
                    break;
                default:
                    headerLabel = String.format(storage.getStringResource("RAP_txx"), periodCode, year, currencySymbol);
                    break;
            }
        }
        if (reportType == 0) {
            switch (periodCode) {
                case 6012:
                    headerLabel = String.format(storage.getStringResource("RAP_vt1"), year, currencySymbol);
                    break;
                case 6013:
                    headerLabel = String.format(storage.getStringResource("RAP_vt2"), year, currencySymbol);
                    break;
                case 6014:
                    headerLabel = String.format(storage.getStringResource("RAP_vt3"), year, currencySymbol);
                    break;
                case 6015:
                    headerLabel = String.format(storage.getStringResource("RAP_vt4"), year, currencySymbol);
                    break;
                case 6016:
                    headerLabel = String.format(storage.getStringResource("RAP_vta"), year, currencySymbol);
                    break;
                default:
                    headerLabel = String.format(storage.getStringResource("RAP_vtx"), periodCode, year, currencySymbol);
                    break;
            }
        }
        if (reportType == 1) {
            switch (periodCode) {
                case 6012:
                    headerLabel = String.format(storage.getStringResource("RAP_en1"), year, currencySymbol);
                    break;
                case 6013:
                    headerLabel = String.format(storage.getStringResource("RAP_en2"), year, currencySymbol);
                    break;
                case 6014:
                    headerLabel = String.format(storage.getStringResource("RAP_en3"), year, currencySymbol);
                    break;
                case 6015:
                    headerLabel = String.format(storage.getStringResource("RAP_en4"), year, currencySymbol);
                    break;
                case 6016:
                    headerLabel = String.format(storage.getStringResource("RAP_ena"), year, currencySymbol);
                    break;
                default:
                    headerLabel = String.format(storage.getStringResource("RAP_enx"), periodCode, year, currencySymbol);
                    break;
            }
        }

        periodTitle = headerLabel;
        ArrayList<String> lines = new ArrayList<String>();

        // Construit le filtre mensuel (EF pour ventes/TVA, RE pour encaissements)
        String monthCode = String.format("%02d", periodCode);
        // The doubled %% becomes a single % after String.format, giving strftime('%m',...) in the
        // SQL. The month code is zero-padded to match strftime's two digits: period 3 gives "03"
        // and the clause AND strftime('%m',EFDA)='03'.
        String timeFilter = "";
        // Sales and VAT filter on the invoice date EFDA and receipts on REDA, so each filter
        // string only fits queries that have that column in scope. Code 6016 leaves the filter
        // empty, so only the year condition applies.
        if ((reportType == 0) || (reportType == 2))  // pour RAP Vente ou RAP TVA
        {
            switch (periodCode) {
                case 6012:
                { timeFilter = String.format("AND (strftime('%%m',EFDA)='01' OR strftime('%%m',EFDA)='02' OR strftime('%%m',EFDA)='03') "); break; }
                case 6013:
                { timeFilter = String.format("AND (strftime('%%m',EFDA)='04' OR strftime('%%m',EFDA)='05' OR strftime('%%m',EFDA)='06') "); break; }
                case 6014:
                { timeFilter = String.format("AND (strftime('%%m',EFDA)='07' OR strftime('%%m',EFDA)='08' OR strftime('%%m',EFDA)='09') "); break; }
                case 6015:
                { timeFilter = String.format("AND (strftime('%%m',EFDA)='10' OR strftime('%%m',EFDA)='11' OR strftime('%%m',EFDA)='12') "); break; }
                case 6016:
                { timeFilter = ""; break; }
                default:
                { timeFilter = String.format("AND strftime('%%m',EFDA)='%s' ", monthCode); break; }
            }
        }
        if (reportType == 1) // RAP Encaissement
        {
            switch (periodCode) {
                case 6012:
                { timeFilter = String.format("AND (strftime('%%m',REDA)='01' OR strftime('%%m',REDA)='02' OR strftime('%%m',REDA)='03') "); break; }
                case 6013:
                { timeFilter = String.format("AND (strftime('%%m',REDA)='04' OR strftime('%%m',REDA)='05' OR strftime('%%m',REDA)='06') "); break; }
                case 6014:
                { timeFilter = String.format("AND (strftime('%%m',REDA)='07' OR strftime('%%m',REDA)='08' OR strftime('%%m',REDA)='09') "); break; }
                case 6015:
                { timeFilter = String.format("AND (strftime('%%m',REDA)='10' OR strftime('%%m',REDA)='11' OR strftime('%%m',REDA)='12') "); break; }
                case 6016:
                { timeFilter = ""; break; }
                default:
                { timeFilter = String.format("AND strftime('%%m',REDA)='%s' ", monthCode); break; }
            }
        }

        // The filter starts with AND and ends with a space, so every query splices it directly
        // after its year condition and before GROUP BY or ORDER BY.
        String monthlyFilter = timeFilter;

        // RAP TVA : détail par code TVA (EFTXT1/2/3)
        if (reportType == 2)
        {
            // Récupère les libellés TVA depuis PA
            String vatLabelQuery1 = String.format("SELECT PAT FROM PA WHERE PAID = %d", 1021);
            // Parameters 1021, 1022 and 1023 each give a text (PAT) and an integer (PAI). The
            // integer is shown through formatQuantity and is also compared with each group's rate
            // key further down, so a group gets a named label only when its key equals one of
            // these integers exactly.
            String vatLabel1 = database.queryString(vatLabelQuery1, false, false);
            String vatCodeQuery1 = String.format("SELECT PAI FROM PA WHERE PAID = %d", 1021);
            int vatCode1 = database.queryInt(vatCodeQuery1, false, false);
            String vatTaxLabel1 = String.format("%s%% %s", formatter.formatQuantity(vatCode1, false), vatLabel1);

            String vatLabelQuery2 = String.format("SELECT PAT FROM PA WHERE PAID = %d", 1022);
            String vatLabel2 = database.queryString(vatLabelQuery2, false, false);
            String vatCodeQuery2 = String.format("SELECT PAI FROM PA WHERE PAID = %d", 1022);
            int vatCode2 = database.queryInt(vatCodeQuery2, false, false);
            String vatTaxLabel2 = String.format("%s%% %s", formatter.formatQuantity(vatCode2, false), vatLabel2);

            String vatLabelQuery3 = String.format("SELECT PAT FROM PA WHERE PAID = %d", 1023);
            String vatLabel3 = database.queryString(vatLabelQuery3, false, false);
            String vatCodeQuery3 = String.format("SELECT PAI FROM PA WHERE PAID = %d", 1023);
            int vatCode3 = database.queryInt(vatCodeQuery3, false, false);
            String vatTaxLabel3 = String.format("%s%% %s", formatter.formatQuantity(vatCode3, false), vatLabel3);

            // Requête EF pour agréger les montants par code TVA
            String efQuery = String.format("SELECT EFTYP, EFTXT1PO, EFTXT1BA, EFTXT1MT, EFTXT2PO, EFTXT2BA, EFTXT2MT, EFTXT3PO, EFTXT3BA, EFTXT3MT, EFEFTXT0BA FROM EF WHERE EFARC=0 AND EFTYP <>3 AND EFTOP>0 AND strftime('%%Y',EFDA)='%s' %s ORDER BY EFDA ASC", year, monthlyFilter);
            // The EF rows use the same EFARC, EFTYP and EFTOP conditions as the sales queries, so
            // the VAT report covers the same invoices as the sales report for the period.
            ArrayList<LabelValue> vatGroups = new ArrayList<LabelValue>();
            storage.logDebug("%s", efQuery);
            Cursor cursor = DatabaseManager.database.rawQuery(efQuery, null);
            if ((cursor != null) && (cursor.getCount() > 0))
            {
                cursor.moveToFirst();
                do {
                    // Columns are read by position, so these indexes must follow the SELECT list;
                    // index 10 is EFEFTXT0BA, the untaxed base.
                    int type = database.getIntOrZero(cursor, 0);
                    int tva1po = database.getIntOrZero(cursor, 1);
                    int tva1base = database.getIntOrZero(cursor, 2);
                    int tva1mt = database.getIntOrZero(cursor, 3);
                    int tva2po = database.getIntOrZero(cursor, 4);
                    int tva2base = database.getIntOrZero(cursor, 5);
                    int tva2mt = database.getIntOrZero(cursor, 6);
                    int tva3po = database.getIntOrZero(cursor, 7);
                    int tva3base = database.getIntOrZero(cursor, 8);
                    int tva3mt = database.getIntOrZero(cursor, 9);
                    int efntxt0 = database.getIntOrZero(cursor, 10);

                    // HT (base non taxée)
                    if (efntxt0 > 0)
                    {
                        // The untaxed base is filed under rate key 0 with a tax of 0, so it forms
                        // its own group. A base of zero or below is skipped for every slot,
                        // including the three taxed ones.
                        accumulate(vatGroups, 0, efntxt0, 0, type);
                    }
                    // TVA code 1
                    if (tva1base > 0)
                    {
                        // Each slot is merged under its own rate key, so slots with the same rate
                        // on different invoices form one group. Example: rate 2000 with base 10000
                        // and tax 2000 on one invoice, and rate 2000 with base 5000 and tax 1000
                        // on another, give one group of 15000 and 3000.
                        accumulate(vatGroups, tva1po, tva1base, tva1mt, type);
                    }
                    // TVA code 2
                    if (tva2base > 0)
                    {
                        accumulate(vatGroups, tva2po, tva2base, tva2mt, type);
                    }
                    // TVA code 3
                    if (tva3base > 0)
                    {
                        accumulate(vatGroups, tva3po, tva3base, tva3mt, type);
                    }
                } while (cursor.moveToNext());
            }
            // Closing after the if block also covers a cursor that came back with no rows.
            if (cursor != null) cursor.close();
            // Formate les groupes de taux de TVA en lignes
            int totalCount = 0;
            // totalCount and totalAmount only take groups with a positive rate key, so the untaxed
            // group is printed but never adds to the VAT total.
            int totalAmount = 0;
            if (vatGroups.size() > 0)
            {
                for (int i = 0; i < vatGroups.size(); i++)
                {
                    LabelValue vatRow = vatGroups.get(i);
                    String percentLabel = String.format("%s%%", formatter.formatQuantity(vatRow.getPercent(), false));
                    String amountStr = formatter.formatCurrency(vatRow.getAmount(), false);
                    String valueStr = formatter.formatCurrency(vatRow.getValue(), false);
                    String vatTaxText = percentLabel;
                    // The three checks have no else, so if two parameters hold the same integer
                    // the later one's label wins.
                    if (vatRow.getPercent() > 0)
                    {
                        if (vatRow.getPercent() == vatCode1)
                        {
                            vatTaxText = vatTaxLabel1;
                        }
                        if (vatRow.getPercent() == vatCode2)
                        {
                            vatTaxText = vatTaxLabel2;
                        }
                        if (vatRow.getPercent() == vatCode3)
                        {
                            vatTaxText = vatTaxLabel3;
                        }
                        totalCount = totalCount + 1;
                        totalAmount = totalAmount + vatRow.getValue();
                    }
                    // VAT lines carry the tag LT, a blank second field, the rate text, the summed
                    // base and the summed tax, in that order.
                    String ligne = String.format("%s@#@%s@#@%s@#@%s@#@%s", "LT", " ", vatTaxText, amountStr, valueStr);
                    storage.logDebug("%s", ligne);
                    lines.add(ligne);
                }
                // Ligne total TVA si plusieurs taux
                if (totalCount > 1)
                {
                    // The total line is written only when two or more taxed groups exist; with a
                    // single taxed rate, that rate's own line already holds the same sum.
                    String ligne = String.format("%s@#@%s@#@%s@#@%s@#@%s", "LT", "", "", "Total", formatter.formatCurrency(totalAmount, false));
                    storage.logDebug("%s", ligne);
                    lines.add(ligne);
                }
            }
        }

        // Libellé du total selon le mode (encaissé ou facturé)
        String totalLabelQuery = String.format("SELECT PAT FROM PA WHERE PAID = %d", 1001);
        // Both texts are always read; only the choice between them depends on the regime setting.
        String totalLabelChecked = database.queryString(totalLabelQuery, false, false);
        String totalLabelQuery2 = String.format("SELECT PAT FROM PA WHERE PAID = %d", 1002);
        String totalLabelNotChecked = database.queryString(totalLabelQuery2, false, false);
        String totalLabel = totalLabelChecked;
        // Tax regime 1 selects the text of parameter 1001. Any other regime selects 1002.
        if (settings.getTaxRegime() != 1) {
            totalLabel = totalLabelNotChecked;
        }

        // totalAmt stays 0 for the VAT report because neither detail block runs for type 2. For
        // sales and receipts it must be complete before any grouped section, since each section
        // divides by it.
        int totalAmt = 0;

        // RAP Vente : détail par facture
        if (reportType == 0)
        {
            // Rows are ordered by date, so the detail lines come out in chronological order. The
            // LEFT JOIN keeps invoices with no matching client row, with null client columns.
            String efQuery = String.format("SELECT EFTYP, EFMTHNET, EFDA, EFNUM, EFPRFIX, CL.CLPP, CL.CLSO,(CL.CLNO || ' ' || CL.CLPRE) AS CLNOPRE, EFTIT FROM EF LEFT JOIN CL ON(CL.CLID=EF.CLID) WHERE EFARC=0 AND EFTYP <>3 AND EFTOP>0 AND strftime('%%Y',EFDA)='%s' %s ORDER BY EFDA ASC", year, monthlyFilter);

            storage.logDebug("%s", efQuery);
            Cursor cursor = DatabaseManager.database.rawQuery(efQuery, null);
            if ((cursor != null) && (cursor.getCount() > 0))
            {
                cursor.moveToFirst();
                do {
                    int type = database.getIntOrZero(cursor, 0);
                    // A credit note (type 2) is subtracted, so invoices of 10000 and 8000 plus a
                    // credit note of 3000 give a totalAmt of 15000.
                    int value = database.getIntOrZero(cursor, 1);
                    // Les avoirs (type 2) sont soustraits du total
                    if (type == 2)
                        value = -1 * value;
                    totalAmt += value;
                    String fmtValue = formatter.formatCurrency(value, false);
                    // Column 2 holds a date text that parseDate converts before formatDateLong
                    // renders it.
                    String fmtDate = storage.formatDateLong(database.parseDate(database.getStringOrEmpty(cursor, 2)));

                    int efNum = database.getIntOrZero(cursor, 3);
                    // The reference is the prefix text followed directly by the number: prefix "F"
                    // and number 42 give "F42".
                    String efNumPrx = String.format("%s%d", database.getStringOrEmpty(cursor, 4), efNum);
                    String clName = formatter.invoiceClientName(database.getIntOrZero(cursor, 5), database.getStringOrEmpty(cursor, 6), database.getStringOrEmpty(cursor, 7));
                    String efTitle = database.getStringOrEmpty(cursor, 8);
                    // L1 lines hold date, reference, client name, title and signed amount, in that
                    // order.
                    String ligne = String.format("L1@#@%s@#@%s@#@%s@#@%s@#@%s", fmtDate, efNumPrx, clName, efTitle, fmtValue);
                    lines.add(ligne);
                } while (cursor.moveToNext());
            }
            if (cursor != null) cursor.close();
        }

        // RAP Vente : section Professionnels / Particuliers
        if ((reportType == 0) && (showClientGroups > 0))
        {
            // Grouping is on CLPP: value 0 gets the MC_profs text and any other value the MC_parts
            // text. Credit notes are negated inside SUM, as in the detail loop, so group amounts
            // carry the same signs as totalAmt.
            String query = String.format("SELECT (CASE WHEN CL.CLPP=0 THEN \"%s\" ELSE \"%s\" END) AS LIB, SUM(CASE WHEN EFTYP=2 THEN -1*EFMTHNET ELSE EFMTHNET END) AS MT, count (*)  FROM EF LEFT JOIN CL ON(CL.CLID=EF.CLID) WHERE EFARC=0 AND EFTYP <>3  AND EFTOP>0 AND strftime('%%Y',EFDA)='%s' %s GROUP BY CL.CLPP ORDER BY LIB", storage.getStringResource("MC_profs"), storage.getStringResource("MC_parts"), year, monthlyFilter);
            addRankedRows(lines, query, totalAmt, "L2");
        }
        // RAP Vente : section Top clients par enseigne (fcl)
        if ((reportType == 0) && (showClientGroups > 0)) {
            // getQuery leaves two %s placeholders, filled here with the year and the period
            // filter; section tags L2 to L7 follow the order of the calls.
            addRankedRows(lines, String.format(getQuery(6021, 0), year, monthlyFilter), totalAmt, "L3");
        }
        // RAP Vente : section Top clients par nom
        if ((reportType == 0) && (showClientGroups > 0)) {
            addRankedRows(lines, String.format(getQuery(6020, 0), year, monthlyFilter), totalAmt, "L4");
        }
        // RAP Vente : section Produits / Prestations
        if ((reportType == 0) && (showArticleGroups > 0))
        {
            // Article amounts are rebuilt from detail lines as DFQT*DFPU*(100-DFRE/100)/10000:
            // DFQT 200, DFPU 1500 and DFRE 1000 give 200*1500*90/10000 = 2700. Grouping is on
            // ARIN, with value 0 labelled ARTI_prod.
            String query = String.format("SELECT (CASE WHEN AR.ARIN=0 THEN \"%s\" ELSE \"%s\" END) AS LIB, SUM(CASE WHEN EF.EFTYP=2 THEN -1*(DF.DFQT*DF.DFPU*(100-(DF.DFRE/100.00))/10000) ELSE 1*(DF.DFQT*DF.DFPU*(100-(DF.DFRE/100.00))/10000) END) AS MT,count (*) FROM EF LEFT JOIN DF ON(DF.EFID=EF.EFID) LEFT JOIN AR ON(AR.ARID=DF.ARID)  WHERE EFARC=0 AND EFTYP <>3  AND EFTOP>0 AND strftime('%%Y',EFDA)='%s' %s GROUP BY AR.ARIN ORDER BY LIB", storage.getStringResource("ARTI_prod"), storage.getStringResource("ARTI_presta"), year, monthlyFilter);
            addRankedRows(lines, query, totalAmt, "L5");
        }
        // RAP Vente : section Top articles par regroupement (far)
        if ((reportType == 0) && (showArticleGroups > 0)) {
            addRankedRows(lines, String.format(getQuery(6023, 0), year, monthlyFilter), totalAmt, "L6");
        }
        // RAP Vente : section Top articles par nom
        if ((reportType == 0) && (showArticleGroups > 0)) {
            addRankedRows(lines, String.format(getQuery(6022, 0), year, monthlyFilter), totalAmt, "L7");
        }
        // RAP Encaissement : détail par encaissement
        if (reportType == 1)
        {
            // RF supplies only the invoice number and prefix for each line. A receipt with several
            // RF rows yields one line per row.
            String reQuery = String.format("SELECT RE.REMTH, RE.REDA, EF.EFNUM, EF.EFPRFIX, CL.CLPP, CL.CLSO,(CL.CLNO || ' ' || CL.CLPRE) AS CLNOPRE FROM RE LEFT JOIN RF ON(RF.REID=RE.REID) LEFT JOIN EF ON(EF.EFID=RF.EFID) LEFT JOIN CL ON(CL.CLID=RE.CLID) WHERE strftime('%%Y',REDA)='%s' %s ORDER BY REDA ASC", year, monthlyFilter);
            Cursor cursor = DatabaseManager.database.rawQuery(reQuery, null);
            if ((cursor != null) && (cursor.getCount() > 0))
            {
                cursor.moveToFirst();
                do {
                    int value = database.getIntOrZero(cursor, 0);
                    // Receipt amounts are summed as stored, with no sign change.
                    totalAmt += value;
                    String fmtValue = formatter.formatCurrency(value, false);
                    String fmtDate = storage.formatDateLong(database.parseDate(database.getStringOrEmpty(cursor, 1)));

                    int efNum = database.getIntOrZero(cursor, 2);
                    String efNumPrx = String.format("%s%d", database.getStringOrEmpty(cursor, 3), efNum);
                    String clName = formatter.invoiceClientName(database.getIntOrZero(cursor, 4), database.getStringOrEmpty(cursor, 5), database.getStringOrEmpty(cursor, 6));
                    // Receipt lines reuse the L1 tag with an empty title so they keep the
                    // five-field layout of sales lines.
                    String ligne = String.format("L1@#@%s@#@%s@#@%s@#@%s@#@%s", fmtDate, efNumPrx, clName, "", fmtValue);
                    lines.add(ligne);
                } while (cursor.moveToNext());
            }
            if (cursor != null) cursor.close();
        }
        // RAP Encaissement : section Professionnels / Particuliers
        if ((reportType == 1) && (showClientGroups > 0))
        {
            String query = String.format("SELECT (CASE WHEN CL.CLPP=0 THEN \"%s\" ELSE \"%s\" END) AS LIB, SUM(REMTH) AS MT, count (*)  FROM RE LEFT JOIN CL ON(CL.CLID=RE.CLID) WHERE strftime('%%Y',REDA)='%s' %s GROUP BY CL.CLPP ORDER BY LIB", storage.getStringResource("MC_profs"), storage.getStringResource("MC_parts"), year, monthlyFilter);
            addRankedRows(lines, query, totalAmt, "L2");
        }
        // RAP Encaissement : section Top clients par enseigne (fcl)
        if ((reportType == 1) && (showClientGroups > 0)) {
            addRankedRows(lines, String.format(getQuery(6021, 1), year, monthlyFilter), totalAmt, "L3");
        }
        // RAP Encaissement : section Top clients par nom
        if ((reportType == 1) && (showClientGroups > 0)) {
            addRankedRows(lines, String.format(getQuery(6020, 1), year, monthlyFilter), totalAmt, "L4");
        }

        // Montant total final
        String totalAmtStr = String.format("%s", formatter.formatCurrency(totalAmt, false));

        // The date printed is the device's current time at generation, not a value read from the
        // tables.
        Date currentDate = Calendar.getInstance().getTime();
        String fmtCurrentDate = storage.formatDateLong(currentDate);

        String clientGroupsFlag = String.format("%d", showClientGroups);
        String articleGroupsFlag = String.format("%d", showArticleGroups);
        // The two group flags are the caller's integers as given, so a value of 2 is passed as
        // "2", while the VAT flag is only ever "0" or "1".
        String taxFlag = String.format("%d", (reportType == 2 ? 1 : 0));

        // Construit les données d'en-tête pour le rendu du document
        ArrayList<String> attributes = new ArrayList<String>();
        // Nine strings in fixed positions: total label, period title, the parameter 2010 value,
        // the formatted total, today's date, the two group flags, the VAT flag and an empty
        // string. Reordering these adds changes what renderDocument finds at each index.
        attributes.add(totalLabel);
        attributes.add(periodTitle);
        attributes.add(fontFamily);
        attributes.add(totalAmtStr);
        attributes.add(fmtCurrentDate);
        attributes.add(clientGroupsFlag);
        attributes.add(articleGroupsFlag);
        attributes.add(taxFlag);
        attributes.add("");

        // Ferme la connexion si elle avait été ouverte ici
        if (openDatabase)
        {
            database.closeDatabase();
        }
        storage.logDebug("SQL", "fin génération RAP");

        // Type, year and period go to renderDocument unchanged, and buildReport returns its int
        // result as is.
        return new RapReport().renderDocument(1, docTitle, lines, attributes, paperFormat, reportType, year, periodCode);
    }

    // Ajoute une section en pourcentages, sur l'année entière, dans sa propre connexion
    public void addSection(ArrayList<String> lines, int reportType, int reportPart, String year)
    {
        // This method opens and closes the database itself on each call. It passes an empty
        // filter, so the section always covers the whole year. Its arguments come in the order
        // (type, part), while getQuery takes (part, type).
        String query;
        database.openDatabase();
        query = String.format(getQuery(reportPart, reportType), year, "");
        addPercentRows(lines, query);

        database.closeDatabase();
    }


    // Construit la requête SQL pour les sections RAP par client/enseigne ou par article/groupe
    public String getQuery(int reportPart, int reportType)
    {
        // Returns the empty string for any other part or type, including parts 6022 and 6023 with
        // type 1.
        String query = "";

        if (reportType == 0)  // Sections ventes
        {
            switch (reportPart)
            {
                // Each template keeps %% so that after the caller's String.format it reads
                // strftime('%Y',...), and its two %s take the year and then the period filter.
                // Individuals (CLPP 1) are named by surname and first initial, others by CLSO. MT
                // DESC puts the largest client first.
                case 6020:
                { query = "SELECT SUBSTR((CASE WHEN CL.CLPP=1 THEN (CL.CLNO || ' ' || SUBSTR(CL.CLPRE,1,1) || '.') ELSE CL.CLSO END),0,15), SUM(CASE WHEN EFTYP=2 THEN -1*EFMTHNET ELSE EFMTHNET END) AS MT, count (*) FROM EF LEFT JOIN CL ON(CL.CLID=EF.CLID) WHERE EFARC=0 AND EFTYP <>3  AND EFTOP>0 AND strftime('%%Y',EFDA)='%s' %s GROUP BY CL.CLID ORDER BY MT DESC"; break; }
                case 6021:
                { query = "SELECT SUBSTR(FCL.FCLLI,0,15) AS LIB, SUM(CASE WHEN EFTYP=2 THEN -1*EFMTHNET ELSE EFMTHNET END) AS MT, count (*)  FROM EF LEFT JOIN CL ON(CL.CLID=EF.CLID) LEFT JOIN FCL ON (CL.FCLID=FCL.FCLID) WHERE EFARC=0 AND EFTYP <>3  AND EFTOP>0 AND strftime('%%Y',EFDA)='%s' %s GROUP BY CL.FCLID ORDER BY MT DESC"; break; }
                case 6022:
                { query = "SELECT SUBSTR(AR.ARRE,0,15) AS LIB, SUM(CASE WHEN EF.EFTYP=2 THEN -1*(DF.DFQT*DF.DFPU*(100-(DF.DFRE/100.00))/10000) ELSE 1*(DF.DFQT*DF.DFPU*(100-(DF.DFRE/100.00))/10000) END) AS MT,count (*) FROM EF LEFT JOIN DF ON(DF.EFID=EF.EFID) LEFT JOIN AR ON(AR.ARID=DF.ARID) WHERE EFARC=0 AND EFTYP <>3  AND EFTOP>0 AND strftime('%%Y',EFDA)='%s' %s GROUP BY DF.ARID ORDER BY MT DESC"; break; }
                // Same article amount formula as the ARIN section, grouped by article family
                // through FAR instead of by single article.
                case 6023:
                { query = "SELECT SUBSTR(FAR.FARLI,0,15) AS LIB, SUM(CASE WHEN EF.EFTYP=2 THEN -1*(DF.DFQT*DF.DFPU*(100-(DF.DFRE/100.00))/10000) ELSE 1*(DF.DFQT*DF.DFPU*(100-(DF.DFRE/100.00))/10000) END) AS MT,count (*)  FROM EF LEFT JOIN DF ON(DF.EFID=EF.EFID) LEFT JOIN AR ON(AR.ARID=DF.ARID) LEFT JOIN FAR ON (AR.FARID=FAR.FARID) WHERE EFARC=0 AND EFTYP <>3  AND EFTOP>0 AND strftime('%%Y',EFDA)='%s' %s GROUP BY AR.FARID ORDER BY MT DESC"; break; }
            }
        }
        if (reportType == 1) // Sections encaissements
        {
            switch (reportPart)
            {
                // The receipt versions sum REMTH without any sign handling and group by client or
                // client family in the same way.
                case 6020:
                { query = "SELECT SUBSTR((CASE WHEN CL.CLPP=1 THEN (CL.CLNO || ' ' || SUBSTR(CL.CLPRE,1,1) || '.') ELSE CL.CLSO END),0,15), SUM(REMTH) AS MT, count (*) FROM RE LEFT JOIN CL ON(CL.CLID=RE.CLID) WHERE strftime('%%Y',REDA)='%s' %s GROUP BY CL.CLID ORDER BY MT DESC"; break; }
                case 6021:
                { query = "SELECT SUBSTR(FCL.FCLLI,0,15) AS LIB, SUM(REMTH) AS MT, count (*)  FROM RE LEFT JOIN CL ON(CL.CLID=RE.CLID) LEFT JOIN FCL ON (CL.FCLID=FCL.FCLID) WHERE strftime('%%Y',REDA)='%s' %s GROUP BY CL.FCLID ORDER BY MT DESC"; break; }
            }
        }
        return query;
    }


    // Exécute une requête de regroupement et ajoute les résultats avec pourcentage corrigé à 100%
    public void addRankedRows(ArrayList<String> lines, String query, int totalAmount, String rowType)
    {
        // Shares are kept in hundredths of a percent, so 100% is 10000. Rows are read as label,
        // summed amount and count from columns 0 to 2.
        int sumValue;
        int maxValue;
        int maxIndex;

        ArrayList<LabelValue> rows = new ArrayList<LabelValue>();

        storage.logDebug("%s", query);
        Cursor cursor = DatabaseManager.database.rawQuery(query, null);
        if ((cursor != null) && (cursor.getCount() > 0))
        {
            cursor.moveToFirst();
            sumValue = 0;
            maxValue = 0;
            maxIndex = 0;
            int idx = 0;
            do {
                String label = database.getStringOrEmpty(cursor, 0);
                int value = database.getIntOrZero(cursor, 1);
                int count = database.getIntOrZero(cursor, 2);
                // Truncation loses fractions: three rows of 100 against a total of 300 each give
                // 100*100/300*100 = 3333.33, cast to 3333, so the shares sum to 9999.
                int percent = (int) (value * 100.0F / totalAmount * 100.0F);
                // The comparison is strict, so among equal shares the first row keeps the rounding
                // gap. If every share is zero or negative, maxIndex stays 0 and the first row
                // receives it.
                if (percent > maxValue)
                {
                    maxValue = percent;
                    maxIndex = idx;
                }
                sumValue += percent;
                LabelValue item = new LabelValue(value, percent, label, count);
                rows.add(item);
                idx++;

            } while (cursor.moveToNext());
        }
        else
        {
            sumValue = 0;
            // Pas de données
            maxValue = 0;
            maxIndex = 0;
        }
        if (cursor != null) cursor.close();

        // Compense l'écart si le total ne fait pas 100% (arrondis)
        int diff = 10000 - sumValue;

        // diff is 10000 minus the summed shares; in the example it is 1, and the first row becomes
        // 3334. diff is whatever separates the sum from 10000, so if the rows do not add up to
        // totalAmount the whole gap still goes to that one row. With no rows nothing is written.
        if (rows.size() > 0)
        {
            int k = 0;
            for (int i = 0; i < rows.size(); i++)
            {
                LabelValue objLabelValue = rows.get(i);
                int percent = objLabelValue.getPercent();
                if (k == maxIndex)
                {
                    storage.logDebug("SQL", String.format("trouvé diff %d",diff));
                    percent = percent + diff; // l'écart d'arrondi va sur la plus grande part
                }
                String amount = formatter.formatCurrency(objLabelValue.getAmount(), false);
                String percentStr = formatter.formatCurrency(percent, false);
                // Through LabelValue, getAmount holds the summed amount and getValue the row
                // count, so each line is tag, count, label, amount and share.
                String ligne = String.format("%s@#@%s@#@%s@#@%s@#@%s", rowType, String.format("%d", objLabelValue.getValue()), objLabelValue.getLabel(), amount, percentStr);
                lines.add(ligne);
                k++;
            }
        }
        storage.logDebug("SQL", String.format("somme pourcents %d",sumValue));
        storage.logDebug("SQL", String.format("value max  %d",maxValue));
        storage.logDebug("SQL", String.format("object max  %d",maxIndex));
    }


    // Ajoute les lignes de pourcentage avec libellé
    public void addPercentRows(ArrayList<String> lines, String query)
    {
        // Column 0 is the label and column 1 an integer divided by 100, so 1234 becomes 12.34.
        // DecimalFormat with "0.00" uses the default locale's separator. Lines have only two
        // fields, share then label, unlike the five-field ranked rows.
        int value;
        float percent;

        storage.logDebug("%s", query);
        Cursor cursor = DatabaseManager.database.rawQuery(query, null);
        if ((cursor != null) && (cursor.getCount() > 0))
        {
            cursor.moveToFirst();
            do {
                String label = database.getStringOrEmpty(cursor, 0);
                value = database.getIntOrZero(cursor, 1);
                percent = (float) value / 100;
                DecimalFormat df = new DecimalFormat("0.00");
                String fmtpercent = df.format(percent);
                String ligne = String.format("%s@#@%s", fmtpercent, label);
                lines.add(ligne);
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
    }

    // Accumule un montant dans le groupe correspondant à une clé, en créant le groupe si absent
    public void accumulate(ArrayList<LabelValue> vatGroups, int taxRateCode, int htAmount, int taxAmount, int entryType)
    {
        // Credit notes (type 2) are negated before merging, so an invoice with base 10000 and tax
        // 2000 plus a credit note of 3000 and 600 at the same rate leave 7000 and 1400.
        if (entryType == 2) {
            htAmount = -1 * htAmount;
            taxAmount = -1 * taxAmount;
        }
        boolean found = false;
        // The loop does not stop at a match. A group is created only when no key matches, though,
        // so each key occurs once and at most one group is updated per call.
        if (vatGroups.size() > 0)
        {
            for (int i = 0; i < vatGroups.size(); i++)
            {
                LabelValue objLabelValue = vatGroups.get(i);
                if (objLabelValue.getPercent() == taxRateCode)
                {
                    objLabelValue.setAmount(objLabelValue.getAmount() + htAmount);
                    objLabelValue.setValue(objLabelValue.getValue() + taxAmount);
                    found = true;
                }
            }
        }
        if (found == false)
        {
            // The amount excluding tax goes in the amount, the rate in the second argument and the
            // tax in the last. The VAT loop reads them back with getAmount, getPercent and getValue.
            LabelValue objLabelValue = new LabelValue(htAmount, taxRateCode, "", taxAmount);
            vatGroups.add(objLabelValue);
        }
    }


}
