/*
 * Abstract base activity with a shared screen layout: a recycler view plus a bottom grid of four
 * menu entries, and a routine that asks for contacts and storage permissions. onCreate applies
 * margins to both views, attaches a MenuAdapter to the grid, then calls initMenu. The adapter
 * reads the current menu code from the application object to highlight the active entry. Tapping
 * an icon or a label calls openMenuItem, which starts the matching screen, stores the new code and
 * closes this activity. Every permission request uses the code 6502, which is the only code
 * onRequestPermissionsResult handles.
 */
package com.quamelor.moteur;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.quamelor.R;
import com.quamelor.invoice.TVListeFac;

public abstract class MenuActivity extends BaseActivity {

    /**
     * Below Android 6.0 there are no runtime permissions, so it returns at once. When both
     * permissions are missing they go in one combined request; otherwise only the missing one is
     * requested.
     */
    public void requestAppPermissions()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        // Each flag is true when that permission is not yet granted, meaning it still has to be
        // requested.
        boolean avecContacts = ContextCompat.checkSelfPermission(appHelper.getContext(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED;
        boolean avecStorage = ContextCompat.checkSelfPermission(appHelper.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
        if (avecContacts && avecStorage)
        {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 6502);
        }
        else
        {
            // Here at most one flag is true, because the case where both are true was handled
            // above, so at most one dialog is requested.
            if (avecContacts) ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 6502);
            if (avecStorage) ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 6502);
        }
    }


    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);

        setContentView(R.layout.activity_rcv_princ);

        appHelper.logDebug("SQL", "onCREATE AbsActivityMenu");

        RecyclerView recycler = (RecyclerView) this.findViewById(R.id.rcl_view);
        positionneMargesLV(recycler);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        GridView g = (GridView) findViewById(R.id.gridview);
        positionneMargesLV(g);
        final MenuAdapter oMenuAdapter = new MenuAdapter(this);
        g.setAdapter(oMenuAdapter);

        // initMenu runs only after the grid has its adapter.
        initMenu();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // The logged value stays "niet" unless the first result is granted. For the combined
        // request that first entry is READ_CONTACTS. Request codes other than 6502 return before
        // anything is logged.
        String sTest = "niet";
        switch (requestCode) {
            case 6502: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    sTest = "ok";
                }
            }
            break;
            default:
                return;
        }
        appHelper.logDebug("PERMISSIONS", sTest);
    }

/**
 * Non-static inner adapter, so it can use the enclosing activity's application context, appHelper
 * and fade transitions. icons, labels and ids are parallel arrays indexed by grid position. For
 * example, position 0 gives df_ruler, the "MENU_devis" label and id 122.
 */
public class MenuAdapter extends BaseAdapter {
    /**
     * Application object that holds the current menu code, read both to highlight an entry and to
     * skip re-opening it.
     */
    private AppDelegate app =(AppDelegate) getApplicationContext();
    private LayoutInflater inflater;

    private Integer[] icons = { R.drawable.df_ruler, R.drawable.df_storage, R.drawable.df_gear, R.drawable.df_plane };
    private String[] labels = { appHelper.getStringResource("MENU_devis"),
                                appHelper.getStringResource("MENU_factures"),
                                appHelper.getStringResource("MENU_paramc"),
                                appHelper.getStringResource("MENU_plus") };
    /**
     * Must stay the same length as icons, because getCount uses icons.length while getView indexes
     * ids and labels by the same position.
     */
    private Integer[] ids = { 122, 123, 124, 125 };

    /**
     * Does nothing useful when the page index is 1 (it only plays an alert), when the id is
     * unknown, or when the id is already the current menu. Example: with current code 123, tapping
     * position 0 gives id 122, which opens TVListeFac with paramEcran 767 and sets the current
     * code to 122.
     */
    public void openMenuItem(int iID) {
        int code = app.getCurrentMenu();
        int iNewCode;
        Intent myIntent;

        if (appHelper.getPageIndex() == 1) { appHelper.playAlert(1062); return; }

        switch(iID) {
            case 122:
                if (code != 122) {
                    appHelper.playAlert(1060);
                    myIntent = new Intent(getApplicationContext(), TVListeFac.class);
                    myIntent.putExtra("paramEcran", 767);
                    iNewCode = iID;
                } else {
                    return;
                }
                break;
            case 123:
                if (code != 123) {
                    appHelper.playAlert(1060);
                    myIntent = new Intent(getApplicationContext(), TVListeFac.class);
                    myIntent.putExtra("paramEcran", 768);
                    iNewCode = iID;
                } else {
                    return;
                }
                break;
            case 124:
                if (code != 124) {
                    appHelper.playAlert(1060);
                    myIntent = new Intent(getApplicationContext(), TVnewMenu.class);
                    myIntent.putExtra("quelMenu", 139);
                    iNewCode = iID;
                } else {
                    return;
                }
                break;
            case 125:
                if (code != 125) {
                    appHelper.playAlert(1060);
                    myIntent = new Intent(getApplicationContext(), TVnewMenu.class);
                    myIntent.putExtra("quelMenu", 140);
                    iNewCode = iID;
                } else {
                    return;
                }
                break;
            default:
                    return;
        }

        // Every branch that reaches this point has assigned both myIntent and iNewCode, because
        // all other branches return. The code is stored before this activity finishes.
        startActivityWithFade(myIntent);
        app.setCurrentMenu(iNewCode);
        finishWithFade();
    }

    /**
     * The listener captures the position and maps it through ids when tapped, so icon and label
     * open the same entry.
     */
    private void bindIconClick(final ImageView imageView, final int position){
        imageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                openMenuItem(ids[position]);
            }
        });
    }

    private void bindLabelClick(final TextView textView, final int position){
        textView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                openMenuItem(ids[position]);
            }
        });
    }

    /**
     * Only the inflater comes from the context; the other fields are set by their initialisers
     * when the adapter is created.
     */
    public MenuAdapter(Context context){
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return icons.length;
    }

    /**
     * Items have no model object or stable id; each one is described only by its position in the
     * parallel arrays.
     */
    @Override
    public Object getItem(int arg0) {
        return null;
    }

    @Override
    public long getItemId(int arg0) {
        return 0;
    }

    /**
     * Reuses convertView through its ViewHolder tag, so every visual property and listener is set
     * again on each call. A recycled row may still show another position's text, tint or click
     * target.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if(convertView == null){
            convertView = inflater.inflate(R.layout.menu_bas, null);
            holder = new ViewHolder();
            holder.label = (TextView) convertView.findViewById(R.id.lib);
            holder.icon = (ImageView) convertView.findViewById(R.id.img);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }

        holder.icon.setAdjustViewBounds(true);
        holder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        holder.id = ids[position];
        bindIconClick(holder.icon, position);

        // The else branch clears the tint and resets the colour, so a recycled row never keeps the
        // highlight of the previously active entry.
        int code = app.getCurrentMenu();
        if (ids[position] == code) {
            holder.label.setTextColor(Color.parseColor("#007aff"));
            holder.icon.setColorFilter(Color.parseColor("#007aff"), PorterDuff.Mode.SRC_ATOP);
        } else {
            holder.label.setTextColor(Color.parseColor("#212121"));
            holder.icon.clearColorFilter();
        }

        // Only en, it, es (10sp) and de (9sp) change the label size; other languages keep the size
        // from the layout.
        String lang = appHelper.getStringResource("GENE_lang");
        if (("en".equals(lang)) || ("it".equals(lang)) || ("es".equals(lang))) { holder.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.0f); }
        if ("de".equals(lang)) { holder.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9.0f); }

        holder.label.setText(labels[position]);
        holder.icon.setImageResource(icons[position]);
        bindLabelClick(holder.label, position);

        return convertView;
    }

    /**
     * Holds a row's child views, looked up once when the row is inflated.
     */
    class ViewHolder{
        TextView label;
        ImageView icon;
        int id;
    }
}
}
