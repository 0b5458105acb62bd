/*
 * Turns report rows, each a string of "@#@"-joined fields led by a tag such as L1, LT or L2 to L7,
 * into DrawCommand objects passed to a PdfCommandRenderer. renderDocument stores the report type,
 * year and period, fetches layout offsets for a variant and calls renderPages. renderPages opens
 * with command 100, lays out the L1 rows, adds the optional LT, L2–L4 and L5–L7 blocks through
 * renderSection, and closes with command 104. A page break is found by drawing a row once and
 * comparing the renderer's cursor y with yMaxPt. The helpers read coords, pageHeight and the
 * cached font and colour fields, which renderPages sets first.
 */
package com.quamelor.dxplus;

import com.quamelor.moteur.AppSettings;
import com.quamelor.moteur.Cursor2;
import com.quamelor.moteur.DatabaseManager;
import com.quamelor.moteur.DrawCommand;
import com.quamelor.moteur.FileStorage;
import com.quamelor.moteur.PdfCommandRenderer;
import com.quamelor.moteur.ReportFormatter;

import java.util.ArrayList;
import java.util.Hashtable;

public class RapReport {

	FileStorage storage = FileStorage.getInstance();
	ReportFormatter formatter = ReportFormatter.getInstance();
	AppSettings settings;

	private boolean muted;
	private int reportType;
	private String year;
	private int periodCode;
	private int fontFamily = 0;
	/**
	 * Column x positions: 0 is the left margin, 1 is the page width less the right margin, and 2
	 * to 7 are percentages of the page width; renderPages writes only slots 0 to 7.
	 */
	float coords[] = new float[12];
	/**
	 * lastStyle, lastSize and color hold the last values sent, so setFont and setColor can skip a
	 * repeat; setting them back to 0, 0 and 0x341966 makes the next setFont(0, 11) and setColor(0)
	 * send their commands again.
	 */
	private int lastStyle;
	private int lastSize;
	private int color;
	PdfCommandRenderer commands = new PdfCommandRenderer();
	private int pageHeight;

	public RapReport() {
		DatabaseManager.getInstance();
		settings = AppSettings.getInstance();
		muted = false;
	}

	/**
	 * Sends command 5 only when the colour differs from the cached one; the cache is updated even
	 * while muted, so a later call with the same colour sends nothing.
	 */
	public void setColor(int color) {
		if (color != this.color) {
			this.color = color;
			if (!muted) {
				commands.render(new DrawCommand(5, color));
			}
		}
	}

	/**
	 * Every docOffsets key read here must be present and hold an Integer, because the (int) cast unboxes
	 * and throws on null. attributes needs at least 8 entries. Returns the last zero-based page
	 * index plus one, e.g. 3 after two page breaks.
	 */
	public int renderPages(Hashtable<String, Object> docOffsets, ArrayList<String> pageData, ArrayList<String> attributes, int givenPaperFormat, String outputFileName) {
		// Clearing the caches at the start of each document makes the first setFont and setColor
		// calls send their commands, since the cached size 0 and colour 0x341966 differ from what
		// those calls ask for.
		lastStyle = 0;
		lastSize = 0;
		color = 0x341966;

		coords[0] = coords[1] = coords[2] = coords[3] = coords[4] = coords[5] = coords[6] = coords[7] = 0;

		// tri paramètrage en fonction de format papier (voir AppSettings)
		int yMaxPt = (int) docOffsets.get("mod.doc.yMaxA4");
		int yDebutPt = (int) docOffsets.get("mod.doc.yDebA4");
		int paperFormat = settings.getPaperFormat();
		// Paper format 2 switches both limits to the LETTER keys; any other format keeps the A4 ones.
		if (paperFormat == 2) {
			yMaxPt = (int) docOffsets.get("mod.doc.yMaxLETTER");
			yDebutPt = (int) docOffsets.get("mod.doc.yDebLETTER");
		}

		int pageHeightPx = formatter.pageHeight(paperFormat);
		formatter.pageWidth(paperFormat);

		// Rows start yDebutPt below the top edge: with a page height of 800 and yDebutPt 60,
		// yStartPt is 740; y decreases down the page, as the rowY - 48 box bottoms show.
		int yStartPt = pageHeightPx - yDebutPt;
		pageHeight = pageHeightPx;
		// Attribute 2 is parsed as the font family sent in the opening command 100.
		fontFamily = formatter.parseIntSafe(attributes.get(2));
		float pageWidth = formatter.pageWidth(paperFormat);
		// Margins come in points and column stops as whole percentages: for a width of 600 and
		// m1_eloig0Pourc 20, coords[2] is 600 * 20 / 100f = 120.
		coords[0] = 0 + ((int) docOffsets.get("mod.doc.mg_eloigPx"));
		coords[1] = pageWidth - ((int) docOffsets.get("mod.doc.md_eloigPx"));
		coords[2] = pageWidth * ((int) docOffsets.get("mod.doc.m1_eloig0Pourc")) / 100f;
		coords[3] = pageWidth * ((int) docOffsets.get("mod.doc.m2_eloig0Pourc")) / 100f;
		coords[4] = pageWidth * ((int) docOffsets.get("mod.doc.m3_eloig0Pourc")) / 100f;
		coords[5] = pageWidth * ((int) docOffsets.get("mod.doc.m4_eloig0Pourc")) / 100f;
		coords[6] = pageWidth * ((int) docOffsets.get("mod.doc.m5_eloig0Pourc")) / 100f;
		coords[7] = pageWidth * ((int) docOffsets.get("mod.doc.m6_eloig0Pourc")) / 100f;

		// on prévient le prochain maillon de la chaine que l'on a un nouveau document
		commands.render(new DrawCommand(100, "", (int) pageWidth, pageHeightPx, 0, fontFamily, 0));

		// pageIndex is zero-based; each page break adds one, and the number printed on a page is
		// pageIndex + 1.
		int pageIndex = 0;
		int rowY = yStartPt;
		// showTaxes decides how the first page ends. At 0 the header is drawn, above 0 the LT section
		// and a footer are drawn, and below 0 neither is drawn.
		int showTaxes = formatter.parseIntSafe(attributes.get(7));
		// Only rows tagged L1 are drawn in this loop; the other tags are drawn by renderSection.
		for (int h = 0; h < pageData.size(); h++) {
			String[] bits = pageData.get(h).split("@#@");
			if ("L1".equals(bits[0])) {
				// With effetSpecial other than 1 no L1 row is drawn and rowY stays at yStartPt.
				if ((int) docOffsets.get("mod.doc.effetSpecial") == 1) {
					setFont(0, 11);
					setColor(0x00FFFFFF);
					// This first pass at 0x00FFFFFF lets the cursor report where the label ends.
					// The test below reduces to y < yMaxPt.
					drawText(coords[0], rowY, coords[2], rowY - 48, formatter.getOrEmpty(bits, 1), 0);
					// The cursor y after the measuring pass is where the label's text ended.
					int y = commands.getCursor().getY();
					if (rowY - (rowY - y) < yMaxPt) {
						storage.logDebug("ZOB", String.format("basculement page:%d  ", pageIndex));
						color = 0x341966;
						// The header goes onto the page being left, after its rows, numbered
						// pageIndex + 1. With isContinuation true it skips the value line drawn at
						// rowY.
						renderHeader(pageIndex, docOffsets, attributes, paperFormat, true, rowY, pageIndex + 1);
						pageIndex++;

						// Commands 101 then 102 are sent at every page break in this class, after
						// the closing header and before anything is drawn on the next page.
						commands.render(new DrawCommand(101));
						commands.render(new DrawCommand(102));
						// The caches are reset so the fresh page gets its font and colour commands
						// again, and rowY returns to yStartPt, where the overflowing row is then
						// drawn.
						lastStyle = 0;
						lastSize = 0;
						color = 0x341966;
						rowY = yStartPt;
					}
					// The visible pass draws the same label at the possibly new rowY in colour 0,
					// then the other four fields in their columns, field 5 with align 1.
					setFont(0, 11);
					setColor(0x00000000);
					drawText(coords[0], rowY, coords[2], rowY - 48, formatter.getOrEmpty(bits, 1), 0);
					// Only the label column's cursor decides the next row's y; the other columns
					// are drawn with shorter boxes.
					Cursor2 cellEnd = commands.getCursor();
					drawText(coords[2], rowY, coords[3], rowY - 24, formatter.getOrEmpty(bits, 2), 0);

					drawText(coords[3], rowY, coords[4], rowY - 12, formatter.getOrEmpty(bits, 3), 0);
					drawText(coords[4], rowY, coords[5], rowY - 12, formatter.getOrEmpty(bits, 4), 0);
					drawText(coords[5], rowY, coords[1], rowY - 24, formatter.getOrEmpty(bits, 5), 1);

					// The next row starts 7 below where the label ended: a label ending at 500
					// puts the next row at 493.
					rowY = cellEnd.getY() - 5 - 2;
				}
			}
		}
		if (showTaxes == 0) {
			renderHeader(pageIndex, docOffsets, attributes, paperFormat, false, rowY, pageIndex + 1);
		}

		if (showTaxes > 0) {
			// renderSection continues on the current page at rowY and returns the page index and y
			// it finished at, which the footer and later sections start from.
			Cursor2 sectionEnd = renderSection("LT", pageIndex, rowY, attributes, pageData, docOffsets, yMaxPt, paperFormat, pageHeightPx, yDebutPt);
			pageIndex = sectionEnd.getPageIndex();
			rowY = sectionEnd.getY();
			renderFooter(pageIndex, docOffsets, attributes, paperFormat, false, rowY, pageIndex + 1);
		}

		// Attributes 5 and 6 switch on the L2–L4 block and the L5–L7 block; a parsed value of 0 or
		// below skips that block.
		int showClientGroups = formatter.parseIntSafe(attributes.get(5));
		int showArticleGroups = formatter.parseIntSafe(attributes.get(6));

		//////////// DEBUT PAGE 2
		if (showClientGroups > 0) {
			commands.render(new DrawCommand(101));
			commands.render(new DrawCommand(102));
			pageIndex++;

			lastStyle = 0;
			lastSize = 0;
			color = 0x341966;
			rowY = yStartPt;
		}
		if (showClientGroups > 0) {
			Cursor2 sectionEnd = renderSection("L2", pageIndex, rowY, attributes, pageData, docOffsets, yMaxPt, paperFormat, pageHeightPx, yDebutPt);
			// Each following section begins 20 below where the previous one ended, on whatever
			// page it ended on.
			sectionEnd = renderSection("L3", sectionEnd.getPageIndex(), sectionEnd.getY() - 20, attributes, pageData, docOffsets, yMaxPt, paperFormat, pageHeightPx, yDebutPt);
			sectionEnd = renderSection("L4", sectionEnd.getPageIndex(), sectionEnd.getY() - 20, attributes, pageData, docOffsets, yMaxPt, paperFormat, pageHeightPx, yDebutPt);
			pageIndex = sectionEnd.getPageIndex();
			rowY = sectionEnd.getY();
			renderFooter(pageIndex, docOffsets, attributes, paperFormat, false, rowY, pageIndex + 1);
		}
		//////////// DEBUT PAGE 3
		if (showArticleGroups > 0) {
			commands.render(new DrawCommand(101));
			commands.render(new DrawCommand(102));
			pageIndex++;

			lastStyle = 0;
			lastSize = 0;
			color = 0x341966;
			rowY = yStartPt;
		}

		if (showArticleGroups > 0) {
			Cursor2 sectionEnd = renderSection("L5", pageIndex, rowY, attributes, pageData, docOffsets, yMaxPt, paperFormat, pageHeightPx, yDebutPt);
			sectionEnd = renderSection("L6", sectionEnd.getPageIndex(), sectionEnd.getY() - 20, attributes, pageData, docOffsets, yMaxPt, paperFormat, pageHeightPx, yDebutPt);
			sectionEnd = renderSection("L7", sectionEnd.getPageIndex(), sectionEnd.getY() - 20, attributes, pageData, docOffsets, yMaxPt, paperFormat, pageHeightPx, yDebutPt);
			pageIndex = sectionEnd.getPageIndex();
			rowY = sectionEnd.getY();
			renderFooter(pageIndex, docOffsets, attributes, paperFormat, false, rowY, pageIndex + 1);
		}

		// on prévient le prochain maillon de la chaine que c'en est fini pour ce document
		commands.render(new DrawCommand(104, outputFileName, 89, formatter.parseIntSafe(year), periodCode, reportType, 0));
		storage.logDebug("SQL", String.format("fin <%d>  ", pageIndex));
		// Converts the last zero-based index into a page count.
		pageIndex++;
		return pageIndex;
	}

	/**
	 * Stores the values that renderPages puts into the closing command, then renders with the
	 * offsets PrintSettings holds for variantIndex.
	 */
	public int renderDocument(int variantIndex, String outputFileName, ArrayList<String> pageData, ArrayList<String> attributes, int paperFormat, int reportType, String year,
			int periodCode) {
		this.reportType = reportType;
		this.year = year;
		this.periodCode = periodCode;
		Hashtable<String, Object> docOffsets = PrintSettings.getInstance().getDocOffsets(variantIndex);
		return renderPages(docOffsets, pageData, attributes, paperFormat, outputFileName);
	}

	/**
	 * Draws one titled table for the row tag sec and returns where it stopped. The title sits 10
	 * above y, the column headings 25 below the title, and data rows start 20 below the headings;
	 * rows of other tags are skipped. A page break sends the footer for the page being left, with
	 * isContinuation true.
	 */
	public Cursor2 renderSection(String sec, int pageIndex, int y, ArrayList<String> attributes, ArrayList<String> pageData, Hashtable<String, Object> docOffsets, int yMaxPt, int paperFormat, int pageHeightPx, int yDebutPt) {
		String seg1 = "";
		String seg2 = "";
		String seg3 = storage.getStringResource("RAP_legnb");
		String seg4 = storage.getStringResource("RAP_legmt");
		String seg5 = storage.getStringResource("RAP_legpour");
		// LT replaces all five legends and leaves seg3 empty; the other tags keep the defaults for
		// seg3 to seg5 and set only seg1 and seg2 below.
		if ("LT".equals(sec)) {
			seg1 = storage.getStringResource("RAP_legtxtyp");
			seg2 = storage.getStringResource("RAP_legtxtyptax");
			seg3 = "";
			seg4 = storage.getStringResource("RAP_legbht");
			seg5 = storage.getStringResource("RAP_legmtx");
		}

		// An unknown tag keeps seg1 and seg2 empty, so its title and second heading are drawn as
		// empty strings.
		if ("L2".equals(sec)) {
			seg1 = storage.getStringResource("RAP_legreptyp");
			seg2 = storage.getStringResource("RAP_legtyp");
		}
		if ("L3".equals(sec)) {
			seg1 = storage.getStringResource("RAP_legrepfam");
			seg2 = storage.getStringResource("RAP_legfam");
		}
		if ("L4".equals(sec)) {
			seg1 = storage.getStringResource("RAP_legrepcli");
			seg2 = storage.getStringResource("RAP_legnom");
		}

		if ("L5".equals(sec)) {
			seg1 = storage.getStringResource("RAP_legreptypa");
			seg2 = storage.getStringResource("RAP_legtyp");
		}
		if ("L6".equals(sec)) {
			seg1 = storage.getStringResource("RAP_legrepfama");
			seg2 = storage.getStringResource("RAP_legfam");
		}
		if ("L7".equals(sec)) {
			seg1 = storage.getStringResource("RAP_legrepart");
			seg2 = storage.getStringResource("RAP_legref");
		}

		setFont(1, 12);
		setColor(0x00000000);
		drawText(coords[0], y + 10, coords[1], y - 24 + 10, seg1, 0);
		// Worked through for y = 500: title box top at 510, headings and the upper rule at 485,
		// the lower rule at 471, first data row at 465.
		int refDeb = y + 10 - 25;
		setFont(1, 11);
		setColor(0x00000001);
		drawText(coords[2], refDeb, coords[3], refDeb - 24, seg3, 0);
		storage.logDebug("ZOG", seg3);
		storage.logDebug("ZOG", String.format("%d -> %d", (int) coords[2], (int) coords[3]));
		drawText(coords[3], refDeb, coords[4], refDeb - 24, seg2, 0);
		storage.logDebug("ZOG", seg2);
		storage.logDebug("ZOG", String.format("%d -> %d", (int) coords[3], (int) coords[4]));
		drawText(coords[4], refDeb, coords[6], refDeb - 24, seg4, 1);
		storage.logDebug("ZOG", seg4);
		storage.logDebug("ZOG", String.format("%d -> %d", (int) coords[4], (int) coords[6]));
		drawText(coords[6], refDeb, coords[5], refDeb - 24, seg5, 1);
		commands.render(new DrawCommand(8, 0));
		commands.render(new DrawCommand(10));
		commands.render(new DrawCommand(12, 1));

		// The two rules span only the data columns, from coords[2] to coords[5], bracketing the
		// heading line.
		drawLine(coords[2], refDeb - 14, coords[5], refDeb - 14);
		drawLine(coords[2], refDeb, coords[5], refDeb);

		int effetSpecial = (int) docOffsets.get("mod.doc.effetSpecial");
		refDeb -= 20;
		for (int h = 0; h < pageData.size(); h++) {
			String[] bits = pageData.get(h).split("@#@");
			// With effetSpecial other than 1 the headings are drawn but no rows, and refDeb is
			// returned 20 below them.
			if (bits[0].equals(sec) && effetSpecial == 1) {
				setFont(0, 11);
				setColor(0x00FFFFFF);
				drawText(coords[0], refDeb, coords[2], refDeb - 24, formatter.getOrEmpty(bits, 1), 0);
				int y0 = commands.getCursor().getY();
				if (refDeb - (refDeb - y0) < yMaxPt) {
					// Arguments are evaluated left to right: with pageIndex 0 the footer gets
					// index 0 and page number 1, and pageIndex is 1 afterwards.
					renderFooter(pageIndex++, docOffsets, attributes, paperFormat, true, refDeb, pageIndex);
					commands.render(new DrawCommand(101));
					commands.render(new DrawCommand(102));
					resetState(pageIndex);
					// Same start y as yStartPt in renderPages.
					refDeb = pageHeightPx - yDebutPt;
				}
				setFont(0, 11);
				setColor(0x00000000);
				drawText(coords[2], refDeb, coords[3], refDeb - 24, formatter.getOrEmpty(bits, 1), 0);
				drawText(coords[3], refDeb, coords[4], refDeb - 12, formatter.getOrEmpty(bits, 2), 0);

				drawText(coords[4], refDeb, coords[6], refDeb - 24, formatter.getOrEmpty(bits, 3), 1);
				// The cursor after field 3's column, not the label's, sets the next row: ending at
				// 300 puts the next row at 293.
				Cursor2 cellEnd = commands.getCursor();

				drawText(coords[6], refDeb, coords[5], refDeb - 24, formatter.getOrEmpty(bits, 4), 1);

				refDeb = cellEnd.getY() - 5 - 2;
			}
		}
		// The caller gets the page index after any breaks and the y for the next row.
		return new Cursor2(pageIndex, refDeb);
	}

	/**
	 * Coordinates are truncated to int; nothing is sent while muted.
	 */
	public void drawLine(float x1, float y1, float x2, float y2) {
		if (!muted) {
			commands.render(new DrawCommand(6, (int) x1, (int) y1, (int) x2, (int) y2));
		}
	}

	/**
	 * Puts the caches back to their document-start values so the next setFont and setColor send
	 * commands again.
	 */
	public void resetState(int currentPageIndex) {
		lastStyle = 0;
		lastSize = 0;
		color = 0x341966;
	}

	/**
	 * Style 1 maps to 2 and every other style to 0 for the comparison with lastStyle, while the
	 * command carries the style as given.
	 */
	public void setFont(int style, int size) {
		boolean bold = (style == 1);
		int requestedStyle = bold ? 2 : 0;
		if ((requestedStyle != lastStyle) || (size != lastSize)) {
			commands.render(new DrawCommand(3, style, size));
		}
	}

	/**
	 * Sends command 4 with the box corners truncated to int; unlike drawLine and setColor, it does
	 * not check muted.
	 */
	public void drawText(float x1, float y1, float x2, float y2, String text, int align) {
		String modifiedText = text;
		// A one-character string gets a trailing space, so "7" is sent as "7 "; null, empty and
		// longer strings pass unchanged.
		if ((text != null) && (text.length() == 1)) {
			modifiedText = text + " ";
		}
		commands.render(new DrawCommand(4, modifiedText, (int) x1, (int) y1, (int) x2, (int) y2, align));
	}

	/**
	 * Draws nothing unless effetSpecial is 1. w is 770 by default and 720 for paper format 2. The
	 * rules therefore sit at 764 and 742 (or 714 and 692), plus one more at 60.
	 */
	public void renderHeader(int currentPageIndex, Hashtable<String, Object> docOffsets, ArrayList<String> attributes, int paperFormat, boolean isContinuation, int rowY, int pageNumber) {
		// Reads pageHeight from the last renderPages call, so the title line lands 50 below the
		// top of that page size.
		int h = pageHeight;
		int effetSpecial = (int) docOffsets.get("mod.doc.effetSpecial");
		if (effetSpecial == 1) {
			commands.render(new DrawCommand(8, 0));
			commands.render(new DrawCommand(10));
			commands.render(new DrawCommand(12, 1));

			int w = 780 - 130;
			if (paperFormat == 2) {
				w = 730 - 130;
			}
			w += 120;
			drawLine(coords[0], w - 6, coords[1], w - 6);
			drawLine(coords[0], w - 6 - 22, coords[1], w - 6 - 22);
			drawLine(coords[0], 90 - 30, coords[1], 90 - 30);

			setFont(1, 11);
			setColor(0x00000000);
			// Column labels are boxed from w - 10 down 24, so from 760 to 736 when w is 770.
			drawText(coords[0], w - 6 - 4, coords[2], w - 6 - 4 - 24, storage.getStringResource("RAP_legdat"), 0);
			drawText(coords[2], w - 6 - 4, coords[3], w - 6 - 4 - 24, storage.getStringResource("RAP_legnum"), 0);
			drawText(coords[3], w - 6 - 4, coords[4], w - 6 - 4 - 24, storage.getStringResource("RAP_legnom"), 0);

			drawText(coords[4], w - 6 - 4, coords[5], w - 6 - 4 - 24, storage.getStringResource("RAP_legtit"), 0);
			drawText(coords[5], w - 6 - 4, coords[1], w - 6 - 4 - 24, storage.getStringResource("RAP_legmt"), 1);

			// The line at rowY from attributes 1 and 3 is drawn only on the final header, never at
			// a page break.
			if (!isContinuation) {
				drawText(coords[4], rowY, coords[5], rowY - 24, attributes.get(1), 0);
				drawText(coords[5], rowY, coords[1], rowY - 24, attributes.get(3), 1);
			}

			setFont(1, 14);
			setColor(0x00000000);
			// Attributes 1 and 0 share one box at the top of the page and differ only in
			// alignment, 0 and 1.
			drawText(coords[0], h - 50, coords[1], h - 50 - 42, attributes.get(1), 0);
			drawText(coords[0], h - 50, coords[1], h - 50 - 42, attributes.get(0), 1);
			setFont(0, 10);
			setColor(0x00000001);
			// The bottom line at y 48 holds attribute 4, the page number and a fixed name and
			// version label, in alignments 0, 1 and 2.
			drawText(coords[0], 48, coords[1], 48 - 42, attributes.get(4), 0);
			// pageNumber 2 prints as "#2".
			drawText(coords[0], 48, coords[1], 48 - 42, String.format("#%d", pageNumber), 1);
			drawText(coords[0], 48, coords[1], 48 - 42, String.format("%s v%s", "office-suite", "1.95"), 2);
		}
	}

	/**
	 * Same as renderHeader, minus the column labels, the second rule and the line at rowY.
	 */
	public void renderFooter(int currentPageIndex, Hashtable<String, Object> docOffsets, ArrayList<String> attributes, int paperFormat, boolean isContinuation, int rowY, int pageNumber) {
		// pageHeight must already be set by renderPages.
		int h = pageHeight;
		int effetSpecial = (int) docOffsets.get("mod.doc.effetSpecial");
		if (effetSpecial == 1) {
			commands.render(new DrawCommand(8, 0));
			commands.render(new DrawCommand(10));
			commands.render(new DrawCommand(12, 1));

			// w is 770, or 720 for paper format 2, giving a single rule at 764 or 714 plus the one
			// at 60.
			int w = 780 - 130;
			if (paperFormat == 2) {
				w = 730 - 130;
			}
			w += 120;
			drawLine(coords[0], w - 6, coords[1], w - 6);
			drawLine(coords[0], 90 - 30, coords[1], 90 - 30);

			setFont(1, 14);
			setColor(0x00000000);
			// The title and bottom lines match renderHeader's, so a page gets the same top and
			// bottom text whichever of the two closes it.
			drawText(coords[0], h - 50, coords[1], h - 50 - 42, attributes.get(1), 0);
			drawText(coords[0], h - 50, coords[1], h - 50 - 42, attributes.get(0), 1);
			setFont(0, 10);
			setColor(0x00000001);
			drawText(coords[0], 48, coords[1], 48 - 42, attributes.get(4), 0);
			drawText(coords[0], 48, coords[1], 48 - 42, String.format("#%d", pageNumber), 1);
			drawText(coords[0], 48, coords[1], 48 - 42, String.format("%s v%s", "office-suite", "1.95"), 2);
		}
	}
}
