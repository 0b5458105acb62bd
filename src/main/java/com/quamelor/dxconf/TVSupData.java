/*
 * Lists, year by year, how many records of three kinds are stored, and lets the user delete one
 * kind for a whole year. buildRows asks the database which years hold EF rows with EFTYP=3 (kind
 * 1), other EF rows (kind 2) and RE rows (kind 3). It adds a header for each year and one row for
 * each year and kind, then counts each pair in a second pass. onRowClick asks for confirmation on
 * a counted row, and deleteYearData removes those records with their linked child rows and files,
 * sets a changed flag in settings and zeroes the row in place.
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
import com.quamelor.moteur.DatabaseManager;
import com.quamelor.moteur.RecyclerActivity;
import com.quamelor.moteur.ReportItem;
import com.quamelor.moteur.RowAdapter;

import java.util.ArrayList;

public class TVSupData extends RecyclerActivity
    {
    private ArrayList<ReportItem> rows = null;

    private RowAdapter adapter = null;

    private ArrayList<ReportItem> buildRows( )
        {
        // Row order is one title row (code 1998), then for each year a header (code 1999) followed
        // by that year's kind rows.
        ArrayList<ReportItem> rs = new ArrayList<ReportItem>();
        rs.add( new ReportItem( appHelper.getStringResource("SUPPDA_tit"), 1998 ) );

        // The database stays open through both passes below and is closed only just before
        // returning, because the count queries read it too.
        prefsStore.openDatabase();
        // Each SELECT tags its rows with a constant kind of 1, 2 or 3, filled in through %d, while
        // %% keeps a literal %Y for strftime. UNION drops duplicates, so each (year, kind) pair
        // comes back once, sorted by year. These EF filters must match those in the count queries
        // and in deleteYearData, or counts and deletions would cover different records.
        String req = String.format("SELECT strftime('%%Y',EFDA) as PER, %d as QUI FROM EF WHERE EFARC=0 AND EFTOP>0 AND EFTYP=3 UNION "+
                "SELECT strftime('%%Y',EFDA) as PER, %d as QUI FROM EF WHERE EFARC=0 AND EFTOP>0 AND EFTYP<>3 UNION "+
                "SELECT strftime('%%Y',REDA) as PER, %d as QUI FROM RE  "+
                "GROUP BY PER ORDER BY PER ASC", 1, 2, 3);
        appHelper.logDebug( "req %s", req );
        Cursor curs = DatabaseManager.database.rawQuery(req, null);
        if( curs!=null && curs.getCount()>0 )
            {
            curs.moveToFirst();
            // Starts as text that no formatted year title is expected to equal, so the first
            // result row opens a section; after that, a header is added only when the year title
            // changes.
            String annee = "LONDON/2022";
            while (!curs.isAfterLast())
                {
                String anneeStr = prefsStore.getStringOrEmpty(curs, 0);
                // Kept as a number for the count queries and for deletion; a row whose year does
                // not parse to a positive value is skipped by the count pass.
                int anneeNum = formatter.parseIntSafe( anneeStr );
                int quoi = prefsStore.getIntOrZero(curs, 1);
                String dtStr = String.format(appHelper.getStringResource("SUPPDA_annee"), anneeStr );
                if( !annee.equals(dtStr) )
                    {
                    rs.add( new ReportItem( dtStr, 1999 ) );
                    annee = dtStr;
                    }
                // A kind row carries its kind in the quantity slot and its year in the unit-price
                // slot, and the count pass and onRowClick read them back from there. For example,
                // kind 2 records of 2021 give a row with quantity 2 and unit price 2021.
                rs.add( new ReportItem( "","", 2, 2023, quoi, anneeNum, 0 ) );
                curs.moveToNext();
                }
            }
        if( curs != null ) curs.close();

        // Only rows with a positive kind and year are counted. Each stores its count as the flag,
        // which onRowClick requires to be above 0, and shows that count in its title.
        for( int i=0; i<rs.size(); i++ )
            {
            ReportItem it = rs.get(i);
            int quoi = it.getQuantity();
            int dt = it.getUnitPrice();
            if( quoi>0 && dt>0 )
                {
                if( quoi==1 )
                    {
                    // For year 2021 the condition becomes strftime('%Y',EFDA)="2021", comparing
                    // the year text of EFDA with the formatted year.
                    req = String.format("SELECT count(*) from EF WHERE strftime('%%Y',EFDA)=\"%d\" AND EFARC=0 AND EFTOP>0 AND EFTYP=3", dt);
                    int num = prefsStore.queryInt( req, false, false );
                    String titDev = String.format(appHelper.getStringResource("SUPPDA_xdev"), num);
                    it.setFlag( num );
                    it.setTitle( titDev );
                    }
                if( quoi==2 )
                    {
                    req = String.format("SELECT count(*) from EF WHERE strftime('%%Y',EFDA)=\"%d\" AND EFARC=0 AND EFTOP>0 AND EFTYP<>3", dt);
                    int num = prefsStore.queryInt( req, false, false );
                    String titFac = String.format(appHelper.getStringResource("SUPPDA_xfac"), num);
                    it.setFlag( num );
                    it.setTitle( titFac );
                    }
                if( quoi==3 )
                    {
                    req = String.format("SELECT count(*) from RE WHERE strftime('%%Y',REDA)=\"%d\"", dt);
                    int num = prefsStore.queryInt( req, false, false );
                    String titReg = String.format(appHelper.getStringResource("SUPPDA_xreg"), num);
                    it.setFlag( num );
                    it.setTitle( titReg );
                    }
                }
            }

        // A closing row with code 1999 and an empty title ends the list.
        rs.add( new ReportItem( "", 1999 ) );
        prefsStore.closeDatabase();
        return rs;
        }

    private void initData( )
        {
        }

    @Override
    public void onBackClick( )
        {
        appHelper.playAlert(1057);
        adapter.clearEditFocus();
        finishWithFade();
        }

    @Override
    public void onActionClick( )
        {
        }

    /**
     * Only kind rows with a positive kind, year and count open a confirmation; any other tap just
     * hides the keyboard. The message names the year, and only the OK button deletes, passing the
     * row position so deleteYearData can update that row.
     */
    public void onRowClick( View v, final int position )
        {
        final ReportItem it = adapter.getItem( position );
        int typ = it.getCategory();
        // Final because the OK listener reads the kind and year after this method has returned.
        final int quoi = it.getQuantity();
        final int dt = it.getUnitPrice();
        final int num = it.getFlag();
        hideKeyboard();
        if( typ==2 && quoi>0 && dt>0 && num>0 )
            {
            appHelper.playAlert( 1063 );
            String titre = "";
            if( quoi==1 )
                titre = String.format(appHelper.getStringResource("SUPPDA_confdev"), dt);
            if( quoi==2 )
                titre = String.format(appHelper.getStringResource("SUPPDA_conffac"), dt);
            if( quoi==3 )
                titre = String.format(appHelper.getStringResource("SUPPDA_confreg"), dt);
            AlertDialog.Builder builder = new AlertDialog.Builder( this );
            builder.setMessage( titre );
            builder.setPositiveButton(appHelper.getStringResource("GEN_ok"), new DialogInterface.OnClickListener()
                {
                @Override
                public void onClick( DialogInterface dialog, int which )
                    {
                    deleteYearData( quoi, dt, position );
                    }
                });
            builder.setNegativeButton(appHelper.getStringResource("GEN_cancel"), new DialogInterface.OnClickListener()
                {
                @Override
                public void onClick( DialogInterface dialog, int which )
                    {
                    }
                });
            AlertDialog dialog = builder.create();
            dialog.show();
            styleDialog( dialog, false );
            }
        }

    /**
     * The positivity test is repeated here, so a direct call with a kind or year of 0 changes
     * nothing. Kinds 1 and 2 first list the matching EFIDs and delete their DF and SG rows and PDF
     * file, then delete the EF rows with the same filter. EF must go last, because once it is gone
     * the SELECT can no longer find the ids. Kind 3 does the same with RF rows keyed by REID
     * before deleting from RE.
     */
    public void deleteYearData( int quoi, int dt, int position )
    {
    String req;

    if( !(quoi <= 0 || dt <= 0) )
        {
        if( quoi == 1 )
            {
            prefsStore.openDatabase();
            req = String.format( "SELECT EFID from EF WHERE strftime('%%Y',EFDA)=\"%d\" AND EFARC=0 AND EFTOP>0 AND EFTYP=3", dt );
            Cursor curs = DatabaseManager.database.rawQuery( req, null );
            if( curs != null && curs.getCount() > 0 )
                {
                curs.moveToFirst();
                while( !curs.isAfterLast() )
                    {
                    int efid = prefsStore.getIntOrZero( curs, 0 );
                    req = String.format( "DELETE FROM DF WHERE EFID=%d", efid );
                    prefsStore.executeSql( req, false, false );
                    req = String.format( "DELETE FROM SG WHERE EFID=%d", efid );
                    prefsStore.executeSql( req, false, false );
                    // The PDF path is derived from the EFID, so the file is removed while the id
                    // is still known.
                    String pdfDev = appHelper.getPdfPath( efid );
                    appHelper.deleteFile( pdfDev );
                    curs.moveToNext();
                    }
                curs.close();
                }
            req = String.format( "DELETE FROM EF WHERE strftime('%%Y',EFDA)=\"%d\" AND EFARC=0 AND EFTOP>0 AND EFTYP=3", dt );
            prefsStore.executeSql( req, false, false );
            prefsStore.closeDatabase();
            // After the delete, the reload flag for this kind is set to 1.
            settings.setQuotesChanged( 1 );
            }

        if( quoi == 2 )
            {
            prefsStore.openDatabase();
            req = String.format( "SELECT EFID from EF WHERE strftime('%%Y',EFDA)=\"%d\" AND EFARC=0 AND EFTOP>0 AND EFTYP<>3", dt );
            Cursor curs = DatabaseManager.database.rawQuery( req, null );
            if( curs != null && curs.getCount() > 0 )
                {
                curs.moveToFirst();
                while( !curs.isAfterLast() )
                    {
                    int efid = prefsStore.getIntOrZero( curs, 0 );
                    req = String.format( "DELETE FROM DF WHERE EFID=%d", efid );
                    prefsStore.executeSql( req, false, false );
                    req = String.format( "DELETE FROM SG WHERE EFID=%d", efid );
                    prefsStore.executeSql( req, false, false );
                    String pdfFac = appHelper.getPdfPath( efid );
                    appHelper.deleteFile( pdfFac );
                    curs.moveToNext();
                    }
                curs.close();
                }
            req = String.format( "DELETE FROM EF WHERE strftime('%%Y',EFDA)=\"%d\" AND EFARC=0 AND EFTOP>0 AND EFTYP<>3", dt );
            prefsStore.executeSql( req, false, false );
            prefsStore.closeDatabase();
            settings.setInvoicesChanged( 1 );
            }

        if( quoi == 3 )
            {
            prefsStore.openDatabase();
            req = String.format( "SELECT REID from RE WHERE strftime('%%Y',REDA)=\"%d\" ", dt );
            Cursor curs = DatabaseManager.database.rawQuery( req, null );
            if( curs != null && curs.getCount() > 0 )
                {
                curs.moveToFirst();
                while( !curs.isAfterLast() )
                    {
                    int reid = prefsStore.getIntOrZero( curs, 0 );
                    req = String.format( "DELETE FROM RF WHERE REID=%d", reid );
                    prefsStore.executeSql( req, false, false );
                    curs.moveToNext();
                    }
                curs.close();
                }
            req = String.format( "DELETE FROM RE WHERE strftime('%%Y',REDA)=\"%d\" ", dt );
            prefsStore.executeSql( req, false, false );
            prefsStore.closeDatabase();
            settings.setPaymentsChanged( 1 );
            }

        // Kinds outside 1 to 3 pass the test above but delete nothing, yet still reach this toast
        // and the row update below.
        appHelper.showShortToast( appHelper.getStringResource("SUPPDA_term") );
        // The adapter gets 0 for this (tag, year) pair and the clicked row shows a count of 0. The
        // row list itself is not rebuilt here.
        adapter.setValueByIdPair( quoi, dt, 0 );
        // Chooses the title resource by kind, as buildRows does; any kind other than 1 or 2 gets
        // the kind 3 text.
        adapter.getItem( position ).setTitle( String.format( appHelper.getStringResource( quoi == 1 ? "SUPPDA_xdev" : quoi == 2 ? "SUPPDA_xfac" : "SUPPDA_xreg" ), 0 ) );
        // Only this position is redrawn; the other rows keep their counts.
        adapter.notifyItemChanged( position );
        }
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
        {
        super.onCreate( savedInstanceState );
        getIntent();
        initData( );

        // The rows, with their database queries, are built before the adapter is created, so the
        // list is complete when the RecyclerView is attached.
        this.rows = buildRows();
        adapter = new RowAdapter(this, rows, isPhoneLayout());
        adapter.setScreen( 144, 0 );
        adapter.setSubMode( 3 );
        adapter.setValueMode( 1 );

        RecyclerView mRecyclerView = (RecyclerView)findViewById(R.id.my_recycler_view );
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(adapter);
        }
    }
