/*
 * Shows help pages in a WebView, using a page number taken from the intent extra "aTrouver"
 * (default 200). findHelpText picks one of four XML help resources from the "WELC_hlp" string and
 * returns the text stored under that page number. loadPage wraps that text in HTML that links a
 * stylesheet from the assets. handleUri intercepts link taps: one link opens an external address,
 * and any other link maps a file name to a page number and reloads in place. When opened with
 * "aTiroirs", the back button first returns to page 200 before closing.
 */
package com.quamelor.moteur;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import org.xmlpull.v1.XmlPullParser;

import com.quamelor.R;

public class Welcome extends BaseActivity implements View.OnClickListener {
    private ImageButton backButton = null;
    private ImageButton contButton = null;
    /**
     * 200 is the top help page. 100 makes onCreate show the continue button instead of back.
     */
    private int page = 200;
    private boolean fromDrawers = false;
    private WebView webView = null;

    private void goBack() {
        appHelper.playAlert(1057);
        finishWithFade();
    }

    private void loadPage() {
        String value = String.format("<html><head><title></title></head><body>%s%s</body></html>",
                String.format("<link href=\"style_ipad.css\" rel=\"stylesheet\" type=\"text/css\">"),
                findHelpText(page)
        );

        webView.loadDataWithBaseURL("file:///android_asset/", value, "text/html","utf-8",null);
    }

    /**
     * page is reset to 200 first, so a link matching no known name loads page 200. Each substring
     * test overwrites page, and no listed name contains another, so at most one test matches. For
     * example, ".../devis.html" gives 202. Returning true in every case stops the WebView from
     * navigating by itself.
     */
    private boolean handleUri(Uri uri){
        appHelper.logDebug("SQL", "Uri =" + uri);
        String sUri = uri.toString();
        page = 200;
        String sTest = "goduxfacti.html";
        if (sUri.indexOf(sTest) != -1) {
            // On this branch page is already 200 while the shown text stays the same, so a later
            // back tap closes the activity. If no app can open the link, the exception is caught
            // silently.
            try {
                String sLien = appHelper.getStringResource("PLUS_liendux");
                Uri webpage = Uri.parse(sLien);
                Intent myIntent = new Intent(Intent.ACTION_VIEW, webpage);
                startActivity(myIntent);
            } catch(Exception e) {}
        } else {
            sTest = "importcsv.html"; if (sUri.indexOf(sTest) != -1) page = 218;
            sTest = "signature.html"; if (sUri.indexOf(sTest) != -1) page = 216;
            sTest = "remise.html"; if (sUri.indexOf(sTest) != -1) page = 215;
            sTest = "gesdoc.html"; if (sUri.indexOf(sTest) != -1) page = 214;
            sTest = "import.html"; if (sUri.indexOf(sTest) != -1) page = 213;
            sTest = "histo.html"; if (sUri.indexOf(sTest) != -1) page = 212;
            sTest = "sign.html"; if (sUri.indexOf(sTest) != -1) page = 211;
            sTest = "install.html"; if (sUri.indexOf(sTest) != -1) page = 201;
            sTest = "devis.html"; if (sUri.indexOf(sTest) != -1) page = 202;
            sTest = "factures.html"; if (sUri.indexOf(sTest) != -1) page = 203;
            sTest = "encaiss.html"; if (sUri.indexOf(sTest) != -1) page = 204;
            sTest = "acompte.html"; if (sUri.indexOf(sTest) != -1) page = 205;
            sTest = "spec.html"; if (sUri.indexOf(sTest) != -1) page = 210;
            sTest = "dash.html"; if (sUri.indexOf(sTest) != -1) page = 206;
            sTest = "email.html"; if (sUri.indexOf(sTest) != -1) page = 207;
            sTest = "style.html"; if (sUri.indexOf(sTest) != -1) page = 208;
            sTest = "export.html"; if (sUri.indexOf(sTest) != -1) page = 209;
            sTest = "catpres.html"; if (sUri.indexOf(sTest) != -1) page = 217;
            loadPage();
        }
        return true;
    }

    /**
     * Any "WELC_hlp" value other than the four known ones falls back to the French resource.
     */
    private String findHelpText(int id) {
        String retour = "";
        String oQuelXml = appHelper.getStringResource("WELC_hlp");

        final String oXmlPourAnglais = "hlp-en";
        int fichierXml = R.xml.hlp_fr;    // valeur par defaut = français
        if (oQuelXml.equals("hlp-fr")) fichierXml = R.xml.hlp_fr;
        if (oQuelXml.equals(oXmlPourAnglais)) fichierXml = R.xml.hlp_en;
        if (oQuelXml.equals("hlp-de")) fichierXml = R.xml.hlp_de;
        if (oQuelXml.equals("hlp-es")) fichierXml = R.xml.hlp_es;

        XmlResourceParser xpp = getResources().getXml(fichierXml);
        try {
            xpp.next();
            int eventType = xpp.getEventType();

            // Walks the pull events to the first <view> tag whose integer attribute idv equals id;
            // a missing idv reads as 0.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    if (xpp.getName().equalsIgnoreCase("view")) {
                        int item_id = xpp.getAttributeIntValue(null, "idv", 0);
                        if (item_id == id) {
                            // Steps two events past the matching tag and returns the text found
                            // there, so the XML must place the help text at that position. With no
                            // match or any parse error the result is "", and the parser is closed
                            // in finally either way.
                            xpp.next();
                            xpp.next();
                            retour = xpp.getText();
                            return retour;
                        }
                    }
                }
                eventType = xpp.next();
            }
        } catch (Exception e) {
        } finally {
            xpp.close();
        }
        return retour;
    }

    /**
     * Always closes, unlike the on-screen back button, which may first return to page 200.
     */
    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    public void onClick(View v) {
        // On a sub-page opened from the drawers, back returns to page 200; from page 200 or
        // otherwise it closes.
        if (v == backButton) {
            if ((fromDrawers) && (page != 200)) {
                page = 200;
                loadPage();
            } else {
                goBack();
            }
        }
        if (v == contButton) goBack();
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);

        setContentView(R.layout.activity_wv_back);

        final Intent myIntent = getIntent();
        fromDrawers = myIntent.getBooleanExtra("aTiroirs", false);
        page = myIntent.getIntExtra("aTrouver", 200);

        this.backButton = (ImageButton) this.findViewById(R.id.backbutton);
        this.backButton.setOnClickListener(this);
        this.contButton = (ImageButton) this.findViewById(R.id.contbutton);
        this.contButton.setOnClickListener(this);

        // Both buttons are hidden first, then exactly one is shown: continue for page 100, back
        // for every other page.
        this.backButton.setVisibility(View.INVISIBLE);
        this.contButton.setVisibility(View.INVISIBLE);
        setButtonIcon(this.backButton, R.drawable.icon_back);
        setButtonIcon(this.contButton, R.drawable.icon_cont);

        ImageButton oFleche = (page == 100) ? contButton : backButton;
        oFleche.setVisibility(View.VISIBLE);

        webView = this.findViewById(R.id.webview);
        positionneMargesLV(webView);
        // Two overrides route the API 24+ request form and the older string form through the same
        // handleUri.
        webView.setWebViewClient(new WebViewClient() {
            @TargetApi(24)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                return handleUri(uri);
            }
            // For older android api levels <24
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                return handleUri(uri);
            }
        });

        // A transparent background lets the layout behind show through; rendering uses a software
        // layer.
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        loadPage();
    }

}
