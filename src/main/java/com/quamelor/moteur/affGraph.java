/*
 * Shows one image file, chosen by the intent extra "lequel" and titled with "titre", in a zoomable
 * TouchImageView. On creation, rotatePhoto decodes the file from appHelper.getImageByType, rotates
 * it 90 degrees anticlockwise and displays it. The action button inserts the file as stored on
 * disk, not the rotated bitmap, into the system image gallery and shows a toast with the outcome.
 * The back button and system back both set RESULT_OK with an empty intent and close.
 */
package com.quamelor.moteur;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quamelor.R;
import com.quamelor.touch.TouchImageView;

public class affGraph extends BaseActivity implements View.OnTouchListener, View.OnClickListener {
    private ImageButton backButton = null;
    private ImageButton actionButton = null;
    private TouchImageView photoView = null;
    private int index = 0;
    private String title = "";

    /**
     * Reports every touch it receives as consumed.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return true;
    }

    /**
     * bOk is false when the file is missing, when insertImage returns null, or when it throws; the
     * toast text is chosen from that flag.
     */
    private void saveImage() {
        appHelper.playAlert(1057);
        String s = appHelper.getImageByType(index);
        boolean bOk;

        if (appHelper.fileExists(s)) try {
            bOk = MediaStore.Images.Media.insertImage(getContentResolver(), s, title, title) != null;
            appHelper.logDebug("JPG", s);
        } catch (Exception e) {bOk = false;} else bOk = false;
        appHelper.showShortToast(appHelper.getStringResource(bOk ? "GRAPH_albok" : "GRAPH_albniet"));
    }

    private void finishWithResult(){
        appHelper.playAlert(1057);
        setResult(Activity.RESULT_OK, new Intent());
        finishWithFade();
    }

    /**
     * Returns without changing the view if the file is missing. If creating the rotated bitmap
     * fails, it logs and leaves the view as it was.
     */
    private void rotatePhoto() {
        String mCurrentPhotoPath = appHelper.getImageByType(index);
        if (!appHelper.fileExists(mCurrentPhotoPath)) return;

        Bitmap bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath);
        Matrix matrix = new Matrix();
        matrix.postRotate(-90);
        Bitmap rotatedBitmap = null;
        try {
            rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (Exception e) {rotatedBitmap = null;}
        if (rotatedBitmap == null) {
            appHelper.logDebug("SQL", String.format("pb ret"));
            return;
        }
        photoView.setImageBitmap(rotatedBitmap);

        // The source bitmap is recycled only after the rotated copy has been handed to the view.
        bitmap.recycle();
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) finishWithResult();
        if (v == actionButton) saveImage();
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);

        setContentView(R.layout.activity_show_affgraph);

        this.backButton = (ImageButton) this.findViewById(R.id.backbutton);
        this.backButton.setOnClickListener(this);
        this.actionButton = (ImageButton) this.findViewById(R.id.actionbutton);
        this.actionButton.setOnClickListener(this);

        setButtonIcon(this.backButton, R.drawable.icon_back);
        photoView = (TouchImageView) this.findViewById(R.id.photo_view);

        final Intent myIntent = getIntent();
        index = myIntent.getIntExtra("lequel", 0);
        title = myIntent.getStringExtra("titre");

        View titleBar = this.findViewById(R.id.titleHaut);
        TextView t = (TextView) titleBar.findViewById(R.id.id_lib);
        // Longer titles get smaller text and the last matching threshold wins. For example, 16
        // characters passes >12 (32) and >15 (27), so it shows at 27sp. Titles of 12 characters or
        // fewer keep the layout's size.
        int iTaille = 0;
        if (title.length() > 12) iTaille = 32;
        if (title.length() > 15) iTaille = 27;
        if (title.length() > 18) iTaille = 21;
        if (title.length() > 20) iTaille = 19;
        if (iTaille > 0) t.setTextSize(TypedValue.COMPLEX_UNIT_SP, iTaille);
        t.setText(title);

        // The shared title bar's progress bar and both icons are hidden on this screen.
        ProgressBar progressBar = (ProgressBar) titleBar.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        View ic = titleBar.findViewById(R.id.id_icon);
        ic.setVisibility(View.INVISIBLE);
        ic = titleBar.findViewById(R.id.id_flash);
        ic.setVisibility(View.INVISIBLE);

        setButtonIcon(this.backButton, R.drawable.icon_back);
        setButtonIcon(this.actionButton, R.drawable.icon_phot);

        // Runs last, once photoView and index are both set.
        rotatePhoto();
    }
}
