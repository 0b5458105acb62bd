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
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.FileOutputStream;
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

/**
 * The app's start, under Robolectric as Android starts it: the Application and the launcher
 * activity come from the manifest. Prints the texts each screen shows and saves it as
 * target/screen-N.png. -Dtaps="text;text;back" then taps, in turn, the view showing each text (in
 * the open dialog first), or the back key, and follows the screen that opens or returns.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1200dp")
public class AppStart extends AppTest {

    private final ArrayDeque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();

    /** The intent the last tap started, whether it opened a screen of the app or not. */
    public Intent started;

    @Test
    public void start() throws Exception {
        launch();
        show(0);
        int n = 0;
        for (String tap : System.getProperty("taps", "").split(";")) {
            if (tap.isEmpty()) continue;
            tap(tap);
            show(++n);
        }
    }

    public Activity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        open(context.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name, main);
        return screens.peek().get();
    }

    /**
     * Taps the view showing the text, or for "#N" the row icon RowAdapter tags with action code N
     * (in the open dialog first), or the back key, then follows as act does.
     */
    public Activity tap(String text) throws Exception {
        if ("back".equals(text)) return act(Activity::onBackPressed);
        Predicate<View> shows = !text.startsWith("#")
                ? v -> v instanceof TextView && text.equals(((TextView) v).getText().toString().trim())
                : v -> v.hasOnClickListeners() && v.getTag() instanceof Long
                        && (int) (long) (Long) v.getTag() == Integer.parseInt(text.substring(1));
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), shows) : null;
        if (view == null) view = find(screens.peek().get().getWindow().getDecorView(), shows);
        assertNotNull("nothing shows " + text, view);
        return click(view);
    }

    /** Taps the view, or the row holding it, then follows as act does. */
    public Activity click(View view) throws Exception {
        return act(activity -> {
            View clicked = view;
            while (!clicked.isClickable() && clicked.getParent() instanceof View) clicked = (View) clicked.getParent();
            clicked.performClick();
        });
    }

    /** Chooses the item showing the label in the open dialog's list, then follows as act does. */
    public Activity choose(String label) throws Exception {
        return act(activity -> {
            AdapterView<?> list = (AdapterView<?>) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                    view -> view instanceof AdapterView);
            for (int i = 0; list != null && i < list.getChildCount(); i++)
                if (find(list.getChildAt(i), label) != null) {
                    int position = list.getPositionForView(list.getChildAt(i));
                    list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                    return;
                }
            fail("no item " + label);
        });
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
        while (screens.size() > 1 && screens.peek().get().isFinishing()) {
            Activity done = screens.pop().get();
            shadowOf(screens.peek().get()).receiveResult(done.getIntent(),
                    shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
            idle();
            Intent next = follow(screens.peek().get());  // a screen the result starts
            if (next != null) started = next;
        }
        return screens.peek().get();
    }

    public void open(String className, Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(className);
        screens.push(Robolectric.buildActivity(type, intent).setup());
        idle();
        follow(screens.peek().get());
    }

    /** Opens the app's screen that the activity started, if any, in its place if it finished. */
    private Intent follow(Activity activity) throws Exception {
        Intent next, first = null;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            if (first == null) first = next;
            if (next.getComponent() == null) continue;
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
        return find(view, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString().trim()));
    }

    static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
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
        Activity activity = screens.peek().get();
        View root = activity.getWindow().getDecorView();
        String out = "== screen " + n + ": " + activity.getClass().getSimpleName() + "\n" + shown(activity);
        System.out.print(out);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream("target/screen-" + n + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
    }
}
