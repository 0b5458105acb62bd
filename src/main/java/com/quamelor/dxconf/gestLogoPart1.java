/*
 * Lets the user pick a logo from the device gallery, checks it, stores it as the app's logo file,
 * and offers to delete it or go on to placing it. The open button sends a pick request with code
 * 102. onActivityResult turns the returned content URI into a file path and hands it to
 * ImageSaveTask, which decodes, checks and writes the image off the main thread, then shows its
 * message and rebuilds the list. buildItems sets both the list rows and the visibility of the
 * delete and position buttons from whether the logo file exists, so those buttons must be bound
 * before it first runs.
 */
package com.quamelor.dxconf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageButton;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quamelor.R;
import com.quamelor.moteur.BaseActivity;
import com.quamelor.moteur.ReportItem;
import com.quamelor.moteur.RowAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class gestLogoPart1 extends BaseActivity implements View.OnClickListener {

    /**
     * Created in onCreate around the same list object held in items; reloadItems refills that list
     * in place and then notifies this adapter.
     */
    private RowAdapter adapter = null;
    private ArrayList<ReportItem> items = null;
    /**
     * Camera photo path, set when the activity object is constructed, before onCreate runs. It is
     * sent as the EXTRA_OUTPUT target of the pick request and deleted along with the logo;
     * ImageSaveTask and buildItems each use their own variable of the same name.
     */
    private String photoPath = appHelper.getCameraPhotoPath();

    public ImageButton backButton = null;
    public ImageButton deleteButton = null;
    public ImageButton openButton = null;
    public ImageButton positButton = null;

    /**
     * Checks and stores one picked image on a background thread. The outcome travels only through
     * message, which doInBackground fills and onPostExecute shows on the UI thread. A new task is
     * created for each pick, so message starts empty every time.
     */
    private class ImageSaveTask extends AsyncTask<Void, Void, Void> {
        private String photoPath = "";
        private String message = "";

        /*
         * when the task is created, we pass the path of the picked image.
         */
        public ImageSaveTask(String path) {
            this.photoPath = path;
        }

        /**
         * Writes the bitmap to the logo path as a JPEG of quality 90. checkAndSave passes the
         * decoded width and height, so the stored logo keeps the picked image's size and is only
         * re-encoded. If opening the file, scaling or compressing throws, it prints the stack
         * trace and returns false.
         */
        private boolean saveScaled(Bitmap bitmap, int iWidth, int iHeight) {
            String imFileName = "";
            try {
                imFileName = appHelper.getLogoPath();
                FileOutputStream out = new FileOutputStream(imFileName);
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, iWidth,
                        iHeight, false);
                scaled.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.close();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        /**
         * Decodes the file and applies three limits before saving: at most 600 by 350 pixels, at
         * least 15 pixels on each side, and at most 99 KB on disk. A file that does not decode
         * gets the photo-problem message. Returns whether the logo file was written; on every path
         * message ends up holding the text to show.
         */
        private boolean checkAndSave(String photoPath) {

            Bitmap bm = BitmapFactory.decodeFile(photoPath);
            if (bm == null) {
                message = appHelper.getStringResource("ANDR_photprob");
                return false;
            }
            int iWidth = bm.getWidth();
            int iHeight = bm.getHeight();
            // Compressed size on disk, not the decoded bitmap's size; the limit below is 99 * 1024
            // = 101376 bytes.
            int iSize = (int) (new File(photoPath).length());

            boolean bHuge = (iWidth > 600) || (iHeight > 350);
            boolean smallX = (iWidth < 15);
            boolean smallY = (iHeight < 15);
            boolean smallW = smallX || smallY;
            boolean bBig = iSize > (99 * 1024);

            // Only the first failing check is reported, in the order too large, too heavy, too
            // small. A 700x10 image gets the too-large message even though it is also too thin.
            if (bHuge || smallW || bBig) {
                if (bHuge) {
                    appHelper.logDebug("IMG", "trop grossse");
                    // Example: an 800x400 picture fails here, and the message is formatted with
                    // 800, 400, 600 and 350.
                    message = String.format(
                            appHelper.getStringResource("LOGO_grosse"),
                            iWidth, iHeight, 600, 350);
                    return false;
                }
                if (bBig) {
                    appHelper.logDebug("IMG", "trop obese");
                    // Sizes are shown in whole kilobytes by integer division, so 150000 bytes is
                    // reported as 146.
                    message = String.format(
                            appHelper.getStringResource("LOGO_obese"),
                            iSize / 1024, 99);
                    return false;
                }
                if (smallW) {
                    appHelper.logDebug("IMG", "trop petite");
                    message = String.format(
                            appHelper.getStringResource("LOGO_petite"),
                            iWidth, iHeight, 15, 15);
                    return false;
                }
            } else {
                // Example: a 400x200 picture of 50000 bytes passes all checks and reports 400, 200
                // and 48 KB.
                message = String.format(
                        appHelper.getStringResource("LOGO_good"), iWidth,
                        iHeight, iSize / 1024);
            }

            // Only reached through the else branch, because every failing flag returns above. A
            // failed write replaces the success message.
            boolean saved = saveScaled(bm, iWidth, iHeight);
            if (!saved) message = appHelper.getStringResource("GRAPH_albniet");
            return saved;
        }

        // called once, when the thread begins. checks and saves the image
        @Override
        protected Void doInBackground(Void... voids) {

            appHelper.logDebug("PHOTOENREG", photoPath);
            // The boolean result is dropped; onPostExecute relies on message alone.
            checkAndSave(photoPath);

            return null;
        }

        // once the doInBackground function completes, this is automatically
        // called on the main UI thread.
        @Override
        protected void onPostExecute(Void vVoid) {
            super.onPostExecute(vVoid);

            if (message.length() > 0)
                appHelper.showShortToast(message);
            // Runs even when the check failed, so the list always reflects whatever logo file is
            // on disk. After a successful write this also reveals the delete and position buttons.
            reloadItems();

        }

        // once the tasks is created, this is called on the main UI thread
        // this function sets up the thread which will be run in the background.
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

    }

    /**
     * Builds four rows: a heading with the choice text, a row coded 1999, the logo row and another
     * 1999 row. The logo row's label is the logo file path when that file exists and empty
     * otherwise. The delete and position buttons are made visible only when the file exists, so
     * this method needs those buttons already bound.
     */
    private ArrayList<ReportItem> buildItems() {
        String label = "";
        String data = "";
        String photoPath = "";

        ArrayList<ReportItem> results = new ArrayList<ReportItem>();
        results.add(new ReportItem(appHelper.getStringResource("LOGO_choix"),
                data, 0, 1998, 0, 0, 0, "", 0));

        deleteButton.setVisibility(View.INVISIBLE);
        positButton.setVisibility(View.INVISIBLE);

        photoPath = appHelper.getLogoPath();
        label = "";
        if (appHelper.fileExists(photoPath)) {
            label = photoPath;
            deleteButton.setVisibility(View.VISIBLE);
            positButton.setVisibility(View.VISIBLE);
        }
        results.add(new ReportItem("", 1999));
        results.add(new ReportItem(label, data, 0, 2010, 0, 1, 0));
        results.add(new ReportItem("", 1999));

        return results;
    }

    /**
     * Must not run before onCreate has created items and adapter. The list is cleared and refilled
     * rather than replaced, because the adapter was built around this same object.
     */
    private void reloadItems() {
        appHelper.logDebug("ARG", "recharge totale");
        items.clear();
        items.addAll(buildItems());
        adapter.notifyDataSetChanged();
    }

    private void initState() {

    }

    /**
     * Only request code 102 is handled, the code used by the open button in onClick; any other
     * code leaves just the log line.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String photoPath = "";
        String message = "";
        super.onActivityResult(requestCode, resultCode, data);

        appHelper.logDebug("PHOTO", "retour ACTI");

        if (requestCode == 102) {
            if (resultCode == RESULT_OK) {

                // The picked image comes back as a content URI. Its file path is read from the
                // media store's DATA column so that BitmapFactory can decode the file from disk.
                Uri sourceUri = data.getData();
                appHelper.logDebug("RETOUR", sourceUri.toString());

                String[] projection = {MediaStore.Images.Media.DATA};
                // Any exception while querying or reading the cursor ends the method with a log
                // line and no toast.
                try {
                    Cursor cursor = getContentResolver().query(sourceUri, projection, null, null, null);
                    cursor.moveToFirst();

                    int columnIndex = cursor.getColumnIndex(projection[0]);
                    photoPath = cursor.getString(columnIndex);

                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                } catch (Exception e) {
                    appHelper.logDebug("RETOUR", e.getMessage());
                    return;
                }

                // A null column value gets the same photo-problem toast as a missing file.
                if (photoPath == null) {
                    message = appHelper.getStringResource("ANDR_photprob");
                    appHelper.showShortToast(message);
                    return;
                }

                // Decoding and writing happen in ImageSaveTask so the UI thread is not held up;
                // the task's onPostExecute shows the outcome.
                if (appHelper.fileExists(photoPath)) {

                    // on charge cette photo en asynchrone
                    new ImageSaveTask(photoPath).execute();

                } else {

                    appHelper.logDebug("PHOTO", "non trouvée");
                    message = appHelper.getStringResource("ANDR_photprob");

                    appHelper.showShortToast(message);

                }

            } else if (resultCode == RESULT_CANCELED) {
                // image selection cancelled, advise user
                message = appHelper.getStringResource("ANDR_photniet");
                appHelper.showShortToast(message);
            } else {
                // image selection failed, advise user
                appHelper.logDebug("PHOTO", "autre pb");
                message = appHelper.getStringResource("ANDR_photprob");
                appHelper.showShortToast(message);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The four checks are separate ifs, but a view can be only one of the buttons, so at most
        // one branch runs per click.
        if (v == backButton) {
            setResult(RESULT_OK, new Intent());
            finishWithFade();
        }
        // Result code 1 instead of the back button's RESULT_OK lets the calling screen tell this
        // choice apart from going back.
        if (v == positButton) {
            setResult(1, new Intent());
            finishWithFade();
        }
        // Resets the row with clid 3004 and pani1 2300 to pant "0" and a zero size. gestLogoPart2
        // keeps the saved logo width and height in that row, and a decoded logo never has width 0,
        // so the old placement is not reused. The camera photo file and the logo file are then
        // deleted, and the reload hides the delete and position buttons again.
        if (v == deleteButton) {

            String sql = String.format(
                    "UPDATE PAN SET pant=\"%s\",pani2=%d, pani3=%d WHERE clid=%d AND pani1=%d",
                    "0", 0, 0, 3004, 2300);
            prefsStore.executeSql(sql, true, true);
            appHelper.logDebug("PHOTO", "del");
            appHelper.deleteFile(photoPath); // on
            // supprime la photo
            appHelper.deleteFile(appHelper.getLogoPath());
            reloadItems();
        }
        // Opens the gallery picker with request code 102. On API 23 and later the camera photo
        // path is passed as a FileProvider content URI under the app's authority; on older
        // versions it is passed as a plain file URI.
        if (v == openButton) {
            appHelper.logDebug("PHOTO", "album");

            Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            Uri photoURI;
            if (android.os.Build.VERSION.SDK_INT >= 23) {
                photoURI = FileProvider.getUriForFile(appHelper.getContext(),
                        "com.quamelor.fileprovider", new File(photoPath));
                appHelper.logDebug("PHOTO", "NEW METHOD");
            } else {
                photoURI = Uri.fromFile(new File(photoPath));
                appHelper.logDebug("PHOTO", "OLD METHOD");
            }

            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

            startActivityForResult(intent, 102);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The buttons are looked up before buildItems runs, because buildItems changes the
        // visibility of two of them.
        setContentView(R.layout.activity_logo_part1);

        backButton = (ImageButton) findViewById(R.id.backbutton);
        backButton.setOnClickListener(this);
        setButtonIcon(backButton, R.drawable.icon_back);

        deleteButton = (ImageButton) findViewById(R.id.delbutton);
        deleteButton.setOnClickListener(this);
        setButtonIcon(deleteButton, R.drawable.icon_del);

        openButton = (ImageButton) findViewById(R.id.openbutton);
        openButton.setOnClickListener(this);
        setButtonIcon(openButton, R.drawable.icon_dossier);

        positButton = (ImageButton) findViewById(R.id.positbutton);
        positButton.setOnClickListener(this);
        setButtonIcon(positButton, R.drawable.icon_logoposit);

        // set background
        setBackground();
        initState();

        // items is created here and handed to the adapter; reloadItems later refills this same
        // list.
        items = buildItems();
        adapter = new RowAdapter(this, items, isPhoneLayout());
        adapter.setScreen(149, 0); // ecran logo part 1
        adapter.setSubMode(0);
        adapter.setValueMode(1);

        // gestion des sous listes
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
        // use a linear layout manager
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Set margins auto
        positionneMargesLV(recyclerView);

        recyclerView.setAdapter(adapter);

    }

}
