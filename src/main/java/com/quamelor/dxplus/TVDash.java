/*
 * Builds a dashboard for one year of sales, customer payments or taxes: a RecyclerView of rows
 * plus chart images that are drawn off-screen and saved as PNG files. onCreate first loads the
 * distinct years from the EF and RE tables. buildItems then fills twelve month amounts and four
 * quarter totals with SQL sums. refreshGraphs renders the charts from those fields, and
 * updateStatistics copies counts and formatted amounts onto the adapter. viewMode and the year
 * index of the matching year list decide every query, title and file name. Taps decoded in
 * onGraphTap open a PDF report, a graph screen or a choice dialog, and long taps switch chart
 * styles.
 */
package com.quamelor.dxplus;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quamelor.moteur.CodeLabel;
import com.quamelor.moteur.DatabaseManager;
import com.quamelor.moteur.RecyclerActivity;
import com.quamelor.moteur.ReportItem;
import com.quamelor.moteur.affGraph;
import com.quamelor.moteur.affPDF;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.utils.ColorTemplate;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * An Activity built on RecyclerActivity. It inherits storage, settings, formatter, prefsStore and
 * appHelper and uses them for files, saved options, number formatting, database access and sounds.
 */
public class TVDash extends RecyclerActivity {

    /**
     * pieSelector and barSelector are the style codes passed to addSection. They are switched by a
     * long press on each chart.
     */
    private int barSelector, pieSelector, viewMode;
    /**
     * Counts of distinct years read by loadYears from the RE table (regl) and the EF table
     * (facture). Each index selects one entry of reglYears or factureYears. Sales and tax modes
     * share the facture pair, and payment mode uses the regl pair.
     */
    private int reglYearCount, reglYearIndex, factureYearCount, factureYearIndex;
    /**
     * Document counts for the selected year. buildItems resets all three to zero and then fills
     * only the one that matches viewMode.
     */
    private int paymentCount, taxCount, salesCount;
    /**
     * Integer amounts in hundredths, since the charts divide them by 100 before plotting.
     * buildItems recomputes them on each refresh from the month fields, and onGraphTap,
     * updateStatistics and the chart builders read them.
     */
    private int grandTotal, quarterTotal4, quarterTotal3, quarterTotal2, quarterTotal1;
    /**
     * monthAmountN holds month N of the selected year for the current mode. They stay zero when
     * that mode has no years.
     */
    private int monthAmount12, monthAmount11, monthAmount10, monthAmount9, monthAmount8, monthAmount7, monthAmount6, monthAmount5, monthAmount4, monthAmount3, monthAmount2, monthAmount1;

    /**
     * Created in onCreate after the first buildItems and refreshGraphs. refreshDashboard, the
     * palette toggles and updateStatistics all write to it, so none of them may run before
     * onCreate.
     */
    private DashAdapter dashAdapter = null;
    /**
     * The same list object is handed to the adapter. refreshDashboard clears and refills it in
     * place, so the adapter never needs a new list.
     */
    private ArrayList<ReportItem> items = null;

    /**
     * viewMode starts at 1 here, but loadYears sets it to 0 during onCreate, so the screen always
     * opens in sales mode.
     */
    public TVDash() {
        dashAdapter = null;
        items = null;
        viewMode = 1;
    }

    /**
     * Year strings in ascending order, as returned by loadYears' SELECT DISTINCT ... ORDER BY. A
     * year's position in this list is both the saved year index and the CodeLabel id offered in
     * the year dialog.
     */
    ArrayList factureYears = null;
    ArrayList reglYears = null;

    /*
     * Graph building
     */

    private void renderBarChart(ArrayList ys, ArrayList xs, ArrayList legends, boolean isTablet, int imageType) {

        // Draws a bar chart without attaching it to a window, snapshots it to a bitmap and writes
        // it as PNG to the file chosen by imageType. Bars are half an x unit wide, so neighbouring
        // bars at x = 0, 1, 2 leave a gap between them.
        float bar_width = 0.5f;

        BarChart chart = new BarChart(this);
        // The size is fixed in pixels. It is set three ways (layout params, minimum size and
        // viewport dimensions) because the view is never laid out by a parent and would otherwise
        // have no size to draw into.
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(900, 357);

        chart.setLayoutParams(lp);

        chart.setMinimumWidth(900);
        chart.setMinimumHeight(357);
        chart.getViewPortHandler().setChartDimens(900, 357);

        // An ARGB colour whose alpha byte is below FF, so the saved image has a partly transparent
        // white background.
        chart.setBackgroundColor(Color.parseColor("#9BFFFFFF"));
        chart.setDrawGridBackground(false);
        // The drawing cache must be on before buildDrawingCache is called further down. It is
        // turned off again once the bitmap has been copied.
        chart.setDrawingCacheEnabled(true);

        Description info_descr = new Description();
        info_descr.setText("");
        chart.setDescription(info_descr);

        Legend lgd = chart.getLegend();
        lgd.setEnabled(false);

        // Both value axes are hidden entirely, with no labels, grid or axis line, so only the bars
        // and the month or slice names on the x axis are drawn.
        YAxis yLeft = chart.getAxisLeft();
        YAxis yRight = chart.getAxisRight();
        yLeft.setDrawLabels(false);
        yRight.setDrawLabels(false);
        yLeft.setDrawGridLines(false);
        yLeft.setDrawAxisLine(false);
        yRight.setDrawGridLines(false);
        yRight.setDrawAxisLine(false);

        chart.getXAxis().setDrawGridLines(false);

        // A copy of the labels that the anonymous formatter below can capture, since it needs a
        // final reference.
        final ArrayList labelTexts = new ArrayList();

        for (int i = 0; i < xs.size(); i++) {
            String lab = (String) xs.get(i);
            labelTexts.add(lab);
        }

        XAxis xl = chart.getXAxis();
        xl.setPosition(XAxis.XAxisPosition.BOTTOM);
        xl.setDrawGridLines(false);

        xl.setTextSize(8.0f);

        xl.setTextColor(Color.BLACK);
        xl.setDrawAxisLine(true);
        xl.setDrawGridLines(false);
        xl.setGranularityEnabled(true);
        // Each bar's x value is its list index (see the BarEntry loop below), so casting the axis
        // value to int gives the matching label. With granularity enabled, labels are requested
        // only at whole-number positions.
        xl.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {

                int loc = (int) value;
                return (String) labelTexts.get(loc);
            }
        });

        // One label slot per bar. For example, a four-month chart asks for four labels, at x = 0
        // to 3.
        xl.setLabelCount(xs.size());

        // Image type 3 is the slice bar chart, which can carry up to eight labels. They are tilted and
        // shrunk to fit.
        if (imageType == 3) {
            xl.setLabelRotationAngle(45.0f);
            xl.setTextSize(5.0f);
        }

        // adding data to chart
        ArrayList<BarEntry> yVals = new ArrayList<BarEntry>();

        // ys must hold Float objects, and must have as many entries as xs so every bar index has a
        // label. Bar i is placed at x = i.
        for (int i = 0; i < ys.size(); i++) {
            Float dat = (Float) ys.get(i);
            yVals.add(new BarEntry(i, dat));
        }

        BarDataSet set1 = new BarDataSet(yVals, "");

        // The pastel palette is copied first and then the Vordiplom palette into a ten-slot array,
        // which must be large enough for both. The data set cycles through these colours, so each
        // slice bar gets its own colour while there are no more bars than colours.
        if (imageType == 3) {
            int[] mColors = new int[10];
            int[] colors_src = null;
            int i = 0;

            colors_src = ColorTemplate.PASTEL_COLORS;
            for (int c : colors_src)
                mColors[i++] = c;

            colors_src = ColorTemplate.VORDIPLOM_COLORS;
            for (int c : colors_src)
                mColors[i++] = c;

            set1.setColors(mColors);

        } else {
            set1.setColor(Color.parseColor("#346986"));
        }

        BarData data = new BarData(set1);

        data.setBarWidth(bar_width); // set custom bar width

        chart.setData(data);

        // Measuring with UNSPECIFIED specs and then laying out at the measured size gives the
        // chart real bounds. Without this step the unattached view would draw nothing into the
        // bitmap.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        chart.measure(widthSpec, heightSpec);
        chart.layout(0, 0, chart.getMeasuredWidth(), chart.getMeasuredHeight());
        chart.buildDrawingCache(true);
        // The chart bitmap is copied before the drawing cache is turned off, so the PNG is written
        // from a bitmap the chart no longer controls.
        Bitmap b = Bitmap.createBitmap(chart.getChartBitmap());
        chart.setDrawingCacheEnabled(false);

        FileOutputStream out = null;

        try {
            // The file path comes from imageType, so each caller's type (1, 2 or 3) is also
            // its file identity. Two charts with the same type would write the same file. PNG is
            // lossless, so the quality value of 90 has no effect.
            out = new FileOutputStream(storage.getImageByType(imageType));
            b.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.close();
        } catch (Exception e) {
            // A failed write is only printed. The caller is not told, and the dashboard keeps
            // whatever file is already at that path.
            e.printStackTrace();

        }

    }

    private void renderPieChart(ArrayList ys, ArrayList xs, ArrayList legends, boolean isTablet, int imageType) {

        // Same off-screen snapshot approach as the bar chart, at 1200 by 460 pixels, with a legend
        // on the right that lists the slice names.
        PieChart chart = new PieChart(this);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(1200, 460);

        chart.setLayoutParams(lp);

        chart.setMinimumWidth(1200);
        chart.setMinimumHeight(460);
        chart.getViewPortHandler().setChartDimens(1200, 460);

        chart.setBackgroundColor(Color.parseColor("#9BFFFFFF"));
        chart.setDrawingCacheEnabled(true);

        Description info_descr = new Description();
        info_descr.setText("");
        chart.setDescription(info_descr);

        Legend lgd = chart.getLegend();
        lgd.setEnabled(true);

        // A small centre hole and transparent ring.
        chart.setDrawHoleEnabled(true);
        chart.setHoleRadius(7);
        chart.setTransparentCircleRadius(10);
        // With percent values on, each slice shows its share of the total. For example, slices of
        // 300 and 100 read 75% and 25% once PercentFormatter adds the percent sign.
        chart.setUsePercentValues(true);

        final float title_size = 10;

        Legend legend = chart.getLegend();
        legend.setWordWrapEnabled(true);
        legend.setTextSize(title_size);
        legend.setForm(Legend.LegendForm.CIRCLE);
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.CENTER);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
        legend.setOrientation(Legend.LegendOrientation.VERTICAL);

        // adding data to chart

        ArrayList<PieEntry> yVals1 = new ArrayList<PieEntry>();

        // Each amount is paired with the label at the same index, so xs must be at least as long
        // as ys. Those labels appear only in the legend, because entry labels are turned off
        // below.
        for (int i = 0; i < ys.size(); i++) {
            Float dat = (Float) ys.get(i);
            String lab = (String) xs.get(i);
            yVals1.add(new PieEntry(dat, lab));
        }

        PieDataSet dataSet = new PieDataSet(yVals1, "");

        dataSet.setColor(Color.parseColor("#346986"));
        dataSet.setSliceSpace(3f);
        dataSet.setSelectionShift(5f);
        dataSet.setValueTextSize(10.0f);

        chart.setEntryLabelColor(Color.BLACK);
        chart.setEntryLabelTextSize(10.0f);

        // The same two-palette colour table as the slice bar chart, so both chart kinds colour
        // their items in the same order.
        int[] mColors = new int[10];
        int[] colors_src = null;

        int i = 0;

        colors_src = ColorTemplate.PASTEL_COLORS;
        for (int c : colors_src)
            mColors[i++] = c;
        colors_src = ColorTemplate.VORDIPLOM_COLORS;
        for (int c : colors_src)
            mColors[i++] = c;

        dataSet.setColors(mColors);

        PieData data = new PieData(dataSet);
        chart.setData(data);

        // Values are drawn on the slices as percentages, and names are left to the legend. The
        // formatter is set on the PieData after it has been attached to the chart.
        dataSet.setDrawValues(true);
        chart.setDrawEntryLabels(false);
        data.setValueFormatter(new PercentFormatter());

        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        chart.measure(widthSpec, heightSpec);
        chart.layout(0, 0, chart.getMeasuredWidth(), chart.getMeasuredHeight());
        chart.buildDrawingCache(true);
        Bitmap b = Bitmap.createBitmap(chart.getChartBitmap());
        chart.setDrawingCacheEnabled(false);

        FileOutputStream out = null;

        try {
            // refreshGraphs passes image type 2 for this chart, so each new pie replaces the
            // previous pie file.
            out = new FileOutputStream(storage.getImageByType(imageType));

            b.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.close();

        } catch (Exception e) {
            e.printStackTrace();

        }

    }

    /**
     * periodCode is either a month number from 1 to 12 or one of the period codes 6012–6016
     * passed from onGraphTap. Both file names depend on the year, that code and the view mode.
     */
    private void printReport(int periodCode) {

        String linkedFile;

        String outPdfFile;

        storage.logDebug("SQL", String.format("periode selectionn\u00e9e %d", periodCode));

        // Two names are derived from the same year, period and mode. The one built with false is
        // the file that ReportBuilder writes into the report directory.
        linkedFile = formatter.buildReportFileName(currentPeriod(), periodCode, viewMode, false);

        outPdfFile = formatter.buildReportFileName(currentPeriod(), periodCode, viewMode, true);

        File outPath = new File(storage.getRapDir(), linkedFile);
        String outFileName = outPath.getAbsolutePath();
        storage.logDebug("SQL", String.format("fichier %s", outFileName));
        storage.logDebug("SQL", String.format("nomficout %s", outPdfFile));

        // Builds the report for the period and stops without any message if it produced nothing or
        // if either expected file is missing. Otherwise it opens affPDF with the year, mode and
        // period as extras.
        ReportBuilder reportBuilder = new ReportBuilder();

        int reportType = viewMode; // 0 = sales, 1 = customer payments, 2 = taxes

        int mainOption, subOption;

        mainOption = settings.getReportMainOption();
        subOption = settings.getReportSubOption();

        // Payment reports always drop the sub-option, and tax reports further down drop both
        // options. Only sales reports use both saved settings as they are.
        if (reportType == 1) {
            subOption = 0;
        }

        int count;

        // The title defaults to the sales text and is replaced for payments and taxes, which keeps
        // it in line with the option overrides.
        String titre = storage.getStringResource("PATE_vtes");
        if (viewMode == 1)
            titre = storage.getStringResource("PATE_enc");

        if (viewMode == 2) {
            mainOption = 0;
            subOption = 0;
            titre = storage.getStringResource("PATE_tax");
        }

        // The last argument is always true from this screen. The returned count is passed on as
        // p_nbp, and zero means there is nothing to display.
        count = reportBuilder.buildReport(viewMode, currentPeriod(), periodCode, outFileName, mainOption, subOption, true);

        if (count == 0) return;

        if (!appHelper.fileExists(outFileName)) return;

        // A second path, built by getRapFile with a final 0, must also exist before the viewer
        // starts, in addition to the file that was just written.
        String repPdf = storage.getRapFile(currentPeriod(), periodCode, viewMode, 0);

        if (!appHelper.fileExists(repPdf)) return;

        // p_tdoc 101 and p_clef 0 are fixed for every dashboard report. Only the year, the mode
        // and the period code change between calls.
        Intent i = new Intent(TVDash.this, affPDF.class);
        i.putExtra("titre", titre);
        i.putExtra("p_tdoc", 101);
        i.putExtra("p_clef", 0);
        i.putExtra("p_nbp", count);

        i.putExtra("p_rep_ann", currentPeriod());
        i.putExtra("p_rep_typ", viewMode);
        i.putExtra("p_rep_per", periodCode);

        i.putExtra("showEmailPrint", 1);

        // Started for a result with request code 150.
        startActivityForResultWithFade(i, 150);


    }

    //
    // Utilities
    //

    private ArrayList<ReportItem> buildItems() {

        // Runs the month queries for the current mode, derives the quarters and the year total,
        // and returns the fixed set of rows. It must run before refreshGraphs and
        // updateStatistics, which read the fields it sets.
        ArrayList<ReportItem> all_items = new ArrayList<ReportItem>();
        ReportItem item;

        prefsStore.openDatabase();

        // Everything is zeroed first, so a mode with no years shows zeros instead of the previous
        // mode's figures.
        quarterTotal1 = quarterTotal2 = quarterTotal3 = quarterTotal4 = grandTotal = 0;

        salesCount = paymentCount = taxCount = 0;

        prefsStore.openDatabase();

        monthAmount1 = monthAmount2 = monthAmount3 = monthAmount4 = monthAmount5 = monthAmount6 = monthAmount7 = monthAmount8 = monthAmount9 = monthAmount10 = monthAmount11 = monthAmount12 = 0;

        // Taxes also come from the EF table, so tax mode checks factureYearCount as sales mode
        // does, while payment mode checks reglYearCount. A mode whose year list is empty skips its
        // queries entirely.
        if (viewMode == 0) {

            if (factureYearCount > 0) {

                String year_in = currentPeriod();

                monthAmount1 = sumNetForMonth(year_in, 1);
                monthAmount2 = sumNetForMonth(year_in, 2);
                monthAmount3 = sumNetForMonth(year_in, 3);
                monthAmount4 = sumNetForMonth(year_in, 4);
                monthAmount5 = sumNetForMonth(year_in, 5);
                monthAmount6 = sumNetForMonth(year_in, 6);
                monthAmount7 = sumNetForMonth(year_in, 7);
                monthAmount8 = sumNetForMonth(year_in, 8);
                monthAmount9 = sumNetForMonth(year_in, 9);
                monthAmount10 = sumNetForMonth(year_in, 10);
                monthAmount11 = sumNetForMonth(year_in, 11);
                monthAmount12 = sumNetForMonth(year_in, 12);

                salesCount = countSalesForYear(year_in);

            }

        }


        if (viewMode == 2) {

            if (factureYearCount > 0) {

                String year_in = currentPeriod();

                monthAmount1 = sumTaxForMonth(year_in, 1);
                monthAmount2 = sumTaxForMonth(year_in, 2);
                monthAmount3 = sumTaxForMonth(year_in, 3);
                monthAmount4 = sumTaxForMonth(year_in, 4);
                monthAmount5 = sumTaxForMonth(year_in, 5);
                monthAmount6 = sumTaxForMonth(year_in, 6);
                monthAmount7 = sumTaxForMonth(year_in, 7);
                monthAmount8 = sumTaxForMonth(year_in, 8);
                monthAmount9 = sumTaxForMonth(year_in, 9);
                monthAmount10 = sumTaxForMonth(year_in, 10);
                monthAmount11 = sumTaxForMonth(year_in, 11);
                monthAmount12 = sumTaxForMonth(year_in, 12);

                taxCount = countTaxForYear(year_in);
            }

        }

        if (viewMode == 1) {

            if (reglYearCount > 0) {

                String year_in = currentPeriod();

                monthAmount1 = sumReglForMonth(year_in, 1);
                monthAmount2 = sumReglForMonth(year_in, 2);
                monthAmount3 = sumReglForMonth(year_in, 3);
                monthAmount4 = sumReglForMonth(year_in, 4);
                monthAmount5 = sumReglForMonth(year_in, 5);
                monthAmount6 = sumReglForMonth(year_in, 6);
                monthAmount7 = sumReglForMonth(year_in, 7);
                monthAmount8 = sumReglForMonth(year_in, 8);
                monthAmount9 = sumReglForMonth(year_in, 9);
                monthAmount10 = sumReglForMonth(year_in, 10);
                monthAmount11 = sumReglForMonth(year_in, 11);
                monthAmount12 = sumReglForMonth(year_in, 12);

                paymentCount = countReglForYear(year_in);

            }

        }

        // Quarters are built from the months: quarterTotal1 is months 1–3, up to quarterTotal4 for
        // months 10–12. For example, 1000 + 2000 + 0 gives 3000, and grandTotal is the sum of the
        // four quarters. All three modes reuse these same fields.
        quarterTotal1 = monthAmount1 + monthAmount2 + monthAmount3;
        quarterTotal2 = monthAmount4 + monthAmount5 + monthAmount6;
        quarterTotal3 = monthAmount7 + monthAmount8 + monthAmount9;
        quarterTotal4 = monthAmount10 + monthAmount11 + monthAmount12;

        grandTotal = quarterTotal1 + quarterTotal2 + quarterTotal3 + quarterTotal4;

        // The connection is closed before the rows are built, because the rows only need the
        // values already read.
        prefsStore.closeDatabase();

        String titre = storage.getStringResource("DASH_tit");

        // One header row (1998), three body rows (1900 to 1902) and a closing row (1999). The 1901
        // rows with a fifth value of 2 or 3 are added under the same viewMode conditions that
        // refreshGraphs uses to build image types 2 and 3.
        item = new ReportItem(titre, 1998);
        all_items.add(item);

        item = new ReportItem("", "", 0, 1900, 0, 0, 0);
        all_items.add(item);

        item = new ReportItem("", "", 0, 1901, 1, 0, 0);
        all_items.add(item);

        item = new ReportItem("", "", 0, 1902, 0, 0, 0);
        all_items.add(item);

        if (viewMode == 0 || viewMode == 1) {

            item = new ReportItem("", "", 0, 1901, 2, 0, 0);
            all_items.add(item);

        }

        if (viewMode == 0) {
            item = new ReportItem("", "", 0, 1901, 3, 0, 0);
            all_items.add(item);
        }

        item = new ReportItem("", 1999);
        all_items.add(item);

        return all_items;

    }

    private void refreshDashboard() {

        storage.logDebug("ARG", "recharge totale");

        // The list is emptied before the queries and refilled only after the new chart files
        // exist. notifyDataSetChanged is called last, once the rows and the adapter's labels are
        // up to date.
        items.clear();

        ArrayList<ReportItem> myItems = buildItems();

        refreshGraphs();

        items.addAll(myItems);

        updateStatistics();

        dashAdapter.notifyDataSetChanged();

    }

    /*
     * Database access
     */

    private int sumNetForMonth(String year_in, int month_in) {

        // Net amount for one month: the EFTYP=1 sum minus the EFTYP=2 sum among rows with EFARC=0
        // and EFTOP>0. For example, 150000 for type 1 and 20000 for type 2 give 130000, which
        // plots as 1300.00.
        int result;
        // strftime('%m') yields a two-digit month such as 03, so the month is zero-padded to match
        // it. The doubled %% in the format string leaves a single % in the SQL.
        String mois = String.format("%02d", month_in);

        String sql = String.format("SELECT SUM(EFMTHNET) FROM EF WHERE EFARC=0 AND EFTYP=1 AND EFTOP>0 AND strftime('%%Y',EFDA)='%s' AND strftime('%%m',EFDA)='%s'", year_in, mois);
        result = prefsStore.queryInt(sql, false, false);

        String sql2 = String.format("SELECT SUM(EFMTHNET) FROM EF WHERE EFARC=0 AND EFTYP=2 AND EFTOP>0 AND strftime('%%Y',EFDA)='%s' AND strftime('%%m',EFDA)='%s'", year_in, mois);

        result -= prefsStore.queryInt(sql2, false, false);

        return result;

    }

    /**
     * Counts EFTYP=1 and EFTYP=2 rows that have a non-zero net amount and adds them, so both types
     * raise the sales count even though their amounts are subtracted in the sums.
     */
    private int countSalesForYear(String year_in) {

        int result;

        String sql = String.format("SELECT COUNT(*) FROM EF WHERE EFMTHNET <> 0 AND EFARC=0 AND EFTYP=1 AND EFTOP>0 AND strftime('%%Y',EFDA)='%s'", year_in);
        result = prefsStore.queryInt(sql, false, false);

        String sql2 = String.format("SELECT COUNT(*) FROM EF WHERE EFMTHNET <> 0 AND EFARC=0 AND EFTYP=2 AND EFTOP>0 AND strftime('%%Y',EFDA)='%s'", year_in);
        int result2 = prefsStore.queryInt(sql2, false, false);
        result += result2;

        return result;

    }

    /**
     * COUNT(REMTH) counts only rows whose REMTH is not NULL, for every RE row dated in the given
     * year.
     */
    private int countReglForYear(String year_in) {

        int result;

        String sql = String.format("SELECT COUNT(REMTH) FROM RE WHERE strftime('%%Y',REDA)='%s'", year_in);

        result = prefsStore.queryInt(sql, false, false);

        return result;

    }

    /**
     * The same two-type count as for sales, but rows qualify by a non-zero EFMTTX, so documents
     * without tax are left out.
     */
    private int countTaxForYear(String year_in) {

        int result;

        String sql = String.format("SELECT COUNT(*) FROM EF WHERE EFMTTX <> 0 AND EFARC=0 AND EFTYP=1 AND EFTOP>0 AND strftime('%%Y',EFDA)='%s'", year_in);
        result = prefsStore.queryInt(sql, false, false);

        String sql2 = String.format("SELECT COUNT(*) FROM EF WHERE EFMTTX <> 0 AND EFARC=0 AND EFTYP=2 AND EFTOP>0 AND strftime('%%Y',EFDA)='%s'", year_in);
        int result2 = prefsStore.queryInt(sql2, false, false);
        result += result2;

        return result;

    }

    /**
     * Payments have no type split, so the month total is a single SUM of REMTH with no
     * subtraction.
     */
    private int sumReglForMonth(String year_in, int month_in) {

        int result;
        String mois = String.format("%02d", month_in);

        String sql = String.format("SELECT SUM(REMTH) FROM RE WHERE strftime('%%Y',REDA)='%s' AND strftime('%%m',REDA)='%s'", year_in, mois);
        result = prefsStore.queryInt(sql, false, false);

        return result;

    }

    /**
     * The tax amount, netted the same way as sales: the type 1 sum minus the type 2 sum for that
     * month.
     */
    private int sumTaxForMonth(String year_in, int month_in) {

        int result;
        String mois = String.format("%02d", month_in);

        String sql = String.format("SELECT SUM(EFMTTX) FROM EF WHERE EFARC=0 AND EFTYP=1 AND EFTOP>0 AND strftime('%%Y',EFDA)='%s' AND strftime('%%m',EFDA)='%s'", year_in, mois);
        result = prefsStore.queryInt(sql, false, false);

        String sql2 = String.format("SELECT SUM(EFMTTX) FROM EF WHERE EFARC=0 AND EFTYP=2 AND EFTOP>0 AND strftime('%%Y',EFDA)='%s' AND strftime('%%m',EFDA)='%s'", year_in, mois);
        result -= prefsStore.queryInt(sql2, false, false);

        return result;

    }

    /**
     * Resets the year lists, counts, totals, saved report options and style codes, then loads the
     * distinct years from both tables. It finishes by restoring the saved year indexes and forcing
     * sales mode.
     */
    private void loadYears() {

        String sql;
        String y;

        factureYears = new ArrayList();
        reglYears = new ArrayList();

        quarterTotal1 = quarterTotal2 = quarterTotal3 = quarterTotal4 = grandTotal = 0;

        // Both report options go back to 1 each time the screen is created, so choices made
        // elsewhere do not carry over into the dashboard's reports.
        settings.setReportMainOption(1);
        settings.setReportSubOption(1);

        // Default style codes. The two toggles flip between 6020 and 6021 and between 6022 and
        // 6023.
        pieSelector = 6020;
        barSelector = 6023;

        factureYearCount = factureYearIndex = reglYearCount = reglYearIndex = 0;

        Cursor cursor;

        prefsStore.openDatabase();

        // Uses the same EF filter as the sums and counts, so every listed year has at least one
        // row the dashboard queries can match.
        sql = String.format("SELECT DISTINCT strftime('%%Y',EFDA) as YEAR FROM EF WHERE EFARC=0 AND (EFTYP=1 OR EFTYP=2) AND EFTOP>0 ORDER BY YEAR ASC");
        cursor = DatabaseManager.database.rawQuery(sql, null);

        // The do-while reads the first row before testing moveToNext, so it is entered only when
        // the cursor has at least one row.
        if ((cursor != null) && (cursor.getCount() > 0)) {

            cursor.moveToFirst();
            do {
                y = prefsStore.getStringOrEmpty(cursor, 0);
                factureYears.add(y);
                factureYearCount++;
            } while (cursor.moveToNext());

        }
        if (cursor != null) cursor.close();


        sql = String.format("SELECT DISTINCT strftime('%%Y',REDA) as YEAR FROM RE ORDER BY YEAR ASC");
        cursor = DatabaseManager.database.rawQuery(sql, null);

        if ((cursor != null) && (cursor.getCount() > 0)) {

            cursor.moveToFirst();
            do {
                y = prefsStore.getStringOrEmpty(cursor, 0);
                reglYears.add(y);
                reglYearCount++;
            } while (cursor.moveToNext());

        }
        if (cursor != null) cursor.close();

        prefsStore.closeDatabase();

        int yearStatus;

        yearStatus = settings.getInvoiceYearIndex();
        // A saved index is used only while it is below the current count; otherwise the index
        // stays 0, the oldest year. For example, a saved 3 with only two years gives index 0.
        if (yearStatus < factureYearCount) factureYearIndex = yearStatus;

        yearStatus = settings.getPaymentYearIndex();
        if (yearStatus < reglYearCount) reglYearIndex = yearStatus;

        viewMode = 0;

    }

    @Override
    public void onBackClick() {
        // Sound 1057 is the same one played on dashboard taps and palette toggles.
        appHelper.playAlert(1057);
        finishWithFade();
    }

    @Override
    public void onActionClick() {
    }

    /**
     * Applies a dialog pick. Code 263 switches mode and refreshes only when the mode actually
     * changes. Code 264 stores the year index for the current mode's list in the field and in
     * settings, but only when that list has at least two years, the same test the dialog uses.
     */
    public void onOptionChosen(int choix_in, int currentChoice) {

        if (choix_in == 263) {

            if (viewMode != currentChoice) {
                viewMode = currentChoice;
                refreshDashboard();
            }

        }

        if (choix_in == 264) {

            if (viewMode == 0 || viewMode == 2) {

                // Sales and tax modes share the facture year list and its saved index, so choosing
                // a year in one mode also changes it for the other.
                if (factureYearCount != 0 && factureYearCount != 1) {
                    factureYearIndex = currentChoice;
                    settings.setInvoiceYearIndex(currentChoice);
                    refreshDashboard();
                }

            }

            if (viewMode == 1) {

                if (reglYearCount != 0 && reglYearCount != 1) {
                    reglYearIndex = currentChoice;
                    settings.setPaymentYearIndex(currentChoice);
                    refreshDashboard();
                }

            }

        }

    }

    /**
     * 263 lists the view modes. The tax mode is offered only when getTaxRegime() is not 1. 264 lists
     * years with their list index as code, and returns without a dialog when there are fewer than
     * two.
     */
    public void showOptionsDialog(final int choix_in) {

        // Each entry pairs a code with its visible label. Tapping a row returns the code, not the
        // row position.
        final ArrayList<CodeLabel> options = new ArrayList<CodeLabel>();

        if (choix_in == 264) {

            if (viewMode == 0 || viewMode == 2) {

                // a single year leaves nothing to choose from
                if (factureYearCount == 0 || factureYearCount == 1)
                    return;

                if (factureYears != null) {
                    int count = factureYears.size();

                    if (count > 0) {
                        for (int i = 0; i < count; i++) {
                            String libelle = (String) factureYears.get(i);
                            options.add(new CodeLabel(i, libelle));
                        }
                    }

                }

            }

            if (viewMode == 1) {

                if (reglYearCount == 0 || reglYearCount == 1)
                    return;

                if (reglYears != null) {
                    int count = reglYears.size();

                    if (count > 0) {
                        for (int i = 0; i < count; i++) {
                            String libelle = (String) reglYears.get(i);
                            options.add(new CodeLabel(i, libelle));
                        }
                    }

                }

            }

        }

        if (choix_in == 263) {

            // Codes 0, 1 and 2 are the viewMode values, and onOptionChosen stores the picked code
            // straight into viewMode.
            options.add(new CodeLabel(0, storage.getStringResource("MENU_factures")));
            options.add(new CodeLabel(1, storage.getStringResource("MENU_regl")));

            if (settings.getTaxRegime() != 1)
                options.add(new CodeLabel(2, storage.getStringResource("PRMENT_taxparag")));

        }

        ArrayList<String> itemNames = new ArrayList<String>();
        for (CodeLabel option : options) {
            itemNames.add(option.getLabel());
        }
        // The item array must keep the order of options, because the click position is used to
        // index options.
        final CharSequence[] items = itemNames.toArray(new CharSequence[itemNames.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(TVDash.this);
        builder.setTitle(null).setItems(items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the position in the list shown. For example, when the tax entry is
                // hidden, positions 0 and 1 still map to codes 0 and 1.
                int option_id = options.get(which).getId();
                onOptionChosen(choix_in, option_id);
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();

        // The dialog is styled after show(), once its views have been created.
        styleDialog(dialog, false);

    }

    //
    // Main chart
    //

    public void buildMonthGraph(boolean isTablet) {

        // The chart is skipped when the quarter totals sum to zero. With net amounts, this also
        // happens when positive and negative months cancel exactly. The previous chart file is
        // then deleted, so no other mode's or year's chart shows.
        if (quarterTotal1 + quarterTotal2 + quarterTotal3 + quarterTotal4 == 0) {
            storage.deleteFile(storage.getImageByType(1));
            return;
        }

        int chartType;
        String amountLabel, monthLabel;

        String periodTitle = "";

        // The euro sign is replaced by the text EUR before it goes into the chart titles.
        String devise = settingsHelper.getCurrency();
        if ("\u20ac".equals(devise))
            devise = "EUR";

        // Tax mode gets an empty title and amount label.
        if (viewMode == 0) {

            periodTitle = String.format(storage.getStringResource("RAP_vta"), currentPeriod(), devise);
            amountLabel = storage.getStringResource("GRAPH_mtfac");

        } else if (viewMode == 1) {

            periodTitle = String.format(storage.getStringResource("RAP_ena"), currentPeriod(), devise);
            amountLabel = storage.getStringResource("GRAPH_mtenc");

        } else {
            periodTitle = "";
            amountLabel = "";
        }

        monthLabel = "";
        int count_month = 0;

        // the chart stops at the last month with a non-zero amount
        if (monthAmount12 != 0)
            count_month = 12;
        else if (monthAmount11 != 0)
            count_month = 11;
        else if (monthAmount10 != 0)
            count_month = 10;
        else if (monthAmount9 != 0)
            count_month = 9;
        else if (monthAmount8 != 0)
            count_month = 8;
        else if (monthAmount7 != 0)
            count_month = 7;
        else if (monthAmount6 != 0)
            count_month = 6;
        else if (monthAmount5 != 0)
            count_month = 5;
        else if (monthAmount4 != 0)
            count_month = 4;
        else if (monthAmount3 != 0)
            count_month = 3;
        else if (monthAmount2 != 0)
            count_month = 2;
        else
            count_month = 1;

        // Month 1 is always plotted, even at zero. For example, amounts only in months 1 to 4 give
        // count_month = 4 and four bars, while a year with only month 1 non-zero gives a single
        // bar.
        ArrayList yVals = new ArrayList();
        ArrayList xTags = new ArrayList();

        // Converts hundredths to units for plotting. For example, 123456 becomes 1234.56.
        yVals.add(monthAmount1 / 100f);
        monthLabel = storage.getStringResource("GRAPH_m1");
        xTags.add(monthLabel);

        if (count_month >= 2) {
            yVals.add(monthAmount2 / 100f);
            monthLabel = storage.getStringResource("GRAPH_m2");
            xTags.add(monthLabel);
        }

        if (count_month >= 3) {
            yVals.add(monthAmount3 / 100f);
            monthLabel = storage.getStringResource("GRAPH_m3");
            xTags.add(monthLabel);
        }

        if (count_month >= 4) {
            yVals.add(monthAmount4 / 100f);
            monthLabel = storage.getStringResource("GRAPH_m4");
            xTags.add(monthLabel);
        }

        if (count_month >= 5) {
            yVals.add(monthAmount5 / 100f);
            monthLabel = storage.getStringResource("GRAPH_m5");
            xTags.add(monthLabel);
        }

        if (count_month >= 6) {
            yVals.add(monthAmount6 / 100f);
            monthLabel = storage.getStringResource("GRAPH_m6");
            xTags.add(monthLabel);
        }

        if (count_month >= 7) {
            yVals.add(monthAmount7 / 100f);
            monthLabel = storage.getStringResource("GRAPH_m7");
            xTags.add(monthLabel);
        }

        if (count_month >= 8) {
            yVals.add(monthAmount8 / 100f);
            monthLabel = storage.getStringResource("GRAPH_m8");
            xTags.add(monthLabel);
        }

        if (count_month >= 9) {
            yVals.add(monthAmount9 / 100f);
            monthLabel = storage.getStringResource("GRAPH_m9");
            xTags.add(monthLabel);
        }

        if (count_month >= 10) {
            yVals.add(monthAmount10 / 100f);
            monthLabel = storage.getStringResource("GRAPH_m10");
            xTags.add(monthLabel);
        }

        if (count_month >= 11) {
            yVals.add(monthAmount11 / 100f);
            monthLabel = storage.getStringResource("GRAPH_m11");
            xTags.add(monthLabel);
        }

        if (count_month >= 12) {
            yVals.add(monthAmount12 / 100f);
            monthLabel = storage.getStringResource("GRAPH_m12");
            xTags.add(monthLabel);
        }

        ArrayList legends = new ArrayList();
        legends.add(periodTitle);
        legends.add(amountLabel);
        legends.add("0");

        // 2346 sends renderChart to the bar renderer. The result is stored as image type 1, the
        // monthly chart.
        chartType = 2346;

        // Nothing is drawn when isTablet is false. refreshGraphs always passes true.
        if (isTablet) {
            renderChart(yVals, xTags, legends, chartType, isTablet, 1);
        }


    }

    /**
     * Must run after buildItems, since every chart reads the month and quarter fields. Taxes get
     * only the monthly bars, payments add the pie, and sales add the slice bar chart as well.
     * Their files are keyed by image type 1, 2 and 3.
     */
    public void refreshGraphs() {

        buildMonthGraph(true);

        if (viewMode != 2) buildGraph(viewMode, pieSelector, 2, 2345, true);

        if (viewMode == 0) buildGraph(viewMode, barSelector, 3, 2346, true);

    }

    /**
     * The viewMode parameter hides the field of the same name inside this method, and every caller
     * passes the field. addSection fills slices for the given style code. Each slice is a string
     * with an amount and a label joined by @#@. The result is drawn as a pie (2345) or bars (2346)
     * into the file for imageType.
     */
    public void buildGraph(int viewMode, int style, int imageType, int chartType, boolean isTablet) {

        // Same zero test as the monthly chart, but only this chart's own file is deleted.
        if (quarterTotal1 + quarterTotal2 + quarterTotal3 + quarterTotal4 == 0) {
            storage.deleteFile(storage.getImageByType(imageType));
            return; // no data
        }

        String amountLabel;

        String devise = settings.getCurrency();
        if ("\u20ac".equals(devise)) devise = "EUR";

        String periodTitle = "";

        if (viewMode == 0) {

            periodTitle = String.format(storage.getStringResource("RAP_vta"), currentPeriod(), devise);
            amountLabel = storage.getStringResource("GRAPH_mtfac");

        } else if (viewMode == 1) {

            periodTitle = String.format(storage.getStringResource("RAP_ena"), currentPeriod(), devise);
            amountLabel = storage.getStringResource("GRAPH_mtenc");

        } else {
            periodTitle = "";
            amountLabel = "";
        }

        // addSection receives the empty list and fills it with one string per slice for the mode,
        // style and year.
        ReportBuilder reportBuilder = new ReportBuilder();
        ArrayList slices = new ArrayList();

        reportBuilder.addSection(slices, viewMode, style, currentPeriod());

        int count = slices.size();
        // With no slices, the previous file of this chart is deleted.
        if (count <= 0) {
            storage.deleteFile(storage.getImageByType(imageType));
            return;
        }

        ArrayList myslices = new ArrayList();

        // Up to eight slices are shown as they are. For example, eleven slices become the first
        // seven plus one slice holding the sum of the amounts of slices 8 to 11, eight in all.
        if (count <= 8) {
            storage.logDebug("ZUG", "MOINS DE 10");
            for (int i=0; i<count; i++) myslices.add((String) slices.get(i));
        } else {
            storage.logDebug("ZUG", "PLUS DE 10");

            // the first seven slices are kept, the rest are summed into one "other" slice
            float othersTotal = 0f;
            // myIndex starts counting at 1, so "< 8" keeps positions 1 to 7. From the eighth slice
            // on, only the amount is added to othersTotal.
            int myIndex = 0;
            String[] workSplit;
            String workLabel = "";

            for (int i=0; i<count; i++) {

                myIndex++;
                if (myIndex < 8) {
                    myslices.add((String) slices.get(i));
                } else {
                    workLabel = (String) slices.get(i);
                    // Only the amount part before @#@ is kept for the grouped slices. Their labels
                    // are dropped.
                    workSplit = workLabel.split("@#@");

                    if (workSplit.length > 0) {
                        workLabel = workSplit[0];
                        othersTotal += formatter.parseLocalizedFloat(workLabel);
                    }

                }

            }

            // The grouped slice is added only when its total is non-zero. It is written back in
            // the same amount@#@label form with two decimals, so the loop below parses it like the
            // others.
            if (othersTotal != 0) {
                DecimalFormat df1 = new DecimalFormat("0.00");
                workLabel = df1.format(othersTotal);

                String autresStr = storage.getStringResource("DASH_autres");
                workLabel = String.format("%s@#@%s", workLabel, autresStr);
                myslices.add(workLabel);
            }

        }

        ArrayList yVals = new ArrayList();
        ArrayList xTags = new ArrayList();

        storage.logDebug("SQL", "PLANTAGE");

        String workLabel, workRest;
        String[] workSplit;
        float workFloat;

        int sliceCount = myslices.size();

        // Each slice is split on @#@. The first part becomes the plotted amount and the second the
        // label. A string without a separator gives an empty label, and an empty first part is
        // parsed like any other.
        for (int i=0; i<sliceCount; i++) {

            workLabel = (String) myslices.get(i);
            workSplit = workLabel.split("@#@");
            workLabel = "";
            workRest = "";
            workFloat = 0f;

            if (workSplit.length > 0) {
                workLabel = workSplit[0];
                workFloat = formatter.parseLocalizedFloat(workLabel);
            }

            if (workSplit.length > 1) {
                workRest = workSplit[1];
            }


            yVals.add(workFloat);

            workLabel = workRest;
            xTags.add(workLabel);

            storage.logDebug("ZAG", workLabel);

        }

        storage.logDebug("ZAG", "");

        ArrayList legends = new ArrayList();
        legends.add(periodTitle);
        legends.add(amountLabel);
        legends.add("1");

        // The pie and the slice bars differ only in chartType and imageType. The label and amount
        // lists are built the same way.
        renderChart(yVals, xTags, legends, chartType, isTablet, imageType);


    }

    /**
     * Any value other than 6022 becomes 6022, so the bar style ends up on one of the two codes.
     * Only the slice bar file (image type 3) is redrawn, and only the row at idBut_in is
     * refreshed, with its new label.
     */
    public void toggleBarPalette(int idBut_in) {

        appHelper.playAlert(1057);

        if (barSelector == 6022)
            barSelector = 6023;
        else
            barSelector = 6022;

        buildGraph(viewMode, barSelector, 3, 2346, true);

        dashAdapter.princLabel = barPaletteLabel();

        dashAdapter.notifyItemChanged(idBut_in);

    }

    /**
     * Flips between the two pie styles, redraws only image type 2, and refreshes just the row that
     * was long-pressed.
     */
    public void togglePiePalette(int idBut_in) {

        appHelper.playAlert(1057);

        if (pieSelector == 6020) {
            pieSelector = 6021;
        } else {
            pieSelector = 6020;
        }

        buildGraph(viewMode, pieSelector, 2, 2345, true);

        dashAdapter.swapLabel = pieLabel();
        dashAdapter.notifyItemChanged(idBut_in);

    }

    /**
     * Chooses the renderer from the chart type. A type other than 2345 or 2346 draws nothing and
     * leaves the previous file in place.
     */
    public void renderChart(ArrayList yVals, ArrayList xTags, ArrayList legends, int chartType, boolean isTablet, int imageType) {

        if (chartType == 2346) {
            renderBarChart(yVals, xTags, legends, isTablet, imageType);
        }

        if (chartType == 2345) {
            renderPieChart(yVals, xTags, legends, isTablet, imageType);
        }

    }

    public void onItemClick(View view, int pos) {

        ReportItem item_at = dashAdapter.getItem(pos);

        item_at.getTitle();
        item_at.getCategory();

        hideKeyboard();

    }

    /**
     * The element code is the low int of the packed id.
     */
    public void onGraphTap(long virtualID) {

        formatter.highInt(virtualID);
        int resourceID = formatter.lowInt(virtualID);

        appHelper.playAlert(1057);

        // Quarter codes 401 to 404 print periods 6012 to 6015, codes 500 to 511 print months 1 to
        // 12, and 602 prints the whole year as 6016. Each report opens only when its amount is
        // non-zero. For example, 505 prints month 6 only if monthAmount6 is not 0.
        switch (resourceID) {

            case 401:

                if (quarterTotal1 != 0) printReport(6012);
                break;

            case 402:

                if (quarterTotal2 != 0) printReport(6013);
                break;

            case 403:

                if (quarterTotal3 != 0) printReport(6014);
                break;

            case 404:

                if (quarterTotal4 != 0) printReport(6015);
                break;

            case 500:
                if (monthAmount1 != 0) printReport(1);
                break;

            case 501:
                if (monthAmount2 != 0) printReport(2);
                break;

            case 502:
                if (monthAmount3 != 0) printReport(3);
                break;

            case 503:
                if (monthAmount4 != 0) printReport(4);
                break;

            case 504:
                if (monthAmount5 != 0) printReport(5);
                break;

            case 505:
                if (monthAmount6 != 0) printReport(6);
                break;

            case 506:
                if (monthAmount7 != 0) printReport(7);
                break;

            case 507:
                if (monthAmount8 != 0) printReport(8);
                break;

            case 508:
                if (monthAmount9 != 0) printReport(9);
                break;

            case 509:
                if (monthAmount10 != 0) printReport(10);
                break;

            case 510:
                if (monthAmount11 != 0) printReport(11);
                break;

            case 511:
                if (monthAmount12 != 0) printReport(12);
                break;

            case 600:
                showOptionsDialog(263);
                break;

            case 601:
                showOptionsDialog(264);
                break;

            case 602:
                if (grandTotal != 0) printReport(6016);
                break;

            case 603:
            case 604:
                // graph
                {

                    storage.logDebug("SQL", String.format("tag %d", resourceID));

                    String devise = settingsHelper.getCurrency();
                    if ("\u20ac".equals(devise))
                        devise = "EUR";

                    String titre = "";

                    if (viewMode == 0) {

                        titre = String.format(storage.getStringResource("RAP_vta"), currentPeriod(), devise);

                    } else if (viewMode == 1) {

                        titre = String.format(storage.getStringResource("RAP_ena"), currentPeriod(), devise);

                    } else {
                        titre = "";
                    }


                    // 603 opens affGraph with lequel 1 and 604 with lequel 2, both with the same
                    // title.
                    int lequel = 1;

                    if (resourceID == 604) lequel = 2;

                    Intent i = new Intent(TVDash.this, affGraph.class);
                    i.putExtra("lequel", lequel);
                    i.putExtra("titre", titre);

                    startActivityWithFade(i);
                }
                break;

            // Built like the 603 and 604 case but with lequel 3.
            case 606:
                // graph
                {

                    storage.logDebug("SQL", String.format("tag %d", resourceID));

                    String devise = settingsHelper.getCurrency();
                    if ("\u20ac".equals(devise))
                        devise = "EUR";

                    String titre = "";

                    if (viewMode == 0) {

                        titre = String.format(storage.getStringResource("RAP_vta"), currentPeriod(), devise);

                    } else if (viewMode == 1) {

                        titre = String.format(storage.getStringResource("RAP_ena"), currentPeriod(), devise);

                    } else {
                        titre = "";
                    }

                    int lequel = 3;

                    Intent i = new Intent(TVDash.this, affGraph.class);
                    i.putExtra("lequel", lequel);
                    i.putExtra("titre", titre);

                    startActivityWithFade(i);
                }
                break;
        }

    }

    /**
     * refID is passed on as the adapter position to refresh. 605 switches the pie style and 607
     * the column style, and other codes are ignored.
     */
    public void onGraphLongTap(long virtualID, int refID) {

        formatter.highInt(virtualID);
        int resourceID = formatter.lowInt(virtualID);

        switch (resourceID) {

            case 605: // pie
                storage.logDebug("SQL", String.format("tag %d", resourceID));
                togglePiePalette(refID);
                break;

            case 607: // column
                storage.logDebug("SQL", String.format("tag %d", resourceID));
                toggleBarPalette(refID);
                break;

        }

    }

    public String getReportTitle(int vuOption) {

        String title = "";

        switch (vuOption) {

            case 0: // doc vtes
                title = storage.getStringResource("MENU_factures");
                break;

            case 1: // encaissements
                // The payments title is padded with a space on each side. The other two titles are
                // used as they are.
                title = String.format(" %s ", storage.getStringResource("MENU_regl"));
                break;

            case 2:
                title = storage.getStringResource("PRMENT_taxparag");
                break;

        }

        return title;

    }

    /**
     * Returns an empty string for any style code other than 6022 or 6023.
     */
    public String barPaletteLabel() {

        String barPalette = "";

        if (barSelector == 6022) {
            barPalette = storage.getStringResource("DASH_pala");
        } else {
            if (barSelector == 6023) {
                barPalette = storage.getStringResource("DASH_palfa");
            }
        }

        return barPalette;

    }

    /**
     * Returns an empty string for any style code other than 6020 or 6021.
     */
    public String pieLabel() {

        String slicePalette = "";

        if (pieSelector == 6020) {
            slicePalette = storage.getStringResource("DASH_palc");
        } else {
            if (pieSelector == 6021) {
                slicePalette = storage.getStringResource("DASH_palfc");
            }
        }

        return slicePalette;

    }

    /**
     * Returns the selected year for the current mode. It gives <--> when that mode has no years,
     * and an empty string if the list is null or the index is past its end. The result goes into
     * the SQL, the report file names and the titles.
     */
    String currentPeriod() {

        String year_text = "";

        if (viewMode == 0 || viewMode == 2) {

            int year_in = factureYearIndex;

            if (factureYearCount == 0) {
                year_text = "<-->";
            } else {

                if (factureYears != null) {
                    int count = factureYears.size();
                    if (count > 0) {
                        if (year_in < count) {
                            year_text = (String) factureYears.get(year_in);
                        }
                    }
                }

            }

        }

        if (viewMode == 1) {

            int year_in = reglYearIndex;

            if (reglYearCount == 0) {
                year_text = "<-->";
            } else {

                if (reglYears != null) {
                    int count = reglYears.size();
                    if (count > 0) {
                        if (year_in < count) {
                            year_text = (String) reglYears.get(year_in);
                        }
                    }
                }

            }

        }

        return year_text;

    }


    /**
     * Writes the mode title, the year, the count line and all sixteen formatted amounts onto the
     * adapter's fields. It does not notify the adapter, so the caller must do so, as
     * refreshDashboard does.
     */
    public void updateStatistics() {

        dashAdapter.actLabel = getReportTitle(viewMode);
        dashAdapter.yearLabel = currentPeriod();

        if (viewMode == 0) {

            String restitre;

            // Counts below 2 (0 or 1) take the singular resource, and 2 or more take the plural.
            if (salesCount < 2) {
                restitre = storage.getStringResource("PATE_vte1");
            } else {
                restitre = storage.getStringResource("PATE_vtes");
            }

            dashAdapter.vtNumber = String.format("%d %s", salesCount, restitre);
            dashAdapter.totLabel = storage.getStringResource("PATE_tvtes");

        }

        if (viewMode == 1) {

            String restitre;

            if (paymentCount < 2) {
                restitre = storage.getStringResource("PATE_enc1");
            } else {
                restitre = storage.getStringResource("PATE_enc");
            }

            dashAdapter.vtNumber = String.format("%d %s", paymentCount, restitre);
            dashAdapter.totLabel = storage.getStringResource("PATE_tenc");

        }

        if (viewMode == 2) {

            String restitre;

            if (taxCount < 2) {
                restitre = storage.getStringResource("PATE_tax1");
            } else {
                restitre = storage.getStringResource("PATE_tax");
            }

            dashAdapter.vtNumber = String.format("%d %s", taxCount, restitre);
            dashAdapter.totLabel = storage.getStringResource("PATE_ttax");

        }

        // The year total and each quarter and month are formatted from their integer hundredths.
        // The three months of each quarter follow its total in trim order.
        dashAdapter.totValue = formatter.formatCurrency(grandTotal, true);

        dashAdapter.trim1Value = formatter.formatCurrency(quarterTotal1, true);
        dashAdapter.trim2Value = formatter.formatCurrency(quarterTotal2, true);
        dashAdapter.trim3Value = formatter.formatCurrency(quarterTotal3, true);
        dashAdapter.trim4Value = formatter.formatCurrency(quarterTotal4, true);

        dashAdapter.trim1Month1Value = formatter.formatCurrency(monthAmount1, true);
        dashAdapter.trim1Month2Value = formatter.formatCurrency(monthAmount2, true);
        dashAdapter.trim1Month3Value = formatter.formatCurrency(monthAmount3, true);
        dashAdapter.trim2Month1Value = formatter.formatCurrency(monthAmount4, true);
        dashAdapter.trim2Month2Value = formatter.formatCurrency(monthAmount5, true);
        dashAdapter.trim2Month3Value = formatter.formatCurrency(monthAmount6, true);
        dashAdapter.trim3Month1Value = formatter.formatCurrency(monthAmount7, true);
        dashAdapter.trim3Month2Value = formatter.formatCurrency(monthAmount8, true);
        dashAdapter.trim3Month3Value = formatter.formatCurrency(monthAmount9, true);
        dashAdapter.trim4Month1Value = formatter.formatCurrency(monthAmount10, true);
        dashAdapter.trim4Month2Value = formatter.formatCurrency(monthAmount11, true);
        dashAdapter.trim4Month3Value = formatter.formatCurrency(monthAmount12, true);

        dashAdapter.swapLabel = pieLabel();
        dashAdapter.princLabel = barPaletteLabel();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        getIntent();

        // The order here matters: years and saved indexes first, then the month fields, then the
        // chart files that read them. The adapter is created before updateStatistics writes to its
        // fields.
        loadYears();

        items = buildItems();

        refreshGraphs();

        dashAdapter = new DashAdapter(this, items, isPhoneLayout());

        updateStatistics();

        RecyclerView rv;

        dashAdapter.setListMode(145, 0);
        dashAdapter.setDisplayLevel(3);
        dashAdapter.setDisplayMode(1);

        // The list view comes from the shared R class of com.quamelor, not from the package of
        // this activity.
        rv = (RecyclerView) findViewById(com.quamelor.R.id.my_recycler_view);
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(dashAdapter);

    }

}
