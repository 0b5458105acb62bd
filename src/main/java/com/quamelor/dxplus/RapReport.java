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

/**
 * Turns rows of "@#@"-separated fields into a stream of DrawCommands for a report that can span
 * several pages. The first field of each row is a section tag such as "L1", "LT" or "L2" to "L7".
 * Y values decrease down the page, so each row drawn moves the cursor to a smaller y.
 */
public class RapReport {

	FileStorage context = FileStorage.getInstance();
	ReportFormatter layout = ReportFormatter.getInstance();
	AppSettings paperFormat;

	/**
	 * When true, setColor and drawLine stop emitting commands, but drawText and setFont still
	 * emit.
	 */
	private boolean muted;
	private int printMode;
	private String docType;
	private int variant;
	private int headerStyle = 0;
	/**
	 * Column edges: [0] is the left margin, [1] the right edge, and [2] to [7] are percentages of
	 * the page width. They are filled in renderPages before anything is drawn.
	 */
	float coords[] = new float[12];
	private int lastStyle;
	private int lastSize;
	private int color;
	PdfCommandRenderer commands = new PdfCommandRenderer();
	private int pageHeight;

	public RapReport() {
		DatabaseManager.getInstance();
		paperFormat = AppSettings.getInstance();
		muted = false;
	}

	/**
	 * Emits only when the color changes. The field is updated even while muted, so a color set
	 * while muted is not sent again afterwards.
	 */
	public void setColor(int color) {
		if (color != this.color) {
			this.color = color;
			if (!muted) {
				DrawCommand c = new DrawCommand(5, color);
				commands.render(c);
			}
		}
	}

	/**
	 * Every prob key read here must be present and hold an Integer, because the (int) cast unboxes
	 * and throws on null. userNamePairs needs at least 8 entries. Returns the last zero-based page
	 * index plus one, e.g. 3 after two page breaks.
	 */
	public int renderPages(Hashtable<String, Object> prob, ArrayList<String> pageData, ArrayList<String> userNamePairs, int variantIndex, String outputFileName) {
		lastStyle = 0;
		lastSize = 0;
		// No setColor call below passes this value, so after each reset the next setColor always
		// emits.
		color = 0x341966;

		coords[0] = coords[1] = coords[2] = coords[3] = coords[4] = coords[5] = coords[6] = coords[7] = 0;

		// tri paramètrage en fonction de format papier (voir AppSettings)
		int yMaxPt0 = (int) prob.get("mod.doc.yMaxA4");
		int yDebutPt = (int) prob.get("mod.doc.yDebA4");
		int id = paperFormat.getPaperFormat();
		// Paper format 2 switches both limits to the LETTER keys; any other mode keeps the A4 ones.
		if (id == 2) {
			yMaxPt0 = (int) prob.get("mod.doc.yMaxLETTER");
			yDebutPt = (int) prob.get("mod.doc.yDebLETTER");
		}

		int pageHeightPx = layout.pageHeight(id);
		layout.pageWidth(id);

		// Y of the first row: with a page height of 800 and a start offset of 100, rows begin at y
		// 700.
		int yMaxPt = pageHeightPx - yDebutPt;
		pageHeight = (int) pageHeightPx;
		headerStyle = (int) layout.parseIntSafe(userNamePairs.get(2));
		float pageWidth = layout.pageWidth(id);
		coords[0] = 0 + ((int) prob.get("mod.doc.mg_eloigPx"));
		coords[1] = pageWidth - ((int) prob.get("mod.doc.md_eloigPx"));
		// With a page width of 600 and a value of 25, this edge sits at 150.0.
		coords[2] = pageWidth * ((int) prob.get("mod.doc.m1_eloig0Pourc")) / 100f;
		coords[3] = pageWidth * ((int) prob.get("mod.doc.m2_eloig0Pourc")) / 100f;
		coords[4] = pageWidth * ((int) prob.get("mod.doc.m3_eloig0Pourc")) / 100f;
		coords[5] = pageWidth * ((int) prob.get("mod.doc.m4_eloig0Pourc")) / 100f;
		coords[6] = pageWidth * ((int) prob.get("mod.doc.m5_eloig0Pourc")) / 100f;
		coords[7] = pageWidth * ((int) prob.get("mod.doc.m6_eloig0Pourc")) / 100f;

		// on prévient le prochain maillon de la chaine que l'on a un nouveau document
		DrawCommand c = new DrawCommand(100, "", (int) pageWidth, pageHeightPx, 0, headerStyle, 0);
		commands.render(c);

		int pageIndex = 0;
		int d = yMaxPt;
		// ntx0 decides how the first page ends. At 0 the header is drawn, above 0 the LT section
		// and a footer are drawn, and below 0 neither is drawn.
		int ntx0 = layout.parseIntSafe(userNamePairs.get(7));
		for (int h = 0; h < pageData.size(); h++) {
			String[] bits = pageData.get(h).split("@#@");
			// Only L1 rows are drawn here, and only when effetSpecial is 1.
			if ("L1".equals(bits[0])) {
				if ((int) prob.get("mod.doc.effetSpecial") == 1) {
					setFont(0, 11);
					setColor(0x00FFFFFF);
					// This first pass at 0x00FFFFFF lets the cursor report where the label ends.
					// The test below reduces to y < yMaxPt0.
					drawText(coords[0], d, coords[2], d - 48, layout.getOrEmpty(bits, 1), 0);
					int y = commands.getCursor().getY();
					int top = yMaxPt0;
					if (d - (d - y) < top) {
						context.logDebug("ZOB", String.format("basculement page:%d  ", pageIndex));
						color = 0x341966;
						// The header goes onto the page being left, after its rows, numbered
						// pageIndex + 1. With isContinuation true it skips the value line drawn at
						// d.
						renderHeader(pageIndex, prob, userNamePairs, id, true, d, pageIndex + 1);
						pageIndex++;

						DrawCommand c1 = new DrawCommand(101);
						commands.render(c1);
						DrawCommand cc = new DrawCommand(102);
						commands.render(cc);
						lastStyle = 0;
						lastSize = 0;
						color = 0x341966;
						d = yMaxPt;
					}
					setFont(0, 11);
					setColor(0x00000000);
					drawText(coords[0], d, coords[2], d - 48, layout.getOrEmpty(bits, 1), 0);
					// The row advance follows only this first-column cell; taller text in the
					// other columns does not move the next row down.
					Cursor2 cu = commands.getCursor();
					drawText(coords[2], d, coords[3], d - 24, layout.getOrEmpty(bits, 2), 0);

					drawText(coords[3], d, coords[4], d - 12, layout.getOrEmpty(bits, 3), 0);
					drawText(coords[4], d, coords[5], d - 12, layout.getOrEmpty(bits, 4), 0);
					drawText(coords[5], d, coords[1], d - 24, layout.getOrEmpty(bits, 5), 1);

					// The next row starts 7 units below where that cell ended.
					d = cu.getY() - 5 - 2;
				}
			}
		}
		if (ntx0 == 0) {
			renderHeader(pageIndex, prob, userNamePairs, id, false, d, pageIndex + 1);
		}

		if (ntx0 > 0) {
			Cursor2 e = renderSection("LT", pageIndex, d, userNamePairs, pageData, prob, yMaxPt0, id, pageHeightPx, yDebutPt);
			pageIndex = e.getPageIndex();
			d = e.getY();
			renderFooter(pageIndex, prob, userNamePairs, id, false, d, pageIndex + 1);
		}

		int nt1 = layout.parseIntSafe(userNamePairs.get(5));
		int nt2 = layout.parseIntSafe(userNamePairs.get(6));

		//////////// DEBUT PAGE 2
		if (nt1 > 0) {
			// Every later page starts with the same 101/102 pair used at page breaks. The color is
			// reset so the next setColor is sent again.
			c = new DrawCommand(101);
			commands.render(c);
			DrawCommand cc = new DrawCommand(102);
			commands.render(cc);
			pageIndex++;

			lastStyle = 0;
			lastSize = 0;
			color = 0x341966;
			d = yMaxPt;
		}
		if (nt1 > 0) {
			Cursor2 e = renderSection("L2", pageIndex, d, userNamePairs, pageData, prob, yMaxPt0, id, pageHeightPx, yDebutPt);
			// Each section starts 20 units below where the previous one ended and carries on the
			// page index it returned, since a section can break pages.
			e = renderSection("L3", e.getPageIndex(), e.getY() - 20, userNamePairs, pageData, prob, yMaxPt0, id, pageHeightPx, yDebutPt);
			e = renderSection("L4", e.getPageIndex(), e.getY() - 20, userNamePairs, pageData, prob, yMaxPt0, id, pageHeightPx, yDebutPt);
			pageIndex = e.getPageIndex();
			d = e.getY();
			renderFooter(pageIndex, prob, userNamePairs, id, false, d, pageIndex + 1);
		}
		//////////// DEBUT PAGE 3
		if (nt2 > 0) {
			c = new DrawCommand(101);
			commands.render(c);
			DrawCommand cc = new DrawCommand(102);
			commands.render(cc);
			pageIndex++;

			lastStyle = 0;
			lastSize = 0;
			color = 0x341966;
			d = yMaxPt;
		}

		if (nt2 > 0) {
			Cursor2 e = renderSection("L5", pageIndex, d, userNamePairs, pageData, prob, yMaxPt0, id, pageHeightPx, yDebutPt);
			e = renderSection("L6", e.getPageIndex(), e.getY() - 20, userNamePairs, pageData, prob, yMaxPt0, id, pageHeightPx, yDebutPt);
			e = renderSection("L7", e.getPageIndex(), e.getY() - 20, userNamePairs, pageData, prob, yMaxPt0, id, pageHeightPx, yDebutPt);
			pageIndex = e.getPageIndex();
			d = e.getY();
			renderFooter(pageIndex, prob, userNamePairs, id, false, d, pageIndex + 1);
		}

		// on prévient le prochain maillon de la chaine que c'en est fini pour ce document
		DrawCommand cend = new DrawCommand(104, outputFileName, 89, layout.parseIntSafe(docType), variant, printMode, 0);
		commands.render(cend);
		context.logDebug("SQL", String.format("fin <%d>  ", pageIndex));
		pageIndex++;
		return pageIndex;
	}

	/**
	 * Stores the values that renderPages writes into the closing command, then renders with the
	 * offsets for variantIndex.
	 */
	public int renderDocument(int variantIndex, String outputFileName, ArrayList<String> pageData, ArrayList<String> userNamePairs, int copies, int printMode, String docType,
			int variant) {
		this.printMode = printMode;
		this.docType = docType;
		this.variant = variant;
		Hashtable<String, Object> prob = PrintSettings.getInstance().getDocOffsets(variantIndex);
		return renderPages(prob, pageData, userNamePairs, copies, outputFileName);
	}

	/**
	 * Draws one section: a title, a row of column labels between two rules, then every row tagged
	 * sec. An unknown tag gets an empty title and an empty second label. Returns the page index
	 * and y where the section ended.
	 */
	public Cursor2 renderSection(String sec, int pageIndex, int y, ArrayList<String> userNamePairs, ArrayList<String> tab, Hashtable<String, Object> prob, int yMaxPt0, int id, int pageHeightPx, int yDebutPt) {
		String seg1 = "";
		String seg2 = "";
		String seg3 = context.getStringResource("RAP_legnb");
		String seg4 = context.getStringResource("RAP_legmt");
		String seg5 = context.getStringResource("RAP_legpour");
		if ("LT".equals(sec)) {
			seg1 = context.getStringResource("RAP_legtxtyp");
			seg2 = context.getStringResource("RAP_legtxtyptax");
			seg3 = "";
			seg4 = context.getStringResource("RAP_legbht");
			seg5 = context.getStringResource("RAP_legmtx");
		}

		if ("L2".equals(sec)) {
			seg1 = context.getStringResource("RAP_legreptyp");
			seg2 = context.getStringResource("RAP_legtyp");
		}
		if ("L3".equals(sec)) {
			seg1 = context.getStringResource("RAP_legrepfam");
			seg2 = context.getStringResource("RAP_legfam");
		}
		if ("L4".equals(sec)) {
			seg1 = context.getStringResource("RAP_legrepcli");
			seg2 = context.getStringResource("RAP_legnom");
		}

		if ("L5".equals(sec)) {
			seg1 = context.getStringResource("RAP_legreptypa");
			seg2 = context.getStringResource("RAP_legtyp");
		}
		if ("L6".equals(sec)) {
			seg1 = context.getStringResource("RAP_legrepfama");
			seg2 = context.getStringResource("RAP_legfam");
		}
		if ("L7".equals(sec)) {
			seg1 = context.getStringResource("RAP_legrepart");
			seg2 = context.getStringResource("RAP_legref");
		}

		setFont(1, 12);
		setColor(0x00000000);
		drawText(coords[0], y + 10, coords[1], y - 24 + 10, seg1, 0);
		int refDeb = y + 10 - 25;
		setFont(1, 11);
		setColor(0x00000001);
		drawText(coords[2], refDeb, coords[3], refDeb - 24, seg3, 0);
		context.logDebug("ZOG", seg3);
		context.logDebug("ZOG", String.format("%d -> %d", (int) coords[2], (int) coords[3]));
		drawText(coords[3], refDeb, coords[4], refDeb - 24, seg2, 0);
		context.logDebug("ZOG", seg2);
		context.logDebug("ZOG", String.format("%d -> %d", (int) coords[3], (int) coords[4]));
		// Columns here run [2], [3], [4], [6], [5], so coords[6] splits the last two columns.
		drawText(coords[4], refDeb, coords[6], refDeb - 24, seg4, 1);
		context.logDebug("ZOG", seg4);
		context.logDebug("ZOG", String.format("%d -> %d", (int) coords[4], (int) coords[6]));
		drawText(coords[6], refDeb, coords[5], refDeb - 24, seg5, 1);
		DrawCommand c8 = new DrawCommand(8, 0);
		commands.render(c8);
		DrawCommand c7 = new DrawCommand(10);
		commands.render(c7);
		DrawCommand c9 = new DrawCommand(12, 1);
		commands.render(c9);

		drawLine(coords[2], refDeb - 14, coords[5], refDeb - 14);
		drawLine(coords[2], refDeb, coords[5], refDeb);

		// Rows are drawn only when effetSpecial is 1; otherwise only the title and labels appear.
		int yPourc = (int) prob.get("mod.doc.effetSpecial");
		refDeb -= 20;
		for (int h = 0; h < tab.size(); h++) {
			String[] bits = tab.get(h).split("@#@");
			if (bits[0].equals(sec) && yPourc == 1) {
				setFont(0, 11);
				setColor(0x00FFFFFF);
				drawText(coords[0], refDeb, coords[2], refDeb - 24, layout.getOrEmpty(bits, 1), 0);
				int y0 = commands.getCursor().getY();
				int top = yMaxPt0;
				if (refDeb - (refDeb - y0) < top) {
					// Arguments evaluate left to right. With pageIndex 2, the footer gets index 2
					// and page number 3, and pageIndex is 3 afterwards.
					renderFooter(pageIndex++, prob, userNamePairs, id, true, refDeb, pageIndex);
					DrawCommand c1 = new DrawCommand(101);
					commands.render(c1);
					DrawCommand cc = new DrawCommand(102);
					commands.render(cc);
					resetState(pageIndex);
					// Same start y as yMaxPt in renderPages.
					refDeb = pageHeightPx - yDebutPt;
				}
				setFont(0, 11);
				setColor(0x00000000);
				drawText(coords[2], refDeb, coords[3], refDeb - 24, layout.getOrEmpty(bits, 1), 0);
				drawText(coords[3], refDeb, coords[4], refDeb - 12, layout.getOrEmpty(bits, 2), 0);

				drawText(coords[4], refDeb, coords[6], refDeb - 24, layout.getOrEmpty(bits, 3), 1);
				Cursor2 cu = commands.getCursor();

				drawText(coords[6], refDeb, coords[5], refDeb - 24, layout.getOrEmpty(bits, 4), 1);

				// The advance follows the cursor taken after the third field's cell.
				refDeb = cu.getY() - 5 - 2;
			}
		}
		return new Cursor2(pageIndex, refDeb);
	}

	public void drawLine(float x1, float y1, float x2, float y2) {
		if (!muted) {
			DrawCommand c = new DrawCommand(6, (int) x1, (int) y1, (int) x2, (int) y2);
			commands.render(c);
		}
	}

	public void resetState(int currentPageIndex) {
		lastStyle = 0;
		lastSize = 0;
		color = 0x341966;
	}

	/**
	 * Style 1 is compared as 2 against lastStyle; any other style is compared as 0.
	 */
	public void setFont(int style, int size) {
		boolean bold = (style == 1);
		int requestedStyle = bold ? 2 : 0;
		if ((requestedStyle != lastStyle) || (size != lastSize)) {
			DrawCommand c = new DrawCommand(3, style, size);
			commands.render(c);
		}
	}

	public void drawText(float x1, float y1, float x2, float y2, String text, int align) {
		String modifiedText = text;
		// One-character strings get a trailing space; null and longer text pass through unchanged.
		if ((text != null) && (text.length() == 1)) {
			modifiedText = text + " ";
		}
		DrawCommand c = new DrawCommand(4, modifiedText, (int) x1, (int) y1, (int) x2, (int) y2, align);
		commands.render(c);
	}

	/**
	 * Draws nothing unless effetSpecial is 1. w is 770 by default and 720 for paper format 2. The
	 * rules therefore sit at 764 and 742 (or 714 and 692), plus one more at 60.
	 */
	public void renderHeader(int currentPageIndex, Hashtable<String, Object> prob, ArrayList<String> userNamePairs, int id, boolean isContinuation, int d, int pageNumber) {
		int h = pageHeight;
		int yPourc = (int) prob.get("mod.doc.effetSpecial");
		if (yPourc == 1) {
			DrawCommand c8 = new DrawCommand(8, 0);
			commands.render(c8);
			DrawCommand c7 = new DrawCommand(10);
			commands.render(c7);
			DrawCommand c9 = new DrawCommand(12, 1);
			commands.render(c9);

			int w = 780 - 130;
			if (id == 2) {
				w = 730 - 130;
			}
			w += 120;
			drawLine(coords[0], w - 6, coords[1], w - 6);
			drawLine(coords[0], w - 6 - 22, coords[1], w - 6 - 22);
			drawLine(coords[0], 90 - 30, coords[1], 90 - 30);

			setFont(1, 11);
			setColor(0x00000000);
			drawText(coords[0], w - 6 - 4, coords[2], w - 6 - 4 - 24, context.getStringResource("RAP_legdat"), 0);
			drawText(coords[2], w - 6 - 4, coords[3], w - 6 - 4 - 24, context.getStringResource("RAP_legnum"), 0);
			drawText(coords[3], w - 6 - 4, coords[4], w - 6 - 4 - 24, context.getStringResource("RAP_legnom"), 0);

			drawText(coords[4], w - 6 - 4, coords[5], w - 6 - 4 - 24, context.getStringResource("RAP_legtit"), 0);
			drawText(coords[5], w - 6 - 4, coords[1], w - 6 - 4 - 24, context.getStringResource("RAP_legmt"), 1);

			// The line at d from userNamePairs 1 and 3 is drawn only on the final header, never at
			// a page break.
			if (!isContinuation) {
				drawText(coords[4], d, coords[5], d - 24, userNamePairs.get(1), 0);
				drawText(coords[5], d, coords[1], d - 24, userNamePairs.get(3), 1);
			}

			setFont(1, 14);
			setColor(0x00000000);
			drawText(coords[0], h - 50, coords[1], h - 50 - 42, userNamePairs.get(1), 0);
			drawText(coords[0], h - 50, coords[1], h - 50 - 42, userNamePairs.get(0), 1);
			setFont(0, 10);
			setColor(0x00000001);
			// These three strings share one box at y 48 and differ only in their align value.
			drawText(coords[0], 48, coords[1], 48 - 42, userNamePairs.get(4), 0);
			drawText(coords[0], 48, coords[1], 48 - 42, String.format("#%d", pageNumber), 1);
			drawText(coords[0], 48, coords[1], 48 - 42, String.format("%s v%s", "office-suite", "1.95"), 2);
		}
	}

	/**
	 * Same as renderHeader, minus the column labels, the second rule and the line at d.
	 */
	public void renderFooter(int currentPageIndex, Hashtable<String, Object> prob, ArrayList<String> userNamePairs, int id, boolean isContinuation, int d, int pageNumber) {
		int h = pageHeight;
		int yPourc = (int) prob.get("mod.doc.effetSpecial");
		if (yPourc == 1) {
			DrawCommand c8 = new DrawCommand(8, 0);
			commands.render(c8);
			DrawCommand c7 = new DrawCommand(10);
			commands.render(c7);
			DrawCommand c9 = new DrawCommand(12, 1);
			commands.render(c9);

			int w = 780 - 130;
			if (id == 2) {
				w = 730 - 130;
			}
			w += 120;
			drawLine(coords[0], w - 6, coords[1], w - 6);
			drawLine(coords[0], 90 - 30, coords[1], 90 - 30);

			setFont(1, 14);
			setColor(0x00000000);
			drawText(coords[0], h - 50, coords[1], h - 50 - 42, userNamePairs.get(1), 0);
			drawText(coords[0], h - 50, coords[1], h - 50 - 42, userNamePairs.get(0), 1);
			setFont(0, 10);
			setColor(0x00000001);
			drawText(coords[0], 48, coords[1], 48 - 42, userNamePairs.get(4), 0);
			drawText(coords[0], 48, coords[1], 48 - 42, String.format("#%d", pageNumber), 1);
			drawText(coords[0], 48, coords[1], 48 - 42, String.format("%s v%s", "office-suite", "1.95"), 2);
		}
	}
}
