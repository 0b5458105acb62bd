/*
 * Lists the rows of table AR in a RecyclerView, either as a picker (typEcran 102, where a long
 * click returns the chosen article) or as an editor (typEcran 103, where a click opens TVModiArt).
 * peupleData rebuilds the whole row list: a title, a search row when AR has more than 20 rows,
 * then appendProducts adds section headers and article rows in the stored sort order. Action codes
 * from the header and search rows go through onMenuAction to add an article, show logs, pick a
 * sort order or clear the search. Every change ends in rechargeTotale, which refills the list that
 * the adapter already holds.
 */
package com.quamelor.dxconf;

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

public class TVListeArt extends RecyclerActivity {

    /**
     * Built once in onCreate around the data list; later reloads change that list in place, so the
     * adapter never has to be replaced.
     */
    private RowAdapter adapter = null;
    private ArrayList<ReportItem> data = null;

    /**
     * Count of LOG rows with LGTYP 11, reread on each appendProducts; a nonzero count in edit mode
     * changes the first header's key from 2 to 3.
     */
    private int nbLogs = 0;
    /**
     * Read from the launching intent: 102 keeps only ARVAL=1 rows and enables long-click
     * selection, 103 enables click-to-edit; any other value, including the default 0, enables
     * neither.
     */
    public int typEcran = 0;
    /**
     * Stays -1 until a long click picks an article; onBackClick reports it only when it is above
     * 0.
     */
    private int choixId = -1;

    /**
     * Recomputed by every peupleData call, true only when AR holds more than 20 rows.
     */
    private boolean rechercheVisible = false;
    private String rechercheTxt = "";

    // écran des articles ( TYPECR=102:choix article) ( TYPECR=103:édition articles)
    //--------------

    //----------------------------------------------------------------------------
    //RECHARGE LA LISTE DES ENREGISTREMENTS
    private void rechargeTotale() {
        // Clears and refills the same list object because the adapter keeps a reference to it. The
        // notification is posted to the RecyclerView's queue, so it runs later on the UI thread
        // rather than inside the callback that asked for the reload.
        appHelper.logDebug("ARG", "recharge totale");
        data.clear(); // on efface LES DONNEES CONTENUES DANS LA LISTE
        data.addAll(peupleData());
        final RecyclerView myRecyclerview = (RecyclerView) findViewById(R.id.my_recycler_view);
        myRecyclerview.post(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    //----------------------------------------------------------------------------
    // ajout d'un article
    private void ajouterQue() {
        // Inserts a blank article with default column values, then opens TVModiArt in creation
        // mode under request 133, so onActivityResult can reload the list afterwards.
        int nouvEnr = 0;
        prefsStore.openDatabase();
        String sRequete = String.format(
                "INSERT INTO AR (ARLI,ARPU,ARUN,ARRE,ARIN,FARID,ARVAL,ARCATBR,ARCATIMG,ARCATLI,ARCATEXCL,ARTAX,ARACH,ARQTDIS,ARSTMIN,ARNOST) "+
                "VALUES (\t\"\",0,\"u.\",\"\",1,1,1,\"\",0,\"\",0,1,0,0,0,0)");
        prefsStore.executeSql(sRequete, false,false);
        // LAST_INSERT_ROWID is per SQLite connection, so it has to be read before closeDatabase.
        sRequete = String.format("SELECT LAST_INSERT_ROWID();");
        nouvEnr = prefsStore.queryInt(sRequete, false,false);
        prefsStore.closeDatabase();
        Intent i1 = new Intent(this, TVModiArt.class);
        i1.putExtra("paramId", nouvEnr);
        i1.putExtra("creation", 1);
        startActivityForResultWithFade(i1, 133);
    }
    //------------------------------------------------------
    // Voir les LOGS
    private void voirLogs() {
        // Opens TVLogs only when at least one LOG row of type 11 exists; otherwise the action does
        // nothing.
        int obInt = 0;
        String sRequete = String.format("SELECT COUNT(*) FROM LOG WHERE LGTYP=%d", 11);
        obInt = prefsStore.queryInt(sRequete, true,true);
        if ( obInt > 0) {
            Intent i1 = new Intent(this, TVLogs.class);
            i1.putExtra("quelleTable", 11);
            startActivityForResultWithFade(i1, 153);
        }
    }

    //-----------------------------------------------------------------------
    //LA CREATION DE L'ECRAN :
    @Override
    protected void onCreate(Bundle instance) {
        super.onCreate(instance);
        Intent i1 = getIntent();
        // Must be read before peupleData, because the title, the ARVAL filter and the empty-list
        // hint all depend on it.
        typEcran = i1.getIntExtra("typEcran", 0);
        // On relie les actions UI à leur comportement :
        backButton = (ImageButton) findViewById(R.id.backbutton);
        backButton.setOnClickListener(this);
        initViews();

        //---------------------------------------------------------------------------------------
        data = peupleData();
        adapter = new RowAdapter(this, data, isPhoneLayout());
        adapter.setScreen(132, 0);
        adapter.setSubMode(3);
        adapter.setValueMode(1);

        final RecyclerView myRecyclerview = (RecyclerView) findViewById(R.id.my_recycler_view);
        myRecyclerview.setLayoutManager(new LinearLayoutManager(this));
        myRecyclerview.setAdapter(adapter);

    }

    /**
     * Only request 133 with RESULT_OK is handled, so returns from TVLogs (153) change nothing. The
     * list is reloaded only when the editor raised the articles-changed flag, and the flag is
     * reset first so that a later return does not reload again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // So, we determine which request we're responding to
        if (requestCode == 133 && resultCode == RESULT_OK) {
            // on demande que les données changent
            //rafraichi la liste si modifiée :
            int modifiee = settings.getArticlesChanged();
            if (modifiee > 0) {
                settings.setArticlesChanged(0);
                rechargeTotale();
            }
        }
    }

    //---------------------------------------------------
    //appelle la fenetre de création :
    private void ajoutEnregis() {
        playAlert(1063);
        appHelper.logDebug("ESSAI", "add records");
        ajouterQue();
    }

    //---------------------------------------------------
    //appelle la fenetre des logs:
    private void afficheLogs() {
        playAlert(1063);
        appHelper.logDebug("ESSAI", "show logs");
        voirLogs();
    }

    //---------------------------------------------------
    //appelle la fenetre de paramétrage:
    private void afficheParams() {
        playAlert(1060);
        appHelper.logDebug("ESSAI", "show params");
        showSortDialog(0);
    }

    //---------------------------------------------------
    //RAZ:
    private void razTout() {
        // Reached through code 443, the action code carried by the search row, so clearing the
        // search and reloading shows the full list again.
        playAlert(1063);
        appHelper.logDebug("SORTIE", "raz");
        rechercheTxt = "";
        rechargeTotale();
    }

    //----------------------------------------------------------------------------
    //quand on choisit un item du bouton d'action
    public void onMenuAction(long matrixCode) {

        // Only the low half of the code selects the action; the high half is read and discarded.
        // Codes 413, 415 and 414 are the ones attached to the first section header in
        // appendProducts, and 443 is the one on the search row.
        formatter.highInt(matrixCode);
        int quelCode = formatter.lowInt(matrixCode);

        switch (quelCode) {

            case 413:
                ajoutEnregis();
                break;
            case 415:
                afficheLogs();
                break;
            case 414:
                afficheParams();
                break;
            case 443:
                razTout();
                break;
            default:
                // Catch-all case
                break;

        }
    }

    //----------------------------------------------------------------------------
    //quand on choisit une recherche :
    public void faireLaRecherche(long matrixCode, String texte) {
        formatter.highInt(matrixCode);
        formatter.lowInt(matrixCode);
        appHelper.logDebug("SORTIE", texte);
        rechercheTxt = texte;
        hideKeyboard();
        // An empty or null text is stored but triggers no reload, so the current rows stay on
        // screen until the next reload lists everything.
        if (rechercheTxt != null && rechercheTxt.length() > 0) {
            rechargeTotale(); // si vide : pas utile
        }
    }

    //----------------------------------------------------------------------------
    private void initViews() {
    }

    //----------------------------------------------------------------------------
    @Override
    public void onClick(View view) {
        super.onClick(view);
    }

    //jamais de clickbutton
    @Override
    public void onActionClick() {
    }

    //----------------------------------------------------------------------------
    //en quittant l'écran : transmet l'article choisi en mode choix
    @Override
    public void onBackClick() {
        playAlert(1057);
        // In picker mode with no choice, the editor result and focus id are left unchanged rather
        // than reset; the result is RESULT_OK in every case.
        if (typEcran == 102) {
            if (choixId > 0) {
                settings.setEditorResult(1);
                settings.setFocusId(choixId);
            }
        } else {
            settings.setEditorResult(-1);
            settings.setFocusId(-1);
        }
        setResult(RESULT_OK, new Intent());
        finishWithFade();
    }

    //-----------------------------------------------------------------------
    //edition seule quand on clique sur la ligne
    public void onItemClick(View view, int position) {
        //idem ouvre AR
        ReportItem justCliked = this.adapter.getItem(position);
        // Article rows are the ones built with category 2 and id 2003; their quantity value is
        // used as the article id passed to TVModiArt as paramId.
        int laCat = justCliked.getCategory();
        int lId = justCliked.getQuantity();
        if (typEcran == 103 && laCat == 2 && justCliked.getId() == 2003) {
            playAlert(1063);
            appHelper.logDebug("ESSAI", "SIMPLE CLICK");
            // envoie l'écran de modification
            Intent i1 = new Intent(this, TVModiArt.class);
            i1.putExtra("paramId", lId);
            i1.putExtra("creation", 0);
            startActivityForResultWithFade(i1, 133);
        }
    }

    public void onItemLongClick(View view, int position) {
        //on ferme l'écran principal
        ReportItem justCliked = this.adapter.getItem(position);
        int laCat = justCliked.getCategory();
        int lId = justCliked.getQuantity();
        // In picker mode any category-2 row can be chosen, and onBackClick then publishes the id
        // and closes the screen.
        if (typEcran == 102 && laCat == 2) {
            appHelper.logDebug("ESSAI", String.format("LONG CLICK %d", lId));
            choixId = lId;
            onBackClick();
        }
    }

    /**
     * Opens the database for the whole build, because appendProducts and existeResultat query
     * DatabaseManager.database directly. Example with 25 articles: for "ab", a too-short toast
     * appears and all 25 rows are listed; for "abc" with no match, a no-result toast appears and
     * all rows are listed; for "abc" with matches, only matching rows are listed. With 20 rows or
     * fewer, any search text is ignored.
     */
    private ArrayList<ReportItem> peupleData() {
        prefsStore.openDatabase();
        boolean resTrouves = false;
        String query = String.format("SELECT COUNT(*) FROM AR");
        int obVal = prefsStore.queryInt(query, false,false);
        rechercheVisible = (obVal > 20);
        ArrayList<ReportItem> newData = new ArrayList<ReportItem>();
        String desTxt = appHelper.getStringResource("TIT_art");

        if (typEcran == 102) {
            desTxt = appHelper.getStringResource("TIT_choixart");
        }
        newData.add(new ReportItem(desTxt, 1998));
        String queTxt = "";
        if (rechercheVisible) {
            if (this.rechercheTxt != null && rechercheTxt.length() > 0) {
                queTxt = rechercheTxt;
            }
            newData.add(new ReportItem("", 1999));
            newData.add(new ReportItem(queTxt, appHelper.getStringResource("ICS_rech"), 0, 2000, 4001, 0, 443));
            int longueur = queTxt.length();
            if (longueur > 2) {
                // A filter is applied only when this check finds a match, since resTrouves is
                // passed to appendProducts as its search switch.
                resTrouves = existeResultat(queTxt);
                if (resTrouves == false) {
                    appHelper.showShortToast(String.format(appHelper.getStringResource("ICS_nores"), 5));
                }
            }
            if (longueur > 0 && longueur < 3) {
                appHelper.showShortToast(String.format(appHelper.getStringResource("ICS_oups"), 5));
            }
        }
        appendProducts(newData, resTrouves, queTxt);
        prefsStore.closeDatabase();
        return newData;
    }

    /**
     * Always returns -1. Each sort query yields the same column layout: 0 ARLI, 1 ARPU, 2 ARID, 3
     * section label, 4 ARRE, 5 ARIN, 6 ARTAX and 7 a grouping value. Order 1 puts every row under
     * one section, order 2 groups rows by ARIN, and order 3 groups rows by FAR family label.
     */
    private int appendProducts(ArrayList<ReportItem> tableau, boolean jeRecherche, String sRecherche) {
        int retour = -1;
        String query = String.format("SELECT COUNT(*) FROM LOG WHERE LGTYP=%d", 11);
        nbLogs = prefsStore.queryInt(query, false,false);
        // When the tax regime is not 1, rows whose ARTAX is 0 get the no-tax label appended to
        // their second line.
        boolean jeTva = (settings.getTaxRegime() != 1);
        // recupere LA LISTE DES ART (OU DES FAMILLES) TRIEE :
        String sFiltre = "";
        if (typEcran == 102) {
            sFiltre = "WHERE AR.ARVAL=1";
        }
        int quelleCleTri = settings.getArticleSortOrder();
        switch (quelleCleTri) {
            case 1:
                query = String.format("SELECT ARLI, ARPU, ARID, \"%s\" AS section, ARRE, ARIN, ARTAX, 0  FROM AR %s ORDER BY ARLI", appHelper.getStringResource("ARTI_tous"), sFiltre);
                break;
            case 2:
                query = String.format("SELECT ARLI, ARPU, ARID, CASE WHEN ARIN=0 THEN \"%s\" ELSE \"%s\" END AS section, ARRE, ARIN, ARTAX, ARIN FROM AR %s ORDER BY ARIN DESC,ARLI ASC", appHelper.getStringResource("ARTI_prods"), appHelper.getStringResource("ARTI_prestas"), sFiltre);
                break;
            case 3:
                query = String.format("SELECT AR.ARLI, AR.ARPU, AR.ARID, FAR.FARLI, AR.ARRE, AR.ARIN, AR.ARTAX, AR.FARID FROM AR LEFT JOIN FAR ON (AR.FARID=FAR.FARID) %s ORDER BY FAR.FARLI, AR.ARLI", sFiltre);
                break;
            default:
                query = "";
                break;
        }
        int nbArticles = 0;
        int nCle = 2;
        if (typEcran == 103 && nbLogs > 0) {
            nCle = 3;
        }

        String sCle = "";
        Cursor curseurAR = DatabaseManager.database.rawQuery(query, null);
        int compt = 0;
        // This starting value only has to differ from the first section label, so that the first
        // kept row opens a header.
        String sCurFam = "pabx/1966";
        if (curseurAR != null && curseurAR.getCount() > 0) {
            for (curseurAR.moveToFirst(); !curseurAR.isAfterLast(); curseurAR.moveToNext()) {
                // en fonction de la clé le titre de la ligne en cle
                String sAjout = "";
                if (jeTva && prefsStore.getIntOrZero(curseurAR, 6) == 0)
                    sAjout = appHelper.getStringResource("ARTI_notax");
                // The second line of each row is ARRE, the formatted ARPU and the optional no-tax
                // label.
                String sAR = String.format("%s %s %s", prefsStore.getStringOrEmpty(curseurAR, 4), formatter.formatCurrency(prefsStore.getIntOrZero(curseurAR, 1), true),sAjout);
                boolean jeGarde = (jeRecherche == false);
                // A match on either ARLI or ARRE keeps the row; the comparison ignores case.
                if (jeRecherche) {
                    String codo = prefsStore.getStringOrEmpty(curseurAR, 0);
                    String lib = prefsStore.getStringOrEmpty(curseurAR, 4);
                    if (correspond(codo, lib, sRecherche)) jeGarde = true;
                }
                if (jeGarde) {
                    // filtre par mot code ou lib :

                    String sLib = prefsStore.getStringOrEmpty(curseurAR, 0).split("\n")[0];
                    sCle = prefsStore.getStringOrEmpty(curseurAR, 3);
                    // Rows arrive ordered by section, so a header is emitted each time the label
                    // changes. Only the first header carries the key nCle and the log, add and
                    // sort action codes; later headers are plain separators.
                    if (!sCurFam.equals(sCle)) {
                        if (compt > 0) {
                            tableau.add(new ReportItem(sCle, 1999));
                        } else {
                            tableau.add(new ReportItem(sCle, "", nCle, 1999, 415, 413, 414));
                        }
                        sCurFam = sCle;
                        compt++;
                    }
                    tableau.add(new ReportItem(sLib, sAR, 2, 2003, prefsStore.getIntOrZero(curseurAR, 2), 0, 0));

                }
                // Counts every cursor row, including rows dropped by the search, so the
                // empty-state message appears only when the query itself returned nothing.
                nbArticles++;
            }
        }
        if (curseurAR != null) curseurAR.close();

        // peu d'enregistrements alors un message de consigne :
        if (nbArticles == 0) {
            // With no rows, a placeholder carrying the add code 413 and a no-records message are
            // shown.
            tableau.add(new ReportItem("", "", 1, 1999, 0, 0, 413));
            tableau.add(new ReportItem(appHelper.getStringResource("ARTI_noenr"), 2014));
        } else if (nbArticles < 3 && typEcran == 102) {
            String sRappel = appHelper.getStringResource("ART_clicklong");
            tableau.add(new ReportItem(sRappel, 2014));
        }

        tableau.add(new ReportItem("", 1999));
        return retour;
    }

    private boolean correspond(String lib1, String lib2, String sRecherche) {
        // Case-insensitive substring test on either text; an empty search text matches everything.
        // Example: "lait" against "Lait entier" gives "LAIT ENTIER".indexOf("LAIT") = 0, so it
        // returns true.
        int arr1 = lib1.toUpperCase().indexOf(sRecherche.toUpperCase());
        if (arr1 != -1) return (true);
        int arr2 = lib2.toUpperCase().indexOf(sRecherche.toUpperCase());
        if (arr2 != -1) return (true);
        return (false);
    }

    private boolean existeResultat(String sRecherche) {
        boolean retour = false;
        //                                                                               0                  1
        String query = String.format("SELECT ARLI, ARRE FROM AR");
        Cursor curseurAR = DatabaseManager.database.rawQuery(query, null);
        if (curseurAR != null && curseurAR.getCount() > 0) {
            for (curseurAR.moveToFirst(); !curseurAR.isAfterLast(); curseurAR.moveToNext()) {
                // filtre par mot
                String codo = prefsStore.getStringOrEmpty(curseurAR, 0);
                String lib = prefsStore.getStringOrEmpty(curseurAR, 1);
                if (correspond(codo, lib, sRecherche)) {
                    retour = true;
                    break;
                }
            }
        }
        if (curseurAR != null) curseurAR.close();
        return (retour);
    }


    //-----------------------------------------------------------------------
    //quand on choisit un tri
    public void setSortMode(int quelLi, int quelleVal) {
        // quelLi is not used; the list is reloaded only when the chosen order differs from the
        // stored one.
        int maVal = settings.getArticleSortOrder();
        if (maVal != quelleVal) {
            settings.setArticleSortOrder(quelleVal);
            rechargeTotale();
        }

    }

    //------------------------------------------------------
    //---------------------------------------------------
    public void showSortDialog(int focusedRow) {
        // Labels are listed in the order 2, 3, 1, so a tapped position is mapped back to its sort
        // code through listeItems. For example, tapping the first entry passes code 2, the ARIN
        // grouping.
        final ArrayList<CodeLabel> listeItems = new ArrayList<CodeLabel>();
        CodeLabel unItem = null;
        unItem = new CodeLabel(2, appHelper.getStringResource("ARTI_type"));
        listeItems.add(unItem);
        unItem = new CodeLabel(3, appHelper.getStringResource("ARTI_parfam"));
        listeItems.add(unItem);
        unItem = new CodeLabel(1, appHelper.getStringResource("ARTI_tous"));
        listeItems.add(unItem);
        List<String> listContent = new ArrayList<String>();
        for (CodeLabel s : listeItems) {
            listContent.add(s.getLabel());
        }
        CharSequence[] items = listContent.toArray(new CharSequence[listContent.size()]);
        // arrayList to array
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(null).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int quelItem) {
                final CodeLabel unCode = listeItems.get(quelItem);
                final int leCode = unCode.getId();
                setSortMode(focusedRow, leCode);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();

        // Styling is applied after show, once the dialog's views exist.
        styleDialog(alert,false);
    }

}
