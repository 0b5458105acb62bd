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
import com.quamelor.moteur.CodeLabel;
import com.quamelor.moteur.DatabaseManager;
import com.quamelor.moteur.RecyclerActivity;
import com.quamelor.moteur.ReportItem;
import com.quamelor.moteur.RowAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Liste clients - Ecran de choix
 */

public class TVListeCli extends RecyclerActivity {

	private RowAdapter adapter = null;
	private ArrayList<ReportItem> items = null;

	private int logCount = 0;			//nb de logs
	public int screenMode = 0;          //mode de l'écran (100 => choix d'un client, 101 => liste en mode maj)
	private int selectedId = -1;
	private boolean hasManyClients = false;			//true si + de 20 clients
	private String searchText = "";					//si rentré, chaine de recherche (sinon mis à "")

	//MARK: private functions

	/** recharge  la liste */
	private void reloadList(){
		appHelper.logDebug( "ARG", "recharge totale");
		// items is the list the adapter holds. It is cleared and refilled in place, never
		// reassigned.
		items.clear();
		items.addAll( buildList ());
		RecyclerView myList=(RecyclerView)findViewById( R.id.my_recycler_view);
		// The refresh is queued on the list's message queue, so it runs later on the UI thread.
		myList.post( new Runnable(){
			 @Override
				 public void run(){
				  adapter.notifyDataSetChanged();
			 }
		 }
		);
	}

	/** ajoute un client et appelle la fiche en modif */
	private void addRecord(){

		// The insert and LAST_INSERT_ROWID must run on the same open connection, because SQLite
		// keeps that id per connection.
		prefsStore.openDatabase();

		// insertion dans CL
		String strIns = String.format( "INSERT INTO CL (CLSO,CLPP,CLCIV,CLNO,CLPRE,CLAD,CLCP,CLVI,CLPA,CLEM,CLT1,CLT2,CLCO,CLCRE,FCLID,CLVAL,CLZ1,CLZ2) VALUES " +
							"(\t \"\",0,0,\"\",\"\",\"\",\"\",\"\",\"\",\"\",\"\",\"\",\"\",1,1,1,\"\",\"\")");
		// The new row has blank text fields, with CLCRE, FCLID and CLVAL set to 1, so it is
		// already validated and can be picked in choice mode.
		prefsStore.executeSql( strIns, false,false);
		// nouvelle id
		String str = String.format( "SELECT LAST_INSERT_ROWID();");
		int newID=prefsStore.queryInt( str  , false,false);

		prefsStore.closeDatabase();

		Intent inte = new Intent( this, TVModiCli.class);
		inte.putExtra(  "paramId", newID);
		// creation=1 marks a new row for the form; openRecord passes 0.
		inte.putExtra(  "creation", 1);
		startActivityForResultWithFade(inte, 131 );
	}

	/** montre les logs associes a  cette table */
	private void showLogs(){
		String str = String.format( "SELECT COUNT(*) FROM LOG WHERE LGTYP=%d", 12);
		// The logs screen opens only when at least one type-12 log exists; otherwise the action
		// does nothing.
		if (prefsStore.queryInt( str , true,true)  > 0){
			Intent inte = new Intent( this, TVLogs.class);
			inte.putExtra(  "quelleTable", 12);
			startActivityForResultWithFade(inte, 153 );
		}
	}

	/** fiche +detail du client  */
	private void openRecord( int paramId){

			Intent inte = new Intent( this, TVModiCli.class);
			inte.putExtra(  "paramId", paramId);
			inte.putExtra(  "creation", 0);

			startActivityForResultWithFade(inte, 131 );


	}

	/**
	 * \brief construit la liste des positions à  afficher et renvoit les informations Ã  utiliser par le gabarit de lignes
	 * @return ArrayList<ReportItem>		liste de positions
	 */
	private ArrayList<ReportItem> buildList (){

		// The database stays open while hasMatch and appendRecords query DatabaseManager.database.
		// It is closed only after both have run.
		prefsStore.openDatabase();

		boolean doSearch=false;
		String interim, titre;

		// Il y a-t-il beaucoup de clients?
		String str = String.format( "SELECT COUNT(*) FROM CL");
		// 21 or more clients turn on the search field. With 20 or fewer, interim stays "" and any
		// stored searchText is ignored.
		hasManyClients=(prefsStore.queryInt( str , false,false)  > 20);


		ArrayList<ReportItem> itemsTemp = new ArrayList<>();

		// ajoute l'item du titre
		titre = appHelper.getStringResource("TIT_listecli");
		if (screenMode==100) {
			titre = appHelper.getStringResource("TIT_choixcli");
		}
		itemsTemp.add(new ReportItem( titre, 1998));

		interim="";
		//s'il y a beaucoup de clients, on a la liste d'item en 2 parties : les infos de recherche et les client
		if (hasManyClients){
			//s'il y avait déjà un search text, l'utilise dans le champ de saisie et propose de là voir les résultats
			//sinon champ vide
			if ( (searchText!=null) && (searchText.length() > 0)){
				interim=searchText;
			} else {
				interim="";
			}

			itemsTemp.add(new ReportItem( "", 1999));	//séparateur
			// champ de saisi de la recherche
			itemsTemp.add(new ReportItem( interim,
					appHelper.getStringResource("ICS_rech"),
					0,2000,4001,0,443));
			// regarde si des résultats existent
			int ntaille=interim.length();
			// The search needs at least 3 characters. hasMatch scans all clients first. If nothing
			// matches, doSearch stays false, a toast is shown and the full list is displayed
			// unfiltered.
			if (ntaille > 2){
				doSearch=hasMatch(interim);
				if (!doSearch){
					//affiche un toast pour dire qu'il n'ya pas de résultats
					appHelper.showShortToast(String.format( appHelper.getStringResource("ICS_nores") , 5) );
				}
			}
			// si la saisie est trop courte, affiche un toast
			if (ntaille >0){
				if (ntaille < 3 ){
					appHelper.showShortToast(String.format( appHelper.getStringResource("ICS_oups"),5) );
				}
			}
		}

		//ajoute les clients
		appendRecords(itemsTemp, doSearch, interim);

		prefsStore.closeDatabase();

		return itemsTemp;

	}
	private int appendRecords(ArrayList<ReportItem> itemsTemp, boolean doSearch, String searchData ){
		String str = String.format( "SELECT COUNT(*) FROM LOG WHERE LGTYP=%d", 12 );
		logCount=prefsStore.queryInt( str , false,false);

		// ordre d'affichage code postal / ville
		str = String.format( "SELECT PAI FROM PA WHERE PAID = %d", 2019);
		int nb=prefsStore.queryInt( str , false,false);
		// Parameter 2019 equal to 1 puts the postal code before the city on the second line ("CP
		// VI"); any other value gives "VI CP".
		boolean cpFirst = (nb==1);

		//en mode choix : clients validés uniquement
		String strLimit="";
		// In choice mode only validated clients (CLVAL=1) are offered; update mode lists them all.
		if (screenMode==100)
			strLimit="WHERE CL.CLVAL=1";

		String sql="";
		int sortMode=settings.getClientSortOrder();
		// Each query must sort on its section column first, because the loop below opens a new
		// header whenever column 6 changes. The section is constant in case 1, follows CLPP in
		// case 2 and follows FCLLI in case 3.
		switch ( sortMode ){
			case 1:
				sql = String.format( "SELECT CLID, CLSO, CLPP, CL.CLNO, CLCP, CLVI, \"%s\" AS section,CASE WHEN CLPP=0 THEN CLSO ELSE (CL.CLNO || ' ' || CL.CLPRE) END AS TRICLI, CL.CLPRE, CL.CLAD FROM CL %s ORDER BY TRICLI", appHelper.getStringResource("CLI_tous"), strLimit);
				break;
			case 2:
				sql = String.format( "SELECT CLID, CLSO, CLPP, CL.CLNO, CLCP, CLVI, CASE WHEN CLPP=0 THEN \"%s\" ELSE \"%s\" END AS section, CASE WHEN CLPP=0 THEN CLSO ELSE (CL.CLNO || ' ' || CL.CLPRE) END AS TRICLI, CL.CLPRE, CL.CLAD FROM CL %s ORDER BY CLPP DESC,TRICLI ASC", appHelper.getStringResource("MC_profs") ,appHelper.getStringResource("MC_parts") , strLimit);
				break;
			case 3:
				sql = String.format( "SELECT CL.CLID, CL.CLSO, CL.CLPP, CL.CLNO, CL.CLCP, CL.CLVI, FCL.FCLLI, CASE WHEN CL.CLPP=0 THEN CL.CLSO ELSE (CL.CLNO || ' ' || CL.CLPRE) END AS TRICLI, CL.CLPRE, CL.CLAD FROM CL LEFT JOIN FCL ON (CL.FCLID=FCL.FCLID) %s ORDER BY FCL.FCLLI,TRICLI", strLimit);
				break;
		}


		int nombreRecords=0;
		int nombreSections=0;
		String str1="", strlig1="";
		// This starting value is not expected to equal any section label, so the first shown row
		// always opens a section. A label equal to it would get no header.
		String prelib="pabx/1966";	// interne
		String libSo = "", libNom = "", libPrenom, libAd, libCP, libVI;

		int typeCli;
		int aCat=2;

		//en mode maj, catégorie 3 pour la section s'il y a des logs
		if ( (screenMode==101) && (logCount > 0) )
			aCat=3;

		// teste les clients des comptes existants et ajoute au tableau

		Cursor cursor = DatabaseManager.database.rawQuery( sql, null);
		if(cursor!=null && cursor.getCount()>0) {
			cursor.moveToFirst();
			do {

				// CLPP 0 marks a company, so its name CLSO is kept. For any other value libSo is
				// blanked, and neither the display nor the search uses it. This mirrors TRICLI,
				// which sorts on CLSO only when CLPP=0.
				typeCli=prefsStore.getIntOrZero( cursor,2 );
				if (typeCli==0)
					libSo=prefsStore.getStringOrEmpty( cursor,1 );
				else
					libSo="";
				libNom=prefsStore.getStringOrEmpty( cursor,3 );

				libPrenom=prefsStore.getStringOrEmpty( cursor,8 );
				libAd=prefsStore.getStringOrEmpty( cursor,9 );
				libCP=prefsStore.getStringOrEmpty( cursor,4 );
				libVI=prefsStore.getStringOrEmpty( cursor,5 );

				// affiche seulement les clients corresspondant  la saisie

				if (!doSearch || ((doSearch)
						&& ( matchesAny(libNom,libPrenom,libSo,libAd,libCP,libVI,searchData ) ))){

					if (!prelib.equals( prefsStore.getStringOrEmpty( cursor,6 )) ) {
						prelib=prefsStore.getStringOrEmpty( cursor,6 );
						if (nombreSections>0)
							itemsTemp.add( new ReportItem( prelib, 1999)); //separator
						else
							itemsTemp.add( new ReportItem( prelib, "" , aCat, 1999, 410, 408, 409));	//avec le bouton ajout
						nombreSections+=1;
					}
					String strHead = String.format( "%s %s", libNom, libPrenom);
					str1 = formatter.invoiceClientName( typeCli, libSo, strHead);
					if (cpFirst) {
						strlig1=String.format( "%s %s", libCP, libVI);
					} else {
						strlig1=String.format( "%s %s", libVI, libCP);
					}

					itemsTemp.add( new ReportItem(	str1,
							strlig1,
							2,2003, prefsStore.getIntOrZero( cursor,0 ) ,0,0));
				}
				// This counts every row read, including rows hidden by the search. So the "no
				// records" item below appears only when the query itself returns no client, not
				// when the search filters them all out.
				nombreRecords+=1;

			} while( cursor.moveToNext());
		}
		if (cursor != null) cursor.close();
		if (nombreRecords==0){

			itemsTemp.add( new ReportItem("" , "" , 1, 1999, 0, 0, 408));	//la  section avec le bouton ajout
			str1=appHelper.getStringResource("CLI_noenr");
			itemsTemp.add( new ReportItem(str1 , 2014));

		} else {
			// In choice mode with 1 or 2 clients read, a hint explains that a long click selects.
			if ( (nombreRecords < 3) && (screenMode==100) )
				itemsTemp.add( new ReportItem( appHelper.getStringResource("CLI_clicklong") , 2014));
		}

		itemsTemp.add( new ReportItem("" , 1999));

		return -1;
	}

	/**
	 * This is a case-insensitive substring test on upper-cased text. An empty searchData matches
	 * every client.
	 */
	private boolean matchesAny(String libNom,String libPrenom,String libSo,String libAd, String libCP,String libVI, String searchData ){

		if (libNom.toUpperCase().indexOf(searchData.toUpperCase() )!=-1)
			return true;
		if (libPrenom.toUpperCase().indexOf(searchData.toUpperCase() )!=-1)
			return true;
		if (libSo.toUpperCase().indexOf(searchData.toUpperCase() )!=-1)
			return true;
		if (libAd.toUpperCase().indexOf(searchData.toUpperCase() )!=-1)
			return true;
		if (libCP.toUpperCase().indexOf(searchData.toUpperCase() )!=-1)
			return true;
		if (libVI.toUpperCase().indexOf(searchData.toUpperCase() )!=-1)
			return true;

		return false;
	}


	/**
	 * renvoit true si la chaine de recherche a des résultats dans la DB
	 * @param searchData	chaîne recherchée
	 * @return 	true si trouvé , false sinon
	 */
	private boolean hasMatch(String searchData){

		boolean res=false;

		String sql="SELECT CLPP, CLSO , CLNO, CLPRE, CLAD, CLCP, CLVI FROM CL";

		int typeCli;
		String libSo = "", libNom = "", libPrenom, libAd, libCP, libVI;

		// parcourt les clients
		Cursor cursor = DatabaseManager.database.rawQuery( sql, null);
		if(cursor!=null && cursor.getCount()>0) {

			cursor.moveToFirst();
			do {
				typeCli=prefsStore.getIntOrZero( cursor,0 );
				if (typeCli==0)
					libSo=prefsStore.getStringOrEmpty( cursor,1 );
				else
					libSo="";
				libNom=prefsStore.getStringOrEmpty( cursor,2 );
				libPrenom=prefsStore.getStringOrEmpty( cursor,3 );
				libAd=prefsStore.getStringOrEmpty( cursor,4 );
				libCP=prefsStore.getStringOrEmpty( cursor,5 );
				libVI=prefsStore.getStringOrEmpty( cursor,6 );

				if (matchesAny(libNom,libPrenom,libSo,libAd,libCP,libVI,searchData ) ){
					res=true;
					// break stops at the first match; the cursor is still closed below.
					break;
				}
			} while( cursor.moveToNext());
		}
		if (cursor != null) cursor.close();

		return res;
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

		// In choice mode the chosen id goes through Settings, not the result Intent, which is
		// always empty. It is -1 if back was pressed without a long click.
		if (screenMode==100) //si c'est mode "choix client", quitte en transmettant l'id
			settings.setPickedClientId(selectedId);
		setResult( Activity.RESULT_OK ,new Intent() );
		finishWithFade();
	}
	public void onSortChanged (int codeServeur, int codeResultat){
		// The list reloads only when the order really changes.
		if( settings.getClientSortOrder() != codeResultat){
			settings.setClientSortOrder(codeResultat);
			reloadList();
		}

	}
	public void showSortDialog(final int codeServeur) {

		final AlertDialog alertDialog;
		AlertDialog.Builder pickerBuilder;


		// construit la liste de choix de l'ordre de lecture
		final ArrayList<CodeLabel> choices = new ArrayList<>();
		// Labels are shown in the order 2, 3, 1. The clicked index is mapped back through choices,
		// so the codes need not follow their positions.
		choices.add(new CodeLabel( 2, appHelper.getStringResource("CLI_partprof")));
		choices.add(new CodeLabel( 3, appHelper.getStringResource("CLI_parfam")));
		choices.add( new CodeLabel( 1, appHelper.getStringResource("CLI_tous")));

		List<CharSequence> lectgCS = new ArrayList<>();
		for (CodeLabel ligne: choices) {
			lectgCS.add(ligne.getLabel());
		}


		CharSequence cs_lectg[] = lectgCS.toArray( new CharSequence[lectgCS.size()] );

		pickerBuilder = new AlertDialog.Builder(this);

		pickerBuilder.setTitle( null)
				.setItems( cs_lectg , new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								onSortChanged(  codeServeur, choices.get(which).getId());
							}
						}
				);
		alertDialog= pickerBuilder.create();
		alertDialog.show();

		styleDialog(alertDialog,false);
	}

	/**
	 * There was a search performed on this service
	 * @param n		action code (typ_separator)
	 * @param texte			texte saisi
	 */
	public void onSearchEntered(long n, String texte) {
		formatter.highInt(n);
		formatter.lowInt(n);

		appHelper.logDebug( "SORTIE", texte);

		searchText=texte;
		hideKeyboard();
		// An empty entry stores "" but skips the reload; clearing a search goes through action
		// 443.
		if ( (searchText!=null) && (searchText.length() > 0))
			reloadList();
	}

	public void onItemClick(View v, int position) {
		ReportItem item = adapter.getItem(position);
		int cat = item.getCategory();
		int paramId=item.getQuantity();		//item id for group member

		// A short click opens a record only in update mode (101) and only on client rows (2003), not
		// on a section header, whose quantity is an action code.
		if (screenMode==101 && cat==2 && item.getId()==2003){
			appHelper.playAlert(1063);

			appHelper.logDebug( "ESSAI", "SIMPLE CLICK");
			openRecord(paramId); //appelle la fiche en modification
		}
	}

	public void onItemLongClick(View v, int position) {
		ReportItem item = adapter.getItem(position);
		int cat = item.getCategory();
		int paramId=item.getQuantity();		//item id for group member

		// A long click selects only in choice mode. onBackClick then stores selectedId and closes
		// the screen.
		if (screenMode==100 && cat==2){    //est en mode choix, donc quitte l'écran en transmettant l'id sélectionné
			appHelper.logDebug( "ESSAI", String.format( "LONG CLICK %d" , paramId));
			selectedId=paramId;
			onBackClick();
		}
	}

	/**
	 * Custom action
	 * @param n		action code (typ_separator)
	 */
	public void onItemAction(long n) {
		formatter.highInt(n);
		int code=formatter.lowInt(n);

		switch (code) {
			case 443:
				appHelper.playAlert(1063);
				appHelper.logDebug( "SORTIE", "raz");
				searchText="";
				// relance une recherche
				reloadList();
				break;

			case 410:
				appHelper.playAlert(1063);
				appHelper.logDebug( "ESSAI", "show logs");
				showLogs();
				break;
			case 409:
				appHelper.playAlert(1060);
				appHelper.logDebug( "ESSAI", "show params");
				showSortDialog( 0 );
				break;
			case 408:
				appHelper.playAlert(1063);
				appHelper.logDebug( "ESSAI", "add records");
				addRecord();
				break;
		}
	}

	//MARK: listeners


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode){
			case 131:			//fiche d'un client modifié ou ajouté
				if (resultCode == Activity.RESULT_OK) {
					// The list reloads only if the counter flags changes; the counter is reset
					// before the reload.
					if  (settings.getClientsChanged()>0){		//a  recharger
						settings.setClientsChanged(0);
						reloadList();
					}
				}
				break;
			default:
				break;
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
		// A missing extra gives 0, which is neither choice (100) nor update (101): all clients are
		// listed and clicks do nothing.
		screenMode=getIntent().getIntExtra("typEcran", 0);

		backButton=(ImageButton) findViewById(R.id.backbutton);
		backButton.setOnClickListener(this);

		initLayout();

		items = buildList();

		adapter = new RowAdapter(this, items, isPhoneLayout());
		adapter.setScreen( 130,0);
		adapter.setSubMode( 3);
		adapter.setValueMode( 1);

		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.setAdapter(adapter);		//ajuste l'adapter de la liste récycler

	}//onCreate



}
