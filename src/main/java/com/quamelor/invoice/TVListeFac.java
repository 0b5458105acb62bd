/*
 * Lists the documents of the EF table for one of two screens chosen by the paramEcran extra:
 * screen 767 shows EFTYP 3 rows and screen 768 shows every other type, and each screen keeps its
 * own filter settings. buildInvoiceList turns those settings and several PA parameters into one
 * SQL query. It walks the result into a flat list of header, row and message ReportItems that
 * RowAdapter draws in the RecyclerView, and reloadList rebuilds that list after each change. A tap
 * on a row opens the editor or an action menu (view, duplicate, print, share, email, settle, undo
 * a settlement, change status, convert). Confirmation dialogs report back through onAlertConfirmed
 * and onAlertCancelled by numeric code. onCreate also accepts a .df6 archive through an
 * ACTION_VIEW intent, unzips and checks it, and after confirmation moves the extracted database
 * over the data database. The Changed settings tell onActivityResult whether the list must be
 * rebuilt when the editor returns.
 */
package com.quamelor.invoice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.provider.OpenableColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quamelor.R;
import com.quamelor.dxplus.ZipArchiver;
import com.quamelor.moteur.CodeLabel;
import com.quamelor.moteur.DatabaseManager;
import com.quamelor.moteur.DatabaseReader;
import com.quamelor.moteur.ImportHeader;
import com.quamelor.moteur.MenuActivity;
import com.quamelor.moteur.PdfPrintAdapter;
import com.quamelor.moteur.ReportItem;
import com.quamelor.moteur.RowAdapter;
import com.quamelor.moteur.Welcome;
import com.quamelor.moteur.affPDF;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/// / //////////////////////////////
/// / <summary>
/// / Gere les liste des factures/devis/reglements
/// / </summary>
/// / ///////////////////////////////////////////////
public class TVListeFac  extends MenuActivity {


    /**
     * Category value given to the document rows and to the first group header; onItemClick reacts
     * only to items whose category is 2, which is this value.
     */
    private static final int VAL_OK = 2;

    /**
     * The adapter is built in onCreate on the items list, and reloadList clears and refills that
     * same list object instead of replacing it, so the adapter keeps showing the current rows
     * after notifyDataSetChanged.
     */
    private RowAdapter adapter = null;
    private ArrayList<ReportItem> items = null;
    private int duplicateId = 0;
    /**
     * Selects the screen. 767 works on EFTYP 3 documents with the PageIndex, UnitCount, CellCount,
     * PartCount, Locked and QuotesChanged settings. 768 works on every other type with Limit,
     * LowerBound, UpperBound, Steps, Visible and InvoicesChanged. onCreate overwrites this default
     * from the paramEcran extra before anything reads it.
     */
    private int screenType = 767;

    /**
     * Set once the date picker is shown and cleared by dismissListener, so a second settle request
     * while the dialog is open does nothing.
     */
    private boolean pickerOpen = false;
    /**
     * Holds the document id that sendByEmail works on.
     */
    private int emailDocumentId = 0;
    /**
     * EFID of the document that a 10226 or 10232 confirmation turns back into a draft. It is set
     * only when the newest numbered document has status 1, and it is reset to 0 whichever button
     * answers the dialog.
     */
    private int pendingEditId = 0;
    /**
     * Document id of the row whose menu is open. showItemMenu sets it because the menu click
     * listener only passes an action code to onMenuItemSelected, which then acts on this id.
     */
    private int selectedId;
    private int busyFlag = 0;


    /**
     * Copies the stream into outputFile in 1 KB chunks until read returns -1. An exception is only
     * logged, so a failed copy leaves a partial or absent file; importDf6Archive then meets it
     * through its own existence, unzip and header checks.
     */
    private void copyStreamToFile(InputStream inputStream, String outputFile) {
        try {
            OutputStream out = new FileOutputStream(new File(outputFile));
            byte[] buffer = new byte[1024];
            int length = 0;
            while((length = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }

            out.close();
        } catch (Exception e) {
            storage.logDebug("SQL", "InputStreamToFile exception: " + e.getMessage());
        }
    }

    /// / ///////////////////////////////
    /// <summary>
    /// Choisir la date de la facture lors d'un basculement en règlement
    /// </summary>
    /// / ///////////////////////////////
    private void showDatePicker(Date pContract,int pId) {

        // Guard against a second picker; only the dismiss listener clears the flag, and it does so
        // whether a date was chosen or the dialog was cancelled.
        if (pickerOpen) return;

        // The document's own EFDA becomes the earliest selectable day below, so a settlement
        // cannot be dated before the document it settles.
        long mindate = pContract.getTime();

        Date today = Calendar.getInstance().getTime();
        org.joda.time.DateTime mCal = new org.joda.time.DateTime(today);
        int myYears = mCal.getYear();
        // DatePickerDialog counts months from 0 while Joda counts from 1, so one is subtracted
        // here and onDateSet adds it back. Example: a Joda month of 3 opens the picker on month
        // index 2.
        int myMonth = mCal.getMonthOfYear() - 1;
        int myDay = mCal.getDayOfMonth();
        DatePickerDialog.OnDateSetListener myDateListener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int month, int day) {

                // Builds midnight of the chosen day. createReceipt stores it as the RE date and
                // sets the document to status 3, and reloadList then shows the new status label.
                org.joda.time.DateTime currentMSDate = new org.joda.time.DateTime(year, month + 1, day, 0, 0);
                createReceipt(pId, currentMSDate);
                reloadList();

            }
        };

        DatePickerDialog d;

        d = new DatePickerDialog(TVListeFac.this, myDateListener, myYears, myMonth, myDay);


        // Hides the calendar view so only the spinners show; the version check keeps the call to
        // platforms that have setCalendarViewShown.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            d.getDatePicker().setCalendarViewShown(false);

        }
        DatePicker dp = d.getDatePicker();
        dp.setMinDate(mindate);

        d.setOnDismissListener(dismissListener);
        d.show();

        // Set after show, so calls made before the dialog exists are not blocked and every later
        // call returns at the guard until dismissListener resets it.
        pickerOpen = true;
    }

    /**
     * Shared listener for the settlement date picker; resetting pickerOpen on dismiss covers both
     * a chosen date and a cancelled dialog.
     */
    private DialogInterface.OnDismissListener dismissListener =
            new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface arg0) {
                    storage.logDebug("PICKER", "out" );
                    pickerOpen = false;
                }
            };

    /**
     * Reads the DISPLAY_NAME column of the first row the resolver returns for pUri. It returns
     * null when that column is absent, and onCreate then treats the file as having no extension
     * and refuses it.
     */
    private String getDisplayName(ContentResolver pContentResolver, Uri pUri) {
        Cursor returnCursor =
                pContentResolver.query(pUri, null, null, null, null);
        returnCursor.moveToFirst();
        int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        String returnValue = null;

        if (nameIndex >= 0) {
            returnValue = returnCursor.getString(nameIndex);
        }
        return returnValue;
    }


    /// / ///////////////////////////////
    /// <summary>
    /// Cree un nouveau document et ouvre l'editeur
    /// </summary>
    /// / ///////////////////////////////
    private void openNewInvoice() {

        // Count gate: buildInvoiceList passes the unfiltered EF row count to storage.setLevel.
        // When debug mode is off and that level is above 2, no document is created and the plan
        // dialog is shown. Example: three EF rows give level 3, 3 > 2, so the request is refused.
        if ((!storage.isDebugMode()) && (storage.getLevel() > 2)) {
            showNoPlanDialog();
            return;
        }

        int nId = 0;
        // Screen 767 creates an EFTYP 3 row and screen 768 an EFTYP 1 row, matching the types each
        // screen's query shows.
        int nTyp = (screenType == 767) ? 3 : 1;

        // The row is inserted before the editor opens, and its new id travels as paramId, so the
        // editor always works on an existing row.
        nId = db.insertEntry(nTyp, 0);

        // Raises the current screen's reload flag; onActivityResult rebuilds the list when the
        // editor returns with RESULT_OK and this flag is above 0.
        if (screenType == 767) {
            settings.setQuotesChanged(1);
        }
        else {
            settings.setInvoicesChanged(1);
        }

        Intent intent = new Intent(TVListeFac.this, TVModiFac.class);

        intent.putExtra("paramId", nId);
        intent.putExtra("paramDup", 0);
        intent.putExtra("paramEcran", screenType);

        // Request code 137 is the one onActivityResult checks for editor returns.
        startActivityForResultWithFade(intent, 137);
    }



    /// / /////////////////////////////////////////////////////////
    /// <summary>
    /// Lit les donnees depuis la base de donnees
    /// </summary>
    /// / ///////////////////////////////////////////////////////
    private ArrayList<ReportItem> buildInvoiceList() {

        // Builds the list in four stages. It reads the screen's filter settings and turns them
        // into SQL fragments that each start with AND. It reads layout choices from PA: the amount
        // column, grouping and sort. It walks the cursor, adding a header whenever the group title
        // changes and one row per document. The first item is a 1998 title and the last a blank
        // 1999 item.
        ArrayList<ReportItem> mList = new ArrayList<ReportItem>();
        String myListeItem;



        // Text of the top title item; screen 767 uses its own resource.
        myListeItem = storage.getStringResource("TIT_fac");
        if (screenType == 767) {
            myListeItem = storage.getStringResource("TIT_facDev");
        }

        int myComboOption = 0;
        int myFrom = 0;
        int myUntil = 0;
        int myTo = 0;
        String myWhere = "";

        int nPAI = 0;
        int nPAI2 = 0;


        // combo option de filtre
        if (screenType == 767) {
            // Four filter values per screen: the option slider, the year slider index, the year
            // value parsed from the list, and the period. showSettingsDialog writes them in this
            // pairing: 767 option in PageIndex, index in UnitCount, year in CellCount, period in
            // PartCount; 768 in Limit, LowerBound, UpperBound and Steps.
            myComboOption = settings.getPageIndex();
        }
        else {
            myComboOption = settings.getLimit();
        }


        if (screenType == 767) {
            myFrom = settings.getUnitCount();
        }
        else {
            myFrom = settings.getLowerBound();
        }

        if (screenType == 767) {
            myUntil = settings.getCellCount();
        }
        else {
            myUntil = settings.getUpperBound();
        }

        if (screenType == 767) {
            myTo = settings.getPartCount();
        }
        else {
            myTo = settings.getSteps();
        }


        // construction de la partie sql where dans le cas des devis
        if (screenType == 767) {

            // Screen 767 options: 0 keeps every EFTYP 3 row, 1 keeps status 4 or 1, 2 keeps status
            // 0. Any other value adds no condition at all.
            if (myComboOption == 0) myWhere = myWhere + String.format("AND EFTYP=%d ", 3);
            if (myComboOption == 1) myWhere = myWhere + String.format("AND (EFTOP=%d OR EFTOP=%d) AND EFTYP=%d ", 4, 1, 3);
            if (myComboOption == 2) myWhere = myWhere + String.format("AND EFTOP=%d AND EFTYP=%d ", 0, 3);

        }


        // construction de la partie sql where dans le cas des factures
        if (screenType == 768) {

            // Screen 768 options: 0 keeps every type except 3, 1 keeps type 1 at status 0, 2 keeps
            // type 1 at status 1 or 2, 3 keeps type 1 at status 3, 4 keeps type 2. Any other value
            // adds no condition at all.
            if (myComboOption == 0) myWhere = myWhere + String.format("AND EFTYP!=%d ", 3);
            if (myComboOption == 1) myWhere = myWhere + String.format("AND EFTOP=%d AND EFTYP=%d ", 0, 1);
            if (myComboOption == 2)	myWhere = myWhere + String.format("AND (EFTOP=%d OR EFTOP=%d) AND EFTYP=%d ", 1, 2, 1);
            if (myComboOption == 3) myWhere = myWhere + String.format("AND EFTOP=%d AND EFTYP=%d ", 3, 1);
            if (myComboOption == 4) myWhere = myWhere + String.format("AND EFTYP=%d ", 2);


        }


        // The year filter needs both a non-zero slider index and a non-zero year value. Each '%%'
        // comes out of String.format as a single '%', so SQLite's strftime receives '%Y'. Example:
        // a year value Y adds strftime('%Y',EFDA)='Y'.
        if ((myFrom > 0) && (myUntil > 0)) {
            myWhere = myWhere + String.format("AND strftime('%%Y',EFDA)='%d' ", myUntil);

            // Period 1 to 4 selects a quarter of three months and 5 to 16 selects the single month
            // numbered period minus 4. Period 0 or anything above 16 keeps the whole year.
            // Example: period 2 keeps months 04, 05 and 06, and period 7 keeps month 03. %02d pads
            // to two digits to match strftime('%m').
            if (myTo > 0) {

                // trimestres
                if (myTo == 1) myWhere = myWhere + String.format("AND (strftime('%%m',EFDA)='%02d' OR strftime('%%m',EFDA)='%02d' OR strftime('%%m',EFDA)='%02d') ", 1,2,3);
                if (myTo == 2) myWhere = myWhere + String.format("AND (strftime('%%m',EFDA)='%02d' OR strftime('%%m',EFDA)='%02d' OR strftime('%%m',EFDA)='%02d') ", 4,5,6);
                if (myTo == 3) myWhere = myWhere + String.format("AND (strftime('%%m',EFDA)='%02d' OR strftime('%%m',EFDA)='%02d' OR strftime('%%m',EFDA)='%02d') ", 7,8,9);
                if (myTo == 4) myWhere = myWhere + String.format("AND (strftime('%%m',EFDA)='%02d' OR strftime('%%m',EFDA)='%02d' OR strftime('%%m',EFDA)='%02d') ", 10,11,12);

                // mois
                if (myTo == 5) myWhere = myWhere + String.format("AND strftime('%%m',EFDA)='%02d' ", 1);
                if (myTo == 6) myWhere = myWhere + String.format("AND strftime('%%m',EFDA)='%02d' ", 2);
                if (myTo == 7) myWhere = myWhere + String.format("AND strftime('%%m',EFDA)='%02d' ", 3);
                if (myTo == 8) myWhere = myWhere + String.format("AND strftime('%%m',EFDA)='%02d' ", 4);
                if (myTo == 9) myWhere = myWhere + String.format("AND strftime('%%m',EFDA)='%02d' ", 5);
                if (myTo == 10) myWhere = myWhere + String.format("AND strftime('%%m',EFDA)='%02d' ", 6);
                if (myTo == 11) myWhere = myWhere + String.format("AND strftime('%%m',EFDA)='%02d' ", 7);
                if (myTo == 12) myWhere = myWhere + String.format("AND strftime('%%m',EFDA)='%02d' ", 8);
                if (myTo == 13) myWhere = myWhere + String.format("AND strftime('%%m',EFDA)='%02d' ", 9);
                if (myTo == 14) myWhere = myWhere + String.format("AND strftime('%%m',EFDA)='%02d' ", 10);
                if (myTo == 15) myWhere = myWhere + String.format("AND strftime('%%m',EFDA)='%02d' ", 11);
                if (myTo == 16) myWhere = myWhere + String.format("AND strftime('%%m',EFDA)='%02d' ", 12);


            }
        }

        // Exclusions set by the toggle in showSettingsDialog: 767 drops status 4 and 768 drops
        // status 3. They are appended last, and the query template supplies the space before ORDER
        // BY.
        if ((screenType == 767) && (settings.isLocked())) {
            myWhere = myWhere + String.format("AND EFTOP<>%d", 4);
        }


        if ((screenType == 768) && (settings.isVisible())) {
            myWhere = myWhere + String.format("AND EFTOP<>%d", 3);
        }

        db.openDatabase();
        String szReq1 = "";

        // nombre de facture
        szReq1 = String.format( "SELECT COUNT(*) FROM EF");
        // Counts every EF row, of every type and archived or not. The count goes to
        // storage.setLevel, and the creation gates in openNewInvoice and onMenuItemSelected
        // compare it with 2.
        int nCountA = db.queryInt(szReq1, false, false);
        storage.setLevel(nCountA);



        // Top title item, holding TIT_fac or TIT_facDev as chosen above.
        mList.add(new ReportItem(myListeItem, 1998));

        // construction de la requette
        int nCnt = 0;
        int nPA1200 = 0;
        // Tax regime 1 forces amounts from EFMTNETAP. Otherwise PA 1215 decides: 2 means
        // EFMTNETAP (column 5); any other value means column 15, which is EFMTHNET despite the
        // local name nTToSg.
        if (settings.getTaxRegime() != 1) {

            szReq1 = String.format("SELECT PAI FROM PA WHERE PAID = %d", 1215);
            nPA1200 = db.queryInt(szReq1, false, false);

        }
        else {
            nPA1200 = 2;
        }

        // Display summary tab
        if (screenType == 767) {
            String req = String.format("SELECT PAI FROM PA WHERE PAID = %d", 2711);
            nPAI2 = db.queryInt(req, false, false);
        }

        if (screenType == 768) {
            String req = String.format("SELECT PAI FROM PA WHERE PAID = %d", 2712);
            nPAI2 = db.queryInt(req, false, false);
        }

        // regroupement par titres
        String req = "";
        // PA 1208 (767) or 1209 (768) turns grouping on when positive. With it at 0, every group
        // title stays empty, so only one header is added.
        if (screenType == 767) {
            req = String.format("SELECT PAI FROM PA WHERE PAID = %d", 1208);
        }
        else {
            req = String.format("SELECT PAI FROM PA WHERE PAID = %d", 1209);
        }

        nPAI = db.queryInt(req, false, false);

        // tri
        if (screenType == 767) {
            // PA 1203 or 1204 picks the ORDER BY below. The same value chooses the group title in
            // the loop, so groups follow the sort key: date sorts group by month and year, name
            // sorts by client, status sorts by status label.
            req = String.format("SELECT PAI FROM PA WHERE PAID = %d", 1203);
        }
        else {
            req = String.format("SELECT PAI FROM PA WHERE PAID = %d", 1204);
        }

        int nTri = db.queryInt(req, false, false);

        switch (nTri) {

            case 1:
                szReq1 = "EFDA ASC,EFNUM ASC, LIB ASC";
                break;
            case 2:
                szReq1 = "EFDA DESC,EFNUM DESC, LIB ASC";
                break;
            case 3:
                szReq1 = "LIB ASC,EFDA ASC, EFNUM ASC";
                break;
            case 4:
                szReq1 = "LIB ASC,EFDA DESC,EFNUM DESC";
                break;
            case 5:
                szReq1 = "EFTOP ASC,EFDA ASC,EFNUM ASC";
                break;
            case 6:
                szReq1 = "EFTOP ASC,EFDA DESC,EFNUM DESC";
                break;
            case 7:
                szReq1 = "EFTOP ASC,LIB ASC";
                break;
            default:
                szReq1 = "";
                break;
        }


        // Column positions read below: 0 CLPP, 1 CLSO, 2 CLNO, 3 EFNUM, 4 EFDA, 5 EFMTNETAP, 6
        // EFTOP, 7 EFTIT, 8 EFID, 9 EFPRFIX, 10 EFTYP, 11 LIB, 12 RDATE, 13 CLPRE, 14 SGPA, 15
        // EFMTHNET. LIB is name plus first name when CLPP equals the value formatted in (1), and
        // CLSO otherwise, so name sorts use the same text as the client label. RDATE is 'MM/YYYY'
        // for month groups. Rows with EFARC other than 0 are never listed.
        String szFormat =
                "SELECT CL.CLPP, CL.CLSO,CL.CLNO,EF.EFNUM, EF.EFDA, EF.EFMTNETAP, EF.EFTOP," + "EF.EFTIT,EF.EFID, EF.EFPRFIX, EF.EFTYP, (CASE WHEN CL.CLPP=%d THEN (CL.CLNO || ' ' || CL.CLPRE) ELSE CL.CLSO END) AS LIB," +
                        " (strftime('%%m',EF.EFDA) || '/' || strftime('%%Y',EF.EFDA)) AS RDATE, CL.CLPRE, SG.SGPA, EF.EFMTHNET " +
                        "FROM EF LEFT JOIN CL ON(CL.CLID=EF.CLID) LEFT JOIN SG ON(SG.EFID=EF.EFID) WHERE EFARC=0 %s ORDER BY %s";

        String szQuery = String.format(szFormat, 1, myWhere, szReq1);

        storage.logDebug("req %s", szQuery);

        // Read straight from DatabaseManager.database, which db.openDatabase above makes ready;
        // the cursor is closed before db.closeDatabase.
        Cursor c = DatabaseManager.database.rawQuery(szQuery,  null);

        // A null or empty cursor skips the loop entirely, so nCnt stays 0 and the empty-list
        // branch below supplies a header and a message.
        if (c != null && c.getCount() > 0) {

            c.moveToFirst();

            int nCptTri = 0;
            String titleGroup ="";
            // Seed for the change test: the first row opens a header unless its title is exactly
            // this text. With grouping off every title is empty, so the list gets a single header.
            // With grouping on, a header is added whenever a row's title differs from the previous
            // row's. Equal titles only form one group when the sort puts them next to each other.
            String titleGroupOld = "LONDON/2000";

            do {

                int nTop = 0;
                nTop = db.getIntOrZero(c, 6);



                int nNumFet = 0;
                int nIdF = 0;

                nIdF = db.getIntOrZero(c, 8);
                nNumFet = db.getIntOrZero(c, 10);
                int nTotAp = 0;
                int nTMP  = 0;

                int nTToSg = 0;
                nTMP = db.getIntOrZero(c, 5);

                // Both amounts are read on every row, and the PA 1215 choice made before the loop
                // decides which one is displayed.
                nTToSg = db.getIntOrZero(c, 15);

                if (nPA1200 == 2) {
                    nTotAp = nTMP;
                }
                else {
                    nTotAp = nTToSg;
                }

                // Name and first name are joined with a space; invoiceClientName receives this
                // with CLPP and CLSO and returns the label used as row title and as the client
                // group title.
                myListeItem = String.format("%s %s",db.getStringOrEmpty(c, 2), db.getStringOrEmpty(c, 13));
                String szClientName = formatter.invoiceClientName(db.getIntOrZero(c, 0), db.getStringOrEmpty(c, 1), myListeItem);

                // EFDA is parsed and reformatted in the short date format for the row text.
                Date myDateE = db.parseDate(db.getStringOrEmpty(c, 4));
                String szCompl2 = storage.formatDateShort(myDateE);


                String szLibelle = "";
                String szLibelle2 = "";
                String szLibelle3 = "";

                // Status 0 rows have no number yet, so FAC_affBrou gets only date and amount.
                // Numbered rows get prefix, number, date and amount through FAC_affNorm.
                if (nTop == 0) {

                    szLibelle = String.format(storage.getStringResource("FAC_affBrou"), szCompl2, formatter.formatCurrency(nTotAp, true));
                }
                else {

                    szLibelle = String.format(storage.getStringResource("FAC_affNorm"),db.getStringOrEmpty(c, 9), db.getIntOrZero(c, 3), szCompl2, formatter.formatCurrency(nTotAp, true));

                }


                // Status label: 0 gives FAC_topBrou, 1 and 4 FAC_topVal, 2 FAC_topPart, 3
                // FAC_topReg. Any other status leaves it empty, and the second line then reads '()
                // ' followed by the title.
                if (nTop == 0) {
                    szLibelle3 = storage.getStringResource("FAC_topBrou");

                }
                else {

                    if (nTop == 1) {
                        szLibelle3 = storage.getStringResource("FAC_topVal");
                    }
                    else {
                        if (nTop == 3) {
                            szLibelle3 = storage.getStringResource("FAC_topReg");

                        }
                        else {

                            if (nTop == 4) {
                                szLibelle3 = storage.getStringResource("FAC_topVal");

                            }
                            else {
                                if (nTop == 2) {
                                    szLibelle3 = storage.getStringResource("FAC_topPart");

                                }
                            }

                        }
                    }
                }

                szLibelle2 = String.format("(%s) %s", szLibelle3, db.getStringOrEmpty(c, 7));


                titleGroup = "";

                // Group title by sort: 1 and 2 use RDATE, 3 and 4 the client label, 5 to 7 the
                // status label from pstLabel. Any other sort value leaves the title empty even
                // with grouping on.
                if (nPAI > 0) {

                    switch (nTri) {

                        case 1:
                        case 2:
                            titleGroup = db.getStringOrEmpty(c,12);
                            break;
                        case 3:
                        case 4:
                            titleGroup = szClientName;
                            break;
                        case 5:
                        case 6:
                        case 7:
                            titleGroup = formatter.pstLabel(nTop, screenType);
                            break;
                    }
                }

                if (nPAI2 > 0) {
                    db.getIntOrZero(c, 14);
                }



                if (!titleGroupOld.equals(titleGroup)) {

                    ReportItem myNewItem = null;

                    // Only the first header carries the period title from buildPeriodTitle and the
                    // codes 426 and 427, the same codes onToolbarAction handles for adding a
                    // document and opening the filter settings. Later headers carry only their
                    // title.
                    if (nCptTri > 0) {
                        myNewItem = new ReportItem(titleGroup, 1999);
                    }
                    else{
                        myNewItem = new ReportItem(titleGroup, buildPeriodTitle(), VAL_OK, 1999, 0, 426, 427);

                    }
                    mList.add(myNewItem);
                    nCptTri++;

                }
                titleGroupOld = titleGroup;
                // One row per document: client label, main text, category VAL_OK and kind 2017,
                // then EFID, EFTYP and EFTOP, then the status-plus-title line. onItemClick later
                // reads the id, type and status back from the item.
                mList.add(new ReportItem(szClientName,szLibelle,VAL_OK, 2017, nIdF, nNumFet, nTop, szLibelle2, 0));
                nCnt++;

            } while (c.moveToNext());
            c.close();
        }

        // Nothing was listed, so the screen's non-archived rows are counted without filters. A
        // positive count means the filters hide everything (FAC_nosel texts); zero means no
        // document exists yet (FAC_nofac texts, one pair per screen).
        if (nCnt == 0) {

            if (screenType == 767) {
                szReq1 = String.format("SELECT COUNT(*) FROM EF WHERE EFARC=0 AND EFTYP=%d", 3);
            }
            else {
                szReq1 = String.format("SELECT COUNT(*) FROM EF WHERE EFARC=0 AND EFTYP!=%d", 3);
            }

            int nItemSansFiltre = db.queryInt(szReq1, false, false);

            String szError = "";
            if (nItemSansFiltre > 0) {

                szError = storage.getStringResource("FAC_nosel1") + " " + storage.getStringResource("FAC_nosel2");


            }
            else
            {
                if (screenType == 767)
                {
                    szError = storage.getStringResource("FAC_nofac1Dev") + " " + storage.getStringResource("FAC_nofac2Dev");
                }
                else
                {
                    szError = storage.getStringResource("FAC_nofac1") + " " + storage.getStringResource("FAC_nofac2");

                }

            }


            myListeItem = "";
            // Only when hidden rows exist does the header keep the period title and the 426 and
            // 427 codes. With no documents at all, a plain category 1 header is used.
            if (nItemSansFiltre > 0) {


                myListeItem = "";

                ReportItem myNewItem = null;
                myNewItem = new ReportItem(myListeItem, buildPeriodTitle(), VAL_OK, 1999, 0, 426, 427);


                mList.add(myNewItem);
            }
            else {
                mList.add(new ReportItem(myListeItem,myListeItem,1,1999,0,0, 426));
            }

            // Message item of kind 2014 shown under that header.
            mList.add(new ReportItem(szError,2014));



        }
        // Every query of this method runs between the openDatabase call above and this close; the
        // trailing blank item is added afterwards and is present in every result.
        db.closeDatabase();
        mList.add(new ReportItem("", 1999));
        return mList;
    }


    /// / ////////////////////////////////////////::
    /// <summary>
    /// Recharge la liste
    /// </summary>
    /// / ////////////////////////////////////////::
    private void reloadList() {

        // Rebuilds the whole list on each call. Callers invoke it after every write, so rows,
        // headers and the level used by the creation gates stay current.
        storage.logDebug("ARG", "recharge totale");
        // Cleared and refilled in place, because the adapter holds a reference to this list
        // object.
        items.clear();
        ArrayList<ReportItem> mList = buildInvoiceList();

        items.addAll(mList);
        adapter.notifyDataSetChanged();


    }



    /// / //////////////////////////////////
    /// <summary>
    /// Initialise les vues
    /// </summary>
    /// / //////////////////////////////////
    private void initViews() {

    }








    /// / ////////////////////////////////////
    /// <summary>
    /// Confirmer une boite de dialogue
    /// </summary>
    /// / ////////////////////////////////////
    public void onAlertConfirmed(int pCode,int pID) {


        // Dispatch on the dialog code. 10224 installs an imported database, 10237 takes a settled
        // document back to status 1, and 10226 and 10232 turn the newest numbered document back
        // into a draft. Only 10237 uses pID; the draft paths read pendingEditId, since their
        // dialogs pass 0.
        if (pCode==10224) {

            storage.logDebug("SQL", "INTEGRATION NOUVELLE BDD");
            // la base importee doit exister
            if (!storage.fileExists(storage.getDbPath())) {
                return;
            }

            // detruire l'ancienne BDD
            storage.deleteFile(storage.getDataDbPath());


            // The old data database is deleted first, then the extracted file at getDbPath is
            // moved onto its path. The rename result is only logged, and initDatabase then opens
            // whatever file is at the data path.
            if (new File(storage.getDbPath()).renameTo(new File(storage.getDataDbPath()))) {
                storage.logDebug("SQL", "file is renamed..");
            }
            else {
                storage.logDebug("SQL", "gros probleme..");
            }

            // initDatabase reports success as 1000; any other code is only logged and the method
            // carries on.
            int nCodeSQL = db.initDatabase();

            if (nCodeSQL != 1000) {
                storage.logDebug("SQL", "probleme SQL");
            }

            // redefinition des constantes
            formatter.loadSettings();
            formatter.resetDefaults();

            // Formatter settings are reloaded and reset before this rebuild, so the list and its
            // labels come from the new file.
            reloadList();

            storage.showShortToast(storage.getStringResource("IMP_ok"));


        }


        if (pCode==10237) {

            db.openDatabase();
            // Status goes back to 1 before the settlement records are removed.
            String myReq = String.format("UPDATE EF SET EFTOP=%d WHERE EFID=%d", 1, pID);
            db.executeSql(myReq, false, false);

            // recuperer les id receipt associe
            myReq = String.format("SELECT REID FROM RF WHERE EFID=%d", pID);

            // REIDs are collected from RF before RF itself is deleted, because RF rows are the
            // only link from the document to its RE rows. Together this undoes what createReceipt
            // writes: one RE row, one RF link and status 3.
            Cursor c = DatabaseManager.database.rawQuery(myReq, null);
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();

                do {

                    myReq = String.format("DELETE FROM RE WHERE REID=%d", db.getIntOrZero(c,0));
                    db.executeSql(myReq, false, false);

                } while (c.moveToNext());
                c.close();
            }







            myReq = String.format("DELETE FROM RF WHERE EFID=%d", pID);
            db.executeSql(myReq, false, false);

            db.closeDatabase();

            reloadList();


        }


        if (pCode==10226) {

            if (pendingEditId > 0) {

                db.openDatabase();

                // Draft reset: status 0, number 0 and an empty prefix, then PA 2005 is lowered by
                // one and the document's SG rows are removed. This path follows
                // checkCreditNotePeriod on screen 768.
                String szRequette = String.format("UPDATE EF SET EFTOP=%d,EFNUM=0,EFPRFIX=\"%s\" WHERE EFID=%d", 0, "", pendingEditId);
                db.executeSql(szRequette,false,false);

                szRequette = String.format("UPDATE PA SET PAI=PAI-1 WHERE PAID=%d",2005);
                db.executeSql(szRequette,false,false);

                szRequette = String.format("DELETE FROM SG WHERE EFID=%d", pendingEditId);
                db.executeSql(szRequette,false,false);

                db.closeDatabase();

                reloadList();

            }

            // Cleared whether or not a document was pending, so checkPeriodClosing accepts calls
            // again.
            busyFlag = 0;
            pendingEditId = 0;

        }


        if (pCode==10232) {


            if (pendingEditId > 0) {

                db.openDatabase();

                // Same draft reset as 10226, but for checkAnnualClosing on screen 767, and it
                // lowers PA 2008 instead of 2005.
                String szRequette = String.format("UPDATE EF SET EFTOP=%d,EFNUM=0,EFPRFIX=\"%s\" WHERE EFID=%d", 0, "", pendingEditId);
                db.executeSql(szRequette,false,false);

                szRequette = String.format("UPDATE PA SET PAI=PAI-1 WHERE PAID=%d",2008);
                db.executeSql(szRequette,false,false);

                szRequette = String.format("DELETE FROM SG WHERE EFID=%d", pendingEditId);
                db.executeSql(szRequette,false,false);

                db.closeDatabase();

                reloadList();

            }

            busyFlag = 0;
            pendingEditId = 0;
        }



    }


    /// / ////////////////////////////////
    /// <summary>
    /// Annuler les boites de dialogue
    /// </summary>
    /// / ////////////////////////////////
    public void onAlertCancelled(int pCode, int pID) {

        // Cancelling the import deletes the extracted database so a later import starts clean.
        // Cancelling a draft reset only clears the pending state. Code 10237 has no cancel action.
        if (pCode==10224) {

            storage.logDebug("SQL", "ANNULATION INTEGRATION NOUVELLE BDD");
            storage.deleteFile(storage.getDbPath());
            storage.showShortToast(storage.getStringResource("IMP_niet"));
        }


        if (pCode==10226)
        {
            busyFlag = 0;
            pendingEditId = 0;
        }

        if (pCode==10232)
        {
            busyFlag = 0;
            pendingEditId = 0;
        }
    }

    /**
     * Maps the codes built by showItemMenu to actions on selectedId. Codes 101 and 109 create a
     * document, so they share the count gate of openNewInvoice but show showBlockedDialog instead
     * of the purchase offer. Print, share and email run only when checkStoragePermission returns
     * true.
     */
    public void onMenuItemSelected(int pKind, int pItem) {

        switch (pItem) {

            case 100:
                viewInvoicePdf(selectedId);
                break;
            case 101:
                if ((!storage.isDebugMode()) && (storage.getLevel() > 2)) {
                    showBlockedDialog();
                    return;
                }
                else {
                    duplicateAndEdit(selectedId);
                }
                break;
            case 102:
                if (checkStoragePermission())  printInvoice(selectedId);

                break;
            case 103:
                if (checkStoragePermission()) {shareInvoicePdf(selectedId);}

                break;
            case 104:

                if (checkStoragePermission()) {prepareEmail(selectedId);}

                break;
            case 105:
                // Code 105 settles the document: openInvoicePdf reads its date and opens the date
                // picker, whose choice goes to createReceipt.
                openInvoicePdf(selectedId);
                break;
            case 106:
                // Code 106 asks before undoing a settlement, through dialog code 10237.
                confirmCloseInvoice(selectedId);
                break;
            case 107:
                // 107 sets status 4 and 108 sets it back to 1; showItemMenu offers these only on
                // screen 767, for status 1 and 4 respectively.
                setInvoiceStatus(selectedId, 4);
                break;
            case 108:
                setInvoiceStatus(selectedId, 1);
                break;
            case 109:

                if ((!storage.isDebugMode()) && (storage.getLevel() > 2)) {
                    showBlockedDialog();
                    return;
                }
                else {
                    convertToTransaction(selectedId);
                }

                break;
        }

    }

    /**
     * Starts the purchase flow with request code 136; the positive button of showNoPlanDialog
     * calls it.
     */
    public void startEditorForResult() {
        startPurchase(this,136);

    }

    /// / /////////////////////////////////
    /// <summary>
    /// montre les labels dependants du mois
    /// </summary>
    /// / /////////////////////////////////
    public void showMonthLabel(int nProgress, TextView pView) {

        // Label for the period slider value, on the same 0 to 16 scale buildInvoiceList uses.
        pView.setText(formatter.periodLabel(nProgress, false));
    }

    /// / ///////////////////////////////////
    /// <summary>
    /// Montre les options de periode choisie pour l'utilisateur
    /// </summary>
    public void showPeriodLabel(int nProgress, TextView pView) {

        // Label for the option slider, worded per screen by pstFilterLabel.
        pView.setText(formatter.pstFilterLabel(nProgress,screenType));

    }


    /// / ////////////////////////////////
    /// <summary>
    /// Montre les options
    /// </summary>
    /// / ////////////////////////////////
    public void showItemMenu(int pIndex, int pKind, int pStatus) {

        // Actions 100 to 104 are always present. Kind 230 (type 2 rows, or any status 3 row) adds
        // 106 for status 3 and 105 for status 1. Kind 231 adds 109 on screen 767 or 105 otherwise,
        // and on 767 also 107 for status 1 or 108 for status 4. Example: a 767 row at status 1
        // gets 100 to 104, 109 and 107.
        selectedId = pIndex;
        ArrayList<CodeLabel> menuItems = new ArrayList<CodeLabel>();
        menuItems.add(new CodeLabel(100,storage.getStringResource("MIM_visu") ));
        menuItems.add(new CodeLabel(101, storage.getStringResource("MIM_dup") ));
        menuItems.add(new CodeLabel(102, storage.getStringResource("MIM_imp")));
        menuItems.add(new CodeLabel(103, storage.getStringResource("MIM_ouvrir") ));
        menuItems.add(new CodeLabel(104,storage.getStringResource("MIM_email") ));

        // & on two booleans evaluates both sides and gives the same result as && here.
        if ((pKind == 230) & (pStatus == 3)) {
            menuItems.add(new CodeLabel(106, storage.getStringResource("MIM_enlevclot") ));

        }

        if ((pKind == 230) & (pStatus == 1)) {
            menuItems.add(new CodeLabel(105,  storage.getStringResource("MIM_marqclot") ));

        }

        if (pKind == 231) {
            if (screenType == 767) {
                menuItems.add(new CodeLabel(109,  storage.getStringResource("MIM_devfac") ));
            } else {
                menuItems.add(new CodeLabel(105,  storage.getStringResource("MIM_marqclot") ));

            }

            if ((screenType == 767) && ((pStatus == 1) || (pStatus == 4))) {

                if (pStatus == 1) {
                    menuItems.add(new CodeLabel(107,  storage.getStringResource("MIM_marqrefus") ));
                } else {
                    menuItems.add(new CodeLabel(108,  storage.getStringResource("MIM_enlevmarq") ));
                }

            }
        }


        // The dialog shows only the labels; the clicked index maps back through menuItems to the
        // action code, so both lists must keep the same order.
        ArrayList<String> myStringArray = new ArrayList<>();
        for(CodeLabel myVal:menuItems) {
            myStringArray.add(myVal.getLabel());
        }

        CharSequence[] myMap  = myStringArray.toArray(new CharSequence[myStringArray.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(TVListeFac.this, R.style.dialogCustom);

        builder.setTitle(null).setItems(myMap, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                int nTmpKind = pKind;
                onMenuItemSelected(nTmpKind, menuItems.get(which).getId());
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
        styleDialog(alert, false);
        
    }

    /// / /////////////////////////////////////
    /// <summary>
    /// Montre la notification de limite
    /// </summary>
    /// / /////////////////////////////////////
    public void showNoPlanDialog() {

        // Shown when openNewInvoice refuses to create a document; the positive button starts the
        // purchase flow and the negative one only closes.
        AlertDialog.Builder builder = new AlertDialog.Builder(TVListeFac.this);
        builder.setMessage(storage.getStringResource("VP_blapro"));
        builder.setNegativeButton(storage.getStringResource("VP_bof"), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton(storage.getStringResource("VP_go"), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                startEditorForResult();
            }
        });
        builder.show();

    }


    /// / /////////////////////////////////////////////		
    /// <summary>
    /// notification limiter par plan
    /// </summary>
    /// / /////////////////////////////////////////::
    public void showBlockedDialog() {

        // Used by the duplicate and convert actions when refused; it only offers OK, with no
        // purchase button.
        AlertDialog.Builder builder = new AlertDialog.Builder(TVListeFac.this);
        builder.setMessage(storage.getStringResource("VP_blapro"));
        builder.setPositiveButton(storage.getStringResource("GEN_ok"), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();

    }


    /**
     * ///////////////////////////////////
     * <summary>
     * Montre la boite de annee
     * </summary>
     * //////////////////////////////////
     */
    public void checkAnnualClosing() {

        // Runs only when the 767 filter has a year index, a year value and a single month (period
        // 5 to 16). Otherwise it logs and returns before busyFlag is set.
        int myFrom = settings.getUnitCount();
        if (myFrom == 0) {
            storage.logDebug("SQL", "pas d'annee 1");
            return;
        }

        int myUntil = settings.getCellCount();
        if (myUntil == 0) {
            storage.logDebug("SQL", "pas d'annee 2");
            return;
        }

        int myTo = settings.getPartCount();
        if (myTo == 0) {
            storage.logDebug("SQL", "pas e per");
            return;
        }

        if ((myTo < 5) || (myTo > 16)) {
            storage.logDebug("SQL", "pas dans la periode");
            return;
        }

        storage.logDebug("SQL", "ok ok");

        // While busyFlag is set, checkPeriodClosing returns at once. It is cleared when the
        // confirmation dialog is answered or cancelled, or straight away on the message-only path.
        busyFlag = 1;

        int nLastId = 0;
        int nNumber = 0;
        int nTop = 0;
        String szLast = "";

        boolean oFound = false;
        boolean oShow = false;
        String szMess = "";

        // effacer les donnees
        db.openDatabase();

        // Newest numbered EFTYP 3 document, ordered by date and then number, whatever the current
        // filter; only the first row is read.
        String req = String.format("SELECT EFTOP,EFNUM,EFPRFIX,EFID FROM EF WHERE EFTYP =%d AND EFTOP>%d ORDER BY EFDA DESC, EFNUM DESC LIMIT 1", 3, 0);

        Cursor c = DatabaseManager.database.rawQuery(req, null);
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();

            nTop = db.getIntOrZero(c, 0);
            nNumber = db.getIntOrZero(c, 1);
            szLast = db.getStringOrEmpty(c, 2);
            nLastId = db.getIntOrZero(c, 3);

            oFound = true;
            c.close();
        }

        db.closeDatabase();

        if (oFound == false) {
            szMess = storage.getStringResource("FAC_dvgestniet");
        }
        else {
            // Status 1 stores the document as pendingEditId and asks whether to reset it. Any
            // other status, or no numbered document at all, only shows a message.
            if (nTop == 1) {
                oShow = true;
                // The document number is its prefix followed by its number, e.g. prefix 'D' and
                // number 12 give 'D12'.
                String szNumber = String.format("%s%d", szLast, nNumber);
                szMess = String.format(storage.getStringResource("FAC_dvmodif"), szNumber);

                pendingEditId = nLastId;
            }
            else {
                String szNumber = String.format("%s%d", szLast, nNumber);
                szMess = String.format(storage.getStringResource("FAC_dvgestno"), szNumber);

            }

        }

        if (oShow) {

            AlertDialog.Builder builder = new AlertDialog.Builder(TVListeFac.this);

            builder.setMessage(szMess);
            builder.setPositiveButton(storage.getStringResource("GEN_ok"), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    onAlertConfirmed(10232,0);
                }
            });
            builder.setNegativeButton(storage.getStringResource("GEN_cancel"), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    onAlertCancelled(10232, 0);
                }
            });
            // The back key or a tap outside cancels as the button does, so busyFlag is cleared.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                public void onCancel(DialogInterface dialog) {
                    onAlertCancelled(10232, 0);
                }
            });
            builder.show();
        }
        else {

            AlertDialog.Builder builder = new AlertDialog.Builder(TVListeFac.this);

            builder.setMessage(szMess);
            builder.setPositiveButton(storage.getStringResource("GEN_ok"), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.show();
            busyFlag = 0;
            storage.logDebug("SQL", "pas dans la periode");
        }
    }

    /**
     * ///////////////////////////////////////////
     * <summary>
     * Duplique une facture
     * </summary>
     * //////////////////////////////////////////
     */
    public int copyInvoice(int pDocument, boolean pTransaction) {

        // Copies the EF header and DF lines of pDocument into a new document and returns its EFID.
        // It returns 0 when the source row is missing, when the insert yields no id, or when the
        // source has no lines. The copy is dated today and due after the source's EFCRE delay. It
        // is unnumbered (EFNUM 0, empty prefix), not archived and at status 0, and pTransaction
        // forces EFTYP 1.
        int nClientId = 0;
        int nMtFremb = 0;
        String szTitle = "";
        int nCre = 0;
        int nMth = 0;
        int nTyp = 0;
        int nTxt3Mt = 0;
        int nPouRem = 0;
        int nMtRem = 0;
        int nMtEsc = 0;
        int nMtFrPo = 0;
        int nMtHNet = 0;
        int nMtTx = 0;
        int nMtNetAp = 0;
        int nTxt1Po = 0;
        int nTxt1Ba = 0;
        int nTxt1Mt = 0;
        int nTxt2Po = 0;
        int nTxt2Ba = 0;
        int nTxt2Mt = 0;
        int nTxt3Po = 0;
        int nTxt3Ba = 0;

        // One openDatabase covers the read, every insert and LAST_INSERT_ROWID, and each return
        // path closes it again.
        db.openDatabase();

        // The 22 selected columns, the 22 reads below and the INSERT column list are matched by
        // position, not by variable name: nMtFremb holds EFMTFREMB, nMtHNet holds EFMTHNET and
        // nTxt3Mt holds EFTXT3MT. To add or move a column, change it in all three places in the
        // same order.
        String req = String.format("SELECT CLID, EFCRE, EFMTH, EFTIT, EFTYP,EFPOUREM,EFMTREM,EFMTESC,EFMTFRPO,EFMTFREMB,EFMTHNET," +
                "EFMTTX,EFMTNETAP,EFTXT1PO,EFTXT1BA,EFTXT1MT,EFTXT2PO,EFTXT2BA,EFTXT2MT,EFTXT3PO,EFTXT3BA,EFTXT3MT FROM EF WHERE EFID=%d", pDocument);

        Cursor c = DatabaseManager.database.rawQuery(req, null);
        boolean oFound = false;
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();

            oFound = true;

            nClientId = db.getIntOrZero(c, 0);
            nCre = db.getIntOrZero(c, 1);
            nMth = db.getIntOrZero(c, 2);
            szTitle = db.getStringOrEmpty(c, 3);
            nTyp = db.getIntOrZero(c, 4);
            nPouRem = db.getIntOrZero(c, 5);
            nMtRem = db.getIntOrZero(c, 6);
            nMtEsc = db.getIntOrZero(c, 7);
            nMtFrPo = db.getIntOrZero(c, 8);
            nMtFremb = db.getIntOrZero(c, 9);
            nMtHNet = db.getIntOrZero(c, 10);
            nMtTx = db.getIntOrZero(c, 11);
            nMtNetAp = db.getIntOrZero(c, 12);
            nTxt1Po = db.getIntOrZero(c, 13);
            nTxt1Ba = db.getIntOrZero(c, 14);
            nTxt1Mt = db.getIntOrZero(c, 15);
            nTxt2Po = db.getIntOrZero(c, 16);
            nTxt2Ba = db.getIntOrZero(c, 17);
            nTxt2Mt = db.getIntOrZero(c, 18);
            nTxt3Po = db.getIntOrZero(c, 19);
            nTxt3Ba = db.getIntOrZero(c, 20);
            nTxt3Mt = db.getIntOrZero(c, 21);
            c.close();
        }

        if (!oFound) {
            db.closeDatabase();
            return 0;
        }

        /// / calcul des dates
        Date myNow = Calendar.getInstance().getTime();

        // Due date is today plus the payment delay taken from the source's EFCRE.
        Date myDueDate = formatter.addPaymentDelay(myNow, nCre);

        String szReq = "";
        String szDate1 = "";
        String szDate2 = "";

        szDate1 = db.formatDate(myNow);
        szDate2 = db.formatDate(myDueDate);

        int nVirgin = 0;
        int nUsedType = nTyp;
        // A transaction copy is always type 1; otherwise the source type is kept.
        if (pTransaction) nUsedType = 1;

        // The title is placed inside a double-quoted SQL literal, so it is escaped first; each
        // line's text gets the same treatment below.
        String szTitleSql = db.escapeText(szTitle);
        formatter.identity(szTitleSql);

        int nId = 0;
        szReq = String.format(
                "INSERT INTO EF (EFDA,CLID,EFCRE,EFDAE,EFNUM,EFPRFIX,EFARC," +
                        "EFTOP,EFMTH,EFTIT,EFTYP,EFPOUREM,EFMTREM,EFMTESC,EFMTFRPO,EFMTFREMB,EFMTHNET," +
                "EFMTTX,EFMTNETAP,EFTXT1PO,EFTXT1BA,EFTXT1MT,EFTXT2PO,EFTXT2BA,EFTXT2MT,EFTXT3PO,EFTXT3BA,EFTXT3MT) VALUES " +
                        "(\"%s\",%d,%d,\"%s\",%d,\"%s\",%d,%d,%d,\"%s\",%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d)",
                szDate1,nClientId,nCre,szDate2,nVirgin,"",nVirgin,nVirgin,nMth,szTitleSql,nUsedType,nPouRem,nMtRem
                ,nMtEsc,nMtFrPo,nMtFremb,nMtHNet,nMtTx,nMtNetAp,nTxt1Po,nTxt1Ba,nTxt1Mt,nTxt2Po,nTxt2Ba,nTxt2Mt,nTxt3Po,nTxt3Ba,nTxt3Mt);
        db.executeSql(szReq, false, false);

        // Read right after the insert on the same open connection, so it returns the new EF row's
        // id.
        nId = db.queryInt("SELECT LAST_INSERT_ROWID();", false, false);

        if (nId==0) {
            db.closeDatabase();
            return 0;
        }


        oFound = false;
        // Lines are read from the source document and each one is reinserted under the new id nId.
        req = String.format("SELECT DFRA, ARID, DFLI, DFQT, DFPU, DFRE, DFTVA FROM DF WHERE EFID=%d", pDocument);
        c = DatabaseManager.database.rawQuery(req, null);
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();

            oFound = true;

            // The header locals are reused here for each line's values. The header row is already
            // inserted, so overwriting them has no effect on it. DFRA goes to nMtTx, ARID to
            // nTxt1Po, DFQT to nMtHNet, DFPU to nMtNetAp, DFRE to nMtFrPo and DFTVA to nTxt1Ba, and
            // they are inserted back in that order.
            do {
                nMtTx = db.getIntOrZero(c, 0);
                nTxt1Po = db.getIntOrZero(c, 1);
                String szLine = db.getStringOrEmpty(c, 2);
                nMtHNet = db.getIntOrZero(c, 3);
                nMtNetAp = db.getIntOrZero(c, 4);
                nMtFrPo = db.getIntOrZero(c, 5);
                nTxt1Ba = db.getIntOrZero(c, 6);

                String szLineSql = db.escapeText(szLine);
                formatter.identity(szLineSql);

                szReq = String.format(
                "INSERT INTO DF (EFID,DFRA,ARID,DFLI,DFQT,DFPU,DFRE,DFTVA) VALUES " +
                        "(%d,%d,%d,\"%s\",%d,%d,%d,%d)",nId, nMtTx,nTxt1Po,szLineSql,nMtHNet,nMtNetAp,nMtFrPo,nTxt1Ba);

                db.executeSql(szReq, false, false);

            } while (c.moveToNext());
            c.close();
        }


        // Reached after the header insert, so a source without lines still returns 0 and the
        // caller reports failure.
        if (oFound!=true) {
            db.closeDatabase();
            return 0;
        }

        db.closeDatabase();

        // These settings work as "reload needed" flags. onActivityResult reloads the 768 list when
        // InvoicesChanged > 0 and the 767 list when QuotesChanged > 0. A transaction copy made from 767 is
        // type 1, so it raises the other list's flag.
        if (screenType == 768) {
            // The flag raised here is the one onActivityResult checks for the screen whose list
            // will contain the copy.
            settings.setInvoicesChanged( 1);
        }


        if (screenType == 767){

            if (pTransaction) {
                settings.setInvoicesChanged( 1);
            }
            else {
                settings.setQuotesChanged( 1);
            }

        }

        return nId;

    }

    /**
     * /////////////////////////////////
     * <summary>
     * Ajoute un réglement
     * </summary>
     * /////////////////////////////////
     */
    public void createReceipt(int pId, org.joda.time.DateTime pDate) {
        // Only documents found by id are changed. If pId matches no EF row, nothing is inserted,
        // but InvoicesChanged is still raised below.
        String szDate1 = db.formatDateTime(pDate);

        int nFTTX = 0;
        int nWhe = 0;
        int nIdF = 0;
        int nPlus  = 0;
        boolean oFound = false;

        String szReq = "";

        db.openDatabase();

        // EFMTHNET is the settled amount, CLID the client and EFTYP decides the sign.
        szReq = String.format("SELECT EF.EFMTHNET,EF.CLID, EF.EFTYP FROM EF WHERE EF.EFID=%d", pId);

        Cursor c = DatabaseManager.database.rawQuery(szReq, null);
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();

            oFound = true;

            nFTTX = db.getIntOrZero(c, 0);
            nWhe = db.getIntOrZero(c, 1);
            nPlus = db.getIntOrZero(c, 2);
            c.close();
        }

        if (oFound) {

            // Type 2 documents settle with a negative amount: an EFMTHNET of 1500 is written as
            // -1500 in both RE and RF.
            if (nPlus == 2) {
                nFTTX = nFTTX * -1;
            }

            szReq = String.format(
                    "INSERT INTO RE (REMTH,RETRE,REDA,CLID) VALUES " +
                            "(%d,%d,\"%s\",%d)",nFTTX,1,szDate1,nWhe);
            storage.logDebug("bis <<rgl:%s>>", szReq);

            db.executeSql(szReq, false, false);


            szReq = String.format("SELECT LAST_INSERT_ROWID();");

            // The new RE id is linked to the document in RF below; onAlertConfirmed 10237 follows
            // this link to delete the RE row again.
            nIdF = db.queryInt(szReq, false, false);


            // Status 3 is the settled state: the list labels it FAC_topReg, 768 option 3 selects
            // it, and the 768 exclusion toggle hides it.
            szReq = String.format("UPDATE EF SET EFTOP=%d WHERE EFID=%d",3 ,pId);

            db.executeSql(szReq, false, false);


            // ajoute le reglement
            szReq = String.format("INSERT INTO RF (REID,EFID,REMTH) VALUES (%d,%d,%d)",nIdF,pId,nFTTX);
            db.executeSql(szReq, false, false);




        }

        db.closeDatabase();

        // Raised even on screen 767, so the 768 list reloads the next time the editor returns on
        // that screen.
        settings.setInvoicesChanged( 1);
    }

    /**
     * //////////////////////////////////
     * <summary>
     * envoie un devis ou une facture par email
     * </summary>
     * /////////////////////////
     */
    public void sendByEmail(boolean pWithSound) {

        // Plays the click sound when asked; both calls in prepareEmail pass true.
        if (pWithSound) {
            storage.playAlert(1063);
        }

        // The document id comes from emailDocumentId, which prepareEmail sets just before calling
        // this method.
        int nId = emailDocumentId;

        db.openDatabase();

        // Column order read below: 0 CLNO, 1 EFDA, 2 EFMTNETAP, 3 EFTIT, 4 CLID, 5 EFDAE, 6 EFNUM,
        // 7 EFPRFIX, 8 CLEM, 9 EFTYP, 10 CLCIV. With no matching row every value stays empty or 0.
        String szReq = String.format("SELECT CL.CLNO, EF.EFDA, EF.EFMTNETAP, EF.EFTIT, EF.CLID, EF.EFDAE, EF.EFNUM, EF.EFPRFIX, CL.CLEM, EF.EFTYP, CL.CLCIV FROM EF LEFT JOIN CL ON(CL.CLID=EF.CLID) WHERE EFID=%d", nId);


        Cursor c = DatabaseManager.database.rawQuery(szReq,  null);

        String clientName = "";
        String devisNumber = "";
        String titreDevis = "";
        String mtnettc = "";
        String dateDevis = "";
        String clientCiv = "";
        String clientEmail = "";
        int quoteType = 0;


        if (c != null && c.getCount() > 0) {
            c.moveToFirst();



            // Quoted: name, title and amount (a "$" currency) are replaceAll replacements below,
            // where "$" reads as a group and "\" as an escape. The number is quoted there, as it
            // also names the PDF copy.
            clientName = java.util.regex.Matcher.quoteReplacement(db.getStringOrEmpty(c, 0));
            // The number is kept unquoted here because it also names the PDF copy; it is quoted at
            // each replaceAll below.
            devisNumber = String.format("%s%d",db.getStringOrEmpty(c, 7), db.getIntOrZero(c, 6));
            titreDevis = java.util.regex.Matcher.quoteReplacement(db.getStringOrEmpty(c, 3));


            int montant = db.getIntOrZero(c, 2);
            mtnettc = java.util.regex.Matcher.quoteReplacement(formatter.formatCurrency(montant, true));

            Date myDate = db.parseDate(db.getStringOrEmpty(c, 1)); // efda


            dateDevis = storage.formatDateShort(myDate);
            clientEmail = db.getStringOrEmpty(c, 8);
            quoteType = db.getIntOrZero(c, 9);

            clientCiv = formatter.civilStatusLabel(db.getIntOrZero(c, 10));
            c.close();

        }

        int nPRog1 = 0;
        int nPRog2 = 0;
        int nPRog3 = 0;
        int nPRog4 = 0;
        String recepName = "";
        String ccName = "";
        String ccName2 = "";
        String bccName = "";
        // PA rows per screen, each read as text from PAT: the first (4000 or 4010) is the subject
        // template, the second the body template, the third a CC address and the fourth a BCC
        // address.
        if (screenType == 767) {
            nPRog1 = 4000;
            nPRog2 = 4001;
            nPRog3 = 4002;
            nPRog4 = 4003;

        }
        else {
            nPRog1 = 4010;
            nPRog2 = 4011;
            nPRog3 = 4012;
            nPRog4 = 4013;

        }

        String szReq1 = String.format("SELECT PAT FROM PA WHERE PAID=%d", nPRog1);
        recepName = db.queryString(szReq1, false, false);

        szReq1 = String.format("SELECT PAT FROM PA WHERE PAID=%d", nPRog2);
        ccName = db.queryString(szReq1, false, false);

        szReq1 = String.format("SELECT PAT FROM PA WHERE PAID=%d", nPRog3);
        ccName2 = db.queryString(szReq1, false, false);

        szReq1 = String.format("SELECT PAT FROM PA WHERE PAID=%d", nPRog4);
        bccName = db.queryString(szReq1, false, false);


        db.closeDatabase();


        String szEmailText = "";
        String szMsg = ccName.replaceAll("\n", "\n");

        // Each placeholder resource is used as a regular expression and replaced everywhere it
        // occurs. The body gets number, title, date, amount, client name and civil status. The
        // subject gets the first four here and the last two after the branch. Screen 767 uses the
        // dev placeholders and 768 the fac ones.
        if (screenType == 767) {

            szMsg = szMsg.replaceAll(storage.getStringResource("REMP_numdev"), java.util.regex.Matcher.quoteReplacement(devisNumber));
            szMsg = szMsg.replaceAll(storage.getStringResource("REMP_titredev"), titreDevis);
            szMsg = szMsg.replaceAll(storage.getStringResource("REMP_datdev"), dateDevis);
            szMsg = szMsg.replaceAll(storage.getStringResource("REMP_mtdev"), mtnettc);
            szMsg = szMsg.replaceAll(storage.getStringResource("REMP_nomcli"), clientName);
            szMsg = szMsg.replaceAll(storage.getStringResource("REMP_civcli"), clientCiv);

            szEmailText = recepName.replaceAll(storage.getStringResource("REMP_numdev"), java.util.regex.Matcher.quoteReplacement(devisNumber));
            szEmailText = szEmailText.replaceAll(storage.getStringResource("REMP_titredev"), titreDevis);
            szEmailText = szEmailText.replaceAll(storage.getStringResource("REMP_datdev"), dateDevis);
            szEmailText = szEmailText.replaceAll(storage.getStringResource("REMP_mtdev"), mtnettc);

        }
        else {
            szMsg = szMsg.replaceAll(storage.getStringResource("REMP_numfac"), java.util.regex.Matcher.quoteReplacement(devisNumber));
            szMsg = szMsg.replaceAll(storage.getStringResource("REMP_titrefac"), titreDevis);
            szMsg = szMsg.replaceAll(storage.getStringResource("REMP_datfac"), dateDevis);
            szMsg = szMsg.replaceAll(storage.getStringResource("REMP_mtfac"), mtnettc);
            szMsg = szMsg.replaceAll(storage.getStringResource("REMP_nomcli"), clientName);
            szMsg = szMsg.replaceAll(storage.getStringResource("REMP_civcli"), clientCiv);

            szEmailText = recepName.replaceAll(storage.getStringResource("REMP_numfac"), java.util.regex.Matcher.quoteReplacement(devisNumber));
            szEmailText = szEmailText.replaceAll(storage.getStringResource("REMP_titrefac"), titreDevis);
            szEmailText = szEmailText.replaceAll(storage.getStringResource("REMP_datfac"), dateDevis);
            szEmailText = szEmailText.replaceAll(storage.getStringResource("REMP_mtfac"), mtnettc);

        }

        szEmailText = szEmailText.replaceAll(storage.getStringResource("REMP_nomcli"), clientName);
        szEmailText = szEmailText.replaceAll(storage.getStringResource("REMP_civcli"), clientCiv);

        // copie du PDF sous le nom du document
        String szPdfFile = storage.getPdfPath(nId);
        // The stored PDF is copied under a name built from type and number, and that copy is the
        // attachment.
        String szDocName = formatter.emailSubject(quoteType, devisNumber);
        String szFileName = storage.importFile(szPdfFile, szDocName);

        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);


        // Empty recipient, CC and BCC values are left out of the intent instead of being sent as
        // empty addresses.
        if (!"".equals(clientEmail)) {
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{clientEmail});
        }

        if (!"".equals(ccName2)) {
            emailIntent.putExtra(android.content.Intent.EXTRA_CC, new String[]{ccName2});
        }


        if (!"".equals(bccName)) {
            emailIntent.putExtra(android.content.Intent.EXTRA_BCC, new String[]{bccName});
        }



        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, szMsg);
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, szEmailText);

        // From Android M the attachment is a FileProvider content URI with read and write grants;
        // earlier versions get a plain file URI.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            storage.logDebug("MAY", "NEW STYLE");
            emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, FileProvider.getUriForFile(storage.getContext(), "com.quamelor.fileprovider", new File(szFileName)));
            emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            storage.logDebug("MAY", "OLD STYLE");
            emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file://" + szFileName));
        }


        // message/rfc822 limits the handlers to mail clients.
        emailIntent.setType("message/rfc822");



        // Gerer le message d'erreur
        if (!useChooser) {
            // useChooser decides between launching the intent directly and wrapping it in a
            // chooser; each path shows its own toast when no app can take it.
            try {
                startActivityWithFade(emailIntent);
            } catch (android.content.ActivityNotFoundException ex) {
                storage.showShortToast(storage.getStringResource("CONN_envmail"));

            }
        } else {
            try {
                TVListeFac.this.startActivity(Intent.createChooser(emailIntent, storage.getStringResource("CBK_Choose")));
            } catch (android.content.ActivityNotFoundException bx) {
                storage.showShortToast(storage.getStringResource("MULTI_nietopendoc"));

            }

        }


    }

    /**
     * ///////////////////////////////////////////
     * <summary>
     * Montre la boite de dialogue années
     * </summary>
     * ///////////////////////////////////////////
     */
    public void checkCreditNotePeriod() {
        // Same flow as checkAnnualClosing on the 768 settings. It needs a year index, a year value
        // and a single month, looks at the newest numbered document of any type except 3, and
        // confirms through code 10226, which lowers PA 2005 instead of 2008.
        int myFrom = settings.getLowerBound();
        if (myFrom == 0) {
            storage.logDebug("SQL", "pas d'annee 1");
            return;
        }

        int myUntil = settings.getUpperBound();
        if (myUntil == 0) {
            storage.logDebug("SQL", "pas d'annee 2");
            return;
        }

        int myTo = settings.getSteps();
        if (myTo == 0) {
            storage.logDebug("SQL", "pas e per");
            return;
        }

        if ((myTo < 5) || (myTo > 16)) {
            storage.logDebug("SQL", "pas dans la periode");
            return;
        }

        storage.logDebug("SQL", "ok ok");

        busyFlag = 1;

        int nLastId = 0;
        int nNumber = 0;
        int nTop = 0;
        String szLast = "";

        boolean oFound = false;
        boolean oShow = false;
        String szMess = "";

        // effacer les donnees
        db.openDatabase();

        // Type 3 is excluded, so the newest document may be of type 1 or type 2.
        String req = String.format("SELECT EFTOP,EFNUM,EFPRFIX,EFID FROM EF WHERE EFTYP <>%d AND EFTOP>%d ORDER BY EFDA DESC, EFNUM DESC LIMIT 1",3,0);

        Cursor c = DatabaseManager.database.rawQuery(req, null);
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();

            nTop = db.getIntOrZero(c,0);
            nNumber = db.getIntOrZero(c,1);
            szLast = db.getStringOrEmpty(c,2);
            nLastId = db.getIntOrZero(c,3);

            oFound = true;
            c.close();
        }

        db.closeDatabase();



        if (oFound==false) {
            szMess = storage.getStringResource("FAC_gestniet");
        } else {
            if (nTop==1) {
                oShow = true;
                String szNumber = String.format("%s%d",szLast,nNumber);
                szMess = String.format(storage.getStringResource("FAC_modif"), szNumber);

                pendingEditId = nLastId;
            } else {
                String szNumber = String.format("%s%d",szLast,nNumber);
                szMess = String.format(storage.getStringResource("FAC_gestno"), szNumber);

            }

        }


       if (oShow) {

            AlertDialog.Builder builder = new AlertDialog.Builder(TVListeFac.this);

            builder.setMessage(szMess);
            builder.setPositiveButton(storage.getStringResource("GEN_ok"), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    onAlertConfirmed(10226,0);
                }
            });
            builder.setNegativeButton(storage.getStringResource("GEN_cancel"), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    onAlertCancelled(10226, 0);
                }
            });
            // The back key or a tap outside cancels as the button does, so busyFlag is cleared.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                public void onCancel(DialogInterface dialog) {
                    onAlertCancelled(10226, 0);
                }
            });
            builder.show();
        }
        else {

           AlertDialog.Builder builder = new AlertDialog.Builder(TVListeFac.this);

           builder.setMessage(szMess);
           builder.setPositiveButton(storage.getStringResource("GEN_ok"), new DialogInterface.OnClickListener() {

               public void onClick(DialogInterface dialog, int which) {
               }
           });
           builder.show();
           busyFlag = 0;
           storage.logDebug("SQL", "pas dans la periode");
       }
    }


    /** onItemClick **/
    public void onItemClick(View view,int position) {


        // Only category 2 items react; headers and messages carry other categories. The item's
        // quantity is the document id, its flag the status and its unit price the type.
        ReportItem item = adapter.getItem(position);


        int nCat = item.getCategory();
        int nCode = item.getQuantity();

        int mPict = item.getFlag();
        int mTyp = item.getUnitPrice();



        if (nCat == 2) {
            storage.playAlert(1063);
            storage.logDebug("ESSAI", "SIMPLE CLICK");


            // Status 0 opens the editor directly. Status 1, 2 and 4 open the menu as kind 231, or
            // as kind 230 for type 2. Status 3 always gets kind 230. Any other status does
            // nothing.
            switch (mPict) {
                case 0:
                    // ouvre l'editeur facture
                    openInvoiceEditor(nCode);
                    break;
                case 1:
                case 2:
                case 4:

                    if (mTyp != 2) {
                        showItemMenu(nCode, 231,mPict);
                    }
                    else {
                        showItemMenu(nCode, 230,mPict);
                    }


                    break;
                case 3:

                    showItemMenu(nCode, 230,mPict);


                    break;

            }

        }


    }


    /**
     * Checks and stages an imported archive. It deletes the previous extracted database, unzips
     * the archive into the import folder, deletes the archive and reads the extracted file's
     * header. Failures show IMP_pbx with step 1 (unzip), 2 (no database file), 3 (magic) or 4
     * (code), or IMP_pbmaj with the version. On success it only asks for confirmation;
     * onAlertConfirmed 10224 does the replacement.
     */
    boolean importDf6Archive() {
        storage.logDebug("INAPP", "gereFichierZIPentrant");

        String szFile56 = storage.getAdetZipPath();

        // No staged archive means nothing to import; it returns false with no message.
        if (storage.fileExists(szFile56)==false) {
            return false;
        }


        // efface l'ancienne base importee
        String szOutPath = storage.getDbPath();

        // The previous extracted file is removed first, so the existence check after unzipping
        // only passes for a file this archive produced.
        storage.deleteFile(szOutPath);


        // le decompresser
        ZipArchiver mz = new ZipArchiver();

        String szUnZipDir = storage.getAdetDir();

        int nCodeZip =  mz.unzip(szFile56,szUnZipDir);

        // The archive is deleted whatever the unzip result, so a retry needs a fresh copy from
        // onCreate.
        storage.deleteFile(szFile56);

        String szMsg = "";

        if (nCodeZip!=0) {
            szMsg = String.format(storage.getStringResource("IMP_pbx"), 1);
            storage.showShortToast(szMsg);
            return false;
        }


        // la base doit avoir ete decompressee
        if (storage.fileExists(szOutPath)==false){
            szMsg = String.format(storage.getStringResource("IMP_pbx"), 2);
            storage.showShortToast( szMsg);
            return false;

        }

        // recuperer version et date
        DatabaseReader myDbReader = new DatabaseReader();

        ImportHeader szImporter = myDbReader.readInfo(szOutPath);

        int nxMagic = szImporter.getMagic();
        int nxVersion = szImporter.getVersion();
        int nxType1 = szImporter.getCode();
        String xDate = szImporter.getDate();
        String xDevice = szImporter.getDevice();


        // The header must carry magic 1272, a version from 1 to 8 and code 1499; any mismatch
        // stops the import with a toast.
        if (nxMagic !=1272 ) {
            szMsg = String.format(storage.getStringResource("IMP_pbx"), 3);
            storage.showShortToast(szMsg);
            return false;
        }

        if ((nxVersion != 1) && (nxVersion != 2) && (nxVersion != 3) && (nxVersion != 4) &&
                (nxVersion != 5) && (nxVersion != 6) && (nxVersion != 7) &&
                (nxVersion != 8)) {

            szMsg = String.format(storage.getStringResource("IMP_pbmaj"), nxVersion);
            storage.showShortToast(szMsg);
            return false;
        }


        if (nxType1 !=1499)
        {
            szMsg = String.format(storage.getStringResource("IMP_pbx"), 4);
            storage.showShortToast(szMsg);
            return false;
        }

        // tout est bon..
        storage.logDebug("SQL", "tres cool");
        storage.logDebug("SQL", "date   : " + xDate);
        storage.logDebug("SQL", "dev : " + xDevice);


        // Device and date from the header are shown so the user can confirm which file replaces
        // the data.
        confirmImport(xDevice, xDate);

        return true;

    }


    /// / ///////////////////////////////
    /// <summary>
    /// Action choisie dans la barre d'outils
    /// </summary>
    /// / ///////////////////////////////
    public void onToolbarAction(long pId) {

        // The high half of the tag is read before the code in its low half.
        formatter.highInt(pId);

        // The low half selects the action: 426 adds a document, 427 opens the filter settings, 428
        // runs the period closing check; other codes are ignored.
        switch (formatter.lowInt(pId)) {
            case 426:
                storage.playAlert(1063);
                storage.logDebug("ESSAI", "add fac");
                openNewInvoice();
                break;
            case 427:
                storage.playAlert(1060);
                storage.logDebug("ESSAI", "show params");
                showSettingsDialog();
                break;
            case 428:
                checkPeriodClosing();
                break;
            default:
                break;
        }
    }


    public void openDocumentStore() {

    }


    /// / ///////////////////////////////
    /// <summary>
    /// Ouvre l'editeur sur un document existant
    /// </summary>
    /// / ///////////////////////////////
    public void openInvoiceEditor(int pId) {

        // Opens the editor on an existing document with paramDup 0; its return reaches
        // onActivityResult under code 137.
        Intent intent = new Intent(TVListeFac.this, TVModiFac.class);

        intent.putExtra("paramId", pId);
        intent.putExtra("paramDup", 0);
        intent.putExtra("paramEcran", screenType);

        startActivityForResultWithFade(intent, 137);
    }


    /// / ///////////////////////////////
    /// <summary>
    /// Montre l'annee choisie
    /// </summary>
    /// / ///////////////////////////////
    public void showPickerValue(int pIndex, TextView pView, ArrayList<String> pList) {

        // Index 0 is the all-years entry and shows PP1_tout; an index outside the list leaves the
        // label unchanged. Example: with list ['0', A, B], index 2 shows B.
        int nSize = pList.size();

        if ((nSize > 0) && (pIndex < nSize)) {

            if (pIndex == 0) {
                pView.setText(storage.getStringResource("PP1_tout"));
            }
            else {
                storage.logDebug("SQL", String.format("v %d", pIndex));
                String szValue = pList.get(pIndex);
                pView.setText(szValue);
                storage.logDebug("SQL", String.format("resu %s", szValue));
            }
        }
    }


    public void checkPeriodClosing() {

        // Ignores the call while a draft-reset dialog is pending, then runs the closing check of
        // the current screen.
        if (busyFlag > 0) {
            storage.logDebug("SQL", "effacement en cours");
            return;
        }

        if (screenType == 767) {
            checkAnnualClosing();
            return;
        }

        checkCreditNotePeriod();
    }


    /// / ///////////////////////////////
    /// <summary>
    /// Demande la date du reglement
    /// </summary>
    /// / ///////////////////////////////
    public void openInvoicePdf(int pId) {

        // Reads the document date in one call with true flags and no openDatabase around it, and
        // opens the settlement date picker with that date as the minimum.
        storage.playAlert(1063);

        String szReq = String.format("SELECT EF.EFDA FROM EF WHERE EF.EFID=%d", pId);
        String szDate = db.queryString(szReq, true, true);

        showDatePicker(db.parseDate(szDate), pId);
    }


    public void convertToTransaction(int pId) {

        storage.playAlert(1063);

        // A transaction copy is type 1 even from screen 767, so it appears in the other list; this
        // method does not reload the current one.
        if (copyInvoice(pId, true) == 0) {
            storage.showShortToast(storage.getStringResource("FAC_transniet"));
        }
        else {
            storage.showShortToast(storage.getStringResource("FAC_transok"));
        }
    }


    public void duplicateAndEdit(int pId) {

        storage.playAlert(1063);

        // Copies the document keeping its type. It then sets the option filter to 0, which applies
        // no status condition, so the status 0 copy is not filtered out. It rebuilds the list and
        // opens the editor with paramDup 1.
        int nNewId = copyInvoice(pId, false);

        if (nNewId == 0) {
            storage.showShortToast(storage.getStringResource("FAC_dupniet"));
            return;
        }

        duplicateId = nNewId;

        if (screenType == 767) {
            settings.setQuotesChanged(1);
            if (settings.getPageIndex() != 0) {
                settings.setPageIndex(0);
            }
        }
        else {
            settings.setInvoicesChanged(1);
            if (settings.getLimit() != 0) {
                settings.setLimit(0);
            }
        }

        reloadList();

        storage.logDebug("SQL", "a tester ne semble pas FONCTIONNER");

        duplicateId = 0;

        Intent intent = new Intent(TVListeFac.this, TVModiFac.class);

        intent.putExtra("paramId", nNewId);
        intent.putExtra("paramDup", 1);
        intent.putExtra("paramEcran", screenType);

        startActivityForResultWithFade(intent, 137);
    }


    public void prepareEmail(int pId) {

        storage.playAlert(1063);

        // The PDF is generated first when it does not exist, and the id is stored in
        // emailDocumentId for sendByEmail.
        String szPdfFile = storage.getPdfPath(pId);

        if (!storage.fileExists(szPdfFile)) {
            new InvoiceGenerator().generateDocument(pId, true);
        }

        emailDocumentId = pId;

        // Without feature 1144 the mail goes out at once. With it, PA 2501 and the GD row count
        // decide: modes 34 or 36 on screen 767, and 34 or 35 on 768, call openDocumentStore, but
        // only when GD has rows. Every other case sends the mail.
        if (!features.isFeatureEnabled(1144)) {
            sendByEmail(true);
            return;
        }

        db.openDatabase();

        String szReq = String.format("SELECT PAI FROM PA WHERE PAID = %d", 2501);
        int nMode = db.queryInt(szReq, false, false);

        szReq = String.format("SELECT COUNT(*) FROM GD");
        int nCount = db.queryInt(szReq, false, false);

        db.closeDatabase();

        if (nCount > 0) {

            if (((nMode == 34) || (nMode == 36)) && (screenType == 767)) {
                openDocumentStore();
                return;
            }

            if (((nMode == 34) || (nMode == 35)) && (screenType == 768)) {
                openDocumentStore();
                return;
            }
        }

        sendByEmail(true);
    }


    public void printInvoice(int pId) {

        storage.playAlert(1063);

        String szPdfFile = storage.getPdfPath(pId);

        if (!storage.fileExists(szPdfFile)) {
            new InvoiceGenerator().generateDocument(pId, true);
        }

        // A second existence check stops printing when generation produced no file.
        if (!storage.fileExists(szPdfFile)) {
            return;
        }

        db.openDatabase();

        // Prefix and number form the name used for the copied file and the print job; a missing
        // row gives an empty number and type 0.
        String szReq = String.format("SELECT EFNUM, EFPRFIX, EFTYP FROM EF WHERE EFID=%d", pId);

        Cursor c = DatabaseManager.database.rawQuery(szReq, null);

        String szNumber;
        int nType;

        if (c != null && c.getCount() > 0) {
            c.moveToFirst();

            szNumber = String.format("%s%d", db.getStringOrEmpty(c, 1), db.getIntOrZero(c, 0));
            nType = db.getIntOrZero(c, 2);
            c.close();
        }
        else {
            szNumber = "";
            nType = 0;
        }

        db.closeDatabase();

        storage.getPdfPath(pId);

        String szDocName = formatter.emailSubject(nType, szNumber);

        storage.logDebug("SQL", String.format("go"));

        // The named copy is printed; the string "print" is the value of Context.PRINT_SERVICE, and
        // PdfPrintAdapter receives the copy with default print attributes.
        String szFileName = storage.importFile(szPdfFile, szDocName);

        ((PrintManager) getSystemService("print"))
                .print(storage.getStringResource("MIM_imp"), new PdfPrintAdapter(new File(szFileName), szDocName), new PrintAttributes.Builder().build());
    }


    /**
     * Writes EFTOP in one call with true flags and no openDatabase around it, then rebuilds the
     * list so the row shows its new status label.
     */
    public void setInvoiceStatus(int pId, int pTop) {

        String szReq = String.format("UPDATE EF SET EFTOP=%d WHERE EFID=%d", pTop, pId);
        db.executeSql(szReq, true, true);

        reloadList();
    }


    public void shareInvoicePdf(int pId) {

        storage.playAlert(1063);

        // Same copy steps as printInvoice, but sharing happens only when the copied file exists,
        // through a chooser with MIME type application/pdf and a content URI from Android M on or
        // a file URI before.
        String szPdfFile = storage.getPdfPath(pId);

        if (!storage.fileExists(szPdfFile)) {
            new InvoiceGenerator().generateDocument(pId, true);
        }

        db.openDatabase();

        int nType = 0;

        String szReq = String.format("SELECT EFNUM, EFPRFIX, EFTYP FROM EF WHERE EFID=%d", pId);

        Cursor c = DatabaseManager.database.rawQuery(szReq, null);

        String szNumber;

        if (c != null && c.getCount() > 0) {
            c.moveToFirst();

            szNumber = String.format("%s%d", db.getStringOrEmpty(c, 1), db.getIntOrZero(c, 0));
            nType = db.getIntOrZero(c, 2);
            c.close();
        }
        else {
            szNumber = "";
        }

        db.closeDatabase();

        String szSource = storage.getPdfPath(pId);
        String szDocName = formatter.emailSubject(nType, szNumber);
        String szFileName = storage.importFile(szSource, szDocName);

        if (storage.fileExists(szFileName)) {

            Uri uri = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                    ? FileProvider.getUriForFile(storage.getContext(), "com.quamelor.fileprovider", new File(szFileName))
                    : Uri.fromFile(new File(szFileName));

            try {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, "");
                intent.putExtra(Intent.EXTRA_SUBJECT, "");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.setType("application/pdf");
                startActivity(Intent.createChooser(intent, storage.getStringResource("MIM_ouvrir")));
            } catch (ActivityNotFoundException ex) {
                storage.showShortToast(storage.getStringResource("GENE_nietopendoc"));
            }
        }
    }


    public void confirmCloseInvoice(int pId) {

        // Confirmation for undoing a settlement; the document id travels as pID to
        // onAlertConfirmed 10237.
        AlertDialog.Builder builder = new AlertDialog.Builder(TVListeFac.this);
        builder.setMessage(storage.getStringResource("MIM_confdeclot"));
        builder.setPositiveButton(storage.getStringResource("GEN_ok"), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                onAlertConfirmed(10237, pId);
            }
        });
        builder.setNegativeButton(storage.getStringResource("GEN_cancel"), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                onAlertCancelled(10237, pId);
            }
        });
        builder.show();
    }


    /// / ///////////////////////////////
    /// <summary>
    /// Affiche le PDF du document
    /// </summary>
    /// / ///////////////////////////////
    public void viewInvoicePdf(int pId) {

        // The page count comes from EFNBP when both the PDF and its first page image exist.
        // Otherwise the document is generated and the generator's return value is used as the
        // count.
        storage.playAlert(1063);

        String szPdfFile = storage.getPdfPath(pId);
        storage.logDebug("%s", szPdfFile);

        String szPageFile = storage.getDocImagePath(pId, 0);

        db.openDatabase();

        int nPages;

        if (storage.fileExists(szPdfFile) && storage.fileExists(szPageFile)) {
            String szReq = String.format("SELECT EFNBP FROM EF WHERE EFID=%d", pId);
            nPages = db.queryInt(szReq, false, false);
        }
        else {
            storage.logDebug("SQL", "exist pas");
            nPages = new InvoiceGenerator().generateDocument(pId, false);
        }

        String szReq = String.format("SELECT EFTYP FROM EF WHERE EFID=%d", pId);
        int nType = db.queryInt(szReq, false, false);

        db.closeDatabase();

        String szTitle;

        // Viewer title by type: 2 gives FAC_avoir, 3 gives EM_dev, any other type EM_fac.
        if (nType == 2) {
            szTitle = storage.getStringResource("FAC_avoir");
        }
        else if (nType == 3) {
            szTitle = storage.getStringResource("EM_dev");
        }
        else {
            szTitle = storage.getStringResource("EM_fac");
        }

        if (features.isFeatureEnabled(1144)) {
            String szReq2 = String.format("SELECT PAI FROM PA WHERE PAID = %d", 2710);
            int nMode = db.queryInt(szReq2, true, true);

            if ((screenType == 768) && (nMode != 34)) {
                // aucun traitement
            }
        }

        // The viewer opens only when the PDF exists after generation, with request code 150 and
        // the document id, page count and title as extras.
        if (storage.fileExists(szPdfFile)) {

            storage.logDebug("SQL", "existe");

            Intent intent = new Intent(TVListeFac.this, affPDF.class);
            intent.putExtra("titre", szTitle);
            intent.putExtra("p_tdoc", 100);
            intent.putExtra("p_clef", pId);
            intent.putExtra("p_nbp", nPages);
            intent.putExtra("showEmailPrint", 0);

            startActivityForResultWithFade(intent, 150);
        }
    }


    /**
     * ////////////////////
     * <summary>
     * Retour des activites lancees
     * </summary>
     * ////////////////////
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // An editor return (137 with RESULT_OK) rebuilds the list only when the current screen's
        // Changed flag is set, and clears that flag first, so an unchanged return skips the query.
        if (requestCode == 137 && resultCode == Activity.RESULT_OK) {

            if ((screenType == 768) && (settings.getInvoicesChanged() > 0)) {
                settings.setInvoicesChanged( 0);
                reloadList();

            }


            if ((screenType == 767) && (settings.getQuotesChanged() > 0)) {
                settings.setQuotesChanged( 0);
                reloadList();
            }

        }


        // Code 152 goes to the billing helper; results it does not handle fall through to the
        // parent class.
        if (requestCode == 152) {

            if (!billing.handleResult(requestCode,resultCode,data)) {
                storage.logDebug("INAPP", "vasy gere mon gars");
                super.onActivityResult(requestCode, resultCode, data);
            } else {
                storage.logDebug("INAPP", "onActivityResult handled by IABUtil.");
            }
        }



    }

    /**
     * //////////////////////////////////
     * <summary>
     * cree l'activité
     * </summary>
     * /////////////////////////////////
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean oIntegre = false;

        Intent gIntent = getIntent();


        // The screen defaults to 767 when the extra is absent.
        screenType = gIntent.getIntExtra("paramEcran", 767);
        String zAction = gIntent.getAction();

        // An ACTION_VIEW intent is an import request. The old staged archive is deleted, then a
        // content or file URI whose name ends in .df6 is copied to the archive path and passed to
        // importDf6Archive. Any other name shows IMP_pbx 5, and http and ftp schemes are only
        // logged.
        if ((null != zAction) && (!"".equals(zAction)) && (zAction.compareTo(Intent.ACTION_VIEW)==0) ) {


            storage.logDebug("SQL", "INTEGRATION FACTURATIOn" );

            String scheme =  gIntent.getScheme();
            ContentResolver resolver = getContentResolver();
            boolean oIntegre1 = false;


            /// / efface l'ancien fichier d'import
            storage.deleteFile(storage.getAdetZipPath());

            if (scheme.compareTo(ContentResolver.SCHEME_CONTENT)==0)
            {

                Uri uri = gIntent.getData();
                storage.logDebug("SQL", "I1" );

                String myFileName = getDisplayName(resolver,uri);




                String name = " : " + myFileName;

                name = "Content intent detected: " + zAction + " : " + gIntent.getDataString() + " : " + gIntent.getType() + name;
                storage.logDebug("SQL", name );

                // The extension is taken from the last dot and lowercased, so ".DF6" is accepted
                // too. No name, or no dot, gives no extension, and the file is refused below.
                String szExtention = myFileName == null || myFileName.lastIndexOf(".") < 0 ? "" : myFileName.substring(myFileName.lastIndexOf(".")).toLowerCase();

                storage.logDebug("SQL", szExtention );
                /// / copier le zip
                if (".df6".equals(szExtention) ) {

                    // copier le fichier
                    try {
                        // The resolver reads the shared file and copyStreamToFile writes it to the
                        // archive path that importDf6Archive expects.
                        InputStream input = resolver.openInputStream(uri);

                        String myFilePath = storage.getAdetZipPath();

                        copyStreamToFile(input,myFilePath);

                    } catch(Exception bx){
                        storage.logDebug("SQL", "InputStreamToFile exception: " + bx.getMessage());

                    }



                    // puis le decompresser
                    importDf6Archive();
                    oIntegre1 = true;

                }

                if (oIntegre1 != true) {

                    String szMessage = String.format(storage.getStringResource("IMP_pbx"), 5);
                    storage.showShortToast(szMessage);
                }

            }
            else if (scheme.compareTo(ContentResolver.SCHEME_FILE) == 0)
            {

                Uri uri = gIntent.getData();
                storage.logDebug("SQL", "I2" );

                String name = uri.getLastPathSegment();

                storage.logDebug("SQL", "File intent detected: " + zAction + " : " + gIntent.getDataString() + " : " + gIntent.getType() + " : " + name);

                // Same extension rule as the content branch, applied to the last path segment:
                // lowercased text from the last dot, or empty when there is no dot.
                String szExtention = name.lastIndexOf(".") < 0 ? "" : name.substring(name.lastIndexOf(".")).toLowerCase();

                storage.logDebug("SQL", szExtention );

                // es-ce la vrai extension?
                if (".df6".equals(szExtention) ) {

                    // copier le fichier
                    try {
                        InputStream input = resolver.openInputStream(uri);

                        String myFilePath = storage.getAdetZipPath();

                        copyStreamToFile(input,myFilePath);

                    } catch(Exception bx){
                        storage.logDebug("SQL", "InputStreamToFile exception: " + bx.getMessage());

                    }



                    // puis le decompresser
                    importDf6Archive();
                    oIntegre1 = true;

                }

                if (oIntegre1 != true) {

                    String szMessage = String.format(storage.getStringResource("IMP_pbx"), 5);
                    storage.showShortToast(szMessage);
                }

            }
            else if (scheme.compareTo("http") == 0){

                storage.logDebug("SQL", "I3" );
            }
            else if (scheme.compareTo( "ftp") == 0){

                storage.logDebug("SQL", "I4" );

            }


            // Any VIEW intent, whether or not it was imported, skips the first-run welcome below.
            oIntegre = true;


        }



        storage.logDebug("SQL", "ATTAQUE DU VIEWDIDLOAD" );

        initViews();
        // The adapter is built on the same list that reloadList later refills; setScreen,
        // setSubMode and setValueMode set how RowAdapter draws it.
        items = buildInvoiceList();
        adapter = new RowAdapter(this, items, isPhoneLayout());
        adapter.setScreen(136,0);
        adapter.setSubMode(3);
        adapter.setValueMode(1);
        RecyclerView recyclerView = findViewById(R.id.rcl_view);
        recyclerView.setLayoutManager( new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);


        // First run only: orientation 0 is replaced by 1, so the welcome screen opens at most
        // once, and only when explanations are enabled.
        if ((!oIntegre) && (settings.getOrientation() == 0)) {

            settings.setOrientation(1);

            if (settings.getExplanations() > 0) {

                Intent myWelcome = new Intent(TVListeFac.this, Welcome.class);
                myWelcome.putExtra("aTiroirs", false);
                myWelcome.putExtra("aTrouver", 100);
                // on passe sur la nouvelle activite
                startActivityForResultWithFade(myWelcome, 142);
            }
        }


        requestAppPermissions();

        // The data folders are prepared once per storage session, and the ready flag stops repeats
        // on later creations.
        if (!storage.isReady()) {
            prepareStorage();

            storage.setReady(true);
        }


    }

    // The data folders PDFs, page images, reports and archives are written to. The database
    // creates them only along with a new database file.
    private void prepareStorage() {
        storage.ensureDataDir();
        storage.ensureSubDir("pdfdir/");
        storage.ensureSubDir("rapdir/");
        storage.ensureSubDir("zipdir/");
        storage.ensureSubDir("imgdir/");
    }






    /// / //////////////////////////////////////
    /// <summary>
    /// Options de période
    /// </summary>
    /// / ///////////////////////////////////////
    public void showSettingsDialog() {


        // Edits the current screen's four filter values with three sliders and a toggle. sld_P0 is
        // the option (0 to 2 on 767, 0 to 4 on 768), sld_P1 the index into the year list and
        // sld_P2 the period from 0 to 16. OK stores the index and, separately, the year value read
        // from the list; the neutral button resets everything to 0. Each of these raises the
        // screen's Changed flag and rebuilds the list.
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.param_fac, null);

        AlertDialog.Builder alertDialogBuilder2 = new AlertDialog.Builder(this);

        alertDialogBuilder2.setView(dialogView);

        final SeekBar sld_P0 = dialogView.findViewById(R.id.sld_st);
        final TextView l_p0 = dialogView.findViewById(R.id.l_st);

        final SeekBar sld_P1 = dialogView.findViewById(R.id.sld_p1);
        final TextView l_p1 = dialogView.findViewById(R.id.l_p1);

        final SeekBar sld_P2 = dialogView.findViewById(R.id.sld_p2);
        final TextView l_p2 = dialogView.findViewById(R.id.l_p2);

        final ToggleButton lck_P0 = dialogView.findViewById(R.id.tgl);
        final TextView l_p3 = dialogView.findViewById(R.id.l_ex);

        // Year list for sld_P1: index 0 holds the placeholder '0' meaning all years, followed by
        // the distinct EFDA years in ascending order.
        final ArrayList<String> myArrayG = new ArrayList<String>();


        SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
                if (seekBar.getId() == R.id.sld_st) showPeriodLabel(progresValue, l_p0);
                if (seekBar.getId() == R.id.sld_p1) {

                    showPickerValue(progresValue, l_p1, myArrayG);

                    // Without a year the period has no effect in buildInvoiceList, so the period
                    // slider is disabled and set back to 0.
                    if (progresValue == 0) {
                        sld_P2.setEnabled(false);
                        sld_P2.setProgress(0);
                        showMonthLabel(0, l_p2);

                    } else {
                        sld_P2.setEnabled(true);
                    }

                }
                if (seekBar.getId() == R.id.sld_p2) showMonthLabel(progresValue, l_p2);
            }
        };


        int myFrom = 0;
        int myUntil = 0;
        int myTo = 0;


        // option
        myArrayG.add("0");
        int nCount2 = 1;
        String szText = "";

        // recuper l'annee
        db.openDatabase();

        String szRequest1 = String.format("SELECT DISTINCT strftime('%%Y',EFDA) as YEAR FROM EF ORDER BY YEAR ASC");

        Cursor xc = DatabaseManager.database.rawQuery(szRequest1,  null);
        if (xc != null && xc.getCount() > 0) {

            int nInd2 = 0;
            xc.moveToFirst();


            do {

                String myYearValAcc2 = db.getStringOrEmpty(xc, 0);


                storage.logDebug("SQL", String.format("val %s", myYearValAcc2));

                myArrayG.add(myYearValAcc2);
                nInd2 = nInd2 + 1;

            } while (xc.moveToNext());
            xc.close();

            // nCount2 counts the placeholder plus each year, and the year slider's maximum is
            // nCount2 - 1, the last year's index. Example: two distinct years give a list of three
            // entries and a maximum of 2. With no dated rows it stays 1 and the maximum is 0.
            nCount2 = nInd2 + 1;
        }
        db.closeDatabase();


        storage.logDebug("SQL", String.format("nbp1 %d", nCount2));

        // Current values are read back in the same pairing the OK button writes them, so the
        // dialog opens on the saved filter.
        if (screenType == 768) {
            myFrom = settings.getLimit();
            myUntil = settings.getLowerBound();
            myTo = settings.getSteps();
        }

        if (screenType == 767) {
            myFrom = settings.getPageIndex();
            myUntil = settings.getUnitCount();
            myTo = settings.getPartCount();
        }

        // The option slider's range matches the options buildInvoiceList understands for each
        // screen.
        if (screenType == 768) sld_P0.setMax(4);
        if (screenType == 767) sld_P0.setMax(2);
        sld_P0.setProgress(myFrom);
        showPeriodLabel(myFrom, l_p0);
        sld_P0.setOnSeekBarChangeListener(seekListener);


        sld_P1.setMax(nCount2 - 1);
        sld_P1.setProgress(myUntil);
        showPickerValue(myUntil, l_p1, myArrayG);
        sld_P1.setOnSeekBarChangeListener(seekListener);


        sld_P2.setMax(16);
        sld_P2.setProgress(myTo);
        showMonthLabel(myTo, l_p2);

        sld_P2.setOnSeekBarChangeListener(seekListener);

        // A saved year index of 0 opens the dialog with the period slider disabled, as the
        // listener does when the user moves the year to 0.
        if (myUntil == 0) {

            sld_P2.setEnabled(false);
            sld_P2.setProgress(0);
            showMonthLabel(0, l_p2);
        }


        String szNon = storage.getStringResource("GEN_no");

        lck_P0.setTextOff(szNon);
        lck_P0.setTextOn(storage.getStringResource("GEN_oui"));




        // The toggle is the exclusion buildInvoiceList appends: status 4 on screen 767 and status
        // 3 on screen 768.
        if (screenType == 767) {
            szText = String.format("%s %s", storage.getStringResource("PRM_EXCL"), storage.getStringResource("PRM_DEVREF"));
            l_p3.setText(szText);
            lck_P0.setChecked(settings.isLocked());
        }


        if (screenType == 768) {
            szText = String.format("%s %s", storage.getStringResource("PRM_EXCL"), storage.getStringResource("PATE_enc"));
            l_p3.setText(szText);
            lck_P0.setChecked(settings.isVisible());

        }


        // The dialog is not cancelable, so it closes only through its three buttons.
        alertDialogBuilder2.setTitle(storage.getStringResource("PST_tit"))
                .setCancelable(false)
                .setNeutralButton(storage.getStringResource("GEN_raz"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        storage.playAlert(1063);

                        // Reset clears option, year index, year value, period and the exclusion
                        // toggle for this screen only.
                        if (screenType == 767) {
                            // TOUTES LES LIGNES.
                            settings.setQuotesChanged(1);
                            settings.setPageIndex( 0);
                            settings.setUnitCount( 0);
                            settings.setCellCount( 0);
                            settings.setPartCount( 0);
                            settings.setLocked( false);
                        }


                        if (screenType == 768) {

                            // TOUTES LES LIGNES.
                            settings.setInvoicesChanged( 1);
                            settings.setLimit( 0);
                            settings.setLowerBound(0);
                            settings.setUpperBound( 0);
                            settings.setSteps( 0);
                            settings.setVisible( false);


                        }

                        reloadList();
                        dialog.cancel();
                    }
                })

                .setNegativeButton(storage.getStringResource("GEN_cancel"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // if this button is clicked, just close
                        // the dialog box and do nothing
                        storage.playAlert(1063);
                        dialog.cancel();

                    }
                })

                .setPositiveButton(storage.getStringResource("GEN_ok"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        storage.playAlert(1063);


                        if (screenType == 768) {

                            settings.setLimit( sld_P0.getProgress());
                            settings.setLowerBound( sld_P1.getProgress());

                            settings.setVisible( lck_P0.isChecked());


                        }


                        if (screenType == 767) {

                            settings.setPageIndex( sld_P0.getProgress());
                            settings.setUnitCount( sld_P1.getProgress());
                            settings.setLocked( lck_P0.isChecked());
                        }


                        int myResu = 0;
                        int nCount1 = myArrayG.size();

                        if (nCount1 > 0) {

                            // Index 0, or an index outside the list, stores year value 0, which
                            // turns the year filter off in buildInvoiceList.
                            if ((sld_P1.getProgress() < nCount1) && (sld_P1.getProgress() > 0)) {
                                myResu = formatter.parseIntSafe(myArrayG.get(sld_P1.getProgress()));
                            }

                        }


                        if (screenType == 767) {
                            settings.setQuotesChanged( 1);
                            settings.setCellCount( myResu);
                            settings.setPartCount( sld_P2.getProgress());
                        }


                        if (screenType == 768) {
                            settings.setInvoicesChanged( 1);
                            settings.setUpperBound( myResu);
                            settings.setSteps( sld_P2.getProgress());
                        }


                        reloadList();
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder2.create();


        alertDialog.show();
        styleDialog(alertDialog, false);


    }


    /// / /////////////////////////////////////////
    /// <summary>
    /// Montre un message de non acces
    /// </summary>
    /// / /////////////////////////////////////////
    public void showNotAllowedMessage() {

        storage.showShortToast (storage.getStringResource("VP_nietpro"));

    }


    /// / ///////////////////////////////
    /// <summary>
    /// notifie la mise a jour
    /// </summary>
    /// / ////////////////////////////:
    public void onProUnlocked() {

        // With debug mode on, the count gates in openNewInvoice and onMenuItemSelected no longer
        // block creation.
        storage.setDebugMode(true);
        formatter.refreshEntries();

        storage.showShortToast (storage.getStringResource("VP_okpro"));

    }


    /// / /////////////////////////////////////
    /// <summary>
    /// Construit le titre du Tiroir
    /// </summary>
    /// / /////////////////////////////////////
    public String buildPeriodTitle() {

        // Header subtitle: the option label, then, when both year index and year value are set,
        // either the period label and the year or just the year. Example: period 2 with year value
        // Y gives the option label, then periodLabel(2), then Y.
        String szText = "";

        int myFrom = 0;
        int myUntil = 0;
        int myTo = 0;
        int myOnlyMonth = 0;

        if (screenType == 767) {
            myFrom = settings.getPageIndex();
        }
        else
        {
            myFrom = settings.getLimit();
        }

        if (screenType == 767) {
            myUntil = settings.getUnitCount();
        }
        else
        {
            myUntil = settings.getLowerBound();
        }

        if (screenType == 767) {
            myTo = settings.getCellCount();
        }
        else
        {
            myTo = settings.getUpperBound();
        }
        if (screenType == 767) {
            myOnlyMonth = settings.getPartCount();
        }
        else
        {
            myOnlyMonth = settings.getSteps();
        }


        szText = formatter.pstFilterLabel(myFrom,screenType);

        if ((myUntil > 0) && (myTo > 0)) {

            if (myOnlyMonth > 0) {
                szText = szText + String.format(" %s %d", formatter.periodLabel(myOnlyMonth, false), myTo);

            }
            else {
                szText = szText + String.format(" %d", myTo);

            }

        }

        return szText;

    }

    void confirmImport(String pDevice, String pDate) {

        // Shows the device and date read from the archive header. OK goes on to onAlertConfirmed
        // 10224; cancel goes to onAlertCancelled 10224, which deletes the extracted file.
        String szMessage = String.format(storage.getStringResource("IMP_carac"), pDevice, pDate);


        AlertDialog.Builder builder = new AlertDialog.Builder(TVListeFac.this);
        builder.setMessage(szMessage);
        builder.setPositiveButton(storage.getStringResource("GEN_ok"), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                onAlertConfirmed(10224,0 );
            }
        });
        builder.setNegativeButton(storage.getStringResource("GEN_cancel"), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                onAlertCancelled(10224,0);
            }
        });

        builder.show();
    }


}
