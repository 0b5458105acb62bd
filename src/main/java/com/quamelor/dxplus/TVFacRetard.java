/*
 * Builds and shows a report of overdue entries from the EF table, grouped by client label.
 * onCreate calls buildOverdueList once; it reads EF rows joined to CL, keeps those whose due date
 * is today or earlier, and emits a title row, a heading at each label change, one detail row per
 * entry, and then either a signed total or a "none" row. The resulting list feeds a RowAdapter
 * shown in a vertical RecyclerView. Back plays an alert and closes with a fade.
 */
package com.quamelor.dxplus;

import android.database.Cursor;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quamelor.R;
import com.quamelor.moteur.DatabaseManager;
import com.quamelor.moteur.RecyclerActivity;
import com.quamelor.moteur.ReportItem;
import com.quamelor.moteur.RowAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class TVFacRetard extends RecyclerActivity {

    /**
     * Both fields are filled once in onCreate and keep the list the adapter displays.
     */
    private RowAdapter adapter = null;
    private ArrayList<ReportItem> items = null;


    // ==================================
    //  HELPERS
    // ==================================
    private int daysSince(Date date) {           // jours écoulés depuis la date (comprise)
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // delta is positive when the date lies in the past, and negative for a future date.
        long delta = Calendar.getInstance().getTimeInMillis() - calendar.getTimeInMillis();
        // Whole days are rounded down, toward the past, and the +1 counts the date itself. A date
        // 36 hours ago gives 1 + 1 = 2, and one 12 hours ago 0 + 1 = 1. A date 12 hours ahead gives
        // -1 + 1 = 0, so it is skipped like any later one.
        return (int) Math.floorDiv(delta, TimeUnit.DAYS.toMillis(1)) + 1;
    }

    // ==================================
    //  BUILD LISTE
    // ==================================
    private ArrayList<ReportItem> buildOverdueList() {
        // The database stays open until the cursor has been closed at the end of the loop, and is
        // then closed in turn.
        dbManager.openDatabase();
        ArrayList<ReportItem> list = new ArrayList<>();
        // Titre
        list.add(new ReportItem(storage.getStringResource("RET_tit"), 1998));

        // Lecture des lignes EF
        String sql = String.format(
                "SELECT EFID, EFTYP, EFMTNETAP, 0, EFDA, EFPRFIX, EFNUM, EF.CLID,EFDAE, " +
                        "CL.CLPP,CL.CLSO,(CL.CLNO || ' ' || CL.CLPRE) AS CLNOPRE, " +
                        "(CASE WHEN CL.CLPP=1 THEN (CL.CLNO || ' ' || CL.CLPRE) ELSE CL.CLSO END) AS LIB " +
                        "FROM EF LEFT JOIN CL ON(CL.CLID=EF.CLID) " +
                        "WHERE EF.EFTYP<>%d AND (EF.EFTOP=%d OR EF.EFTOP=%d) " +
                        "ORDER BY LIB",
                3, 1, 2);

        storage.logDebug("SQL",String.format("%s",sql));
        // The filter values are formatted into the SQL rather than bound: rows with EFTYP 3 are
        // excluded, and only EFTOP 1 or 2 are kept. ORDER BY LIB keeps rows of the same client
        // next to each other, which the heading check below relies on.
        Cursor cursor = DatabaseManager.database.rawQuery(sql, null);
        int total = 0;
        int cpt = 0;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            // The starting value only has to differ from a real label, so that the first kept row
            // opens a heading.
            String last = "ZOUB/1";
            do {
                dbManager.getIntOrZero(cursor,0);
                int type = dbManager.getIntOrZero(cursor,1);

                int clientKind = dbManager.getIntOrZero(cursor,9);
                String libCourt = dbManager.getStringOrEmpty(cursor,10);
                String libLong  = dbManager.getStringOrEmpty(cursor,11);
                String lib = formatter.invoiceClientName(clientKind,libCourt,libLong);
                // The due date in column 8 decides lateness. The entry date in column 4 is read
                // only for kept rows, for display.
                Date efDae = dbManager.parseDate(dbManager.getStringOrEmpty(cursor,8));
                String efDateEch = storage.formatDateShort(efDae);
                // Only rows with jours > 0 are kept, which means a due date from today or earlier.
                int jours = daysSince(efDae);
                if (jours > 0) {                 // on ignore les échéances à venir
                    Date efDa = dbManager.parseDate(dbManager.getStringOrEmpty(cursor,4));
                    String efDate = storage.formatDateShort(efDa);
                    // === Détails ===
                    int mt = dbManager.getIntOrZero(cursor,2);
                    // Cumul (type 1 +, autres -)
                    if (type == 1) total += mt;
                    else total -= mt;

                    // cpt counts the kept rows and later picks between the "none" row and the
                    // total. For example, a type 1 entry of 100 and a type 2 entry of 30 give cpt
                    // 2 and total 70.
                    cpt += 1;

                    // The detail text combines the prefix (column 5), the number (column 6), the
                    // entry date and the formatted amount. The second line gives the due date and
                    // the days overdue.
                    String det = String.format(storage.getStringResource("RET_det"), dbManager.getStringOrEmpty(cursor,5), dbManager.getIntOrZero(cursor,6), efDate, formatter.formatCurrency(mt, true));
                    String ret = String.format(storage.getStringResource("RET_ret"), efDateEch, jours);

                    // === Titres ===
                    if (!last.equals(lib)) {       // changement de libellé : nouveau titre
                        last = lib;
                        list.add(new ReportItem(lib, 1999));
                    }
                    list.add(new ReportItem(det,ret, 0, 2003, 0, 0, 0));
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        dbManager.closeDatabase();

        // === Total ===
        ReportItem totalItem;
        // This row is used when the cursor is null or empty, or when every due date is still
        // ahead.
        if (cpt == 0) totalItem = new ReportItem(storage.getStringResource("RET_aucun"), 2014);
        else {
            String totalOverdue = String.format(storage.getStringResource("RET_tot"), formatter.formatCurrency(total, true));
            totalItem = new ReportItem(totalOverdue, "", 0, 2014, 1, 0, 0);
        }
        list.add(totalItem);

        // An empty heading row closes the list.
        list.add(new ReportItem("",1999));
        return list;
    }

    private void initViews() {
    }

    @Override
    public void onActionClick() {

    }

    @Override
    public void onBackClick() {
        storage.playAlert(1057);
        finishWithFade();
    }

    // ==================================
    //  ONCREATE
    // ==================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        backButton = findViewById(R.id.backbutton);
        backButton.setOnClickListener(this);
        initViews();

        // The list is built on the calling thread, before the adapter is made, so the first
        // display already holds the full report.
        items = buildOverdueList();
        adapter = new RowAdapter(this, items, isPhoneLayout());
        adapter.setScreen(148,0);
        adapter.setSubMode(3);
        adapter.setValueMode(1);

        RecyclerView recyclerView = findViewById(R.id.my_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

}
