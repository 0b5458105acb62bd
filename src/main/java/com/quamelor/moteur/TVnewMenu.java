/*
 * Activity that shows one of two list menus, settings or the extra-features menu, chosen by an
 * intent extra and rendered through RowAdapter in a RecyclerView. Each row carries one or two
 * action codes that openMenuItem maps to other screens, dialogs, outgoing emails or a CSV import.
 * Results from those flows come back through onActivityResult, which finishes the CSV import,
 * reacts to skin changes and passes billing results on. The importRunning flag and the saved skin
 * values are shared between openMenuItem and onActivityResult across the launched activities.
 */
package com.quamelor.moteur;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quamelor.R;
import com.quamelor.dxconf.CsvImporter;
import com.quamelor.dxconf.TVDivers;
import com.quamelor.dxconf.TVEmails;
import com.quamelor.dxconf.TVFamilles;
import com.quamelor.dxconf.TVListeArt;
import com.quamelor.dxconf.TVListeCli;
import com.quamelor.dxconf.TVModExport;
import com.quamelor.dxconf.TVPrmDocs;
import com.quamelor.dxconf.TVPrmEnt;
import com.quamelor.dxconf.TVSupData;
import com.quamelor.dxplus.TVDash;
import com.quamelor.dxplus.TVFacRetard;
import com.quamelor.dxplus.ZipArchiver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class TVnewMenu extends MenuActivity {
    private RowAdapter adapter = null;
    /**
     * Row list built by menuItemsFor for menuId; reloadMenuItems refills this same list instead of
     * replacing it.
     */
    private ArrayList<ReportItem> menuItems = null;
    private int menuId = 0;

    private int savedSkin = 0;
    private int savedSkinColor = 0;

    /**
     * Set when a CSV import starts so that a second tap on the import row does nothing; each
     * ending of the import flow (cancel, error, empty MIME type, non-OK result or a finished
     * import) clears it.
     */
    private boolean importRunning = false;

    private void initDefaults() {
    }

    // ------------------------- INIT & EVENTS -------------------------------


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Récupère le paramètre pour savoir quel menu afficher
        menuId = this.getIntent().getIntExtra("quelMenu", 139);

        initDefaults();

        // Without the extra the id defaults to 139, so the settings menu is shown; 140 selects the
        // other menu.
        menuItems = menuItemsFor(menuId);
        adapter = new RowAdapter(this, menuItems, isPhoneLayout());
        adapter.setScreen(menuId, 0);
        adapter.setSubMode(0);
        adapter.setValueMode(1);

        RecyclerView rView = findViewById(R.id.rcl_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        rView.setLayoutManager(layoutManager);

        rView.setAdapter(adapter);

        // Diagnostic only: free system memory is logged in MiB and does not change what the menu
        // shows.
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        // Dividing by 1048576 (1024 × 1024) turns bytes into MiB, e.g. 2147483648 bytes gives
        // 2048.
        long mem = mi.availMem / 1048576L;

        appHelper.logDebug("MEM", String.format("mémoire dispo : %d", (int) mem));


        requestAppPermissions();

    }


    // ------------------------ MENU MACHINE --------------------------------


    private void reloadMenuItems() {
        appHelper.logDebug("ARG", "recharge totale");
        // The list is emptied and refilled in place, then notifyDataSetChanged makes the
        // RecyclerView rebind every row, so labels that depend on debug mode, price or skin colour
        // are rebuilt.
        menuItems.clear();
        ArrayList<ReportItem> adds = menuItemsFor(menuId);
        menuItems.addAll(adds);
        adapter.notifyDataSetChanged();
    }

    /**
     * Only 139 and 140 are known; any other id leaves the result null.
     */
    private ArrayList<ReportItem> menuItemsFor(int id) {

        ArrayList<ReportItem> result = null;
        switch (id) {
            case 139:
                result = buildSettingsMenu();
                break;

            case 140:
                result = buildPlusMenu();
                break;
        }
        return result;
    }

    // ================ les elements de menu =========================
    private ArrayList<ReportItem> buildSettingsMenu() {

        // The action codes in these rows are the values openMenuItem switches on; a row with two
        // labels carries one code per label, e.g. the client and article pair maps to 2302 and
        // 2303.
        ArrayList<ReportItem> items = new ArrayList<ReportItem>();

        // Header row for the menu title, always first.
        items.add(new ReportItem(appHelper.getStringResource("MENU_paraml"), "", 0, 1998,
                0, 0, 0, "", 0));

        // Extra blank row added only on the phone layout.
        if (isPhoneLayout()) {
            items.add(new ReportItem("", "", 0, 1999, 0, 0, 20,
                    "", 0));
        }

        items.add(new ReportItem(appHelper.getStringResource("CONF_prment"), "", 2, 2018,
                2301, 0, 0));

        items.add(new ReportItem(appHelper.getStringResource("CONF_cli"),
                appHelper.getStringResource("CONF_art"), 2, 2019,
                2302, 2303, 0));

        items.add(new ReportItem(appHelper.getStringResource("CONF_fam"), "", 2, 2018,
                2307, 0, 0));

        items.add(
                new ReportItem(appHelper.getStringResource("CONF_docu"),
                        appHelper.getStringResource("CONF_email"), 2, 2019,
                        2304, 2305, 0));

        items.add(new ReportItem(appHelper.getStringResource("CONF_div"), "", 2, 2018,
                2306, 0, 0));

        items.add(new ReportItem(appHelper.getStringResource("PLUS_imp"),
                appHelper.getStringResource("PLUS_aide"), 2, 2019,
                2309, 2308, 0));

        // Outside debug mode the row label is empty, but the row is still added with code 2310,
        // which openMenuItem then answers with a coming-soon toast.
        String sap = (appHelper.isDebugMode()) ? appHelper.getStringResource("CONF_supp") : "";
        items.add(new ReportItem(sap, "", 2, 2018, 2310, 0, 0));

        // The version shown in this row is fixed in code, not read from the package.
        items.add(new ReportItem(String.format("dux-facti v%s", "1.95"), 2016));
        items.add(new ReportItem("", 1999));

        return items;
    }

    /**
     * Built the same way as the settings menu, with 24xx action codes; the first label of the
     * second row changes with debug mode and the store price.
     */
    private ArrayList<ReportItem> buildPlusMenu() {

        ArrayList<ReportItem> items = new ArrayList<ReportItem>();

        items.add(new ReportItem(appHelper.getStringResource("PLUS_tit"), "", 0, 1998,
                0, 0, 0, "", 0));

        if (isPhoneLayout()) {
            items.add(new ReportItem("", "", 0, 1999, 0, 0, 20,
                    "", 0));
        }

        String amount = appHelper.getPriceText();
        // A non-empty price is wrapped in parentheses, e.g. 4.99 becomes (4.99); an empty price
        // stays empty.
        if (amount.length() > 0) amount = "(" + amount + ")";

        // Outside debug mode the label offers the upgrade with the price inserted into VP_affmenu;
        // in debug mode it shows the already-active text.
        String pro = (!appHelper.isDebugMode()) ?
                String.format(appHelper.getStringResource("VP_affmenu"), amount)
                : appHelper.getStringResource("VP_dejaact");

        items.add(new ReportItem(appHelper.getStringResource("PLUS_news"), "", 2, 2018,
                2410, 0, 0));

        items.add(new ReportItem(pro, appHelper.getStringResource("PLUS_cont"), 2, 2019,
                2407, 2402, 0));

        items.add(new ReportItem(appHelper.getStringResource("PLUS_dash"), "", 2, 2018,
                2403, 0, 0));

        items.add(
                new ReportItem(appHelper.getStringResource("PLUS_retard"), appHelper.getStringResource("PLUS_io"),
                        2, 2019, 2405, 2404, 0));

        items.add(new ReportItem(appHelper.getStringResource("SVG_tit"), "", 2, 2018,
                2408, 0, 0));

        // Blank pair with codes 0, which openMenuItem's default case ignores.
        items.add(new ReportItem("", "", 2, 2019, 0, 0, 0));

        items.add(new ReportItem(appHelper.getStringResource("PLUS_giga"), "", 2, 2018,
                2406, 0, 0));

        items.add(new ReportItem(String.format("dux-facti v%s", "1.95"), 2016));
        items.add(new ReportItem("", 1999));

        return items;
    }

    // --------------------------- DIALOGUES -------------------------------
    private void showBackupDialog() {
        // Only the OK button is offered; it builds and sends the backup, and dismissing the dialog
        // sends nothing.
        String msg = appHelper.getStringResource("SVG_msg");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setPositiveButton(appHelper.getStringResource("GEN_ok"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int arg) {
                sendBackupEmail();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        styleDialog(dialog, false);
    }

    private void sendSupportEmail() {
        // Opens an email composer addressed to support, with an empty body and device details as
        // the subject.
        Intent sendIntent = new Intent(Intent.ACTION_SEND);

        // email a qui envoyer
        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@company.example"});
        // donnees a envoyer
        sendIntent.putExtra(Intent.EXTRA_TEXT, "");

        String about = getDeviceInfo();
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, about);

        // The message/rfc822 type limits the choice of handlers to email apps.
        sendIntent.setType("message/rfc822");

        // Without an app that handles the intent a short toast is shown instead of a crash.
        try {
            startActivityWithFade(sendIntent);
        } catch (android.content.ActivityNotFoundException ex) {
            appHelper.showShortToast(appHelper.getStringResource("CONN_envmail"));
        }
    }

    private void sendBackupEmail() {
        // Builds the backup archive first; a return of 0 from createBackup is treated as success,
        // anything else only shows the database problem toast.
        ZipArchiver backup = new ZipArchiver();

        if (backup.createBackup() == 0) {
            Date today = Calendar.getInstance().getTime();
            String about = appHelper.formatDateShort(today);

            // The body text combines the short date of today with the device name through the
            // SVG_bla format.
            about = String.format(appHelper.getStringResource("SVG_bla"), about, formatter.deviceName());

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            // email a qui envoyer
            sendIntent.putExtra(Intent.EXTRA_EMAIL, "");
            // donnees a envoyer
            sendIntent.putExtra(Intent.EXTRA_TEXT, about);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, appHelper.getStringResource("SVG_tit"));

            if (Build.VERSION.SDK_INT >= 23) {
                appHelper.logDebug("MAY", "NEW STYLE");
                Uri contentUri = FileProvider.getUriForFile(appHelper.getContext(),
                        "com.quamelor.fileprovider", new File(appHelper.getDf6Path()));
                sendIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            } else {
                appHelper.logDebug("MAY", "OLD STYLE");
                // fichier a attacher
                sendIntent.putExtra(Intent.EXTRA_STREAM,
                        Uri.parse("file://" + appHelper.getDf6Path()));
            }

            sendIntent.setType("message/rfc822");

            try {
                startActivityWithFade(sendIntent);
            } catch (android.content.ActivityNotFoundException ex) {
                appHelper.showShortToast(appHelper.getStringResource("CONN_envmail"));
            }
        } else {
            appHelper.showShortToast(appHelper.getStringResource("EXP_pb_bdd"));
        }
    }


    /**
     * Fenetre pour activer l'import CSV
     */
    private void pickCsvFile() {
        // Starts a document picker for one openable file; the result returns to onActivityResult
        // with request code 154.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");

        String[] mimetypes = {"text/comma-separated-values", "text/csv", "*/csv"};
        if (Build.VERSION.SDK_INT >= 19) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
        }

        startActivityForResult(Intent.createChooser(intent,
                appHelper.getStringResource("IMP_selectCSV")), 154);
    }

    private void openSupportScreen() {
        // Request code 144 is not acted on in onActivityResult here.
        startActivityForResultWithFade(new Intent(this, TVSupData.class), 144);
    }

    private void showDeleteDataDialog() {
        //on va regarder qu'il y a bien des données qui vont etre supprimées
        String strSQL;
        // The database is opened around the three counts and closed right after, before any dialog
        // is shown.
        databaseManager.openDatabase();

        strSQL = String.format("SELECT COUNT(*) from EF WHERE EFARC=0 AND EFTOP>0 AND EFTYP=3");
        // Counts EF rows with EFARC 0, EFTOP above 0 and EFTYP 3; the next query counts the same
        // rows for every other EFTYP.
        int quoteCount = dbManager.queryInt(strSQL, true, true);

        strSQL = String.format("SELECT COUNT(*) from EF WHERE EFARC=0 AND EFTOP>0 AND EFTYP<>3");
        int invoiceCount = dbManager.queryInt(strSQL, true, true);

        strSQL = String.format("SELECT COUNT(*) from RE");
        // Counts every RE row with no filter.
        int paymentCount = dbManager.queryInt(strSQL, true, true);

        databaseManager.closeDatabase();

        boolean choixOK;
        // Any single non-zero count is enough, e.g. 0 + 0 + 3 payments still offers the deletion
        // screen.
        choixOK = ((quoteCount + invoiceCount + paymentCount) > 0);

        // With data, OK opens the deletion screen and Cancel does nothing; without data only an
        // information message is shown.
        if (choixOK) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(appHelper.getStringResource("SUPPDA_attention"));
            builder.setPositiveButton(appHelper.getStringResource("GEN_ok"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int arg) {
                    openSupportScreen();
                }
            });
            builder.setNegativeButton(appHelper.getStringResource("GEN_cancel"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int arg) {
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
            styleDialog(dialog, false);

        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(appHelper.getStringResource("SUPPDA_rien"));
            builder.setPositiveButton(appHelper.getStringResource("GEN_ok"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int arg) {
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
            styleDialog(dialog, false);
        }
    }

    private void showImportChoiceDialog() {

        // 1. Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(appHelper.getStringResource("IMP_questCSV"));
        // Not cancelable, so the dialog closes only through a button, and each button's path ends
        // by clearing importRunning.
        builder.setCancelable(false)
                .setNeutralButton(appHelper.getStringResource("IMP_questART"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The type passed to importCsv follows the button pressed: 11 for
                                // the IMP_questART button here, 12 for the IMP_questCLI button
                                // below.
                                importCsv(11);
                            }
                        })
                .setNegativeButton(appHelper.getStringResource("GEN_cancel"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                appHelper.showShortToast(appHelper.getStringResource("IMP_niet"));
                                importRunning = false;

                                dialog.cancel();
                            }
                        })
                .setPositiveButton(appHelper.getStringResource("IMP_questCLI"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                importRunning = true;
                                importCsv(12);
                            }
                        });

        // 3. Get the AlertDialog from create()
        AlertDialog dialog = builder.create();
        dialog.show();
        styleDialog(dialog, false);
    }

    public void openPlusMenu() {
        // Passes 140, the same id that selects the extra-features menu in menuItemsFor.
        startPurchase(this, 140);
    }

    public void showProDialog() {
        // Upgrade prompt: the negative button does nothing and the positive one starts the
        // purchase through openPlusMenu.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(appHelper.getStringResource("VP_blapro"));
        builder.setNegativeButton(appHelper.getStringResource("VP_bof"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int arg) {

            }
        });

        builder.setPositiveButton(appHelper.getStringResource("VP_go"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int arg) {
                openPlusMenu();

            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
        styleDialog(dialog, false);
    }

    // ------------------------- MENU EVENTS ---------------------

    public void openMenuItem(long itemId) {
        // Only the low int of itemId selects the action; the alert sound plays on every tap,
        // including taps on rows that do nothing.
        formatter.highInt(itemId);
        int value = formatter.lowInt(itemId);
        appHelper.playAlert(1057);
        Intent nextScreen = null;

        // Cases that only set nextScreen break out and are started at the end with a fade; cases
        // that need a result, a dialog or a toast start or show it themselves and return.
        switch (value) {
            case 2301:
                nextScreen = new Intent(this, TVPrmEnt.class);
                break;
            case 2302:
                nextScreen = new Intent(this, TVListeCli.class);
                nextScreen.putExtra("typEcran", 101);
                break;
            case 2303:
                nextScreen = new Intent(this, TVListeArt.class);
                nextScreen.putExtra("typEcran", 103);
                break;
            case 2304:
                nextScreen = new Intent(this, TVPrmDocs.class);
                break;
            case 2305:
                nextScreen = new Intent(this, TVEmails.class);
                break;
            case 2306:
                // Background skin and skin colour are saved so the 141 result can tell what changed in
                // TVDivers.
                savedSkin = settings.getBackgroundSkin();
                savedSkinColor = settings.getSkinColor();
                nextScreen = new Intent(this, TVDivers.class);
                startActivityForResultWithFade(nextScreen, 141);
                return;
            case 2307:
                nextScreen = new Intent(this, TVFamilles.class);
                break;

            // Codes 2401 and 2409 only show a coming-soon toast.
            case 2401:
            case 2409:
                appHelper.showShortToast(appHelper.getStringResource("MEN_soon"));
                return;

            // Any code not listed, including 0 from blank rows, does nothing.
            default:
                return;

            // Dashboard and overdue screens are started for results 146 and 148, which
            // onActivityResult does not act on.
            case 2403:
                nextScreen = new Intent(this, TVDash.class);
                startActivityForResultWithFade(nextScreen, 146);
                return;

            case 2405:
                nextScreen = new Intent(this, TVFacRetard.class);
                startActivityForResultWithFade(nextScreen, 148);
                return;

            case 2406:
                // The link text comes from a string resource and opens through ACTION_VIEW with a
                // plain startActivity, so there is no fade and no check for a handler.
                Uri uri = Uri.parse(appHelper.getStringResource("PLUS_lienapps"));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                return;

            case 2310:
                // Deleting data is offered only in debug mode; otherwise the row answers with the
                // coming-soon toast.
                if (appHelper.isDebugMode()) {
                    showDeleteDataDialog();
                    return;
                }
                appHelper.showShortToast(appHelper.getStringResource("MEN_soon"));
                return;

            case 2407:
                // Once debug mode is on the upgrade row does nothing.
                if (!appHelper.isDebugMode()) {
                    showProDialog();
                }
                return;

            case 2410:
                // Both help rows open Welcome with request 142 and differ only in the two extras,
                // false with 212 here and true with 200 below.
                nextScreen = new Intent(this, Welcome.class);
                nextScreen.putExtra("aTiroirs", false);
                nextScreen.putExtra("aTrouver", 212);
                startActivityForResultWithFade(nextScreen, 142);
                return;
            case 2308:
                nextScreen = new Intent(this, Welcome.class);
                nextScreen.putExtra("aTiroirs", true);
                nextScreen.putExtra("aTrouver", 200);
                startActivityForResultWithFade(nextScreen, 142);
                return;

            case 2402:
                sendSupportEmail();
                return;

            case 2309:
                // Guard against a second picker while an import is in progress; the flag is
                // cleared in onActivityResult or at the end of importCsv.
                if (importRunning == false) {
                    importRunning = true;
                    pickCsvFile();
                }
                return;
            case 2408:
                // The backup dialog appears only when checkStoragePermission returns true.
                if (checkStoragePermission())
                    showBackupDialog();
                return;

            case 2404:
                nextScreen = new Intent(this, TVModExport.class);
                break;
        }

        // Reached only by the cases that break out of the switch, each of which has set
        // nextScreen.
        if (nextScreen != null) {
            startActivityWithFade(nextScreen);
        }

    }

    public void importCsv(int type) {
        // Always reads the fixed file that onActivityResult copied the picked document into, so it
        // must run after that copy.
        String filename = new File(appHelper.getZipDir(), "fic_import.csv").toString();
        CsvImporter csvImporter = new CsvImporter();
        int retour = csvImporter.importFile(filename, type);
        // The result line is the importer's return code turned into a label by
        // formatter.importErrorLabel, shown under the IMP_tt title.
        String msg = String.format("%s\n%s",
                appHelper.getStringResource("IMP_tt"), formatter.importErrorLabel(retour));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setPositiveButton(appHelper.getStringResource("GEN_ok"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int arg) {

            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        styleDialog(dialog, false);
        // Cleared as soon as the dialog is shown, not when it is dismissed, so a new import can
        // start while the message is still open.
        importRunning = false;
    }

    public void showProDeclined() {
        appHelper.showShortToast(appHelper.getStringResource("VP_nietpro"));
    }

    public void onProPurchased() {
        // Switches debug mode on, which changes several labels in both menus; reloadMenuItems then
        // rebuilds the rows so the new labels appear.
        appHelper.setDebugMode(true);
        formatter.refreshEntries();
        appHelper.showShortToast(appHelper.getStringResource("VP_okpro"));
        reloadMenuItems();
    }

    // -------------------------- RESULT MANAGER -------------------------------

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Only request codes 154, 141 and 152 are acted on below; other results are only logged.
        appHelper.logDebug("MEM", String.format("j'ai un retour : %d", requestCode));

        // choix du fichier CSV à importer
        if (requestCode == 154) {
            // A cancelled picker clears importRunning in the else branch so the import row works
            // again.
            if (resultCode == RESULT_OK) {
                try {
                    Uri item = resultData.getData();
                    String mime = getContentResolver().getType(item);
                    appHelper.logDebug("CSV", mime);
                    // Without a MIME type the import stops quietly and clears the flag.
                    if (mime != null) {
                        Uri returnUri = resultData.getData();
                        // The cursor is read only to log the display name; the copy below uses the
                        // URI itself.
                        Cursor returnCursor = getContentResolver().query(returnUri, null, null, null, null);
                        int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
                        returnCursor.moveToFirst();
                        String name = returnCursor.getString(nameIndex);
                        returnCursor.close();
                        appHelper.logDebug("CSV1", name);

                        //uri est le uri du fichier choisi
                        File csvFile = new File(appHelper.getZipDir(), "fic_import.csv");
                        String fileName = csvFile.toString();
                        // Any previous import file is deleted before the new content is copied
                        // over it, then the user is asked which kind of data the file holds.
                        appHelper.deleteFile(fileName);
                        copyUriToFile(new File(fileName), item, this);
                        showImportChoiceDialog();
                    } else {
                        importRunning = false;
                    }
                } catch (Exception ex) {
                    // Any failure while reading the result or copying shows the IMP_niet toast and
                    // clears the flag.
                    ex.printStackTrace();
                    appHelper.showShortToast(appHelper.getStringResource("IMP_niet"));
                    importRunning = false;
                }
            } else {
                importRunning = false;
            }
        }

        // retour des préférences divers
        if (requestCode == 141) {
            if (resultCode == RESULT_OK) {
                // The values are compared with the snapshots taken before TVDivers was opened;
                // only a RESULT_OK return is checked.
                int newSkin = settings.getBackgroundSkin();
                // The background is redrawn only when the skin changed, and the menu reloaded only
                // when the skin colour changed.
                if (newSkin != savedSkin) {
                    setBackground();
                }

                int newSkinColor = settings.getSkinColor();
                if (newSkinColor != savedSkinColor) {
                    reloadMenuItems();
                }
            }
        }

        // resultat IAB
        if (requestCode == 152) {
            // When BillingHelper does not handle the result, it goes to the superclass; a handled
            // result is only logged.
            if (!BillingHelper.handleActivityResult(requestCode, resultCode, resultData)) {
                // not handled, so handle it ourselves (here's where you'd
                // perform any handling of activity results not related to in-app
                // billing...
                appHelper.logDebug("INAPP", "vasy gere mon gars");
                super.onActivityResult(requestCode, resultCode, resultData);
            } else {

                appHelper.logDebug("INAPP", "onActivityResult handled by IABUtil.");
            }
        }
    }

    /**
     * Copies the document behind a content URI into a local file through the content resolver.
     */
    private void copyUriToFile(File destinationFile, Uri uri, Context context) throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = context.getContentResolver().openInputStream(uri);
            outputStream = new FileOutputStream(destinationFile);
            // Data moves in 1024-byte chunks; read returns -1 at the end of the stream, which ends
            // the loop.
            byte[] buffer = new byte[1024];
            int bytesRead;

            while ((bytesRead = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, bytesRead);
            }
        } catch (Exception ex) {
            // Errors while opening or copying are printed here and not rethrown; both streams are
            // closed in finally.
            ex.printStackTrace();
        } finally {
            inputStream.close();
            outputStream.close();
        }
    }

}
