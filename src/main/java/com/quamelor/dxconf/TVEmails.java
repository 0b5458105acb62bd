/*
 * Edits the email templates for one of three modes, stored as text settings in PA. Row 6010 picks
 * the mode. buildItems reads the subject and body for that mode, plus CC and BCC for modes 0 and 1
 * only. saveField writes an edited row back to the PAID that the same mode and row pair maps to.
 * onSettingChanged changes mode and rebuilds the list.
 */
package com.quamelor.dxconf;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quamelor.R;
import com.quamelor.moteur.RecyclerActivity;
import com.quamelor.moteur.ReportItem;
import com.quamelor.moteur.RowAdapter;

import java.util.ArrayList;

public class TVEmails extends RecyclerActivity {

    private RowAdapter adapter = null;
    private ArrayList<ReportItem> items = null;
    /**
     * Selects the PAID block: 0 uses 4000–4003, 1 uses 4010–4013, and 2 uses 4020–4021. buildItems
     * and saveField both read it, so their mappings must stay in step.
     */
    private int mode=1;

    private void reloadItems() {
        appHelper.logDebug("ARG", "recharge totale" );
        items.clear();
        items.addAll(buildItems());

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
        // Posting defers notifyDataSetChanged to the view's message queue, so it runs after the
        // current callback has returned.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
        adapter.notifyDataSetChanged();
            }});

     }

    private ArrayList<ReportItem> buildItems() {
        ArrayList<ReportItem> list = new ArrayList<>();
        prefsStore.openDatabase();

        list.add(new ReportItem(appHelper.getStringResource("MAILS_tit"),1998));
        list.add(new ReportItem("",1999));
        String cci="";
        // Four labels joined by "@#@", two of them blank; the mode value is the selected index.
        String modeLabels= appHelper.getStringResource("EM_dev")+"@#@"+appHelper.getStringResource("EM_fac")+"@#@ @#@ @#@";
        list.add(new ReportItem( modeLabels, "", 0, 2020, 6010, 0,mode)); // mode
        int num=0;
                switch (mode) {
                    case 0 :num=4000; break;
                    case 1 : num=4010; break;
                    case 2 : num=4020; break;
                }
        String subject="";

                String query = String.format("SELECT PAT FROM PA WHERE PAID = %d",num);
                subject = prefsStore.queryString(query, false, false);

            list.add(new ReportItem( subject, appHelper.getStringResource("EM_suj"), 0,2000,6011,0,0)); // Sujet
        switch (mode) {
            case 0 :num=4001; break;
            case 1 : num=4011; break;
            case 2 : num=4021; break;
        }
        String mail=""; String mailc="";

                query = String.format("SELECT PAT FROM PA WHERE PAID = %d",num);
                mail = prefsStore.queryString(query, false, false);

            list.add(new ReportItem( mail, appHelper.getStringResource("EM_txt"), 0,2000,6012,0,0)); // Texte
        // Mode 2 has no copy rows, so rows 6013 and 6014 appear only for modes 0 and 1.
        if (mode==0 || mode==1) {
            switch (mode) {
                case 0 : num=4002; break;
                case 1 : num=4012; break;
            }

                query = String.format("SELECT PAT FROM PA WHERE PAID = %d",num);
                mailc = prefsStore.queryString(query, false, false);

            list.add(new ReportItem( mailc, appHelper.getStringResource("EM_cc"), 0, 2000, 6013, 0, 0)); // Copie
        }
        if (mode==0 || mode==1) {
            switch (mode) {
                case 0 : num=4003; break;
                case 1 : num=4013; break;
            }

                query = String.format("SELECT PAT FROM PA WHERE PAID = %d",num);
                cci = prefsStore.queryString(query, false, false);

            list.add(new ReportItem( cci, appHelper.getStringResource("EM_cci"), 0, 2000, 6014, 0, 0)); // Copie cachée
        }

        list.add(new ReportItem("",1999));
        prefsStore.closeDatabase();
        return list;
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
    * The high int of itemKey is the row id. For example, with mode 1 row 6012 maps to PAID 4011,
    * and the text updates both the adapter row and PAT.
    */
   public void saveField(long itemKey, String text) {

        int rowId= formatter.highInt(itemKey);
        formatter.lowInt(itemKey);
        int num=0;

       if (rowId ==6011) {
           switch (mode) {
               case 0 : num = 4000; break;
               case 1 : num = 4010; break;
               case 2 : num = 4020; break;
           }
       }

       if (rowId==6012) {
           switch  (mode) {
               case 0 : num=4001; break;
               case 1 : num=4011; break;
               case 2 : num=4021; break;
           }
       }

       if (rowId==6013) {
           if (mode==0) num=4002; else if (mode ==1 ) num=4012;
       }

       if( rowId==6014) {
           if (mode==0 ) num=4003; else if  (mode ==1) num=4013;
       }

       // num stays 0 for any row or mode pair with no mapping, such as 6013 in mode 2, and then
       // nothing is written.
       if (num>0) {

           // Écrire le nouveau texte dans la liste dans le couple entetemail
           adapter.setTextById(rowId, text);

           // Écrire le nouveau texte dans la table de préférences
           formatter.identity(text);
           prefsStore.updateSettingText(num, text);
       }
    }

    public void onItemClick(View v, int position) {
        ReportItem item = adapter.getItem(position);
        int clef = item.getCategory();
        int qui = item.getQuantity();
        hideKeyboard();

    }

    public void onSettingChanged(long itemKey,int value) {

        int rowId = formatter.highInt(itemKey);
        formatter.lowInt(itemKey);

        if (rowId == 6010) {
            // Edit focus is cleared before mode changes, since saveField maps rows through the
            // current mode.
            adapter.clearEditFocus();
            mode=value;
                reloadItems();}
            }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getIntent();
        initLayout();

        items = buildItems();
        adapter = new RowAdapter(this, items, isPhoneLayout());
        adapter.setScreen(145,0);
        adapter.setSubMode(3);
        adapter.setValueMode(1);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

 }
