/*
 * Loads the page images of a rendered PDF from storage and shows one at a time in a
 * TouchImageView. onCreate reads the intent extras that pick a document or a report. pagePath and
 * pdfPath turn those extras into file paths, and a missing file makes the step that needs it do
 * nothing. page counts from 0, and the action button cycles it. Printing passes the PDF file to
 * PrintManager through PdfPrintAdapter. Email copies the file under its public name and sends it
 * with ACTION_SEND.
 */
package com.quamelor.moteur;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.quamelor.R;
import com.quamelor.touch.TouchImageView;

import java.io.File;

/**
 * Shows the page images of a document PDF (p_tdoc 100, p_clef = EFID) or of a report PDF (p_tdoc
 * 101, p_rep_ann / p_rep_per / p_rep_typ), as PdfCommandRenderer wrote them. The action button
 * goes to the next page, back to the first after the last. With showEmailPrint 1 the PDF can be
 * printed or sent by email. The result is always RESULT_OK.
 */
public class affPDF extends BaseActivity implements View.OnClickListener {
    private ImageButton backButton = null;
    private ImageButton actionButton = null;
    private ImageButton emailButton = null;
    private ImageButton printButton = null;
    private TouchImageView photoView = null;
    /**
     * These defaults hold when an extra is missing: a document with id 0 and no pages.
     */
    private int docType = 100;
    private int docId = 0;
    private int pageCount = 0;
    private int page = 0;
    private String repYear = "";
    private int repType = 0;
    private int repPeriod = 0;
    private String title = "";

    /**
     * Named as PdfCommandRenderer names them: type 88 by EFID, a report (type 89) by the year
     * read as a number, the period code and the report type.
     */
    private String pagePath(int i) {
        if (docType == 100) return storage.getDocImagePath(docId, i);
        return storage.getRapFile(String.format("%d", formatter.parseIntSafe(repYear)), repPeriod, repType, i);
    }

    /**
     * The PDF that command 104 saved: pdfdir/xDoc_EFID.pdf, or the report file TVDash builds.
     */
    private String pdfPath() {
        if (docType == 100) return storage.getPdfPath(docId);
        return new File(storage.getRapDir(), formatter.buildReportFileName(repYear, repPeriod, repType, false)).getAbsolutePath();
    }

    /**
     * The name the PDF is printed and sent under.
     */
    private String publicName() {
        // A document is printed under its stored file name. A report uses buildReportFileName with
        // the flag true, while the stored file was named with false.
        if (docType == 100) return new File(pdfPath()).getName();
        return formatter.buildReportFileName(repYear, repPeriod, repType, true);
    }

    private void showPage() {
        String path = pagePath(page);
        // If the page file is missing, the current image stays and no message is shown.
        if (!storage.fileExists(path)) return;
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        // decodeFile gives null for an unreadable file, and the image is left unchanged then too.
        if (bitmap != null) photoView.setImageBitmap(bitmap);
    }

    private void printPdf() {
        storage.playAlert(1063);
        String pdf = pdfPath();
        // If the PDF is missing, only the alert sound plays.
        if (!storage.fileExists(pdf)) return;
        String name = publicName();
        ((PrintManager) getSystemService(PRINT_SERVICE))
                .print(storage.getStringResource("MIM_imp"), new PdfPrintAdapter(new File(pdf), name), new PrintAttributes.Builder().build());
    }

    private void emailPdf() {
        storage.playAlert(1063);
        // copie du PDF sous son nom public dans le dossier partage
        String fileName = storage.importFile(pdfPath(), publicName());
        // An empty name means the copy was not made, so nothing is sent.
        if ("".equals(fileName)) return;

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        // From M, the file is shared as a FileProvider content URI with read permission granted.
        // The authority must match the provider declared for the app. Before M, a plain file URI
        // is used.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(storage.getContext(), "com.quamelor.fileprovider", new File(fileName)));
            emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + fileName));
        }
        // message/rfc822 limits the choice to mail apps.
        emailIntent.setType("message/rfc822");
        try {
            startActivityWithFade(emailIntent);
        } catch (android.content.ActivityNotFoundException ex) {
            // With no app able to take the intent, a toast replaces the send.
            storage.showShortToast(storage.getStringResource("CONN_envmail"));
        }
    }

    private void finishWithResult() {
        storage.playAlert(1057);
        // The result is always OK with an empty intent, whatever the user did here.
        setResult(Activity.RESULT_OK, new Intent());
        finishWithFade();
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) finishWithResult();
        // With pageCount 3, pages go 0, 1, 2, then back to 0. With one page or none, the button is
        // hidden and clicks are ignored.
        if (v == actionButton && pageCount > 1) {
            page = (page + 1) % pageCount;
            showPage();
        }
        if (v == printButton) printPdf();
        if (v == emailButton) emailPdf();
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);

        setContentView(R.layout.activity_affpdf);

        Intent myIntent = getIntent();
        title = myIntent.getStringExtra("titre");
        if (title == null) title = "";
        docType = myIntent.getIntExtra("p_tdoc", 100);
        docId = myIntent.getIntExtra("p_clef", 0);
        // A missing page count gives 0. The action button is then hidden, and showPage still tries
        // page 0.
        pageCount = myIntent.getIntExtra("p_nbp", 0);
        // getStringExtra returns null for a missing extra, so it is replaced by the empty string
        // used in report names.
        repYear = myIntent.getStringExtra("p_rep_ann");
        if (repYear == null) repYear = "";
        repType = myIntent.getIntExtra("p_rep_typ", 0);
        repPeriod = myIntent.getIntExtra("p_rep_per", 0);
        boolean showEmailPrint = myIntent.getIntExtra("showEmailPrint", 0) == 1;

        backButton = (ImageButton) findViewById(R.id.backbutton);
        backButton.setOnClickListener(this);
        actionButton = (ImageButton) findViewById(R.id.actionbutton);
        actionButton.setOnClickListener(this);
        actionButton.setVisibility(pageCount > 1 ? View.VISIBLE : View.INVISIBLE);
        emailButton = (ImageButton) findViewById(R.id.emailbutton);
        emailButton.setOnClickListener(this);
        // Email and print are removed from the layout with GONE. The action button is only made
        // INVISIBLE, so it keeps its place.
        emailButton.setVisibility(showEmailPrint ? View.VISIBLE : View.GONE);
        printButton = (ImageButton) findViewById(R.id.printbutton);
        printButton.setOnClickListener(this);
        printButton.setVisibility(showEmailPrint ? View.VISIBLE : View.GONE);
        photoView = (TouchImageView) findViewById(R.id.photo_view);

        View titleBar = findViewById(R.id.titleHaut);
        TextView t = (TextView) titleBar.findViewById(R.id.id_lib);
        t.setText(title);
        titleBar.findViewById(R.id.progressBar).setVisibility(View.GONE);
        titleBar.findViewById(R.id.id_icon).setVisibility(View.INVISIBLE);
        titleBar.findViewById(R.id.id_flash).setVisibility(View.INVISIBLE);

        // The view fits the first page once it has a size.
        showPage();
    }
}
