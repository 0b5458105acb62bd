/*
 * Turns an invoice's line strings and a list of header, footer and totals fields into DrawCommand
 * objects handed to one PdfCommandRenderer. renderPages fills the columnX table from the layout
 * keys in mgHash and the page size. It then draws each "LI" line in one of three layouts chosen by
 * mod.doc.effetSpecial, and starts a new page when the renderer's cursor drops below the layout's
 * limit. Before each break, drawPageHeader draws the frame, headings and client blocks of the page
 * being left, and a last call draws the final page with its totals. The helpers share the
 * renderer, the suppressed flag and the columnX, pageHeight and margin fields, so drawPageHeader
 * relies on values that renderPages stores first.
 */
package com.quamelor.invoice;

import com.quamelor.moteur.AppSettings;
import com.quamelor.moteur.DatabaseManager;
import com.quamelor.moteur.Cursor2;
import com.quamelor.moteur.DrawCommand;
import com.quamelor.moteur.FileStorage;
import com.quamelor.moteur.PdfCommandRenderer;
import com.quamelor.moteur.ReportFormatter;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * An instance carries state from call to call: renderPages writes columnX and pageHeight, which
 * every drawing helper reads, and setColumnMargins rewrites the four client margins on each
 * drawPageHeader layout pass.
 */
public class InvoicePrinter {

	/**
	 * setFont compares the style it derives with this value; renderPages sets it to 0 at the start
	 * and after each page break.
	 */
	private int fontStyle;

	/**
	 * Paired with fontStyle in setFont's comparison, and reset to 0 at the same points.
	 */
	private int fontSize;

	/**
	 * When true, drawLine, drawRect, setColor and drawEuroSign emit nothing, and renderPages ends
	 * with code 103 instead of the code-104 command carrying storage.getPdfPath; drawText and
	 * setFont still render.
	 */
	public boolean suppressed = false;

	/**
	 * The page number string is drawn only when this is true and pageCount is above 1.
	 */
	public boolean showPageNumbers = false;

	/**
	 * This class only reads pageCount, so a caller has to set it above 1 before rendering for page
	 * numbers to appear.
	 */
	public int pageCount = 0;

	/**
	 * Supplies the logo path, the PDF path, string resources and debug logging.
	 */
	FileStorage storage=FileStorage.getInstance();

	/**
	 * Converts dataText strings to numbers and gives page sizes per paperFormat.
	 */
	ReportFormatter formatter=ReportFormatter.getInstance();

	/**
	 * Read once per pass in renderPages for the paper format, and in drawPageHeader for the
	 * currency.
	 */
	AppSettings settings;

	/**
	 * Parsed from dataText field 34 in renderPages and used only in the opening code-100 command.
	 */
	private int rowHeight;

	/**
	 * Left x of the first client block, written only by setColumnMargins.
	 */
	private float cliLeft;

	/**
	 * Right x of the first client block, written only by setColumnMargins.
	 */
	private float cliRight;

	/**
	 * Left x of the second client column; setColumnMargins leaves it 0 in single-client layouts.
	 */
	private float contactLeft;

	/**
	 * Right x of the second client column; 0 in single-client layouts.
	 */
	private float contactRight;

	/**
	 * X positions used by every layout: index 0 is the left margin, 1 the right margin, 2 to 9
	 * percentages of the page width. Values from mgHash are used as indexes into it, so they must
	 * lie in 0..11.
	 */
	float[] columnX;

	/**
	 * Every draw goes through this renderer, and its cursor reports the bottom of the last text
	 * box, which drives page breaks and row spacing.
	 */
	PdfCommandRenderer commands;

	/**
	 * Set by renderPages and read by drawPageHeader to turn top offsets into y values.
	 */
	private int pageHeight;

	/**
	 * Each instance builds its own renderer, so two printers never share a cursor.
	 */
	public InvoicePrinter() {
		super();
		DatabaseManager.getInstance();
		settings=AppSettings.getInstance();
		rowHeight=0;
		cliLeft=0;
		cliRight=0;
		contactLeft=0;
		contactRight=0;
		// Twelve entries, but renderPages assigns only 0 to 9; indexes 10 and 11 stay 0.
		columnX=new float[12];
		commands=new PdfCommandRenderer();
		pageHeight=0;
	}//fin constructeur

	/**
	 * Sets the x bounds of the client text from two flags. One client uses only cli*, placed in
	 * the contact slot when isCodeDocFirst is true. With several clients, the first client's left
	 * edge becomes a fraction of the margin span and the contact fields get their own slot. All
	 * four fields are zeroed first, so bounds from an earlier page never carry over.
	 */
	private void setColumnMargins(boolean hasMultipleClients,boolean isCodeDocFirst,Hashtable mgHash) {
		cliLeft=0;
		cliRight=0;
		contactLeft=0;
		contactRight=0;

		if (hasMultipleClients) {
			if (isCodeDocFirst) {
				// The 20 moves the contact column's left edge right: if columnX at
				// mod.contact.txt_margeG is 300, contactLeft is 320.
				contactLeft = columnX[(Integer)mgHash.get("mod.contact.txt_margeG")]+20;
				contactRight = columnX[(Integer)mgHash.get("mod.contact.txt_margeD")];
				// Half the width between the margins, not counted from columnX[0]: margins at 30
				// and 570 give 270.
				cliLeft = (columnX[1]-columnX[0])/2;
				cliRight = columnX[(Integer)mgHash.get("mod.cli1.txt_margeD")];
			}
			else {
				// A third of the margin span, so margins at 30 and 570 give 180.
				cliLeft = (columnX[1]-columnX[0])/3;
				cliRight = columnX[(Integer)mgHash.get("mod.cli1.txt_margeG")];
				// Here the second column starts at the same x where the first one ends.
				contactLeft = columnX[(Integer)mgHash.get("mod.cli1.txt_margeG")];
				contactRight = columnX[(Integer)mgHash.get("mod.cli1.txt_margeD")];
			}//codedoc first
		}
		else {
			if (isCodeDocFirst) {
				cliLeft = columnX[(Integer)mgHash.get("mod.contact.txt_margeG")]+20;
				cliRight = columnX[(Integer)mgHash.get("mod.contact.txt_margeD")];
			}
			else {
				cliLeft = columnX[(Integer)mgHash.get("mod.cli1.txt_margeG")];
				cliRight = columnX[(Integer)mgHash.get("mod.cli1.txt_margeD")];
			}//codedoc first
		}//has multiple clients

	}

	/**
	 * The glyph box runs from (xSymb, ySymb+11) to (xSymb+30, ySymb-30), left aligned. Callers
	 * pass ySymb as the row top minus 11, so the box top lines up with the amount's row.
	 */
	public void drawEuroSign(int xFont,int fSize,String deviseSymb,int xSymb,int ySymb) {

		if (!suppressed) {

			DrawCommand euroCmd=new DrawCommand(4,"\u20AC ", xSymb, ySymb+11, xSymb+30, ySymb-30, 0);
			commands.render(euroCmd);

		}
	}

	/**
	 * Emits code 5 with the colour value; every later draw uses it until the next setColor.
	 */
	public void setColor(int color) {

		if (!suppressed) {

			DrawCommand colorCmd=new DrawCommand(5,color);
			commands.render(colorCmd);
		}
	}

	/**
	 * Lays out the whole document and returns the number of page breaks taken, which is the
	 * zero-based index of the last page. mgHash must hold every layout key read here and in
	 * drawPageHeader, and dataText must reach at least index 66. lineText holds one
	 * "@#@"-separated string per line.
	 */
	public int renderPages(Hashtable mgHash,ArrayList lineText,ArrayList dataText,
			int documentId,
			int nbdecQte,int nbdecPu,ArrayList totals) {

		fontStyle=0;
		fontSize=0;
		// Clears columns 0 to 9 so a second call on the same instance starts from zero before they
		// are recomputed.
		columnX[0]=0;
		columnX[1]=0;
		columnX[2]=0;
		columnX[3]=0;
		columnX[4]=0;
		columnX[5]=0;
		columnX[6]=0;
		columnX[7]=0;
		columnX[8]=0;
		columnX[9]=0;

		// Only paperFormat 2 switches to the LETTER keys; every other mode, 3 and 4 included, uses the
		// A4 keys. A missing mgHash key throws NullPointerException when it is unboxed.
		int changePage_ = (Integer)mgHash.get("mod.doc.yMaxA4");
		int ynorm_ = (Integer)mgHash.get("mod.doc.yDebA4");
		// The same value picks page sizes here and frame heights in drawPageHeader.
		int paperFormat=settings.getPaperFormat();
		if (paperFormat==2) {
			changePage_ = (Integer)mgHash.get("mod.doc.yMaxLETTER");
			ynorm_ = (Integer)mgHash.get("mod.doc.yDebLETTER");
		}

		// Stored in the field so that drawPageHeader, which has no page size argument, can measure
		// from the top edge.
		pageHeight=formatter.pageHeight(paperFormat);
		// First row's top y. Y grows upward, so a page height of 800 and mod.doc.yDebA4 of 150
		// give 650.
		int normY=pageHeight-ynorm_;

		// Field 34 as an int; it travels only in the code-100 command below.
		rowHeight = formatter.parseIntSafe((String)dataText.get(34));

		float pageWidth=formatter.pageWidth(paperFormat);


		// Left margin in pixels from the page's left edge.
		columnX[0] = 0+(Integer)mgHash.get("mod.doc.mg_eloigPx");

		//marge droite niveau configuration
		columnX[1] = pageWidth-(Integer)mgHash.get("mod.doc.md_eloigPx");

		// Percentage of the full width: a key value of 25 on a 600-wide page gives 150.
		columnX[2] = ((Integer)mgHash.get("mod.doc.m1_eloig0Pourc")*pageWidth)/100;

		columnX[3] = ((Integer)mgHash.get("mod.doc.m2_eloig0Pourc")*pageWidth)/100;

		columnX[4] = ((Integer)mgHash.get("mod.doc.m3_eloig0Pourc")*pageWidth)/100;

		columnX[5] = ((Integer)mgHash.get("mod.doc.m4_eloig0Pourc")*pageWidth)/100;

		columnX[6] = ((Integer)mgHash.get("mod.doc.m5_eloig0Pourc")*pageWidth)/100;

		columnX[7] = ((Integer)mgHash.get("mod.doc.m6_eloig0Pourc")*pageWidth)/100;

		// This key alone is cast to Float, so mgHash must store a Float under it; an Integer there
		// throws ClassCastException.
		columnX[8] = ((Float)mgHash.get("mod.doc.m7_eloig0Pourc")*pageWidth)/100;

		columnX[9] = ((Integer)mgHash.get("mod.doc.m8_eloig0Pourc")*pageWidth)/100;


		// The logo is drawn when field 35 parses above 0, here and again after every page break.
		int hasLogo = formatter.parseIntSafe((String)dataText.get(35));
		if (hasLogo>0) {

			int lwidth = formatter.parseIntSafe((String)dataText.get(38));
			int lheight = formatter.parseIntSafe((String)dataText.get(39));
			int sx = formatter.parseIntSafe((String)dataText.get(36));
			// The logo's lower y, so that its top sits field 37 below the top edge: with height
			// 800, offset 40 and logo height 60, sy is 700.
			int sy = pageHeight-formatter.parseIntSafe((String)dataText.get(37))-lheight;

			DrawCommand picCmd=new DrawCommand(19,storage.getLogoPath(),sx,sy,lwidth,lheight,0);
			commands.render(picCmd);

		}


		int qrpr = formatter.parseIntSafe((String)dataText.get(44));
		if (qrpr>0) {

			int qrwidth = formatter.parseIntSafe((String)dataText.get(48));
			int qrheight = formatter.parseIntSafe((String)dataText.get(49));
			int qx = formatter.parseIntSafe((String)dataText.get(46));
			int qy = formatter.parseIntSafe((String)dataText.get(47));

		}

		// Truncated toward zero, so a width of 595.3 becomes 595.
		int pageWidthInt=(int)pageWidth;
		// Code 100 goes out once, before any line is drawn, carrying page size, rowHeight and
		// documentId.
		DrawCommand newPageCmd=new DrawCommand(100,"",pageWidthInt,pageHeight,0,rowHeight,documentId);
		commands.render(newPageCmd);

		// Every line uses the mod.chcadre font settings.
		int fBold1 = (Integer)mgHash.get("mod.chcadre.txt_bold");
		int fontsize1 = (Integer)mgHash.get("mod.chcadre.txt_taille");
		int designationColor = formatter.parseIntSafe((String)dataText.get(30));
		// dy is the top of the next row and falls as rows are drawn.
		int dy = normY;
		int effetSpecial = (Integer)mgHash.get("mod.doc.effetSpecial");

		int i=0;
		int numPage=0;
		for (i=0;i<lineText.size();i++) {

			String cstring = (String) lineText.get(i);

			// "LI@#@A@#@B" splits into ["LI", "A", "B"]; field 0 is the tag and fields 1 to 6 are
			// the cells.
			String[] cstringArray=cstring.split("@#@");

			// Each raw line is logged, drawn or not.
			storage.logDebug("PDF", String.format("%s", cstring));

			// Only lines tagged "LI" are drawn; all others are only logged.
			if ("LI".equals(cstringArray[0])) {//La ligne fetured par l'utilisateur



				// Layout 1: field 2 takes the wide box from columnX[0] to columnX[2], and five
				// short cells follow to the right margin.
				if (effetSpecial==1) {

					setFont(fBold1, fontsize1);
					setColor(16777215);
					// This first draw of field 2 in color 16777215 sets the cursor that the
					// page-break test reads. The same text is drawn again with designationColor once
					// the row's page is settled, so both draws must keep the same box.
					drawText(columnX[ 0], dy, columnX[ 2], dy-384,formatter.getOrEmpty(cstringArray, 2), 0);


					// dy-(dy-bottom) equals the cursor's bottom, so the row moves to a new page
					// when the trial box ends below changePage_.
					if (dy-(dy-commands.getCursor().getBottom()) < changePage_) {
						storage.logDebug("SQL", String.format("basculement page:%d  ", numPage));

						// The page being left gets its frame without totals (isPend true), before
						// the renderer moves on.
						drawPageHeader(numPage, mgHash, dataText,paperFormat,true,totals);

						DrawCommand nextPageCmd=new DrawCommand(101);
						commands.render(nextPageCmd);

						DrawCommand restoreCmd=new DrawCommand(102);
						commands.render(restoreCmd);
						// numPage counts breaks, so it is also the index of the page now being
						// filled.
						numPage++;
						// Resets the values setFont compares against, so the first setFont on the
						// new page compares against 0.
						fontStyle=0;
						fontSize=0;

						if (hasLogo>0) {

							int lwidth = formatter.parseIntSafe((String)dataText.get(38));
							int lheight = formatter.parseIntSafe((String)dataText.get(39));

							int sx = formatter.parseIntSafe((String)dataText.get(36));
							int sy = pageHeight-formatter.parseIntSafe((String)dataText.get(37))-lheight;

							DrawCommand picCmd=new DrawCommand(19,storage.getLogoPath(),sx,sy,lwidth,lheight,0);
							commands.render(picCmd);
						}
						// The row that triggered the break is redrawn at the top of the new page.
						dy = normY;

					}//changement page

					setFont(fBold1, fontsize1);

					setColor(designationColor);



					// Drawn again here with the real colour at the settled dy, in the same box as
					// the trial draw.
					drawText(columnX[0],  dy, columnX[2],  dy-384,formatter.getOrEmpty(cstringArray, 2), 0);

					// Taken right after the tall box, so the next dy follows its bottom and not
					// that of the short cells drawn after it.
					Cursor2 cursor=commands.getCursor();

					// Short cells are 22 deep and aligned with code 1, in the order fields 1, 3,
					// 5, 6, 4 from left to right.
					drawText(columnX[2],  dy, columnX[3],  dy-22,formatter.getOrEmpty(cstringArray, 1), 1);
					drawText(columnX[3],  dy, columnX[4],  dy-22,formatter.getOrEmpty(cstringArray, 3), 1);
					drawText(columnX[4],  dy, columnX[7],  dy-22,formatter.getOrEmpty(cstringArray, 5), 1);
					drawText(columnX[7],  dy, columnX[8],  dy-22,formatter.getOrEmpty(cstringArray, 6), 1);
					drawText(columnX[8],  dy, columnX[1]-10,  dy-22,formatter.getOrEmpty(cstringArray, 4), 1);

					// 10 below the designation: a box ending at 500 puts the next row's top at
					// 490.
					dy = cursor.getBottom() -10;
				}//fin fetured1


				// Layout 2 puts field 2 between columnX[4] and columnX[5], inside the frame drawn
				// by drawPageHeader for this layout.
				if (effetSpecial==2) {

					setFont(fBold1, fontsize1);
					setColor(16777215);
					drawText(columnX[4]+4,  dy, columnX[5]-2, dy-384,formatter.getOrEmpty(cstringArray, 2), 0);

					if (dy-(dy-commands.getCursor().getBottom()) < changePage_) {

						drawPageHeader(numPage, mgHash, dataText,paperFormat,true,totals);

						DrawCommand nextPageCmd=new DrawCommand(101);
						commands.render(nextPageCmd);

						DrawCommand restoreCmd=new DrawCommand(102);
						commands.render(restoreCmd);
						numPage++;
						fontStyle=0;
						fontSize=0;

						if (hasLogo>0) {

							int lwidth = formatter.parseIntSafe((String)dataText.get(38));
							int lheight = formatter.parseIntSafe((String)dataText.get(39));

							int sx = formatter.parseIntSafe((String)dataText.get(36));
							int sy = pageHeight-formatter.parseIntSafe((String)dataText.get(37))-lheight;

							DrawCommand picCmd=new DrawCommand(19,storage.getLogoPath(),sx,sy,lwidth,lheight,0);
							commands.render(picCmd);
						}
						dy = normY;

					}//changement page

					setFont(fBold1, fontsize1);

					setColor(designationColor);




					// Field 1 runs from columnX[7] to columnX[4], with alignment 2.
					drawText(columnX[7],  dy, columnX[4],  dy-22,formatter.getOrEmpty(cstringArray, 1), 2);

					drawText(columnX[5]+2,  dy, columnX[6]-4,  dy-22,formatter.getOrEmpty(cstringArray, 3), 1);
					drawText(columnX[6]+2,  dy, columnX[8]-4,  dy-22,formatter.getOrEmpty(cstringArray, 5), 1);
					drawText(columnX[8]+2,  dy, columnX[9]-4,  dy-22,formatter.getOrEmpty(cstringArray, 6), 1);

					drawText(columnX[9]+5,  dy, columnX[1]-10,  dy-22,formatter.getOrEmpty(cstringArray, 4), 1);


					// The designation is drawn last here, so the cursor read below reflects its
					// box without keeping a reference.
					drawText(columnX[4]+4,  dy, columnX[5]-2,  dy-384,formatter.getOrEmpty(cstringArray, 2), 0);
					dy = commands.getCursor().getBottom() - 10;



				}//fin fetured 2







				// Layout 3 repeats layout 1 with the designation moved 10 to the right.
				if (effetSpecial==3) {

					setFont(fBold1, fontsize1);
					setColor(16777215);
					drawText(columnX[0]+10,  dy, columnX[2], dy-384,formatter.getOrEmpty(cstringArray, 2), 0);

					if (dy-(dy-commands.getCursor().getBottom()) < changePage_) {

						drawPageHeader(numPage, mgHash, dataText,paperFormat,true,totals);

						DrawCommand nextPageCmd=new DrawCommand(101);
						commands.render(nextPageCmd);

						DrawCommand restoreCmd=new DrawCommand(102);
						commands.render(restoreCmd);
						numPage++;
						fontStyle=0;
						fontSize=0;

						if (hasLogo>0) {

							int lwidth = formatter.parseIntSafe((String)dataText.get(38));
							int lheight = formatter.parseIntSafe((String)dataText.get(39));

							int sx = formatter.parseIntSafe((String)dataText.get(36));
							int sy = pageHeight-formatter.parseIntSafe((String)dataText.get(37))-lheight;

							DrawCommand picCmd=new DrawCommand(19,storage.getLogoPath(),sx,sy,lwidth,lheight,0);
							commands.render(picCmd);
						}
						dy = normY;

					}//changement page

					setFont(fBold1, fontsize1);

					setColor(designationColor);



					drawText(columnX[0]+10,  dy, columnX[2],  dy-384,formatter.getOrEmpty(cstringArray, 2), 0);

					// Captured before the short cells, as in layout 1.
					Cursor2 cursor=commands.getCursor();

					drawText(columnX[2],  dy, columnX[3],  dy-22,formatter.getOrEmpty(cstringArray, 1), 1);
					drawText(columnX[3],  dy, columnX[4],  dy-22,formatter.getOrEmpty(cstringArray, 3), 1);
					drawText(columnX[4],  dy, columnX[7],  dy-22,formatter.getOrEmpty(cstringArray, 5), 1);
					drawText(columnX[7],  dy, columnX[8],  dy-22,formatter.getOrEmpty(cstringArray, 6), 1);
					drawText(columnX[8],  dy, columnX[1]-10,  dy-22,formatter.getOrEmpty(cstringArray, 4), 1);

					dy = cursor.getBottom() -10;
				}

			}

		}//fin boucle ligne



		// The last page gets the full frame with the totals rows (isPend false).
		drawPageHeader(numPage, mgHash, dataText,paperFormat,false,totals);

		// Code 104 takes the PDF path for documentId when output is not suppressed; otherwise code
		// 103 ends the pass.
		if (!suppressed) {

			DrawCommand restoreCmd=new DrawCommand(104,storage.getPdfPath(documentId),88,0,0,0,0);
			commands.render(restoreCmd);

		}
		else {

			DrawCommand restoreCmd=new DrawCommand(103);
			commands.render(restoreCmd);

		}

		// Zero when every line fits on one page.
		return numPage;
	}

	/**
	 * Looks up the layout for modele and renders with it; pdfPath and the two decimal counts do
	 * not change the call.
	 */
	public int renderTemplatePages(int modele,String pdfPath,ArrayList lineText,ArrayList dataText,
			int documentId,
			int nbdecQte,int nbdecPu,ArrayList totals) {

		// Turns the break count into a page count: two breaks give 3 pages.
		return renderPages(PrintLayoutConfig.getInstance().getLayoutSettings(modele),lineText,dataText,documentId,
				nbdecQte,nbdecPu,totals)+1;

	}

	/**
	 * All four cells start at columnX[0] and end 40, 100, 160 and 220 to its right, each 33 high
	 * below y.
	 */
	public void drawRowOfFourCells(int y,String cell1,String cell2, 
			String cell3,String cell4,
			int numpage) {

		drawText(columnX[0], y, columnX[0]+40, y-33,cell1,1);
		drawText(columnX[0], y, columnX[0]+100, y-33,cell2,1);
		drawText(columnX[0], y, columnX[0]+160, y-33,cell3,1);
		drawText(columnX[0], y, columnX[0]+220, y-33,cell4,1);
	}

	/**
	 * Coordinates are truncated to int, so 30.7 becomes 30.
	 */
	public void drawLine(float  x1,float  y1,float   x2,float  y2) {
		if (!suppressed) {
			DrawCommand lineCmd=new DrawCommand(6,(int)x1,(int)y1,(int)x2,(int)y2);
			commands.render(lineCmd);
		}
	}

	/**
	 * Emits code 3 with xfont and sizefont unless the derived style and size match the stored
	 * pair.
	 */
	public void setFont(int xfont,int sizefont) {

		// xfont 1 maps to style 2 and any other value to 0, so xfont 0 and 2 compare the same.
		int style = xfont==1?2:0;

		if (style == fontStyle && sizefont == fontSize)
			return;

		// The command carries xfont as given, not the mapped style.
		DrawCommand fontCmd=new DrawCommand(3,xfont,sizefont);
		commands.render(fontCmd);


	}

	/**
	 * Position and size are truncated to int before being sent with code 7.
	 */
	public void drawRect(float  x,float  y,float  width,float  height) {
		if (!suppressed) {

			DrawCommand rectCmd=new DrawCommand(7,(int)x,(int)y,(int)width,(int)height);
			commands.render(rectCmd);
		}
	}

	/**
	 * Draws a header row from dataText fields 55 to 58, then one row per non-empty group of four
	 * in rowData. Each row uses drawRowOfFourCells, which starts all four cells at columnX[0]. The
	 * font and colours are set here, whatever the caller set before.
	 */
	public void drawTotalsBlock(int y,int rowStep,int numpage,
			ArrayList rowData,int headerColor,int rowColor,ArrayList dataText) {

		int nopart = 0;


		// Rows start 3 below the given y, and each drawn row moves down by rowStep (16 or 20
		// from the callers).
		y+= -3;
		setFont(1,9);
		setColor(headerColor);
		// Java evaluates arguments left to right, so the four nopart++ pick entries 0, 1, 2 and 3
		// in order.
		String[] entStat = new String[]{(String)dataText.get(55),(String)dataText.get(56),(String)dataText.get(57),(String)dataText.get(58)};
		drawRowOfFourCells(y,entStat[nopart++],
				entStat[nopart++],
				entStat[nopart++],
				entStat[nopart++],numpage);

		setFont(1,9);
		setColor(rowColor);
		// rowData is read in groups of four at offsets 0, 4, 8 and 12, so it needs at least 16
		// entries. A group whose first value is empty is skipped without lowering y, so the
		// rows drawn stay contiguous.
		for (nopart=0;nopart<14;nopart+=4) {

			// Each group is stored as base, rate, amount, label, but drawn as label, base, rate,
			// amount.
			String base=(String)rowData.get(nopart);
			String rate=(String)rowData.get(nopart+1);
			String amount=(String)rowData.get(nopart+2);
			String label=(String)rowData.get(nopart+3);

			// With y 139 and rowStep 16 the header sits at 136; if all four groups have a base,
			// rows sit at 120, 104, 88 and 72.
			if (!"".equals(base)) {
				drawRowOfFourCells(y-=rowStep,label,
						base,
						rate,
						amount,numpage);
			}


		}

	}

	/**
	 * Emits code 4 whether or not suppressed is set. The alignments used here are 0, 1 and 2.
	 */
	public void drawText(float x1,float y1,float x2,float y2,String txt,int alignement) {

		DrawCommand textCmd=new DrawCommand(4,txt,(int)x1,(int)y1,(int)x2,(int)y2,alignement);
		commands.render(textCmd);

	}

	/**
	 * Draws the frame, column headings, totals or pending text, invoice number and date, contact,
	 * client blocks, footers and page number for one page, in the layout set by
	 * mod.doc.effetSpecial. Values 1, 2 and 3 have a branch each; any other value draws nothing.
	 * isPend true swaps the amount rows and totals block for dataText field 22.
	 */
	public void drawPageHeader(int numpage,Hashtable mgHash,ArrayList dataText,int paperFormat,boolean isPend,ArrayList totals) {

		// Field 61 above 0 turns on the second client column; field 60 equal to 2 selects the
		// codedoc-first margins; field 64 above 0 adds the fields 65 and 66 line.
		boolean isMutipleCli = (formatter.parseIntSafe((String)dataText.get(61)))>0;
		boolean isCodeDocFirst = (formatter.parseIntSafe((String)dataText.get(60)))==2;
		boolean isFonction = (formatter.parseIntSafe((String)dataText.get(64)))>0;


		float page_height=pageHeight;

		// signYes is 1 when the currency contains U+20AC. The amount is then drawn bare and
		// drawEuroSign adds the glyph at columnX[1]-9. Otherwise the symbol is joined with one
		// space, after the number when field 11 is 2 and before it otherwise: "12.50" with "CHF"
		// gives "12.50 CHF" or "CHF 12.50".
		String singleDevise = settings.getCurrency();
		//avec l'euro, le symbole est dessine a part
		int signYes = (singleDevise.indexOf("\u20AC")==-1)?0:1;
		// The value 2 puts the currency after the number; any other value puts it before.
		int addDeviseAfterNumer = formatter.parseIntSafe((String)dataText.get(11));

		// The mod.blacadre font settings serve all column headings and amount rows.
		int bld = (Integer)mgHash.get("mod.blacadre.txt_bold");
		int fsz = (Integer)mgHash.get("mod.blacadre.txt_taille");
		int aln = (Integer)mgHash.get("mod.blacadre.txt_align");
		int smColor = formatter.parseIntSafe((String)dataText.get(28));
		int argColor = formatter.parseIntSafe((String)dataText.get(29));
		int bdpcolor = formatter.parseIntSafe((String)dataText.get(33));


		int  bld1 = (Integer)mgHash.get("mod.facnum.txt_bold");
		int  fsz1 = (Integer)mgHash.get("mod.facnum.txt_taille");
		int  txtColor1 = formatter.parseIntSafe((String)dataText.get(25));
		int  marPx1 = (Integer)mgHash.get("mod.facnum.txt_margeD");
		int  lefBord1 = (Integer)mgHash.get("mod.facnum.txt_margeG");
		int  aln1 = (Integer)mgHash.get("mod.facnum.txt_align");

		int  bld2 = (Integer)mgHash.get("mod.facdate.txt_bold");
		int  fsz2 = (Integer)mgHash.get("mod.facdate.txt_taille");

		int marPx2 = (Integer)mgHash.get("mod.facdate.txt_margeD");
		int lefBord2 = (Integer)mgHash.get("mod.facdate.txt_margeG");
		int aln2 = (Integer)mgHash.get("mod.facdate.txt_align");

		int bld3 = (Integer)mgHash.get("mod.contact.txt_bold");
		int  fsz3 = (Integer)mgHash.get("mod.contact.txt_taille");
		int marPx3 = (Integer)mgHash.get("mod.contact.txt_margeD");
		int lefBord3 = (Integer)mgHash.get("mod.contact.txt_margeG");
		int aln3 = (Integer)mgHash.get("mod.contact.txt_align");
		int  txtColor3 = formatter.parseIntSafe((String)dataText.get(24));

		int  bld4 = (Integer)mgHash.get("mod.blaImmat.txt_bold");
		int  fsz4 = (Integer)mgHash.get("mod.blaImmat.txt_taille");
		int  marPx4 = (Integer)mgHash.get("mod.blaImmat.txt_margeD");
		int  lefBord4 = (Integer)mgHash.get("mod.blaImmat.txt_margeG");
		int   aln4 = (Integer)mgHash.get("mod.blaImmat.txt_align");
		int   txtColor4 = formatter.parseIntSafe((String)dataText.get(32));

		int  bld5 = (Integer)mgHash.get("mod.blaSpecif.txt_bold");
		int  fsz5 = (Integer)mgHash.get("mod.blaSpecif.txt_taille");
		int  marPx5 = (Integer)mgHash.get("mod.blaSpecif.txt_margeD");
		int  lefBord5 = (Integer)mgHash.get("mod.blaSpecif.txt_margeG");
		int  aln5 = (Integer)mgHash.get("mod.blaSpecif.txt_align");
		int txtColor5 = formatter.parseIntSafe((String)dataText.get(31));

		int  bld6 = (Integer)mgHash.get("mod.cli1.txt_bold");
		int  fsz6 = (Integer)mgHash.get("mod.cli1.txt_taille");
		int  marPx6 = (Integer)mgHash.get("mod.cli1.txt_margeD");
		int  lefBord6 = (Integer)mgHash.get("mod.cli1.txt_margeG");
		int  aln6 = (Integer)mgHash.get("mod.cli1.txt_align");
		int  txtColor6 = formatter.parseIntSafe((String)dataText.get(26));
		int  bld7 = (Integer)mgHash.get("mod.cli2.txt_bold");
		int  fsz7 = (Integer)mgHash.get("mod.cli2.txt_taille");
		int  marPx7 = (Integer)mgHash.get("mod.cli2.txt_margeD");
		int  lefBord7 = (Integer)mgHash.get("mod.cli2.txt_margeG");
		int  aln7 = (Integer)mgHash.get("mod.cli2.txt_align");

		int  bld8 = (Integer)mgHash.get("mod.factit.txt_bold");
		int  fsz8 = (Integer)mgHash.get("mod.factit.txt_taille");
		int  marPx8 = (Integer)mgHash.get("mod.factit.txt_margeD");
		int  lefBord8 = (Integer)mgHash.get("mod.factit.txt_margeG");
		int   aln8 = (Integer)mgHash.get("mod.factit.txt_align");
		int  txtColor8 = formatter.parseIntSafe((String)dataText.get(27));
		int effetSpecial = (Integer)mgHash.get("mod.doc.effetSpecial");

		// Logs field 52, the amount on the third totals row.
		storage.logDebug("SQL", String.format("frais port %s", (String)dataText.get(52)));


		//effet1
		if (effetSpecial==1) {

			// Codes 8 (field 23 as an int), 10 and 12 with 1 open the page before any frame is
			// drawn.
			DrawCommand stokCmd=new DrawCommand(8,formatter.parseIntSafe((String)dataText.get(23)));
			commands.render(stokCmd);

			DrawCommand setCmd=new DrawCommand(10);
			commands.render(setCmd);


			DrawCommand beginCmd=new DrawCommand(12,1);
			commands.render(beginCmd);


			// The frame height depends on paperFormat; any mode other than 2, 3 or 4 keeps the first
			// value.
			int cadreh = 468;
			if (paperFormat==2) cadreh = 418;
			if (paperFormat==3) cadreh = 635;
			if (paperFormat==4) cadreh = 383;

			// Two rules bound the heading band: with cadreh 468 they sit at 614 and 592.
			drawLine(columnX[0], 152+cadreh-6, columnX[1], 152+cadreh-6);

			drawLine(columnX[0], 152+cadreh-28, columnX[1], 152+cadreh-28);

			// The full frame draws six rules for the five amount rows; the pending frame draws
			// only two.
			if (!isPend) {

				drawLine(columnX[0], 140, columnX[1], 140);
				drawLine(columnX[3], 124, columnX[1], 124);
				drawLine(columnX[3], 108, columnX[1], 108);
				drawLine(columnX[3], 92, columnX[1], 92);
				drawLine(columnX[3], 76, columnX[1], 76);
				drawLine(columnX[0], 60, columnX[1], 60);

			}
			else {
				drawLine(columnX[0], 108, columnX[1], 108);
				drawLine(columnX[3], 92, columnX[1], 92);
			}
			setFont(bld, fsz);
			setColor(smColor);

			storage.computeTrianglePlacement(152, cadreh, columnX[0], columnX[1], commands);

			// Heading top: 152+468-10 gives 610, and boxes reach 33 lower.
			int rwx = 152+cadreh-10;
			drawText(columnX[2],  rwx, columnX[3],  rwx-33,(String)dataText.get(14),1);
			drawText(columnX[0], rwx, columnX[2],  rwx-33, (String)dataText.get(15),0);
			drawText(columnX[3],  rwx, columnX[4], rwx-33, (String)dataText.get(16),1);
			drawText(columnX[8], rwx, columnX[1]-10,  rwx-33,(String)dataText.get(17),1);
			drawText(columnX[4], rwx, columnX[7],  rwx-33, (String)dataText.get(41),1);
			drawText(columnX[7], rwx, columnX[8],  rwx-33, (String)dataText.get(50),1);



			// Rows sit at 139, 123, 107, 91 and 75, 16 apart, each 1 below the rule above it.
			if (!isPend) {
				rwx = 139;

				drawText(columnX[3], rwx, columnX[8]-10,  rwx-33,(String)dataText.get(18),0);


				setFont(bld, fsz);
				setColor(argColor);
				rwx = 139;
				// Field 8 is always drawn, with the currency joined unless the euro sign is drawn
				// apart.
				String srt = (String)dataText.get(8);
				if (signYes==0) {
					if (addDeviseAfterNumer==2) {
						srt = (String)dataText.get(8)+" "+singleDevise;
					}
					else {
						srt = singleDevise+" "+(String)dataText.get(8);
					}
				}
				drawText(columnX[4],  rwx, columnX[1]-10,  rwx-33, srt,1);

				if (signYes==1) {
					int ptRx = (int)columnX[1]-9;
					drawEuroSign(bld, fsz, singleDevise, ptRx, rwx-11);
				}

				setFont(bld, fsz);
				setColor(smColor);
				rwx = 123;
				drawText(columnX[3],  rwx, columnX[8]-10,  rwx-33,(String)dataText.get(42),0);


				setFont(bld, fsz);
				setColor(argColor);
				rwx = 123;
				srt = (String)dataText.get(43);
				// When parseLocalizedFloat gives 0, the amount and glyph are skipped, but the
				// label drawn just above stays.
				if ((formatter.parseLocalizedFloat(srt)!=0)) {
					if (signYes==0) {

						if (addDeviseAfterNumer==2) {
							srt = (String)dataText.get(43)+" "+singleDevise;
						}
						else {
							srt = singleDevise+" "+(String)dataText.get(43);
						}
					}
					drawText(columnX[4],  rwx, columnX[1]-10,  rwx-33, srt,1);

					if (signYes==1) {
						int ptRx = (int)columnX[1]-9;
						drawEuroSign(bld, fsz, singleDevise, ptRx, rwx-11);
					}
				}

				setFont(bld, fsz);
				setColor(smColor);
				rwx = 107;
				drawText(columnX[3],  rwx, columnX[8]-10,  rwx-33,(String)dataText.get(51),0);


				setFont(bld, fsz);
				setColor(argColor);
				rwx = 107;
				srt = (String)dataText.get(52);

				// The same zero test as field 43, applied to field 52.
				if ((formatter.parseLocalizedFloat(srt)!=0)) {

					if (signYes==0) {
						if (addDeviseAfterNumer==2) {
							srt = (String)dataText.get(52)+" "+singleDevise;
						}
						else {
							srt = singleDevise+" "+(String)dataText.get(52);
						}
					}
					drawText(columnX[4],  rwx, columnX[1]-10,  rwx-33, srt,1);

					if (signYes==1) {
						int ptRx = (int)columnX[1]-9;
						drawEuroSign(bld, fsz, singleDevise, ptRx, rwx-11);
					}

				}



				setFont(bld, fsz);
				setColor(smColor);
				rwx = 91;
				drawText(columnX[3],  rwx, columnX[8]-10,  rwx-33,(String)dataText.get(53),0);


				setFont(bld, fsz);
				setColor(argColor);
				rwx = 91;
				srt = (String)dataText.get(54);
				if (signYes==0) {
					if (addDeviseAfterNumer==2) {
						srt = (String)dataText.get(54)+" "+singleDevise;
					}
					else {
						srt = singleDevise+" "+(String)dataText.get(54);
					}
				}
				drawText(columnX[4],  rwx, columnX[1]-10,  rwx-33, srt,1);

				if (signYes==1) {
					int ptRx = (int)columnX[1]-9;
					drawEuroSign(bld, fsz, singleDevise, ptRx, rwx-11);
				}


				setFont(bld, fsz);
				setColor(smColor);
				rwx = 75;
				drawText(columnX[3],  rwx, columnX[8]-10,  rwx-33,(String)dataText.get(19),0);
				setFont(bld, fsz);
				setColor(argColor);
				rwx = 75;
				srt = (String)dataText.get(9);
				if (signYes==0) {
					if (addDeviseAfterNumer==2) {
						srt = (String)dataText.get(9)+" "+singleDevise;
					}
					else {
						srt = singleDevise+" "+(String)dataText.get(9);
					}
				}
				drawText(columnX[4],  rwx, columnX[1]-10,  rwx-33, srt,1);
				if (signYes==1) {
					int ptRx = (int)columnX[1]-9;
					drawEuroSign(bld, fsz, singleDevise, ptRx, rwx-11);
				}
				setFont(0, 9);
				setColor(bdpcolor);
				// Header at 136, then rows 16 apart below it.
				drawTotalsBlock(139,16,numpage,totals,smColor,argColor,dataText);
			}
			else {
				// A pending page shows only field 22, at the height of the third amount row.
				rwx = 107;

				drawText(columnX[0],  rwx, columnX[1]-10,  rwx-33,(String)dataText.get(22),1);

			}


			String facNu = (String)dataText.get(5);
			setFont(bld1, fsz1);
			setColor(txtColor1);
			// Measured from the top: a page height of 800 and a fromH of 100 give 700.
			float  pys = page_height-((Integer)mgHash.get("mod.facnum.txt_fromH"));
			// Both margins are columnX indexes from mgHash, not pixel values.
			drawText(columnX[lefBord1], pys, columnX[marPx1],  pys-fsz1*3,facNu,aln1);

			// If field 13 is 3, format string 20 takes field 6 alone; otherwise format string 21
			// takes fields 6, 7 and 40. A format string asking for more arguments throws
			// MissingFormatArgumentException.
			String factStr = ((formatter.parseIntSafe((String)dataText.get(13))==3)?String.format((String)dataText.get(20), (String)dataText.get(6) ):String.format((String)dataText.get(21), (String)dataText.get(6),(String)dataText.get(7), (String)dataText.get(40) ));//format conversion

			setFont(bld2, fsz2);
			setColor(txtColor1);
			pys = page_height-((Integer)mgHash.get("mod.facdate.txt_fromH"));
			drawText(columnX[lefBord2], pys, columnX[marPx2],  pys-fsz2*5,factStr,aln2);
			// Must run before the client blocks below, which read the fields it sets.
			setColumnMargins(isMutipleCli,isCodeDocFirst,mgHash);//defini les marges selon la disposition

			//infor contact


			pys = page_height-((Integer)mgHash.get("mod.contact.txt_fromH"));
			setFont(bld3, fsz3);
			setColor(txtColor3);
			// The contact box is 20 font sizes deep.
			drawText(columnX[lefBord3], pys, columnX[marPx3],  pys-fsz3*20,(String)dataText.get(0),aln3);

			setFont(bld4, fsz4);
			setColor(txtColor4);
			// Fixed at y 58, whatever the page height.
			drawText(columnX[lefBord4], 58, columnX[marPx4],  58-fsz4*6,(String)dataText.get(1),aln4);


			setFont(bld5, fsz5);
			setColor(txtColor5);
			drawText(columnX[lefBord5], 58, columnX[marPx5]-5,  58-fsz5*6,(String)dataText.get(10),0);


			if ((showPageNumbers) && (pageCount>1)) {
				// numpage is zero-based, so the first page shows as 1 of pageCount.
				String bdpStr = String.format(storage.getStringResource("AFF_bdp"),numpage+1,pageCount);
				drawText(columnX[0], 12,columnX[1],12-fsz5*2,bdpStr,1);
			}

			setFont(bld6, fsz6);
			setColor(txtColor6);
			// Client block top, measured from the top edge like the other fromH keys.
			pys = page_height-((Integer)mgHash.get("mod.cli1.txt_fromH"));
			drawText(cliLeft, pys, cliRight,  pys-fsz6*6,(String)dataText.get(2),aln6);//donnees client
			if (isMutipleCli) drawText(contactLeft, pys, contactRight,  pys-fsz6*6,(String)dataText.get(62),aln6);//donnees client




			// With several clients, the last text drawn is field 62, so this y follows that box's
			// bottom, not field 2's.
			pys = commands.getCursor().getBottom()-5;
			setFont(bld7, fsz7);
			setColor(txtColor6);
			drawText(cliLeft, pys, cliRight,  pys-fsz7*6,(String)dataText.get(3),aln7);//donnees client
			if (isMutipleCli) drawText(contactLeft, pys, contactRight,  pys-fsz6*6,(String)dataText.get(63),aln6);//donnees client

			// Drawn 12 above the first client block; in single-client layouts contactLeft and
			// contactRight are 0.
			if (isFonction) {
				setFont(1, 8);
				setColor(txtColor6);

				pys = page_height-((Integer)mgHash.get("mod.cli1.txt_fromH"))+12;
				drawText(cliLeft,pys,cliRight,pys-fsz7*1,(String)dataText.get(65),aln7);
				drawText(contactLeft,pys,contactRight,pys-fsz6*1,(String)dataText.get(66),aln6);
			}

			setFont(bld8, fsz8);
			setColor(txtColor8);

			pys = page_height-((Integer)mgHash.get("mod.factit.txt_fromH"));

			drawText(columnX[lefBord8], pys, columnX[marPx8],  pys-fsz8*2,(String)dataText.get(4),aln8);

		}

		//effet2
		if (effetSpecial==2) {

			DrawCommand stokCmd=new DrawCommand(8,formatter.parseIntSafe((String)dataText.get(23)));
			commands.render(stokCmd);

			DrawCommand setCmd=new DrawCommand(10);
			commands.render(setCmd);


			DrawCommand beginCmd=new DrawCommand(12,1);
			commands.render(beginCmd);


			// The same per-format choice as layout 1, with heights 460, 410, 623 and 370.
			int cadreh = 460;
			if (paperFormat==2) cadreh = 410;
			if (paperFormat==3) cadreh = 623;
			if (paperFormat==4) cadreh = 370;

			// The full-height box and a second one 30 shorter mark off the heading band.
			drawRect(columnX[7], 160, columnX[1]-columnX[7], cadreh);//x,y,width, height


			drawRect(columnX[7], 160, columnX[1]-columnX[7], cadreh-30);//x,y,width, height


			// All five share the left edge and height and differ only in width, so their right
			// sides fall at columnX[4], [5], [8], [6] and [9].
			drawRect(columnX[7], 160, columnX[4]-columnX[7], cadreh);//x,y,width, height
			drawRect(columnX[7], 160, columnX[5]-columnX[7], cadreh);//x,y,width, height
			drawRect(columnX[7], 160, columnX[8]-columnX[7], cadreh);//x,y,width, height
			drawRect(columnX[7], 160, columnX[6]-columnX[7], cadreh);//x,y,width, height
			drawRect(columnX[7], 160, columnX[9]-columnX[7], cadreh);//x,y,width, height

			if (!isPend) {
				// Stacked boxes from y 60 with heights 100 to 20 have tops at 160, 140, 120, 100
				// and 80, one per amount row.
				drawRect(columnX[7], 60, columnX[1]-columnX[7], 100);//x,y,width, height
				drawRect(columnX[5], 60, columnX[1]-columnX[5], 100);//x,y,width, height
				drawRect(columnX[5], 60, columnX[1]-columnX[5], 80);//x,y,width, height
				drawRect(columnX[5], 60, columnX[1]-columnX[5], 60);//x,y,width, height
				drawRect(columnX[5], 60, columnX[1]-columnX[5], 40);//x,y,width, height
				drawRect(columnX[5], 60, columnX[1]-columnX[5], 20);//x,y,width, height

			}


			setFont(bld, fsz);
			setColor(smColor);

			storage.computeTrianglePlacement(160, cadreh, columnX[7], columnX[1], commands);

			// With cadreh 460 the heading top is 610.
			int rwx = 160+cadreh-10;
			// Heading alignment here comes from mod.blacadre.txt_align instead of a fixed value.
			drawText(columnX[7], rwx, columnX[4],  rwx-33, (String)dataText.get(14),aln);
			drawText(columnX[4], rwx, columnX[5],  rwx-33,(String)dataText.get(15),aln);
			drawText(columnX[5], rwx, columnX[6], rwx-33, (String)dataText.get(16),aln);
			drawText(columnX[6], rwx, columnX[8],  rwx-33,(String)dataText.get(41),aln);
			drawText(columnX[8], rwx, columnX[9],  rwx-33,(String)dataText.get(50),aln);
			drawText(columnX[9], rwx, columnX[1]-10,  rwx-33,(String)dataText.get(17),aln);

			if (!isPend) {
				// Rows sit at 157, 137, 117, 97 and 77, each 3 below the top of its box.
				rwx = 157;

				drawText(columnX[5], rwx, columnX[8],  rwx-33,(String)dataText.get(18),1);


				setFont(bld, fsz);
				setColor(argColor);
				rwx = 157;
				String srt = (String)dataText.get(8);
				if (signYes==0) {
					if (addDeviseAfterNumer==2) {
						srt = (String)dataText.get(8)+" "+singleDevise;
					}
					else {
						srt = singleDevise+" "+(String)dataText.get(8);
					}
				}
				drawText(columnX[6], rwx, columnX[1]-10,  rwx-33,srt,1);
				if (signYes==1) {
					int ptRx = (int)columnX[1]-9;
					drawEuroSign(bld, fsz, singleDevise, ptRx, rwx-11);
				}

				setFont(bld, fsz);
				setColor(smColor);
				rwx = 137;

				drawText(columnX[5], rwx, columnX[8],  rwx-33,(String)dataText.get(42),1);


				setFont(bld, fsz);
				setColor(argColor);
				rwx = 137;
				srt = (String)dataText.get(43);

				if ((formatter.parseLocalizedFloat(srt)!=0)) {
					if (signYes==0) {
						if (addDeviseAfterNumer==2) {
							srt = (String)dataText.get(43)+" "+singleDevise;
						}
						else {
							srt = singleDevise+" "+(String)dataText.get(43);
						}
					}
					drawText(columnX[6], rwx, columnX[1]-10,  rwx-33,srt,1);
					if (signYes==1) {
						int ptRx = (int)columnX[1]-9;
						drawEuroSign(bld, fsz, singleDevise, ptRx, rwx-11);
					}
				}

				setFont(bld, fsz);
				setColor(smColor);
				rwx = 117;

				drawText(columnX[5], rwx, columnX[8],  rwx-33,(String)dataText.get(51),1);
				setFont(bld, fsz);
				setColor(argColor);
				rwx = 117;
				srt = (String)dataText.get(52);
				if ((formatter.parseLocalizedFloat(srt)!=0)) {
					if (signYes==0) {
						if (addDeviseAfterNumer==2) {
							srt = (String)dataText.get(52)+" "+singleDevise;
						}
						else {
							srt = singleDevise+" "+(String)dataText.get(52);
						}
					}
					drawText(columnX[6], rwx, columnX[1]-10,  rwx-33,srt,1);
					if (signYes==1) {
						int ptRx = (int)columnX[1]-9;
						drawEuroSign(bld, fsz, singleDevise, ptRx, rwx-11);
					}
				}




				setFont(bld, fsz);
				setColor(smColor);
				rwx = 97;


				drawText(columnX[5], rwx, columnX[8],  rwx-33,(String)dataText.get(53),1);


				setFont(bld, fsz);
				setColor(argColor);
				rwx = 97;
				srt = (String)dataText.get(54);
				if (signYes==0) {
					if (addDeviseAfterNumer==2) {
						srt = (String)dataText.get(54)+" "+singleDevise;
					}
					else {
						srt = singleDevise+" "+(String)dataText.get(54);
					}
				}
				drawText(columnX[6], rwx, columnX[1]-10,  rwx-33,srt,1);
				if (signYes==1) {
					int ptRx = (int)columnX[1]-9;
					drawEuroSign(bld, fsz, singleDevise, ptRx, rwx-11);
				}
				setFont(bld, fsz);
				setColor(smColor);
				rwx = 77;

				drawText(columnX[5], rwx, columnX[8],  rwx-33,(String)dataText.get(19),1);
				setFont(bld, fsz);
				setColor(argColor);
				rwx = 77;
				srt = (String)dataText.get(9);
				if (signYes==0) {
					if (addDeviseAfterNumer==2) {
						srt = (String)dataText.get(9)+" "+singleDevise;
					}
					else {
						srt = singleDevise+" "+(String)dataText.get(9);
					}
				}
				drawText(columnX[6], rwx, columnX[1]-10,  rwx-33,srt,1);
				if (signYes==1) {
					int ptRx = (int)columnX[1]-9;
					drawEuroSign(bld, fsz, singleDevise, ptRx, rwx-11);
				}
				setFont(0, 9);
				setColor(bdpcolor);
				// Step 20 matches this layout's row spacing; the header sits at 154.
				drawTotalsBlock(157,20,numpage,totals,smColor,argColor,dataText);
			}
			else {
				// Pending text at the third row's height, starting at columnX[2].
				rwx = 117;

				drawText(columnX[2], rwx, columnX[1]-10,  rwx-33,(String)dataText.get(22),1);

			}



			String facNu = (String)dataText.get(5);
			setFont(bld1, fsz1);
			setColor(txtColor1);
			float  pys = page_height-((Integer)mgHash.get("mod.facnum.txt_fromH"));
			drawText(columnX[lefBord1], pys, columnX[marPx1],  pys-fsz1*3,facNu,aln1);

			String factStr = ((formatter.parseIntSafe((String)dataText.get(13))==3)?String.format((String)dataText.get(20), (String)dataText.get(6) ):String.format((String)dataText.get(21), (String)dataText.get(6),(String)dataText.get(7), (String)dataText.get(40) ));//format conversion

			setFont(bld2, fsz2);
			setColor(txtColor1);
			pys = page_height-((Integer)mgHash.get("mod.facdate.txt_fromH"));
			drawText(columnX[lefBord2], pys, columnX[marPx2],  pys-fsz2*5,factStr,aln2);
			setColumnMargins(isMutipleCli,isCodeDocFirst,mgHash);//defini les marges selon la disposition

			//infor contact


			pys = page_height-((Integer)mgHash.get("mod.contact.txt_fromH"));
			setFont(bld3, fsz3);
			setColor(txtColor3);
			drawText(columnX[lefBord3], pys, columnX[marPx3],  pys-fsz3*20,(String)dataText.get(0),aln3);

			setFont(bld4, fsz4);
			setColor(txtColor4);
			drawText(columnX[lefBord4], 58, columnX[marPx4],  58-fsz4*6,(String)dataText.get(1),aln4);
			storage.logDebug("IMM", (String)dataText.get(1));

			setFont(bld5, fsz5);
			setColor(txtColor5);
			// The bottom is fixed at 3 instead of scaled by font size, and field 10 uses aln5
			// here.
			drawText(columnX[lefBord5], 58, columnX[marPx5]-10,  3,(String)dataText.get(10),aln5);
			storage.logDebug("SPE", (String)dataText.get(10));

			if ((showPageNumbers) && (pageCount>1)) {
				String bdpStr = String.format(storage.getStringResource("AFF_bdp"),numpage+1,pageCount);
				drawText(columnX[0], 12,columnX[1],12-fsz5*2,bdpStr,1);
			}
			setFont(bld6, fsz6);
			setColor(txtColor6);
			pys = page_height-((Integer)mgHash.get("mod.cli1.txt_fromH"));
			drawText(cliLeft, pys, cliRight,  pys-fsz6*6,(String)dataText.get(2),aln6);//donnees client
			if (isMutipleCli) drawText(contactLeft, pys, contactRight,  pys-fsz6*6,(String)dataText.get(62),aln6);//donnees client



			pys = commands.getCursor().getBottom()-5;
			setFont(bld7, fsz7);
			setColor(txtColor6);
			drawText(cliLeft, pys, cliRight,  pys-fsz7*6,(String)dataText.get(3),aln7);//donnees client
			if (isMutipleCli) drawText(contactLeft, pys, contactRight,  pys-fsz6*6,(String)dataText.get(63),aln6);//donnees client

			if (isFonction) {
				setFont(1, 8);
				setColor(txtColor6);

				pys = page_height-((Integer)mgHash.get("mod.cli1.txt_fromH"))+12;
				drawText(cliLeft,pys,cliRight,pys-fsz7*1,(String)dataText.get(65),aln7);
				drawText(contactLeft,pys,contactRight,pys-fsz6*1,(String)dataText.get(66),aln6);
			}

			setFont(bld8, fsz8);
			setColor(txtColor8);

			pys = page_height-((Integer)mgHash.get("mod.factit.txt_fromH"));

			drawText(columnX[lefBord8], pys, columnX[marPx8],  pys-fsz8*2,(String)dataText.get(4),aln8);

		}

		//effet3
		if (effetSpecial==3) {

			DrawCommand stokCmd=new DrawCommand(8,formatter.parseIntSafe((String)dataText.get(23)));
			commands.render(stokCmd);

			// Code 9 opens this layout, and the code 8, 10, 12 sequence follows after the two
			// boxes.
			DrawCommand setCmd=new DrawCommand(9);
			commands.render(setCmd);


			DrawCommand beginCmd=new DrawCommand(12,1);
			commands.render(beginCmd);


			int cadreh = 468;

			if (paperFormat==2) cadreh = 418;
			if (paperFormat==3) cadreh = 632;
			if (paperFormat==4) cadreh = 380;

			// A 28-high box whose lower edge is 56 below the page top.
			drawRect(columnX[0], page_height-56, columnX[1]-columnX[0], 28);//x,y,width, height

			// Heading bar: with cadreh 468 it spans 592 to 612.
			drawRect(columnX[0], 152+cadreh-28, columnX[1]-columnX[0], 20);//x,y,width, height


			DrawCommand stok1Cmd=new DrawCommand(8,formatter.parseIntSafe((String)dataText.get(23)));
			commands.render(stok1Cmd);

			DrawCommand set1Cmd=new DrawCommand(10);
			commands.render(set1Cmd);

			DrawCommand begin1Cmd=new DrawCommand(12,1);
			commands.render(begin1Cmd);

			if (!isPend) {
				drawLine(columnX[0], 140, columnX[1], 140);
				drawLine(columnX[2], 124, columnX[1], 124);
				drawLine(columnX[2], 108, columnX[1], 108);
				drawLine(columnX[2], 92, columnX[1], 92);
				drawLine(columnX[2], 76, columnX[1], 76);
			}
			// Unlike layout 1, this bottom rule is drawn on pending pages too.
			drawLine(columnX[0], 60, columnX[1], 60);


			setFont(bld, fsz);
			setColor(smColor);

			storage.computeTrianglePlacement(152, cadreh, columnX[0], columnX[1], commands);

			int rwx = 152+cadreh-10;
			drawText(columnX[2],  rwx, columnX[3],  rwx-33,(String)dataText.get(14),1);
			// Headings and several text blocks in this layout are moved 10 to the right of their
			// column.
			drawText(10+columnX[0], rwx, columnX[2],  rwx-33, (String)dataText.get(15),0);
			drawText(columnX[3],  rwx, columnX[4], rwx-33, (String)dataText.get(16),1);
			drawText(columnX[4], rwx, columnX[7],  rwx-33, (String)dataText.get(41),1);
			drawText(columnX[7], rwx, columnX[8],  rwx-33, (String)dataText.get(50),1);
			drawText(columnX[8], rwx, columnX[1]-10,  rwx-33,(String)dataText.get(17),1);

			if (!isPend) {
				rwx = 139;

				drawText(5+columnX[2], rwx, columnX[7]-10,  rwx-33,(String)dataText.get(18),0);


				setFont(bld, fsz);
				setColor(argColor);
				rwx = 139;
				String srt = (String)dataText.get(8);
				if (signYes==0) {
					if (addDeviseAfterNumer==2) {
						srt = (String)dataText.get(8)+" "+singleDevise;
					}
					else {
						srt = singleDevise+" "+(String)dataText.get(8);
					}
				}
				drawText(columnX[4],  rwx, columnX[1]-10,  rwx-33, srt,1);

				if (signYes==1) {
					int ptRx = (int)columnX[1]-9;
					// The glyph box top sits at rwx-1 here, one lower than in the other layouts.
					drawEuroSign(bld, fsz, singleDevise, ptRx, rwx-12);
				}

				setFont(bld, fsz);
				setColor(smColor);
				rwx = 123;
				drawText(5+columnX[2],  rwx, columnX[7]-10,  rwx-33,(String)dataText.get(42),0);


				setFont(bld, fsz);
				setColor(argColor);
				rwx = 123;
				srt = (String)dataText.get(43);
				if ((formatter.parseLocalizedFloat(srt)!=0)) {
					if (signYes==0) {

						if (addDeviseAfterNumer==2) {
							srt = (String)dataText.get(43)+" "+singleDevise;
						}
						else {
							srt = singleDevise+" "+(String)dataText.get(43);
						}
					}
					drawText(columnX[4],  rwx, columnX[1]-10,  rwx-33, srt,1);

					if (signYes==1) {
						int ptRx = (int)columnX[1]-9;
						drawEuroSign(bld, fsz, singleDevise, ptRx, rwx-11);
					}
				}

				setFont(bld, fsz);
				setColor(smColor);
				rwx = 107;
				drawText(5+columnX[2],  rwx, columnX[7]-10,  rwx-33,(String)dataText.get(51),0);


				setFont(bld, fsz);
				setColor(argColor);
				rwx = 107;
				srt = (String)dataText.get(52);
				// The result of the zero test is logged, and drawing depends on it.
				boolean isFrasPort = ((formatter.parseLocalizedFloat(srt)!=0));
				storage.logDebug("PDF", String.format("frais port >> %s",(String)dataText.get(52)));
				storage.logDebug("PDF", isFrasPort?String.format("ok"):String.format("pas ok"));
				if (isFrasPort) {
					if (signYes==0) {
						if (addDeviseAfterNumer==2) {
							srt = (String)dataText.get(52)+" "+singleDevise;
						}
						else {
							srt = singleDevise+" "+(String)dataText.get(52);
						}
					}
					drawText(columnX[4],  rwx, columnX[1]-10,  rwx-33, srt,1);

					if (signYes==1) {
						int ptRx = (int)columnX[1]-9;
						drawEuroSign(bld, fsz, singleDevise, ptRx, rwx-12);
					}
				}




				setFont(bld, fsz);
				setColor(smColor);
				rwx = 91;
				drawText(5+columnX[2],  rwx, columnX[7]-10,  rwx-33,(String)dataText.get(53),0);


				setFont(bld, fsz);
				setColor(argColor);
				rwx = 91;
				srt = (String)dataText.get(54);
				if (signYes==0) {
					if (addDeviseAfterNumer==2) {
						srt = (String)dataText.get(54)+" "+singleDevise;
					}
					else {
						srt = singleDevise+" "+(String)dataText.get(54);
					}
				}
				drawText(columnX[4],  rwx, columnX[1]-10,  rwx-33, srt,1);

				if (signYes==1) {
					int ptRx = (int)columnX[1]-9;
					drawEuroSign(bld, fsz, singleDevise, ptRx, rwx-12);
				}




				setFont(bld, fsz);
				setColor(smColor);
				rwx = 75;
				drawText(5+columnX[2],  rwx, columnX[7]-10,  rwx-33,(String)dataText.get(19),0);
				setFont(bld, fsz);
				setColor(argColor);
				rwx = 75;
				srt = (String)dataText.get(9);
				if (signYes==0) {
					if (addDeviseAfterNumer==2) {
						srt = (String)dataText.get(9)+" "+singleDevise;
					}
					else {
						srt = singleDevise+" "+(String)dataText.get(9);
					}
				}
				drawText(columnX[4],  rwx, columnX[1]-10,  rwx-33, srt,1);
				if (signYes==1) {
					int ptRx = (int)columnX[1]-9;
					drawEuroSign(bld, fsz, singleDevise, ptRx, rwx-12);
				}
				setFont(0, 9);
				setColor(bdpcolor);
				// Same position and step as layout 1.
				drawTotalsBlock(139,16,numpage,totals,smColor,argColor,dataText);
			}
			else {
				// Pending text sits on the last amount row's height here.
				rwx = 75;

				drawText(columnX[0],  rwx, columnX[1]-10,  rwx-33,(String)dataText.get(22),1);

			}



			String facNu = (String)dataText.get(5);
			setFont(bld1, fsz1);
			setColor(txtColor1);
			float  pys = page_height-((Integer)mgHash.get("mod.facnum.txt_fromH"));
			drawText(10+columnX[lefBord1], pys, columnX[marPx1],  pys-fsz1*3,facNu,aln1);

			String factStr = ((formatter.parseIntSafe((String)dataText.get(13))==3)?String.format((String)dataText.get(20), (String)dataText.get(6) ):String.format((String)dataText.get(21), (String)dataText.get(6),(String)dataText.get(7), (String)dataText.get(40) ));//format conversion

			setFont(bld2, fsz2);
			setColor(txtColor1);
			pys = page_height-((Integer)mgHash.get("mod.facdate.txt_fromH"));
			drawText(columnX[lefBord2], pys, columnX[marPx2],  pys-fsz2*5,factStr,aln2);
			setColumnMargins(isMutipleCli,isCodeDocFirst,mgHash);//defini les marges selon la disposition

			//infor contact


			pys = page_height-((Integer)mgHash.get("mod.contact.txt_fromH"));
			setFont(bld3, fsz3);
			setColor(txtColor3);
			drawText(columnX[lefBord3], pys, columnX[marPx3],  pys-fsz3*20,(String)dataText.get(0),aln3);

			setFont(bld4, fsz4);
			setColor(txtColor4);
			drawText(10+columnX[lefBord4], 58, columnX[marPx4],  58-fsz4*6,(String)dataText.get(1),aln4);


			setFont(bld5, fsz5);
			setColor(txtColor5);
			// The box here is 5 font sizes deep instead of 6.
			drawText(columnX[lefBord5], 58, columnX[marPx5]-5,  58-fsz5*5,(String)dataText.get(10),0);

			if ((showPageNumbers) && (pageCount>1)) {
				String bdpStr = String.format(storage.getStringResource("AFF_bdp"),numpage+1,pageCount);
				drawText(columnX[0], 12,columnX[1],12-fsz5*2,bdpStr,1);
			}

			setFont(bld6, fsz6);
			setColor(txtColor6);
			pys = page_height-((Integer)mgHash.get("mod.cli1.txt_fromH"));
			drawText(cliLeft, pys, cliRight,  pys-fsz6*6,(String)dataText.get(2),aln6);//donnees client
			if (isMutipleCli) drawText(contactLeft, pys, contactRight,  pys-fsz6*6,(String)dataText.get(62),aln6);//donnees client

			pys = commands.getCursor().getBottom()-5;
			setFont(bld7, fsz7);
			setColor(txtColor6);
			drawText(cliLeft, pys, cliRight,  pys-fsz7*6,(String)dataText.get(3),aln7);//donnees client
			if (isMutipleCli) drawText(contactLeft, pys, contactRight,  pys-fsz6*6,(String)dataText.get(63),aln6);//donnees client



			if (isFonction) {
				setFont(1, 8);
				setColor(txtColor6);



				pys = page_height-((Integer)mgHash.get("mod.cli1.txt_fromH"))+12;
				drawText(cliLeft,pys,cliRight,pys-fsz7*1,(String)dataText.get(65),aln7);
				drawText(contactLeft,pys,contactRight,pys-fsz6*1,(String)dataText.get(66),aln6);
			}

			setFont(bld8, fsz8);
			setColor(txtColor8);

			pys = page_height-((Integer)mgHash.get("mod.factit.txt_fromH"));

			drawText(10+columnX[lefBord8], pys, columnX[marPx8],  pys-fsz8*2,(String)dataText.get(4),aln8);

		}
	}
}
