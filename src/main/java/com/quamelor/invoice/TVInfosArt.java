/*
 * Runs a list screen for editing one invoice line: its label, quantity, unit price, an optional
 * discount and up to three tax checkboxes. onCreate calls buildItems, which takes the article from
 * table AR in line edit mode 300, or from values already in settings in mode 301. buildItems also
 * reads the tax rates and labels from table PA, then hands the rows to a RowAdapter. Row ids link
 * the steps: 2001 to 2004 are the field rows and 1021 to 1023 the tax rows. onActionClick reads
 * those rows back into settings with editor result 1, while onBackClick sets result -1, and both
 * then close the screen.
 */
package com.quamelor.invoice;

import android.content.Intent;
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

public class TVInfosArt extends RecyclerActivity
{
    private RowAdapter adapter = null;
    private ArrayList<ReportItem> items = null;

    /**
     * Set from PA row 1020 in buildItems. When it is 1, onItemClick passes the toggled value to
     * selectRadioItem; any other value toggles the clicked row alone. It keeps the default 1 until
     * buildItems runs.
     */
    private int taxMode = 1;

    /**
     * Copied from settings in buildItems. Regime 1 hides the tax section, and regimes 2, 3 and 4
     * show one, two or three tax rows.
     */
    private int taxRegime = 1;          //REGIME DE TVA

    /**
     * Puts a picked value into the text of one of the four field rows. Ids outside 2001 to 2004
     * are ignored.
     */
    private void onFieldEdited(int fieldId, String newValue)
    {
        switch (fieldId)
        {
            case 2001:
            case 2002:
            case 2003:
            case 2004:
                adapter.setTextById(fieldId, newValue);
                break;
        }
    }

    /**
     * Builds the rows in a fixed order: title 1998, spacer 1999, label 2001, quantity 2002, price
     * 2003, optional discount 2004, the optional tax block, then a closing spacer. The database
     * stays open only around the AR and PA queries and is closed before the field rows are made.
     */
    private ArrayList<ReportItem> buildItems()
    {
        ArrayList<ReportItem> buffer = new ArrayList<>();

        buffer.add(new ReportItem(storage.getStringResource("TIT_detart"), 1998));
        buffer.add(new ReportItem("", 1999));

        String sql;
        Cursor cursor;
        // These defaults remain when the line edit mode is neither 300 nor 301, or when the AR
        // query finds no row.
        String label = "";
        int pu = 0;
        String resf = "";
        int tva = 0;

        storage.logDebug("SQL", String.format("CODE ARTICLE %d", settings.getFocusId()));
        storage.logDebug("SQL", String.format("tvart %d", settings.getLineTaxes()));

        dbManager.openDatabase();

        int discountMode = settings.getDiscountMode();

        //recherche des paramètres de l'article
        if (settings.getLineEditMode() == 300)
        {
            // Line edit mode 300 loads the article from AR by focus id. If no row matches, label and
            // resf stay empty and pu and tva stay 0, so no tax section is built.
            sql = String.format("SELECT ARLI, ARPU, ARTAX, ARRE FROM AR WHERE ARID=%d", settingsHelper.getFocusId());
            cursor = DatabaseManager.database.rawQuery(sql, null);
            if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                label = dbManager.getStringOrEmpty(cursor, 0);
                pu = dbManager.getIntOrZero(cursor, 1);
                tva = dbManager.getIntOrZero(cursor, 2);
                resf = dbManager.getStringOrEmpty(cursor, 3);
            }
            // The cursor is closed whether or not a row was found, before the PA queries run on
            // the same open database.
            if (cursor != null) cursor.close();
        }

        //mémorisation du régime de TVA
        taxRegime = settings.getTaxRegime();

        // PAID 1020 gives taxMode. PAID 1021 to 1023 each give one tax row its rate from PAI and
        // its label from PAT. These ids are the same ones given to the tax rows, which
        // onActionClick reads with getValueById.
        taxMode = getIntOption(String.format("SELECT PAI FROM PA WHERE PAID = %d", 1020));
        int taxRate1 = getIntOption(String.format("SELECT PAI FROM PA WHERE PAID = %d", 1021));
        String taxOptionLabel1 = getStringOption(String.format("SELECT PAT FROM PA WHERE PAID = %d", 1021));
        int taxRate2 = getIntOption(String.format("SELECT PAI FROM PA WHERE PAID = %d", 1022));
        String taxOptionLabel2 = getStringOption(String.format("SELECT PAT FROM PA WHERE PAID = %d", 1022));
        int taxRate3 = getIntOption(String.format("SELECT PAI FROM PA WHERE PAID = %d", 1023));
        String taxOptionLabel3 = getStringOption(String.format("SELECT PAT FROM PA WHERE PAID = %d", 1023));

        dbManager.closeDatabase();

        int quantity = 0;
        int discount = 0;
        int taxes = 0;

        // Line edit mode 301 reads values from settings instead of the database. The lineQuantity,
        // linePrice, label and lineTaxes slots are the ones onActionClick writes, so these round-trip.
        if (settings.getLineEditMode() == 301)
        {
            label = settingsHelper.getLabel();
            resf = settingsHelper.getCaption();

            quantity = settings.getLineQuantity();
            pu = settings.getLinePrice();
            discount = settings.getLineDiscount();

            tva = settings.getArticleTax();
            taxes = settings.getLineTaxes();
        }
        else
        {
            // Outside mode 301, the first tax starts checked when the article tax is positive and
            // the regime is 2, 3 or 4. Quantity starts at 100, in the same integer form that
            // onActionClick writes back through parseHundredths.
            if (tva > 0 && (taxRegime == 2 || taxRegime == 3 || taxRegime == 4))
                taxes = 1;
            quantity = 100;
            discount = 0;
        }

        //"ARTI_lib"
        String description = String.format("%s (%s)", storage.getStringResource("ARTI_lib"), resf);
        // The description joins the ARTI_lib resource with resf in parentheses, so an empty resf
        // still leaves "()" after the caption.
        buffer.add(new ReportItem(label, description, 0, 2000, 2001, 0, 0));

        //"Quantité"
        String quantityText = formatter.formatPriceDot(quantity);
        buffer.add(new ReportItem(quantityText, storage.getStringResource("ARTI_quant"), 0, 2000, 2002, 0, 0));

        //"ARTI_pu"
        String puText = formatter.formatPriceDot(pu);
        storage.logDebug("SQL", String.format("PU A%sA", puText));
        buffer.add(new ReportItem(puText, storage.getStringResource("ARTI_pu"), 0, 2000, 2003, 0, 0));

        //"Remise"
        if (discountMode == 23 || discountMode == 22)
        {
            // The discount row 2004 appears only when the discount mode setting is 22 or 23.
            String discountText = formatter.formatPriceDot(discount);
            buffer.add(new ReportItem(discountText, storage.getStringResource("ARTI_rem"), 0, 2000, 2004, 0, 0));
        }

        //PARAMETRES TAXES
        //"Paragraphe taxes"

        if (tva > 0 && taxRegime != 1)
        {
            // The tax block needs a positive article tax and a regime other than 1. Each regime
            // from 2 to 4 adds one row, so regime 3 shows rows 1021 and 1022.
            buffer.add(new ReportItem(storage.getStringResource("PRMENT_taxparag"), 1999));

            //Tva 1
            if (taxRegime == 2 || taxRegime == 3 || taxRegime == 4)
            {
                // Each tax row's starting state is one bit of taxes: 1 for the first row, 2 for
                // the second and 4 for the third. For taxes 5, rows 1021 and 1023 start checked
                // and 1022 does not.
                boolean isChecked1 = (taxes & 1) == 1;
                // An empty PAT label falls back to the GENE_adef resource before the rate is
                // appended.
                if ("".equals(taxOptionLabel1))
                    taxOptionLabel1 = storage.getStringResource("GENE_adef");

                String taxLabel = String.format(storage.getStringResource("PRMENT_taxx"), 1);
                // The text is the label, the rate from formatQuantity and a literal percent sign,
                // written %% in the format string.
                String taxValue = String.format("%s %s%%", taxOptionLabel1, formatter.formatQuantity(taxRate1, false));
                // Category 4 is the value onItemClick checks before toggling a row. The last
                // argument sets the row's starting value to 1 or 0.
                buffer.add(new ReportItem(taxValue, taxLabel, 4, 2003, 1021, 0, isChecked1 ? 1 : 0));
            }

            //Tva 2
            if (taxRegime == 3 || taxRegime == 4)
            {
                boolean isChecked2 = (taxes & 2) == 2;
                if ("".equals(taxOptionLabel2))
                    taxOptionLabel2 = storage.getStringResource("GENE_adef");
                String taxLabel = String.format(storage.getStringResource("PRMENT_taxx"), 2);
                String taxValue = String.format("%s %s%%", taxOptionLabel2, formatter.formatQuantity(taxRate2, false));
                buffer.add(new ReportItem(taxValue, taxLabel, 4, 2003, 1022, 0, isChecked2 ? 1 : 0));
            }

            //Tva 3
            if (taxRegime == 4)
            {
                boolean isChecked3 = (taxes & 4) == 4;
                if ("".equals(taxOptionLabel3))
                    taxOptionLabel3 = storage.getStringResource("GENE_adef");
                String taxLabel = String.format(storage.getStringResource("PRMENT_taxx"), 3);
                String taxValue = String.format("%s %s%%", taxOptionLabel3, formatter.formatQuantity(taxRate3, false));
                buffer.add(new ReportItem(taxValue, taxLabel, 4, 2003, 1023, 0, isChecked3 ? 1 : 0));
            }
        }

        buffer.add(new ReportItem("", 1999));

        return buffer;
    }

    private void prepareHeader()
    {
    }

    // gestion des clics sur une ligne
    public void onItemClick(View view, int position)
    {
        // elementId comes from getQuantity, and in radio mode it goes to selectRadioItem together
        // with the value that toggleFlag returns.
        ReportItem item = adapter.getItem(position);
        int controlType = item.getCategory();
        int elementId = item.getQuantity();

        hideKeyboard();

        if (controlType == 4)
        {
            if (taxMode == 1)
            {
                int valueId = item.toggleFlag();
                adapter.selectRadioItem(valueId, elementId);
            }
            else
            {
                item.toggleFlag();
            }

            // Every click on a tax row refreshes the whole list; clicks on rows of other
            // categories change nothing here.
            adapter.notifyDataSetChanged();
        }
    }

    public void onCodeSelected(long resultId, String code)
    {
        // The high int of resultId picks the field row that receives code.
        int buttonId = formatter.highInt(resultId);
        formatter.lowInt(resultId);

        onFieldEdited(buttonId, code);
    }

    @Override
    public void onActionClick()
    {
        adapter.clearEditFocus();

        settings.setEditorResult(1);
        String strVal = adapter.getLabelById(2002);
        // Quantity, price and discount are stored as the integers that parseHundredths returns.
        int intVal = formatter.parseHundredths(strVal);
        settings.setLineQuantity(intVal);
        strVal = adapter.getLabelById(2003);
        intVal = formatter.parseHundredths(strVal);
        settings.setLinePrice(intVal);
        strVal = adapter.getLabelById(2004);
        intVal = formatter.parseHundredths(strVal);
        // A discount below 0 or above 10000 is stored as 0, so 10000 is the largest value kept.
        if (intVal < 0 || intVal > 10000) intVal = 0;
        settings.setLineDiscount(intVal);
        strVal = adapter.getLabelById(2001);
        formatter.identity(strVal);
        settingsHelper.setLabel(strVal);

        int intTva1 = adapter.getValueById(1021);
        int intTva2 = adapter.getValueById(1022);
        int intTva3 = adapter.getValueById(1023);

        storage.logDebug("SQL", String.format("CODAGE TVA1 %d", intTva1));
        storage.logDebug("SQL", String.format("CODAGE TVA2 %d", intTva2));
        storage.logDebug("SQL", String.format("CODAGE TVA3 %d", intTva3));

        // une TVA cochée = un bit (1, 2, 4)
        int val = 0;
        // Any positive row value counts as checked. For example, the first and third rows checked
        // give 1 + 4 = 5, which buildItems decodes from getLineTaxes when line edit mode is 301.
        if (intTva1 > 0) val = 1;
        if (intTva2 > 0) val += 2;
        if (intTva3 > 0) val += 4;

        settings.setLineTaxes(val);

        storage.logDebug("SQL", String.format("CODAGE TVA FINALE %d", val));

        // Quitter l'activité
        setResult(RESULT_OK, new Intent());
        // This path and onBackClick both return RESULT_OK, so the caller tells a save from a
        // cancel by editor result 1 or -1.
        finishWithFade();
    }

    @Override
    public void onBackClick()
    {
        storage.playAlert(1057);
        // -1 marks a cancel, unlike the 1 set by onActionClick. No line values are written on this
        // path.
        settings.setEditorResult(-1);
        setResult(RESULT_OK, new Intent());
        finishWithFade();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent i = getIntent();
        int screenId = i.getIntExtra("paramId", 0);
        int newId = i.getIntExtra("creation", 0);

        actionButton.setVisibility(View.VISIBLE);
        prepareHeader();
        items = buildItems();

        // The adapter takes the list that buildItems has just filled, and items refers to that
        // same list.
        adapter = new RowAdapter(this, items, isPhoneLayout());
        adapter.setScreen(138, 0);
        adapter.setSubMode(3);
        adapter.setValueMode(1);

        RecyclerView recyclerView = findViewById(R.id.my_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }
}
