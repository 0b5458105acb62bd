package com.quamelor;

import static org.junit.Assert.assertNotNull;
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
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayDeque;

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

    /** Taps, then follows what the tap started or finished. */
    public Activity tap(String text) throws Exception {
        Activity activity = screens.peek().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = null;
        if (dialog != null && dialog.isShowing()) view = find(dialog.getWindow().getDecorView(), text);
        if ("back".equals(text)) activity.onBackPressed();
        else {
            if (view == null) view = find(activity.getWindow().getDecorView(), text);
            assertNotNull("nothing shows " + text, view);
            while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
            view.performClick();
        }
        idle();
        started = follow(activity);
        while (screens.size() > 1 && screens.peek().get().isFinishing()) {
            Activity done = screens.pop().get();
            shadowOf(screens.peek().get()).receiveResult(done.getIntent(),
                    shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
            idle();
        }
        return screens.peek().get();
    }

    /** Runs an action on the current screen (a tap on a view, a callback as RowAdapter makes it), then follows as tap does. */
    public Activity act(java.util.function.Consumer<Activity> action) throws Exception {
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

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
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

    private void show(int n) throws Exception {
        Activity activity = screens.peek().get();
        StringBuilder out = new StringBuilder("== screen " + n + ": " + activity.getClass().getSimpleName() + "\n");
        View root = activity.getWindow().getDecorView();
        texts(root, out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append(" dialog:\n");
            texts(dialog.getWindow().getDecorView(), out);
        }
        System.out.print(out);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream("target/screen-" + n + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
    }
}
