/*
 * Manages client families (table FCL) and article families (table FAR) as two editable sections of
 * one list. Each family row carries its id and a table marker (1 for FCL, 2 for FAR). saveName and
 * deleteEntry use these to choose the table. The flags clientFilter and articleFilter switch a
 * section into delete mode: its header row then offers only a return action (437), while the other
 * section's header offers no actions. onActionSelected maps the header actions to adding a blank
 * family, entering delete mode or leaving it. Every change is followed by reloadItems, which
 * rebuilds the list from the database.
 */
package com.quamelor.dxconf;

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

public class TVFamilles extends RecyclerActivity {

    /**
     * Delete mode per section. setClientFilter and setArticleFilter turn them on, and clearFilters
     * turns them off.
     */
    private boolean clientFilter=false;
    private boolean articleFilter=false;

    private RowAdapter adapter = null;
    private ArrayList<ReportItem> items = null;

    private ArrayList<ReportItem> buildItems() {
        ArrayList<ReportItem> list = new ArrayList<>();

        list.add(new ReportItem(appHelper.getStringResource("FAM_tit"),1998));

        prefsStore.openDatabase();
        // Header variants: category 0 has no actions, category 1 has action 437 to leave delete
        // mode, and category 2 has the add and delete actions, 438/439 for clients and 440/441 for
        // articles.
        if (articleFilter)
            list.add(new ReportItem( appHelper.getStringResource("FAM_cli"), "", 0, 1999, 0,0, 0));
        else
         if (clientFilter)
            list.add(new ReportItem( appHelper.getStringResource("FAM_cli"), "", 1, 1999, 0,0, 437));
        else
            list.add(new ReportItem( appHelper.getStringResource("FAM_cli"), "", 2, 1999, 0,438, 439));


        // Rows are sorted by label, so an empty label from addClientFamily sorts first.
        String query = String.format("SELECT FCLID, FCLLI as lib FROM FCL ORDER BY lib");
        Cursor c = DatabaseManager.database.rawQuery(query, null);

        String clientFamily;
        if (c != null && c.getCount()>0) {
            int qui;
            c.moveToFirst();
            do {
                qui = prefsStore.getIntOrZero(c,0);
                clientFamily = prefsStore.getStringOrEmpty(c, 1);
                // In client delete mode every family except id 1 gets value 1. Id 1 is the family
                // that deleteEntry moves clients to.
                int value=((clientFilter)&&(qui!=1))?1:0;
                list.add(new ReportItem(clientFamily,appHelper.getStringResource("FAM_int"), 2,2024,0,1,qui,"",value));
            } while (c.moveToNext());
        }
        if (c != null) c.close();
        if (clientFilter)
            list.add(new ReportItem( appHelper.getStringResource("FAM_art"), "", 0, 1999, 0,0, 0));
        else
        if (articleFilter)  // restriction articles
            list.add(new ReportItem( appHelper.getStringResource("FAM_art"), "", 1, 1999, 0,0, 437));
            else
            list.add(new ReportItem( appHelper.getStringResource("FAM_art"), "", 2, 1999, 0,440, 441));


        query = String.format("SELECT COUNT(*) FROM FAR");
        int numart=prefsStore.queryInt(query,false,false);

        query = String.format("SELECT FARID, FARLI as lib FROM FAR ORDER BY lib");
        c = DatabaseManager.database.rawQuery(query, null);
        String articleFamily;
        if (c != null && c.getCount()>0) {
            c.moveToFirst();
            int qui;
            int cpt=0;
            do {
                qui = prefsStore.getIntOrZero(c,0);
                articleFamily = prefsStore.getStringOrEmpty(c, 1);
                int value=(articleFilter&&(qui!=1))?1:0;
                cpt++;
                // Only the last article row is marked. For example, with 3 rows in FAR, the third
                // row gets sep 1.
                int sep=(cpt==numart)?1:0;
                list.add(new ReportItem(articleFamily,appHelper.getStringResource("FAM_int"), 2,2024,sep,2,qui,"",value));
            } while (c.moveToNext());
        }
        if (c != null) c.close();

        list.add(new ReportItem("",1999));
        prefsStore.closeDatabase();
        return list;
    }

    private void reloadItems() {
        appHelper.logDebug("ARG", "recharge totale" );
        items.clear();
        items.addAll(buildItems());
        adapter.notifyDataSetChanged();
     }

    @Override
    public void onActionClick() {}

    private void initLayout() {
    }

    @Override
    public void onBackClick() {
        appHelper.playAlert(1057);
        adapter.clearEditFocus();
        finishWithFade();
    }

    /**
     * The high int of itemKey is the family id and the low int is the table marker. A label
     * already used by another family of the same table is refused, and the rows are reloaded so
     * the old label shows again.
     */
    public void saveName(long itemKey, String text) {

        int qui = formatter.highInt(itemKey);
        int clef = formatter.lowInt(itemKey);
        appHelper.logDebug("SQL",String.format("clef%d qui%d",clef,qui ));

        String query;
        if (clef ==1)
            query = String.format("SELECT COUNT(*) FROM FCL WHERE FCLLI=\"%s\" and FCLID <>%d", prefsStore.escapeText(text),qui);
        else
            query = String.format("SELECT COUNT(*) FROM FAR WHERE FARLI=\"%s\" and FARID <>%d", prefsStore.escapeText(text),qui);
        // The count leaves out the row's own id, so saving an unchanged label does not count as a
        // duplicate.
        int duplicates=prefsStore.queryInt(query,true,false);

        if (duplicates>0) {
            appHelper.showShortToast(appHelper.getStringResource("FAM_exist"));

            prefsStore.closeDatabase();
            reloadItems();
            return;
        }

              // modification
                if (clef == 1) {
                    String escaped = prefsStore.escapeText(text);
                    formatter.identity(escaped);
                    query = String.format("UPDATE FCL SET FCLLI=\"%s\" WHERE FCLID=%d",
                            escaped, qui);
                    prefsStore.executeSql(query,false, true);
                    appHelper.logDebug("SQL","sv1");
                }

                if (clef == 2) {
                    String escaped = prefsStore.escapeText(text);
                    formatter.identity(escaped);
                    query = String.format("UPDATE FAR SET FARLI=\"%s\" WHERE FARID=%d",
                            escaped, qui);
                    prefsStore.executeSql(query,false, true);
                    appHelper.logDebug("SQL","sv2");
                }
    }

     /**
      * Enters delete mode for article families and rebuilds so the headers and row values reflect
      * it.
      */
     void setArticleFilter() {
         appHelper.playAlert(1063);
        articleFilter=true;
         reloadItems();
    }
    void setClientFilter() {
        appHelper.playAlert(1063);
        clientFilter=true;
        reloadItems();
    }
    /**
     * Leaves whichever delete mode is on. Each flag that was set triggers its own rebuild.
     */
    void clearFilters() {
        appHelper.playAlert(1063);
        if (clientFilter) {
            clientFilter = false;
            reloadItems();
        }
        if (articleFilter) {
            articleFilter = false;
            reloadItems();
        }
    }
    /**
     * Inserts a family with an empty label. Because rows are sorted by label, it appears at the
     * top of its section, ready to be named through saveName.
     */
    void addClientFamily()  {
        appHelper.playAlert(1063);
        String query = String.format("INSERT INTO FCL (FCLLI) VALUES (\"\")");
        prefsStore.executeSql(query,true, true);
        reloadItems();
    }
    void addArticleFamily() {appHelper.playAlert(1063);
        String query = String.format("INSERT INTO FAR (FARLI) VALUES (\"\")");
        prefsStore.executeSql(query,true, true);
        reloadItems();
    }


    public void onItemClick(View v, int position) {
        ReportItem item = adapter.getItem(position);
        int category = item.getCategory();
        int quantity = item.getQuantity();
        adapter.clearEditFocus();
        hideKeyboard();



    }
    /**
     * clef 1 removes a client family and clef 2 an article family. Rows still pointing at the
     * family are first moved to family 1, so none is left referring to the deleted id. The toast
     * appears only when some rows were moved.
     */
    public void deleteEntry(int qui, int clef) {
        int nbf=0;
        if (clef == 1) {
            prefsStore.openDatabase();
            String query = String.format("SELECT COUNT(*) FROM CL WHERE FCLID=%d", qui);
            nbf = prefsStore.queryInt(query, false, false);

            if (nbf > 0) {
                // Clients à rattacher à la famille N°1
                query = String.format("UPDATE CL SET FCLID=1 WHERE FCLID=%d", qui);
                prefsStore.executeSql(query, false, false);
            }
            // Suppression dans FCL
            query = String.format("DELETE FROM FCL WHERE FCLID=%d", qui);
            prefsStore.executeSql(query, false, false);
            prefsStore.closeDatabase();
            if (nbf > 0)
                appHelper.showShortToast(appHelper.getStringResource("FAM_clidel"));

            reloadItems();
        }

        if (clef == 2) {
            prefsStore.openDatabase();
            String query = String.format("SELECT COUNT(*) FROM AR WHERE FARID=%d", qui);
            nbf = prefsStore.queryInt(query, false, false);

            if (nbf > 0) {
                // Articles à rattacher à la famille N°1
                query = String.format("UPDATE AR SET FARID=1 WHERE FARID=%d", qui);
                prefsStore.executeSql(query, false, false);
            }
            // Suppression dans FAR
            query = String.format("DELETE FROM FAR WHERE FARID=%d", qui);
            prefsStore.executeSql(query, false, false);
            prefsStore.closeDatabase();
            if (nbf > 0)
                appHelper.showShortToast(appHelper.getStringResource("FAM_artdel"));
            reloadItems();
        }
    }


    /**
     * Only the low int of clef is used, as the action code from a section header row.
     */
    public void onActionSelected(long clef) {
       formatter.highInt(clef);
       int action = formatter.lowInt(clef);

    switch (action) {
        case 437: appHelper.logDebug("SQL","MAIN");clearFilters();break; // retour
        case 438: appHelper.logDebug("SQL","AJOUT"); adapter.clearEditFocus();  hideKeyboard();  addClientFamily(); break; // ajout client
        case 439:appHelper.logDebug("SQL","DEL"); hideKeyboard(); setClientFilter();break; // suppression client
        case 440: appHelper.logDebug("SQL","AJOUT"); adapter.clearEditFocus();  hideKeyboard();  addArticleFamily(); break; // ajout article
        case 441: appHelper.logDebug("SQL","DEL"); hideKeyboard(); setArticleFilter();break; // suppression article
            }
        }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initLayout();

        // buildItems reads both filter flags, which start false, so the first list shows both
        // sections with their add and delete actions.
        items = buildItems();
        adapter = new RowAdapter(this, items, isPhoneLayout());
        adapter.setScreen(147,0);
        adapter.setSubMode(3);
        adapter.setValueMode(3);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

     }
