/*
 * Lets the user pick a year and a month, tick quotes, invoices and the monthly report, then builds
 * one ZIP archive per ticked kind and passes the archives to a mail app. buildItems queries the EF
 * table to count documents and fills the list rows. onItemClick and applyChoice change the year,
 * month and selection fields, then reload the list. onActionClick starts ExportTask, whose
 * background runExport opens the database, calls exportDocuments and exportReports, closes it and
 * posts sendEmail to the UI thread. The selection flags and monthly counts are shared fields read
 * by both updateExportButton and runExport, so buildItems must refresh the counts after any year
 * or month change.
 */
package com.quamelor.dxconf;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quamelor.R;
import com.quamelor.invoice.InvoiceGenerator;
import com.quamelor.dxplus.ReportBuilder;
import com.quamelor.dxplus.ZipArchiver;
import com.quamelor.moteur.CodeLabel;
import com.quamelor.moteur.ProductInfo;
import com.quamelor.moteur.RecyclerActivity;
import com.quamelor.moteur.ReportItem;
import com.quamelor.moteur.RowAdapter;
import com.quamelor.moteur.StringPair;

import java.io.File;
import java.util.ArrayList;

/**
 * Export des devis, factures et rapports du mois sélectionné, regroupés en archives ZIP et envoyés par mail
 */
public class TVModExport extends RecyclerActivity {

    /**
     * items is the list the adapter shows; reloadItems empties and refills this same object so the
     * adapter's reference stays valid.
     */
    private RowAdapter adapter = null;
    private ArrayList<ReportItem> items = null;

    /**
     * Count of non-archived documents in the selected year, set by buildItems only when year > 0;
     * otherwise it keeps its previous value.
     */
    private int     totalCount = 0;
    /**
     * Selection flags hold the value returned by ReportItem.toggleFlag, where anything above zero
     * means ticked; buildItems passes them back into the rows, so ticks survive a reload.
     */
    private int     devisSelected = 0;
    private int     invoiceSelected = 0;
    private int     reportSelected = 0;
    /**
     * year is read from setting 2402 on each buildItems; month holds a month choice code from 1301
     * to 1312, or 0 when none is chosen, and lives only in this field.
     */
    private int     year = 0;
    private int     month = 0;

    /**
     * True while ExportTask runs; onBackClick returns early while it is set.
     */
    boolean busy = false;

    /**
     * Counts for the selected month, reset on every buildItems; reportAvailable becomes 1 only
     * when the month has at least one non-quote document.
     */
    private int invoiceCount = 0;
    private int devisCount = 0;
    private int reportAvailable = 0;

    /**
     *
     *  Envoie par mail les archives exportées.
     *  A partir d'Android M, les fichiers sont exposés par le File Provider.
     *
     */

    private void sendEmail(ArrayList<String> exports) {

        String name;
        String mailPath;

        // One URI per archive copied, sent together as EXTRA_STREAM.
        ArrayList<Uri> mailUris = new ArrayList<Uri>();

        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.putExtra(Intent.EXTRA_EMAIL  , "");
        intent.putExtra(Intent.EXTRA_TEXT   , "");
        intent.putExtra(Intent.EXTRA_SUBJECT, "");

        for(String exportFile : exports) {

            File srcfile=new File(exportFile);
            name = srcfile.getName();

            // Each archive is copied under its own file name, and the returned copy is what gets
            // attached rather than the source path.
            mailPath = appHelper.importFile(exportFile, name);

            // A URI is added and the source archive deleted only when the copy exists; if the copy
            // is missing, the source stays and nothing is attached for it.
            if(appHelper.fileExists(mailPath)) {
                // From API 23 on, the copy is exposed as a content URI through the app's
                // FileProvider authority with grant flags; earlier versions get a plain file URI.
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mailUris.add(FileProvider.getUriForFile(appHelper.getContext(), "com.quamelor.fileprovider", new File(mailPath)));
                    // setFlags replaces all flags, but it writes the same value on each pass, so
                    // repeating it is harmless.
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } else {
                    mailUris.add(Uri.parse("file://"+mailPath));
                }

                appHelper.deleteFile(exportFile);
            }
        }

        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, mailUris);
        // The message/rfc822 type asks the chooser for apps that handle mail messages.
        intent.setType("message/rfc822");

        try {
            startActivityWithFade(intent);
        } catch (ActivityNotFoundException e) {
            // With no such app installed, only a toast is shown, and the copies stay in place.
            appHelper.showShortToast(appHelper.getStringResource("CONN_envmail"));
        }

    }

    /**
     *
     *  docType = 1101 devis
     *  docType = 1102 facture
     *
     *  Exporte dans une archive ZIP tous les documents PDF de l'année/mois sélectionnés
     *
     */

    private String exportDocuments(int docType, int formType) {
        String docPdfFile = "";
        String docPdfLabel = "";
        String nomFich = "";

        String requete = "";
        String ifMonth = "";

        int     monthNow    = 0;

        ArrayList<ProductInfo> docFacs = new ArrayList<ProductInfo>();

        // Month codes run from 1301 to 1312, so subtracting 1300 gives 1 to 12; for example, 1303
        // gives 3, formatted as "03" to match the two-digit output of strftime('%m').
        monthNow = month - 1300;
        ifMonth = String.format("%02d", monthNow);

        if(docType == 1102) {
            appHelper.logDebug("ZOB4","FACTURES");
            // "%%" becomes "%" after String.format, so SQLite receives '%Y'; invoices are every
            // non-archived document with EFTOP > 0 whose EFTYP is not 3, and quotes are those with
            // EFTYP = 3.
            requete = "SELECT EFID, EFTYP, EFNUM, EFPRFIX, EFDA FROM EF WHERE EFARC=0 AND EFTOP>0 AND EFTYP <> 3 AND strftime('%%Y',EFDA)='%d' AND strftime('%%m',EFDA) ='%s'";
            requete = String.format(requete, year, ifMonth);
        }

        if(docType == 1101) {
            appHelper.logDebug("ZOB4","DEVIS");
            requete = "SELECT EFID, EFTYP, EFNUM, EFPRFIX, EFDA FROM EF WHERE EFARC=0 AND EFTOP>0 AND EFTYP=3 AND strftime('%%Y',EFDA)='%d' AND strftime('%%m',EFDA) ='%s'";
            requete = String.format(requete, year, ifMonth);
        }

        // Uses the shared database handle that runExport opened before calling this method.
        Cursor c = prefsStore.database.rawQuery(requete, null);

        if (c != null && c.getCount()>0) {

            c.moveToFirst();

            do {

                // Columns are read by position in SELECT order; EFDA is selected only for the
                // filter and is not read.
                int efid = prefsStore.getIntOrZero(c, 0);
                int eftype = prefsStore.getIntOrZero(c, 1);
                int efnum = prefsStore.getIntOrZero(c, 2);
                String efpfx = prefsStore.getStringOrEmpty(c,3);

                docPdfFile  =   appHelper.getPdfPath(efid);
                // Label is the prefix followed by the number; for example, prefix "F" and number
                // 12 give "F12", which emailSubject turns into the entry name.
                docPdfLabel =   String.format("%s%d",efpfx,efnum);
                nomFich = formatter.emailSubject(eftype, docPdfLabel);
                // ProductInfo carries the PDF path as title, the entry name as code and the
                // document id as rank; the two loops below read them back through getTitle,
                // getCode and getRank.
                docFacs.add(new ProductInfo(docPdfFile,nomFich,efid,"",0));

            } while (c.moveToNext());

            c.close();

        }

        // Any PDF not yet on disk is generated first, because only existing files are put into the
        // archive below.
        InvoiceGenerator ig = new InvoiceGenerator();

        // S'assure que le PDF a été généré
        for (ProductInfo docFac : docFacs) {

            int      docId = docFac.getRank();
            String   pdfPath = docFac.getTitle();

            if (!appHelper.fileExists(pdfPath)) {
                appHelper.logDebug("ZOB4", String.format("%s \u00e0 cr\u00e9er", pdfPath));
                ig.generateDocument(docId, false);
            } else {
                appHelper.logDebug("ZOB4",String.format("%s deja cr\u00e9e", pdfPath));
            }
        }

        // nomSpecial tells buildExportName which archive name to build: 3 for quotes, 1 for
        // invoices.
        int nomSpecial = 3;

        if(docType == 1102) nomSpecial = 1;

        String periodExport = String.format("%d", year);
        String exportZip = appHelper.buildExportName(periodExport,monthNow,nomSpecial,false);
        String exportArchive = appHelper.getZipFile(exportZip);

        // Suppression de l'ancien fichier ZIP ; il sera recréé

        appHelper.deleteFile(exportArchive);

        // Recréation

        ZipArchiver zipArchiver = new ZipArchiver();

        // Pairs of source path and entry name; a PDF still missing after generation is left out,
        // so the archive can hold fewer files than were counted.
        ArrayList<StringPair> zipeFacs = new ArrayList<>();

        for (ProductInfo docFac : docFacs) {
            String     pdfPath = docFac.getTitle();
            String     pdfName = docFac.getCode();

            if (appHelper.fileExists(pdfPath)) zipeFacs.add(new StringPair(pdfPath,pdfName));
        }

        appHelper.logDebug("ZOB4", exportArchive);

        // A zero status from zipFiles means success; any other value returns "niet.niet", the
        // failure marker runExport checks for.
        int iRet = zipArchiver.zipFiles(zipeFacs, exportArchive);
        if( iRet == 0 ) {
            return exportArchive;
        } else {
            return "niet.niet";
        }
    }

    private String exportReports() {

        String reportName = "";
        String reportInternal = "";

        String reportPath = "";
        String exportzipName = "";

        // Same month-code conversion as exportDocuments, giving 1 to 12.
        int monthNow = month - 1300;

        String periodExport = String.format("%d", year);
        // reportName is the file name in the report directory; reportInternal, built with the last
        // flag true, is the entry name inside the ZIP.
        reportName = formatter.buildReportFileName(periodExport,monthNow,0,false);
        reportInternal = formatter.buildReportFileName(periodExport,monthNow,0,true);

        appHelper.logDebug("ZOB4",reportName);

        File reportFile = new File(appHelper.getRapDir(),reportName);

        reportPath = reportFile.getAbsolutePath();
        appHelper.logDebug("ZOB4",reportPath);


        ReportBuilder rb = new ReportBuilder();

        // The report is built only when its file is missing, so an existing file is zipped as it
        // stands.
        if( !appHelper.fileExists(reportPath)) {
            appHelper.logDebug("ZOB4", String.format("%s \u00e0 cr\u00e9er", reportPath));
            rb.buildReport(0, periodExport, monthNow, reportPath, 0, 0, false);
        } else {
            appHelper.logDebug("ZOB4",String.format("%s deja cr\u00e9e", reportPath));
        }

        ArrayList<StringPair> rapFiles = new ArrayList<>();

        // If the report still does not exist, rapFiles stays empty and zipFiles receives an empty
        // list.
        if(appHelper.fileExists(reportPath)) {
            rapFiles.add(new StringPair(reportPath,reportInternal));
        }

        // Fixed archive name, reused on every export; cleanOldExports matches it by prefix.
        exportzipName = appHelper.getZipFile("quamelor_rapports.zip");
        appHelper.logDebug("ZOB4",exportzipName);

        // Supprime l'ancien fichier de rapport
        appHelper.deleteFile(exportzipName);

        // Génération du fichier Zip
        ZipArchiver zipArchiver = new ZipArchiver();

        int iStat = zipArchiver.zipFiles(rapFiles,exportzipName);

        appHelper.logDebug("ZOB4",exportzipName);

        if( iStat == 0 ) {
            return exportzipName;
        } else {
            return "niet.niet";
        }
    }

    /**
     * Rows built with two arguments are titles or separators. For the others, the third argument
     * is the category onItemClick switches on, the fifth is the identifier it reads back through
     * getQuantity, and the last is the value shown.
     */
    private ArrayList<ReportItem> buildItems() {
        ArrayList<ReportItem> items = new ArrayList<ReportItem>();

        // buildItems opens and closes the database itself, around all the queries below.
        prefsStore.openDatabase();

        items.add(new ReportItem(appHelper.getStringResource("PLUS_io"),1998));
        items.add(new ReportItem(appHelper.getStringResource("EXP_sec2"),1999));

        // Paramètres de recherche : année et mois

        String query = String.format("SELECT PAI FROM PA WHERE PAID = %d", 2402);
        // Setting 2402 is the same one applyChoice writes when a year is picked; a value not above
        // zero shows the "no year" label.
        year = prefsStore.queryInt(query,false,false);

        if(year>0) {
            String fyear = String.format(appHelper.getStringResource("EXP_annee"),year);
            items.add(new ReportItem(fyear,"",2,2003,2402, 0, year));
        } else {
            String fyear = appHelper.getStringResource("EXP_noannee");
            items.add(new ReportItem(fyear,"",2,2003,2402, 0, year));
        }

        if(month>0) {
            String fmonth = String.format(appHelper.getStringResource("EXP_mois"), formatter.monthLabel(month));
            items.add(new ReportItem(fmonth, "", 2, 2003, 2405, 0, month));
        } else {
            String fmonth = appHelper.getStringResource("EXP_nomois");
            items.add(new ReportItem(fmonth,"",2,2003,2405, 0, month));
        }

        // Calcul du nombre de documents de l'année

        if( year > 0 ) {
            String requete = "SELECT COUNT(*) FROM EF WHERE EFARC=0 AND EFTOP>0 AND strftime('%%Y',EFDA)='%d'";
            requete  = String.format(requete, year);
            appHelper.logDebug("ZOB1",requete);
            totalCount = prefsStore.queryInt(requete,false,false);
        }

        // Documents disponibles dans le mois sélectionné

        invoiceCount = 0;
        devisCount = 0;
        reportAvailable = 0;

        // Monthly counts are computed only when year, month and the yearly total are all positive;
        // otherwise they stay 0, which keeps the export button hidden.
        if( totalCount>0 && year>0 && month>0 ) {

            String requete = "";

            // Subtracting 1301 and adding 1 back gives the same month number as exportDocuments;
            // for example, 1312 gives 11, then "12".
            int monthNow = month - 1301;
            String ifMonth = String.format("%02d", monthNow+1);

            requete = "SELECT count(EFID) FROM EF WHERE EFARC=0 AND EFTOP>0 AND EFTYP=3 AND strftime('%%Y',EFDA)='%d' AND strftime('%%m',EFDA) ='%s'";
            requete = String.format(requete,year,ifMonth);

            appHelper.logDebug("ZOB2",requete);
            devisCount = prefsStore.queryInt(requete,false,false);

            requete = "SELECT count(EFID) FROM EF WHERE EFARC=0 AND EFTOP>0 AND EFTYP <> 3 AND strftime('%%Y',EFDA)='%d' AND strftime('%%m',EFDA) ='%s'";
            requete = String.format(requete,year,ifMonth);

            appHelper.logDebug("ZOB3", requete);
            invoiceCount = prefsStore.queryInt(requete,false,false);

            // Only non-quote documents make the report available; a month with quotes alone leaves
            // the report row at 0.
            if( invoiceCount>0 ) {
                reportAvailable = 1;
            }
        }


        if( totalCount > 0 ) {
            items.add(new ReportItem(appHelper.getStringResource("EXP_sec1"),1999));
        }

        // Selection rows are added only when the year has documents, each seeded with its current
        // selection flag.
        if( totalCount > 0 ) {
            String fdevis = String.format(appHelper.getStringResource("EXP_dpdf"),devisCount);
            items.add(new ReportItem(fdevis, " ", 4, 2003, 1101, 0, devisSelected));
        }

        if( totalCount > 0 ) {
            String ffact = String.format(appHelper.getStringResource("EXP_fpdf"),invoiceCount);
            items.add(new ReportItem(ffact, " ", 4, 2003, 1102, 0, invoiceSelected));
        }

        // Export des rapports du même mois

        if( totalCount > 0 ) {
            String frap = String.format(appHelper.getStringResource("EXP_frap"),reportAvailable);
            items.add(new ReportItem(frap, " ", 4, 2003, 1103, 0, reportSelected));
        }

        items.add(new ReportItem("",1999));

        prefsStore.closeDatabase();

        // Button visibility is recomputed here, because the counts it depends on have just
        // changed.
        updateExportButton();

        return items;
    }

    private void setupViews() {
    }

    /**
     * Rebuilds every row after a year or month change, keeping the same list and notifying the
     * adapter of a full change.
     */
    private void reloadItems() {

        appHelper.logDebug("ARG","recharge totale");

        items.clear();

        items.addAll(buildItems());

        adapter.notifyDataSetChanged();
    }

    /**
     * Deletes earlier archives in the external directory by name prefix; listFiles returns null
     * when the directory cannot be listed, and then nothing is done.
     */
    private void cleanOldExports() {
        String statDir = appHelper.getExternalDir();
        File mydir = new File(statDir);
        File[] files = mydir.listFiles();

        if (files == null) return;

        String filename = "";

        for (int i = 0; i < files.length; ++i) {
            filename = files[i].getName();
            if(filename.startsWith("export_dev") || filename.startsWith("export_fac") || filename.startsWith("quamelor_rapp")) {
                appHelper.deleteFile(files[i].getAbsolutePath());
            }
        }
    }

    /**
     * The export runs off the UI thread through ExportTask.
     */
    @Override
    public void onActionClick() {
        ExportTask exportTask = new ExportTask();
        exportTask.execute();
    }

    @Override
    public void onBackClick() {
        // Leaving is ignored during an export; otherwise cleanOldExports could delete archives
        // that are still being built or sent.
        if( busy ) return;
        appHelper.playAlert(1057);

        // Supprime les anciens fichiers
        cleanOldExports();

        finishWithFade();
    }

    /**
     * The button shows only when a year and a month are set and at least one ticked kind has
     * documents; for example, invoices ticked with invoiceCount 0 and nothing else ticked keeps it
     * hidden.
     */
    private void updateExportButton() {

        boolean canExport = (year>0) && (month>0);
        boolean hasItem = (devisSelected>0 && devisCount>0) || (invoiceSelected>0 && invoiceCount>0) || (reportSelected>0 && reportAvailable>0);

        boolean btExport = canExport && hasItem;

        if( btExport ) {
            actionButton.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE hides the button but keeps its layout space.
            actionButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Codes 248 and 268 come from showChoiceDialog: a year is saved to setting 2402, where
     * buildItems reads it back, while a month only goes into the field; both then reload the rows.
     */
    public void applyChoice(int choiceId, int choice) {

        if( choiceId==248 ) {
            prefsStore.updateSettingInt(2402, choice);
            reloadItems();
        }

        if( choiceId==268 ) {
            month = choice;
            reloadItems();
        }
    }

    /**
     * Maps the row identifier to a dialog code (2402 to 248, 2405 to 268), fills the choices, and
     * on a tap passes the chosen id to applyChoice.
     */
    public void showChoiceDialog(int choiceId) {

        int selId = 0;

        final ArrayList<CodeLabel> choices = new ArrayList<>();

        if(choiceId == 2402) {

            // Recherche des années avec des devis ou des factures

            prefsStore.openDatabase();

            int annum = 0;
            String yearText = "";
            String requete = "";

            selId = 248;

            // Lists, in ascending order, the distinct years that have non-archived documents with
            // EFTOP > 0; empty values are skipped.
            requete = String.format("SELECT DISTINCT strftime('%%Y',EFDA) as YEAR FROM EF WHERE EFARC=0 AND EFTOP>0 ORDER BY YEAR ASC");

            Cursor c = prefsStore.database.rawQuery(requete, null);

            if (c != null && c.getCount()>0) {

                c.moveToFirst();

                do {
                    yearText = prefsStore.getStringOrEmpty(c, 0);

                    if( !"".equals(yearText)) {
                        annum = Integer.parseInt(yearText);
                        choices.add(new CodeLabel(annum,yearText));
                    }
                } while (c.moveToNext());
            }
            // The cursor is closed whether or not it returned rows.
            if (c != null) c.close();

            prefsStore.closeDatabase();
        }

        if(choiceId == 2405) {

            selId = 268;

            // Each month's code, 1301 to 1312, is what applyChoice stores in month and what the
            // export methods convert back to 1 to 12.
            choices.add(new CodeLabel(1301, appHelper.getStringResource("PP2_m1")));
            choices.add(new CodeLabel(1302, appHelper.getStringResource("PP2_m2")));
            choices.add(new CodeLabel(1303, appHelper.getStringResource("PP2_m3")));
            choices.add(new CodeLabel(1304, appHelper.getStringResource("PP2_m4")));
            choices.add(new CodeLabel(1305, appHelper.getStringResource("PP2_m5")));
            choices.add(new CodeLabel(1306, appHelper.getStringResource("PP2_m6")));
            choices.add(new CodeLabel(1307, appHelper.getStringResource("PP2_m7")));
            choices.add(new CodeLabel(1308, appHelper.getStringResource("PP2_m8")));
            choices.add(new CodeLabel(1309, appHelper.getStringResource("PP2_m9")));
            choices.add(new CodeLabel(1310, appHelper.getStringResource("PP2_m10")));
            choices.add(new CodeLabel(1311, appHelper.getStringResource("PP2_m11")));
            choices.add(new CodeLabel(1312, appHelper.getStringResource("PP2_m12")));
        }

        ArrayList<String> choicesLabel = new ArrayList<>();
        for (CodeLabel choice : choices) {
            choicesLabel.add(choice.getLabel());
        }
        // Labels keep the same order as choices, so the tapped index also picks the matching
        // CodeLabel.
        CharSequence labelArray [] = choicesLabel.toArray(new CharSequence[choicesLabel.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Final copy so the anonymous listener can read the dialog code.
        final int choiceType = selId;

        builder.setTitle(null).setItems(labelArray, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CodeLabel choice = choices.get(which);
                applyChoice(choiceType, choice.getId());
            }
        });

        AlertDialog dial = builder.create();
        dial.show();

        // Styling is applied after show, once the dialog exists on screen.
        styleDialog(dial, false);
    }

    /**
     * The row's getQuantity value serves as its identifier: 2402 and 2405 for the year and month
     * rows, and 1101 to 1103 for the selection rows.
     */
    public void onItemClick(View view, int position) {
        ReportItem reportItem = adapter.getItem(position);
        int itemCategory = reportItem.getCategory();
        int itemId = reportItem.getQuantity();

        int newFlag = 0;

        // Category 2 rows open the year or month picker.
        if(itemCategory == 2) {
            appHelper.playAlert(1063);

            if(itemId == 2402) {
                showChoiceDialog(2402);
            }

            if(itemId == 2405) {
                showChoiceDialog(2405);
            }
        }

        // Category 4 rows flip their own flag, redraw, and copy the new flag into the matching
        // selection field before the button is re-evaluated.
        if(itemCategory == 4) {
            newFlag = reportItem.toggleFlag();
            adapter.notifyItemChanged(position);

            switch (itemId) {
                case 1101:
                    appHelper.playAlert(1063);
                    devisSelected = newFlag;
                    break;
                case 1102:
                    appHelper.playAlert(1063);
                    invoiceSelected = newFlag;
                    break;
                case 1103:
                    appHelper.playAlert(1063);
                    reportSelected = newFlag;
                    break;
            }

            updateExportButton();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setupViews();

        // The rows are built before the adapter exists, and their database queries run on the UI
        // thread.
        items = buildItems();

        adapter = new RowAdapter(this, items, isPhoneLayout());
        adapter.setScreen(155, 0);
        adapter.setSubMode(3);
        adapter.setValueMode(1);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Export
     *
     * Etape 1. Export des devis PDF dans une archive ZIP
     * Etape 2. Export des factures PDF dans une archive ZIP
     * Etape 3. Export des rapports PDF dans une archive ZIP
     *
     * Les archives sont ensuite envoyées par mail.
     * Retourne 0, ou le code de l'étape en erreur.
     *
     */

    private int runExport() {

        // Steps run in order: quotes, invoices, report. Each runs only when ticked, when it has
        // documents and when every earlier step succeeded; iRet keeps the code of the first
        // failing step.
        int iRet = 0;
        boolean ok = true;

        ArrayList<String> fileExports = new ArrayList<>();

        // Ouvre la base
        prefsStore.openDatabase();

        if( devisSelected>0 && devisCount>0 ) {

            String zipExport = exportDocuments(1101,-1);

            if( "niet.niet".equals(zipExport)) {
                ok = false;
                iRet = 1101;
            } else {
                fileExports.add(zipExport);
            }
        }

        // Once ok is false, the later steps are skipped.
        if( ok && invoiceSelected>0 && invoiceCount>0 ) {

            String zipExport = exportDocuments(1102,-1);

            if( "niet.niet".equals(zipExport)) {
                ok = false;
                iRet = 1102;
            } else {
                fileExports.add(zipExport);
            }
        }

        if( ok && reportSelected>0 && reportAvailable>0 ) {

            String zipExport = exportReports();

            if( "niet.niet".equals(zipExport)) {
                ok = false;
                iRet = 1103;
            } else {
                fileExports.add(zipExport);
            }
        }

        prefsStore.closeDatabase();

        // Se prépare à envoyer un mail

        if( ok && fileExports.size()>0 ) {
            // Mail is sent only when every selected step succeeded and at least one archive was
            // produced. After a failure, archives already created are not deleted here. It starts
            // the mail app and may show a toast, so it runs on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sendEmail(fileExports);
                }
            });
        }

        // Zero means no failure, including the case where nothing was exported.
        return iRet;
    }

    /**
     * resultCode is written by doInBackground and read in onPostExecute, which AsyncTask runs
     * after it on the UI thread.
     */
    private class ExportTask extends AsyncTask<Void, Void, Void>
    {
        int resultCode = 0;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            appHelper.showShortToast(appHelper.getStringResource("GENE_wait"));

            // The adapter's title value is set to 1 during the export and reset to 0 in
            // onPostExecute.
            adapter.setTitleValue(1);
            adapter.notifyDataSetChanged();

            // Set on the UI thread before the background work starts, so back presses are ignored
            // from then on.
            busy = true;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            resultCode = runExport();
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            // A non-zero code is shown as a toast with the message for the step that failed.
            if( resultCode>0) {

                String tempmsg = "";

                switch(resultCode) {
                    case 1100:
                        tempmsg = appHelper.getStringResource("EXP_pb_bdd");
                        break;
                    case 1101:
                        tempmsg = appHelper.getStringResource("EXP_pb_dev");
                        break;
                    case 1102:
                        tempmsg = appHelper.getStringResource("EXP_pb_fac");
                        break;
                    case 1103:
                        tempmsg = appHelper.getStringResource("EXP_pb_rap");
                        break;
                    case 1104:
                        tempmsg = appHelper.getStringResource("EXP_pb_fenr");
                        break;
                    case 1105:
                        tempmsg = appHelper.getStringResource("EXP_pb_cli");
                        break;
                    case 1106:
                        tempmsg = appHelper.getStringResource("EXP_pb_art");
                        break;
                }

                appHelper.showShortToast(tempmsg);
            }

            adapter.setTitleValue(0);
            adapter.notifyDataSetChanged();

            // Cleared only after the adapter is reset, so leaving is allowed again.
            busy = false;
        }
    }


}
