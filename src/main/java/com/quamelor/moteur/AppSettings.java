/*
 * Holds one shared, in-memory set of app-wide values: display choices, sort orders, change
 * markers, the line being edited, captions, paging and range numbers, and a currency string.
 * Screens read and write these through plain getters and setters. getInstance builds the single
 * object on first use. init then fills the defaults once, keyed on the stored Context being null.
 * Nothing here saves or loads the values, so they last only as long as the process. Until init
 * runs, every int reads 0, every String null and every boolean false.
 */
package com.quamelor.moteur;

import android.content.Context;

public class AppSettings
{
/**
 * Created by the first getInstance call and reused by every later one.
 */
private static AppSettings instance;
/**
 * Set only by the first init call; once it is non-null, later init calls do nothing.
 */
private Context context;

private int	orientation;
private int	backgroundSkin;
private int	skinColor;
/**
 * init starts discountMode at 25 and the other four at 1.
 */
private int	discountMode, spellCheck, explanations, taxRegime, paperFormat;
/**
 * init starts all six at 0.
 */
private int	invoiceYearIndex, paymentsChanged, invoicesChanged, quotesChanged, clientsChanged, articlesChanged;
/**
 * init starts clientSortOrder and articleSortOrder at 1, and paymentYearIndex and offsetY at 0.
 */
private int	pickedClientId, clientSortOrder, articleSortOrder, editorResult, paymentYearIndex, offsetY;
private int	lineEditMode, focusId, lineQuantity, linePrice, lineDiscount, lineTaxes, articleTax;
/**
 * init sets both to the empty string; before init they are null, and the setters accept null as
 * well.
 */
private String label, caption;
private int	pageIndex, unitCount, cellCount, partCount;
private boolean	locked, visible;
/**
 * All four start at 0, and the setters store any value with no check that lowerBound stays at or
 * below upperBound.
 */
private int	limit, lowerBound, upperBound, steps;
private String currency;




/**
 * Private, so the only instance is the one getInstance hands out.
 */
private AppSettings()
	{
	}
	
	
/**
 * Returns the one shared object, building it on first use; its fields keep Java defaults until
 * init runs.
 */
public static AppSettings getInstance()
	{
	if(instance==null)
		{
		instance = new AppSettings() ;
		}
		
	return instance ;
	}



/**
 * Sets the context and every default on the first call only. A second call, even with another
 * Context, changes nothing, so it cannot reset values already stored; after setPickedClientId(7),
 * calling init again leaves 7.
 */
public void init(Context ctx)
	{
	if(context==null)
		{
		// Assigned before the defaults, so the null test above is false from this point on.
		context = ctx ;
		
		orientation	= 0 ;
		backgroundSkin = 1 ;
		skinColor = 1 ;
		discountMode	= 25 ;
		spellCheck	= 1 ;
		explanations	= 1 ;
		taxRegime	= 1 ;
		paperFormat	= 1 ;
		invoiceYearIndex	= 0 ;
		paymentsChanged	= 0 ;
		invoicesChanged	= 0 ;
		quotesChanged	= 0 ;
		clientsChanged	= 0 ;
		articlesChanged	= 0 ;
		// pickedClientId, editorResult, lineEditMode, focusId, lineQuantity and linePrice start at -1, not 0.
		pickedClientId	= -1 ;
		clientSortOrder	= 1 ;
		articleSortOrder	= 1 ;
		editorResult	= -1 ;
		paymentYearIndex	= 0 ;
		offsetY	= 0 ;
		lineEditMode	= -1 ;
		focusId	= -1 ;
		lineQuantity	= -1 ;
		linePrice	= -1 ;
		lineDiscount	= 0 ;
		lineTaxes	= 0 ;
		articleTax = 0 ;
		label = "" ;
		caption	= "" ;
		pageIndex	= 0 ;
		unitCount	= 0 ;
		cellCount	= 0 ;
		partCount	= 0 ;
		locked	= false ;
		visible	= false ;
		limit	= 0 ;
		lowerBound	= 0 ;
		upperBound	= 0 ;
		steps	= 0 ;
		// Ends as "" rather than null, so getCurrency gives a non-null value after init until
		// setCurrency(null) is called.
		currency = "" ;
		}
	}



public int getOrientation() { return orientation ; }
public int getBackgroundSkin() { return backgroundSkin ; }
public int getSkinColor() { return skinColor ; }
public int getDiscountMode() { return discountMode ; }
public int getSpellCheck() { return spellCheck ; }
public int getExplanations() { return explanations ; }
public int getTaxRegime() { return taxRegime ; }
public int getPaperFormat() { return paperFormat ; }
public int getInvoiceYearIndex() { return invoiceYearIndex ; }
public int getPaymentsChanged() { return paymentsChanged ; }
public int getInvoicesChanged() { return invoicesChanged ; }
public int getQuotesChanged() { return quotesChanged ; }
public int getClientsChanged() { return clientsChanged ; }
public int getArticlesChanged() { return articlesChanged ; }
public int getPickedClientId() { return pickedClientId ; }
public int getClientSortOrder() { return clientSortOrder ; }
public int getArticleSortOrder() { return articleSortOrder ; }
public int getEditorResult() { return editorResult ; }
public int getPaymentYearIndex() { return paymentYearIndex ; }
public int getOffsetY() { return offsetY ; }
public int getLineEditMode() { return lineEditMode ; }
public int getFocusId() { return focusId ; }
public int getLineQuantity() { return lineQuantity ; }
public int getLinePrice() { return linePrice ; }
public int getLineDiscount() { return lineDiscount ; }
public int getLineTaxes() { return lineTaxes ; }
public int getArticleTax() { return articleTax ; }
public String getLabel() { return label ; }
public String getCaption() { return caption ; }
public int getPageIndex() { return pageIndex ; }
public int getUnitCount() { return unitCount ; }
public int getCellCount() { return cellCount ; }
public int getPartCount() { return partCount ; }
public boolean isLocked() { return locked ; }
public boolean isVisible() { return visible ; }
public int getLimit() { return limit ; }
public int getLowerBound() { return lowerBound ; }
public int getUpperBound() { return upperBound ; }
public int getSteps() { return steps ; }
public String getCurrency() { return currency ; }

/**
 * Each setter stores its argument as given, with no range check, and every later getInstance
 * caller sees it because all callers share one object.
 */
public void setOrientation(int arg) { orientation = arg ; }
public void setBackgroundSkin(int arg) { backgroundSkin = arg ; }
public void setSkinColor(int arg) { skinColor = arg ; }
public void setDiscountMode(int arg) { discountMode = arg ; }
public void setSpellCheck(int arg) { spellCheck = arg ; }
public void setExplanations(int arg) { explanations = arg ; }
public void setTaxRegime(int arg) { taxRegime = arg ; }
public void setPaperFormat(int arg) { paperFormat = arg ; }
public void setInvoiceYearIndex(int arg) { invoiceYearIndex = arg ; }
public void setPaymentsChanged(int arg) { paymentsChanged = arg ; }
public void setInvoicesChanged(int arg) { invoicesChanged = arg ; }
public void setReserved(int arg) { }
public void setQuotesChanged(int arg) { quotesChanged = arg ; }
public void setClientsChanged(int arg) { clientsChanged = arg ; }
public void setArticlesChanged(int arg) { articlesChanged = arg ; }
public void setPickedClientId(int arg) { pickedClientId = arg ; }
public void setClientSortOrder(int arg) { clientSortOrder = arg ; }
public void setArticleSortOrder(int arg) { articleSortOrder = arg ; }
public void setEditorResult(int arg) { editorResult = arg ; }
public void setPaymentYearIndex(int arg) { paymentYearIndex = arg ; }
public void setOffsetY(int arg) { offsetY = arg ; }
public void setLineEditMode(int arg) { lineEditMode = arg ; }
public void setFocusId(int arg) { focusId = arg ; }
public void setLineQuantity(int arg) { lineQuantity = arg ; }
public void setLinePrice(int arg) { linePrice = arg ; }
public void setLineDiscount(int arg) { lineDiscount = arg ; }
public void setLineTaxes(int arg) { lineTaxes = arg ; }
public void setArticleTax(int arg) { articleTax = arg ; }
public void setLabel(String arg) { label = arg ; }
public void setCaption(String arg) { caption = arg ; }
public void setPageIndex(int arg) { pageIndex = arg ; }
public void setUnitCount(int arg) { unitCount = arg ; }
public void setCellCount(int arg) { cellCount = arg ; }
public void setPartCount(int arg) { partCount = arg ; }
public void setLocked(boolean arg) { locked = arg ; }
public void setVisible(boolean arg) { visible = arg ; }
public void setLimit(int arg) { limit = arg ; }
public void setLowerBound(int arg) { lowerBound = arg ; }
public void setUpperBound(int arg) { upperBound = arg ; }
public void setSteps(int arg) { steps = arg ; }
public void setCurrency(String arg) { currency = arg ; }

/**
 * Dashboard report options (TVDash): client sections and article sections of a period report.
 */
private int reportMainOption, reportSubOption;
/**
 * init does not touch these two, so both read 0 until their setters run.
 */
public int getReportMainOption() { return reportMainOption ; }
public int getReportSubOption() { return reportSubOption ; }
public void setReportMainOption(int arg) { reportMainOption = arg ; }
public void setReportSubOption(int arg) { reportSubOption = arg ; }


}
