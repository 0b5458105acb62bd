/*
 * Drives the app in a Robolectric test as a user would, and records each screen. screens is a
 * stack of activity controllers. open pushes a new screen; act runs an action on the top one, and
 * then follow and the result loop keep the stack matching what Android would show, passing each
 * finished screen's result to the one below. tap, type, click and choose find their view by text,
 * id or tag, looking in an open dialog before the screen, and all of them go through act. show
 * prints the visible texts, any new toast and any intent sent outside the app, then draws the
 * window to a PNG.
 */
package com.quamelor;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start, under Robolectric as Android starts it: the Application and the launcher
 * activity come from the manifest. Prints the texts each screen shows and saves it as
 * target/screen-N.png. -Dtaps="text;text;back" then taps, in turn, the view showing each text (in
 * the open dialog first), or the back key, and follows the screen that opens or returns.
 * -Dview=FILE starts instead on the screen that opens the file, as a file app opens it. The host's
 * PDF, print and gallery services are the tests' stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1200dp", shadows = {PdfStandIns.ShadowPdfDocument.class, PdfStandIns.ShadowPdfRenderer.class,
        PdfStandIns.ShadowPdfPage.class, PdfStandIns.ShadowPrintManager.class, PdfStandIns.ShadowGallery.class})
public class AppStart extends AppTest {

    // The head of the deque is the current screen, and push, peek and pop all act on the head.
    private final ArrayDeque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();

    // Counts the toasts already reported, so show reports a new toast only once.
    private int toasts;

    /** The intent the last tap started, whether it opened a screen of the app or not. */
    public Intent started;

    @Test
    public void start() throws Exception {
        launch();
        show(0);
        int n = 0;
        // For example, -Dtaps=A;;back taps the view showing A, skips the empty item, then presses
        // back. Each tap is followed by show with the next number.
        for (String tap : System.getProperty("taps", "").split(";")) {
            if (tap.isEmpty()) continue;
            if (tap(tap).isFinishing()) {  // back from the first screen closes the app
                System.out.println("== closed");
                break;
            }
            show(++n);
        }
    }

    public Activity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String file = System.getProperty("view");  // opened as a file app opens it
        // A file path becomes an absolute file URI in an ACTION_VIEW intent. Without one, the
        // launcher intent is limited to this package. The manifest decides which activity
        // resolves.
        Intent start = file != null ? new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(file).getAbsoluteFile()))
                : new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        open(context.getPackageManager().resolveActivity(start, 0).activityInfo.name, start);
        return screens.peek().get();
    }

    /**
     * Taps the view showing the text, or for "#N" the row icon RowAdapter tags with action code N,
     * for "@name" the view with that id (in the open dialog first), or the back key, then follows as
     * act does. "long:" before the text holds the view instead; "text=value" types the value beside
     * the text.
     */
    public Activity tap(String tap) throws Exception {
        if ("back".equals(tap)) return act(Activity::onBackPressed);
        // The split is at the first '=', so a value may itself contain '='. A leading '=' does not
        // count as typing.
        if (tap.indexOf('=') > 0) return type(tap.substring(0, tap.indexOf('=')), tap.substring(tap.indexOf('=') + 1));
        boolean held = tap.startsWith("long:");
        String text = held ? tap.substring(5) : tap;
        // "@name" reads that field of R.id by reflection, and an unknown name throws.
        int id = text.startsWith("@") ? R.id.class.getField(text.substring(1)).getInt(null) : 0;
        // For "#N", a clickable view matches when its Long tag, cast to int, equals N, which
        // compares only the low 32 bits.
        Predicate<View> shows = id != 0 ? v -> v.getId() == id
                : !text.startsWith("#") ? showing(text)
                : v -> v.hasOnClickListeners() && v.getTag() instanceof Long
                        && (int) (long) (Long) v.getTag() == Integer.parseInt(text.substring(1));
        return click(shown(shows, text), held);
    }

    /** The first shown view that passes the test, in the open dialog first, then on the screen. */
    private View shown(Predicate<View> test, String what) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog is searched only while it is showing, so views of a dismissed dialog never
        // match.
        View view = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), test) : null;
        if (view == null) view = find(screens.peek().get().getWindow().getDecorView(), test);
        assertNotNull("nothing shows " + what, view);
        return view;
    }

    /** Types the value into the first edit field beside the text (its row or dialog), then leaves it. */
    public Activity type(String label, String value) throws Exception {
        View view = shown(showing(label), label);
        View edit = null;
        // The search widens one ancestor at a time from the label, so the nearest field wins.
        for (; edit == null && view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null)
            edit = find(view, v -> v instanceof EditText);
        assertNotNull("no field beside " + label, edit);
        EditText field = (EditText) edit;
        return act(activity -> {
            // Focus is given and then taken away, so a screen that saves on focus loss, such as
            // TVPrmEnt through RowAdapter, sees the new text.
            field.requestFocus();
            field.setText(value);
            field.clearFocus();
        });
    }

    /** Taps the view, or the row holding it, then follows as act does. */
    public Activity click(View view) throws Exception {
        return click(view, false);
    }

    /** Taps or holds the view, the row holding it, or its item of a list, then follows as act does. */
    public Activity click(View view, boolean held) throws Exception {
        return act(activity -> {
            View clicked = view;
            // The climb goes to the nearest clickable ancestor but stops under an AdapterView.
            // Items of a list are clicked through the list by position, since the list holds the
            // listener.
            while (!(held ? clicked.isLongClickable() : clicked.isClickable()) && clicked.getParent() instanceof View
                    && !(clicked.getParent() instanceof AdapterView)) clicked = (View) clicked.getParent();
            if (clicked.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) clicked.getParent();
                int position = list.getPositionForView(clicked);
                list.performItemClick(clicked, position, list.getItemIdAtPosition(position));
            } else if (held) clicked.performLongClick();
            else clicked.performClick();
        });
    }

    /** Chooses the item showing the label in the open dialog's list, then follows as act does. */
    public Activity choose(String label) throws Exception {
        // There must be a dialog, and a dialog without a list ends in fail.
        AdapterView<?> list = (AdapterView<?>) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                view -> view instanceof AdapterView);
        View item = list != null ? find(list, label) : null;
        if (item == null) fail("no item " + label);
        return click(item);
    }

    /**
     * Runs an action on the current screen (a tap on a view, a callback as RowAdapter makes it), then
     * follows the screen it started, or the screens that finished and any screen their result started.
     * started = what the action started.
     */
    public Activity act(Consumer<Activity> action) throws Exception {
        Activity activity = screens.peek().get();
        action.accept(activity);
        idle();
        started = follow(activity);
        // Each finished screen is popped and its result delivered to the one below, as Android
        // does. The loop handles a result that finishes the next screen too.
        while (screens.size() > 1 && screens.peek().get().isFinishing()) {
            Activity done = screens.pop().get();
            shadowOf(screens.peek().get()).receiveResult(done.getIntent(),
                    shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
            idle();
            // started is replaced only when the result starts something.
            Intent next = follow(screens.peek().get());  // a screen the result starts
            if (next != null) started = next;
        }
        return screens.peek().get();
    }

    public void open(String className, Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(className);
        // setup takes the activity through create, start and resume and makes it visible.
        screens.push(Robolectric.buildActivity(type, intent).setup());
        idle();
        // A screen that starts another during creation is followed at once.
        follow(screens.peek().get());
    }

    /** Opens the app's screen that the activity started, if any, in its place if it finished. */
    private Intent follow(Activity activity) throws Exception {
        Intent next, first = null;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            if (first == null) first = next;
            // Intents without a component, such as a mail send, are recorded but not opened. The
            // loop keeps looking for a screen of the app.
            if (next.getComponent() == null) continue;
            // A screen that finished while starting another is dropped, so the new screen takes
            // its place.
            if (activity.isFinishing()) screens.remove(screens.peek());
            open(next.getComponent().getClassName(), next);
            return next;
        }
        return first;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first shown view, view or under it, that passes the test. */
    static View find(View view, Predicate<View> test) {
        // Hidden views and everything under them are skipped. The search is depth-first in child
        // order.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (test.test(view)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), test);
            if (found != null) return found;
        }
        return null;
    }

    /** The first shown text view showing the text. */
    static View find(View view, String text) {
        return find(view, showing(text));
    }

    /** Passes a text view showing the text. */
    static Predicate<View> showing(String text) {
        // The match is exact and case-sensitive, after trimming the shown text.
        return v -> v instanceof TextView && text.equals(((TextView) v).getText().toString().trim());
    }

    static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        // A WebView's last loaded HTML is reduced to text: tags become spaces and runs of
        // whitespace collapse.
        if (view instanceof WebView && shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null)
            out.append("  ").append(shadowOf((WebView) view).getLastLoadDataWithBaseURL().data.replaceAll("<[^>]*>", " ")
                    .replaceAll("\\s+", " ").trim()).append('\n');
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append("  ").append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    }

    /** The texts shown under the view, each on its line. */
    static String shown(View view) {
        StringBuilder out = new StringBuilder();
        texts(view, out);
        return out.toString();
    }

    /** The texts the screen shows, then those of the open dialog. */
    static String shown(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return shown(activity.getWindow().getDecorView())
                + (dialog != null && dialog.isShowing() ? " dialog:\n" + shown(dialog.getWindow().getDecorView()) : "");
    }

    private void show(int n) throws Exception {
        // Advancing the clock one second lets animations end and lets posts delayed up to then
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));  // animations end
        Activity activity = screens.peek().get();
        View root = activity.getWindow().getDecorView();
        String out = "== screen " + n + ": " + activity.getClass().getSimpleName() + "\n" + shown(activity)
                + (ShadowToast.shownToastCount() > toasts ? " toast: " + ShadowToast.getTextOfLatestToast() + "\n" : "")
                + (started != null && started.getComponent() == null ? " sent: " + (started.hasExtra(Intent.EXTRA_INTENT)
                        ? started.getParcelableExtra(Intent.EXTRA_INTENT) : started) + "\n" : "");
        toasts = ShadowToast.shownToastCount();
        System.out.print(out);
        // The image takes the window's laid-out size, which the configured qualifiers set to 360
        // by 1200 dp.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist.
        try (FileOutputStream png = new FileOutputStream("target/screen-" + n + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
    }
}
