/*
 * Edits one draft document identified by docId: it renders the EF row and its DF lines as a
 * RecyclerView list, writes each edit straight back to the database and keeps the stored EF totals
 * current through recalcTotals. Row taps and action codes are routed by numeric row types to
 * pickers, dialogs and saveField, while the client list, article list and line editor return their
 * values through shared settings read in onActivityResult. saveField, recalcTotals and
 * applyConfirmed set the quotes-changed or invoices-changed flag according to docType. Printing
 * and numbering both require validateDocument to pass; deletion does not. refreshList rebuilds the
 * whole list in place after most changes.
 */
package com.quamelor.invoice;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quamelor.R;
import com.quamelor.dxconf.TVListeArt;
import com.quamelor.dxconf.TVListeCli;
import com.quamelor.moteur.CodeLabel;
import com.quamelor.moteur.DatabaseManager;
import com.quamelor.moteur.RecyclerActivity;
import com.quamelor.moteur.ReportItem;
import com.quamelor.moteur.RowAdapter;
import com.quamelor.moteur.affPDF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class TVModiFac extends RecyclerActivity {

    /**
     * Built once in onCreate over items; saveField also uses it as a lookup, reading the document
     * date label (row 1002) and the due-delay value (row 1003) back from it.
     */
    private RowAdapter listAdapter = null;
    /**
     * Rows shown by the adapter. refreshList refills this same object and the drag callback swaps
     * entries in it, so endDrag can read the on-screen order from it.
     */
    private ArrayList<ReportItem> items = null;
    /**
     * Set when the date picker is shown and cleared by onDismissListener, so a second tap cannot
     * open another picker.
     */
    private boolean pickerOpen = false;
    /**
     * Set by markPendingAdd. While true, buildItemList puts only code 435 on the lines header and
     * gives each line drag mode 1. Cleared by endDrag or when the document has no lines.
     */
    private boolean pendingAdd = false;
    /**
     * True between startDrag and endDrag; getMovementFlags allows moves only then, and
     * buildItemList gives detail rows drag mode 3.
     */
    private boolean dragging = false;
    /**
     * Set once a detail row's movement flags are requested during a drag; endDrag then rewrites
     * DFRA for all detail rows.
     */
    private boolean orderChanged = false;
    /**
     * Value of EF.EFTYP, read by showDuplicateNotice and again on each buildItemList. Type 3 takes
     * the branches that use setQuotesChanged and PA rows 2007/2008 and hides the due, address and
     * order-number rows; any other value takes the invoice-side branches.
     */
    private int docType = 0;
    /**
     * EFID of the document being edited, from the paramId extra, 0 when the extra is missing.
     */
    private int docId = 0;
    /**
     * From the paramDup extra; a positive value makes showDuplicateNotice show a toast.
     */
    private int dupMode = 0;
    /**
     * Number of DF rows added by the latest buildItemList.
     */
    private int lineCount = 0;

    @Override
    public void onActionClick() {
    }

    @Override
    public void onBackClick() {
        // Always ends with RESULT_OK, so the caller sees success even when nothing was changed.
        appHelper.playAlert(1057);
        listAdapter.clearEditFocus();
        finishWithResult();
    }

    /**
     * Dispatches an edited value by row type: 1002, 1004 and 1012 go straight to saveField, while
     * 1013 also pushes the parsed integer into the adapter row so the toggle matches what was
     * stored. Any other type is ignored.
     */
    private void routeUpdate(int rowType, String value) {
        switch (rowType) {
            case 1002:
            case 1004:
            case 1012:
                saveField(rowType, value);
                break;
            case 1013:
                // l'affichage de l'adresse est aussi mis à jour dans la liste
                int flag = formatter.parseIntSafe(value);
                saveField(1013, value);
                listAdapter.setValueById(rowType, flag);
                break;
        }
    }

    /**
     * Returns RESULT_OK with an empty Intent and finishes through the fade transition; onBackClick
     * and both confirmed actions leave the screen through here.
     */
    private void finishWithResult() {
        setResult(RESULT_OK, new Intent());
        finishWithFade();
    }

    /**
     * Receives the dialog code (243 for the due-delay list) and the chosen CodeLabel id; the id is
     * stored as the delay through saveField(1003), which also recomputes the due date, and the
     * list is rebuilt to show it.
     */
    public void onChoiceSelected(int id, int code) {
        if(id == 243) {
            saveField(1003, String.format("%d", code));
            refreshList();
        }
    }

    /**
     * Builds options only for code 243: ids 1 to 6 labelled by formatter.paymentDelayLabel, so any
     * other code yields an empty dialog. The listener hands code, not id, to onChoiceSelected.
     * Example: tapping the third entry gives which = 2, liste.get(2).getId() = 3, so
     * onChoiceSelected(243, 3) saves "3".
     */
    public void showChoiceDialog(int id, final int code) {
        final ArrayList<CodeLabel> liste = new ArrayList<CodeLabel>();
        if(code == 243) {
            liste.add(new CodeLabel(1, formatter.paymentDelayLabel(1)));
            liste.add(new CodeLabel(2, formatter.paymentDelayLabel(2)));
            liste.add(new CodeLabel(3, formatter.paymentDelayLabel(3)));
            liste.add(new CodeLabel(4, formatter.paymentDelayLabel(4)));
            liste.add(new CodeLabel(5, formatter.paymentDelayLabel(5)));
            liste.add(new CodeLabel(6, formatter.paymentDelayLabel(6)));
        }
        ArrayList<CharSequence> listeComplete = new ArrayList<CharSequence>();
        // Labels are copied in list order so the tapped index maps back to the same CodeLabel
        // inside the click listener.
        for(CodeLabel cl: liste) {
            listeComplete.add(cl.getLabel());
        }
        final CharSequence[] dialogList = listeComplete.toArray(new CharSequence[listeComplete.size()]
        );
        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle(null).setItems(dialogList, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                onChoiceSelected(code, liste.get(which).getId());
            }
        });
        builder.show();
    }

    /**
     * Takes formatter.highInt(id) as the row type and routes the value through routeUpdate.
     */
    public void onRowAction(long id, String value) {
        int vIdEcr = formatter.highInt(id);
        formatter.lowInt(id);
        routeUpdate(vIdEcr, value);
    }

    /**
     * Asks before deleting; only OK leads to applyConfirmed(10218), cancel does nothing. docType
     * picks the message resource; types outside 1 to 3 leave the message empty.
     */
    public void confirmDelete() {
        // demander si utilisateur veut vraiment supprimer
        appHelper.playAlert(1063);
        String message = "";
        switch (docType) {
            case 1:
                message = appHelper.getStringResource("FAC_effdef");
                break;
            case 2:
                message = appHelper.getStringResource("FAC_effdefAv");
                break;
            case 3:
                message = appHelper.getStringResource("FAC_effdefDev");
                break;
            case 4:
                break;
        }
        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(appHelper.getStringResource("GEN_ok"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                applyConfirmed(10218, "");
            }
        });
        builder.setNegativeButton(appHelper.getStringResource("GEN_cancel"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.show();
    }

    /**
     * Runs an action confirmed in a dialog: 10218 deletes the document, 10219 gives it its number;
     * other codes do nothing.
     */
    private void applyConfirmed(int typeAction, String value) {

        // Removes the EF row and all its DF lines, then the file at getPdfPath(docId), flags the
        // matching list as changed and closes the screen.
        if(typeAction == 10218) {
            prefsStore.openDatabase();
            String rsql = String.format("DELETE FROM EF WHERE EFID=%d", docId);
            prefsStore.executeSql(rsql,false, false);
            rsql = String.format("DELETE FROM DF WHERE EFID=%d", docId);
            prefsStore.executeSql(rsql,false, false);
            prefsStore.closeDatabase();
            String monFichier = appHelper.getPdfPath(docId);
            appHelper.deleteFile(monFichier);
            if(docType==3) {
                settings.setQuotesChanged(1);
            } else {
                settings.setInvoicesChanged(1);
            }
            finishWithResult();
        }

        // Stamps the document: EFTOP becomes 1 and EFNUM and EFPRFIX take the current PA counter
        // and prefix, then the counter is incremented. Example: prefix "Q-" and counter 12 store
        // EFNUM 12 with that prefix, and the counter becomes 13 for the next one.
        if(typeAction == 10219)
        {
            prefsStore.openDatabase();
            String rsql = "";
            String prefix = "";
            int num = 0;
            // Type 3 uses PA rows 2007 (prefix) and 2008 (counter); every other type shares 2004
            // and 2005, so those types draw from one sequence.
            if (docType == 3) {
                prefix = getStringOption(String.format("SELECT PAT FROM PA WHERE PAID = %d", 2007));
                num = getIntOption(String.format("SELECT PAI FROM PA WHERE PAID = %d", 2008));
                rsql = String.format("UPDATE EF SET EFTOP=%d,EFNUM=%d,EFPRFIX=\"%s\" WHERE EFID=%d", 1, num, prefix, docId);
                prefsStore.executeSql(rsql, false, false);
                rsql = String.format("UPDATE PA SET PAI=PAI+1 WHERE PAID=%d", 2008);
            } else {
                prefix = getStringOption(String.format("SELECT PAT FROM PA WHERE PAID = %d", 2004));
                num = getIntOption(String.format("SELECT PAI FROM PA WHERE PAID = %d", 2005));
                rsql = String.format("UPDATE EF SET EFTOP=%d,EFNUM=%d,EFPRFIX=\"%s\" WHERE EFID=%d", 1, num, prefix, docId);
                prefsStore.executeSql(rsql, false, false);
                rsql = String.format("UPDATE PA SET PAI=PAI+1 WHERE PAID=%d", 2005);
            }
            // Runs the counter increment prepared in whichever branch ran; it comes after the EF
            // update so the number just read is the one stored.
            prefsStore.executeSql(rsql,false, false);
            prefsStore.closeDatabase();
            // Output is regenerated through InvoiceGenerator once the number is stored.
            InvoiceGenerator generator = new InvoiceGenerator();
            generator.generateDocument(docId, true);
            if(docType==3) {
                settings.setQuotesChanged(1);
            } else {
                settings.setInvoicesChanged(1);
            }
            finishWithResult();
        }
    }

    /**
     * Validates first, then previews the number applyConfirmed(10219) will assign by reading the
     * same PA prefix and counter, and shows it with the document date. The counter is only read
     * here; it is incremented after OK.
     */
    public void confirmValidation() {
        appHelper.playAlert(1063);
        if( !validateDocument()) return;

        prefsStore.openDatabase();
        String rsql;
        String numQuery;
        String prefix;
        String efdat;
        String message = "";

        int num;
        if (docType == 3) {
            prefix = getStringOption(String.format("SELECT PAT FROM PA WHERE PAID = %d", 2007));
            numQuery = String.format("SELECT PAI FROM PA WHERE PAID = %d", 2008);
        } else {
            prefix = getStringOption(String.format("SELECT PAT FROM PA WHERE PAID = %d", 2004));
            numQuery = String.format("SELECT PAI FROM PA WHERE PAID = %d", 2005);
        }
        num = getIntOption(numQuery);
        rsql = String.format("SELECT EFDA FROM EF WHERE EFID=%d", docId);
        efdat = prefsStore.queryString(rsql,false, false);
        prefsStore.closeDatabase();
        switch (docType) {
            case 1:
                message = appHelper.getStringResource("FAC_cconfval");
                break;
            case 2:
                message = appHelper.getStringResource("FAC_cconfvalAv");
                break;
            case 3:
                message = appHelper.getStringResource("FAC_cconfvalDev");
                break;
            case 4:
                break;
        }

        // The stored EFDA text is parsed and shown in short form; lnum and that date are passed in
        // this order as format arguments to the resource text. Example: prefix "Q-" and counter 12
        // give lnum "Q-12".
        Date dateEfdat = prefsStore.parseDate(efdat);
        String dateEfstr = appHelper.formatDateShort(dateEfdat);
        String lnum = String.format("%s%d", prefix, num);
        message = String.format(message, lnum, dateEfstr);

        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setMessage(message);

        builder.setPositiveButton(appHelper.getStringResource("GEN_ok"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                applyConfirmed(10219, "");
            }
        });
        builder.setNegativeButton(appHelper.getStringResource("GEN_cancel"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.show();
    }

    /**
     * Requires validateDocument to pass, regenerates output and, when the file at
     * getPdfPath(docId) exists, opens affPDF with the page count returned by generateDocument.
     * Request code 150 has no branch in onActivityResult.
     */
    public void printDocument() {
        appHelper.playAlert(1063);
        if( !validateDocument()) return;
        InvoiceGenerator generator = new InvoiceGenerator();
        int nbpages = generator.generateDocument(docId, true);
        String monFichier = appHelper.getPdfPath(docId);
        appHelper.logDebug("%s", monFichier);
        if (appHelper.fileExists(monFichier)) {
            Intent unIntent = new Intent(this, affPDF.class);
            unIntent.putExtra("titre", appHelper.getStringResource("FAC_prev"));
            unIntent.putExtra("p_tdoc", 100);
            unIntent.putExtra("p_clef", docId);
            unIntent.putExtra("p_nbp", nbpages);
            unIntent.putExtra("showEmailPrint", 0);
            startActivityForResultWithFade(unIntent, 150);
        }
    }

    /**
     * Gathers all data with the database open, closes it, then checks in a fixed order and stops
     * at the first failure with a toast: a client is set, at least one DF line exists, EFMTNETAP
     * is above zero, the date passes compareDates against the latest numbered document, no line
     * label is empty, a title exists when the PA title setting is positive, the PA 1001–1004 texts
     * pass validateFields, and the PAN rows cover the three required groups. Returns true only if
     * all pass.
     */
    public boolean validateDocument() {
        prefsStore.openDatabase();
        int num = 0;
        String rsql;
        int efclid=0;
        int ef_efmtnetap=0;
        int detailcount =0;
        String efeftit = "";
        String efdat = "";
        Date derMax = null;
        Date efdate = null;
        boolean libvide = false;
        // Title setting: PA 2016 for type 3, PA 2015 otherwise; a positive PAI makes an empty
        // EFTIT fail validation.
        num = getIntOption(docType == 3 ? String.format("SELECT PAI FROM PA WHERE PAID = %d", 2016)
                : String.format("SELECT PAI FROM PA WHERE PAID = %d", 2015));

        rsql = String.format("SELECT CLID, EFMTNETAP, EFTIT, EFDA FROM EF WHERE EFID=%d", docId);
        Cursor c = DatabaseManager.database.rawQuery(rsql, null);
        // With no EF row the defaults stay, and client 0 then fails the first check.
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            efclid = prefsStore.getIntOrZero(c, 0);
            ef_efmtnetap = prefsStore.getIntOrZero(c, 1);
            efeftit=prefsStore.getStringOrEmpty(c, 2);
            efdat = prefsStore.getStringOrEmpty(c,3);
            c.close();
        }
        efdate = prefsStore.parseDate(efdat);
        appHelper.logDebug("SQL", String.format("date fac à valider : %s", efdat));
        rsql = String.format("SELECT COUNT(*) FROM DF WHERE EFID=%d", docId);
        detailcount = prefsStore.queryInt(rsql,false, false);
        rsql = String.format("SELECT DFLI FROM DF WHERE EFID=%d", docId);
        c = DatabaseManager.database.rawQuery(rsql, null);
        libvide=false;
        // Any DF row with an empty DFLI sets libvide, which fails validation.
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            do {
                String description = prefsStore.getStringOrEmpty(c, 0);
                if("".equals(description)) libvide = true;
            } while (c.moveToNext());
        }
        if (c != null) c.close();

        String tot1 = getStringOption(String.format("SELECT PAT FROM PA WHERE PAID = %d", 1001));
        String tot2 = getStringOption(String.format("SELECT PAT FROM PA WHERE PAID = %d", 1002));
        String tot3 = getStringOption(String.format("SELECT PAT FROM PA WHERE PAID = %d", 1003));
        String tot4 = getStringOption(String.format("SELECT PAT FROM PA WHERE PAID = %d", 1004));

        // A false result from validateFields fails validation with PRMENT_verif, checked after the
        // title rules.
        boolean totalremplis = formatter.validateFields(tot1, tot3, tot4, tot2);

        // Column 1 read below is PANI1. Each value found under CLID 3000 marks a group present:
        // group 1 needs 1001 under tax regime 1 and 1002 under any other regime, group 3 needs
        // 1003, group 4 accepts 1004 or 1018. Example: under regime 2, rows with 1002, 1003 and
        // 1018 satisfy all three.
        rsql = String.format("SELECT PAN.PANID,PAN.PANI1 FROM PAN WHERE PAN.CLID=%d", 3000);
        c = DatabaseManager.database.rawQuery(rsql, null);
        boolean dftot1 = false;
        boolean dftot3 = false;
        boolean dftot4 = false;
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            do {
                int panpanid = prefsStore.getIntOrZero(c, 1);
                if(panpanid==1001&&settings.getTaxRegime()==1)dftot1=true;
                if(panpanid==1002&&settings.getTaxRegime()!=1)dftot1=true;
                if(panpanid==1003)dftot3=true;
                if(panpanid==1004||panpanid==1018)dftot4=true;
            } while (c.moveToNext());
            c.close();
        }

        // derMax is the EFDA of the latest numbered document (EFTOP above 0) in the same family,
        // type 3 or all other types, ordered by EFDA then EFNUM. With none numbered, a fixed early
        // baseline from formatter.createDate is used so the comparison still has a value.
        if (docType != 3) {
            rsql = String.format("SELECT COUNT(*) FROM EF WHERE EFTYP <>%d AND EFTOP>%d ", 3, 0);
            int nbf = prefsStore.queryInt(rsql,false, false);
            if (nbf > 0) {
                rsql = String.format("SELECT EFDA FROM EF WHERE EFTYP <>%d AND EFTOP>%d ORDER BY EFDA DESC, EFNUM DESC LIMIT 1", 3, 0);
                String der = prefsStore.queryString(rsql,false, false);
                appHelper.logDebug("SQL", String.format("der date fac : %s", der));
                derMax = prefsStore.parseDate(der);
            } else {
                derMax = formatter.createDate(2005, 1, 1);
                appHelper.logDebug("SQL", "aucune der date fac");
            }
        }
        if (docType == 3) {
            rsql = String.format("SELECT COUNT(*) FROM EF WHERE EFTYP=%d AND EFTOP>%d ", 3, 0);
            int nbf = prefsStore.queryInt(rsql,false, false);
            appHelper.logDebug("SQL", String.format("nb de devis sel %d", nbf));
            if (nbf > 0) {
                rsql = String.format("SELECT EFDA FROM EF WHERE EFTYP =%d AND EFTOP>%d ORDER BY EFDA DESC, EFNUM DESC LIMIT 1", 3, 0);
                String der = prefsStore.queryString(rsql,false, false);
                appHelper.logDebug("SQL", String.format("der date dev : %s", der));
                derMax = prefsStore.parseDate(der);
            } else {
                derMax = formatter.createDate(2005, 1, 1);
                appHelper.logDebug("SQL", "aucune der date dev");
            }
        }
        // Closed before the checks, so none of the early returns below leaves the database open.
        prefsStore.closeDatabase();

        if (efclid == 0) {
            String message = "";
            switch (docType) {
                case 1:
                    message = appHelper.getStringResource("FAC_saicli");
                    break;
                case 2:
                    message = appHelper.getStringResource("FAC_saicliAv");
                    break;
                case 3:
                    message = appHelper.getStringResource("FAC_saicliDev");
                    break;
                case 4:
                    break;
            }
            appHelper.showShortToast(message);
            return false;
        }
        if (detailcount == 0) {
            String message = "";
            switch (docType) {
                case 1:
                    message = appHelper.getStringResource("FAC_nodet");
                    break;
                case 2:
                    message = appHelper.getStringResource("FAC_nodetAv");
                    break;
                case 3:
                    message = appHelper.getStringResource("FAC_nodetDev");
                    break;
                case 4:
                    break;
            }
            appHelper.showShortToast(message);
            return false;
        }
        // Rejects a net amount of zero or below, as last stored by recalcTotals.
        if (ef_efmtnetap == 0 || ef_efmtnetap < 0) {
            appHelper.showShortToast(appHelper.getStringResource("FAC_pbmt"));
            return false;
        }
        // A compareDates result of 2 fails validation with a message showing derMax in short form,
        // worded per document family.
        if (formatter.compareDates(derMax, efdate) == 2) {
            String errdat = "";
            if (docType == 3) errdat = String.format(appHelper.getStringResource("FAC_pbdatd"), appHelper.formatDateShort(derMax));
            if (docType != 3) errdat = String.format(appHelper.getStringResource("FAC_pbdatf"), appHelper.formatDateShort(derMax));
            appHelper.showShortToast(errdat);
            return false;
        }
        if (libvide) {
            appHelper.showShortToast(appHelper.getStringResource("FAC_libdetvide"));
            return false;
        }
        if (docType == 3 && num > 0 && "".equals(efeftit)) {
            appHelper.showShortToast(appHelper.getStringResource("FAC_titoblid"));
            return false;
        }
        if (docType != 3 && num > 0 && "".equals(efeftit)) {
            appHelper.showShortToast(appHelper.getStringResource("FAC_titobli"));
            return false;
        }
        if (totalremplis == false) {
            appHelper.showShortToast(appHelper.getStringResource("PRMENT_verif"));
            return false;
        }
        // The message depends on the tax regime, matching how dftot1 was decided.
        if( !(dftot1 && dftot3 && dftot4) ){
            if(settings.getTaxRegime()==1) appHelper.showLongToast(appHelper.getStringResource("PRMENT_min_notax"));
            else appHelper.showLongToast(appHelper.getStringResource("PRMENT_min_yestax"));
            return false;
        }
        return true;
    }

    /**
     * Enters reorder mode: the rebuilt list gives detail rows drag mode 3 and the lines header
     * only code 435, and getMovementFlags starts allowing moves.
     */
    void startDrag() {
        appHelper.playAlert(1063);
        dragging = true;
        refreshList();
        appHelper.logDebug("SQL", "AVANT DRAG DROP");
    }

    /**
     * Ends both add and reorder modes. Pending add just refreshes; after a drag with orderChanged
     * set, the on-screen order in items is written back as DFRA before the list is rebuilt from
     * the database.
     */
    void endDrag() {
        appHelper.playAlert(1063);
        if (pendingAdd) {
            pendingAdd = false;
            refreshList();
        }
        if (dragging) {
            dragging = false;
            appHelper.logDebug("SQL", "APRES DRAG DROP");

            if(orderChanged) {
                // renumérotation des lignes dans l'ordre affiché
                int i = 10;
                String rsql;
                prefsStore.openDatabase();
                if (items.size() > 0) {
                    for (int k = 0; k < items.size(); k++) {
                        ReportItem dt = items.get(k);
                        // Only detail rows (getQuantity 1005) are renumbered; getFlag holds their
                        // DFID.
                        if(dt.getQuantity()==1005){
                            int efdfid = dt.getFlag();
                            rsql = String.format("UPDATE DF SET DFRA=%d WHERE DFID=%d", i, efdfid);
                            i = i + 10;
                            prefsStore.executeSql(rsql, false, false);
                        }
                    }
                }
                prefsStore.closeDatabase();
            }
            refreshList();
        }
    }

    /**
     * Rows with priority 1 or 3 ignore taps. Category 4 rows are toggles; category 2 rows open the
     * picker, dialog or editor matching their type.
     */
    public void onItemClick(View vue, int position) {
        ReportItem item = listAdapter.getItem(position);
        int typeligne = item.getCategory();
        int typeEcran = item.getQuantity();
        int idEcran = item.getFlag();

        hideKeyboard();
        switch (item.getPriority()) {
            case 1:
                return;
            case 3:
                return;
        }

        if (typeligne == 4) {
            // toggleFlag flips the row's flag locally and returns the new value; only row 1013
            // persists it.
            int newVal = item.toggleFlag();
            listAdapter.notifyItemChanged(position);
            if (typeEcran == 1013) { // afficher l'adresse de facturation
                appHelper.playAlert(1063);
                routeUpdate(typeEcran, String.format("%d", newVal));
            }
        }

        if (typeligne == 2) {
            appHelper.playAlert(1063);
            if (typeEcran == 1001) { // Choisir un client
                openClientPicker();
            }
            if (typeEcran == 1003) { // Echéance
                showChoiceDialog(idEcran, 243);
            }
            if (typeEcran == 1002) { // Date du document
                String tempdateTxt = item.getTitle();
                Date tempdate = null;
                // An empty date label falls back to today through joda DateTime.
                if(!"".equals(tempdateTxt)) tempdate = formatter.parseDate(tempdateTxt);
                else tempdate = new org.joda.time.DateTime().toDate();
                showDatePicker(tempdate);
            }
            if (typeEcran == 1005) { // Modif détail de la facture
                openLineEditor(idEcran);
            }
            if (typeEcran == 1011) { // Frais de port
                showNumberDialog(typeEcran, idEcran, appHelper.getStringResource("FAC_fdp"));
            }
            if (typeEcran == 1008) { // Remise
                showNumberDialog(typeEcran, idEcran, appHelper.getStringResource("FAC_remp"));
            }

        }
    }

    private void showDatePicker(Date date) {
        // Guards against a second picker; pickerOpen is reset only by onDismissListener.
        if (pickerOpen) {
            return;
        }
        org.joda.time.DateTime defaultDate = new org.joda.time.DateTime(date);
        int yearInit = defaultDate.getYear();
        // DatePicker months run 0 to 11 while joda's run 1 to 12, hence the -1 here and the +1 in
        // onDateSet. March is joda 3, picker 2, and comes back as 2 + 1 = 3.
        int monthInit = defaultDate.getMonthOfYear() - 1;
        int dayInit = defaultDate.getDayOfMonth();
        DatePickerDialog picker = new DatePickerDialog(
                this,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        org.joda.time.DateTime cdt = new org.joda.time.DateTime(year, month + 1, day, 0, 0);
                        // The chosen day at midnight is formatted by prefsStore and saved as row
                        // 1002, which also moves the due date by the current delay.
                        String dateTxt = prefsStore.formatDateTime(cdt);
                        saveField(1002, dateTxt);
                        refreshList();
                    }
                },
                yearInit, monthInit, dayInit);

        // Shows only the spinners by hiding the calendar view, on API levels that have this call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            picker.getDatePicker().setCalendarViewShown(false);
        }
        picker.setOnDismissListener(onDismissListener);
        picker.show();
        // Set after show(); the dismiss listener clears it whether a date is picked or the dialog
        // is cancelled.
        pickerOpen = true;
    }

    private DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            appHelper.logDebug("PICKER", "out");
            pickerOpen = false;
        }
    };

    /**
     * Rebuilds every row from the database in display order: title, header carrying codes 429–431,
     * client, date, due delay (not type 3), title field, then for non-type-3 documents whose CLPP
     * is 0 an address toggle and the order-number field; then the lines header, the DF lines by
     * DFRA, an add row when empty, and the totals block. It also refreshes docType from EFTYP,
     * clears pendingAdd when there are no lines and sets lineCount.
     */
    private ArrayList<ReportItem> buildItemList() {
        ArrayList<ReportItem> list = new ArrayList<ReportItem>();

        String topDocument = "";
        String entete = appHelper.getStringResource("FAC_ent");
        String articles = appHelper.getStringResource("FAC_art");
        String topAffaire = appHelper.getStringResource("FAC_tot");
        // Uses docType before the EF query below updates it, which is why onCreate reads docType
        // before the first build.
        switch (docType) {
            case 1:
                topDocument = appHelper.getStringResource("TIT_brouill");
                break;
            case 2:
                topDocument = appHelper.getStringResource("TIT_brouillAv");
                break;
            case 3:
                topDocument = appHelper.getStringResource("TIT_brouillDev");
                break;
            case 4:
                break;
        }
        list.add(new ReportItem(topDocument, 1998));
        list.add(new ReportItem(entete, "", 3, 1999, 429, 430, 431));

        prefsStore.openDatabase();
        String cursorSql = String.format("SELECT COUNT(*) FROM DF WHERE EFID=%d", docId);
        int linesCount = prefsStore.queryInt(cursorSql, false, false);
        // A pending add with no lines is dropped here and checked again after the line loop.
        if (linesCount == 0 && pendingAdd) pendingAdd = false;
        String rSql = String.format("SELECT CL.CLPP, CL.CLSO, (CL.CLNO || ' ' || CL.CLPRE) AS CLNOPRE, EFDA, EFMTH, EFTIT, EF.CLID, EFCRE, EFDAE, EFNUM, EFTOP, EFTYP, EFPOUREM, EFMTREM, EFMTNETAP, EFMTTX, EFMTFRPO, EFAFFADRFAC, EFBONCDE, CL.CLADFAC, CL.CLCPFAC, CL.CLVIFAC FROM EF LEFT JOIN CL ON(CL.CLID=EF.CLID) WHERE EFID=%d", docId);
        int EFMTH = 0;
        int EFPOUREM = 0;
        int EFMTREM = 0;
        int ef_efmtnetap = 0;
        int EFMTFRPO = 0;
        int EFTX=0;
        Cursor c = DatabaseManager.database.rawQuery(rSql, null);
        // Without an EF row, the client, date and title rows are skipped and the totals show zero.
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            int CLPP = prefsStore.getIntOrZero(c, 0);
            EFMTH = prefsStore.getIntOrZero(c, 4);
            EFPOUREM = prefsStore.getIntOrZero(c, 12);
            // le montant de remise est affiché en négatif
            EFMTREM = prefsStore.getIntOrZero(c, 13) * -1;
            ef_efmtnetap = prefsStore.getIntOrZero(c, 14);
            EFTX = prefsStore.getIntOrZero(c, 15);
            EFMTFRPO = prefsStore.getIntOrZero(c, 16);
            int EFAFFADRFAC = prefsStore.getIntOrZero(c, 17);
            prefsStore.getIntOrZero(c, 9);
            prefsStore.getIntOrZero(c, 10);
            // docType is overwritten from EFTYP on every rebuild, so later branches and saveField
            // use the stored type.
            docType = prefsStore.getIntOrZero(c, 11);
            int efclid = prefsStore.getIntOrZero(c, 6);

            String clipp;
            // Client id 0 shows the FAC_clinonaff text instead of a formatted client name.
            if (efclid == 0) clipp = appHelper.getStringResource("FAC_clinonaff");
            else clipp = formatter.invoiceClientName(prefsStore.getIntOrZero(c, 0), prefsStore.getStringOrEmpty(c, 1), prefsStore.getStringOrEmpty(c, 2));
            list.add(new ReportItem(clipp, appHelper.getStringResource("FAC_cli"), 2, 2003, 1001, 0, efclid));

            String tx = "";
            switch (docType) {
                case 1:
                    tx = appHelper.getStringResource("FAC_dat");
                    break;
                case 2:
                    tx = appHelper.getStringResource("FAC_datAv");
                    break;
                case 3:
                    tx = appHelper.getStringResource("FAC_datDev");
                    break;
            }
            list.add(new ReportItem(prefsStore.getStringOrEmpty(c, 3), tx, 2, 2003, 1002, 0, efclid));

            if (docType != 3) {
                int clcre = prefsStore.getIntOrZero(c, 7);
                String tempsTxt = String.format("%s : %s", appHelper.getStringResource("ACT_ech"), formatter.paymentDelayLabel(clcre));
                // The due row carries the stored delay EFCRE; saveField(1002) reads it back
                // through getValueById(1003).
                list.add(new ReportItem(prefsStore.getStringOrEmpty(c, 8), tempsTxt, 2, 2003, 1003, 0, clcre));
            }
            list.add(new ReportItem(prefsStore.getStringOrEmpty(c, 5), appHelper.getStringResource("FAC_tit"), 0, 2000, 1004, 0, 0));

            String cliadd1= prefsStore.getStringOrEmpty(c, 19);
            String clicp= prefsStore.getStringOrEmpty(c, 20);
            String cliville= prefsStore.getStringOrEmpty(c, 21);
            boolean filladr = false;
            // All three billing address fields must be non-empty for the toggle row;
            // saveField(1001) uses the same test to set EFAFFADRFAC.
            if(!"".equals(cliadd1)&&!"".equals(clicp)&&!"".equals(cliville))filladr=true;

            if(docType != 3 && CLPP == 0&&filladr){
                list.add(new ReportItem(appHelper.getStringResource("FAC_ajoutadr"), "", 4, 2003, 1013, 0, EFAFFADRFAC));
            }
            if(docType != 3 && CLPP == 0){
                list.add(new ReportItem(prefsStore.getStringOrEmpty(c, 18), appHelper.getStringResource("FAC_numboncde"), 0, 2000, 1012, 0, 0));
            }
            c.close();
        }

        boolean tvamode = true;
        if(settings.getTaxRegime()== 1)tvamode=false;
        // Rate labels come from PA 1021–1023, the same rows recalcTotals reads for the three tax
        // amounts.
        String tva1txt = String.format("%s%%", formatter.formatQuantity(prefsStore.queryInt(String.format("SELECT PAI FROM PA WHERE PAID = %d", 1021), false, false), false));
        String tva2txt = String.format("%s%%", formatter.formatQuantity(prefsStore.queryInt(String.format("SELECT PAI FROM PA WHERE PAID = %d", 1022), false, false), false));
        String tva3txt = String.format("%s%%", formatter.formatQuantity(prefsStore.queryInt(String.format("SELECT PAI FROM PA WHERE PAID = %d", 1023), false, false), false));

        // The lines header carries only 432 with no lines, 432 and 433 with one, and 432 to 434
        // with two or more, so code 434 (startDrag) appears only with at least two lines; in add
        // or drag mode it carries only 435.
        if (!pendingAdd&&!dragging) {
            if (linesCount == 0) list.add(new ReportItem(articles, "", 1, 1999, 0, 0, 432));
            else if (linesCount == 1) list.add(new ReportItem(articles, "", 2, 1999, 0, 432, 433));
            else list.add(new ReportItem(articles, "", 3, 1999, 432, 433, 434));
        } else {
            // phase d'ajout ou de déplacement
            list.add(new ReportItem(articles, "", 1, 1999, 0, 0, 435));
        }
        // Drag mode per detail row: 0 normally, 1 while adding, 3 while dragging; dragging wins
        // when both flags are set.
        int dndmode = pendingAdd ? 1 : 0;
        dndmode = dragging ? 3 : dndmode;

        lineCount =0;
        String rsql = String.format("SELECT DFRA, DF.ARID, DFLI, DFQT, DFPU, ARUN, DFID, DFRE, DFTVA FROM DF LEFT JOIN AR ON(AR.ARID=DF.ARID) WHERE EFID=%d ORDER BY DFRA", docId);
        c = DatabaseManager.database.rawQuery(rsql, null);
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            do {
                String libelle = prefsStore.getStringOrEmpty(c, 2);
                int dfid = prefsStore.getIntOrZero(c, 6);
                int mt = prefsStore.getIntOrZero(c, 4);
                int remise = prefsStore.getIntOrZero(c, 7);
                String un = prefsStore.getStringOrEmpty(c, 5);
                int chiff = prefsStore.getIntOrZero(c, 3);
                // Line amount comes from quantity, unit price and discount through
                // formatter.applyDiscount, the same call recalcTotals uses, so the shown line
                // total matches the stored bases.
                int exc = formatter.applyDiscount(chiff, mt, remise);
                int codetva = prefsStore.getIntOrZero(c, 8);
                String txtremise = "";
                if(remise>0){
                    txtremise = String.format("(%s %s%%)", appHelper.getStringResource("GENE_rem"), formatter.formatCurrency(remise, false));
                }
                String tvanum = "";
                // Only when tax regime is not 1. DFTVA is a bit set: bits 1, 2 and 4 select the
                // three PA rates and 0 shows 0.00%. Example: DFTVA 5 appends the first and third
                // rate labels.
                if(tvamode){
                    tvanum = " " + appHelper.getStringResource("PRMENT_taxparag");
                    if(codetva==0){tvanum = tvanum + " " + "0.00%";}
                    if((codetva&1)==1){tvanum = tvanum + " " +  tva1txt;}
                    if((codetva&2)==2){tvanum = tvanum + " " +  tva2txt;}
                    if((codetva&4)==4){tvanum = tvanum + " " +  tva3txt;}
                }
                String resume = String.format(appHelper.getStringResource("FAC_resum"), formatter.formatPrice(chiff), formatter.formatCurrency(mt, true), un, formatter.formatCurrency(exc, true), txtremise, tvanum);
                // Row type 1005 is what onItemClick, getMovementFlags and endDrag look for to
                // recognise a detail line.
                list.add(new ReportItem(libelle, resume, 2, 2003, 1005, prefsStore.getIntOrZero(c, 0), dfid, "", dndmode));
                lineCount++;
            } while (c.moveToNext());
        }
        if (c != null) c.close();
        if (lineCount == 0 && pendingAdd ) pendingAdd = false;
        if (lineCount == 0) list.add(new ReportItem(appHelper.getStringResource("FAC_ajart"), 2014));
        list.add(new ReportItem(topAffaire, 2016));
        // Totals are read from stored EF columns, so they are current only after recalcTotals has
        // run.
        list.add(new ReportItem(formatter.formatCurrency(EFMTH, true), appHelper.getStringResource("FAC_totht"), 0, 2015, 1007, 0, 0));
        int discountMode = settings.getDiscountMode();
        // The discount row exists only for discount modes 22 and 24. Shipping and tax rows are hidden
        // when tax mode is 1.
        if (discountMode==24||discountMode==22) {
            String txt2 = appHelper.getStringResource("FAC_rem");
            if(EFPOUREM>0)txt2 = String.format("%s %s %%", appHelper.getStringResource("FAC_rem"), formatter.formatCurrency(EFPOUREM, false));
            list.add(new ReportItem(formatter.formatCurrency(EFMTREM, true), txt2, 2, 2015, 1008, 0, EFPOUREM));
        }
        if(settings.getTaxRegime() != 1) {
            list.add(new ReportItem(formatter.formatCurrency(EFMTFRPO, true), appHelper.getStringResource("FAC_fdp"), 2, 2015, 1011, 0, EFMTFRPO));
            list.add(new ReportItem(formatter.formatCurrency(EFTX, true), appHelper.getStringResource("FAC_tottax"), 0, 2015, 1010, 0, 0));
        }
        list.add(new ReportItem(formatter.formatCurrency(ef_efmtnetap, true), appHelper.getStringResource("FAC_netap"), 0, 2015, 1009, 0, 0));
        list.add(new ReportItem("", 1999));
        prefsStore.closeDatabase();
        return list;
    }

    /**
     * Refills the existing items object in place and redraws everything through
     * notifyDataSetChanged.
     */
    private void refreshList() {
        appHelper.logDebug("ARG", "recharge totale");
        items.clear();
        ArrayList<ReportItem> list = buildItemList();
        items.addAll(list);
        listAdapter.notifyDataSetChanged();
    }

    public void insertLine() {
        prefsStore.openDatabase();
        int dfra=0;
        String rsql = String.format("SELECT MAX(DFRA) FROM DF WHERE EFID = %d", docId);
        dfra = prefsStore.queryInt(rsql,false, false);
        dfra=dfra+10;
        rsql = String.format("INSERT INTO DF (EFID,DFRA,ARID,DFLI,DFQT,DFPU,DFRE,DFTVA) VALUES (%d,%d,%d,\"%s\",%d,%d,%d,%d)",
                docId,
                dfra,
                settings.getFocusId(),
                prefsStore.escapeText(settingsHelper.getLabel()),
                settings.getLineQuantity(),
                settings.getLinePrice(),
                settings.getLineDiscount(),
                settings.getLineTaxes()
        );
        prefsStore.executeSql(rsql, false, false);

        recalcTotals(docId);
        prefsStore.closeDatabase();
    }

    /**
     * Deletes one DF line by DFID, recalculates the totals and rebuilds the list.
     */
    public void deleteLine(int detId) {
        prefsStore.openDatabase();
        String rs = String.format("DELETE FROM DF WHERE DFID=%d", detId);
        prefsStore.executeSql(rs, false, false);
        recalcTotals(docId);
        refreshList();
        appHelper.logDebug("SQL", rs);
        prefsStore.closeDatabase();
    }

    /**
     * Overwrites label, quantity, price, discount and tax bits of line detId with the editor
     * values held in settings; ARID and DFRA keep their values.
     */
    public void updateLine(int detId) {
        prefsStore.openDatabase();
        String rsql = String.format("UPDATE DF SET DFLI=\"%s\", DFQT=%d, DFPU=%d, DFRE=%d, DFTVA=%d WHERE DFID=%d",
                prefsStore.escapeText(settingsHelper.getLabel()),
                settings.getLineQuantity(),
                settings.getLinePrice(),
                settings.getLineDiscount(),
                settings.getLineTaxes(),
                detId
        );
        prefsStore.executeSql(rsql, false, false);
        appHelper.logDebug("SQL", String.format("%s", rsql));
        recalcTotals(docId);
        prefsStore.closeDatabase();
    }

    /**
     * Recomputes EF totals from all DF lines of efid and writes them in one UPDATE. It expects the
     * database already open; each caller here wraps it in openDatabase and closeDatabase. A line
     * is added to every tax base whose bit is set in DFTVA, so DFTVA 3 counts in both the first
     * and second bases, while lines with DFTVA 0 only go to EFEFTXT0BA.
     */
    public void recalcTotals(int efid) {
        int total_ht_lignes =0;
        int remmt =0;
        int tot1ht = 0;
        int tot2ht = 0;
        int tot3ht = 0;
        int tva1100 = 0;
        int tva2100 = 0;
        int tva3100 = 0;
        int tot1mt = 0;
        int tot2mt = 0;
        int tot3mt = 0;
        int nettva = 0;
        int netht = 0;
        int mtlig = 0;
        int lig_dfqt =0;
        int lig_dfpu =0;
        int lig_dfre =0;
        int efmtnetap =0;
        int ht_sansfrais = 0;

        String rsql = String.format("SELECT PAI FROM PA WHERE PAID = %d", 1021);
        tva1100 = prefsStore.queryInt(rsql,false, false);

        rsql = String.format("SELECT PAI FROM PA WHERE PAID = %d", 1022);
        tva2100 = prefsStore.queryInt(rsql,false, false);

        rsql = String.format("SELECT PAI FROM PA WHERE PAID = %d", 1023);
        tva3100 = prefsStore.queryInt(rsql,false, false);

        rsql = String.format("SELECT DFQT,DFPU,DFRE,DFTVA FROM DF WHERE EFID=%d", efid);
        Cursor c = DatabaseManager.database.rawQuery(rsql, null);
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            do {
                lig_dfqt = prefsStore.getIntOrZero(c, 0);
                lig_dfpu = prefsStore.getIntOrZero(c, 1);
                lig_dfre = prefsStore.getIntOrZero(c, 2);
                int lig_dftva = prefsStore.getIntOrZero(c, 3);
                mtlig = formatter.applyDiscount(lig_dfqt, lig_dfpu,lig_dfre);
                if(lig_dftva==0) total_ht_lignes = total_ht_lignes + mtlig;
                if((lig_dftva&1)==1){
                    tot1ht = tot1ht + mtlig;
                    int tpmt = formatter.applyPerMille(mtlig, tva1100);
                    tot1mt = tot1mt + tpmt;
                    appHelper.logDebug("SQL",String.format("calcul t1mt %d",  tpmt));
                }
                if((lig_dftva&2)==2){
                    tot2ht = tot2ht + mtlig;
                    int tpmt2 = formatter.applyPerMille(mtlig, tva2100);
                    tot2mt = tot2mt + tpmt2;
                    appHelper.logDebug("SQL",String.format("calcul t2mt %d",  tpmt2));
                }
                if((lig_dftva&4)==4){
                    tot3ht = tot3ht + mtlig;
                    int tpmt3 = formatter.applyPerMille(mtlig, tva3100);
                    tot3mt = tot3mt + tpmt3;
                    appHelper.logDebug("SQL",String.format("calcul t3mt %d",  tpmt3));
                }
                // Every line, taxed or not, feeds the base the document discount is applied to.
                ht_sansfrais = ht_sansfrais + mtlig;
            } while (c.moveToNext());
            c.close();
        }

        nettva = tot1mt + tot2mt + tot3mt;

        int ef_efpourem=0;
        int ef_efmtesc=0;
        int ef_efmtfrpo=0;
        int ef_efmtfremb=0;
        rsql = String.format("SELECT EFPOUREM,EFMTESC,EFMTFRPO,EFMTFREMB FROM EF WHERE EFID=%d", efid);
        c = DatabaseManager.database.rawQuery(rsql, null);
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            do {
                ef_efpourem = prefsStore.getIntOrZero(c, 0);
                ef_efmtesc = prefsStore.getIntOrZero(c, 1);
                ef_efmtfrpo = prefsStore.getIntOrZero(c, 2);
                ef_efmtfremb = prefsStore.getIntOrZero(c, 3);
            } while (c.moveToNext());
            c.close();
        }
        remmt = formatter.applyPercentRounded(ht_sansfrais, ef_efpourem);
        netht = ht_sansfrais - remmt - ef_efmtesc + ef_efmtfrpo + ef_efmtfremb;
        efmtnetap = netht + nettva;

        // The three PA rates are stored beside their bases and amounts, along with the untaxed
        // base and total tax.
        rsql = String.format("UPDATE EF SET EFMTH=%d, EFMTREM=%d, EFMTHNET=%d, EFMTNETAP=%d, EFTXT1PO=%d, EFTXT1BA=%d, EFTXT1MT=%d,EFTXT2PO=%d, EFTXT2BA=%d, EFTXT2MT=%d,EFTXT3PO=%d, EFTXT3BA=%d, EFTXT3MT=%d,EFEFTXT0BA=%d, EFMTTX=%d WHERE EFID=%d",
                ht_sansfrais,
                remmt,
                netht,
                efmtnetap,
                tva1100,
                tot1ht, tot1mt,
                tva2100,
                tot2ht, tot2mt,
                tva3100,
                tot3ht, tot3mt,
                total_ht_lignes,
                nettva,
                efid
        );
        prefsStore.executeSql(rsql, false, false);
        if(docType==3){
            settings.setQuotesChanged(1);
        } else {
            settings.setInvoicesChanged(1);
        }
    }

    /**
     * Edits row 1008 (EFPOUREM) or 1011 (EFMTFRPO), pre-filled from idEcr through formatPriceDot.
     * OK saves formatter.parseHundredths(text) when not negative, and for 1008 only when below
     * 9900; otherwise the dialog closes without saving. The neutral button saves 0. Example: a
     * parsed 9900 for row 1008 is ignored.
     */
    public void showNumberDialog(final int typeEcr, int idEcr, String legende) {
        LayoutInflater li = LayoutInflater.from(this);
        View dialogView = li.inflate(R.layout.dia_saisie_valeur, null);
        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setView(dialogView);
        TextView libDia = dialogView.findViewById(R.id.libDia);
        libDia.setText(legende);

        final EditText input = dialogView.findViewById(R.id.saisieDia);
        String nombre = formatter.formatPriceDot(idEcr);
        input.setSingleLine(true);
        input.setText(nombre);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        builder.setCancelable(false).setPositiveButton(appHelper.getStringResource("GEN_ok"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String savedText = input.getText().toString().trim();
                int hundredths = formatter.parseHundredths(savedText);
                if (typeEcr == 1011 && hundredths >= 0) {
                    saveField(typeEcr, String.format("%d", hundredths));
                }
                if (typeEcr == 1008 && hundredths >= 0 && hundredths < 9900) {
                    saveField(typeEcr, String.format("%d", hundredths));
                }
            }
        }).setNeutralButton(appHelper.getStringResource("GEN_raz"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (typeEcr == 1011) saveField(typeEcr, String.format("%d", 0));
                if (typeEcr == 1008) saveField(typeEcr, String.format("%d", 0));
                dialog.cancel();
            }
        }).setNegativeButton(appHelper.getStringResource("GEN_cancel"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        android.app.AlertDialog alert = builder.create();
        alert.show();
        styleDialog(alert, false);
    }

    /**
     * Writes one edited value to the EF row of docId, choosing the column by row type, after
     * flagging the matching list as changed. Cases that run several statements open and close the
     * database themselves and pass false, false to executeSql; the single-statement cases pass
     * true, true. Only 1008 and 1011 recalculate totals and rebuild the list; the text fields
     * update their adapter row, and other callers refresh afterwards.
     */
    public void saveField(int typeligne, String valeur) {
        if(docType==3){
            settings.setQuotesChanged(1);
        } else {
            settings.setInvoicesChanged(1);
        }
        String rSql;
        switch (typeligne) {
            case 1004:
                String escapedTitle = prefsStore.escapeText(valeur);
                formatter.identity(escapedTitle);
                rSql = String.format("UPDATE EF SET EFTIT=\"%s\" WHERE EFID=%d", escapedTitle, docId);
                prefsStore.executeSql(rSql, true, true);
                listAdapter.setTextById(typeligne, valeur);
                break;
            case 1008:
                prefsStore.openDatabase();
                rSql = String.format("UPDATE EF SET EFPOUREM=%d WHERE EFID=%d", formatter.parseIntSafe(valeur), docId);
                prefsStore.executeSql(rSql, false, false);
                recalcTotals(docId);
                prefsStore.closeDatabase();
                refreshList();
                break;
            case 1011:
                prefsStore.openDatabase();
                rSql = String.format("UPDATE EF SET EFMTFRPO=%d WHERE EFID=%d", formatter.parseIntSafe(valeur), docId);
                prefsStore.executeSql(rSql, false, false);
                recalcTotals(docId);
                prefsStore.closeDatabase();
                refreshList();
                break;
            case 1012:
                String escapedOrder = prefsStore.escapeText(valeur);
                formatter.identity(escapedOrder);
                rSql = String.format("UPDATE EF SET EFBONCDE=\"%s\" WHERE EFID=%d", escapedOrder, docId);
                prefsStore.executeSql(rSql, true, true);
                listAdapter.setTextById(typeligne, valeur);
                break;
            case 1003:
                // Due date is the document date currently shown in row 1002 plus the chosen delay;
                // both EFCRE and EFDAE are stored.
                Date dateDoc = prefsStore.parseDate(listAdapter.getLabelById(1002));
                Date dateEch = formatter.addPaymentDelay(dateDoc, formatter.parseIntSafe(valeur));
                rSql = String.format("UPDATE EF SET EFCRE=%d,EFDAE=\"%s\" WHERE EFID=%d", formatter.parseIntSafe(valeur), prefsStore.formatDate(dateEch), docId);
                prefsStore.executeSql(rSql, true, true);
                break;
            case 1002:
                // The delay comes from row 1003's value so the due date moves with the new
                // document date.
                int delai = listAdapter.getValueById(1003);
                Date dateNew = prefsStore.parseDate(valeur);
                Date dateEchNew = formatter.addPaymentDelay(dateNew, delai);
                rSql = String.format("UPDATE EF SET EFDA=\"%s\", EFDAE=\"%s\"  WHERE EFID=%d", prefsStore.escapeText(valeur), prefsStore.formatDate(dateEchNew), docId);
                prefsStore.executeSql(rSql, true, true);
                break;
            case 1013:
                rSql = String.format("UPDATE EF SET EFAFFADRFAC=%d WHERE EFID=%d", formatter.parseIntSafe(valeur), docId);
                prefsStore.executeSql(rSql, true, true);
                break;
            // Assigning a client copies its CLCRE delay onto the document, recomputes the due date
            // from the shown document date, and sets EFAFFADRFAC to 1 only when the client's three
            // billing address fields are all filled. Example: a client with an empty postcode gets
            // EFAFFADRFAC 0.
            case 1001:
                prefsStore.openDatabase();
                String efdate = listAdapter.getLabelById(1002);
                Date dateEF = prefsStore.parseDate(efdate);
                rSql = String.format("SELECT CL.CLPP, CL.CLCRE, CL.CLADFAC, CL.CLCPFAC, CL.CLVIFAC FROM CL WHERE CLID=%d", formatter.parseIntSafe(valeur));
                Cursor c = DatabaseManager.database.rawQuery(rSql, null);
                int cl_clcre = 0;
                String cl_adr = "";
                String cl_cp = "";
                String cl_ville = "";
                boolean filladr = false;
                // If the client row is missing, delay 0 and an empty address are used, so
                // EFAFFADRFAC becomes 0.
                if (c != null && c.getCount() > 0) {
                    c.moveToFirst();
                    prefsStore.getIntOrZero(c, 0);
                    cl_clcre = prefsStore.getIntOrZero(c, 1);
                    cl_adr= prefsStore.getStringOrEmpty(c, 2);
                    cl_cp= prefsStore.getStringOrEmpty(c, 3);
                    cl_ville= prefsStore.getStringOrEmpty(c, 4);
                    c.close();
                }
                if(!"".equals(cl_adr)&&!"".equals(cl_cp)&&!"".equals(cl_ville))filladr=true;
                dateEF = formatter.addPaymentDelay(dateEF, cl_clcre);
                rSql = String.format("UPDATE EF SET EFCRE=%d,EFDAE=\"%s\",CLID=%d,EFAFFADRFAC=%d  WHERE EFID=%d", cl_clcre, prefsStore.formatDate(dateEF), formatter.parseIntSafe(valeur),filladr?1:0, docId);
                prefsStore.executeSql(rSql, false, false  );
                prefsStore.closeDatabase();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent floc = getIntent();
        // Missing extras default to 0.
        this.docId = floc.getIntExtra("paramId", 0);
        this.dupMode = floc.getIntExtra("paramDup", 0);
        floc.getIntExtra("paramEcran", 0);

        // Must run before buildItemList, which needs docType for its title row before reading
        // EFTYP itself.
        showDuplicateNotice();

        items = buildItemList();
        listAdapter = new RowAdapter(this, items, isPhoneLayout());
        listAdapter.setScreen(137, 0);
        listAdapter.setSubMode(3);
        listAdapter.setValueMode(1);
        RecyclerView rv = findViewById(R.id.my_recycler_view);
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(listAdapter);

        // Reorders detail lines by drag; onSwiped does nothing.
        ItemTouchHelper.Callback simpleItemTouchCallback = new ItemTouchHelper.Callback() {

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Returning 0 disables movement, so rows stay fixed until startDrag sets dragging.
                if(!dragging){
                    return 0;
                }
                final int position = viewHolder.getAdapterPosition();
                ReportItem dt = listAdapter.getItem(position);
                int linetype = dt.getQuantity();
                // seules les lignes de détail peuvent être déplacées
                if(linetype!= 1005) return 0;
                // Set on the flags request, before any actual move, so touching a detail row in
                // reorder mode is enough for endDrag to rewrite DFRA.
                orderChanged = true;
                return makeFlag(2, 51);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
                int fromPosition = source.getAdapterPosition();
                int toPosition = target.getAdapterPosition();
                // Only the in-memory order changes here; endDrag writes it to the database.
                // Positions are adapter positions, so items must stay in the adapter's order.
                Collections.swap(items, fromPosition, toPosition);
                listAdapter.notifyItemMoved(fromPosition, toPosition);
                appHelper.logDebug("SQL", String.format("drop de %d >> %d", fromPosition, toPosition));
                return true;
            }
        };

        new ItemTouchHelper(simpleItemTouchCallback)
                .attachToRecyclerView(rv);

    }

    /**
     * Reads docType from EFTYP with its own database handling (true, true) and, when dupMode is
     * positive, shows the duplicate notice for that type.
     */
    private void showDuplicateNotice() {
        String dupMessage = "";
        docType = prefsStore.queryInt(String.format("SELECT EFTYP FROM EF WHERE EFID=%d", this.docId), true, true);
        if (this.dupMode > 0) {
            switch (docType) {
                case 1:
                    dupMessage = appHelper.getStringResource("FAC_dup");
                    break;
                case 2:
                    dupMessage = appHelper.getStringResource("FAC_dupAv");
                    break;
                case 3:
                    dupMessage = appHelper.getStringResource("FAC_dupDev");
                    break;
                case 4:
                    break;
            }
            appHelper.showShortToast(dupMessage);
        }
    }

    /**
     * Only the part from formatter.lowInt picks the action; the codes are those buildItemList puts
     * on the header rows. Print and validate clear the edit focus first.
     */
    public void onActionCode(long actionCode) {
        formatter.highInt(actionCode);
        int code = formatter.lowInt(actionCode);
        switch (code) {

            case 429:
                listAdapter.clearEditFocus();
                printDocument();
                break;

            case 430:
                confirmDelete();
                break;

            case 431:
                listAdapter.clearEditFocus();
                confirmValidation();
                break;

            case 432:
                openArticlePicker();
                break;

            case 433:
                markPendingAdd();
                break;

            case 434:
                startDrag();
                break;

            case 435:
                endDrag();
                break;
        }
    }

    /**
     * Opens the client list in mode 100; the chosen id returns through settings.getPickedClientId
     * in onActivityResult request 130.
     */
    public void openClientPicker() {
        Intent unIntent = new Intent(this, TVListeCli.class);
        unIntent.putExtra("typEcran", 100);
        startActivityForResultWithFade(unIntent, 130);
    }

    /**
     * Enters add mode, in which the rebuilt list carries only code 435 on the lines header.
     */
    void markPendingAdd() {
        appHelper.playAlert(1063);
        pendingAdd = true;
        refreshList();
    }

    /**
     * Clears every line field in settings and sets mode 300 with focus -1 before opening the
     * article list, so onActivityResult treats the editor result as a new line.
     */
    public void openArticlePicker() {
        appHelper.playAlert(1063);
        settings.setLineEditMode(300);
        settings.setFocusId(-1);
        settings.setLineQuantity(0);
        settings.setLinePrice(0);
        settings.setLineDiscount(0);
        settingsHelper.setLabel("");
        settingsHelper.setArticleTax(0);
        settings.setLineTaxes(0);
        settings.setCaption("");
        Intent unIntent = new Intent(this, TVListeArt.class);
        unIntent.putExtra("typEcran", 102);
        startActivityForResultWithFade(unIntent, 132);
    }

    /**
     * Loads line detId into settings for TVInfosArt and sets mode 301 so its result updates that
     * line. Mapping: arpu receives DF.DFPU, arre DF.DFRE, artva DF.DFTVA, articleTax AR.ARTAX,
     * refArticle AR.ARRE as the caption, and DFLI becomes the label.
     */
    public void openLineEditor(int detId) {
        settings.setLineEditMode(301);
        settings.setFocusId(detId);

        String refArticle = "";
        String designationArticle = "";
        int dfqt = 0;
        int arpu = 0;
        int arre = 0;
        int artva = 0;
        int articleTax = 0;

        prefsStore.openDatabase();
        String rsql = String.format("SELECT DF.DFQT, DF.DFPU, DF.DFRE, DF.DFLI, DF.DFTVA, AR.ARTAX, AR.ARRE FROM DF LEFT JOIN AR ON(AR.ARID=DF.ARID) WHERE DFID=%d", detId);
        Cursor c = DatabaseManager.database.rawQuery(rsql, null);
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            dfqt = prefsStore.getIntOrZero(c, 0);
            arpu = prefsStore.getIntOrZero(c, 1);
            arre = prefsStore.getIntOrZero(c, 2);
            artva = prefsStore.getIntOrZero(c, 4);
            articleTax = prefsStore.getIntOrZero(c, 5);
            refArticle = prefsStore.getStringOrEmpty(c, 6);
            designationArticle = prefsStore.getStringOrEmpty(c, 3);
            c.close();
        }
        prefsStore.closeDatabase();

        settings.setLineQuantity(dfqt);
        settings.setLinePrice(arpu);
        settings.setLineDiscount(arre);
        settingsHelper.setLabel(designationArticle);
        settings.setCaption(refArticle);
        settings.setLineTaxes(artva);
        settingsHelper.setArticleTax(articleTax);

        Intent unIntent = new Intent(this, TVInfosArt.class);
        startActivityForResultWithFade(unIntent, 138);
    }

    /**
     * Only RESULT_OK is handled. Flows: 132 (article list) leads to 138 (TVInfosArt editor) and
     * then an insert or update; 130 (client list) leads to saveField(1001). Values travel through
     * settings rather than the returned Intent, and the picked client id and editor result are
     * reset to -1 once used so a later result does not apply them again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK) return;
        if (requestCode == 130) {
            int cliId = settings.getPickedClientId();
            if (cliId != -1) {
                saveField(1001, String.format("%d", cliId));
                settings.setPickedClientId(-1);
                refreshList();
            }
        }
        // With an editor result of -1 the editor is not opened.
        if (requestCode == 132 && settings.getEditorResult() != -1) {
            Intent unIntent = new Intent(this, TVInfosArt.class);
            startActivityForResultWithFade(unIntent, 138);
        }
        if (requestCode == 138 && settings.getEditorResult() != -1) {
            // Mode 300 comes from openArticlePicker, any other mode, such as 301 from
            // openLineEditor, updates the line at getFocusId.
            if (settings.getLineEditMode() == 300) {
                appHelper.logDebug("SQL", "creaEnregDetail");
                insertLine();
            } else {
                appHelper.logDebug("SQL", "modifEnregDetail");
                updateLine(settings.getFocusId());
            }
            settings.setEditorResult(-1);
            refreshList();
        }
    }
}
