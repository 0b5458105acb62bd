/*
 * Turns an invoice's item rows and an index-addressed list of document strings into a sequence of
 * DrawCommand objects handed to a PdfCommandRenderer. renderInvoice looks up layout settings for a
 * model number and calls renderPages. renderPages fills the columnX positions and pageHeight,
 * emits the logo and an opening command, then lays out each "LI" row, measuring its designation
 * first; when the designation would end below the bottom limit, it closes the page through
 * drawSummary with continuation set, emits page-change commands and restarts at the top. After the
 * rows, drawSummary runs once more without continuation so the totals are drawn, and a closing
 * command ends the sequence. drawSummary reads columnX and pageHeight set by renderPages, and the
 * client-block boxes set by computeColumns, so it must run after renderPages has computed them.
 */
package com.quamelor.invoice;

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
 * Builds the drawing commands that lay out invoice documents as PDF.
 */
public class InvoicePdfRenderer {

    /**
     * When set, colours, lines, rectangles and euro signs are not emitted and the
     * final command carries no output path.
     */
    public boolean muted = false;

    /**
     * Whether to show page numbers at the bottom of each page.
     */
    public boolean showPageNumbers = false;

    /**
     * Total number of pages in the PDF, for page number display.
     */
    public int totalPages = 0;
    /**
     * setFont compares its mapped style and requested size against these two values and skips the
     * font command when both match. They are set to 0 in the constructor, at the start of
     * renderPages and after each page break.
     */
    private int fontStyle;
    private int fontSize;
    /**
     * Parsed from documentData index 34 in renderPages; its only use is as a field of the opening
     * command 100.
     */
    private int lineSpacing;

    /**
     * Height of the current paper format.
     */
    private int pageHeight;

    /**
     * Horizontal column position markers for layout construction.
     */
    float[] columnX;

    /**
     * Receives the drawing commands.
     */
    PdfCommandRenderer commands;

    /**
     * Logging, resource paths and display texts.
     */
    FileStorage storage;

    /**
     * Parsing helpers and page dimensions.
     */
    ReportFormatter formatter;

    /**
     * Application settings (paper format, currency symbol).
     */
    AppSettings settings;

    // Column positions computed per layout type
    private float colLeft;
    /**
     * colLeft and colRight bound the first client block; altColLeft and altColRight bound the
     * second one, drawn only when export is on, plus the framed reference line. computeColumns
     * sets all four before the client blocks of each summary are drawn.
     */
    private float colRight;
    private float altColLeft;
    private float altColRight;

    public InvoicePdfRenderer() {
        storage = FileStorage.getInstance();
        formatter = ReportFormatter.getInstance();
        // The DatabaseManager instance is fetched here but not stored in any field.
        DatabaseManager.getInstance();
        settings = AppSettings.getInstance();
        fontStyle = fontSize = 0;
        lineSpacing = 0;
        colLeft = colRight = 0;
        altColLeft = altColRight = 0;
        // Twelve slots, but renderPages fills only indexes 0 to 9, so 10 and 11 stay 0. Margin
        // settings used as indexes into this array must stay within 0 to 11, or the lookup throws
        // ArrayIndexOutOfBoundsException.
        columnX = new float[12];
        commands = new PdfCommandRenderer();
        pageHeight = 0;
    }

    // Compute column layout positions based on export layout and contact presence
    private void computeColumns(boolean exportOk, boolean showContacts, Hashtable ContextFormatage) {
        // All four are cleared first, so without export the alternate box is left at 0 rather than
        // keeping a previous page's values.
        colLeft = 0;
        colRight = 0;
        altColLeft = 0;
        altColRight = 0;

        if (exportOk == false) {
            if (showContacts == true) {
                // The margin settings hold indexes into columnX, not coordinates. A missing key
                // makes get return null, and intValue then throws NullPointerException; a value
                // that is not an Integer throws ClassCastException.
                colLeft = columnX[((Integer) ContextFormatage.get("mod.contact.txt_margeG")).intValue()] + 20;
                colRight = columnX[((Integer) ContextFormatage.get("mod.contact.txt_margeD")).intValue()];
            } else {
                colLeft = columnX[((Integer) ContextFormatage.get("mod.cli1.txt_margeG")).intValue()];
                colRight = columnX[((Integer) ContextFormatage.get("mod.cli1.txt_margeD")).intValue()];
            }
        } else {
            if (showContacts == true) {
                // Half the distance between the left and right edges, used directly as an x
                // coordinate. For example, with columnX[0] = 30 and columnX[1] = 565, colLeft is
                // 535 / 2 = 267.5.
                colLeft = (columnX[1] - columnX[0]) / 2;
                colRight = columnX[((Integer) ContextFormatage.get("mod.cli1.txt_margeD")).intValue()];
                altColLeft = columnX[((Integer) ContextFormatage.get("mod.contact.txt_margeG")).intValue()] + 20;
                altColRight = columnX[((Integer) ContextFormatage.get("mod.contact.txt_margeD")).intValue()];
            } else {
                // A third of the printable width: with the same 30 and 565, colLeft is 535 / 3 ≈
                // 178.3. colRight and altColLeft both come from the cli1 left margin, so the first
                // box ends exactly where the second begins.
                colLeft = (columnX[1] - columnX[0]) / 3;
                colRight = columnX[((Integer) ContextFormatage.get("mod.cli1.txt_margeG")).intValue()];
                altColLeft = columnX[((Integer) ContextFormatage.get("mod.cli1.txt_margeG")).intValue()];
                altColRight = columnX[((Integer) ContextFormatage.get("mod.cli1.txt_margeD")).intValue()];
            }
        }
    }

    /**
     * Renders a euro currency symbol at the given position.
     */
    public void drawEuroSign(int EuroBold, int EuroSize, String fonte, int x0, int y0) {
        // Builds a 30-by-30 box that starts at (x0, y0) and extends right and down, then draws the
        // symbol as text with command 4, the same code drawText uses. drawSummary passes x0 =
        // columnX[1] - 9 and y0 = 107 - 11 = 96, so the box runs from y 107 down to 66: the top
        // edge matches the top of the amount drawn at 107, and the symbol sits just right of the
        // amount's right edge.
        int hx0, hy0, hx1, hy1;

        DrawCommand p;

        if (muted == true)
            return;
        hx0 = x0;
        hy0 = y0;
        // The right corner is 30 to the right of x0 and the bottom is 30 below y0; the text's top
        // is raised by 11 above y0 in the command itself.
        hx1 = x0 + 30;
        hy1 = y0 - 30;

        p = new DrawCommand(4, "€ ", hx0, hy0 + 11, hx1, hy1, 0);

        commands.render(p);
    }

    /**
     * Sets the drawing color.
     */
    public void setColor(int colr) {
        if (muted == true)
            return;
        // Command 5 carries the colour as a packed integer, for example 0xFFFFFF for the white
        // measuring pass in renderPages.
        DrawCommand p = new DrawCommand(5, colr);
        commands.render(p);
    }

    /**
     * Renders the item lines, breaking pages as needed.
     * Returns the number of page breaks.
     */
    public int renderPages(Hashtable ContextFormatage, ArrayList visibleLines, ArrayList documentData,
                            int documentId, int secondPageX, int y1_i) {

        // Returns the number of page breaks taken while placing rows, so a document that fits on
        // one page returns 0; renderInvoice adds 1 to turn this into a page count. The y1_i
        // argument is overwritten before any use.
        int paperId;
        // Clears the font cache so the first setFont of the run compares against a known starting
        // state.
        fontStyle = fontSize = 0;
        String ligne;
        String[] cmdSplit;
        int pageEnCours;

        // Only the first ten columns are cleared; all of them are recomputed below from the page
        // width and the layout settings.
        columnX[0] = 0;
        columnX[1] = 0;
        columnX[2] = 0;
        columnX[3] = 0;
        columnX[4] = 0;
        columnX[5] = 0;
        columnX[6] = 0;
        columnX[7] = 0;
        columnX[8] = 0;
        columnX[9] = 0;

        int ycut;

        // A4 limits are the default. Only paperId 2 switches to the letter keys, so other formats
        // reuse the A4 row limits.
        int ymax_item = ((Integer) ContextFormatage.get("mod.doc.yMaxA4")).intValue();
        int y0_item = ((Integer) ContextFormatage.get("mod.doc.yDebA4")).intValue();
        paperId = settings.getPaperFormat();
        if (paperId == 2) {
            ymax_item = ((Integer) ContextFormatage.get("mod.doc.yMaxLETTER")).intValue();
            y0_item = ((Integer) ContextFormatage.get("mod.doc.yDebLETTER")).intValue();
        }

        // Y grows upward here: the start setting is a distance from the top, converted into a
        // coordinate from the bottom. With a page height of 842 and a start of 150, rows begin at
        // y 692. ymax_item is not converted and stays a bottom coordinate that rows must not go
        // below.
        pageHeight = formatter.pageHeight(paperId);
        y0_item = pageHeight - y0_item;
        lineSpacing = formatter.parseIntSafe((String) documentData.get(34));

        // Calcul des positions des colonnes

        float pageWidth = formatter.pageWidth(paperId);
        // columnX[0] is the left margin in units from the left edge, and columnX[1] is the right
        // edge: page width minus the right margin.
        columnX[0] = 0 + ((Integer) ContextFormatage.get("mod.doc.mg_eloigPx")).intValue();
        columnX[1] = pageWidth - ((Integer) ContextFormatage.get("mod.doc.md_eloigPx")).intValue();

        // The remaining columns are percentages of the full page width, computed in float. For
        // example, a width of 595 and 40 percent give 238.
        columnX[2] = pageWidth * ((Integer) ContextFormatage.get("mod.doc.m1_eloig0Pourc")).intValue() / 100;
        columnX[3] = pageWidth * ((Integer) ContextFormatage.get("mod.doc.m2_eloig0Pourc")).intValue() / 100;
        columnX[4] = pageWidth * ((Integer) ContextFormatage.get("mod.doc.m3_eloig0Pourc")).intValue() / 100;
        columnX[5] = pageWidth * ((Integer) ContextFormatage.get("mod.doc.m4_eloig0Pourc")).intValue() / 100;
        columnX[6] = pageWidth * ((Integer) ContextFormatage.get("mod.doc.m5_eloig0Pourc")).intValue() / 100;
        columnX[7] = pageWidth * ((Integer) ContextFormatage.get("mod.doc.m6_eloig0Pourc")).intValue() / 100;
        columnX[8] = pageWidth * ((Integer) ContextFormatage.get("mod.doc.m7_eloig0Pourc")).intValue() / 100;
        columnX[9] = pageWidth * ((Integer) ContextFormatage.get("mod.doc.m8_eloig0Pourc")).intValue() / 100;

        // Logo ?

        int avecLogo = formatter.parseIntSafe((String) documentData.get(35));

        // The logo is drawn when documentData index 35 parses above 0. Index 36 gives its x
        // position, 37 its offset from the top, 38 its width and 39 its height.
        if (avecLogo > 0) {
            int parLogoL = formatter.parseIntSafe((String) documentData.get(38));
            int parLogoH = formatter.parseIntSafe((String) documentData.get(39));
            int tailleX = formatter.parseIntSafe((String) documentData.get(36));

            // The image is placed by its bottom edge: with height 842, a top offset of 20 and a
            // logo height of 80, the bottom sits at 842 - 20 - 80 = 742.
            int y0Image = pageHeight - formatter.parseIntSafe((String) documentData.get(37)) - parLogoH;

            // Command 19 carries the logo file path from storage along with position and size; the
            // same block is repeated after each page break.
            DrawCommand p = new DrawCommand(19, storage.getLogoPath(), tailleX, y0Image, parLogoL, parLogoH, 0);
            commands.render(p);
        }

        int typetexteFiligrane = formatter.parseIntSafe((String) documentData.get(44));
        int x0Filigrane;
        int y0Filigrane;
        int angleFiligrane;
        int couleurFiligrane;
        if (typetexteFiligrane > 0) {
            x0Filigrane = formatter.parseIntSafe((String) documentData.get(48));
            y0Filigrane = formatter.parseIntSafe((String) documentData.get(49));
            angleFiligrane = formatter.parseIntSafe((String) documentData.get(46));
            couleurFiligrane = formatter.parseIntSafe((String) documentData.get(47));
        }

        // The fourth field of the opening command is always 0 in this method.
        ycut = 0;

        // The page width is truncated to int for the opening command.
        int x0a = (int) pageWidth;
        int y0a = pageHeight;

        // Emitted once, after the first page's logo and before any row. It carries the page width
        // and height, the line spacing from documentData[34] and documentId; ycut is always 0
        // here.
        DrawCommand minsize = new DrawCommand(100, "", x0a, y0a, ycut, lineSpacing, documentId);
        commands.render(minsize);

        // Counts the page breaks taken so far. It also serves as the zero-based index of the
        // current page when passed to drawSummary.
        pageEnCours = 0;

        // The designation text uses the chcadre bold and size settings. Its visible colour comes
        // from documentData index 30. effetSpecial picks one of three row layouts, matching the
        // three layouts of drawSummary; any other value draws no rows.
        int fontBoldDesignation = ((Integer) ContextFormatage.get("mod.chcadre.txt_bold")).intValue();
        int fontSizeDesignation = ((Integer) ContextFormatage.get("mod.chcadre.txt_taille")).intValue();
        int couleurFondDesignation = formatter.parseIntSafe((String) documentData.get(30));
        int effetSpecial = ((Integer) ContextFormatage.get("mod.doc.effetSpecial")).intValue();
        // The row cursor starts at the top limit computed above.
        y1_i = y0_item;
        for (int i = 0; i < visibleLines.size(); i = i + 1) {
            ligne = (String) visibleLines.get(i);
            // Each row string is split on "@#@". Field 0 is the row type, and only "LI" rows are
            // drawn; other rows are logged and skipped. Field 2 is the designation, and fields 1,
            // 3, 5 and 4 fill the other columns.
            cmdSplit = ligne.split("@#@");
            storage.logDebug("PDF", String.format("%s", ligne));

            if ("LI".equals(cmdSplit[0])) {

                // Layout 1: designation on the left from columnX[0] to columnX[2], then four value
                // columns to the right edge.
                if (effetSpecial == 1) {

                    // Passe en blanc pour mesurer la hauteur de la designation
                    setFont(fontBoldDesignation, fontSizeDesignation);
                    // The designation box is 384 high, so wrapped text can run long. After this
                    // draw, the renderer's cursor Y marks where the designation ended; drawing in
                    // white keeps that pass from showing against a white background.
                    setColor(0xFFFFFF);
                    drawText(columnX[0], y1_i, columnX[2], y1_i - 384, formatter.getOrEmpty(cmdSplit, 2), 0);

                    // The condition reduces to the cursor's Y being below ymax_item. For example,
                    // with y1_i at 300, a designation ending at 95 and ymax_item at 110, 95 < 110,
                    // so the page is closed before the row is drawn. The white measuring text
                    // stays on the old page, and the row is not measured again on the new one.
                    if (y1_i - (y1_i - commands.getCursor().getY()) < ymax_item) {

                        storage.logDebug("SQL", String.format("basculement page:%d  ", pageEnCours));
                        // Continuation true draws the frame, column headers and header blocks but
                        // leaves out the totals, which appear only on the last page.
                        drawSummary(pageEnCours, ContextFormatage, documentData, paperId, true);

                        // Commands 101 and 102 are emitted in this order, after the old page's
                        // summary and before the logo of the new page.
                        DrawCommand startPage = new DrawCommand(101);
                        commands.render(startPage);

                        DrawCommand capsule = new DrawCommand(102);
                        commands.render(capsule);

                        // The font cache is reset so the next setFont is compared against 0. The
                        // logo is then drawn again and the row cursor returns to the top limit.
                        pageEnCours = pageEnCours + 1;
                        fontStyle = 0;
                        fontSize = 0;
                        if (avecLogo > 0) {
                            int parLogoL = formatter.parseIntSafe((String) documentData.get(38));
                            int parLogoH = formatter.parseIntSafe((String) documentData.get(39));
                            int tailleX = formatter.parseIntSafe((String) documentData.get(36));

                            int y0Image = pageHeight - formatter.parseIntSafe((String) documentData.get(37))
                                            - parLogoH;

                            DrawCommand p = new DrawCommand(19, storage.getLogoPath(), tailleX, y0Image, parLogoL,
                                            parLogoH, 0);
                            commands.render(p);
                        }

                        y1_i = y0_item;
                    }

                    // Second pass in the visible colour, at the same position as the measuring
                    // pass or at the top of a new page.
                    setFont(fontBoldDesignation, fontSizeDesignation);
                    setColor(couleurFondDesignation);

                    drawText(columnX[0], y1_i, columnX[2], y1_i - 384, formatter.getOrEmpty(cmdSplit, 2), 0);

                    // The next row's y1_i is read from this cursor, minus a 10-unit gap. The
                    // numeric columns use 22-high boxes, so the wrapped designation sets the row
                    // height.
                    Cursor2 curseurLigne = commands.getCursor();
                    drawText(columnX[2], y1_i, columnX[3], y1_i - 22, formatter.getOrEmpty(cmdSplit, 1), 1);
                    drawText(columnX[3], y1_i, columnX[4], y1_i - 22, formatter.getOrEmpty(cmdSplit, 3), 1);
                    drawText(columnX[4], y1_i, columnX[7], y1_i - 22, formatter.getOrEmpty(cmdSplit, 5), 1);
                    drawText(columnX[7], y1_i, columnX[1] - 10, y1_i - 22, formatter.getOrEmpty(cmdSplit, 4), 1);
                    y1_i = curseurLigne.getY() - 10;
                }

                // Layout 2: the designation sits between columnX[4] and columnX[5], and the other
                // fields are placed to its left and right. The columns match the rectangles and
                // headers that drawSummary draws for this layout.
                if (effetSpecial == 2) {

                    // Passe en blanc pour mesurer la hauteur de la designation
                    setFont(fontBoldDesignation, fontSizeDesignation);
                    setColor(0xFFFFFF);

                    drawText(columnX[4] + 10, y1_i, columnX[5] - 10, y1_i - 384, formatter.getOrEmpty(cmdSplit, 2),
                                    0);

                    if (y1_i - (y1_i - commands.getCursor().getY()) < ymax_item) {
                        drawSummary(pageEnCours, ContextFormatage, documentData, paperId, true);

                        DrawCommand startPage = new DrawCommand(101);
                        commands.render(startPage);

                        DrawCommand capsule = new DrawCommand(102);
                        commands.render(capsule);

                        pageEnCours = pageEnCours + 1;
                        fontStyle = 0;
                        fontSize = 0;
                        if (avecLogo > 0) {
                            int parLogoL = formatter.parseIntSafe((String) documentData.get(38));
                            int parLogoH = formatter.parseIntSafe((String) documentData.get(39));
                            int tailleX = formatter.parseIntSafe((String) documentData.get(36));

                            int y0Image = pageHeight - formatter.parseIntSafe((String) documentData.get(37))
                                            - parLogoH;

                            DrawCommand p = new DrawCommand(19, storage.getLogoPath(), tailleX, y0Image, parLogoL,
                                            parLogoH, 0);
                            commands.render(p);
                        }

                        y1_i = y0_item;
                    }

                    setFont(fontBoldDesignation, fontSizeDesignation);
                    setColor(couleurFondDesignation);

                    // Field 1 goes between columnX[7] and columnX[4] with alignment 0x02, the same
                    // span where drawSummary puts the first column header (documentData index 14)
                    // in this layout.
                    drawText(columnX[7], y1_i, columnX[4], y1_i - 22, formatter.getOrEmpty(cmdSplit, 1), 0x02);
                    drawText(columnX[5] + 2, y1_i, columnX[6] - 4, y1_i - 22, formatter.getOrEmpty(cmdSplit, 3),
                                    0x01);
                    drawText(columnX[6] + 2, y1_i, columnX[8] - 4, y1_i - 22, formatter.getOrEmpty(cmdSplit, 5),
                                    0x01);
                    drawText(columnX[8] + 5, y1_i, columnX[1] - 10, y1_i - 22, formatter.getOrEmpty(cmdSplit, 4),
                                    0x01);

                    // The designation is drawn last here, so reading the cursor right after it
                    // gives the designation's bottom for the next row. The visible box (+4 to -2)
                    // is slightly wider than the measuring box (+10 to -10).
                    drawText(columnX[4] + 4, y1_i, columnX[5] - 2, y1_i - 384, formatter.getOrEmpty(cmdSplit, 2), 0);

                    y1_i = commands.getCursor().getY() - 10;
                }

                // Layout 3 repeats layout 1, with the designation moved 10 to the right, matching
                // the 10 + columnX[0] header offset in drawSummary's third layout.
                if (effetSpecial == 3) {

                    // Passe en blanc pour mesurer la hauteur de la designation
                    setFont(fontBoldDesignation, fontSizeDesignation);
                    setColor(0xFFFFFF);

                    drawText(columnX[0] + 10, y1_i, columnX[2], y1_i - 384, formatter.getOrEmpty(cmdSplit, 2), 0);

                    if (y1_i - (y1_i - commands.getCursor().getY()) < ymax_item) {

                        drawSummary(pageEnCours, ContextFormatage, documentData, paperId, true);

                        DrawCommand startPage = new DrawCommand(101);
                        commands.render(startPage);

                        DrawCommand capsule = new DrawCommand(102);
                        commands.render(capsule);

                        pageEnCours = pageEnCours + 1;
                        fontStyle = 0;
                        fontSize = 0;
                        if (avecLogo > 0) {
                            int parLogoL = formatter.parseIntSafe((String) documentData.get(38));
                            int parLogoH = formatter.parseIntSafe((String) documentData.get(39));
                            int tailleX = formatter.parseIntSafe((String) documentData.get(36));

                            int y0Image = pageHeight - formatter.parseIntSafe((String) documentData.get(37))
                                            - parLogoH;

                            DrawCommand p = new DrawCommand(19, storage.getLogoPath(), tailleX, y0Image, parLogoL,
                                            parLogoH, 0);
                            commands.render(p);
                        }

                        y1_i = y0_item;
                    }

                    setFont(fontBoldDesignation, fontSizeDesignation);
                    setColor(couleurFondDesignation);

                    drawText(columnX[0] + 10, y1_i, columnX[2], y1_i - 384, formatter.getOrEmpty(cmdSplit, 2), 0);

                    Cursor2 curseurLigne = commands.getCursor();
                    drawText(columnX[2], y1_i, columnX[3], y1_i - 22, formatter.getOrEmpty(cmdSplit, 1), 1);
                    drawText(columnX[3], y1_i, columnX[4], y1_i - 22, formatter.getOrEmpty(cmdSplit, 3), 1);
                    drawText(columnX[4], y1_i, columnX[7], y1_i - 22, formatter.getOrEmpty(cmdSplit, 5), 1);
                    drawText(columnX[7], y1_i, columnX[1] - 10, y1_i - 22, formatter.getOrEmpty(cmdSplit, 4), 1);
                    y1_i = curseurLigne.getY() - 10;
                }
            }
        }

        // The last summary uses continuation false, so the totals are drawn on the final page
        // only.
        int dernierePage = pageEnCours;

        drawSummary(pageEnCours, ContextFormatage, documentData, paperId, false);

        DrawCommand abandon;

        // When muted, the closing command carries no output path. Otherwise the path comes from
        // getPdfPath with the same documentId passed at the start.
        if (muted == true)
            abandon = new DrawCommand(103);
        else
            abandon = new DrawCommand(104, storage.getPdfPath(documentId), 88, 0, 0, 0, 0);

        // This is the last command of the run. Command 104 carries the path from getPdfPath and
        // the value 88; command 103 carries neither.
        commands.render(abandon);

        pageEnCours = dernierePage;
        // The break count is returned unchanged. For example, three page changes return 3, and
        // renderInvoice reports 4 pages.
        return pageEnCours;

    }

    /**
     * Renders a complete invoice with header, items, and summary. Returns page
     * count.
     */
    public int renderInvoice(int modele, String debutChemin, ArrayList visibleLines, ArrayList documentData,
                              int documentId, int secondPageX, int y1_i) {
        Hashtable ContextFormatage;
        // Layout settings are fetched by modele and then shared by the rows and every summary
        // call of this document.
        ContextFormatage = LayoutDefaults.getInstance().getLayoutSettings(modele);

        // documentId is passed on to the first command and to the output path.
        int pageEnCours = renderPages(ContextFormatage, visibleLines, documentData, documentId, secondPageX, y1_i);
        // Converts the break count into pages: with two page breaks, the document has three pages.
        // drawSummary reads totalPages while pages are being emitted, so for "page n of m"
        // numbering the caller must set totalPages before this call.
        pageEnCours = pageEnCours + 1;

        return pageEnCours;
    }

    /**
     * Draws a line between two points.
     */
    public void drawLine(float x1, float y1, float x2, float y2) {
        if (muted == true)
            return;
        // Coordinates are truncated to int before the command is built; drawSummary passes fixed y
        // values such as 108 and 60, plus column positions.
        DrawCommand p = new DrawCommand(6, (int) x1, (int) y1, (int) x2, (int) y2);
        commands.render(p);
    }

    /**
     * Sets the font bold and size for subsequent text drawing.
     */
    public void setFont(int bold, int newSize) {
        // bold == 1 maps to style 2, and any other bold value maps to style 0. The emitted command
        // carries the raw bold value, not the mapped style. For example, setFont(1, 10) with the
        // cache at 0 and 0 gives style 2 ≠ 0, so (3, 1, 10) is emitted; setFont(0, 0) with the
        // same cache emits nothing.
        int newStyle;
        newStyle = 0;
        if (bold == 1)
            newStyle = 2;

        if ((newStyle == fontStyle) && (newSize == fontSize)) {
            return;
        }

        DrawCommand p = new DrawCommand(3, bold, newSize);
        commands.render(p);
    }

    /**
     * Draws a rectangle.
     */
    public void drawRect(float x, float y, float width, float height) {
        if (muted == true)
            return;
        // Command 7 takes the lower-left corner plus width and height, all truncated to int.
        // drawSummary uses y 120 with a height of y0_bba, so the box spans from 120 up to 120 +
        // y0_bba.
        DrawCommand p = new DrawCommand(7, (int) x, (int) y, (int) width, (int) height);
        commands.render(p);
    }

    /**
     * Draws text inside the given box with the given alignment.
     */
    public void drawText(float x1, float y1, float x2, float y2, String s, int align) {
        // The box runs from (x1, y1) at the top to (x2, y2) below it: every caller passes y2 lower
        // than y1. Unlike lines, rectangles and colours, text is emitted even when muted. Callers
        // read commands.getCursor() after this to learn where the text ended, both for page breaks
        // and for stacking client blocks.
        DrawCommand p = new DrawCommand(4, s, (int) x1, (int) y1, (int) x2, (int) y2, align);
        commands.render(p);
    }

    /**
     * Draws the page frame, column headers, totals and header blocks of one page.
     * The totals are left out when the page is continued on a following one.
     */
    public void drawSummary(int iPage, Hashtable ContextFormatage, ArrayList documentData, int paperId,
            boolean continuation) {
        // Reads three flags from documentData: index 60 equal to 2 sets tvaOk, index 61 above 0
        // sets exportOk, and index 64 above 0 enables the framed reference line. It then draws one
        // of three layouts chosen by effetSpecial; any other value draws nothing after the
        // settings are read. Each layout draws the frame, the column headers, the totals unless
        // continuation is set, and the header blocks.
        boolean tvaOk;
        boolean exportOk;
        int encadrementOkInt;

        // Logs the raw value of documentData index 60 before it is parsed.
        storage.logDebug("IMM", "PAS DE TVA " + (String) documentData.get(60));
        if (formatter.parseIntSafe((String) documentData.get(60)) == 2)
            tvaOk = true;
        else
            tvaOk = false;

        exportOk = formatter.parseIntSafe((String) documentData.get(61)) > 0;

        if (formatter.parseIntSafe((String) documentData.get(64)) > 0)
            encadrementOkInt = 1;
        else
            encadrementOkInt = 0;

        // The top of the page as a float, taken from pageHeight as set by renderPages. Header
        // blocks are placed at pageTop minus their fromH settings.
        float pageTop = pageHeight;

        // symeuro is 1 when the currency setting contains "€". In that case amounts are drawn
        // without a symbol and drawEuroSign adds it to the right. Otherwise the symbol text is
        // joined to the amount: with "CHF" and placement 2, "120.00" becomes "120.00 CHF"; with
        // any other placement it becomes "CHF 120.00".
        String euro = settings.getCurrency();
        int symeuro;
        if (euro.indexOf("€") == -1)
            symeuro = 0;
        else
            symeuro = 1;

        // 2 : symbole monetaire apres le montant
        int euroPlacement = formatter.parseIntSafe((String) documentData.get(11));

        // Every layout lookup below needs its key present with an Integer value, or the cast or
        // intValue throws. The margin values are indexes into columnX, while txt_fromH values are
        // distances from the page top.
        int cadre_B = ((Integer) ContextFormatage.get("mod.blacadre.txt_bold")).intValue();
        int cadre_T = ((Integer) ContextFormatage.get("mod.blacadre.txt_taille")).intValue();
        int cadre_A = ((Integer) ContextFormatage.get("mod.blacadre.txt_align")).intValue();
        // Colours come from documentData indexes 24 to 33 and are parsed by parseIntSafe. They are
        // passed to setColor, which emits nothing when muted.
        int couleurLibelle = formatter.parseIntSafe((String) documentData.get(28));
        int couleurMontant = formatter.parseIntSafe((String) documentData.get(29));
        int couleurTexte = formatter.parseIntSafe((String) documentData.get(33));

        int facnum_B = ((Integer) ContextFormatage.get("mod.facnum.txt_bold")).intValue();
        int facnum_T = ((Integer) ContextFormatage.get("mod.facnum.txt_taille")).intValue();
        int couleurEntete = formatter.parseIntSafe((String) documentData.get(25));
        int facnum_M_D = ((Integer) ContextFormatage.get("mod.facnum.txt_margeD")).intValue();
        int facnum_M_G = ((Integer) ContextFormatage.get("mod.facnum.txt_margeG")).intValue();
        int facnum_A = ((Integer) ContextFormatage.get("mod.facnum.txt_align")).intValue();

        int date_B = ((Integer) ContextFormatage.get("mod.facdate.txt_bold")).intValue();
        int date_T = ((Integer) ContextFormatage.get("mod.facdate.txt_taille")).intValue();
        int date_M_D = ((Integer) ContextFormatage.get("mod.facdate.txt_margeD")).intValue();
        int date_M_G = ((Integer) ContextFormatage.get("mod.facdate.txt_margeG")).intValue();
        int date_A = ((Integer) ContextFormatage.get("mod.facdate.txt_align")).intValue();

        int contact_B = ((Integer) ContextFormatage.get("mod.contact.txt_bold")).intValue();
        int contact_T = ((Integer) ContextFormatage.get("mod.contact.txt_taille")).intValue();
        int contact_M_D = ((Integer) ContextFormatage.get("mod.contact.txt_margeD")).intValue();
        int contact_M_G = ((Integer) ContextFormatage.get("mod.contact.txt_margeG")).intValue();
        int contact_A = ((Integer) ContextFormatage.get("mod.contact.txt_align")).intValue();
        int couleurContact = formatter.parseIntSafe((String) documentData.get(24));

        int facimmat_B = ((Integer) ContextFormatage.get("mod.blaImmat.txt_bold")).intValue();
        int facimmat_T = ((Integer) ContextFormatage.get("mod.blaImmat.txt_taille")).intValue();
        int facimmat_M_D = ((Integer) ContextFormatage.get("mod.blaImmat.txt_margeD")).intValue();
        int facimmat_M_G = ((Integer) ContextFormatage.get("mod.blaImmat.txt_margeG")).intValue();
        int facimmat_A = ((Integer) ContextFormatage.get("mod.blaImmat.txt_align")).intValue();
        int couleurImmat = formatter.parseIntSafe((String) documentData.get(32));

        int avoirspecif_B = ((Integer) ContextFormatage.get("mod.blaSpecif.txt_bold")).intValue();
        int avoirspecif_T = ((Integer) ContextFormatage.get("mod.blaSpecif.txt_taille")).intValue();
        int avoirspecif_M_D = ((Integer) ContextFormatage.get("mod.blaSpecif.txt_margeD")).intValue();
        int avoirspecif_M_G = ((Integer) ContextFormatage.get("mod.blaSpecif.txt_margeG")).intValue();
        int avoirspecif_A = ((Integer) ContextFormatage.get("mod.blaSpecif.txt_align")).intValue();
        int couleurSpecif = formatter.parseIntSafe((String) documentData.get(31));

        // The cli1 and cli2 margin values are read and discarded: the client blocks take their
        // boxes from computeColumns instead. The lookups still throw if those keys are missing.
        int cli1_B = ((Integer) ContextFormatage.get("mod.cli1.txt_bold")).intValue();
        int cli1_T = ((Integer) ContextFormatage.get("mod.cli1.txt_taille")).intValue();
        ((Integer) ContextFormatage.get("mod.cli1.txt_margeD")).intValue();
        ((Integer) ContextFormatage.get("mod.cli1.txt_margeG")).intValue();
        int cli1_A = ((Integer) ContextFormatage.get("mod.cli1.txt_align")).intValue();
        int couleurClient = formatter.parseIntSafe((String) documentData.get(26));

        int cli2_B = ((Integer) ContextFormatage.get("mod.cli2.txt_bold")).intValue();
        int cli2_T = ((Integer) ContextFormatage.get("mod.cli2.txt_taille")).intValue();
        ((Integer) ContextFormatage.get("mod.cli2.txt_margeD")).intValue();
        ((Integer) ContextFormatage.get("mod.cli2.txt_margeG")).intValue();
        int cli2_A = ((Integer) ContextFormatage.get("mod.cli2.txt_align")).intValue();

        int factit_B = ((Integer) ContextFormatage.get("mod.factit.txt_bold")).intValue();
        int factit_T = ((Integer) ContextFormatage.get("mod.factit.txt_taille")).intValue();
        int factit_M_D = ((Integer) ContextFormatage.get("mod.factit.txt_margeD")).intValue();
        int factit_M_G = ((Integer) ContextFormatage.get("mod.factit.txt_margeG")).intValue();
        int factit_A = ((Integer) ContextFormatage.get("mod.factit.txt_align")).intValue();
        int couleurTitre = formatter.parseIntSafe((String) documentData.get(27));

        // Style de mise en page du document
        int effetSpecial = ((Integer) ContextFormatage.get("mod.doc.effetSpecial")).intValue();

        // Layout 1 emits command 8 with documentData index 23, then command 10, then command 12
        // with 1, before any line is drawn.
        if (effetSpecial == 1) {
            DrawCommand eCourbure = new DrawCommand(8, formatter.parseIntSafe((String) documentData.get(23)));
            commands.render(eCourbure);

            DrawCommand eStartH = new DrawCommand(10);
            commands.render(eStartH);

            DrawCommand eOpacity = new DrawCommand(12, 1);
            commands.render(eOpacity);

            // y0_bba is the height of the item area above y 120 and depends on paperId: 500 by
            // default, 450 for 2, 668 for 3 and 420 for 4. With the default, the header band top
            // yCadre is 620, and the lines below fall at 614 and 592.
            int y0_bba = 500;
            if (paperId == 2)
                y0_bba = 450;
            if (paperId == 3)
                y0_bba = 668;
            if (paperId == 4)
                y0_bba = 420;

            int yCadre = y0_bba + 120;

            drawLine(columnX[0], yCadre - 6, columnX[1], yCadre - 6);
            drawLine(columnX[0], yCadre - 28, columnX[1], yCadre - 28);

            // On the last page, four lines at 108, 92, 76 and 60 enclose three total rows of 16
            // units each. A continued page keeps only the top two lines, around the one
            // continuation text.
            if (continuation == false) {
                drawLine(columnX[0], 108, columnX[1], 108);
                drawLine(columnX[0], 92, columnX[1], 92);
                drawLine(columnX[0], 76, columnX[1], 76);
                drawLine(columnX[0], 60, columnX[1], 60);
            } else {
                drawLine(columnX[0], 108, columnX[1], 108);
                drawLine(columnX[0], 92, columnX[1], 92);
            }

            setFont(cadre_B, cadre_T);
            setColor(couleurLibelle);
            // This call receives the same 120 base and y0_bba height as the item area, the full
            // width from columnX[0] to columnX[1], and the renderer to draw into.
            storage.computeTrianglePlacement(120, y0_bba, columnX[0], columnX[1], commands);

            // Header text sits 10 below the band top in a 33-high box: with the default size, from
            // 610 down to 577. The labels come from documentData indexes 15, 14, 16, 41 and 17,
            // from left to right.
            float shaut = yCadre - 10;
            float sbas = shaut - 33;

            drawText(columnX[2], shaut, columnX[3], sbas, (String) documentData.get(14), 1);
            drawText(columnX[0], shaut, columnX[2], sbas, (String) documentData.get(15), 0);
            drawText(columnX[3], shaut, columnX[4], sbas, (String) documentData.get(16), 1);
            drawText(columnX[7], shaut, columnX[1] - 10, sbas, (String) documentData.get(17), 1);
            drawText(columnX[4], shaut, columnX[7], sbas, (String) documentData.get(41), 1);

            float hautSyntheseRemise;
            float xs_remise;
            float xe_remise;
            float basSyntheseRemise;
            String syntheseRemiseLabel;

            if (continuation == false) {
                // Three totals follow, each a label and an amount: label 18 with amount 8 at 107,
                // label 42 with amount 43 at 91, and label 19 with amount 9 at 75. Labels run from
                // columnX[0] to columnX[2] - 10; amounts run from columnX[4] to the right edge
                // minus 10.
                drawText(columnX[0], 107, columnX[2] - 10, 107 - 33, (String) documentData.get(18), 0);

                setFont(cadre_B, cadre_T);
                setColor(couleurMontant);

                String chaineAeccrire = (String) documentData.get(8);
                if (symeuro == 0) {
                    if (euroPlacement == 2)
                        chaineAeccrire = String.format("%s %s", (String) documentData.get(8), euro);
                    else
                        chaineAeccrire = String.format("%s %s", euro, (String) documentData.get(8));
                }

                drawText(columnX[4], 107, columnX[1] - 10, 107 - 33, chaineAeccrire, 1);

                if (symeuro != 0)
                    drawEuroSign(cadre_B, cadre_T, euro, (int) columnX[1] - 9, 107 - 11);

                setFont(cadre_B, cadre_T);
                setColor(couleurLibelle);
                drawText(columnX[0], 91, columnX[2] - 10, 91 - 33, (String) documentData.get(42), 0);

                setFont(cadre_B, cadre_T);
                setColor(couleurMontant);

                String totbrutS = (String) documentData.get(43);
                // The second amount (documentData index 43) is drawn only when it parses to a
                // non-zero value, together with its euro sign. Its label, index 42, is drawn
                // either way.
                int studuit = formatter.parseLocalizedFloat(totbrutS) != 0 ? 1 : 0;

                if (symeuro == 0) {
                    if (euroPlacement == 2)
                        totbrutS = String.format("%s %s", (String) documentData.get(43), euro);
                    else
                        totbrutS = String.format("%s %s", euro, (String) documentData.get(43));
                }

                if (studuit != 0) {
                    drawText(columnX[4], 91, columnX[1] - 10, 91 - 33, totbrutS, 1);
                    if (symeuro != 0)
                        drawEuroSign(cadre_B, cadre_T, euro, (int) columnX[1] - 9, 91 - 11);
                }

                setFont(cadre_B, cadre_T);
                setColor(couleurLibelle);
                drawText(columnX[0], 75, columnX[2] - 10, 75 - 33, (String) documentData.get(19), 0);

                setFont(cadre_B, cadre_T);
                setColor(couleurMontant);

                chaineAeccrire = (String) documentData.get(9);
                if (symeuro == 0) {
                    if (euroPlacement == 2)
                        chaineAeccrire = String.format("%s %s", (String) documentData.get(9), euro);
                    else
                        chaineAeccrire = String.format("%s %s", euro, (String) documentData.get(9));
                }

                drawText(columnX[4], 75, columnX[1] - 10, 75 - 33, chaineAeccrire, 1);

                if (symeuro != 0)
                    drawEuroSign(cadre_B, cadre_T, euro, (int) columnX[1] - 9, 75 - 11);

                // The closing text uses a fixed plain font at size 9: on the last page,
                // documentData index 12 at y 73 from columnX[0] to columnX[3]. On a continued
                // page, index 22 is drawn at 107 across the full width, in whatever font and
                // colour are still set.
                setFont(0, 9);
                setColor(couleurTexte);

                hautSyntheseRemise = 73;
                xs_remise = columnX[0];
                xe_remise = columnX[3];
                basSyntheseRemise = hautSyntheseRemise - 33;
                syntheseRemiseLabel = (String) documentData.get(12);
            } else {
                hautSyntheseRemise = 107;
                xs_remise = columnX[0];
                xe_remise = columnX[1] - 10;
                basSyntheseRemise = hautSyntheseRemise - 33;
                syntheseRemiseLabel = (String) documentData.get(22);
            }

            drawText(xs_remise, hautSyntheseRemise, xe_remise, basSyntheseRemise, syntheseRemiseLabel, 1);

            String NumeroFacture = (String) documentData.get(5);
            setFont(facnum_B, facnum_T);
            setColor(couleurEntete);
            // For example, with pageTop 842, fromH 60 and size 12, the number box spans from 782
            // down to 782 - 36 = 746.
            float yNumero = pageTop - ((Integer) ContextFormatage.get("mod.facnum.txt_fromH")).intValue();
            drawText(columnX[facnum_M_G], yNumero, columnX[facnum_M_D], yNumero - facnum_T * 3, NumeroFacture,
                            facnum_A);

            String dateFacture;
            // documentData index 13 equal to 3 selects format string 20 with one argument, index
            // 6. Otherwise format string 21 takes indexes 6, 7 and 40. String.format throws if the
            // format string asks for more arguments than it is given.
            if (formatter.parseIntSafe((String) documentData.get(13)) == 3)
                dateFacture = String.format((String) documentData.get(20), (String) documentData.get(6));
            else
                dateFacture = String.format((String) documentData.get(21), (String) documentData.get(6),
                                (String) documentData.get(7), (String) documentData.get(40));

            setFont(date_B, date_T);
            setColor(couleurEntete);
            float yDate = pageTop - ((Integer) ContextFormatage.get("mod.facdate.txt_fromH")).intValue();
            drawText(columnX[date_M_G], yDate, columnX[date_M_D], yDate - date_T * 5, dateFacture, date_A);

            // The client boxes are recomputed here on each page, just before the client blocks
            // that use them.
            computeColumns(exportOk, tvaOk, ContextFormatage);

            // The contact block, documentData index 0, gets a box 20 times its font size tall
            // below its fromH position.
            float yContact = pageTop - ((Integer) ContextFormatage.get("mod.contact.txt_fromH")).intValue();
            setFont(contact_B, contact_T);
            setColor(couleurContact);
            drawText(columnX[contact_M_G], yContact, columnX[contact_M_D], yContact - contact_T * 20,
                            (String) documentData.get(0), contact_A);

            setFont(facimmat_B, facimmat_T);
            setColor(couleurImmat);
            // The registration block (index 1) and the specific block (index 10) sit at a fixed y
            // of 58 near the bottom, with heights of six times their font sizes. The specific
            // block is always left-aligned here.
            drawText(columnX[facimmat_M_G], 58.0F, columnX[facimmat_M_D], 58.0F - facimmat_T * 6,
                            (String) documentData.get(1), facimmat_A);

            setFont(avoirspecif_B, avoirspecif_T);
            setColor(couleurSpecif);
            drawText(columnX[avoirspecif_M_G], 58.0F, columnX[avoirspecif_M_D] - 5, 58.0F - avoirspecif_T * 6,
                            (String) documentData.get(10), 0);

            // Page numbers appear only when enabled and there is more than one page. iPage is
            // zero-based, so the first page with totalPages 3 formats AFF_bdp with 1 and 3. The
            // box is 12 units above the bottom edge, and its height is based on the specific-block
            // font size.
            if (showPageNumbers && totalPages > 1) {
                String numeroPage = String.format(storage.getStringResource("AFF_bdp"), iPage + 1, totalPages);
                drawText(columnX[0], 12.0F, columnX[1], 12.0F - avoirspecif_T * 2, numeroPage, 1);
            }

            setFont(cli1_B, cli1_T);
            setColor(couleurClient);
            float yClient = pageTop - ((Integer) ContextFormatage.get("mod.cli1.txt_fromH")).intValue();
            float hClient = cli1_T * 6;
            // documentData index 2 fills the first box. With export, index 62 is drawn at the same
            // height in the alternate box, using the same cli1 style.
            drawText(colLeft, yClient, colRight, yClient - hClient, (String) documentData.get(2), cli1_A);
            if (exportOk)
                drawText(altColLeft, yClient, altColRight, yClient - hClient, (String) documentData.get(62), cli1_A);

            // The second block starts 5 below wherever the renderer's cursor ended. With export,
            // the last draw was the alternate block, so that block sets the position.
            float ypdb = commands.getCursor().getY() - 5;
            setFont(cli2_B, cli2_T);
            setColor(couleurClient);
            drawText(colLeft, ypdb, colRight, ypdb - cli2_T * 6, (String) documentData.get(3), cli2_A);
            if (exportOk)
                drawText(altColLeft, ypdb, altColRight, ypdb - hClient, (String) documentData.get(63), cli1_A);

            // When framing is on, indexes 65 and 66 are drawn bold at size 8, 12 units above the
            // client blocks, one in each box.
            if (encadrementOkInt != 0) {
                setFont(1, 8);
                setColor(couleurClient);
                float yRef = pageTop - ((Integer) ContextFormatage.get("mod.cli1.txt_fromH")).intValue() + 12.0F;
                drawText(colLeft, yRef, colRight, yRef - cli2_T * 1, (String) documentData.get(65), cli2_A);
                drawText(altColLeft, yRef, altColRight, yRef - cli1_T * 1, (String) documentData.get(66), cli1_A);
            }

            setFont(factit_B, factit_T);
            setColor(couleurTitre);
            // The title, documentData index 4, is drawn in a box twice its font size tall below
            // its fromH position.
            float yTitre = pageTop - ((Integer) ContextFormatage.get("mod.factit.txt_fromH")).intValue();
            drawText(columnX[factit_M_G], yTitre, columnX[factit_M_D], yTitre - factit_T * 2,
                            (String) documentData.get(4), factit_A);
        }

        // Layout 2 uses the same opening commands as layout 1. Its y0_bba values differ slightly:
        // 663 for paperId 3 and 410 for 4.
        if (effetSpecial == 2) {
            DrawCommand eCourbure = new DrawCommand(8, formatter.parseIntSafe((String) documentData.get(23)));
            commands.render(eCourbure);

            DrawCommand eStartH = new DrawCommand(10);
            commands.render(eStartH);

            DrawCommand eOpacity = new DrawCommand(12, 1);
            commands.render(eOpacity);

            int y0_bba = 500;
            if (paperId == 2)
                y0_bba = 450;
            if (paperId == 3)
                y0_bba = 663;
            if (paperId == 4)
                y0_bba = 410;

            // All rectangles start at (columnX[7], 120). The full one with height y0_bba spans 120
            // to 620 by default; the one 30 shorter tops out at 590, leaving a 30-high header
            // band. The four narrower ones end at columnX[4], [5], [8] and [6], and their right
            // edges form the column dividers.
            drawRect(columnX[7], 120, columnX[1] - columnX[7], y0_bba);
            drawRect(columnX[7], 120, columnX[1] - columnX[7], y0_bba - 30);
            drawRect(columnX[7], 120, columnX[4] - columnX[7], y0_bba);
            drawRect(columnX[7], 120, columnX[5] - columnX[7], y0_bba);
            drawRect(columnX[7], 120, columnX[8] - columnX[7], y0_bba);
            drawRect(columnX[7], 120, columnX[6] - columnX[7], y0_bba);

            if (continuation == false) {
                // Three stacked boxes from y 47, 60, 40 and 20 high, reach up to 107, 87 and 67,
                // marking three total rows 20 units apart. The total texts are drawn 3 below each
                // top edge, at 104, 84 and 64.
                drawRect(columnX[5], 47, columnX[1] - columnX[5], 60.0F);
                drawRect(columnX[5], 47, columnX[1] - columnX[5], 40.0F);
                drawRect(columnX[5], 47, columnX[1] - columnX[5], 20.0F);
            }

            setFont(cadre_B, cadre_T);
            setColor(couleurLibelle);
            storage.computeTrianglePlacement(120, y0_bba, columnX[7], columnX[1], commands);

            // The header band top is 120 + y0_bba, so with the default height, text starts at 610,
            // the same as layout 1.
            float shaut = 120 + y0_bba - 10;
            float sbas = shaut - 33;

            drawText(columnX[7], shaut, columnX[4], sbas, (String) documentData.get(14), cadre_A);
            drawText(columnX[4], shaut, columnX[5], sbas, (String) documentData.get(15), cadre_A);
            drawText(columnX[5], shaut, columnX[6], sbas, (String) documentData.get(16), cadre_A);
            drawText(columnX[6], shaut, columnX[8], sbas, (String) documentData.get(41), cadre_A);
            drawText(columnX[8], shaut, columnX[1] - 10, sbas, (String) documentData.get(17), cadre_A);

            float hautSyntheseRemise;
            float xs_remise;
            float xe_remise;
            float basSyntheseRemise;
            String syntheseRemiseLabel;

            if (continuation == false) {
                // Total labels sit centred between columnX[5] and columnX[8]. Amounts are drawn
                // from columnX[6] to the right edge minus 10, so they overlap the label span.
                drawText(columnX[5], 104, columnX[8], 104 - 33, (String) documentData.get(18), 1);

                setFont(cadre_B, cadre_T);
                setColor(couleurMontant);

                String chaineAeccrire = (String) documentData.get(8);
                if (symeuro == 0) {
                    if (euroPlacement == 2)
                        chaineAeccrire = String.format("%s %s", (String) documentData.get(8), euro);
                    else
                        chaineAeccrire = String.format("%s %s", euro, (String) documentData.get(8));
                }

                drawText(columnX[6], 104, columnX[1] - 10, 104 - 33, chaineAeccrire, 1);

                if (symeuro != 0)
                    drawEuroSign(cadre_B, cadre_T, euro, (int) columnX[1] - 9, 104 - 11);

                setFont(cadre_B, cadre_T);
                setColor(couleurLibelle);
                drawText(columnX[5], 84, columnX[8], 84 - 33, (String) documentData.get(42), 1);

                setFont(cadre_B, cadre_T);
                setColor(couleurMontant);

                String totbrutS = (String) documentData.get(43);
                int studuit = formatter.parseLocalizedFloat(totbrutS) != 0 ? 1 : 0;

                if (symeuro == 0) {
                    if (euroPlacement == 2)
                        totbrutS = String.format("%s %s", (String) documentData.get(43), euro);
                    else
                        totbrutS = String.format("%s %s", euro, (String) documentData.get(43));
                }

                if (studuit != 0) {
                    drawText(columnX[6], 84, columnX[1] - 10, 84 - 33, totbrutS, 1);
                    if (symeuro != 0)
                        drawEuroSign(cadre_B, cadre_T, euro, (int) columnX[1] - 9, 84 - 11);
                }

                setFont(cadre_B, cadre_T);
                setColor(couleurLibelle);

                hautSyntheseRemise = 64;
                basSyntheseRemise = hautSyntheseRemise - 33;
                drawText(columnX[5], hautSyntheseRemise, columnX[8], basSyntheseRemise, (String) documentData.get(19),
                                1);

                setFont(cadre_B, cadre_T);
                setColor(couleurMontant);

                chaineAeccrire = (String) documentData.get(9);
                if (symeuro == 0) {
                    if (euroPlacement == 2)
                        chaineAeccrire = String.format("%s %s", (String) documentData.get(9), euro);
                    else
                        chaineAeccrire = String.format("%s %s", euro, (String) documentData.get(9));
                }

                drawText(columnX[6], hautSyntheseRemise, columnX[1] - 10, basSyntheseRemise, chaineAeccrire, 1);

                if (symeuro != 0)
                    drawEuroSign(cadre_B, cadre_T, euro, (int) columnX[1] - 9, 64 - 11);

                setFont(0, 9);
                setColor(couleurTexte);

                // On the last page, the closing text (index 12) sits at y 64 between columnX[4]
                // and columnX[5] - 10, left of the totals boxes. On a continued page, index 22 is
                // drawn at 89 from columnX[2].
                xs_remise = columnX[4];
                xe_remise = columnX[5] - 10;
                syntheseRemiseLabel = (String) documentData.get(12);
            } else {
                hautSyntheseRemise = 89;
                xs_remise = columnX[2];
                xe_remise = columnX[1] - 10;
                syntheseRemiseLabel = (String) documentData.get(22);
                basSyntheseRemise = hautSyntheseRemise - 33;
            }

            drawText(xs_remise, hautSyntheseRemise, xe_remise, basSyntheseRemise, syntheseRemiseLabel, 1);

            String NumeroFacture = (String) documentData.get(5);
            setFont(facnum_B, facnum_T);
            setColor(couleurEntete);
            float yNumero = pageTop - ((Integer) ContextFormatage.get("mod.facnum.txt_fromH")).intValue();
            drawText(columnX[facnum_M_G], yNumero, columnX[facnum_M_D], yNumero - facnum_T * 3, NumeroFacture,
                            facnum_A);

            String dateFacture;
            if (formatter.parseIntSafe((String) documentData.get(13)) == 3)
                dateFacture = String.format((String) documentData.get(20), (String) documentData.get(6));
            else
                dateFacture = String.format((String) documentData.get(21), (String) documentData.get(6),
                                (String) documentData.get(7), (String) documentData.get(40));

            setFont(date_B, date_T);
            setColor(couleurEntete);
            float yDate = pageTop - ((Integer) ContextFormatage.get("mod.facdate.txt_fromH")).intValue();
            drawText(columnX[date_M_G], yDate, columnX[date_M_D], yDate - date_T * 5, dateFacture, date_A);

            computeColumns(exportOk, tvaOk, ContextFormatage);

            float yContact = pageTop - ((Integer) ContextFormatage.get("mod.contact.txt_fromH")).intValue();
            setFont(contact_B, contact_T);
            setColor(couleurContact);
            drawText(columnX[contact_M_G], yContact, columnX[contact_M_D], yContact - contact_T * 20,
                            (String) documentData.get(0), contact_A);

            setFont(facimmat_B, facimmat_T);
            setColor(couleurImmat);
            drawText(columnX[facimmat_M_G], 50.0F, columnX[facimmat_M_D], 50.0F - facimmat_T * 6,
                            (String) documentData.get(1), facimmat_A);
            // Logs the registration text after drawing it; the specific text is logged the same
            // way below.
            storage.logDebug("IMM", (String) documentData.get(1));

            setFont(avoirspecif_B, avoirspecif_T);
            setColor(couleurSpecif);
            // Unlike the other layouts, the specific block here sits at y 115 with a fixed 55-high
            // box, ends 10 before its right margin column, and uses its alignment setting.
            drawText(columnX[avoirspecif_M_G], 115, columnX[avoirspecif_M_D] - 10, 115 - 55,
                            (String) documentData.get(10), avoirspecif_A);
            storage.logDebug("SPE", (String) documentData.get(10));

            if (showPageNumbers && totalPages > 1) {
                String numeroPage = String.format(storage.getStringResource("AFF_bdp"), iPage + 1, totalPages);
                drawText(columnX[0], 12.0F, columnX[1], 12.0F - avoirspecif_T * 2, numeroPage, 1);
            }

            setFont(cli1_B, cli1_T);
            setColor(couleurClient);
            float yClient = pageTop - ((Integer) ContextFormatage.get("mod.cli1.txt_fromH")).intValue();
            float hClient = cli1_T * 6;
            drawText(colLeft, yClient, colRight, yClient - hClient, (String) documentData.get(2), cli1_A);
            if (exportOk)
                drawText(altColLeft, yClient, altColRight, yClient - hClient, (String) documentData.get(62), cli1_A);

            float ypdb = commands.getCursor().getY() - 5;
            setFont(cli2_B, cli2_T);
            setColor(couleurClient);
            drawText(colLeft, ypdb, colRight, ypdb - cli2_T * 6, (String) documentData.get(3), cli2_A);
            if (exportOk)
                drawText(altColLeft, ypdb, altColRight, ypdb - hClient, (String) documentData.get(63), cli1_A);

            if (encadrementOkInt != 0) {
                setFont(1, 8);
                setColor(couleurClient);
                float yRef = pageTop - ((Integer) ContextFormatage.get("mod.cli1.txt_fromH")).intValue() + 12.0F;
                drawText(colLeft, yRef, colRight, yRef - cli2_T * 1, (String) documentData.get(65), cli2_A);
                drawText(altColLeft, yRef, altColRight, yRef - cli1_T * 1, (String) documentData.get(66), cli1_A);
            }

            setFont(factit_B, factit_T);
            setColor(couleurTitre);
            float yTitre = pageTop - ((Integer) ContextFormatage.get("mod.factit.txt_fromH")).intValue();
            drawText(columnX[factit_M_G], yTitre, columnX[factit_M_D], yTitre - factit_T * 2,
                            (String) documentData.get(4), factit_A);
        }

        // Layout 3 first emits command 9 instead of 10. It draws a filled band at the top and the
        // header band, then repeats commands 8, 10 and 12 before the lines.
        if (effetSpecial == 3) {
            DrawCommand eCourbure = new DrawCommand(8, formatter.parseIntSafe((String) documentData.get(23)));
            commands.render(eCourbure);

            DrawCommand eStart = new DrawCommand(9);
            commands.render(eStart);

            DrawCommand eOpacity = new DrawCommand(12, 1);
            commands.render(eOpacity);

            int y0_bba = 500;
            if (paperId == 2)
                y0_bba = 450;
            if (paperId == 3)
                y0_bba = 662;
            if (paperId == 4)
                y0_bba = 410;

            // The top band spans from pageTop - 56 to pageTop - 28 across the full width. The
            // header band spans from yCadre - 28 to yCadre - 8: 592 to 612 with the default height
            // of 500.
            drawRect(columnX[0], pageTop - 56.0F, columnX[1] - columnX[0], 28.0F);
            int yCadre = y0_bba + 120;
            drawRect(columnX[0], yCadre - 28, columnX[1] - columnX[0], 20.0F);

            DrawCommand eCourbure2 = new DrawCommand(8, formatter.parseIntSafe((String) documentData.get(23)));
            commands.render(eCourbure2);

            DrawCommand eStartH = new DrawCommand(10);
            commands.render(eStartH);

            DrawCommand eOpacity2 = new DrawCommand(12, 1);
            commands.render(eOpacity2);

            // On the last page, three lines start at columnX[2] and the bottom line at 60 runs the
            // full width, leaving the left part open for the closing text. A continued page keeps
            // only the lines at 76 and 60.
            if (continuation == false) {
                drawLine(columnX[2], 108, columnX[1], 108);
                drawLine(columnX[2], 92, columnX[1], 92);
                drawLine(columnX[2], 76, columnX[1], 76);
                drawLine(columnX[0], 60, columnX[1], 60);
            } else {
                drawLine(columnX[2], 76, columnX[1], 76);
                drawLine(columnX[0], 60, columnX[1], 60);
            }

            setFont(cadre_B, cadre_T);
            setColor(couleurLibelle);
            storage.computeTrianglePlacement(120, y0_bba, columnX[0], columnX[1], commands);

            float shaut = yCadre - 10;
            float sbas = shaut - 33;

            drawText(columnX[2], shaut, columnX[3], sbas, (String) documentData.get(14), 1);
            // The first header is moved 10 from the left edge, matching the offset of the
            // designation in layout 3 rows.
            drawText(10 + columnX[0], shaut, columnX[2], sbas, (String) documentData.get(15), 0);
            drawText(columnX[3], shaut, columnX[4], sbas, (String) documentData.get(16), 1);
            drawText(columnX[4], shaut, columnX[7], sbas, (String) documentData.get(41), 1);
            drawText(columnX[7], shaut, columnX[1] - 10, sbas, (String) documentData.get(17), 1);

            float hautSyntheseRemise;
            float xs_remise;
            float xe_remise;
            float basSyntheseRemise;
            String syntheseRemiseLabel;

            if (continuation == false) {
                // Total labels start 5 right of columnX[2] and end 10 before columnX[4]. Amounts
                // use the same span as layout 1.
                drawText(5 + columnX[2], 107, columnX[4] - 10, 107 - 33, (String) documentData.get(18), 0);

                setFont(cadre_B, cadre_T);
                setColor(couleurMontant);

                String chaineAeccrire = (String) documentData.get(8);
                if (symeuro == 0) {
                    if (euroPlacement == 2)
                        chaineAeccrire = String.format("%s %s", (String) documentData.get(8), euro);
                    else
                        chaineAeccrire = String.format("%s %s", euro, (String) documentData.get(8));
                }

                drawText(columnX[4], 107, columnX[1] - 10, 107 - 33, chaineAeccrire, 1);

                if (symeuro != 0)
                    drawEuroSign(cadre_B, cadre_T, euro, (int) columnX[1] - 9, 107 - 12);

                setFont(cadre_B, cadre_T);
                setColor(couleurLibelle);
                drawText(5 + columnX[2], 91, columnX[4] - 10, 91 - 33, (String) documentData.get(42), 0);

                setFont(cadre_B, cadre_T);
                setColor(couleurMontant);

                String totbrutS = (String) documentData.get(43);
                int studuit = formatter.parseLocalizedFloat(totbrutS) != 0 ? 1 : 0;

                if (symeuro == 0) {
                    if (euroPlacement == 2)
                        totbrutS = String.format("%s %s", (String) documentData.get(43), euro);
                    else
                        totbrutS = String.format("%s %s", euro, (String) documentData.get(43));
                }

                if (studuit != 0) {
                    drawText(columnX[4], 91, columnX[1] - 10, 91 - 33, totbrutS, 1);
                    if (symeuro != 0)
                        drawEuroSign(cadre_B, cadre_T, euro, (int) columnX[1] - 9, 91 - 11);
                }

                setFont(cadre_B, cadre_T);
                setColor(couleurLibelle);
                drawText(5 + columnX[2], 75, columnX[4] - 10, 75 - 33, (String) documentData.get(19), 0);

                setFont(cadre_B, cadre_T);
                setColor(couleurMontant);

                chaineAeccrire = (String) documentData.get(9);
                if (symeuro == 0) {
                    if (euroPlacement == 2)
                        chaineAeccrire = String.format("%s %s", (String) documentData.get(9), euro);
                    else
                        chaineAeccrire = String.format("%s %s", euro, (String) documentData.get(9));
                }

                drawText(columnX[4], 75, columnX[1] - 10, 75 - 33, chaineAeccrire, 1);

                if (symeuro != 0)
                    drawEuroSign(cadre_B, cadre_T, euro, (int) columnX[1] - 9, 75 - 12);

                setFont(0, 9);
                setColor(couleurTexte);

                // On the last page, the closing text sits left of the totals, from columnX[0] to
                // columnX[2] - 10 at y 73. On a continued page, index 22 is drawn at 75 across the
                // full width.
                hautSyntheseRemise = 73;
                xs_remise = columnX[0];
                xe_remise = columnX[2] - 10;
                basSyntheseRemise = hautSyntheseRemise - 33;
                syntheseRemiseLabel = (String) documentData.get(12);
            } else {
                hautSyntheseRemise = 75;
                xs_remise = columnX[0];
                xe_remise = columnX[1] - 10;
                basSyntheseRemise = hautSyntheseRemise - 33;
                syntheseRemiseLabel = (String) documentData.get(22);
            }

            drawText(xs_remise, hautSyntheseRemise, xe_remise, basSyntheseRemise, syntheseRemiseLabel, 1);

            String NumeroFacture = (String) documentData.get(5);
            setFont(facnum_B, facnum_T);
            setColor(couleurEntete);
            float yNumero = pageTop - ((Integer) ContextFormatage.get("mod.facnum.txt_fromH")).intValue();
            // In this layout the number, registration and title blocks are moved 10 right of their
            // left margin columns.
            drawText(columnX[facnum_M_G] + 10, yNumero, columnX[facnum_M_D], yNumero - facnum_T * 3, NumeroFacture,
                            facnum_A);

            String dateFacture;
            if (formatter.parseIntSafe((String) documentData.get(13)) == 3)
                dateFacture = String.format((String) documentData.get(20), (String) documentData.get(6));
            else
                dateFacture = String.format((String) documentData.get(21), (String) documentData.get(6),
                                (String) documentData.get(7), (String) documentData.get(40));

            setFont(date_B, date_T);
            setColor(couleurEntete);
            float yDate = pageTop - ((Integer) ContextFormatage.get("mod.facdate.txt_fromH")).intValue();
            drawText(columnX[date_M_G], yDate, columnX[date_M_D], yDate - date_T * 5, dateFacture, date_A);

            computeColumns(exportOk, tvaOk, ContextFormatage);

            float yContact = pageTop - ((Integer) ContextFormatage.get("mod.contact.txt_fromH")).intValue();
            setFont(contact_B, contact_T);
            setColor(couleurContact);
            drawText(columnX[contact_M_G], yContact, columnX[contact_M_D], yContact - contact_T * 20,
                            (String) documentData.get(0), contact_A);

            setFont(facimmat_B, facimmat_T);
            setColor(couleurImmat);
            drawText(columnX[facimmat_M_G] + 10, 58.0F, columnX[facimmat_M_D], 58.0F - facimmat_T * 6,
                            (String) documentData.get(1), facimmat_A);

            setFont(avoirspecif_B, avoirspecif_T);
            setColor(couleurSpecif);
            // The specific block here is five font sizes tall rather than six, and it is
            // left-aligned.
            drawText(columnX[avoirspecif_M_G], 58.0F, columnX[avoirspecif_M_D] - 5, 58.0F - avoirspecif_T * 5,
                            (String) documentData.get(10), 0);

            if (showPageNumbers && totalPages > 1) {
                String numeroPage = String.format(storage.getStringResource("AFF_bdp"), iPage + 1, totalPages);
                drawText(columnX[0], 12.0F, columnX[1], 12.0F - avoirspecif_T * 2, numeroPage, 1);
            }

            setFont(cli1_B, cli1_T);
            setColor(couleurClient);
            float yClient = pageTop - ((Integer) ContextFormatage.get("mod.cli1.txt_fromH")).intValue();
            float hClient = cli1_T * 6;
            drawText(colLeft, yClient, colRight, yClient - hClient, (String) documentData.get(2), cli1_A);
            if (exportOk)
                drawText(altColLeft, yClient, altColRight, yClient - hClient, (String) documentData.get(62), cli1_A);

            float ypdb = commands.getCursor().getY() - 5;
            setFont(cli2_B, cli2_T);
            setColor(couleurClient);
            drawText(colLeft, ypdb, colRight, ypdb - cli2_T * 6, (String) documentData.get(3), cli2_A);
            if (exportOk)
                drawText(altColLeft, ypdb, altColRight, ypdb - hClient, (String) documentData.get(63), cli1_A);

            if (encadrementOkInt != 0) {
                setFont(1, 8);
                setColor(couleurClient);
                float yRef = pageTop - ((Integer) ContextFormatage.get("mod.cli1.txt_fromH")).intValue() + 12.0F;
                drawText(colLeft, yRef, colRight, yRef - cli2_T * 1, (String) documentData.get(65), cli2_A);
                drawText(altColLeft, yRef, altColRight, yRef - cli1_T * 1, (String) documentData.get(66), cli1_A);
            }

            setFont(factit_B, factit_T);
            setColor(couleurTitre);
            float yTitre = pageTop - ((Integer) ContextFormatage.get("mod.factit.txt_fromH")).intValue();
            drawText(columnX[factit_M_G] + 10, yTitre, columnX[factit_M_D], yTitre - factit_T * 2,
                            (String) documentData.get(4), factit_A);
        }
    }
}
