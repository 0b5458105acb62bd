/*
 * Replays a stream of numbered drawing commands onto an Android PdfDocument, writes the PDF and
 * then renders each page to a JPEG file. render sends each DrawCommand by type to private helpers.
 * These helpers share one canvas, one stroke Paint, one Path and two text Paints, so style, color,
 * dash and size commands change how later drawing looks. Input coordinates are multiplied by 1.3
 * and their y is flipped against the scaled page height, so y grows upward from the page bottom.
 * The begin-document command must come first because it creates the document, the first page and
 * the typefaces.
 */
package com.quamelor.moteur;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;

public class PdfCommandRenderer {

    // Variables
    private Canvas canvas = null;
    private Paint regularTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint boldTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private DashPathEffect dashEffect = new DashPathEffect(new float[]{3, 3}, 0);
    private Path path = new Path();
    private Typeface regularTypeface, boldTypeface;
    private PdfDocument document;
    private PdfDocument.Page currentPage;

    /**
     * Read only by parseColor, so it affects colors set after beginDocument and not the dark gray
     * defaults.
     */
    private int grayscale = 0; // 0 = couleur, > 0 = niveaux de gris
    /**
     * Chooses which Paint the text, text color and rotated-text commands use; only setTextSize
     * changes it.
     */
    private int textStyle = 1; // 1 = regular, 2 = bold
    /**
     * Stored already multiplied by 1.3; right-aligned drawText adds it to the box top to get the
     * first baseline.
     */
    private int regularTextSize = 10;
    private int boldTextSize = 10;
    private int pageHeight = 0, pageWidth = 0;

    FileStorage fileStorage = FileStorage.getInstance();
    private Context context;

    /**
     * Set by command 19 and used in finishPage; the flag is not cleared there, so the same image
     * is drawn again on every page finished afterward.
     */
    private boolean hasPendingImage = false;
    private DrawCommand pendingImage = null;

    // derniere position du texte ecrit
    private int cursorX = 0;
    /**
     * Set from the last baseline drawn by drawText and drawWrappedText, converted back to
     * unscaled, y-up input units.
     */
    private int cursorY = 0;
    /**
     * Incremented before each page is created, so the first page is number 1.
     */
    private int pageNumber = 0;
    private int outputId = 0;

    /**
     * Weighted sum of the channels copied into all three channels, e.g. pure red 0xFF0000 gives
     * (int)(0.299*255)=76, so 0x4C4C4C.
     */
    private int toGray(int rgb) {
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        // on applique la formule
        int gray = (int) (0.114F * b + 0.299F * r + 0.587F * g);
        // on renvoie la couleur
        return (gray << 16) + (gray << 8) + (gray);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void renderPdfToJpegs(String filename, int lineType, int rptId, int instanceId, int pageCount) {
        File doc = new File(filename);
        try {
            ParcelFileDescriptor parcelFileDescriptor = ParcelFileDescriptor.open(doc, ParcelFileDescriptor.MODE_READ_ONLY);
            if (parcelFileDescriptor != null) {
                PdfRenderer pdfRenderer = new PdfRenderer(parcelFileDescriptor);
                for (int pageIndex = 0; pageIndex < pdfRenderer.getPageCount(); pageIndex++) {
                    PdfRenderer.Page page = pdfRenderer.openPage(pageIndex);

                    // The bitmap is 1.5 times the current document's scaled size, e.g. a
                    // 1040-point-high page gives a 1560-pixel bitmap; it is not read from each PDF
                    // page.
                    int width = (int) (pageWidth * 1.5F);
                    int height = (int) (pageHeight * 1.5F);
                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

                    String jpegFile;
                    // Type 88 names files from the outputId given to beginDocument; any other type
                    // builds the path from the report id, instance and page count.
                    if (lineType == 88) {
                        jpegFile = fileStorage.getDocImagePath(outputId, pageIndex);
                    } else {
                        String sRptId = String.format("%d", rptId);
                        jpegFile = fileStorage.getRapFile(sRptId, instanceId, pageCount, pageIndex);
                    }
                    FileOutputStream fileOut = new FileOutputStream(jpegFile);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOut);
                    fileOut.close();
                    bitmap.recycle();
                    page.close();
                }
                pdfRenderer.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stretches the source to exactly newWidth by newHeight. The source is drawn centred, then
     * scaled about the centre: a 100x50 source into 200x100 is drawn at (50,25) and scaled by 2
     * about (100,50), so it fills (0,0) to (200,100).
     */
    private Bitmap scaleBitmap(Bitmap bitmapMaster, int newWidth, int newHeight) {
        Bitmap scaledBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);

        float ratioX = newWidth / (float) bitmapMaster.getWidth();
        float ratioY = newHeight / (float) bitmapMaster.getHeight();
        float middleX = newWidth / 2.0f;
        float middleY = newHeight / 2.0f;

        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);

        Canvas canvas = new Canvas(scaledBitmap);
        canvas.setMatrix(scaleMatrix);
        canvas.drawBitmap(bitmapMaster, middleX - bitmapMaster.getWidth() / 2, middleY - bitmapMaster.getHeight() / 2, new
                Paint(Paint.FILTER_BITMAP_FLAG));

        return scaledBitmap;
    }

    /**
     * PdfDocument allows one open page at a time, so finishPage must run before this is called
     * again.
     */
    private void startPage() {
        pageNumber++;
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create();

        fileStorage.logDebug("RDR1", String.format(" %d %d ", pageWidth, pageHeight));

        currentPage = document.startPage(pageInfo);
        canvas = currentPage.getCanvas();

        // couleur de fond (blanc)
        canvas.drawColor(Color.WHITE);

        fileStorage.logDebug("RDR", "ajoutpage");
    }

    private void drawLine(int x1, int y1, int x2, int y2) {
        // Compound assignment casts back to int, so 10 becomes 13 and 7 becomes 9 (9.1 truncated);
        // every coordinate helper scales this way.
        x1 *= 1.3f;
        y1 *= 1.3f;
        x2 *= 1.3f;
        y2 *= 1.3f;

        // on inverse le y (repere different)
        canvas.drawLine(x1, pageHeight - y1, x2, pageHeight - y2, strokePaint);
    }

    private void finishPage() {
        fileStorage.logDebug("RDR", "finpage");

        // Drawing the pending image just before the page closes puts it above everything else
        // drawn on that page; a missing file draws nothing.
        if (hasPendingImage) {
            String imagePath = pendingImage.getText();

            if (fileStorage.fileExists(imagePath)) {
                drawImage(imagePath, pendingImage.getX(), pendingImage.getY(), pendingImage.getX2(), pendingImage.getY2());
            }
        }
        // indique a PDFDocument que la page est terminee
        document.finishPage(currentPage);
    }

    private void strokePath() {
        // fin du trace du contour
        canvas.drawPath(path, strokePaint);

        // evite de remettre un effet si prochain trait continu
        strokePaint.setPathEffect(null);
    }

    /**
     * Masks to 24 bits and formats as #RRGGBB, so the result is always opaque, e.g. 0x336699
     * becomes "#336699".
     */
    private int parseColor(int color) {
        if (grayscale > 0)
            color = toGray(color);
        String colorString = String.format("#%06X", (0xFFFFFF & color));
        return Color.parseColor(colorString);
    }

    /**
     * Clearing the path here is its only reset, so a shape is built as setDashed, then moveTo,
     * lineTo or quadTo, then strokePath.
     */
    private void setDashed(int dash) {
        if (!path.isEmpty()) {
            path.rewind();
        }
        path.setFillType(Path.FillType.EVEN_ODD);
        if (dash > 0) {
            // The pattern is 3 on and 3 off in canvas units; unlike coordinates, it is not scaled
            // by 1.3.
            strokePaint.setPathEffect(dashEffect);
        } else {
            strokePaint.setPathEffect(null);
        }
    }

    private void beginDocument(int pageWidth, int pageHeight, int tone, int fontFamily, int outputId) {

        context = fileStorage.getContext();
        this.outputId = outputId;
        grayscale = tone;

        // initialisation page
        this.pageHeight = (int) (pageHeight * 1.3f);
        this.pageWidth = (int) (pageWidth * 1.3f);

        // création du PdfDocument (représente le document PDF)
        document = new PdfDocument();

        // création de la page 1

        startPage();

        // couleur de fond (blanc)
        canvas.drawColor(Color.WHITE);

        String regularFontName;
        String boldFontName;

        // initialisations texte regulier
        AssetManager assetManager = context.getAssets();
        // Each font code selects a regular and a bold asset from the two switches, which must stay
        // in step; any unlisted code falls back to the Amble pair.
        switch (fontFamily) {
            case 1493:
                regularFontName = "Comfortaa-Regular.ttf";
                break;
            case 1494:
                regularFontName = "Fundamental Brigade.ttf";
                break;
            case 1495:
                regularFontName = "Aero Matics Regular.ttf";
                break;
            case 1496:
                regularFontName = "Philosopher-Regular.ttf";
                break;
            case 1497:
                regularFontName = "goodfish rg.ttf";
                break;
            default:
                regularFontName = "Amble-Regular.ttf";
                break;
        }
        regularTypeface = Typeface.createFromAsset(assetManager, regularFontName);
        // Size 16 and dark gray stay in force until a text size or text color command arrives.
        regularTextPaint.setTextSize(16);
        regularTextPaint.setTypeface(regularTypeface);
        regularTextPaint.setColor(Color.DKGRAY);

        // initialisations texte gras
        assetManager = context.getAssets();
        switch (fontFamily) {
            case 1493:
                boldFontName = "Comfortaa-Bold.ttf";
                break;
            case 1494:
                boldFontName = "Fundamental Brigade Schwer.ttf";
                break;
            case 1495:
                boldFontName = "Aero Matics Bold.ttf";
                break;
            case 1496:
                boldFontName = "Philosopher-Bold.ttf";
                break;
            case 1497:
                boldFontName = "goodfish bd.ttf";
                break;
            default:
                boldFontName = "Amble-Bold.ttf";
                break;
        }
        boldTypeface = Typeface.createFromAsset(assetManager, boldFontName);
        boldTextPaint.setTextSize(16);
        boldTextPaint.setTypeface(boldTypeface);
        boldTextPaint.setColor(Color.DKGRAY);

        // initialisations trait
        strokePaint.setStyle(Paint.Style.STROKE); // type de remplissage du contour par défaut
        strokePaint.setColor(Color.DKGRAY);
        strokePaint.setStrokeWidth(1);
    }

    // x1 et y1 sont la largeur et la hauteur de l'image
    private void drawImage(String imagePath, int x0, int y0, int x1, int y1) {
        x0 *= 1.3f;
        y0 *= 1.3f;
        y1 *= 1.3f;
        x1 *= 1.3f;

        Bitmap imageBmp = BitmapFactory.decodeFile(imagePath);
        if (imageBmp != null) {
            Bitmap scaledBmp = scaleBitmap(imageBmp, x1, y1);
            if (scaledBmp != null) {
                // The top edge is pageHeight - y0 - y1, so the image's bottom lands at y0 above
                // the page bottom.
                canvas.drawBitmap(scaledBmp, x0, pageHeight - y0 - y1, strokePaint);
            }
        }
    }

    private void lineTo(int x1, int y1) {
        x1 *= 1.3f;
        y1 *= 1.3f;
        int h = pageHeight;
        path.lineTo(x1, h - y1);
    }

    /**
     * Splits text into lines that fit between left and right, then draws them from the box top;
     * option 2 centres each line, and any other option left-aligns it and drops lines whose
     * baseline falls below bottom.
     */
    private void drawWrappedText(String rawText, Paint textPaint, int left, int top, int right, int bottom, int option) {
        // Line offsets go into fixed arrays, so the text must wrap to at most 256 lines.
        final int LINE_MAX = 256;

        int mLineCount = 0;
        int[] mLineStart = new int[LINE_MAX];
        int[] mLineEnd = new int[LINE_MAX];

        boolean finished = false;
        int startAt = 0;
        int lengthChars = rawText.length();

        // determine where text should be wrapped by counting the number of
        // characters that would fit on a single line
        do {
            int maxWidth = right - left;
            // breakText counts how many characters from startAt, up to lengthChars, fit in the box
            // width.
            int charactersToBreak = textPaint.breakText(rawText, startAt, lengthChars, true, maxWidth, null);

            // Look for carriage return in the current line
            boolean foundCR = false;
            for (int i = 0; i < charactersToBreak; i++) {
                // A newline within the fitting span ends the line there; the newline is left out
                // of the line and skipped.
                if (rawText.charAt(startAt + i) == '\n') {

                    mLineStart[mLineCount] = startAt;
                    mLineEnd[mLineCount] = startAt + i;
                    mLineCount += 1;
                    startAt += i + 1;
                    foundCR = true;
                    break;
                }
            }

            boolean foundSpace = false;
            if (foundCR == false) {
                // Look for a position where text would break very well once
                // our number of characters fits to "charactersToBreak"
                int breakAt = charactersToBreak + startAt;
                // Runs only when at least two characters lie past the fit, searching back to just
                // after startAt. The break character stays on the line, so "one two" breaking at
                // the space gives "one " and "two".
                if (breakAt + 1 < lengthChars) {
                    for (int i = breakAt - 1; i > startAt; i--) {
                        char theChar = rawText.charAt(i);
                        if ((theChar == ' ') || (theChar == '.') || (theChar == ',') || (theChar == ';') || (theChar == '-')) {
                            mLineStart[mLineCount] = startAt;
                            mLineEnd[mLineCount] = i + 1;
                            mLineCount += 1;
                            startAt = i + 1;
                            foundSpace = true;
                            break;
                        }
                    }
                }
            }

            // Without a good breaking point, the rest of the text goes on one line
            if (foundCR == false) {
                // With no newline and no break character, all remaining text goes on one line even
                // if it is wider than the box, e.g. a long word without spaces.
                if (foundSpace == false) // if we didn't find a space
                {
                    if (startAt < lengthChars) {
                        mLineStart[mLineCount] = startAt;
                        mLineEnd[mLineCount] = lengthChars;
                        startAt = lengthChars;
                        mLineCount += 1;
                    }
                }
            }

            // Ye olde while loop stop condition
            if (lengthChars <= startAt) {
                finished = true;
            }
        }
        while (!finished);

        // draw all the text broken lines to the canvas
        Paint.FontMetricsInt fmi = textPaint.getFontMetricsInt();
        // Line spacing is ascent plus descent, without the font's extra leading.
        int fontHeight = (-fmi.ascent) + fmi.descent;
        for (int i = 0; i < mLineCount; i++) {
            float last_y;
            String line = rawText.substring(mLineStart[i], mLineEnd[i]);

            if (option == 2) {
                textPaint.setTextAlign(Paint.Align.LEFT);
                Rect rectDest = new Rect(left, pageHeight - top, right, pageHeight - bottom);
                RectF listLineBounds = new RectF(rectDest);
                float w = textPaint.measureText(line, 0, line.length());
                listLineBounds.right = w;
                float x = listLineBounds.left + (rectDest.width() - listLineBounds.right) / 2f;
                // The first baseline sits one text size below the box top, and each later line is
                // fontHeight further down.
                last_y = pageHeight - top + textPaint.getTextSize() + fontHeight * i;
                canvas.drawText(line, x, last_y, textPaint);
            } else {
                last_y = pageHeight - top + textPaint.getTextSize() + fontHeight * i;
                // ligne hors du cadre : ni ecrite ni prise pour la position
                if (!(last_y <= pageHeight - bottom)) {
                    continue;
                }
                canvas.drawText(line, left, last_y, textPaint);
            }

            int h = (int) last_y;
            // Converts back to input units, e.g. pageHeight 1040 and a baseline at 260 give (1040
            // - 260) / 1.3 = 600.
            cursorY = (int) ((pageHeight - h) / 1.3F);
        }
    }

    private void moveTo(int x1, int y1) {
        x1 *= 1.3f;
        y1 *= 1.3f;
        int h = pageHeight;
        path.moveTo(x1, h - y1);
    }

    private void quadTo(int x1, int y1, int x2, int y2) {
        x1 *= 1.3f;
        x2 *= 1.3f;
        y1 *= 1.3f;
        y2 *= 1.3f;
        int h = pageHeight;
        path.quadTo(x1, h - y1, x2, h - y2);
    }

    /**
     * x1 and y1 are width and height, and y0 is the bottom edge; save and restore keep any
     * rotation confined to this rectangle.
     */
    private void drawRect(int x0, int y0, int x1, int y1, float rotate) {

        x0 *= 1.3f;
        y0 *= 1.3f;
        x1 *= 1.3f;
        y1 *= 1.3f;

        if (rotate != 0) {
            canvas.save();
            canvas.rotate(-3, (float) (x0), (float) (pageHeight - y0 - y1));
        }

        canvas.drawRect(x0, pageHeight - y0 - y1, x0 + x1, pageHeight - y0, strokePaint);

        if (rotate != 0) {
            canvas.restore();
        }
    }

    /**
     * Changes only the paint of the current style, so the size command that picks the style must
     * come before the color it should affect.
     */
    private void setTextColor(int color_) {
        int color = parseColor(color_);
        if (textStyle == 1) {
            regularTextPaint.setColor(color);
        } else {
            boldTextPaint.setColor(color);
        }
    }

    private void setStrokeColor(int color_) {
        int color = parseColor(color_);
        strokePaint.setColor(color);
    }

    /**
     * A positive style selects bold; this also switches textStyle, so later text, color and
     * rotated-text commands use that paint.
     */
    private void setTextSize(int style, int textSize) {
        textSize *= 1.3f;

        if (style > 0) {
            textStyle = 2;
            boldTextSize = textSize;
            boldTextPaint.setTextSize(textSize);
        } else {
            textStyle = 1;
            regularTextSize = textSize;
            regularTextPaint.setTextSize(textSize);
        }
    }

    private void setFillStyle() {
        strokePaint.setStyle(Paint.Style.FILL);
    }

    private void setFillAndStrokeStyle() {
        strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    private void setStrokeStyle() {
        strokePaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Not multiplied by 1.3, unlike coordinates.
     */
    private void setStrokeWidth(int width) {
        strokePaint.setStrokeWidth(width);
    }

    /**
     * Closes the current page, writes and closes the document, and renders the JPEGs only if the
     * write and close both succeeded.
     */
    private void saveDocument(String filePath, int lineType, int rptId, int instanceId, int pageCount) {
        fileStorage.logDebug("RDR", "_svgRender");
        fileStorage.logDebug("RDR", filePath);
        Boolean docOk = false;
        finishPage();
        try {
            // après avoir tout dessiné dans le fichier, on sauve ! (output est
            // le FileOutputStream)

            FileOutputStream output = new FileOutputStream(filePath);
            document.writeTo(output);
            output.close();
            // fermeture du document
            document.close();
            docOk = true;
        } catch (Exception err) {
            err.printStackTrace();
        }
        if (docOk) {
            renderPdfToJpegs(filePath, lineType, rptId, instanceId, pageCount);
        }
        fileStorage.logDebug("RDR", "fin _svgRender");
    }

    /**
     * alpha is negated because y is flipped: canvas rotation turns clockwise on screen, so -alpha
     * turns counterclockwise in the page's y-up terms; unlike drawText, this does not update
     * cursorY.
     */
    private void drawRotatedText(String text, int x, int y, float alpha) {
        int x0 = (int) (x * 1.3f);
        int y0 = (int) (y * 1.3f);
        canvas.save();
        if (textStyle == 1) {
            regularTextPaint.setTextAlign(Paint.Align.LEFT);
            canvas.rotate(alpha * -1F, x0, pageHeight - y0);
            canvas.drawText(text, x0, pageHeight - y0, regularTextPaint);
        } else {
            boldTextPaint.setTextAlign(Paint.Align.LEFT);
            canvas.rotate(alpha * -1F, x0, pageHeight - y0);
            canvas.drawText(text, x0, pageHeight - y0, boldTextPaint);
        }
        canvas.restore();
    }

    /**
     * justify 1 right-aligns at x1, 0 left-aligns with wrapping and 2 centres with wrapping; any
     * other value draws nothing.
     */
    private void drawText(String text, int x, int y, int x1, int y1, int justify) {
        x *= 1.3f;
        y *= 1.3f;
        x1 *= 1.3f;
        y1 *= 1.3f;

        if (justify == 1) {
            int h = pageHeight;
            // alignement à droite (x1 correspond au point le plus à droite)
            if (textStyle == 1) {
                regularTextPaint.setTextAlign(Paint.Align.RIGHT);
                // Only the regular style splits on newlines here; bold text is drawn with a single
                // drawText call.
                if (text.indexOf("\n") != -1) {
                    Paint.FontMetricsInt fmi = regularTextPaint.getFontMetricsInt();
                    int fontHeight = (-fmi.ascent) + fmi.descent;
                    String[] tokens = text.split("\n");
                    for (int i = 0; i < tokens.length; i++) {
                        float nbLigne = (float) (i);
                        // Line i's baseline is the box top plus the text size plus i line heights.
                        float LTop = h - y + regularTextSize + (fontHeight * nbLigne);
                        canvas.drawText(tokens[i], x1, LTop, regularTextPaint);
                        cursorY = (int) ((h - (int) LTop) / 1.3f);
                    }
                } else {
                    float last_y = h - y + regularTextSize;
                    canvas.drawText(text, x1, last_y, regularTextPaint);
                    cursorY = (int) ((h - (int) last_y) / 1.3f);
                }
            } else {
                boldTextPaint.setTextAlign(Paint.Align.RIGHT);
                float last_y = h - y + boldTextSize;
                canvas.drawText(text, x1, last_y, boldTextPaint);
                cursorY = (int) ((h - (int) last_y) / 1.3f);
            }
        }

        if (justify == 0) {
            Paint paint;
            if (textStyle == 1) {
                regularTextPaint.setTextAlign(Paint.Align.LEFT);
                paint = regularTextPaint;
            } else {
                boldTextPaint.setTextAlign(Paint.Align.LEFT);
                paint = boldTextPaint;
            }

            drawWrappedText(text, paint, x, y, x1, y1, justify);
        }
        if (justify == 2) {
            Paint paint;
            // Centrage entre x et x1
            if (textStyle == 1) {
                paint = regularTextPaint;
            } else {
                paint = boldTextPaint;
            }
            drawWrappedText(text, paint, x, y, x1, y1, justify);
        }
    }

    /**
     * Always measures with the bold paint, whatever textStyle is, and divides by 1.3 to return
     * input units; end is the exclusive character index.
     */
    public int measureTextWidth(String text, int end) {
        Rect bounds = new Rect();

        boldTextPaint.getTextBounds(text, 0, end, bounds);
        int width = bounds.width();
        width = (int) (width / 1.3f);

        return width;
    }

    public Cursor2 getCursor() {
        // renvoie la derniere position du texte
        fileStorage.logDebug("RDR", String.format("derPt x %d et y %d ", cursorX, cursorY));
        // X is always reported as 0; only cursorY is tracked by the drawing code.
        return new Cursor2(0, cursorY);
    }

    /**
     * Finishes the current page and closes the document without writing it anywhere.
     */
    public void close() {
        finishPage();
        // fermeture du document
        document.close();
    }

    public void render(DrawCommand cmd) {
        // Unknown command types are ignored; every drawing case needs the canvas that command 100
        // creates.
        switch (cmd.getType()) {
            case 100:
                beginDocument(cmd.getX(), cmd.getY(), cmd.getX2(), cmd.getY2(), cmd.getOption());
                break;
            case 101:
                finishPage();
                break;
            case 102:
                startPage();
                break;
            case 103:
                close();
                break;
            case 104:
                // For saving, X, Y, X2 and Y2 carry the line type, report id, instance and page
                // count used to name the JPEG files.
                saveDocument(cmd.getText(), cmd.getX(), cmd.getY(), cmd.getX2(), cmd.getY2());
                break;
            case 15:
                moveTo(cmd.getX(), cmd.getY());
                break;
            case 16:
                lineTo(cmd.getX(), cmd.getY());
                break;
            case 6:
                drawLine(cmd.getX(), cmd.getY(), cmd.getX2(), cmd.getY2());
                break;
            case 17:
                quadTo(cmd.getX(), cmd.getY(), cmd.getX2(), cmd.getY2());
                break;
            case 18:
                drawImage(cmd.getText(), cmd.getX(), cmd.getY(), cmd.getX2(), cmd.getY2());
                break;
            case 19:
                // image dessinee a la fin de la page
                hasPendingImage = true;
                // Only the most recent command 19 is kept; an earlier one is replaced.
                pendingImage = cmd;
                break;
            case 7:
                drawRect(cmd.getX(), cmd.getY(), cmd.getX2(), cmd.getY2(), 0);
                break;
            case 21:
                drawRect(cmd.getX(), cmd.getY(), cmd.getX2(), cmd.getY2(), cmd.getAngle());
                break;
            case 9:
                setFillStyle();
                break;
            case 10:
                setStrokeStyle();
                break;
            case 11:
                setFillAndStrokeStyle();
                break;
            case 8:
                setStrokeColor(cmd.getX());
                break;
            case 5:
                setTextColor(cmd.getX());
                break;
            case 12:
                setStrokeWidth(cmd.getX());
                break;
            case 13:
                setDashed(cmd.getX());
                break;
            case 14:
                strokePath();
                break;

            case 4:
                drawText(cmd.getText(), cmd.getX(), cmd.getY(), cmd.getX2(), cmd.getY2(), cmd.getOption());
                break;
            case 20:
                drawRotatedText(cmd.getText(), cmd.getX(), cmd.getY(), cmd.getAngle());
                break;

            case 3:
                setTextSize(cmd.getX(), cmd.getY());
                break;
        }
    }

}
