/*
 * Shows the log rows of one type grouped into monthly sections, newest first, and lets the user
 * delete a whole month. loadLogs reads the LOG table twice: once to fill months with one (month,
 * year) pair per distinct month, and once to build the list rows. It emits the section headers in
 * that same date-descending order, so a header's section index is also its position in months.
 * Tapping a header goes through onMonthClick, then showDeleteDialog, then deleteLogs. deleteLogs
 * either rebuilds the list through refreshLogs or leaves the screen once no logs of the type
 * remain.
 */
package com.quamelor.dxconf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quamelor.R;
import com.quamelor.moteur.Cursor2;
import com.quamelor.moteur.DatabaseManager;
import com.quamelor.moteur.RecyclerActivity;
import com.quamelor.moteur.ReportItem;
import com.quamelor.moteur.RowAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

/**
 * Liste des logs mensuels
 *
 */

public class TVLogs extends RecyclerActivity {

	private RowAdapter adapter = null;
	private ArrayList<ReportItem> items = null;

	private int logType=12;
	/**
	 * One (month, year) pair per section header, in header order; cleared and refilled on every
	 * load, so it always matches the list currently shown.
	 */
	private ArrayList<Cursor2> months = new ArrayList<Cursor2>();

	//MARK: private functions
	private void onDeleteConfirmed(int requestCode, int mois, int annee){
		switch( requestCode){
			case 10236:		// confirme de suppression
				deleteLogs( mois, annee);
				break;
		}
	}
	private void deleteLogs( int mois, int annee){
		String strDel;
		int nReponse;

		String strMois= String.format( "%02d", mois);

		// The doubled %% leaves strftime's %m and %Y intact. The month is zero-padded to match
		// strftime's two-digit text, so mois 3 is compared as "03".
		strDel=String.format( "DELETE FROM LOG WHERE (strftime('%%m',LGDAT))=\"%s\" AND (strftime('%%Y',LGDAT))=\"%d\" AND LGTYP=%d"
							, strMois, annee, logType);
		prefsStore.openDatabase();
		prefsStore.executeSql( strDel, false, false );

		// Counts what remains of this log type after the delete; zero closes the screen, otherwise
		// the list is rebuilt.
		String str = String.format( "SELECT COUNT(*) FROM LOG WHERE LGTYP=%d", logType);
		nReponse =prefsStore.queryInt( str  , false,false);

		prefsStore.closeDatabase();

		// si plus de logs, retour en arrière
		if (nReponse==0)
			onBackClick();
		else
			refreshLogs();
	}
	private void showDeleteDialog(final int mois, final int annee){
		// The dialog itself deletes nothing; only OK reaches deleteLogs, through onDeleteConfirmed
		// with code 10236, and Cancel just closes.
		String stringDisplay=String.format( appHelper.getStringResource("LOG_eff") , mois, annee);
		AlertDialog.Builder alertDialogu = new AlertDialog.Builder(this);
		// message de confirmmation de suppression
		alertDialogu.setMessage( stringDisplay )
				.setPositiveButton( appHelper.getStringResource("GEN_ok") , new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						// efface

						onDeleteConfirmed(10236, mois, annee);

					}
				})
				.setNegativeButton( appHelper.getStringResource("GEN_cancel") , new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
					}
				})
				.show();
	}

	/** construit la liste des logs à  afficher */
	private ArrayList<ReportItem> loadLogs(){
		ArrayList<ReportItem> itemsTemp;

		int nTypec;
		String libDate;  String libFichier; String libErreur, libLigne ;
		String str;

		prefsStore.openDatabase();

		// charge les mois de logs
		if (months!=null)
			months.clear();
		// Columns 1 and 2 carry the month and year as text; they are parsed to ints for the months
		// entries.
		str = String.format( "SELECT DISTINCT (strftime('%%m',LGDAT) || '/' || strftime('%%Y',LGDAT)) AS RDATE,(strftime('%%m',LGDAT)), (strftime('%%Y',LGDAT)) FROM LOG WHERE LGTYP=%d ORDER BY LGDAT DESC", logType );

		// cherche les mois
		Cursor cursor = DatabaseManager.database.rawQuery( str, null);
		if(cursor!=null && cursor.getCount()>0) {
			cursor.moveToFirst();
			do {
				int nmois=formatter.parseIntSafe( prefsStore.getStringOrEmpty(cursor,1) );
				int nannee=formatter.parseIntSafe( prefsStore.getStringOrEmpty(cursor,2) );
				months.add( new Cursor2( nmois, nannee));
			} while( cursor.moveToNext());
		}
		if (cursor != null) cursor.close();

		itemsTemp = new ArrayList<ReportItem>();

		// ajoute l'item du titre
		String libelle = appHelper.getStringResource("CONF_logs");
		itemsTemp.add( new ReportItem( libelle, 1998));

		// Starts with a value that cannot equal any "MM/YYYY" label, so the first row always opens
		// a section.
		String prelib="LONDON/2000";

		str = String.format( "SELECT LGTYP, LGDAT, LGFI, LGERR, LGNBAV, LGNBAP, LGNBAJO, LGRES,(strftime('%%m',LGDAT) || '/' || strftime('%%Y',LGDAT)) AS RDATE FROM LOG WHERE LGTYP=%d ORDER BY LGDAT DESC", logType);
		// Running header count; each header stores its index so a click can find its entry in
		// months.
		int newSection=0;

		cursor = DatabaseManager.database.rawQuery( str, null);
		if(cursor!=null && cursor.getCount()>0) {
				cursor.moveToFirst();
				do {
					nTypec=prefsStore.getIntOrZero(cursor,0 );
					libDate=prefsStore.getStringOrEmpty(cursor,1 );
					libFichier=prefsStore.getStringOrEmpty(cursor,2 );
					libErreur=prefsStore.getStringOrEmpty(cursor,3 );
					int nbavs=prefsStore.getIntOrZero(cursor,4 );
					int nbaps=prefsStore.getIntOrZero(cursor,5 );
					int nbajots=prefsStore.getIntOrZero(cursor,6 );
					int nbres=prefsStore.getIntOrZero(cursor,7);

					String libMois=prefsStore.getStringOrEmpty

							(cursor,8);

					new File(libFichier).getName();

					//libellé selon le type d'import
					String libImport = "";
					if (nTypec== 11) {

						libImport = appHelper.getStringResource("IMP_csvcompART");

					}

					if (nTypec==12) {

						libImport = appHelper.getStringResource("IMP_csvcompCLI");

					}

					libLigne=String.format( "%s\n%s" , libImport, formatter.importErrorLabel(nbres));

					Date dte=prefsStore.parseDate(libDate);
					String strDate = appHelper.formatDateFull( dte);
					String strErrString="";
					// A result code of 55 adds no error line; any other code appends the stored
					// error text.
					if (nbres!=55)
						strErrString=String.format( "\nErr : %s", libErreur);
					libLigne += String.format( "\n\n%s", String.format( appHelper.getStringResource("IMP_complete") , strDate,
							nbajots  , nbavs , nbaps, strErrString  ) );

					//encadre chaque mois
					if (!prelib.equals( libMois) ) {
						prelib=libMois;
						// Action code 442 and the section index travel with the header, and
						// onMonthClick reads both back from the packed value.
						itemsTemp.add( new ReportItem( prelib, "" , 1, 1999, newSection, 0, 442));
						newSection+=1;
					}

					itemsTemp.add( new ReportItem( libLigne, "", 0, 2003, 0, 0, 0));

				} while( cursor.moveToNext());
		}
		if (cursor != null) cursor.close();

		prefsStore.closeDatabase();

		// A closing separator always ends the list, even when no logs were found.
		itemsTemp.add( new ReportItem("" , 1999));

		return itemsTemp;
	}

	/**
	 * recharge la liste des logs
	 */
	private void refreshLogs(){
		appHelper.logDebug( "ARG", "recharge totale");
		// Refills the same list instance the adapter was built on, then notifies it, so the
		// adapter must already exist.
		items.clear();
		items.addAll( loadLogs());
		adapter.notifyDataSetChanged();
	}

	private void initLayout () {
	}

	//MARK: click action
	@Override
	public void onMenuClick() {
	}

	@Override
	public void onActionClick() {
	}

	@Override
	public void onBackClick() {
		appHelper.playAlert(1057);

		setResult( Activity.RESULT_OK ,new Intent() );
		finishWithFade();
	}

	/** clic sur un mois : propose la suppression de ses logs */
	public void onMonthClick(long n) {

		int section=formatter.highInt(n);
		int code=formatter.lowInt(n);
		int nbMois, nbAnnee;

		// Only header taps (code 442) act; the high half of n is the section index set in
		// loadLogs.
		if (code== 442) {
			appHelper.playAlert(1063);
			appHelper.logDebug("SQL", String.format("mois %d", section));


			//récupère en position les données du mois
			int nNbMois=months.size();
			// Guards against an index outside months, for example when the list and months differ
			// after a reload.
			if ( (nNbMois >0) && (section < nNbMois) ) {
				Cursor2 leMois;
				leMois = months.get(section);
				nbMois=leMois.getMonth();
				nbAnnee=leMois.getYear();
				showDeleteDialog(nbMois, nbAnnee);	//propose la suppression des logs pour ce mois
			}
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
	}

	//MARK: lifecycle
	@Override
	protected void onCreate( Bundle savedInstanceState) {

		super.onCreate(savedInstanceState );
		// The log type from the caller, defaulting to 12, filters every query and the delete.
		logType=getIntent().getIntExtra("quelleTable", 12);


		backButton=(ImageButton) findViewById(R.id.backbutton);
		backButton.setOnClickListener(this);

		initLayout();

		// Items must be built before the adapter is created, because the adapter wraps this exact
		// list.
		items = loadLogs();

		adapter = new RowAdapter(this, items, isPhoneLayout());
		adapter.setScreen( 153,0);
		adapter.setSubMode( 3);
		adapter.setValueMode( 1);

		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.setAdapter(adapter);		//ajuste l'adapter de la liste récycler

	}//onCreate



}
