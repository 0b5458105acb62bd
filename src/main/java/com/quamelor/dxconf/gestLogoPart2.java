/*
 * Shows the first page of a rebuilt document, turned a quarter turn to fit the screen, and lets
 * the user drag and resize the logo on it before storing where it sits. loadImage draws the page
 * and the logo and sets the page-to-screen scale. It also restores an earlier placement from the
 * PAN rows with clid 3004 and pani1 2300 to 2304 while the logo's size still matches. A touch
 * starts a drag, onDrag clamps and applies the drop, and continue calls savePosition before
 * leaving. Later steps share scaleRatio and the logo sizes set by loadImage.
 */
package com.quamelor.dxconf;

import android.content.ClipData;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.quamelor.R;
import com.quamelor.moteur.BaseActivity;

public class gestLogoPart2 extends BaseActivity implements View.OnTouchListener,
        View.OnDragListener, View.OnClickListener {

    /**
     * Full-screen image of the rotated page. Its size serves as the container size both for the
     * drop limits and in savePosition.
     */
    private ImageView renderedImage = null;
    private ImageView dragImage = null;
    private int screenWidth = 0;
    private int screenHeight = 0;
    /**
     * Sizes of the logo and of the page view, cached when a drag starts and used by the
     * ACTION_DROP clamping.
     */
    private float dragWidth = 0;
    private float dragHeight = 0;
    private float containerWidth = 0;
    private float containerHeight = 0;
    /**
     * Logo size after its -90° rotation, in bitmap pixels. A value of 0 means loadImage did not
     * reach the logo, which makes savePosition do nothing.
     */
    private int bitmapWidth = 0;
    private int bitmapHeight = 0;
    /**
     * Screen pixels per page unit: screenHeight divided by the paper format's page height.
     */
    private float scaleRatio = 0;
    /**
     * Current on-screen logo size. maxWidth and maxHeight are the logo at full page scale, the
     * limit checked by the plus button.
     */
    private int viewWidth = 0;
    private int viewHeight = 0;
    private int maxWidth = 0;
    private int maxHeight = 0;

    public ImageButton backButton = null;
    public ImageButton contButton = null;
    public ImageButton plusButton = null;
    public ImageButton minusButton = null;

    /**
     * The back and continue buttons both end here; continue saves the position first.
     */
    private void goBack() {
        appHelper.playAlert(1057);
        finishWithFade();
    }

    @Override
    public void onClick(View v) {

        if (v == backButton) {
            goBack();
        }

        if (v == contButton) {
            savePosition();
            goBack();
        }

        // The limit is tested before the 5-pixel step, so the size can pass maxWidth by up to 4
        // pixels. With no logo loaded, viewWidth and maxWidth are both 0 and the button does
        // nothing.
        if (v == plusButton && viewWidth < maxWidth && viewHeight < maxHeight) {
            resizeView(5);
        }

        // Shrinking needs both sides above 15, so from 16 one step gives 11 and then the button
        // stops.
        if (v == minusButton && viewWidth > 15 && viewHeight > 15) {
            resizeView(-5);
        }
    }

    /**
     * Height follows width through the logo's aspect ratio, using integer division. Example: a
     * 200x100 logo shown 90 wide becomes 95 wide and 47 high. It needs bitmapWidth above 0, which
     * the onClick guards ensure, since viewWidth and maxWidth stay 0 until the logo is loaded.
     */
    public void resizeView(int delta) {
        viewWidth = viewWidth + delta;
        viewHeight = viewWidth * bitmapHeight / bitmapWidth;
        // redimensionne dragImage
        dragImage
                .setLayoutParams(new FrameLayout.LayoutParams(viewWidth,
                        viewHeight));

    }

    /**
     * Runs once, from onCreate. Any failure returns at once and leaves the later steps undone: a
     * missing page file, an undecodable page, a crop taller than the page, or a missing or
     * undecodable logo.
     */
    public void loadImage() {
        int logoX = 0;
        int logoY = 0;
        String docPath = " ";
        int pageIndex = 0;
        boolean bDejaPlace = false;
        boolean bMemeTaille = false;

        // on reconstruit le document de la page
        CvBuilder cv = new CvBuilder();
        // The same -99 is passed to getDocImagePath below to find the page file.
        cv.buildCv(-99);
        scaleRatio = 0f;

        // on récupère les dimension de l'écran
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        appHelper.logDebug("SQL", String.format("screen larg %d", size.x));
        appHelper.logDebug("SQL", String.format("screen haut %d", size.y));
        screenWidth = size.x;
        screenHeight = size.y;
        appHelper.logDebug("SQL", String.format("iv larg %d", screenWidth));
        appHelper.logDebug("SQL", String.format("iv haut %d", screenHeight));

        // on met l'image à la taille de l'écran
        renderedImage.getLayoutParams().height = screenHeight;
        renderedImage.getLayoutParams().width = screenWidth;

        // on récupère le nom du fichier de la première page
        pageIndex = 0;
        docPath = appHelper.getDocImagePath(-99, pageIndex);

        // chargement page
        if (appHelper.fileExists(docPath) == false) {
            return;
        }

        // lectrure de l'image à afficher => im
        Bitmap im = BitmapFactory.decodeFile(docPath);
        if (im == null) {
            appHelper.logDebug("SQL", String.format("pb page"));
            return;
        }
        int imWidth = im.getWidth(); // largeur image entière en pixel
        int imHeight = im.getHeight(); // hauteur image entière en pixel
        int page = settings.getPaperFormat();

        int pageHeight = formatter.pageHeight(page);
        // Example: a screen 1080 pixels high and a page height of 800 give 1.35 screen pixels per
        // page unit.
        scaleRatio = (screenHeight * 1f) / (pageHeight * 1f);

        appHelper.logDebug("SQL", String.format("im charg larg %d", imWidth));
        appHelper.logDebug("SQL", String.format("im charg haut %d", imHeight));

        // on crée l'image ajustée à la fenêtre
        Bitmap ret2 = null;

        int retWidth = screenWidth;
        // The crop keeps the page's full width and only enough top rows for the rotated crop to
        // match the screen's shape: rotated width over height is retHeight/imWidth =
        // screenWidth/screenHeight. Example: a 1920x1080 screen and a page 1240 pixels wide give
        // 1920*1240/1080 = 2204 rows.
        int retHeight = retWidth * imWidth / screenHeight;
        ret2 = null;
        try {
            // If the page has fewer rows than retHeight, createBitmap throws
            // IllegalArgumentException; ret2 then stays null and the method returns.
            ret2 = Bitmap.createBitmap(im, 0, 0, imWidth, retHeight);
        } catch (Exception e) {

        }
        if (ret2 == null) {
            appHelper.logDebug("SQL", String.format("pb crop"));
            return;
        }

        // on fait une rotation de l'image à 90° => ret3
        Matrix matrix = new Matrix();
        // -90° turns the page counterclockwise, so its top-left corner ends up at the bottom-left
        // of the screen; savePosition converts back using this layout.
        matrix.postRotate(-90);
        Bitmap ret3 = null;
        try {
            ret3 = Bitmap.createBitmap(ret2, 0, 0, imWidth, retHeight, matrix,
                    true);
        } catch (Exception e) {

        }

        if (ret3 == null) {
            appHelper.logDebug("SQL", String.format("pb ret"));
            return;
        }

        // Only ret3 stays on screen, so the full page and the crop are recycled here; im is then
        // reused below for the logo.
        im.recycle();
        im = null;
        ret2.recycle();
        ret2 = null;

        renderedImage.setImageBitmap(ret3);

        // **************************************
        // ON CHARGE LE LOGO
        // **************************************

        bitmapWidth = 0;
        bitmapHeight = 0;

        String photoPath = appHelper.getLogoPath();
        try {
            im = BitmapFactory.decodeFile(photoPath);
        } catch (Exception e) {
            return;
        }

        if (im == null) {
            appHelper.logDebug("SQL", String.format("pb ret"));
            return;
        }

        retWidth = im.getWidth();
        retHeight = im.getHeight();

        ret2 = null;
        try {
            // The same -90° matrix turns the logo so that it lines up with the page on screen.
            ret2 = Bitmap.createBitmap(im, 0, 0, retWidth, retHeight, matrix,
                    true);
        } catch (Exception e) {

        }

        if (ret2 == null) {
            appHelper.logDebug("SQL", String.format("pb ret"));
            return;
        }

        dragImage.setImageBitmap(ret2);

        // on calcule la dimension dans l'écran de l'image -> viewWidth,
        // viewHeight
        bitmapWidth = ret2.getWidth();
        // These hold the rotated logo, so they are the picked file's height and width swapped.
        bitmapHeight = ret2.getHeight();
        maxWidth = (int) (ret2.getWidth() * scaleRatio);
        maxHeight = (int) (ret2.getHeight() * scaleRatio);
        // Full page scale is the limit, and a fresh placement starts at two thirds of it. Example:
        // a rotated logo of 300x200 at ratio 1.5 gives a limit of 450x300 and a start size of
        // 300x200, placed at (100, 500).
        viewWidth = (int) (ret2.getWidth() * scaleRatio * 2f / 3f);
        viewHeight = (int) (ret2.getHeight() * scaleRatio * 2f / 3f);
        logoX = 100;
        logoY = 500;

        // ******
        prefsStore.openDatabase();

        int w0 = 0;
        int h0 = 0;
        int px0 = 0;
        int py0 = 0;
        int tx0 = 0;
        int ty0 = 0;

        // These are the rows savePosition writes: 2300 holds the logo's size when it was saved,
        // 2301 and 2302 its left and top in screen pixels, and 2303 and 2304 its shown width and
        // height.
        String sqlPos = String.format(
                "SELECT PANI2 FROM PAN WHERE CLID=%d AND PANI1=%d", 3004, 2300);
        w0 = prefsStore.queryInt(sqlPos, false, false);

        sqlPos = String.format(
                "SELECT PANI3 FROM PAN WHERE CLID=%d AND PANI1=%d", 3004, 2300);
        h0 = prefsStore.queryInt(sqlPos, false, false);

        sqlPos = String.format(
                "SELECT PANI2 FROM PAN WHERE CLID=%d AND PANI1=%d", 3004, 2301);
        px0 = prefsStore.queryInt(sqlPos, false, false);

        sqlPos = String.format(
                "SELECT PANI2 FROM PAN WHERE CLID=%d AND PANI1=%d", 3004, 2302);
        py0 = prefsStore.queryInt(sqlPos, false, false);

        sqlPos = String.format(
                "SELECT PANI2 FROM PAN WHERE CLID=%d AND PANI1=%d", 3004, 2303);
        tx0 = prefsStore.queryInt(sqlPos, false, false);

        sqlPos = String.format(
                "SELECT PANI2 FROM PAN WHERE CLID=%d AND PANI1=%d", 3004, 2304);
        ty0 = prefsStore.queryInt(sqlPos, false, false);

        prefsStore.closeDatabase();

        // ******

        if ((px0 + py0) != 0) {
            // A saved left and top that add up to 0, such as a logo left at (0, 0), count as never
            // placed.
            bDejaPlace = true;
        }

        // A logo replaced by one of a different size falls back to the default size and position;
        // the delete button in gestLogoPart1 zeroes w0 and h0 for the same effect.
        if ((bitmapWidth == w0) && (bitmapHeight == h0)) {
            bMemeTaille = true;
        }

        appHelper.logDebug("SQL", (bDejaPlace ? "logo deja positionné" : "logo jamais positionné"));
        appHelper.logDebug("SQL", (bMemeTaille ? "logo identique" : "logo different"));

        if (bDejaPlace && bMemeTaille) {
            logoX = px0;
            logoY = py0;
            viewWidth = tx0;
            viewHeight = ty0;
        }

        // redimensionne dragImage
        dragImage.getLayoutParams().height = viewHeight;
        dragImage.getLayoutParams().width = viewWidth;
        // setX and setY place the logo's top-left corner inside the container, the same values
        // savePosition reads back with getX and getY.
        dragImage.setX(logoX);
        dragImage.setY(logoY);
        dragImage.invalidate();

    }

    /**
     * pani2 keeps screen pixels and pani3 keeps page units, obtained by dividing by scaleRatio.
     * Nothing is saved when loadImage did not show both the page and the logo (bitmapWidth 0).
     */
    public void savePosition() {
        int trh = 0;
        int trw = 0;
        int pxtr = 0;
        int pytr = 0;

        if (bitmapWidth == 0) return;

        // calcule la position relative dans le document sur image mini -> px,
        // py
        int px = (int) dragImage.getX();
        int py = (int) dragImage.getY();

        appHelper.logDebug("SQL", String.format("tout px=%d", px));
        appHelper.logDebug("SQL", String.format("tout py=%d", py));
        appHelper.logDebug("SQL", String.format("tout tx=%d", viewWidth));
        appHelper.logDebug("SQL", String.format("tout ty=%d", viewHeight));
        appHelper.logDebug("SQL", String.format("ratio =%f", scaleRatio));

        appHelper.logDebug("SQL",
                String.format("ivgetx %d", (int) renderedImage.getX()));
        appHelper.logDebug("SQL",
                String.format("ivgetWidth %d", renderedImage.getWidth()));

        // With the page turned counterclockwise, page x runs up the screen from its bottom edge
        // and page y runs right from its left edge. So pxtr is the gap below the logo's bottom
        // edge, divided by scaleRatio. Example: a page view 1080 high and a logo at y 300 that is
        // 200 high, at ratio 1.5, give (1080-500)/1.5 = 386.
        containerWidth = renderedImage.getWidth();
        containerHeight = renderedImage.getHeight();

        px = (int) dragImage.getX();
        py = (int) dragImage.getY();

        // Logo size in page units. Example: 300x200 on screen at ratio 1.5 gives 200 by 133.
        trw = (int) (dragImage.getWidth() * 1f / scaleRatio);
        trh = (int) (dragImage.getHeight() * 1f / scaleRatio);

        // Read from the view so the stored screen size is what is actually shown, including any
        // resizeView steps.
        viewWidth = dragImage.getWidth();
        viewHeight = dragImage.getHeight();

        // dans image mini
        pxtr = (int) ((containerHeight - (py + dragImage.getHeight())) / scaleRatio);
        // The left offset in page units; x 150 at ratio 1.5 gives 100.
        pytr = (int) (px * 1f / (scaleRatio * 1f));

        appHelper.logDebug("SQL", String.format("pxa?? %d", pxtr));
        appHelper.logDebug("SQL", String.format("pya?? %d", pytr));

        // sauvegarde les positions calculées
        prefsStore.openDatabase();
        // pant "1" and the rotated logo size mark this placement; loadImage reuses it only while
        // the logo keeps this size.
        String sqlT = String
                .format("UPDATE PAN SET pant=\"%s\",pani2=%d, pani3=%d WHERE clid=%d AND pani1=%d",
                        "1", bitmapWidth, bitmapHeight, 3004, 2300);
        prefsStore.executeSql(sqlT, false, false);

        sqlT = String.format(
                "UPDATE PAN SET pani2=%d, pani3=%d WHERE clid=%d AND pani1=%d",
                px, pxtr, 3004, 2301);
        prefsStore.executeSql(sqlT, false, false);
        sqlT = String.format(
                "UPDATE PAN SET pani2=%d, pani3=%d WHERE clid=%d AND pani1=%d",
                py, pytr, 3004, 2302);
        prefsStore.executeSql(sqlT, false, false);

        // The page-unit values cross over: row 2303 takes the height over scaleRatio and row 2304
        // the width, matching the axes swapped by the rotation.
        sqlT = String.format(
                "UPDATE PAN SET pani2=%d, pani3=%d WHERE clid=%d AND pani1=%d",
                viewWidth, trh, 3004, 2303);
        prefsStore.executeSql(sqlT, false, false);

        sqlT = String.format(
                "UPDATE PAN SET pani2=%d, pani3=%d WHERE clid=%d AND pani1=%d",
                viewHeight, trw, 3004, 2304);
        prefsStore.executeSql(sqlT, false, false);
        prefsStore.closeDatabase();

    }

    // OnCreate(), called by the system, constructs the activity
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The views are bound and the touch and drag listeners set before loadImage, which sizes
        // and positions renderedImage and dragImage.
        super.onCreate(savedInstanceState);

        // initialise l'interface
        setContentView(R.layout.activity_logo_part2);

        backButton = (ImageButton) findViewById(R.id.backbutton);
        backButton.setOnClickListener(this);
        setButtonIcon(backButton, R.drawable.icon_back90);

        contButton = (ImageButton) findViewById(R.id.contbutton);
        contButton.setOnClickListener(this);
        setButtonIcon(contButton, R.drawable.icon_cont90);

        plusButton = (ImageButton) findViewById(R.id.plusbutton);
        plusButton.setOnClickListener(this);
        setButtonIcon(plusButton, R.drawable.icon_plus90);

        minusButton = (ImageButton) findViewById(R.id.moinsbutton);
        minusButton.setOnClickListener(this);
        setButtonIcon(minusButton, R.drawable.icon_moins90);

        // on récupère les contrôles
        renderedImage = (ImageView) findViewById(R.id.imRendered);
        dragImage = (ImageView) findViewById(R.id.imdrag);
        FrameLayout containerView = (FrameLayout) findViewById(R.id.container);
        // il faudra calculer la position relative move/outof et relative à
        // l'image rendue au pixel près puis sauver en sql

        // on active le container et l'image à glisser
        dragImage.setOnTouchListener(this);
        containerView.setOnDragListener(this);

        // on charge les images
        loadImage();

    }

    // onDrag is called when a view in which you receive a drop event
    @Override
    public boolean onDrag(View receivingView, DragEvent event) {

        // The container is the drop target; dragImage is the only view that starts a drag, and it
        // passes itself as the local state.
        switch (event.getAction()) {

            case DragEvent.ACTION_DRAG_STARTED:
                // Sizes are cached once per drag, so the drop uses the logo size from when the
                // drag began.
                containerWidth = renderedImage.getWidth();
                containerHeight = renderedImage.getHeight();
                dragWidth = dragImage.getWidth();
                dragHeight = dragImage.getHeight();
                break;

            case DragEvent.ACTION_DRAG_ENTERED:
                // do nothing
                break;

            case DragEvent.ACTION_DRAG_EXITED:
                // do nothing
                break;

            case DragEvent.ACTION_DROP:
                // get the view being dragged
                View dragged = (View) event.getLocalState();

                // Moving the logo to the end of the container's children draws it above the page
                // image.
                if (receivingView.getId() == R.id.container) {
                    ViewGroup owner = (ViewGroup) dragged.getParent();
                    owner.removeView(dragged);
                    FrameLayout container = (FrameLayout) receivingView;
                    container.addView(dragged);
                    dragged.setVisibility(View.VISIBLE);
                }

                // set the view to VISIBLE => on veut voir le logo
                dragged.setVisibility(View.VISIBLE);

                // get the x and y position of the drop
                int dropX = (int) event.getX();
                int dropY = (int) event.getY();

                appHelper.logDebug("SQL", String.format("dropX %d", dropX));
                appHelper.logDebug("SQL", String.format("dropY %d", dropY));
                appHelper.logDebug("SQL",
                        String.format("hautIm %d", (int) dragHeight));

                // The drop point becomes the logo's centre, so each limit is half the logo's size
                // in from the edge, plus 10 pixels at the left and top and 30 at the bottom.
                // Example: a 1920x1080 container and a 300x200 logo allow x from 160 to 1770 and y
                // from 110 to 950.
                int minX = (int) (dragWidth / 2) + 10;
                int maxX = (int) containerWidth - (int) dragWidth / 2;

                // compensation pour l'image flottante
                int offsetY = 30;
                int minY = (int) dragHeight / 2 + 10;
                int maxY = (int) containerHeight - offsetY - (int) dragHeight / 2;

                appHelper.logDebug("SQL", String.format("py %d", dropY));
                appHelper.logDebug("SQL", String.format("limbas %d", maxY));

                if (dropX < minX) {
                    dropX = minX;
                }
                if (dropX > maxX) {
                    dropX = maxX;
                }

                if (dropY < minY) {
                    dropY = minY;
                }
                if (dropY > maxY) {
                    dropY = maxY;
                }

                // Converts the clamped centre back to the top-left corner that setX and setY
                // expect.
                dragImage.setX(dropX - dragImage.getWidth() / 2);
                dragImage.setY(dropY - dragImage.getHeight() / 2);

                // make it visible
                dragged.setVisibility(View.VISIBLE);
                break;

            // A drop outside the container gets no ACTION_DROP: the logo is shown again here.
            case DragEvent.ACTION_DRAG_ENDED:
                dragImage.setVisibility(View.VISIBLE);
                break;

            default:
                break;
        }

        // return true to keep receiving drag events
        return true;
    }

    // gets called when user touches the View
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        // on traite le déclenchement du drag
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {

            // creates a new View.DragShadowBuilder with every touch
            View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);

            // The clip carries the view's resource entry name; the drop handler uses the local
            // state, which is the view itself.
            ClipData data = ClipData.newPlainText("id", view.getResources()
                    .getResourceEntryName(view.getId()));

            // starts the drag
            boolean started;
            // startDragAndDrop exists from API 24 on; older versions use startDrag with the same
            // arguments.
            if (Build.VERSION.SDK_INT >= 24)
                started = view.startDragAndDrop(data, shadowBuilder, view, 0);
            else
                started = view.startDrag(data, shadowBuilder, view, 0);

            // Hidden so only the drag shadow is visible; ACTION_DROP or ACTION_DRAG_ENDED shows it again.
            // A drag that does not start sends neither, so the logo then stays shown.
            if (started) view.setVisibility(View.INVISIBLE);
            return true;
        } else {
            // Motion events other than ACTION_DOWN are not consumed.
            return false;
        }

    }
}
