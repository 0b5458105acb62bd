/*
 * Maps small integer codes to localized labels through storage.getStringResource, and converts
 * amounts between display strings and integers held in hundredths or thousandths. It also computes
 * due dates with Joda-Time, derives theme colours from the skin colour in AppSettings, loads
 * stored parameters into AppSettings and FileStorage, and deletes stored PDF files. Most label
 * methods share one pattern: a switch fills a result that starts as "", so an unmatched code
 * returns "" rather than failing. loadSettings writes the currency, skin colour and tax regime
 * that formatCurrency, formatQuantity, themeColor, randomColor and validateFields read later.
 * Every method goes through the single object returned by getInstance.
 */
package com.quamelor.moteur;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.quamelor.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Random;

/**
 * Methodes utilitaires : libelles, formats, dates et couleurs
 */
public class ReportFormatter {

    /**
     * Set by the first getInstance call; only getInstance assigns it, and later calls return the
     * same object.
     */
    private static ReportFormatter instance  = null;

    /**
     * Captured once when the singleton is built, so every method shares the FileStorage and
     * AppSettings singletons. Label methods read resources through storage, while the currency,
     * colour and validation code reads settings.
     */
    FileStorage storage = FileStorage.getInstance();
    AppSettings settings  = AppSettings.getInstance();

    /**
     * Private so that getInstance is the only way to obtain an instance.
     */
    private ReportFormatter() {}

    /**
     * Lazy creation: the null check runs on each call and the constructor runs only while the
     * field is still null.
     */
    public static ReportFormatter getInstance() {
        if (ReportFormatter.instance == null) {
            ReportFormatter.instance = new ReportFormatter();
        }
        return ReportFormatter.instance;
    }

    /**
     * Codes 1 and 2 map to resource keys; any other code falls through the switch and returns the
     * initial "". The same fallback applies to the label methods below unless a method says
     * otherwise.
     */
    public String docChoiceLabel(int code) {
        String result = "";
        switch (code) {
            case 1:
                result = storage.getStringResource("DOCS_choixtaux");
                break;
            case 2:
                result = storage.getStringResource("DOCS_choixcode");
                break;
        }
        return result;
    }

    /**
     * Two-entry lookup like docChoiceLabel: codes 1 and 2 give resource text, anything else "".
     */
    public String affiliationLabel(int code) {
        String result = "";
        switch (code) {
            case 1:
                result = storage.getStringResource("AFF_mtht");
                break;
            case 2:
                result = storage.getStringResource("AFF_mtttc");
                break;
        }
        return result;
    }

    /**
     * Seven sort choices, codes 1 to 7; 0, negative or larger codes give "".
     */
    public String sortLabel(int code) {
        String result = "";
        switch (code) {
            case 1:
                result = storage.getStringResource("TRI_datc_c");
                break;
            case 2:
                result = storage.getStringResource("TRI_datd_c");
                break;
            case 3:
                result = storage.getStringResource("TRI_c_datc");
                break;
            case 4:
                result = storage.getStringResource("TRI_c_datd");
                break;
            case 5:
                result = storage.getStringResource("TRI_cat_datc");
                break;
            case 6:
                result = storage.getStringResource("TRI_cat_datd");
                break;
            case 7:
                result = storage.getStringResource("TRI_cat_c");
                break;
        }
        return result;
    }

    /**
     * Codes 1 to 21 use the same numbering as currencyCode and currencySymbol, so the full form
     * can add both. For example, code 3 with full set gives the CUR_eur text followed by " ( EUR /
     * € )".
     */
    public String currencyLabel(int code, boolean full) {
        String result = "";
        switch (code) {
            case 1:
                if (full) {
                    result = String.format("%s ( %s / %s )", storage.getStringResource("CUR_arg"), this.currencyCode(code), this.currencySymbol(code));
                } else {
                    result = storage.getStringResource("CUR_arg");
                }
                break;
            case 2:
                if (full) {
                    result = String.format("%s ( %s / %s )", storage.getStringResource("CUR_aus"), this.currencyCode(code), this.currencySymbol(code));
                } else {
                    result = storage.getStringResource("CUR_aus");
                }
                break;
            case 3:
                if (full) {
                    result = String.format("%s ( %s / %s )", storage.getStringResource("CUR_eur"), this.currencyCode(code), this.currencySymbol(code));
                } else {
                    result = storage.getStringResource("CUR_eur");
                }
                break;
            case 4:
                if (full) {
                    result = String.format("%s ( %s / %s )", storage.getStringResource("CUR_bre"), this.currencyCode(code), this.currencySymbol(code));
                } else {
                    result = storage.getStringResource("CUR_bre");
                }
                break;
            case 5:
                if (full) {
                    result = String.format("%s ( %s / %s )", storage.getStringResource("CUR_can"), this.currencyCode(code), this.currencySymbol(code));
                } else {
                    result = storage.getStringResource("CUR_can");
                }
                break;
            case 6:
                if (full) {
                    result = String.format("%s ( %s / %s )", storage.getStringResource("CUR_chi"), this.currencyCode(code), this.currencySymbol(code));
                } else {
                    result = storage.getStringResource("CUR_chi");
                }
                break;
            case 7:
                if (full) {
                    result = String.format("%s ( %s / %s )", storage.getStringResource("CUR_col"), this.currencyCode(code), this.currencySymbol(code));
                } else {
                    result = storage.getStringResource("CUR_col");
                }
                break;
            case 8:
                if (full) {
                    result = String.format("%s ( %s / %s )", storage.getStringResource("CUR_dan"), this.currencyCode(code), this.currencySymbol(code));
                } else {
                    result = storage.getStringResource("CUR_dan");
                }
                break;
            case 9:
                if (full) {
                    result = String.format("%s ( %s / %s )", storage.getStringResource("CUR_gua"), this.currencyCode(code), this.currencySymbol(code));
                } else {
                    result = storage.getStringResource("CUR_gua");
                }
                break;
            case 10:
                if (full) {
                    result = String.format("%s ( %s / %s )", storage.getStringResource("CUR_isl"), this.currencyCode(code), this.currencySymbol(code));
                } else {
                    result = storage.getStringResource("CUR_isl");
                }
                break;
            case 11:
                if (full) {
                    result = String.format("%s ( %s / %s )", storage.getStringResource("CUR_mex"), this.currencyCode(code), this.currencySymbol(code));
                } else {
                    result = storage.getStringResource("CUR_mex");
                }
                break;
            case 12:
                if (full) {
                    result = String.format("%s ( %s / %s )", storage.getStringResource("CUR_neo"), this.currencyCode(code), this.currencySymbol(code));
                } else {
                    result = storage.getStringResource("CUR_neo");
                }
                break;
            case 13:
                if (full) {
                    result = String.format("%s ( %s / %s )", storage.getStringResource("CUR_nor"), this.currencyCode(code), this.currencySymbol(code));
                } else {
                    result = storage.getStringResource("CUR_nor");
                }
                break;
            case 14:
                if (full) {
                    result = String.format("%s ( %s / %s )", storage.getStringResource("CUR_per"), this.currencyCode(code), this.currencySymbol(code));
                } else {
                    result = storage.getStringResource("CUR_per");
                }
                break;
            case 15:
                if (full) {
                    result = String.format("%s ( %s / %s )", storage.getStringResource("CUR_pol"), this.currencyCode(code), this.currencySymbol(code));
                } else {
                    result = storage.getStringResource("CUR_pol");
                }
                break;
            case 16:
                if (full) {
                    result = String.format("%s ( %s / %s )", storage.getStringResource("CUR_rou"), this.currencyCode(code), this.currencySymbol(code));
                } else {
                    result = storage.getStringResource("CUR_rou");
                }
                break;
            case 17:
                if (full) {
                    result = String.format("%s ( %s / %s )", storage.getStringResource("CUR_afs"), this.currencyCode(code), this.currencySymbol(code));
                } else {
                    result = storage.getStringResource("CUR_afs");
                }
                break;
            case 18:
                if (full) {
                    result = String.format("%s ( %s / %s )", storage.getStringResource("CUR_sue"), this.currencyCode(code), this.currencySymbol(code));
                } else {
                    result = storage.getStringResource("CUR_sue");
                }
                break;
            case 19:
                if (full) {
                    result = String.format("%s ( %s / %s )", storage.getStringResource("CUR_sui"), this.currencyCode(code), this.currencySymbol(code));
                } else {
                    result = storage.getStringResource("CUR_sui");
                }
                break;
            case 20:
                if (full) {
                    result = String.format("%s ( %s / %s )", storage.getStringResource("CUR_uk"), this.currencyCode(code), this.currencySymbol(code));
                } else {
                    result = storage.getStringResource("CUR_uk");
                }
                break;
            case 21:
                if (full) {
                    result = String.format("%s ( %s / %s )", storage.getStringResource("CUR_us"), this.currencyCode(code), this.currencySymbol(code));
                } else {
                    result = storage.getStringResource("CUR_us");
                }
                break;
            // Code 22 has no entry in currencyCode or currencySymbol, so it ignores full and
            // returns only its resource text. loadSettings treats the same id 22 as a free-text
            // currency.
            case 22:
                result = storage.getStringResource("CUR_aut");
                break;
        }
        return result;
    }

    /**
     * Labels for the two ways loadSettings can show the currency: code 1 there selects
     * currencySymbol and other codes select currencyCode.
     */
    public String currencyFieldLabel(int code) {
        String result = "";
        switch (code) {
            case 1:
                result = storage.getStringResource("CUR_symb");
                break;
            case 2:
                result = storage.getStringResource("CUR_code");
                break;
        }
        return result;
    }

    /**
     * Two-position label lookup; codes other than 1 and 2 give "".
     */
    public String currencyPositionLabel(int code) {
        String result = "";
        switch (code) {
            case 1:
                result = storage.getStringResource("CUR_bef");
                break;
            case 2:
                result = storage.getStringResource("CUR_aft");
                break;
        }
        return result;
    }

    /**
     * Fixed three-letter codes for ids 1 to 21, matching the order of currencyLabel. Id 22 and any
     * unknown id give "", so the full label and loadSettings never get a code for the free-text
     * currency.
     */
    public String currencyCode(int code) {
        String result = "";
        switch (code) {
            case 1:
                result = "ARS";
                break;
            case 2:
                result = "AUD";
                break;
            case 3:
                result = "EUR";
                break;
            case 4:
                result = "BRL";
                break;
            case 5:
                result = "CAD";
                break;
            case 6:
                result = "CLP";
                break;
            case 7:
                result = "COP";
                break;
            case 8:
                result = "DKK";
                break;
            case 9:
                result = "GTQ";
                break;
            case 10:
                result = "ISK";
                break;
            case 11:
                result = "MXN";
                break;
            case 12:
                result = "NZD";
                break;
            case 13:
                result = "NOK";
                break;
            case 14:
                result = "PEN";
                break;
            case 15:
                result = "PLN";
                break;
            case 16:
                result = "LEU";
                break;
            case 17:
                result = "ZAR";
                break;
            case 18:
                result = "SEK";
                break;
            case 19:
                result = "CHF";
                break;
            case 20:
                result = "GBP";
                break;
            case 21:
                result = "USD";
                break;
        }
        return result;
    }


    /**
     * Symbols for the same ids as currencyCode. Several ids share "$" or "kr", so a symbol alone
     * cannot identify the currency, and only currencyCode keeps them apart. The escapes are the
     * euro sign for 3 and the pound sign for 20.
     */
    public String currencySymbol(int code) {
        String result = "";
        switch (code) {
            case 1:
                result = "$";
                break;
            case 2:
                result = "$";
                break;
            case 3:
                result = "\u20ac";
                break;
            case 4:
                result = "R$";
                break;
            case 5:
                result = "$";
                break;
            case 6:
                result = "$";
                break;
            case 7:
                result = "$";
                break;
            case 8:
                result = "kr";
                break;
            case 9:
                result = "Q";
                break;
            case 10:
                result = "kr";
                break;
            case 11:
                result = "$";
                break;
            case 12:
                result = "$";
                break;
            case 13:
                result = "kr";
                break;
            case 14:
                result = "S/.";
                break;
            case 15:
                result = "zl";
                break;
            case 16:
                result = "leu";
                break;
            case 17:
                result = "R";
                break;
            case 18:
                result = "kr";
                break;
            case 19:
                result = "Fr";
                break;
            case 20:
                result = "\u00a3";
                break;
            case 21:
                result = "$";
                break;
        }
        return result;
    }

    /**
     * Two-choice lookup, codes 1 and 2.
     */
    public String paymentTaxLabel(int code) {
        String result = "";
        switch (code) {
            case 1:
                result = storage.getStringResource("PRMENT_taxuniq");
                break;
            case 2:
                result = storage.getStringResource("PRMENT_taxcum");
                break;
        }
        return result;
    }

    /**
     * The two signature choices of TVPrmDocs (code 259): DOCS_sign1, DOCS_sign2. Other codes give "".
     */
    public String signatureLabel(int code) {
        // String.format builds the key from the code, so only the two guarded codes ever reach
        // getStringResource.
        return (code == 1 || code == 2) ? storage.getStringResource(String.format("DOCS_sign%d", code)) : "";
    }

    /**
     * Four-choice lookup, codes 1 to 4; code 1 uses a separate key from the three numbered ones.
     */
    public String taxRateLabel(int code) {
        String result = "";
        switch (code) {
            case 1:
                result = storage.getStringResource("PRMENT_taxno");
                break;
            case 2:
                result = storage.getStringResource("PRMENT_tax1");
                break;
            case 3:
                result = storage.getStringResource("PRMENT_tax2");
                break;
            case 4:
                result = storage.getStringResource("PRMENT_tax3");
                break;
        }
        return result;
    }

    /**
     * The codes here are the same ones that addPaymentDelay turns into a date: 1 adds no days, 2
     * to 6 add a fixed number of days, and 7 to 9 go through computeDueDate.
     */
    public String paymentDelayLabel(int code) {
        String result = "";
        switch (code) {
            case 1:
                result = storage.getStringResource("ECH_comptant");
                break;
            case 2:
                result = storage.getStringResource("ECH_7jn");
                break;
            case 3:
                result = storage.getStringResource("ECH_15jn");
                break;
            case 4:
                result = storage.getStringResource("ECH_30jn");
                break;
            case 5:
                result = storage.getStringResource("ECH_45jn");
                break;
            case 6:
                result = storage.getStringResource("ECH_60jn");
                break;
            case 7:
                result = storage.getStringResource("ECH_30fdm");
                break;
            case 8:
                result = storage.getStringResource("ECH_60fdm");
                break;
            case 9:
                result = storage.getStringResource("ECH_45fdm");
                break;
        }
        return result;
    }

    /**
     * Adds a fixed number of days for codes 2 to 6 (7, 15, 30, 45 or 60). Code 1 and any unknown
     * code keep days at 0 and return a Date for the same instant as base. For example, a base on
     * the 10th with code 3 yields the 25th of that month at the same time of day.
     */
    public Date addPaymentDelay(Date base, int code) {
        Date result;
        int days = 0;
        switch (code) {
            case 2:
                days = 7;
                break;
            case 3:
                days = 15;
                break;
            case 4:
                days = 30;
                break;
            case 5:
                days = 45;
                break;
            case 6:
                days = 60;
                break;
        }
        // Month-end codes bypass the day count entirely; days stays 0 for them and is not used.
        if ((code == 7) || (code == 8) || (code == 9)) {
            result = computeDueDate(base, code);
        } else {
            // Joda DateTime in the default zone: plusDays keeps the local time of day across
            // daylight-saving changes, where adding a fixed number of milliseconds would not.
            org.joda.time.DateTime hd = new org.joda.time.DateTime(base);
            // Debug traces of the input, the shifted value and the returned Date; they do not
            // affect the result.
            storage.logDebug("DATE", String.format("dom %s", hd.toString()));
            org.joda.time.DateTime endDate = hd.plusDays(days);
            storage.logDebug("DATE", String.format("exp %s", endDate.toString()));
            result = endDate.toDate();
            storage.logDebug("DATE", String.format("ret %s", result.toString()));
        }
        return result;
    }

    /**
     * Ignores the day and time of dOrig and uses only its month and year. Code 7 targets the last
     * day of the next month, code 8 the last day of the month after next, and code 9 the 15th of
     * the month after next. Any other code leaves mEch at 0, which Joda's LocalDate rejects with
     * an exception, so only 7, 8 and 9 are valid.
     */
    public Date computeDueDate(Date dOrig, int code) {
        org.joda.time.DateTime gcActuel = new org.joda.time.DateTime(dOrig);
        int mAct = gcActuel.getMonthOfYear();
        int aAct = gcActuel.getYear();
        int mEch = 0;

        // mAct is 1-based (January is 1), so adding 1 or 2 can reach 13 or 14.
        if (code == 7) mEch = mAct + 1;
        if ((code == 8) || (code == 9)) mEch = mAct + 2;
        // Wraps into the next year. Example: a November origin with code 8 gives 11 + 2 = 13, so
        // mEch becomes 1 and the year goes up by one, which yields January 31 of the following
        // year.
        if (mEch > 12) {
            mEch -= 12;
            aAct += 1;
        }
        // The first of the target month serves only to ask Joda how long that month is.
        org.joda.time.LocalDate gduMoisSuivant = new org.joda.time.LocalDate(aAct, mEch, 1);
        // Gives 28 to 31 depending on the month and on leap years, so February of a leap year
        // yields 29.
        int jEch = gduMoisSuivant.dayOfMonth().getMaximumValue();
        // Code 9 overrides the month length with a fixed mid-month day, valid in every month.
        if (code == 9) jEch = 15;
        org.joda.time.LocalDate gdCible = new org.joda.time.LocalDate(aAct, mEch, jEch);
        // toDate turns the LocalDate into midnight at the start of that day in the default zone,
        // so the result carries no time of day.
        return gdCible.toDate();
    }

    /**
     * Four-choice lookup, codes 1 to 4.
     */
    public String pdfFormatLabel(int code) {
        String result = "";
        switch (code) {
            case 1:
                result = storage.getStringResource("PDF_fa4");
                break;
            case 2:
                result = storage.getStringResource("PDF_flet");
                break;
            case 3:
                result = storage.getStringResource("PDF_fleg");
                break;
            case 4:
                result = storage.getStringResource("PDF_fex");
                break;
        }
        return result;
    }

    /**
     * Eight skins, codes 1 to 8, with the same numbering as skinThumbnailRes.
     */
    public String skinLabel(int code) {
        String result = "";
        switch (code) {
            case 1:
                result = storage.getStringResource("SKIN_fin");
                break;
            case 2:
                result = storage.getStringResource("SKIN_bois");
                break;
            case 3:
                result = storage.getStringResource("SKIN_egypte");
                break;
            case 4:
                result = storage.getStringResource("SKIN_digit");
                break;
            case 5:
                result = storage.getStringResource("SKIN_ny");
                break;
            case 6:
                result = storage.getStringResource("SKIN_classic");
                break;
            case 7:
                result = storage.getStringResource("SKIN_phone");
                break;
            case 8:
                result = storage.getStringResource("SKIN_elec");
                break;
        }
        return result;
    }

    /**
     * Index 0 has a single label. Indices 1 to 4 pick between a full key and an abridged key.
     * Indices 5 to 16 stand for months 1 to 12: the abridged form is a literal two-digit month
     * with a slash, and no resource is read for it. Example: index 9 abridged gives "05/", and
     * unabridged reads PP2_m5.
     */
    public String periodLabel(int index, boolean abridged) {
        String result = "";
        switch (index) {
            case 0:
                result = storage.getStringResource("PP2_tout");
                break;
            case 1:
                result = storage.getStringResource(abridged ? "PP2_trim1ab" : "PP2_trim1");
                break;
            case 2:
                result = storage.getStringResource(abridged ? "PP2_trim2ab" : "PP2_trim2");
                break;
            case 3:
                result = storage.getStringResource(abridged ? "PP2_trim3ab" : "PP2_trim3");
                break;
            case 4:
                result = storage.getStringResource(abridged ? "PP2_trim4ab" : "PP2_trim4");
                break;
            case 5:
                result = abridged ? "01/" : storage.getStringResource("PP2_m1");
                break;
            case 6:
                result = abridged ? "02/" : storage.getStringResource("PP2_m2");
                break;
            case 7:
                result = abridged ? "03/" : storage.getStringResource("PP2_m3");
                break;
            case 8:
                result = abridged ? "04/" : storage.getStringResource("PP2_m4");
                break;
            case 9:
                result = abridged ? "05/" : storage.getStringResource("PP2_m5");
                break;
            case 10:
                result = abridged ? "06/" : storage.getStringResource("PP2_m6");
                break;
            case 11:
                result = abridged ? "07/" : storage.getStringResource("PP2_m7");
                break;
            case 12:
                result = abridged ? "08/" : storage.getStringResource("PP2_m8");
                break;
            case 13:
                result = abridged ? "09/" : storage.getStringResource("PP2_m9");
                break;
            case 14:
                result = abridged ? "10/" : storage.getStringResource("PP2_m10");
                break;
            case 15:
                result = abridged ? "11/" : storage.getStringResource("PP2_m11");
                break;
            case 16:
                result = abridged ? "12/" : storage.getStringResource("PP2_m12");
                break;
        }
        return result;
    }


    /**
     * Month ids run from 1301 to 1312; the id minus 1300 is the month number, and they share the
     * PP2_m keys with periodLabel indices 5 to 16. Any other id gives "".
     */
    public String monthLabel(int idMonth) {
        String result = "";
        switch (idMonth) {
            case 1301:
                result = storage.getStringResource("PP2_m1");
                break;
            case 1302:
                result = storage.getStringResource("PP2_m2");
                break;
            case 1303:
                result = storage.getStringResource("PP2_m3");
                break;
            case 1304:
                result = storage.getStringResource("PP2_m4");
                break;
            case 1305:
                result = storage.getStringResource("PP2_m5");
                break;
            case 1306:
                result = storage.getStringResource("PP2_m6");
                break;
            case 1307:
                result = storage.getStringResource("PP2_m7");
                break;
            case 1308:
                result = storage.getStringResource("PP2_m8");
                break;
            case 1309:
                result = storage.getStringResource("PP2_m9");
                break;
            case 1310:
                result = storage.getStringResource("PP2_m10");
                break;
            case 1311:
                result = storage.getStringResource("PP2_m11");
                break;
            case 1312:
                result = storage.getStringResource("PP2_m12");
                break;
        }
        return result;
    }

    /**
     * Unlike the label methods, this never returns an empty value: an unknown code keeps the
     * tinyfin drawable, the same one as code 1.
     */
    public int skinThumbnailRes(int code) {
        int result = R.drawable.tinyfin;
        switch (code) {
            case 1:
                result = R.drawable.tinyfin;
                break;
            case 2:
                result = R.drawable.tinybois;
                break;
            case 3:
                result = R.drawable.tinyegypte;
                break;
            case 4:
                result = R.drawable.tinyalim;
                break;
            case 5:
                result = R.drawable.tinyny;
                break;
            case 6:
                result = R.drawable.tinyclassic;
                break;
            case 7:
                result = R.drawable.tinyphone;
                break;
            case 8:
                result = R.drawable.tinyelec;
                break;
        }
        return result;
    }

    /**
     * Codes start at 22 rather than 1, so callers must pass 22 to 25; small codes such as 1 give
     * "".
     */
    public String discountModeLabel(int code) {
        String result = "";
        switch (code) {
            case 22:
                result = storage.getStringResource("REM_artot");
                break;
            case 23:
                result = storage.getStringResource("REM_art");
                break;
            case 24:
                result = storage.getStringResource("REM_tot");
                break;
            case 25:
                result = storage.getStringResource("REM_niet");
                break;
        }
        return result;
    }

    /**
     * Two-choice lookup, codes 1 and 2.
     */
    public String cpaLabel(int code) {
        String result = "";
        switch (code) {
            case 1:
                result = storage.getStringResource("DOCS_cpavant");
                break;
            case 2:
                result = storage.getStringResource("DOCS_cpapres");
                break;
        }
        return result;
    }

    /**
     * Codes 33 to 35 only; the numbering is not shifted to start at 0 or 1.
     */
    public String separatorLabel(int code) {
        String result = "";
        switch (code) {
            case 33:
                result = storage.getStringResource("DIV_septab");
                break;
            case 34:
                result = storage.getStringResource("DIV_sepvirg");
                break;
            case 35:
                result = storage.getStringResource("DIV_seppvirg");
                break;
        }
        return result;
    }

    /**
     * Zero-based, unlike most lookups here: codes 0, 1 and 2 are valid and 3 gives "".
     */
    public String civilStatusLabel(int code) {
        String result = "";
        switch (code) {
            case 0:
                result = storage.getStringResource("MC_civmo");
                break;
            case 1:
                result = storage.getStringResource("MC_civma");
                break;
            case 2:
                result = storage.getStringResource("MC_civmoma");
                break;
        }
        return result;
    }

    /**
     * Two-choice lookup, codes 1 and 2.
     */
    public String clientSideLabel(int code) {
        String result = "";
        switch (code) {
            case 1:
                result = storage.getStringResource("DOCS_clidroit");
                break;
            case 2:
                result = storage.getStringResource("DOCS_cligauche");
                break;
        }
        return result;
    }

    /**
     * Paired with pageWidth by code. An unknown code returns 0 for both, so a page built from them
     * would have no size.
     */
    public int pageHeight(int code) {
        int result = 0;
        switch (code) {
            case 1:
                result = 841;
                break;
            case 2:
                result = 792;
                break;
            case 3:
                result = 1008;
                break;
            case 4:
                result = 756;
                break;
        }
        return result;
    }

    /**
     * Codes 2 and 3 share a width and differ only in pageHeight; code 4 is the narrowest.
     */
    public int pageWidth(int code) {
        int result = 0;
        switch (code) {
            case 1:
                result = 595;
                break;
            case 2:
            case 3:
                result = 612;
                break;
            case 4:
                result = 522;
                break;
        }
        return result;
    }

    /**
     * idList picks one of two code tables, and any other idList returns "". In list 768, indices 1
     * and 2 share the same label. In list 767, indices 1 and 4 share a label while 2 and 3 give
     * "". The two if blocks never both match because idList has one value.
     */
    public String pstLabel(int index, int idList) {
        String result = "";
        if (idList == 768) {
            switch (index) {
                case 0:
                    result = storage.getStringResource("PST_brou");
                    break;
                case 1:
                case 2:
                    result = storage.getStringResource("PST_val");
                    break;
                case 3:
                    result = storage.getStringResource("PST_clot");
                    break;
            }
        }
        if (idList == 767) {
            switch (index) {
                case 0:
                    result = storage.getStringResource("PST_broud");
                    break;
                case 1:
                case 4:
                    result = storage.getStringResource("PST_vald");
                    break;
            }
        }
        return result;
    }

    /**
     * Filter lists add an index 0 entry (PST_tout) ahead of the status entries. List 768 covers
     * indices 0 to 4 and list 767 covers 0 to 2; everything else gives "".
     */
    public String pstFilterLabel(int index, int idList) {
        String result = "";
        if (idList == 768) {
            switch (index) {
                case 0:
                    result = storage.getStringResource("PST_tout");
                    break;
                case 1:
                    result = storage.getStringResource("PST_brou");
                    break;
                case 2:
                    result = storage.getStringResource("PST_val");
                    break;
                case 3:
                    result = storage.getStringResource("PST_clot");
                    break;
                case 4:
                    result = storage.getStringResource("PST_av");
                    break;
            }
        }
        if (idList == 767) {
            switch (index) {
                case 0:
                    result = storage.getStringResource("PST_tout");
                    break;
                case 1:
                    result = storage.getStringResource("PST_broud");
                    break;
                case 2:
                    result = storage.getStringResource("PST_vald");
                    break;
            }
        }
        return result;
    }

    /**
     * Font ids 1492 to 1497 map to family names returned as plain text, not resource lookups, so
     * they are the same in every locale.
     */
    public String fontName(int code) {
        String result = "";
        switch (code) {
            case 1492:
                result = "Helvetica";
                break;
            case 1493:
                result = "Comfortaa";
                break;
            case 1494:
                result = "Fundamental brigade";
                break;
            case 1495:
                result = "Aero matics";
                break;
            case 1496:
                result = "Philosopher";
                break;
            case 1497:
                result = "Goodfish";
                break;
        }
        return result;
    }

    /**
     * docType 0 takes the client name and any other docType takes the project name. Only an empty
     * string is replaced by the FAC_clinonaff text; a null name fails the equals check and is
     * returned as null.
     */
    public String invoiceClientName(int docType, String clientName, String projectName) {
        String nom = (docType == 0) ? clientName : projectName;
        if ("".equals(nom)) nom = storage.getStringResource("FAC_clinonaff");
        return nom;
    }

    /**
     * Valid indices are 1 to 20, and each builds a key such as "MOD_m7" for index 7. Zero,
     * negative or larger indices return the fixed "qq - qq" text and read no resource.
     */
    public String monthName(int idx) {
        String res = "qq - qq";
        if ((idx > 0) && (idx < 21)) {
            String pattern = "MOD_m%d";
            res = storage.getStringResource(String.format(pattern, idx));
        }
        return res;
    }

    /**
     * Deletes the stored PDF of every EF row with EFARC=0 and EFTOP>0. The first query takes rows
     * with EFTYP=3 and the second takes the rest; a NULL EFTYP matches neither, because SQL
     * comparisons with NULL are not true. The static DatabaseManager.database handle is used
     * between openDatabase and closeDatabase, so the order of those calls matters.
     */
    public void refreshEntries() {
        DatabaseManager db = DatabaseManager.getInstance();
        db.openDatabase();

        String extract1Sql = String.format("SELECT EFID from EF WHERE EFARC=0 AND EFTOP>0 AND EFTYP=3");
        Cursor extract1Cursor = DatabaseManager.database.rawQuery(extract1Sql, null);
        // getCount is checked before moveToFirst because the do-while reads a row before testing;
        // an empty cursor would otherwise read past the end.
        if ((extract1Cursor != null) && (extract1Cursor.getCount() > 0)) {
            extract1Cursor.moveToFirst();
            do {
                // getIntOrZero reads column 0 (EFID), and that id gives the file path through
                // storage.getPdfPath.
                int docId = db.getIntOrZero(extract1Cursor, 0);
                String externalFileName = storage.getPdfPath(docId);
                storage.deleteFile(externalFileName);
            } while (extract1Cursor.moveToNext());
        }
        // The cursor is closed whether or not it had rows, before the next query opens another
        // one.
        if (extract1Cursor != null) extract1Cursor.close();


        String extract2Sql = String.format("SELECT EFID from EF WHERE  EFARC=0 AND EFTOP>0 AND EFTYP<>3");
        Cursor extract2Cursor = DatabaseManager.database.rawQuery(extract2Sql, null);
        if ((extract2Cursor != null) && (extract2Cursor.getCount() > 0)) {
            extract2Cursor.moveToFirst();
            do {
                int docId = db.getIntOrZero(extract2Cursor, 0);
                String externalFileName = storage.getPdfPath(docId);
                storage.deleteFile(externalFileName);
            } while (extract2Cursor.moveToNext());
        }
        if (extract2Cursor != null) extract2Cursor.close();

        // Pairs with openDatabase at the top; both queries must finish before this runs.
        db.closeDatabase();
    }

    /**
     * The arithmetic shift moves the upper 32 bits down, and the cast keeps them with their sign.
     * This is the inverse of packInts for the high half.
     */
    public int highInt(long input) {
        return (int) (input >> 32);
    }

    /**
     * The narrowing cast keeps only the low 32 bits, which is the inverse of packInts for the low
     * half.
     */
    public int lowInt(long input) {
        return (int) input;
    }

    /**
     * value is in hundredths, so 123456 is formatted as 1234.56 with the locale's grouping and
     * separator. The locale's currency symbol is blanked so the app's own symbol or code, held in
     * settings.getCurrency(), can be appended when withSymbol is set. Without it the result is trimmed,
     * because the blank symbol can leave padding.
     */
    public String formatCurrency(int value, boolean withSymbol) {
        // The cast assumes the default locale's currency instance is a DecimalFormat, which is
        // what lets the symbols be edited.
        DecimalFormat df = (DecimalFormat) NumberFormat.getCurrencyInstance();
        // getDecimalFormatSymbols returns a copy, so the blanked symbol takes effect only after it
        // is set back on the line below.
        DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
        dfs.setCurrencySymbol("");
        df.setDecimalFormatSymbols(dfs);
        // Divides in float, so the value is scaled from hundredths to units before formatting.
        // Only the branch without a symbol is trimmed; with a symbol, settings.getCurrency() is
        // appended directly to the formatted text.
        String result = (withSymbol) ? String.format("%s%s", df.format(value / 100.0f), settings.getCurrency()) : df.format(value / 100.0f).trim();
        boolean hasLeft = false;
        boolean hasRight = false;
        // Scans for both parentheses, because some locales format a negative currency amount as
        // "(12.50)" instead of with a minus sign.
        for (int i = 0; i < result.length(); i++) {
            char c = result.charAt(i);
            if (c == '(') {
                hasLeft = true;
            }
            if (c == ')') {
                hasRight = true;
            }
        }
        // montant negatif affiche entre parentheses
        if (hasLeft && hasRight) {
            // Example: "(12.50)" becomes "-12.50", and with a symbol "(12.50)€" becomes "-12.50€".
            // The backslashes are needed because replaceAll treats its first argument as a regular
            // expression.
            result = result.replaceAll("\\(", "-");
            result = result.replaceAll("\\)", "");
        }
        return result;
    }


    /**
     * value is in thousandths. The pattern shows at most three decimals, drops trailing zeros and
     * has no grouping: 12500 gives "12.5" and 3000 gives "3". The decimal mark follows the default
     * locale. withSymbol appends the currency from settings, as formatCurrency does.
     */
    public String formatQuantity(int value, boolean withSymbol) {
        DecimalFormat kf;
        kf = new DecimalFormat("##.###");
        String result = kf.format(value / 1000.0f);
        if (withSymbol) result = String.format("%s%s", result, settings.getCurrency());
        return result;
    }

    /**
     * value is in hundredths. Whole amounts print without decimals (1200 gives "12") and others
     * print with two decimals in the default locale (1234 gives "12.34" or "12,34"). Integer
     * division truncates toward zero, so -150 gives scale -1, which fails the check and prints
     * "-1.50".
     */
    public String formatPrice(int value) {
        String result;
        int scale = value / 100;
        if ((scale * 100) != value) {
            result = String.format("%.2f", value / 100.0f);
        } else {
            result = String.format("%d", scale);
        }
        return result;
    }

    /**
     * Same rule in thousandths: 2000 gives "2" and 1500 gives "1.500". A comma from the locale is
     * then turned into a dot; %.3f uses no grouping, so the only comma it can contain is the
     * decimal mark.
     */
    public String formatThreeDecimals(int value) {
        String result;
        int scale = value / 1000;
        if ((scale * 1000) != value) {
            result = String.format("%.3f", value / 1000.0f);
        } else {
            result = String.format("%d", scale);
        }
        result = result.replaceAll(",", ".");
        return result;
    }

    /**
     * formatPrice with the decimal mark forced to a dot, so 1234 gives "12.34" in any locale.
     */
    public String formatPriceDot(int value) {
        String result = formatPrice(value);
        result = result.replaceAll(",", ".");
        return result;
    }

    /**
     * The low int is masked to 32 bits before the OR; without the mask, a negative low value would
     * sign-extend and overwrite the high half. Example: packInts(1, -1) gives 0x1FFFFFFFF, and
     * highInt and lowInt recover 1 and -1.
     */
    public long packInts(int high, int low) {
        return (((long) high << 32) | ((long) low & 0xFFFFFFFFL));
    }

    /**
     * The resource text for docType 1, 2 or 3 is the format pattern, and invoiceNo is its single
     * argument. Other doc types return "" without reading any resource.
     */
    public String emailSubject(int docType, String invoiceNo) {
        String result = "";
        switch (docType) {
            case 1:
                result = String.format(storage.getStringResource("PDF_facemail"), invoiceNo);
                break;
            case 2:
                result = String.format(storage.getStringResource("PDF_avemail"), invoiceNo);
                break;
            case 3:
                result = String.format(storage.getStringResource("PDF_devemail"), invoiceNo);
                break;
        }
        return result;
    }

    /**
     * Keeps only digits, '.', '-' and ','. Example: "€ 1 234,50" becomes "1234,50". A minus sign
     * is kept wherever it appears, so "12-3" survives this step and then fails to parse.
     */
    private String extractNumber(String input) {
        String result = "";
        for (int i = 0; i < input.length(); i++) {
            char cp = input.charAt(i);

            if ((cp >= '0' && cp <= '9') || (cp == '.') || (cp == '-') || (cp == ',')) {
                result = result + cp;
            }
        }
        return result.trim();
    }

    /**
     * Null or empty input gives 0. Text that Float.parseFloat rejects is logged under the "PDF"
     * tag and also gives 0, so callers cannot tell a failure from a real zero.
     */
    public float parseFloatSafe(String input) {
        float result = 0.0f;
        if ((input != null) && (input.length() > 0)) {
            try {
                result = Float.parseFloat(input);
            } catch (Exception je) {
                storage.logDebug("PDF", String.format("erreur >> |%s|", je.getMessage()));
            }
        }
        return result;
    }

    // convertit un montant saisi selon le separateur decimal local
    public float parseLocalizedFloat(String input) {
        // Currency symbols, spaces and letters are stripped first, so only the number and its
        // separators reach the checks below.
        String digits = extractNumber(input);
        // The decimal separator is read from the default locale's currency format, the same source
        // that formatCurrency uses.
        char separator = ((DecimalFormat) NumberFormat.getCurrencyInstance()).getDecimalFormatSymbols().getDecimalSeparator();
        if (separator == '.') {
            // With a dot as the decimal mark, commas can only be grouping, so "1,234.50" becomes
            // "1234.50".
            digits = digits.replaceAll(",", "");
        }
        // With a comma as the decimal mark, dots are grouping and are removed first, and then the
        // comma becomes a dot: "1.234,50" becomes "1234.50" and parses to 1234.5.
        String normalized = (separator == ',' ? digits.replaceAll("\\.", "") : digits).replaceAll(",", ".");
        if ((normalized != null) && (normalized.length() > 0)) {
            try {
                return Float.parseFloat(normalized);
            } catch (Exception je) {
                storage.logDebug("PDF", String.format("erreur >> |%s|", je.getMessage()));
            }
        }
        // Reached when nothing numeric is left after extraction or when parsing fails, so both
        // cases give 0.
        return 0.0f;
    }

    /**
     * Returns its argument unchanged, including null.
     */
    public String identity(String input)                        { return input; }

    public Date parseDate(String value) {
        // Parsing rules and failure behaviour come entirely from DatabaseManager.parseDate.
        return DatabaseManager.getInstance().parseDate(value);
    }

    /**
     * Each code has a base colour, and the skin colour setting replaces it for colours 2 to 4. Code 1
     * only changes for 3 and 4, and code 8 never changes. Unknown codes give opaque black.
     */
    public int themeColor(int code) {
        // Opaque black is returned for any code not matched below.
        int result = Color.rgb(0, 0, 0);

        // Read once per call, so a change made by loadSettings shows up on the next call.
        int skinColor = settings.getSkinColor();
        switch (code) {
            case 1:
                result = Color.rgb(43, 52, 63);
                switch (skinColor) {
                    case 3:
                    case 4:
                        result = toColor(14208974);
                        break;
                }
                break;
            case 2:
            // Codes 2 and 6 share one base colour and the same skin overrides.
            case 6:
                result = Color.rgb(72, 73, 76);
                switch (skinColor) {
                    case 2:
                        result = toColor(1131893);
                        break;
                    case 3:
                        result = toColor(6118790);
                        break;
                    case 4:
                        result = toColor(3558752);
                        break;
                }
                break;
            case 5:
                result = Color.rgb(57, 87, 140);
                switch (skinColor) {
                    case 2:
                        result = toColor(7103847);
                        break;
                    case 3:
                        result = toColor(5722448);
                        break;
                    case 4:
                        result = toColor(4160123);
                        break;
                }
                break;
            case 7:
                result = Color.rgb(255, 255, 255);
                switch (skinColor) {
                    case 2:
                        result = toColor(15722208);
                        break;
                    case 3:
                        result = toColor(7698796);
                        break;
                    case 4:
                        result = toColor(10068642);
                        break;
                }
                break;
            // Code 8 returns before any skin check, so it ignores the skin colour entirely.
            case 8:
                result = Color.rgb(250, 250, 250);
                break;
            case 9:
                result = Color.rgb(118, 143, 198);
                switch (skinColor) {
                    case 2:
                        // The two skin overrides for code 9 built with argb are the only
                        // translucent results; every toColor result is fully opaque.
                        result = Color.argb(250, 180, 68, 108);
                        break;
                    case 3:
                        result = toColor(9394238);
                        break;
                    case 4:
                        result = Color.argb(225, 113, 83, 90);
                        break;
                }
                break;
        }
        return result;
    }

    /**
     * Keeps the low 24 bits, writes them as a six-digit hex "#RRGGBB" string and parses it back,
     * so the alpha is always full and any higher bits of base are discarded. Example: base 255
     * becomes "#0000FF", an opaque blue.
     */
    private int toColor(int base) {
        return Color.parseColor(String.format("#%06X", (0xFFFFFF & base)));
    }


    /**
     * Returns "" when index is past the end of the array or the slot is null. A negative index is
     * not caught by the length check and still throws, as does a null array.
     */
    public String getOrEmpty(String[] fieldSet, int index) {
        return (fieldSet.length > index && fieldSet[index] != null) ? fieldSet[index] : "";
    }


    /**
     * Null, empty or unparsable input gives 0 with no log. Integer.parseInt does not trim or
     * accept decimals, so " 12" and "12.5" both give 0.
     */
    public int parseIntSafe(String input) {
        int result = 0;
        if ((input != null) && (input.length() > 0)) {
            try {
                result = Integer.parseInt(input);
            } catch (Exception ie) {

            }
        }
        return result;
    }


    /**
     * Converts a decimal string to thousandths: "1,5" becomes "1.5" and then 1500. Any comma
     * becomes a dot, so grouped input such as "1,234.5" turns into "1.234.5", fails to parse and
     * gives 0. Null input throws at replaceAll. The cast truncates toward zero, unlike
     * parseHundredths, which rounds.
     */
    public int parseThousandths(String input) {
        // Debug traces of each stage; they do not change the result.
        storage.logDebug("DECI", String.format("arrivé %s", input));
        String detour = input.replaceAll(",", ".");
        storage.logDebug("DECI", String.format("det1 %s", detour));
        float dn = parseFloatSafe(detour);
        storage.logDebug("DECI", String.format("dn %f", dn));
        float dn1000 = dn * 1000;
        storage.logDebug("DECI", String.format("dn100 %f", dn1000));
        return (int) (dn1000);
    }

    /**
     * Same as parseThousandths but scaled by 100 and rounded to the nearest hundredth: "12,34" gives
     * 1234 and "1.05" gives 105.
     */
    public int parseHundredths(String input) {
        storage.logDebug("DECI", String.format("arrivé %s", input));
        String detour = input.replaceAll(",", ".");
        storage.logDebug("DECI", String.format("det1 %s", detour));
        float dn = parseFloatSafe(detour);
        storage.logDebug("DECI", String.format("dn %f", dn));
        float dn100 = dn * 100;
        storage.logDebug("DECI", String.format("dn100 %f", dn100));
        // Math.round rounds half up, so a float product just below a whole number, such as
        // 104.99998, still gives 105.
        return Math.round(dn100);
    }

    /**
     * Builds a display name from the build manufacturer and model. The manufacturer is left out
     * when the model already starts with it, so it does not appear twice. The startsWith test is
     * case-sensitive: a lowercase manufacturer "acme" with a model "Acme X1" gives "Acme acme
     * X1"... rather, "Acme Acme X1".
     */
    public String deviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }
    /**
     * Null or empty gives "". Only the first character is changed, and only when it is not already
     * upper case; the rest of the string is kept as it is.
     */
    private String capitalize(String str) {
        if (str == null || str.length() == 0) {
            return "";
        }
        char first = str.charAt(0);
        return Character.isUpperCase(first) ? str : Character.toUpperCase(first) + str.substring(1);
    }


    /**
     * monthOfYear is 1-based, as in Joda-Time, unlike java.util.Calendar. Invalid combinations
     * throw, and the Date returned is midnight at the start of that day in the default zone.
     */
    public Date createDate(int year, int monthOfYear, int dayOfMonth) {
        return new org.joda.time.LocalDate(year, monthOfYear, dayOfMonth).toDate();
    }

    /**
     * Maps Date.compareTo to 1 when a is before b, 2 when a is after b and 3 when they are equal.
     * A null a throws.
     */
    public int compareDates(Date a, Date b) {
        int ret = a.compareTo(b);
        int status = 3;
        if (ret < 0)        status = 1;     // a plus petit que b
        else if (ret > 0) status = 2;
        return  status;
    }

    /**
     * Each channel is jittered around a base chosen by skin colour, and blue is shifted down 10 at
     * the end. With the default base, red is 47..66, green 82..91 and blue 130..149. Alpha is
     * fixed at 209. All ranges stay inside 0..255.
     */
    public int randomColor() {
        // A new Random is made on each call, so successive colours are independent.
        Random random = new Random();
        int skinColor = settings.getSkinColor();
        // The bounds are exclusive: varr and varb are 0 to 19 and varv is 0 to 9.
        int varr = random.nextInt(20);
        int varv = random.nextInt(10);
        int varb = random.nextInt(20);
        int b = 140 + varb;
        int v = 87 + varv - 5;
        int r = 57 + varr - 10;
        // Ranges after the final blue shift: skin 2 gives red 5..24, green 64..73 and blue
        // 107..126; skin 3 gives red 82..101, green 87..96 and blue 124..143; skin 4 gives red
        // 44..63, green 72..81 and blue 86..105.
        switch (skinColor) {
            case 2:
                r = 15 + varr - 10;
                v = 69 + varv - 5;
                b = 117 + varb;
                break;
            case 3:
                r = 92 + varr - 10;
                v =  92 + varv - 5;
                b= 134 + varb;
                break;
            case 4:
                r = 54 + varr - 10;
                v =  77 + varv - 5;
                b= 96 + varb;
                break;
        }
        return Color.argb(209, r, v, b - 10);
    }

    /**
     * discPromille is read in hundredths of a percent, so 1000 means 10%. The product value * qu
     * is formed in long, so a large line does not overflow, before it becomes float. Example:
     * value 250, qu 2000, disc 1000 gives 500000 * 0.90 / 100 = 4500. The final cast truncates.
     */
    public int applyDiscount(int value, int qu, int discPromille) {
        float raw1 = (long) value * qu;
        // A discount of 0 leaves the factor at 100, which is the full price. A discount above
        // 10000 makes the factor negative, and so does the result.
        float factor = 100.0f - (discPromille / 100.0f);
        float raw = raw1 * (factor / 100.0f);

        return (int) (raw/100.0f);
    }


    /**
     * percentPromille uses the same hundredths-of-a-percent scale as applyDiscount, so the result
     * is value × p / 10000, rounded half up. Example: value 1999 and p 2000 give factor 20, tot
     * 39980 and result1 399.8; the fraction 0.8 adds 1 to reach 400.8, which truncates to 400.
     */
    public int applyPercentRounded(int value, int percentPromille) {
        float factor = (percentPromille / 100.0f);
        float tot = value * factor;
        float result1 = tot / 100.0f;
        try {
            // The fraction is measured from Math.floor, so for a negative result1 such as -0.3 the
            // diff is 0.7. Adding 1 gives 0.7, which truncates to 0.
            float diff = (float) (result1 - Math.floor(result1));
            if (diff >= 0.5f) {
                result1 += 1.0f;
            }
            return (int)result1;
        } catch (Exception de) {
            return (int)result1;
        }
    }

    /**
     * The same rounding as applyPercentRounded, but percentDecimille is in thousandths of a
     * percent: value × p / 100000. Example: value 10000 with p 5500 gives factor 5.5, tot 55000
     * and a result of 550.
     */
    public int applyPerMille(int value, int percentDecimille) {
        float factor = (percentDecimille / 1000.0f);
        float tot = value * factor;
        float result1 = tot / 100.0f;
        try {
            float diff = (float) (result1 - Math.floor(result1));
            if (diff >= 0.5f) {
                result1 += 1.0f;
            }
            return (int)result1;
        } catch (Exception de) {
            return (int)result1;
        }
    }


    /**
     * Builds the report file name from a prefix, an optional variant part, the invoice number and
     * a period part. The devis flag picks "rapport" or "xRap" as the prefix. Variants 0, 1 and 2
     * add "_fac", "_reg" or "_tax", and any other variant adds nothing. Example: "A12", idMonth
     * 6013, variant 1 and devis true give "rapport_reg_A12_t2.pdf".
     */
    public String buildReportFileName(String invoiceNo, int idMonth, int variant, boolean devis) {
        String p1 = "";
        String p2 = "";
        if (variant == 0)        p1=  "_fac";
        if (variant == 1)          p1 =  "_reg";
        if (variant == 2)          p1 =  "_tax";
        // Ids 6012 to 6015 add "_t1" to "_t4" and 6016 adds nothing. Every other id is written as
        // at least two digits, so 3 gives "_03" and 1305 gives "_1305".
        switch(idMonth){
            case 6012:
                p2 = "_t1";
                break;
            case 6013:
                p2 = "_t2";
                break;
            case 6014:
                p2 = "_t3";
                break;
            case 6015:
                p2 = "_t4";
                break;
            case 6016:
                p2 = "";
                break;
            default:
                p2 = String.format("_%02d", idMonth);
                break;
        }
        return (devis) ?  String.format("rapport%s_%s%s.pdf", p1, invoiceNo, p2 ) :  String.format("xRap%s_%s%s.pdf", p1, invoiceNo, p2 ) ;
    }

    /**
     * Copies stored PA parameters, each selected by its PAID, into AppSettings and FileStorage.
     * The locals shadow the settings field and refer to the same singletons. The reads must finish
     * before closeDatabase at the end, and later formatting and colour calls depend on the values
     * stored here.
     */
    public void loadSettings() {
        DatabaseManager db = DatabaseManager.getInstance();
        AppSettings settings = AppSettings.getInstance();
        ReportFormatter formatter = ReportFormatter.getInstance();
        String stat = "";

        db.openDatabase();

        // Each integer parameter is read from column PAI of the row whose PAID is given, with the
        // same queryInt flags for every read.
        stat = String.format("SELECT PAI FROM PA WHERE PAID = %d", 2020);
        settings.setPaperFormat(db.queryInt(stat, false, false));

        stat = String.format("SELECT PAI FROM PA WHERE PAID = %d", 1019);
        settings.setTaxRegime(db.queryInt(stat, false, false));

        stat = String.format("SELECT PAI FROM PA WHERE PAID = %d", 2021);
        int idMonnaie = db.queryInt(stat, false, false);

        stat = String.format("SELECT PAI FROM PA WHERE PAID = %d", 2022);
        int codeMonnaie = db.queryInt(stat, false, false);

        String currency;
        // Currency id 22 uses free text from column PAT of row 2025. Any other id goes through the
        // fixed tables: display mode 1 stores the symbol and any other mode stores the code.
        // Example: id 3 stores "€" in mode 1 and "EUR" otherwise.
        if (idMonnaie == 22) {
            stat = String.format("SELECT PAT FROM PA WHERE PAID = %d", 2025);
            currency = db.queryString(stat, false, false);

        } else {
        if (codeMonnaie == 1) currency = formatter.currencySymbol(idMonnaie);
        else currency = formatter.currencyCode(idMonnaie);
        }
        // This is the string that formatCurrency and formatQuantity append when withSymbol is set.
        settings.setCurrency(currency);


        stat = String.format("SELECT PAI FROM PA WHERE PAID = %d", 1200);
        // Sound mode and, further down, text size go to FileStorage rather than AppSettings.
        storage.setSoundMode(db.queryInt(stat, false, false));
        stat = String.format("SELECT PAI FROM PA WHERE PAID = %d", 1201);
        settings.setSpellCheck(db.queryInt(stat, false, false));

        stat = String.format("SELECT PAI FROM PA WHERE PAID = %d", 1202);
        settings.setExplanations(db.queryInt(stat, false, false));

        stat = String.format("SELECT PAI FROM PA WHERE PAID = %d", 1211);
        settings.setBackgroundSkin(db.queryInt(stat, false, false));

        stat = String.format("SELECT PAI FROM PA WHERE PAID = %d", 1221);
        // Read by themeColor and randomColor on each call.
        settings.setSkinColor(db.queryInt(stat, false, false));

        stat = String.format("SELECT PAI FROM PA WHERE PAID = %d", 2600);
        settings.setDiscountMode(db.queryInt(stat, false, false));

        stat = String.format("SELECT PAI FROM PA WHERE PAID = %d", 1219);
        int textSize = db.queryInt(stat, false, false);
        // Text size is never below 11. A missing or smaller stored value is raised to 11 before it
        // reaches FileStorage.
        if (textSize < 11) textSize = 11;
        storage.setDisplayTextSize(textSize);

        // Pairs with openDatabase above, after every parameter has been read.
        db.closeDatabase();
    }

    /**
     * Tax regime 1 requires a designation, and any other regime requires a code instead. Price
     * and quantity are always required.
     */
    public boolean validateFields(String q_rapport_designation, String q_rapport_prix, String q_rapport_qte, String q_rapport_code) {
        if(settings.getTaxRegime() == 1) {
            // The check uses "".equals, so a null field is not treated as empty and passes.
            if ("".equals(q_rapport_designation)) return false;
        } else {
            if ("".equals(q_rapport_code)) return false;
        }
        // Price and quantity are only checked for being empty; they are not parsed here.
        if ("".equals(q_rapport_prix)) return false;
        if ("".equals(q_rapport_qte)) return false;
        return true;
    }



    /**
     * Any result other than 55 or 60 keeps the IMP_imposs text as the default message. That
     * resource is read even when one of the two cases replaces it.
     */
    public String importErrorLabel(int result) {
        String message = storage.getStringResource("IMP_imposs");
        switch(result) {
            case 55:
                message = storage.getStringResource("IMP_rok");
                break;
            case 60:
                message = storage.getStringResource("IMP_encod");
                break;
        }
        return message;
    }

    /**
     * Sets the five change flags to 1, the picked client id and the editor result to -1, and both
     * sort orders to 1.
     */
    public void resetDefaults()                 {
        settings.setPaymentsChanged(1);
        settings.setInvoicesChanged(1);
        settings.setQuotesChanged(1);
        settings.setClientsChanged(1);
        settings.setArticlesChanged(1);
        settings.setPickedClientId(-1);
        settings.setClientSortOrder(1);
        settings.setArticleSortOrder(1);
        settings.setEditorResult(-1);
    }

    /**
     * Renders the drawable in sourceId through an off-screen ImageView tinted with themeColor(9).
     * It places the result over a translucent grey layer and returns it with rounded corners. A
     * level of 1000 gives a lighter, more transparent grey, argb(64, 235, 235, 235); any other
     * level gives argb(127, 173, 173, 173).
     */
    public RoundedBitmapDrawable createWatermarkDrawable(Context context, int sourceId, int level) {
        ImageView img = new ImageView(context);
        img.setImageResource(sourceId);
        img.setColorFilter(themeColor(9));
        img.setDrawingCacheEnabled(true);
        // UNSPECIFIED measure specs let the view take the drawable's own size. The view then has
        // to be laid out at that size before its drawing cache can be built.
        img.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        img.layout(0, 0, img.getMeasuredWidth(), img.getMeasuredHeight());
        img.buildDrawingCache(true);
        // The cache is copied because disabling the drawing cache on the next line releases it,
        // and b must outlive that.
        Bitmap b = Bitmap.createBitmap(img.getDrawingCache());
        img.setDrawingCacheEnabled(false);

        //Create a new image bitmap and attach a brand new canvas to it
        Bitmap tintedImage = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas tintedImageCanvas = new Canvas(tintedImage);

        int optTrans  = 235;
        int optAlpha  = 64;
        if (level != 1000) {
            optTrans = 173;
            optAlpha = 127;
        }

        // Fills the whole background bitmap with the grey chosen from level; it is the same size
        // as the rendered image.
        tintedImageCanvas.drawColor(Color.argb(optAlpha, optTrans, optTrans, optTrans));

        Bitmap cmbImage = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas baseImageCanvas = new Canvas(cmbImage);
        // The grey layer is drawn first and the tinted image second, so the image sits on top and
        // shows the grey only where it is transparent.
        baseImageCanvas.drawBitmap(tintedImage, 0,0,null);
        baseImageCanvas.drawBitmap(b, 0,0,null);


        RoundedBitmapDrawable result = RoundedBitmapDrawableFactory.create(context.getResources(), cmbImage);
        // The corner radius is a fifth of the longer side, so a 200 × 100 bitmap gets a radius of
        // 40.
        float radius = (float) Math.max(cmbImage.getWidth(), cmbImage.getHeight()) / 5;
        result.setCornerRadius(radius);
        return result;
    }
}
