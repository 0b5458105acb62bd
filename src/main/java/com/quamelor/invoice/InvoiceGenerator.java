/*
 * Builds the PDF for one EF document and returns its page count. It reads settings rows from PA
 * and PAN. It reads the EF row joined with its client from CL, the header lines from PAN, the
 * signature box from SG, and the item lines from DF joined with AR. These become three string
 * lists: positional header values, one "LI@#@"-separated string per line, and a VAT totals list
 * ending in "FIN". The tax regime picks the renderer. When a page total is shown, the renderer
 * runs twice: first to count pages, then to write. The final page count is stored in EF.EFNBP. The
 * closeDatabase flag makes the method open the database at the start and close it at the end.
 */
package com.quamelor.invoice;

import android.database.Cursor;

import com.quamelor.moteur.AppSettings;
import com.quamelor.moteur.DatabaseManager;
import com.quamelor.moteur.FileStorage;
import com.quamelor.moteur.ReportFormatter;

import java.util.ArrayList;
import java.util.regex.Matcher;

/**
 * Gathers every value for one document from the database and hands them to a renderer; it keeps no
 * state between calls beyond the four singletons below.
 */
public class InvoiceGenerator {
    /**
     * The singletons are fetched once, when the generator is built; generateDocument reaches all
     * database, formatting, resource and file work through them.
     */
    FileStorage storage = FileStorage.getInstance();
    ReportFormatter formatter = ReportFormatter.getInstance();
    DatabaseManager database = DatabaseManager.getInstance();
    AppSettings settings = AppSettings.getInstance();

    /**
     * Returns the page count that the final rendering pass reports, after writing it to EFNBP for
     * the EF row whose EFID is ref. When closeDatabase is false, the caller must already have the
     * database open, because the cursors below go straight through DatabaseManager.database.
     */
    public int generateDocument(int ref, boolean closeDatabase) {
        storage.logDebug("SQL", "debut génération FACTURE");
        // Passed unchanged to whichever renderer runs at the end.
        int paperFormat = settings.getPaperFormat();
        if (closeDatabase) {
            database.openDatabase();
        }
        // Regime 1 skips the per-rate VAT and shipping fields and uses InvoicePdfRenderer without
        // totals; any other value uses InvoicePrinter with the totals list.
        int taxRegime = settings.getTaxRegime();

        // VAT rates and their labels
        int vatDisplayMode = database.queryInt(String.format("SELECT PAI FROM PA WHERE PAID = %d", 2018), false, false);
        int vatRate1 = database.queryInt(String.format("SELECT PAI FROM PA WHERE PAID = %d", 1021), false, false);
        // The rate goes through formatQuantity and gets a literal percent sign, so each line with
        // one rate can show it without formatting it again.
        String vatRate1Text = String.format("%s%%", formatter.formatQuantity(vatRate1, false));
        String vatLabel1 = database.queryString(String.format("SELECT PAT FROM PA WHERE PAID = %d", 1021), false, false);
        int vatRate2 = database.queryInt(String.format("SELECT PAI FROM PA WHERE PAID = %d", 1022), false, false);
        String vatRate2Text = String.format("%s%%", formatter.formatQuantity(vatRate2, false));
        String vatLabel2 = database.queryString(String.format("SELECT PAT FROM PA WHERE PAID = %d", 1022), false, false);
        int vatRate3 = database.queryInt(String.format("SELECT PAI FROM PA WHERE PAID = %d", 1023), false, false);
        String vatRate3Text = String.format("%s%%", formatter.formatQuantity(vatRate3, false));
        String vatLabel3 = database.queryString(String.format("SELECT PAT FROM PA WHERE PAID = %d", 1023), false, false);

        String param2012Text = database.queryString(String.format("SELECT PAT FROM PA WHERE PAID = %d", 2012), false, false);
        // When positive, each quantity on a line is followed by the article's ARUN unit.
        int showUnit = database.queryInt(String.format("SELECT PAI FROM PA WHERE PAID = %d", 2002), false, false);
        // Numeric settings headed for headerValues are turned into decimal strings here, because
        // that list holds only strings.
        String param2023 = String.format("%d", database.queryInt(String.format("SELECT PAI FROM PA WHERE PAID = %d", 2023), false, false));
        // Picks the PAN layout group further down and is passed to the renderer as its first
        // argument.
        int documentKind = database.queryInt(String.format("SELECT PAI FROM PA WHERE PAID = %d", 2000), false, false);
        int param2010 = database.queryInt(String.format("SELECT PAI FROM PA WHERE PAID = %d", 2010), false, false);
        String param2011Text = database.queryString(String.format("SELECT PAT FROM PA WHERE PAID = %d", 2011), false, false);
        // 1 places the postcode before the city in both the client and the billing address; any
        // other value places the city first.
        int addressOrder = database.queryInt(String.format("SELECT PAI FROM PA WHERE PAID = %d", 2019), false, false);
        // Any positive value shows a page total, which makes the rendering run twice at the end.
        int pageTotalSetting = database.queryInt(String.format("SELECT PAI FROM PA WHERE PAID = %d", 1217), false, false);
        String param1212 = String.format("%d", database.queryInt(String.format("SELECT PAI FROM PA WHERE PAID = %d", 1212), false, false));
        String param2115Text = database.queryString(String.format("SELECT PAT FROM PA WHERE PAID = %d", 2115), false, false);
        String param2116Text = database.queryString(String.format("SELECT PAT FROM PA WHERE PAID = %d", 2116), false, false);
        // Used only when a billing address is actually shown; it then sets billingAddressFlag.
        int billingFlagSetting = database.queryInt(String.format("SELECT PAI FROM PA WHERE PAID = %d", 2117), false, false);

        // All header fields start as empty text or zero. When no EF row matches ref, they keep
        // these values and the PDF is still rendered with blanks.
        String discountPercentText;
        int discountPercent = 0;
        String totalText = "";
        String discountText = "";
        String shippingText = "";
        String taxText = "";
        int vat1Rate = 0, vat1Base = 0, vat1Amount = 0;
        int vat2Rate = 0, vat2Base = 0, vat2Amount = 0;
        int vat3Rate = 0, vat3Base = 0, vat3Amount = 0;
        int vat0Base = 0;
        String netToPayText = "";
        String subject = "";
        String paymentDelay = "";
        String clientZone1 = "";
        String clientZone2 = "";
        String clientVatId = "";
        String orderNumber = "";
        String dateText = "";
        String dueDateText = "";
        String documentTitle = "";
        String address = "";
        String clientName = "";
        String billingName = "";
        String billingAddress = "";
        String billingAddressFlag = "";
        String showBillingAddress = "";
        int documentType = 0;

        // Every getIntOrZero or getStringOrEmpty index below is a position in this select list, so
        // adding or moving a column shifts every later index. CL is LEFT JOINed, which means a
        // document whose CLID matches no client still returns its EF columns.
        Cursor entf = DatabaseManager.database.rawQuery(String.format("SELECT CL.CLPP, CL.CLSO, (CL.CLNO || ' ' || CL.CLPRE) AS CLNOPRE, EF.EFDA, EF.EFMTH, EF.EFTIT, EF.CLID, EF.EFCRE, EF.EFDAE, EF.EFNUM, EF.EFTOP, CL.CLAD, CL.CLCP, CL.CLVI, EF.EFPRFIX, EF.EFTYP, CL.CLCRE, CL.CLZ1, CL.CLZ2, EF.EFPOUREM, EF.EFMTREM, EF.EFMTNETAP, EF.EFMTFRPO, EF.EFMTTX,  EF.EFTXT1PO, EF.EFTXT1BA, EF.EFTXT1MT, EF.EFTXT2PO, EF.EFTXT2BA, EF.EFTXT2MT, EF.EFTXT3PO, EF.EFTXT3BA, EF.EFTXT3MT, EFEFTXT0BA, CL.CLIDTVA, EF.EFBONCDE, EF.EFAFFADRFAC, CL.CLSOFAC, CL.CLADFAC, CL.CLCPFAC, CL.CLVIFAC FROM EF LEFT JOIN CL ON(CL.CLID=EF.CLID) WHERE EFID=%d",
                ref), null);
        if (entf != null && entf.getCount() > 0) {
            entf.moveToFirst();
            // Index 4 is EFMTH, the document total.
            int totalAmount = database.getIntOrZero(entf, 4);
            formatter.formatCurrency(totalAmount, false);
            // Index 19 is EFPOUREM; it controls both the signed discount amount here and the
            // percent label built later.
            discountPercent = database.getIntOrZero(entf, 19);
            totalText = formatter.formatCurrency(totalAmount, false);
            if (discountPercent > 0) {
                // Index 20, EFMTREM, is negated so the discount prints as a deduction: a stored
                // 1500 is formatted from -1500.
                discountText = formatter.formatCurrency(database.getIntOrZero(entf, 20) * -1, false);
            }
            // With tax regime 1 the shipping, tax and per-rate VAT fields are not read. They
            // stay zero and empty, and the simple writer used for that regime receives no totals
            // list.
            if (taxRegime != 1) {
                int shipping = database.getIntOrZero(entf, 22);
                int tax = database.getIntOrZero(entf, 23);
                shippingText = formatter.formatCurrency(shipping, false);
                taxText = formatter.formatCurrency(tax, false);
                vat1Rate = database.getIntOrZero(entf, 24);
                vat1Base = database.getIntOrZero(entf, 25);
                vat1Amount = database.getIntOrZero(entf, 26);
                vat2Rate = database.getIntOrZero(entf, 27);
                vat2Base = database.getIntOrZero(entf, 28);
                vat2Amount = database.getIntOrZero(entf, 29);
                vat3Rate = database.getIntOrZero(entf, 30);
                vat3Base = database.getIntOrZero(entf, 31);
                vat3Amount = database.getIntOrZero(entf, 32);
                vat0Base = database.getIntOrZero(entf, 33);
            }
            // Index 21, EFMTNETAP, is read in every regime, unlike the VAT fields above.
            netToPayText = formatter.formatCurrency(database.getIntOrZero(entf, 21), false);
            // Index 10, EFTOP: zero picks the draft title, and any other value picks the numbered
            // title below.
            int finalized = database.getIntOrZero(entf, 10);
            subject = database.getStringOrEmpty(entf, 5);
            String prefix = database.getStringOrEmpty(entf, 14);
            documentType = database.getIntOrZero(entf, 15);
            // Index 7, EFCRE, is turned into the label that replaces the REMP_delcli placeholder
            // in the free texts.
            paymentDelay = formatter.paymentDelayLabel(database.getIntOrZero(entf, 7));
            // Quoted: the client's texts are replaceAll replacements below.
            clientZone1 = Matcher.quoteReplacement(database.getStringOrEmpty(entf, 17));
            clientZone2 = Matcher.quoteReplacement(database.getStringOrEmpty(entf, 18));
            clientVatId = Matcher.quoteReplacement(database.getStringOrEmpty(entf, 34));
            // Not quoted, because the order number ends up inside extraText, the text being
            // searched, and never inside a replacement.
            orderNumber = database.getStringOrEmpty(entf, 35);
            storage.logDebug("SQL", String.format("generefac entFactyp %d entFactop %d", documentType, finalized));

            // Title depends on the document type and whether it is still a draft
            switch (documentType) {
                case 1:
                    if (finalized != 0) {
                        documentTitle = String.format(storage.getStringResource("FAC_norm"), prefix, database.getIntOrZero(entf, 9));
                    } else {
                        documentTitle = storage.getStringResource("FAC_brou");
                    }
                    break;
                case 2:
                    if (finalized != 0) {
                        documentTitle = String.format(storage.getStringResource("FAC_normAv"), prefix, database.getIntOrZero(entf, 9));
                    } else {
                        documentTitle = storage.getStringResource("FAC_brouAv");
                    }
                    break;
                case 3:
                    if (finalized == 0) {
                        documentTitle = storage.getStringResource("FAC_brouDev");
                    } else {
                        documentTitle = String.format(storage.getStringResource("FAC_normDev"), prefix, database.getIntOrZero(entf, 9));
                    }
                    break;
                default:
                    documentTitle = "";
                    break;
            }
            // Both dates go through parseDate before formatDateShort; an empty column is passed
            // through the same way.
            dateText = storage.formatDateShort(database.parseDate(database.getStringOrEmpty(entf, 3)));
            dueDateText = storage.formatDateShort(database.parseDate(database.getStringOrEmpty(entf, 8)));
            // Columns 11, 12 and 13 are CLAD, CLCP and CLVI. With addressOrder 1 the result is
            // street, newline, postcode, city; otherwise the last two swap.
            if (addressOrder == 1) {
                address = String.format("%s\n%s %s", database.getStringOrEmpty(entf, 11), database.getStringOrEmpty(entf, 12), database.getStringOrEmpty(entf, 13));
            } else {
                address = String.format("%s\n%s %s", database.getStringOrEmpty(entf, 11), database.getStringOrEmpty(entf, 13), database.getStringOrEmpty(entf, 12));
            }
            // Index 0, CLPP: zero takes column 1, CLSO, as the name. Any other value takes column
            // 2, where the query joins CLNO and CLPRE with a space.
            int clientKind = database.getIntOrZero(entf, 0);
            if (clientKind == 0) {
                clientName = String.format("%s", database.getStringOrEmpty(entf, 1));
            } else {
                clientName = String.format("%s", database.getStringOrEmpty(entf, 2));
            }

            // Both flags stay "0" unless the client has CLPP zero, asks for a billing address, and
            // has one filled in.
            showBillingAddress = "0";
            billingAddressFlag = "0";
            if (clientKind == 0) {
                String billingCompany = database.getStringOrEmpty(entf, 37);
                String billingStreet = database.getStringOrEmpty(entf, 38);
                String billingZip = database.getStringOrEmpty(entf, 39);
                String billingCity = database.getStringOrEmpty(entf, 40);
                int useBillingAddress = database.getIntOrZero(entf, 36);
                // Street, postcode and city must all be non-empty; the billing company may be
                // empty and then falls back to the client name.
                boolean complete = !"".equals(billingStreet) && !"".equals(billingZip) && !"".equals(billingCity);
                if (useBillingAddress > 0 && complete) {
                    // The flag copies setting 2117 only on this path, so it is "0" whenever no
                    // billing address is shown.
                    billingAddressFlag = billingFlagSetting > 0 ? "1" : "0";
                    billingName = "".equals(billingCompany) ? clientName : billingCompany;
                    if (addressOrder == 1) {
                        billingAddress = String.format("%s\n%s %s", billingStreet, billingZip, billingCity);
                    } else {
                        billingAddress = String.format("%s\n%s %s", billingStreet, billingCity, billingZip);
                    }
                    showBillingAddress = "1";
                }
            }
        }
        // Closed after the if, so it is released whether or not a row came back.
        if (entf != null) entf.close();

        String documentTypeText = String.format("%d", documentType);
        // Type 3 takes its label from PA row 2009, and every other type, including 0 when the EF
        // row is missing, from row 2006.
        String documentTypeLabel = database.queryString(String.format("SELECT PAT FROM PA WHERE PAID = %d", documentType == 3 ? 2009 : 2006), false, false);
        storage.logDebug("SQL", "milieu génération CV");

        // Company header lines
        String header = "";
        // One header line per PAN row with CLID 3000, in PANI2 order. PANI1 picks the content. The
        // codes 1025 and 1013 to 1018 build "resource label : value" from a second PA row. Any
        // other code uses the PAT text of the PA row whose PAID equals PANI1, brought in by the
        // join.
        Cursor headerCursor = DatabaseManager.database.rawQuery(String.format("SELECT PAN.PANID,PAN.PANI1,PAN.PANI2,PA.PAT FROM PAN LEFT JOIN PA ON (PAN.PANI1=PA.PAID) WHERE PAN.CLID=%d ORDER BY PAN.PANI2 ASC",
                3000), null);
        if (headerCursor != null && headerCursor.getCount() > 0) {
            headerCursor.moveToFirst();
            do {
                int code = database.getIntOrZero(headerCursor, 1);
                String line;
                switch (code) {
                    case 1025:
                        line = String.format("%s : %s", storage.getStringResource("PRMENT_idtvashort"),
                                database.queryString(String.format("SELECT PAT FROM PA WHERE PAID = %d", 1024), false, false));
                        break;
                    case 1013:
                        line = String.format("%s : %s", storage.getStringResource("PRMENT_ema"),
                                database.queryString(String.format("SELECT PAT FROM PA WHERE PAID = %d", 1008), false, false));
                        break;
                    case 1014:
                        line = String.format("%s : %s", storage.getStringResource("PRMENT_tel"),
                                database.queryString(String.format("SELECT PAT FROM PA WHERE PAID = %d", 1009), false, false));
                        break;
                    case 1015:
                        line = String.format("%s : %s", storage.getStringResource("PRMENT_fax"),
                                database.queryString(String.format("SELECT PAT FROM PA WHERE PAID = %d", 1010), false, false));
                        break;
                    case 1016:
                        line = String.format("%s : %s", storage.getStringResource("PRMENT_mob"),
                                database.queryString(String.format("SELECT PAT FROM PA WHERE PAID = %d", 1011), false, false));
                        break;
                    case 1017:
                        line = String.format("%s : %s", storage.getStringResource("PRMENT_sit"),
                                database.queryString(String.format("SELECT PAT FROM PA WHERE PAID = %d", 1012), false, false));
                        break;
                    case 1018:
                        line = String.format("%s : %s", storage.getStringResource("PRMENT_sir"),
                                database.queryString(String.format("SELECT PAT FROM PA WHERE PAID = %d", 1004), false, false));
                        break;
                    default:
                        // Column 3 is PA.PAT from the join. It is read through getStringOrEmpty,
                        // as every other text column is.
                        line = database.getStringOrEmpty(headerCursor, 3);
                        break;
                }
                // Each line gets a trailing newline, so a non-empty header always ends with one;
                // with no rows the header stays empty.
                header = header + line;
                header = header + "\n";
            } while (headerCursor.moveToNext());
            headerCursor.close();
        }

        storage.logDebug("SQL", "mil2 génération CV");
        // These label rows are only carried into headerValues; their meaning comes from their
        // position in that list.
        String label2100 = database.queryString(String.format("SELECT PAT FROM PA WHERE PAID=%d", 2100), false, false);
        String label2101 = database.queryString(String.format("SELECT PAT FROM PA WHERE PAID=%d", 2101), false, false);
        String label2102 = database.queryString(String.format("SELECT PAT FROM PA WHERE PAID=%d", 2102), false, false);
        String label2103 = database.queryString(String.format("SELECT PAT FROM PA WHERE PAID=%d", 2103), false, false);
        String label2104 = database.queryString(String.format("SELECT PAT FROM PA WHERE PAID=%d", 2104), false, false);
        String label2105 = database.queryString(String.format("SELECT PAT FROM PA WHERE PAID=%d", 2105), false, false);
        // Row 2106 is both passed on its own and used as the prefix of discountPercentText.
        String discountLabel = database.queryString(String.format("SELECT PAT FROM PA WHERE PAID=%d", 2106), false, false);
        String label2107 = database.queryString(String.format("SELECT PAT FROM PA WHERE PAID=%d", 2107), false, false);
        String label2108 = database.queryString(String.format("SELECT PAT FROM PA WHERE PAID=%d", 2108), false, false);
        String label2109 = database.queryString(String.format("SELECT PAT FROM PA WHERE PAID=%d", 2109), false, false);
        String label2110 = database.queryString(String.format("SELECT PAT FROM PA WHERE PAID=%d", 2110), false, false);
        String label2111 = database.queryString(String.format("SELECT PAT FROM PA WHERE PAID=%d", 2111), false, false);
        String label2112 = database.queryString(String.format("SELECT PAT FROM PA WHERE PAID=%d", 2112), false, false);
        String label2113 = database.queryString(String.format("SELECT PAT FROM PA WHERE PAID=%d", 2113), false, false);
        String label2114 = database.queryString(String.format("SELECT PAT FROM PA WHERE PAID=%d", 2114), false, false);
        String orderLabel = database.queryString(String.format("SELECT PAT FROM PA WHERE PAID=%d", 2118), false, false);
        // Any positive value keeps an order line with an empty number when the document has none.
        int alwaysShowOrder = database.queryInt(String.format("SELECT PAI FROM PA WHERE PAID=%d", 2119), false, false);

        // Three outcomes: "label : number" when EFBONCDE is set; "label : " with no number when it
        // is empty and setting 2119 is positive; otherwise nothing.
        String orderLine;
        if (!"".equals(orderNumber)) {
            orderLine = String.format("%s : %s", orderLabel, orderNumber);
        } else if (alwaysShowOrder > 0) {
            orderLine = String.format("%s : %s", orderLabel, "");
        } else {
            orderLine = "";
        }
        String extraText;
        // The newline is added only after a real order line, so setting 2017's text follows it on
        // the next line or starts extraText itself.
        if (!"".equals(orderLine)) {
            extraText = orderLine + "\n";
        } else {
            extraText = "";
        }
        String param2017Text = database.queryString(String.format("SELECT PAT FROM PA WHERE PAID = %d", 2017), false, false);
        storage.logDebug("zsup : %s", extraText);
        if (!"".equals(param2017Text)) {
            extraText = extraText + param2017Text;
        }
        // The percent goes through formatCurrency and gets a literal percent sign after the label.
        // With no positive EFPOUREM, the label is used alone.
        if (discountPercent > 0) {
            discountPercentText = String.format("%s %s%%", discountLabel, formatter.formatCurrency(discountPercent, false));
        } else {
            discountPercentText = discountLabel;
        }
        String legendDate = storage.getStringResource("PDF_legdat");
        String legendDueDate = storage.getStringResource("PDF_legdatetech");
        String legendPages = storage.getStringResource("PDF_legpgs");

        // Layout parameters depend on the document kind
        int layoutId;
        // documentKind 1, 2 and 3 map to PAN groups 3001, 3002 and 3003; any other kind reads
        // group 0.
        switch (documentKind) {
            case 1:
                layoutId = 3001;
                break;
            case 2:
                layoutId = 3002;
                break;
            case 3:
                layoutId = 3003;
                break;
            default:
                layoutId = 0;
                break;
        }
        // Each value is PANI2 of the row in that group whose PANI1 runs from 2223 to 2233. It
        // becomes a decimal string and keeps its fixed place in headerValues.
        String layout2223 = String.format("%d", database.queryInt(String.format("SELECT PANI2 FROM PAN WHERE CLID=%d AND PANI1=%d", layoutId, 2223), false, false));
        String layout2224 = String.format("%d", database.queryInt(String.format("SELECT PANI2 FROM PAN WHERE CLID=%d AND PANI1=%d", layoutId, 2224), false, false));
        String layout2225 = String.format("%d", database.queryInt(String.format("SELECT PANI2 FROM PAN WHERE CLID=%d AND PANI1=%d", layoutId, 2225), false, false));
        String layout2226 = String.format("%d", database.queryInt(String.format("SELECT PANI2 FROM PAN WHERE CLID=%d AND PANI1=%d", layoutId, 2226), false, false));
        String layout2227 = String.format("%d", database.queryInt(String.format("SELECT PANI2 FROM PAN WHERE CLID=%d AND PANI1=%d", layoutId, 2227), false, false));
        String layout2228 = String.format("%d", database.queryInt(String.format("SELECT PANI2 FROM PAN WHERE CLID=%d AND PANI1=%d", layoutId, 2228), false, false));
        String layout2229 = String.format("%d", database.queryInt(String.format("SELECT PANI2 FROM PAN WHERE CLID=%d AND PANI1=%d", layoutId, 2229), false, false));
        String layout2230 = String.format("%d", database.queryInt(String.format("SELECT PANI2 FROM PAN WHERE CLID=%d AND PANI1=%d", layoutId, 2230), false, false));
        String layout2231 = String.format("%d", database.queryInt(String.format("SELECT PANI2 FROM PAN WHERE CLID=%d AND PANI1=%d", layoutId, 2231), false, false));
        String layout2232 = String.format("%d", database.queryInt(String.format("SELECT PANI2 FROM PAN WHERE CLID=%d AND PANI1=%d", layoutId, 2232), false, false));
        String layout2233 = String.format("%d", database.queryInt(String.format("SELECT PANI2 FROM PAN WHERE CLID=%d AND PANI1=%d", layoutId, 2233), false, false));

        // The raw PANT text goes into headerValues as it is, and its parsed value decides whether
        // the four PANI3 values are read.
        String imageText = database.queryString(String.format("SELECT PANT FROM PAN WHERE CLID=%d AND PANI1=%d", 3004, 2300), false, false);
        int imageValue = formatter.parseIntSafe(imageText);
        int image2301 = 0, image2302 = 0, image2303 = 0, image2304 = 0;
        // With a value of zero or below, the four image values stay 0 and are passed as "0".
        if (imageValue > 0) {
            image2301 = database.queryInt(String.format("SELECT PANI3 FROM PAN WHERE CLID=%d AND PANI1=%d", 3004, 2301), false, false);
            image2302 = database.queryInt(String.format("SELECT PANI3 FROM PAN WHERE CLID=%d AND PANI1=%d", 3004, 2302), false, false);
            image2303 = database.queryInt(String.format("SELECT PANI3 FROM PAN WHERE CLID=%d AND PANI1=%d", 3004, 2303), false, false);
            image2304 = database.queryInt(String.format("SELECT PANI3 FROM PAN WHERE CLID=%d AND PANI1=%d", 3004, 2304), false, false);
        }
        String image2301Text = String.format("%d", image2301);
        String image2302Text = String.format("%d", image2302);
        String image2303Text = String.format("%d", image2303);
        String image2304Text = String.format("%d", image2304);

        // Signature placement
        int hasSignature = 0;
        int signaturePage = 0, signatureX = 0, signatureY = 0, signatureWidth = 0, signatureHeight = 0;
        // The SG row for this document supplies the signature box. SGPA holds the page counted
        // from 1.
        Cursor signatureCursor = DatabaseManager.database.rawQuery(String.format("SELECT SGPA,SGPX,SGPY,SGTX,SGTY FROM SG WHERE EFID=%d", ref), null);
        if (signatureCursor != null && signatureCursor.getCount() > 0) {
            signatureCursor.moveToFirst();
            int page = database.getIntOrZero(signatureCursor, 0);
            // A positive page is made zero-based (SGPA 2 becomes page 1) and turns hasSignature
            // on. A zero page or a missing row leaves all six values at 0.
            if (page > 0) {
                signaturePage = page - 1;
                signatureX = database.getIntOrZero(signatureCursor, 1);
                signatureY = database.getIntOrZero(signatureCursor, 2);
                signatureWidth = database.getIntOrZero(signatureCursor, 3);
                signatureHeight = database.getIntOrZero(signatureCursor, 4);
                hasSignature = 1;
            }
        }
        // Closed outside the if, so a row with page 0 is released too.
        if (signatureCursor != null) signatureCursor.close();
        String hasSignatureText = String.format("%d", hasSignature);
        String signaturePageText = String.format("%d", signaturePage);
        String signatureXText = String.format("%d", signatureX);
        String signatureYText = String.format("%d", signatureY);
        String signatureWidthText = String.format("%d", signatureWidth);
        String signatureHeightText = String.format("%d", signatureHeight);
        String param2010Text = String.format("%d", param2010);

        // Replace client placeholders in the free texts
        String headerText = String.format("%s", header);
        // replaceAll reads each placeholder text as a regular expression and each value as a
        // replacement pattern, where "$" and "\" have special meaning: the client's texts are
        // quoted where they are read, and the delay labels hold neither. The delay is substituted
        // first, so a zone or VAT id placeholder inside the delay text is replaced in the later
        // passes.
        headerText = headerText.replaceAll(storage.getStringResource("REMP_delcli"), paymentDelay);
        // The same four substitutions run over five texts: the header, setting 2012, the type
        // label, setting 2011 and extraText.
        String text2012 = param2012Text.replaceAll(storage.getStringResource("REMP_delcli"), paymentDelay);
        String typeText = documentTypeLabel.replaceAll(storage.getStringResource("REMP_delcli"), paymentDelay);
        String text2011 = param2011Text.replaceAll(storage.getStringResource("REMP_delcli"), paymentDelay);
        extraText = extraText.replaceAll(storage.getStringResource("REMP_delcli"), paymentDelay);
        headerText = headerText.replaceAll(storage.getStringResource("REMP_zon1cli"), clientZone1);
        text2012 = text2012.replaceAll(storage.getStringResource("REMP_zon1cli"), clientZone1);
        typeText = typeText.replaceAll(storage.getStringResource("REMP_zon1cli"), clientZone1);
        text2011 = text2011.replaceAll(storage.getStringResource("REMP_zon1cli"), clientZone1);
        extraText = extraText.replaceAll(storage.getStringResource("REMP_zon1cli"), clientZone1);
        headerText = headerText.replaceAll(storage.getStringResource("REMP_zon2cli"), clientZone2);
        text2012 = text2012.replaceAll(storage.getStringResource("REMP_zon2cli"), clientZone2);
        typeText = typeText.replaceAll(storage.getStringResource("REMP_zon2cli"), clientZone2);
        text2011 = text2011.replaceAll(storage.getStringResource("REMP_zon2cli"), clientZone2);
        extraText = extraText.replaceAll(storage.getStringResource("REMP_zon2cli"), clientZone2);
        // clientVatId comes from CLIDTVA at index 34 of the EF query. This pass runs last, so it
        // also catches placeholders brought in by the earlier passes.
        headerText = headerText.replaceAll(storage.getStringResource("REMP_idtvacli"), clientVatId);
        text2012 = text2012.replaceAll(storage.getStringResource("REMP_idtvacli"), clientVatId);
        typeText = typeText.replaceAll(storage.getStringResource("REMP_idtvacli"), clientVatId);
        text2011 = text2011.replaceAll(storage.getStringResource("REMP_idtvacli"), clientVatId);
        extraText = extraText.replaceAll(storage.getStringResource("REMP_idtvacli"), clientVatId);
        storage.logDebug("zsup : %s", extraText);

        // The list carries no keys; each value is identified only by its position, so inserting,
        // removing or reordering an add shifts the meaning of every later entry for the renderer.
        ArrayList<String> headerValues = new ArrayList<>();
        headerValues.add(headerText);
        headerValues.add(text2012);
        headerValues.add(clientName);
        headerValues.add(address);
        headerValues.add(subject);
        headerValues.add(documentTitle);
        headerValues.add(dateText);
        headerValues.add(dueDateText);
        headerValues.add(totalText);
        headerValues.add(netToPayText);
        headerValues.add(typeText);
        // param2023 and documentTypeText are decimal strings, matching the other numeric settings
        // in this list.
        headerValues.add(param2023);
        headerValues.add(text2011);
        headerValues.add(documentTypeText);
        headerValues.add(label2100);
        headerValues.add(label2101);
        headerValues.add(label2102);
        headerValues.add(label2103);
        headerValues.add(label2104);
        headerValues.add(label2105);
        headerValues.add(legendDate);
        headerValues.add(legendDueDate);
        headerValues.add(legendPages);
        headerValues.add(layout2223);
        headerValues.add(layout2224);
        headerValues.add(layout2225);
        headerValues.add(layout2226);
        headerValues.add(layout2227);
        headerValues.add(layout2228);
        headerValues.add(layout2229);
        headerValues.add(layout2230);
        headerValues.add(layout2231);
        headerValues.add(layout2232);
        headerValues.add(layout2233);
        headerValues.add(param2010Text);
        headerValues.add(imageText);
        headerValues.add(image2301Text);
        headerValues.add(image2302Text);
        headerValues.add(image2303Text);
        headerValues.add(image2304Text);
        headerValues.add(extraText);
        headerValues.add(discountLabel);
        headerValues.add(discountPercentText);
        headerValues.add(discountText);
        // The six signature values are all "0" when no signature page was set.
        headerValues.add(hasSignatureText);
        headerValues.add(signaturePageText);
        headerValues.add(signatureXText);
        headerValues.add(signatureYText);
        headerValues.add(signatureWidthText);
        headerValues.add(signatureHeightText);
        headerValues.add(label2107);
        headerValues.add(label2108);
        headerValues.add(shippingText);
        headerValues.add(label2109);
        headerValues.add(taxText);
        headerValues.add(label2110);
        headerValues.add(label2111);
        headerValues.add(label2112);
        headerValues.add(label2113);
        headerValues.add(label2114);
        headerValues.add(param1212);
        // The three billing entries below stay empty, with both flags "0", when the client has no
        // complete billing address.
        headerValues.add(showBillingAddress);
        headerValues.add(billingName);
        headerValues.add(billingAddress);
        headerValues.add(billingAddressFlag);
        headerValues.add(param2115Text);
        headerValues.add(param2116Text);

        // Document lines
        ArrayList<String> lines = new ArrayList<>();
        // Indexes below follow this select list: 2 is DFLI, 3 DFQT, 4 DFPU, 5 ARUN, 7 DFRE and 8
        // DFTVA. AR is LEFT JOINed, so a line with no matching article still appears.
        Cursor lineCursor = DatabaseManager.database.rawQuery(String.format("SELECT DFRA, DF.ARID, DFLI, DFQT, DFPU, ARUN, DFID, DFRE, DFTVA FROM DF LEFT JOIN AR ON(AR.ARID=DF.ARID) WHERE EFID=%d ORDER BY DFRA",
                ref), null);
        if (lineCursor != null && lineCursor.getCount() > 0) {
            lineCursor.moveToFirst();
            do {
                int quantity = database.getIntOrZero(lineCursor, 3);
                int unitPrice = database.getIntOrZero(lineCursor, 4);
                int lineDiscount = database.getIntOrZero(lineCursor, 7);
                int vatFlags = database.getIntOrZero(lineCursor, 8);
                // The total is computed for every row, but it is only printed when quantity or
                // price is non-zero.
                int lineTotal = formatter.applyDiscount(quantity, unitPrice, lineDiscount);
                String quantityText;
                String unitPriceText;
                String lineTotalText;
                String vatText;
                String lineDiscountText;
                // A row with zero quantity and zero price is a text-only line: every numeric
                // column is blank and only the DFLI label prints.
                if (quantity == 0 && unitPrice == 0) {
                    quantityText = "";
                    unitPriceText = "";
                    lineTotalText = "";
                    vatText = "";
                    lineDiscountText = "";
                } else {
                    if (showUnit > 0) {
                        quantityText = String.format("%s %s", formatter.formatPrice(quantity), database.getStringOrEmpty(lineCursor, 5));
                    } else {
                        quantityText = formatter.formatPrice(quantity);
                    }
                    unitPriceText = formatter.formatCurrency(unitPrice, false);
                    // Line discounts follow the document discount pattern: the value goes through
                    // formatCurrency with a percent sign, and zero or below prints nothing.
                    if (lineDiscount > 0) {
                        lineDiscountText = String.format("%s%%", formatter.formatCurrency(lineDiscount, false));
                    } else {
                        lineDiscountText = "";
                    }
                    lineTotalText = formatter.formatCurrency(lineTotal, false);
                    // VAT flags: bit 0, 1 and 2 select rate 1, 2 and 3
                    boolean usesVat1 = (vatFlags & 1) == 1;
                    boolean usesVat2 = (vatFlags & 2) == 2;
                    boolean usesVat3 = (vatFlags & 4) == 4;
                    // No bits gives "0.00%". One bit shows that rate's text or label, depending on
                    // vatDisplayMode. Two or more show the sum of the selected rates. Example:
                    // flags 3 add vatRate1 and vatRate2, and the sum is formatted as one
                    // percentage.
                    int vatCount = (usesVat1 ? 1 : 0) + (usesVat2 ? 1 : 0) + (usesVat3 ? 1 : 0);
                    if (vatCount == 0) {
                        vatText = "0.00%";
                    } else if (vatCount == 1) {
                        vatText = "";
                        if (usesVat1) {
                            vatText = vatDisplayMode == 1 ? vatRate1Text : vatLabel1;
                        }
                        if (usesVat2) {
                            vatText = vatDisplayMode == 1 ? vatRate2Text : vatLabel2;
                        }
                        if (usesVat3) {
                            vatText = vatDisplayMode == 1 ? vatRate3Text : vatLabel3;
                        }
                    } else {
                        int rateSum = 0;
                        if (usesVat1) {
                            rateSum += vatRate1;
                        }
                        if (usesVat2) {
                            rateSum += vatRate2;
                        }
                        if (usesVat3) {
                            rateSum += vatRate3;
                        }
                        vatText = String.format("%s%%", formatter.formatQuantity(rateSum, false));
                    }
                }
                // The six fields are joined by "@#@" after the "LI" tag: quantity, label, unit
                // price, line total, discount and VAT. A field holding that separator would add a
                // field.
                lines.add(String.format("LI@#@%s@#@%s@#@%s@#@%s@#@%s@#@%s", quantityText, database.getStringOrEmpty(lineCursor, 2), unitPriceText, lineTotalText,
                        lineDiscountText, vatText));
                storage.logDebug("SQL",
                        String.format("LI@#@%s@#@%s@#@%s@#@%s@#@%s@#@%s", quantityText, database.getStringOrEmpty(lineCursor, 2), unitPriceText, lineTotalText, lineDiscountText,
                        vatText));
            } while (lineCursor.moveToNext());
            // Closed only inside the if, after the last row has been read.
            lineCursor.close();
        }

        // VAT breakdown
        String vat0BaseText = "", vat0RateText = "", vat0AmountText = "", vat0Label = "";
        // The zero-rate slot is filled only when EFEFTXT0BA is positive, with fixed zero rate and
        // amount texts. Under tax regime 1 all four bases stay 0, so every slot stays empty.
        if (vat0Base > 0) {
            vat0BaseText = formatter.formatCurrency(vat0Base, false);
            vat0RateText = "0.00%";
            vat0AmountText = "0.00";
            vat0Label = "0.00%";
        }
        String vat1BaseText = "", vat1RateText = "", vat1AmountText = "", vat1Label = "";
        if (vat1Base > 0) {
            vat1BaseText = formatter.formatCurrency(vat1Base, false);
            vat1RateText = String.format("%s%%", formatter.formatQuantity(vat1Rate, false));
            vat1AmountText = formatter.formatCurrency(vat1Amount, false);
            // The stored rate is matched against the three configured rates in order, and the
            // first equal one gives the label. Example: vat1Rate equal to vatRate2 takes
            // vatLabel2. No match leaves the label empty while base, rate and amount still print.
            if (vat1Rate == vatRate1) {
                vat1Label = vatLabel1;
            } else if (vat1Rate == vatRate2) {
                vat1Label = vatLabel2;
            } else if (vat1Rate == vatRate3) {
                vat1Label = vatLabel3;
            }
        }
        String vat2BaseText = "", vat2RateText = "", vat2AmountText = "", vat2Label = "";
        if (vat2Base > 0) {
            vat2BaseText = formatter.formatCurrency(vat2Base, false);
            vat2RateText = String.format("%s%%", formatter.formatQuantity(vat2Rate, false));
            vat2AmountText = formatter.formatCurrency(vat2Amount, false);
            if (vat2Rate == vatRate1) {
                vat2Label = vatLabel1;
            } else if (vat2Rate == vatRate2) {
                vat2Label = vatLabel2;
            } else if (vat2Rate == vatRate3) {
                vat2Label = vatLabel3;
            }
        }
        String vat3BaseText = "", vat3RateText = "", vat3AmountText = "", vat3Label = "";
        if (vat3Base > 0) {
            vat3BaseText = formatter.formatCurrency(vat3Base, false);
            vat3RateText = String.format("%s%%", formatter.formatQuantity(vat3Rate, false));
            vat3AmountText = formatter.formatCurrency(vat3Amount, false);
            if (vat3Rate == vatRate1) {
                vat3Label = vatLabel1;
            } else if (vat3Rate == vatRate2) {
                vat3Label = vatLabel2;
            } else if (vat3Rate == vatRate3) {
                vat3Label = vatLabel3;
            }
        }
        // Four entries per slot (base, rate, amount, label) for slots 0 to 3, then the "FIN"
        // marker: 17 entries, whose meaning is set by position.
        ArrayList<String> totals = new ArrayList<>();
        totals.add(vat0BaseText);
        totals.add(vat0RateText);
        totals.add(vat0AmountText);
        totals.add(vat0Label);
        totals.add(vat1BaseText);
        totals.add(vat1RateText);
        totals.add(vat1AmountText);
        totals.add(vat1Label);
        totals.add(vat2BaseText);
        totals.add(vat2RateText);
        totals.add(vat2AmountText);
        totals.add(vat2Label);
        totals.add(vat3BaseText);
        totals.add(vat3RateText);
        totals.add(vat3AmountText);
        totals.add(vat3Label);
        totals.add("FIN");
        storage.logDebug("SQL", "fin génération DEVIS/FACTURE");

        boolean showPageTotal = pageTotalSetting > 0;
        // The same path is handed to both passes, so the writing pass produces the file at this
        // location.
        String documentName = storage.getPdfPath(ref);
        int nbpage;
        // With a page total, a first pass only counts the pages
        if (taxRegime == 1) {
            int pageTotal;
            // With a page total shown, a counting pass with muted set runs first. It returns
            // the page count, which the real pass then receives as pageTotal. Without it pageTotal
            // is 0 and only one pass runs.
            if (showPageTotal) {
                InvoicePdfRenderer counter = new InvoicePdfRenderer();
                counter.muted = true;
                counter.showPageNumbers = false;
                counter.totalPages = 0;
                pageTotal = counter.renderInvoice(documentKind, documentName, lines, headerValues, ref, 0, paperFormat);
            } else {
                pageTotal = 0;
            }
            InvoicePdfRenderer writer = new InvoicePdfRenderer();
            writer.muted = false;
            writer.showPageNumbers = showPageTotal;
            writer.totalPages = pageTotal;
            nbpage = writer.renderInvoice(documentKind, documentName, lines, headerValues, ref, 0, paperFormat);
        } else {
            // Same two-pass scheme as above, with InvoicePrinter: suppressed marks the counting
            // pass, and pageCount receives the counted total. Both passes also get the VAT totals
            // list.
            int pageTotal;
            if (showPageTotal) {
                InvoicePrinter counter = new InvoicePrinter();
                counter.suppressed = true;
                counter.showPageNumbers = false;
                counter.pageCount = 0;
                pageTotal = counter.renderTemplatePages(documentKind, documentName, lines, headerValues, ref, 0, paperFormat, totals);
            } else {
                pageTotal = 0;
            }
            InvoicePrinter writer = new InvoicePrinter();
            writer.suppressed = false;
            writer.showPageNumbers = showPageTotal;
            writer.pageCount = pageTotal;
            nbpage = writer.renderTemplatePages(documentKind, documentName, lines, headerValues, ref, 0, paperFormat, totals);
        }
        // Only the writing pass's count is stored, so EFNBP matches the file that was produced.
        String requete = String.format("UPDATE EF SET EFNBP=%d WHERE EFID=%d", nbpage, ref);
        database.executeSql(requete, false, false);
        storage.logDebug("SQL", requete);
        // Closes only what this call opened; when the caller passed false, the database stays open
        // for it.
        if (closeDatabase) {
            database.closeDatabase();
        }
        // The same count that was just written to EFNBP.
        return nbpage;
    }
}
