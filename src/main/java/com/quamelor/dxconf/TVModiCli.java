/*
 * Client record editor: onCreate loads one client row from the database into a list of form rows
 * shown through a RowAdapter, and every edit is written straight back to the CL table by change(),
 * so there is no separate save step. Text fields, option switches, the checkbox and the pick-lists
 * all arrive through callbacks that decode a field id (3001 to 3025) and pass it to change().
 * Fields whose value alters other rows trigger a full rebuild through buildItems(). A header
 * offers two commands, a new credit note and deletion of the client, and leaving through back is
 * refused while a required field is empty.
 */
package com.quamelor.dxconf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quamelor.R;
import com.quamelor.invoice.TVModiFac;
import com.quamelor.moteur.CodeLabel;
import com.quamelor.moteur.DatabaseManager;
import com.quamelor.moteur.RecyclerActivity;
import com.quamelor.moteur.ReportItem;
import com.quamelor.moteur.RowAdapter;

import java.util.ArrayList;

/*
TVModiCli - fiche client. Formulaire d'édition avec un en-tête de
commandes (avoir / effacer le client).
*/
public class TVModiCli extends RecyclerActivity {

	/**
	 * Created once in onCreate over the same list object held in items, so recharge_totale can
	 * refill that list in place and only needs to notify the adapter.
	 */
	private RowAdapter adapter = null;
	/**
	 * Rebuilt by buildItems; never replaced after onCreate, only cleared and refilled.
	 */
	private ArrayList<ReportItem> items = null ;

	// id du client ouvert
	private int cliid = -1 ;
	// 0 = modification, >0 = création
	private int hpcrea = 0 ;
	// >0 si quelque chose est obligatoire et manquant
	private int obrq = 0 ;
	// nombre d'effets du client (EFTYP=1, EFTOP>0)
	private int ctefb = 0 ;

	// recharge totale de la liste
	private void recharge_totale () {
		// Refills the shared list in place, then posts the data-set notification to the recycler
		// view so it runs on the view's message loop rather than inside the current click or
		// dialog callback.
		appHelper.logDebug ( "ARG" , "recharge totale" ) ;
		items.clear();
		items.addAll(buildItems());
		RecyclerView mrv = (RecyclerView) findViewById ( R.id.my_recycler_view ) ;
		mrv.post ( new Runnable() { public void run() {
			adapter.notifyDataSetChanged();
		} } ) ;
	}

	// répercute un changement d'un champ en base et réaffiche
	private void change ( int imid , String ipal ) {
		// Dispatches on the field id carried by each row (its quantity) to one CL column, and
		// always updates by CLID = cliid; an id with no case does nothing.
		String colstru ;
		String ltexte ;
		switch ( imid ) {
			// société
			case 3001 : {
				// Text columns go through escapeText before being put between double quotes in the
				// statement; the adapter still receives the raw ipal so the row shows what was
				// typed.
				ltexte = prefsStore.escapeText( ipal ) ;
				formatter.identity( ltexte ) ;
				colstru =
					String.format ( "UPDATE CL set CLSO=\"%s\" WHERE CLID=%d" , 
					ltexte , cliid ) ;
				prefsStore.executeSql(colstru, Boolean.TRUE,Boolean.TRUE);
				// Only some columns (company, name, first name, postcode, city, family, pro mode)
				// raise the clients-changed flag; address, country, email, phones and the other
				// fields are written without it.
				settings.setClientsChanged ( 1 ) ;
				// Updates only this row's text in the adapter, so the rest of the list is not
				// rebuilt.
				adapter.setTextById( imid , ipal);
				break ;
			}
			case 3004 : {
				ltexte = prefsStore.escapeText( ipal ) ;
				formatter.identity( ltexte ) ;
				colstru =
					String.format ( "UPDATE CL set CLNO=\"%s\" WHERE CLID=%d" , 
					ltexte , cliid ) ;
				prefsStore.executeSql(colstru, Boolean.TRUE,Boolean.TRUE);
				settings.setClientsChanged ( 1 ) ;
				adapter.setTextById( imid , ipal);
				break ;
			}
			case 3005 : {
				ltexte = prefsStore.escapeText( ipal ) ;
				formatter.identity( ltexte ) ;
				colstru =
					String.format ( "UPDATE CL set CLPRE=\"%s\" WHERE CLID=%d" , 
					ltexte , cliid ) ;
				prefsStore.executeSql(colstru, Boolean.TRUE,Boolean.TRUE);
				settings.setClientsChanged ( 1 ) ;
				adapter.setTextById( imid , ipal);
				break ;
			}
			case 3006 : {
				ltexte = prefsStore.escapeText( ipal ) ;
				formatter.identity( ltexte ) ;
				colstru =
					String.format ( "UPDATE CL set CLAD=\"%s\" WHERE CLID=%d" , 
					ltexte , cliid ) ;
				prefsStore.executeSql(colstru, Boolean.TRUE,Boolean.TRUE);
				adapter.setTextById( imid , ipal);
				break ;
			}
			case 3007 : {
				ltexte = prefsStore.escapeText( ipal ) ;
				formatter.identity( ltexte ) ;
				colstru =
					String.format ( "UPDATE CL set CLCP=\"%s\" WHERE CLID=%d" , 
					ltexte , cliid ) ;
				prefsStore.executeSql(colstru, Boolean.TRUE,Boolean.TRUE);
				settings.setClientsChanged ( 1 ) ;
				adapter.setTextById( imid , ipal);
				break ;
			}
			case 3008 : {
				ltexte = prefsStore.escapeText( ipal ) ;
				formatter.identity( ltexte ) ;
				colstru =
					String.format ( "UPDATE CL set CLVI=\"%s\" WHERE CLID=%d" , 
					ltexte , cliid ) ;
				prefsStore.executeSql(colstru, Boolean.TRUE,Boolean.TRUE);
				settings.setClientsChanged ( 1 ) ;
				adapter.setTextById( imid , ipal);
				break ;
			}
			case 3009 : {
				ltexte = prefsStore.escapeText( ipal ) ;
				formatter.identity( ltexte ) ;
				colstru =
					String.format ( "UPDATE CL set CLPA=\"%s\" WHERE CLID=%d" , 
					ltexte , cliid ) ;
				prefsStore.executeSql(colstru, Boolean.TRUE,Boolean.TRUE);
				adapter.setTextById( imid , ipal);
				break ;
			}
			case 3010 : {
				colstru =
					String.format ( "UPDATE CL set CLEM=\"%s\" WHERE CLID=%d" , 
					prefsStore.escapeText( ipal ) , cliid ) ;
				prefsStore.executeSql(colstru, Boolean.TRUE,Boolean.TRUE);
				adapter.setTextById( imid , ipal);
				break ;
			}
			case 3011 : {
				colstru =
					String.format ( "UPDATE CL set CLT1=\"%s\" WHERE CLID=%d" , 
					prefsStore.escapeText( ipal ) , cliid ) ;
				prefsStore.executeSql(colstru, Boolean.TRUE,Boolean.TRUE);
				adapter.setTextById( imid , ipal);
				break ;
			}
			case 3012 : {
				colstru =
					String.format ( "UPDATE CL set CLT2=\"%s\" WHERE CLID=%d" , 
					prefsStore.escapeText( ipal ) , cliid ) ;
				prefsStore.executeSql(colstru, Boolean.TRUE,Boolean.TRUE);
				adapter.setTextById( imid , ipal);
				break ;
			}
			case 3013 : {
				ltexte = prefsStore.escapeText( ipal ) ;
				formatter.identity( ltexte ) ;
				colstru =
					String.format ( "UPDATE CL set CLCO=\"%s\" WHERE CLID=%d" , 
					ltexte , cliid ) ;
				prefsStore.executeSql(colstru, Boolean.TRUE,Boolean.TRUE);
				adapter.setTextById( imid , ipal);
				break ;
			}
			// crédit
			case 3014 : {
				// Numeric columns are inserted without quotes; callers pass a decimal string built
				// with %d.
				colstru =
					String.format ( "UPDATE CL set CLCRE=%s WHERE CLID=%d" , 
					ipal , cliid ) ;
				prefsStore.executeSql(colstru, Boolean.TRUE,Boolean.TRUE);
				// A full reload is needed here because the credit row shows
				// paymentDelayLabel(lcre), which only buildItems computes.
				recharge_totale();
				break ;
			}
			// famille
			case 3016 : {
				colstru =
					String.format ( "UPDATE CL set FCLID=%s WHERE CLID=%d" , 
					ipal , cliid ) ;
				prefsStore.executeSql(colstru, Boolean.TRUE,Boolean.TRUE);
				settings.setClientsChanged ( 1 ) ;
				// Full reload so the family label, which comes from the FCL join in buildItems,
				// follows the new FCLID.
				recharge_totale();
				break ;
			}
			// pro
			case 3003 : {
				colstru =
					String.format ( "UPDATE CL set CLPP=%s WHERE CLID=%d" , 
					ipal , cliid ) ;
				prefsStore.executeSql(colstru, Boolean.TRUE,Boolean.TRUE);
				settings.setClientsChanged ( 1 ) ;
				// Full reload because pro mode decides whether the company row and the billing
				// address block exist at all, and whether the company counts as required.
				recharge_totale();
				break ;
			}
			// choix civilité
			case 3002 : {
				// The value is parsed to an int for the adapter, while the unparsed string goes
				// into the statement.
				int lecivi = formatter.parseIntSafe(ipal);
				colstru =
					String.format ( "UPDATE CL set CLCIV=%s WHERE CLID=%d" , 
					ipal , cliid ) ;
				prefsStore.executeSql(colstru, Boolean.TRUE,Boolean.TRUE);
				adapter.setValueById( imid , lecivi);
				break ;
			}
			// validité
			case 3017 : {
				int leval = formatter.parseIntSafe(ipal);
				colstru =
					String.format ( "UPDATE CL set CLVAL=%s WHERE CLID=%d" , 
					ipal , cliid ) ;
				prefsStore.executeSql(colstru, Boolean.TRUE,Boolean.TRUE);
				// Keeps the checkbox row's value in step with what was stored, e.g. a toggle from
				// 0 gives "1", stored as CLVAL=1 and set as value 1.
				adapter.setValueById( imid , leval);
				break ;
			}
			// zone libre 1
			case 3018 : {
				colstru =
					String.format ( "UPDATE CL set CLZ1=\"%s\" WHERE CLID=%d" , 
					prefsStore.escapeText( ipal ) , cliid ) ;
				prefsStore.executeSql(colstru, Boolean.TRUE,Boolean.TRUE);
				adapter.setTextById( imid , ipal);
				break ;
			}
			// zone libre 2
			case 3019 : {
				colstru =
					String.format ( "UPDATE CL set CLZ2=\"%s\" WHERE CLID=%d" , 
					prefsStore.escapeText( ipal ) , cliid ) ;
				prefsStore.executeSql(colstru, Boolean.TRUE,Boolean.TRUE);
				adapter.setTextById( imid , ipal);
				break ;
			}
			// idtva
			case 3020 : {
				colstru =
					String.format ( "UPDATE CL set CLIDTVA=\"%s\" WHERE CLID=%d" , 
					prefsStore.escapeText( ipal ) , cliid ) ;
				prefsStore.executeSql(colstru, Boolean.TRUE,Boolean.TRUE);
				adapter.setTextById( imid , ipal);
				break ;
			}
			case 3021 : {
				ltexte = prefsStore.escapeText( ipal ) ;
				formatter.identity( ltexte ) ;
				colstru =
					String.format ( "UPDATE CL set CLADFAC=\"%s\" WHERE CLID=%d" , 
					ltexte , cliid ) ;
				prefsStore.executeSql(colstru, Boolean.TRUE,Boolean.TRUE);
				adapter.setTextById( imid , ipal);
				break ;
			}
			case 3022 : {
				ltexte = prefsStore.escapeText( ipal ) ;
				formatter.identity( ltexte ) ;
				colstru =
					String.format ( "UPDATE CL set CLCPFAC=\"%s\" WHERE CLID=%d" , 
					ltexte , cliid ) ;
				prefsStore.executeSql(colstru, Boolean.TRUE,Boolean.TRUE);
				adapter.setTextById( imid , ipal);
				break ;
			}
			case 3023 : {
				ltexte = prefsStore.escapeText( ipal ) ;
				formatter.identity( ltexte ) ;
				colstru =
					String.format ( "UPDATE CL set CLVIFAC=\"%s\" WHERE CLID=%d" , 
					ltexte , cliid ) ;
				prefsStore.executeSql(colstru, Boolean.TRUE,Boolean.TRUE);
				adapter.setTextById( imid , ipal);
				break ;
			}
			case 3024 : {
				colstru =
					String.format ( "UPDATE CL set CLEMFAC=\"%s\" WHERE CLID=%d" , 
					prefsStore.escapeText( ipal ) , cliid ) ;
				prefsStore.executeSql(colstru, Boolean.TRUE,Boolean.TRUE);
				adapter.setTextById( imid , ipal);
				break ;
			}
			case 3025 : {
				ltexte = prefsStore.escapeText( ipal ) ;
				formatter.identity( ltexte ) ;
				colstru =
					String.format ( "UPDATE CL set CLSOFAC=\"%s\" WHERE CLID=%d" , 
					ltexte , cliid ) ;
				prefsStore.executeSql(colstru, Boolean.TRUE,Boolean.TRUE);
				adapter.setTextById( imid , ipal);
				break ;
			}
		}
	}

	// supprime définitivement le client
	private void efface_clfo () {
		// Deletes only the CL row; dialog_effacer has already refused when any EF row references
		// this client.
		String colstru =
			String.format ( "DELETE FROM CL WHERE CLID=%d" , 
			cliid ) ;
		prefsStore.executeSql(colstru, Boolean.TRUE,Boolean.TRUE);
		// transmet le ok pour que le client se mette à jour
		settings.setClientsChanged ( 1 ) ;
		// Returns RESULT_OK so the caller knows to refresh, then closes this screen.
		setResult(RESULT_OK, new Intent());
		finishWithFade () ;
	}

	// décoration de la zone obligatoire non saisie
	private String dechobr ( String iquoi , int ichob ) {
		// Appends the required-field marker when the flag is positive, e.g. ("Name", 1) gives
		// "Name (*)" and ("Name", 0) gives "Name".
		if ( ichob > 0 ) {
			return ( String.format ( "%s (*)" , iquoi ) ) ;
		} else {
			return ( iquoi ) ;
		}
	}

	// verifie la compatibilité du formulaire pour validation
	private boolean clfo_ok () {
		// Checks the labels held by the adapter, not the database, so it reflects the last
		// setTextById calls; each failure is logged and returns false at the first empty field.
		if ( "".equals( adapter.getLabelById(3004) ) ) {
			appHelper.logDebug ( "ARG" , "pb nom" ) ;
			return ( false ) ;
		}
		if ( "".equals( adapter.getLabelById(3005) ) ) {
			appHelper.logDebug ( "ARG" , "pb pre" ) ;
			return ( false ) ;
		}
		// The company is required only when the pro-mode option value is 0, matching buildItems,
		// which shows the company row only in that mode; e.g. value 1 with an empty company
		// passes.
		if ( ( adapter.getValueById(3003) == 0 ) && "".equals( adapter.getLabelById(3001) ) ) {
			appHelper.logDebug ( "ARG" , "pb ste" ) ;
			return ( false ) ;
		}
		if ( "".equals( adapter.getLabelById(3006) ) ) {
			appHelper.logDebug ( "ARG" , "pb adr" ) ;
			return ( false ) ;
		}
		if ( "".equals( adapter.getLabelById(3007) ) ) {
			appHelper.logDebug ( "ARG" , "pb cp" ) ;
			return ( false ) ;
		}
		if ( "".equals( adapter.getLabelById(3008) ) ) {
			appHelper.logDebug ( "ARG" , "pb ville" ) ;
			return ( false ) ;
		}
		// Reached only when name, first name, address, postcode and city are all non-empty.
		return ( true ) ;
	}

	// lance la fiche d'un nouvel avoir
	private void lance_avoir () {
		// bruitage
		appHelper.playAlert(1063);
		// on créé un nouvel avoir
		int fixcod = prefsStore.insertEntry(2, cliid);
		// Marks invoices as changed as soon as the entry is inserted, before the form opens, so
		// the new credit note counts even if that form is left without edits.
		settings.setInvoicesChanged( 1 ) ;
		// lance la formulaire
		Intent intent = new Intent(this, TVModiFac.class ) ;
		// The id returned by insertEntry(2, cliid) is what the invoice form opens; paramDup 0 and
		// the screen code are passed as fixed values.
		intent.putExtra ( "paramId" , fixcod ) ;
		intent.putExtra ( "paramDup" , 0 ) ;
		intent.putExtra ( "paramEcran" , 768) ;
		// Opened for a result with request code 137.
		startActivityForResultWithFade(intent, 137);
	}

	// propose l'effacement du client
	private void dialog_effacer () {
		// Counts every EF row for this client, of any type, which is wider than the EFTYP=1 AND
		// EFTOP>0 count kept in ctefb; the command may be shown unhighlighted and still be refused
		// here.
		appHelper.playAlert(1063) ;
		appHelper.logDebug ( "ARG" , "effacement enreg" ) ;
		String colstru =
			String.format( "SELECT COUNT(*) FROM EF WHERE CLID = %d" , 
				cliid ) ;
		int lnbef = prefsStore.queryInt(colstru,Boolean.TRUE,Boolean.TRUE);
		if ( lnbef > 0 ) {
			// message non il y a des effets
			appHelper.showShortToast(appHelper.getStringResource("MC_facem"));
		} else {
			// Deletion runs only from the positive button; the negative button and dismissing the
			// dialog leave the client untouched.
			AlertDialog.Builder builder = new AlertDialog.Builder ( this ) ;
			builder.setMessage( appHelper.getStringResource("MC_effdef") ) ;
			builder.setPositiveButton ( appHelper.getStringResource("GEN_ok") , new DialogInterface.OnClickListener() {
					@Override
					public void onClick ( DialogInterface dialog , int which ) {
						// efface le client
						efface_clfo () ;
					}
				} ) ;
			builder.setNegativeButton ( appHelper.getStringResource("GEN_cancel") , new DialogInterface.OnClickListener() {
					@Override
					public void onClick ( DialogInterface dialog , int which ) {
						// annule
					}
				} ) ;
			builder.show();
		}
	}

	// construit la liste des items
	private ArrayList<ReportItem> buildItems() {
		// Opens the database around the single read and closes it before building rows, so the
		// list itself is built without a database connection.
		ArrayList<ReportItem> itemscm = new ArrayList<ReportItem>();
		String lt1 , lt2 , lso , lno , lpre , lad , lcp , lvi , lpa , lem , lco , lz1 , lz2 ;
		String lso_fac , lad_fac , lcp_fac , lvi_fac , lidtva , lclfll ;
		int layval , lprmod , lcre , lclffk , lcivi ;
		prefsStore.openDatabase();
		// Section title used for the address block when pro mode is not 0.
		String lparcel = appHelper.getStringResource ( "PRMENT_coo" ) ;
		String ldiv = appHelper.getStringResource ( "DIV_tit" );

		// les données correspondant à cliid
		String colstru =
			String.format ( "SELECT CL.CLPP, CL.CLSO, CL.CLNO, CL.CLAD, CL.CLCP, CL.CLVI, CL.CLPA,CL.CLEM, CL.CLT1, CL.CLT2, CL.CLCO, CL.CLCRE, CL.FCLID, FCL.FCLLI, CL.CLVAL, CL.CLZ1, CL.CLZ2, CL.CLPRE, CL.CLCIV, CL.CLIDTVA, CL.CLADFAC, CL.CLCPFAC, CL.CLVIFAC, CL.CLEMFAC, CL.CLSOFAC FROM CL LEFT JOIN FCL ON (CL.FCLID=FCL.FCLID) WHERE CL.CLID=%d" , 
			cliid ) ;
		// The LEFT JOIN keeps the client row when FCLID matches no family; column indexes read
		// below must follow the SELECT order exactly.
		Cursor lecurgu = DatabaseManager.database.rawQuery ( colstru , null ) ;
		// When no row matches cliid, every field falls back to 0 or an empty string, so the form
		// still builds and all required fields show as missing.
		if ( ( lecurgu != null ) && ( lecurgu.getCount() > 0 ) ) {
			lecurgu.moveToFirst() ;
			lprmod = prefsStore.getIntOrZero(lecurgu,0);
			lso = prefsStore.getStringOrEmpty(lecurgu,1);
			lno = prefsStore.getStringOrEmpty(lecurgu,2);
			lad = prefsStore.getStringOrEmpty(lecurgu,3);
			lcp = prefsStore.getStringOrEmpty(lecurgu,4);
			lvi = prefsStore.getStringOrEmpty(lecurgu,5);
			lpa = prefsStore.getStringOrEmpty(lecurgu,6);
			lem = prefsStore.getStringOrEmpty(lecurgu,7);
			lt1 = prefsStore.getStringOrEmpty(lecurgu,8);
			lt2 = prefsStore.getStringOrEmpty(lecurgu,9);
			lco = prefsStore.getStringOrEmpty(lecurgu,10);
			lcre = prefsStore.getIntOrZero(lecurgu,11);
			lclffk = prefsStore.getIntOrZero(lecurgu,12);
			lclfll = prefsStore.getStringOrEmpty(lecurgu,13);
			layval = prefsStore.getIntOrZero(lecurgu,14);
			lz1 = prefsStore.getStringOrEmpty(lecurgu,15);
			lz2 = prefsStore.getStringOrEmpty(lecurgu,16);
			lpre = prefsStore.getStringOrEmpty(lecurgu,17);
			lcivi = prefsStore.getIntOrZero(lecurgu,18);
			lidtva = prefsStore.getStringOrEmpty(lecurgu,19);
			lad_fac = prefsStore.getStringOrEmpty(lecurgu,20);
			lcp_fac = prefsStore.getStringOrEmpty(lecurgu,21);
			lvi_fac = prefsStore.getStringOrEmpty(lecurgu,22);
			// le courriel de facturation est lu mais pas affiché
			prefsStore.getStringOrEmpty(lecurgu,23);
			// Column 23 is skipped on purpose, so this index reads the billing company name at
			// position 24.
			lso_fac = prefsStore.getStringOrEmpty(lecurgu,24);
		} else {
			lclffk = 
				lcivi = 
				lprmod = 
				layval = 
				lcre = 0 ;
			lso = 
				lno = 
				lpre = 
				lad = 
				lcp = 
				lvi = 
				lpa = 
				lem = 
				lt1 = 
				lt2 = 
				lz1 = 
				lz2 = 
				lidtva = 
				lclfll = 
				lso_fac = 
				lad_fac = 
				lcp_fac = 
				lvi_fac = 
				lco = "" ;
		}
		// Closed here for both branches, because the cursor may be non-null even when it has no
		// rows.
		if ( lecurgu != null ) lecurgu.close() ;
		prefsStore.closeDatabase();
		String fist = appHelper.getStringResource ( "MC_tit" );
		// A positive creation flag only swaps the title string; the rows built are the same.
		if ( hpcrea > 0 ) { fist = appHelper.getStringResource ( "MC_crea" ); }
		// un titre
		itemscm.add( new ReportItem( fist , 1998 ) );
		// mise en valeur d'un bouton de commande
		int cm_efflash = ( ctefb > 0 ) ? 2 : 1 ;
		itemscm.add( new ReportItem( "" , "" , cm_efflash , 1999 , 0 , 411 , 412 ) );
		
		String stro = lparcel;
		String strfac = appHelper.getStringResource ( "PRMENT_cooprofac" );
		// Pro mode 0 uses the other section title for the address block, and also enables the
		// company row and the billing block below.
		if ( lprmod == 0 ) {
			stro = appHelper.getStringResource ( "PRMENT_cooprostd" );
		}
		// Reset on every build and set to 1 by any empty required field, so the footer note shown
		// at the end matches the current data.
		obrq = 0 ;
		if ( lprmod == 0 ) {
			// si obligatoire on met le *
			int lob = 0 ;
			if ( "".equals(lso) ) {
				obrq = 1 ;
				lob = 1 ;
			}
			itemscm.add( new ReportItem( lso , dechobr ( appHelper.getStringResource ( "MC_so" ) , lob ) , 0 , 2000 , 3001 , lob , 0 ) );
		}
		// identifiant
			String lclnoo = appHelper.getStringResource ( "MC_civmo" ) + "@#@" + appHelper.getStringResource ( "MC_civma" ) + "@#@" + appHelper.getStringResource ( "MC_civmoma" ) + "@#@" ;
		itemscm.add( new ReportItem( lclnoo , appHelper.getStringResource ( "MC_civ" ) , 0 , 2021 , 3002 , 0 , lcivi ) );
			int lob = 0 ;
			if ( "".equals(lno) ) {
				lob = 1 ;
				obrq = 1 ;
			}
			itemscm.add( new ReportItem( lno , dechobr ( appHelper.getStringResource ( "MC_no" ) , lob ) , 0 , 2000 , 3004 , lob , 0 ) );
			lob = 0 ;
			if ( "".equals(lpre) ) {
				lob = 1 ;
				obrq = 1 ;
			}
			itemscm.add( new ReportItem( lpre , dechobr ( appHelper.getStringResource ( "MC_pre" ) , lob ) , 0 , 2000 , 3005 , lob , 0 ) );
			String lprepo = appHelper.getStringResource ( "MC_prof" ) ;
			// Two labels for the pro option, joined the same way, with two extra entries holding a
			// single space each.
			lprepo += "@#@" + appHelper.getStringResource ( "MC_part" ) + "@#@ @#@ @#@" ;
		itemscm.add( new ReportItem( lprepo , appHelper.getStringResource ( "MC_pp" ) , 0 , 2020 , 3003 , 0 , lprmod ) );
		// Checkbox row, category 4, toggled in onItemClick and stored as CLVAL.
		itemscm.add( new ReportItem( appHelper.getStringResource ( "MC_valide" ) , "" , 4 , 2003 , 3017 , 0 , layval ) );
		// sous-titre empaquetage adresse
		itemscm.add( new ReportItem( stro , 1999 ) );
			lob = 0 ;
			if ( "".equals(lad) ) {
				obrq = 1 ;
				lob = 1 ;
			}
			itemscm.add( new ReportItem( lad , dechobr ( appHelper.getStringResource ( "MC_ad" ) , lob ) , 0 , 2000 , 3006 , lob , 0 ) );
			lob = 0 ;
			if ( "".equals(lcp) ) {
				obrq = 1 ;
				lob = 1 ;
			}
			itemscm.add( new ReportItem( lcp , dechobr ( appHelper.getStringResource ( "MC_cp" ) , lob ) , 0 , 2000 , 3007 , lob , 0 ) );
			lob = 0 ;
			if ( "".equals(lvi) ) {
				obrq = 1 ;
				lob = 1 ;
			}
			itemscm.add( new ReportItem( lvi , dechobr ( appHelper.getStringResource ( "MC_vi" ) , lob ) , 0 , 2000 , 3008 , lob , 0 ) );
		itemscm.add( new ReportItem( lpa , appHelper.getStringResource ( "MC_pa" ) , 0 , 2000 , 3009 , 0 , 0 ) );
		itemscm.add( new ReportItem( lem , appHelper.getStringResource ( "MC_em" ) , 0 , 2000 , 3010 , 0 , 0 ) );
		itemscm.add( new ReportItem( lt1 , appHelper.getStringResource ( "MC_t1" ) , 0 , 2000 , 3011 , 0 , 0 ) );
		itemscm.add( new ReportItem( lt2 , appHelper.getStringResource ( "MC_t2" ) , 0 , 2000 , 3012 , 0 , 0 ) );
		if ( lprmod == 0 ) {
		// Billing block exists only in pro mode 0; its fields are free text and never required.
		itemscm.add( new ReportItem( strfac , 1999 ) );
		itemscm.add( new ReportItem( lso_fac , appHelper.getStringResource ( "MC_so" ) , 0 , 2000 , 3025 , 0 , 0 ) );
		itemscm.add( new ReportItem( lad_fac , appHelper.getStringResource ( "MC_ad" ) , 0 , 2000 , 3021 , 0 , 0 ) );
		itemscm.add( new ReportItem( lcp_fac , appHelper.getStringResource ( "MC_cp" ) , 0 , 2000 , 3022 , 0 , 0 ) );
		itemscm.add( new ReportItem( lvi_fac , appHelper.getStringResource ( "MC_vi" ) , 0 , 2000 , 3023 , 0 , 0 ) );
		}
		itemscm.add( new ReportItem( ldiv , 1999 ) );
		itemscm.add( new ReportItem( lco , appHelper.getStringResource ( "MC_co" ) , 0 , 2000 , 3013 , 0 , 0 ) );
		// Category 2 rows open a pick-list in onItemClick; the row value carries the stored number
		// while the text carries its label.
		itemscm.add( new ReportItem( formatter.paymentDelayLabel(lcre) , appHelper.getStringResource ( "MC_cre" ) , 2 , 2003 , 3014 , 0 , lcre ) );
		itemscm.add( new ReportItem( lclfll , appHelper.getStringResource ( "MC_fam" ) , 2 , 2003 , 3016 , 0 , lclffk ) );
		itemscm.add( new ReportItem( lidtva , appHelper.getStringResource ( "MC_idtva" ) , 0 , 2000 , 3020 , 0 , 0 ) );
		itemscm.add( new ReportItem( lz1 , appHelper.getStringResource ( "MC_zl1" ) , 0 , 2000 , 3018 , 0 , 0 ) );
		itemscm.add( new ReportItem( lz2 , appHelper.getStringResource ( "MC_zl2" ) , 0 , 2000 , 3019 , 0 , 0 ) );
		// Example: pro mode 0 with an empty company and all else filled sets obrq to 1, marks the
		// company label with (*) and adds this footer note.
		if ( obrq > 0 ) {
		itemscm.add( new ReportItem( appHelper.getStringResource ( "MC_obl" ) , 2014 ) );
		}
		// Trailing untitled row closes the list.
		itemscm.add( new ReportItem( "" , 1999 ) );
		return itemscm;
	}

	/**
	 * Back is the only exit path shown that validates the form; an invalid form keeps the screen
	 * open.
	 */
	@Override
	public void onBackClick() {
		// bruitage
		appHelper.playAlert(1057) ;
		// répercuter le formulaire
		adapter.clearEditFocus() ;
		// Must run after clearEditFocus, since clfo_ok reads the adapter's labels rather than the
		// database.
		if ( clfo_ok () == false ) {
			// l'objet n'est pas cohérent
			recharge_totale() ;
			appHelper.showShortToast(appHelper.getStringResource ( "MC_verif" ));
		} else {
			// Envoyer le résultat à l'activité appelante et terminer l'activité
			setResult(RESULT_OK, new Intent());
			finishWithFade () ;
		}
	}

	@Override
	public void onActionClick() {
	}

	/**
	 * ipos is final because the pick-list listener below captures it to find the row again when a
	 * choice arrives.
	 */
	public void onItemClick ( View iv , final int ipos ) {
		ReportItem item = adapter.getItem(ipos) ;
		int cat = item.getCategory() ;
		// The row's quantity holds the field id, the same number change() switches on.
		int imid = item.getQuantity() ;
		hideKeyboard() ;
		// Any category 4 row toggles on screen, but only the validity row, id 3017, is written to
		// the database.
		if ( cat == 4 ) {
			// bascule de la case à cocher
			int nvib = item.toggleFlag() ;
			adapter.notifyItemChanged ( ipos ) ;
			if ( imid == 3017 ) {
				// bruitage
				appHelper.playAlert(1063) ;
				// changement de la validité directement en base
				change ( imid , String.format( "%d" , nvib ) ) ;
			}
		}
		// sélection
		if ( cat == 2 ) {
			// bruitage
			appHelper.playAlert(1063) ;
			// Only the family and credit rows open a list; other category 2 rows just play the
			// sound.
			if ( ( imid == 3016 ) || ( imid == 3014 ) ) {
			// la liste pour tenir les items
			final ArrayList<CodeLabel> llaliste = new ArrayList<CodeLabel>();
			String lath ;
			if ( imid == 3016 ) {
			// liste des familles de clients
			lath = appHelper.getStringResource ( "MC_fam" ) ;
			prefsStore.openDatabase();
			String colstru =
				String.format ( "SELECT FCLID,FCLLI FROM FCL ORDER BY FCLLI ASC" ) ;
			// Families are loaded sorted by label; with an empty FCL table the dialog has no
			// entries.
			Cursor lecurgu = DatabaseManager.database.rawQuery ( colstru , null ) ;
			if ( ( lecurgu != null ) && ( lecurgu.getCount() > 0 ) ) {
				lecurgu.moveToFirst() ;
				do {
					int iid = prefsStore.getIntOrZero(lecurgu,0);
					String str = prefsStore.getStringOrEmpty(lecurgu,1);
					llaliste.add ( new CodeLabel ( iid , str ) ) ;
				} while ( lecurgu.moveToNext() ) ;
			}
			if ( lecurgu != null ) lecurgu.close() ;
			prefsStore.closeDatabase();
			} else {
			// liste des crédits client
			lath = appHelper.getStringResource ( "MC_cre" ) ;
					// Credit choices are the codes 1 to 6, each labelled by paymentDelayLabel;
					// code 0 is never offered.
					int jmax = 6 ;
					int lmod ;
					String lmodl ;
					for ( int i = 0 ; i < jmax ; i ++ ) {
							lmod = i + 1 ;
							lmodl = formatter.paymentDelayLabel(lmod) ;
							llaliste.add ( new CodeLabel ( lmod , lmodl ) ) ;
					}
			}
			// crée le select
			ArrayList<String> llistlab = new ArrayList<>();
			for (CodeLabel c : llaliste) {  llistlab.add( c.getLabel() ); }
			// Labels are taken in list order, so the dialog index matches llaliste; e.g. picking
			// the third credit entry gives which 2 and code 3.
			CharSequence[] monselect = llistlab.toArray(new CharSequence[llistlab.size()]);
			
			AlertDialog.Builder builder  =  new  AlertDialog.Builder(this);
			builder.setTitle(lath)
				.setItems( monselect, new DialogInterface.OnClickListener() {
		@Override
		public void onClick ( DialogInterface dialog, int which)
			{
				// Passes the chosen code, not the index, to onChoicePicked together with the
				// original row position.
				onChoicePicked( ipos, llaliste.get(which).getId());
			}
		});
	AlertDialog dialog = builder.create();
	dialog.show();
	styleDialog(dialog, false);
			}
		}
	}

	/**
	 * The command id is packed in the long; its low part is the command index set in the header
	 * row.
	 */
	public void onCommandClick(long id) {
		formatter.highInt(id) ;
		int index = formatter.lowInt(id) ;
		switch ( index ) {
		// nouvel avoir
		case 411 :
			appHelper.logDebug ( "ESSAI" , "avoir" ) ;
			lance_avoir();			
			break ;
			// efface clfo
		case 412 : {
			appHelper.logDebug ( "ESSAI" , "efface" ) ;
			dialog_effacer () ;
			break ;
		}
		}
	}

	/**
	 * iq is the row position saved when the list was opened; the row's own field id decides which
	 * column is changed.
	 */
	public void onChoicePicked  ( int iq , int imid ) {
		// retrouve qui est-ce
		ReportItem item = adapter.getItem( iq);
		item.getCategory() ;
		int imidori = item.getQuantity() ;
		// sélection si ça a pu se faire
		if ( imidori==3014 || imidori==3016 ) {
			change( imidori , String.format( "%d" , imid ) );
		}
	}

	/**
	 * The field id is in the high part of the packed id; the text is stored as-is by change().
	 */
	public void onTextEntered ( long id , String p2) {
		int imid = formatter.highInt(id) ;
		formatter.lowInt(id) ;
		change ( imid , p2 ) ;
	}

	public void onOptionChanged(long id, int value) {
		int imid = formatter.highInt(id) ;
		formatter.lowInt(id) ;
		// le mode pro - choix civilité
		if ( ( imid == 3002 ) || ( imid == 3003 ) ) {
			change ( imid , String.format ( "%d" , value ) ) ;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// A missing extra gives client id 0 and creation flag 0.
		cliid = intent.getIntExtra("paramId", 0);
		hpcrea = intent.getIntExtra("creation", 0);
		// nombre d'effets du client pour la mise en valeur de la commande
		String colstru = 
			String.format ( "SELECT COUNT(*) FROM EF WHERE CLID=%d AND EFTYP=1 AND EFTOP>0" , 
			cliid ) ;
		// Must be computed before buildItems, since the header row's highlight reads ctefb.
		ctefb = prefsStore.queryInt(colstru,Boolean.TRUE,Boolean.TRUE);
		// les données correspondant à cliid
		items = buildItems();
		adapter = new RowAdapter(this, items, isPhoneLayout());
		// Adapter configuration values are fixed for this screen.
		adapter.setScreen ( 131 , 0 ) ;
		adapter.setSubMode( 3 );
		adapter.setValueMode( 1 ) ;
		RecyclerView rv = (RecyclerView) findViewById(R.id.my_recycler_view);
		rv.setLayoutManager(new LinearLayoutManager(this));
		rv.setAdapter(adapter);
	}
}
