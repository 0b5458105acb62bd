/*
 * Assembles the data for one PDF document from stored parameters and string resources, then hands
 * it to InvoicePrinter.renderTemplatePages. buildCv opens the database, reads numeric and text
 * settings from table PA by id, and builds a multi-line header text from table PAN rows whose CLID
 * is 3000. It then reads zone values from PAN for the key chosen by the layout model. It packs
 * everything into three positional lists: info values, table rows and totals. The database is
 * closed before the printer is called, so every query must run before that point.
 */
package com.quamelor.dxconf;

import android.database.Cursor;

import com.quamelor.invoice.InvoicePrinter;
import com.quamelor.moteur.AppSettings;
import com.quamelor.moteur.DatabaseManager;
import com.quamelor.moteur.FileStorage;
import com.quamelor.moteur.ReportFormatter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Holds the shared database, settings and storage objects that buildCv relies on; all three are
 * set once in the constructor and are not reassigned afterwards.
 */
public class CvBuilder {
    // ***************************************************************************
    //  ATTRIBUITS
    // ***************************************************************************
    DatabaseManager database;
    // attributs de travail
    AppSettings settings;
    // tiroir à chaînes
    FileStorage storage;
    // ***************************************************************************
    //  CONSTRUCTEURS INTERNE
    // ***************************************************************************
    public CvBuilder() {
        // Each field takes the object returned by its class's getInstance, so every CvBuilder
        // works with whatever those calls return rather than creating its own.
        this.storage = FileStorage.getInstance();
        // instance du formateur (résultat non conservé)
        ReportFormatter.getInstance();
        this.database = DatabaseManager.getInstance();
        this.settings = AppSettings.getInstance();
    }
    // ***************************************************************************
    //  METHODE D'HMI
    // ***************************************************************************
    public void buildCv(int fileType) {
        // wLine receives only the table header row, while strg is rewritten in each switch case to
        // hold the PA lookup query for that case.
        String wLine;
        String strg;
        // The debug messages at the start, middle, mid-2 and end let the log show how far
        // generation got.
        this.storage.logDebug("SQL", "debut génération CV");
        // -----> initialisation
        // préférence d'impression
        int wPrefer = this.settings.getPaperFormat();
        // ouverture base données
        this.database.openDatabase();
        // choix de représentation lignes (PAI=2000)
        String wSQL = String.format("SELECT PAI FROM PA WHERE PAID = %d", 2000);
        // Parameters are fetched one at a time by PAID. PAI holds the integer values and PAT the
        // text values, so each lookup uses queryInt or queryString to match its column.
        int wLayoutModel = this.database.queryInt(wSQL, false, false);
        // nombre max. de lignes (PAI=2010)
        wSQL = String.format("SELECT PAI FROM PA WHERE PAID = %d", 2010);
        int wMaxLines = this.database.queryInt(wSQL, false, false);
        // format d'adresse (PAI=2019)
        wSQL = String.format("SELECT PAI FROM PA WHERE PAID = %d", 2019);
        int wAddrFormat = this.database.queryInt(wSQL, false, false);
        // nom de l'export principal (PAT = 2115)
        wSQL = String.format("SELECT PAT FROM PA WHERE PAID = %d", 2115);
        // The export name and extension fill the last two slots of the info list.
        String wExportFile = this.database.queryString(wSQL, false, false);
        // extension de l'export principal (PAT = 2116)
        wSQL = String.format("SELECT PAT FROM PA WHERE PAID = %d", 2116);
        String wFileExt = this.database.queryString(wSQL, false, false);
        // nombre de décimale sur les prix (PAI=1212)
        wSQL = String.format("SELECT PAI FROM PA WHERE PAID = %d", 1212);
        int wPriceDecimals = this.database.queryInt(wSQL, false, false);
        // The decimal count goes into the list as text, so a stored 2 becomes "2".
        String wPriceFmt = String.format("%d", wPriceDecimals);
        // -----> initialisation package pour PDFGeneration
        // titre de la page
        String wTitle = this.storage.getStringResource("FAKE_tit");
        // The resource pattern is filled with an empty string and the integer 77, in that order,
        // so its format specifiers must accept those two arguments.
        String wAC_NORM = String.format(this.storage.getStringResource("FCommuns.AC_norm"), "", 77);
        // nom client
        String wCr = String.format("%s", this.storage.getStringResource("FAKE_name"));
        // adresse client
        if (wAddrFormat == 1) {
            // etats US
            wSQL = String.format("%s\n%s %s", this.storage.getStringResource("FAKE_adr"), this.storage.getStringResource("FAKE_cp"), this.storage.getStringResource("FAKE_vil"));
        } else {
            // Europe
            wSQL = String.format("%s\n%s %s", this.storage.getStringResource("FAKE_adr"), this.storage.getStringResource("FAKE_vil"), this.storage.getStringResource("FAKE_cp"));
        }
        // With wAddrFormat 1 the second address line is postal code then city, for example "75001
        // Paris"; any other value puts the city first, giving "Paris 75001".
        String wAdr = wSQL;
        // nom client facturation
        String wCrFac = String.format("%s", this.storage.getStringResource("FAKE_namefac"));
        // adresse client facturation
        if (wAddrFormat == 1) {
            // etats US
            wSQL = String.format("%s\n%s %s", this.storage.getStringResource("FAKE_adrfac"), this.storage.getStringResource("FAKE_cpfac"), this.storage.getStringResource("FAKE_vilfac"));
        } else {
            // Europe
            wSQL = String.format("%s\n%s %s", this.storage.getStringResource("FAKE_adrfac"), this.storage.getStringResource("FAKE_vilfac"), this.storage.getStringResource("FAKE_cpfac"));
        }
        // The billing address follows the same order rule as the main address, with its own
        // resource keys.
        String wAdrFac = wSQL;
        // dates
        Date wNow = Calendar.getInstance().getTime();
        String wDat6 = this.storage.formatDateShort(wNow);
        String wDatLong = this.storage.formatDateShort(wNow);
        // conditions paiement
        String wCondPaiNum = String.format("%d", 1);
        // conditions paiement (PAT = 2006)
        wSQL = String.format("SELECT PAT FROM PA WHERE PAID = %d", 2006);
        // The payment condition text goes into the info list, while wCondPaiNum is always "1".
        String wCondPai = this.database.queryString(wSQL, false, false);
        this.storage.logDebug("SQL", "milieu génération CV");
        // -----> boucle destinataires
        // LECTURE CURSEUR SQL PAN (CLID = 3000)
        String wExport = "";
        // Joining PA on PAN.PANI1 = PA.PAID makes column 3 the PA text for each row. Sorting by
        // PANI2 sets the order in which lines appear in the header text.
        wSQL = String.format("SELECT PAN.PANID,PAN.PANI1,PAN.PANI2,PA.PAT FROM PAN LEFT JOIN PA ON (PAN.PANI1=PA.PAID) WHERE PAN.CLID=%d ORDER BY PAN.PANI2 ASC", 3000);
        Cursor c = DatabaseManager.database.rawQuery(wSQL, null);
        // A null or empty cursor skips the loop and leaves wExport as "". moveToFirst is needed
        // because the do-while reads a row before its first moveToNext.
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            do {
                // -----> lecture générale
                int panId = this.database.getIntOrZero(c, 1);
                // The PANI1 value selects the line. For example, a row with PANI1 1013 looks up PA
                // row 1008 and yields "<PRMENT_ema label> : <PA text>". Values with no case use
                // the joined PA text directly.
                switch (panId) {
                    case 1025:
                        // IDTVA
                        strg = String.format("SELECT PAT FROM PA WHERE PAID = %d", 1024);
                        wSQL = String.format("%s : %s", this.storage.getStringResource("PRMENT_idtvashort"), this.database.queryString(strg, false, false));
                        break;
                    case 1018:
                        strg = String.format("SELECT PAT FROM PA WHERE PAID = %d", 1004);
                        // SIRET
                        wSQL = String.format("%s : %s", this.storage.getStringResource("PRMENT_sir"), this.database.queryString(strg, false, false));
                        break;
                    case 1013:
                        strg = String.format("SELECT PAT FROM PA WHERE PAID = %d", 1008);
                        // EMAIL
                        wSQL = String.format("%s : %s", this.storage.getStringResource("PRMENT_ema"), this.database.queryString(strg, false, false));
                        break;
                    case 1014:
                        strg = String.format("SELECT PAT FROM PA WHERE PAID = %d", 1009);
                        // TEL
                        wSQL = String.format("%s : %s", this.storage.getStringResource("PRMENT_tel"), this.database.queryString(strg, false, false));
                        break;
                    case 1015:
                        strg = String.format("SELECT PAT FROM PA WHERE PAID = %d", 1010);
                        // FAX
                        wSQL = String.format("%s : %s", this.storage.getStringResource("PRMENT_fax"), this.database.queryString(strg, false, false));
                        break;
                    case 1016:
                        strg = String.format("SELECT PAT FROM PA WHERE PAID = %d", 1011);
                        // MOB
                        wSQL = String.format("%s : %s", this.storage.getStringResource("PRMENT_mob"), this.database.queryString(strg, false, false));
                        break;
                    case 1017:
                        strg = String.format("SELECT PAT FROM PA WHERE PAID = %d", 1012);
                        // SIT
                        wSQL = String.format("%s : %s", this.storage.getStringResource("PRMENT_sit"), this.database.queryString(strg, false, false));
                        break;
                    default:
                        // texte libre
                        wSQL = this.database.getStringOrEmpty(c, 3);
                }
                // Each line is followed by "\n", so two rows "A" and "B" give "A\nB\n", ending
                // with a newline.
                wExport = wExport + wSQL;
                // retour à la ligne
                wExport = wExport + "\n";
            } while (c.moveToNext());
        }
        // The cursor is closed whether or not it had rows; the close is skipped only when rawQuery
        // returned null.
        if (c != null) c.close();
        this.storage.logDebug("SQL", "mil2 génération CV");
        // -----> initialisation package pour PDFGeneration (fin)
        // zone référence (PAT=2100)
        wSQL = String.format("SELECT PAT FROM PA WHERE PAID=%d", 2100);
        // PA rows 2100 to 2106 supply seven text values; six are placed together in the info list,
        // while wNumDdE (2106) goes later, after wZone9.
        String wT = this.database.queryString(wSQL, false, false);
        // zone référence (PAT=2101)
        wSQL = String.format("SELECT PAT FROM PA WHERE PAID=%d", 2101);
        String wMT = this.database.queryString(wSQL, false, false);
        // zone référence (PAT=2102)
        wSQL = String.format("SELECT PAT FROM PA WHERE PAID=%d", 2102);
        String wPoid = this.database.queryString(wSQL, false, false);
        // zone référence (PAT=2103)
        wSQL = String.format("SELECT PAT FROM PA WHERE PAID=%d", 2103);
        String wCcO = this.database.queryString(wSQL, false, false);
        // zone référence (PAT=2104)
        wSQL = String.format("SELECT PAT FROM PA WHERE PAID=%d", 2104);
        String wSup9 = this.database.queryString(wSQL, false, false);
        // zone référence (PAT=2105)
        wSQL = String.format("SELECT PAT FROM PA WHERE PAID=%d", 2105);
        String wNumBL = this.database.queryString(wSQL, false, false);
        // zone référence (PAT=2106)
        wSQL = String.format("SELECT PAT FROM PA WHERE PAID=%d", 2106);
        String wNumDdE = this.database.queryString(wSQL, false, false);
        // légendes
        String wLEG_DAT = this.storage.getStringResource("PDF_legdat");
        String wLEG_DATtech = this.storage.getStringResource("PDF_legdatetech");
        String wLEG_PGS = this.storage.getStringResource("PDF_legpgs");
        // choix clé identifiant client (3001:3003)
        int wKey = 0;
        // Any wLayoutModel other than 1, 2 or 3 leaves wKey at 0, and the zone queries below then filter
        // on CLID=0.
        switch (wLayoutModel) {
            // The layout model picks the CLID that the zone queries filter on, so layout 3 reads
            // PAN rows with CLID 3003.
            case 1:
                wKey = 3001;
                break;
            case 3:
                wKey = 3003;
                break;
            case 2:
                wKey = 3002;
        }
        // -----> initialisation package pour PDFGeneration (zones documents)
        // zone facture 1 (x1) (PANI1=2223)
        wSQL = String.format("SELECT PANI2 FROM PAN WHERE CLID=%d AND PANI1=%d", wKey, 2223);
        // Each zone value is the integer PANI2 for its PANI1 id under the chosen key, converted to
        // decimal text such as "120".
        String wZ_x1 = String.format("%d", this.database.queryInt(wSQL, false, false));
        // zone facture 2 (w3) (PANI1=2224)
        wSQL = String.format("SELECT PANI2 FROM PAN WHERE CLID=%d AND PANI1=%d", wKey, 2224);
        String wZ_w3 = String.format("%d", this.database.queryInt(wSQL, false, false));
        // zone facture 3 (w4) (PANI1=2225)
        wSQL = String.format("SELECT PANI2 FROM PAN WHERE CLID=%d AND PANI1=%d", wKey, 2225);
        String wZ_w4 = String.format("%d", this.database.queryInt(wSQL, false, false));
        // zone facture 4 (w5) (PANI1=2226)
        wSQL = String.format("SELECT PANI2 FROM PAN WHERE CLID=%d AND PANI1=%d", wKey, 2226);
        String wZ_w5 = String.format("%d", this.database.queryInt(wSQL, false, false));
        // zone facture 5 (w7) (PANI1=2227)
        wSQL = String.format("SELECT PANI2 FROM PAN WHERE CLID=%d AND PANI1=%d", wKey, 2227);
        String wZ_w7 = String.format("%d", this.database.queryInt(wSQL, false, false));
        // zone facture 6 (w8) (PANI1=2228)
        wSQL = String.format("SELECT PANI2 FROM PAN WHERE CLID=%d AND PANI1=%d", wKey, 2228);
        String wZ_w8 = String.format("%d", this.database.queryInt(wSQL, false, false));
        // zone facture 7 (w9) (PANI1=2229)
        wSQL = String.format("SELECT PANI2 FROM PAN WHERE CLID=%d AND PANI1=%d", wKey, 2229);
        String wZ_w9 = String.format("%d", this.database.queryInt(wSQL, false, false));
        // zone facture 8 (w10) (PANI1=2230)
        wSQL = String.format("SELECT PANI2 FROM PAN WHERE CLID=%d AND PANI1=%d", wKey, 2230);
        String wZ_w10 = String.format("%d", this.database.queryInt(wSQL, false, false));
        // zone facture 9 (w11) (PANI1=2231)
        wSQL = String.format("SELECT PANI2 FROM PAN WHERE CLID=%d AND PANI1=%d", wKey, 2231);
        String wZ_w11 = String.format("%d", this.database.queryInt(wSQL, false, false));
        // zone facture 10 (w12) (PANI1=2232)
        wSQL = String.format("SELECT PANI2 FROM PAN WHERE CLID=%d AND PANI1=%d", wKey, 2232);
        String wZ_w12 = String.format("%d", this.database.queryInt(wSQL, false, false));
        // zone facture 11 (w13) (PANI1=2233)
        wSQL = String.format("SELECT PANI2 FROM PAN WHERE CLID=%d AND PANI1=%d", wKey, 2233);
        String wZ_w13 = String.format("%d", this.database.queryInt(wSQL, false, false));
        // -----> initialisation package pour PDFGeneration (suite)
        // cases à cocher valeur par défaut
        String wRow1 = String.format("%d", 0);
        String wRow2 = String.format("%d", 0);
        String wRow3 = String.format("%d", 0);
        String wRow4 = String.format("%d", 0);
        String wRow5 = String.format("%d", 0);
        String wRowMax = String.format("%d", wMaxLines);
        // zone supplémentaire
        String wZone9 = String.format(this.storage.getStringResource("PDF_zonsup"));
        // -----> initialisation package pour PDFGeneration (textes bloc TO FROM)
        ArrayList wInf = new ArrayList();
        // The info list is positional: wExport is at index 0, and the list holds 67 entries up to
        // wFileExt at index 66. Any insertion or reordering moves every later value to another
        // index passed to renderTemplatePages.
        wInf.add(wExport);
        wInf.add("");
        wInf.add(wCr);
        wInf.add(wAdr);
        wInf.add(wTitle);
        wInf.add(wAC_NORM);
        wInf.add(wDat6);
        wInf.add(wDatLong);
        wInf.add("");
        wInf.add("");
        wInf.add(wCondPai);
        wInf.add("");
        wInf.add("");
        wInf.add(wCondPaiNum);
        wInf.add(wT);
        wInf.add(wMT);
        wInf.add(wPoid);
        wInf.add(wCcO);
        wInf.add(wSup9);
        wInf.add(wNumBL);
        wInf.add(wLEG_DAT);
        wInf.add(wLEG_DATtech);
        wInf.add(wLEG_PGS);
        wInf.add(wZ_x1);
        wInf.add(wZ_w3);
        wInf.add(wZ_w4);
        wInf.add(wZ_w5);
        wInf.add(wZ_w7);
        wInf.add(wZ_w8);
        wInf.add(wZ_w9);
        wInf.add(wZ_w10);
        wInf.add(wZ_w11);
        wInf.add(wZ_w12);
        wInf.add(wZ_w13);
        wInf.add(wRowMax);
        wInf.add(wRow1);
        wInf.add(wRow2);
        wInf.add(wRow3);
        wInf.add(wRow4);
        wInf.add(wRow5);
        wInf.add(wZone9);
        wInf.add(wNumDdE);
        wInf.add("");
        wInf.add("");
        wInf.add("0");
        // This is the only non-String entry: an Integer -1 at index 45, which the raw ArrayList
        // type allows.
        wInf.add(-1);
        wInf.add("0");
        wInf.add("0");
        wInf.add("0");
        wInf.add("0");
        wInf.add("");
        wInf.add("");
        wInf.add("");
        wInf.add("");
        wInf.add("");
        wInf.add("");
        wInf.add("");
        wInf.add("");
        wInf.add("");
        wInf.add("");
        // The price-decimals text sits just before the billing name and address, which are stored
        // apart from the main name and address near the top.
        wInf.add(wPriceFmt);
        wInf.add("1");
        wInf.add(wCrFac);
        wInf.add(wAdrFac);
        wInf.add("1");
        wInf.add(wExportFile);
        wInf.add(wFileExt);
        // -----> initialisation package pour PDFGeneration (zone tableau, une ligne)
        ArrayList wCT = new ArrayList();
        // The header row joins the fields with "@#@" after the leading "LI": four resource labels,
        // then two empty fields. It is the only entry in wCT.
        wLine = String.format("LI@#@%s@#@%s@#@%s@#@%s@#@%s@#@%s", this.storage.getStringResource("FAKE_qte"), this.storage.getStringResource("FAKE_desi"), this.storage.getStringResource("FAKE_up"), this.storage.getStringResource("FAKE_tot"), "", "");
        // ajoute la ligne symbolisant l'en-tête
        wCT.add(wLine);
        // fermeture base de données
        this.database.closeDatabase();
        this.storage.logDebug("SQL", "fin génération du FOND");
        // -----> initialisation package pour PDFGeneration (ligne de totaux)
        ArrayList wTT = new ArrayList();
        // The totals list holds sixteen empty strings, followed by the "FIN" entry as its
        // seventeenth and final element.
        wTT.add("");
        wTT.add("");
        wTT.add("");
        wTT.add("");
        wTT.add("");
        wTT.add("");
        wTT.add("");
        wTT.add("");
        wTT.add("");
        wTT.add("");
        wTT.add("");
        wTT.add("");
        wTT.add("");
        wTT.add("");
        wTT.add("");
        wTT.add("");
        // marqueur de fin
        wTT.add("FIN");
        // -----> appel moteur
        String pdfFile = this.storage.getPdfPath(fileType);
        InvoicePrinter writer = new InvoicePrinter();
        // The three printer fields are set on the new instance before rendering, with page
        // numbering off and the page count starting at zero.
        writer.suppressed = false;
        writer.showPageNumbers = false;
        writer.pageCount = 0;
        // appel méthodes
        writer.renderTemplatePages(wLayoutModel, pdfFile, wCT, wInf, fileType, 0, wPrefer, wTT);
    }

}
