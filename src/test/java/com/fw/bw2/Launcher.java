package com.fw.bw2;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.fw.bw2.activity.Loading;
import com.fw.gps.util.Application;
import com.fw.gps.util.PrefsStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's start under its host. Robolectric runs code only under its JUnit runner, so this class
 * does what a phone's launcher does: it starts the real Application and Loading with the launcher
 * intent, lets the splash hand over to Login, and writes what each screen shows (its visible texts
 * to standard output, and a PNG under target/screens).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        Activity login = startApp();
        show("login", login);
        String server = System.getProperty("server");
        if (server == null) {
            return;
        }
        Activity next = login(login, server, System.getProperty("account"), System.getProperty("password"),
                Integer.parseInt(System.getProperty("tab", "0")), Integer.parseInt(System.getProperty("map", "2")));
        settle();
        show(next.getClass().getSimpleName(), next);
        if (next instanceof TabActivity) {
            for (String tag : new String[] {"tab_home", "tab_list", "tab_monitoring", "tab_message"}) {
                Activity tab = tab(next, tag).get();
                settle();
                show(tag, tab);
            }
        }
    }

    /**
     * Types the server address, account and password into Login on the given tab (0 user name,
     * 1 plate) with the given map type (1 Google, 2 Baidu), presses its button and returns the
     * screen that Login opens.
     */
    public static Activity login(Activity login, String server, String account, String password, int tab,
            int mapType) {
        ((TabActivity) login).getTabHost().setCurrentTab(tab);
        ((Spinner) login.findViewById(R.id.spinner_mapType)).setSelection(mapType - 1);
        ((EditText) login.findViewById(R.id.editText_Server)).setText(server);
        ((EditText) login.findViewById(R.id.editText_UserName)).setText(account);
        ((EditText) login.findViewById(R.id.editText_Password)).setText(password);
        shadowOf(Looper.getMainLooper()).idle();
        login.findViewById(R.id.button_login).performClick();
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return next();
    }

    /** Lets the requests that a screen sent on opening come back, for about a second. */
    public static void settle() {
        for (int i = 0; i < 50; i++) {
            pump();
        }
    }

    /** Runs what the main looper holds, then gives the request threads 20 ms. */
    private static void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Starts Loading as the launcher intent does and returns the Login screen it hands over to.
     * Each test is a fresh install, but Robolectric keeps static fields between tests, so the
     * process-wide caches are dropped first, as a new process would start without them.
     */
    public static Activity startApp() {
        ReflectionHelpers.setStaticField(PrefsStore.class, "instance", null);
        ReflectionHelpers.setStaticField(Application.class, "deviceArray", null);
        Application.userTree.clear();
        Application.usersById.clear();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), Loading.class);
        Robolectric.buildActivity(Loading.class, launch).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return next();
    }

    /** Creates and shows the activity that the app last started. */
    public static Activity next() {
        return build(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).get();
    }

    /** Creates and shows Main's tab with that tag from the Intent its TabHost keeps, as the TabHost would. */
    public static ActivityController<? extends Activity> tab(Activity main, String tag) {
        return build(shadowOf(shadowOf(((TabActivity) main).getTabHost()).getSpecByTag(tag)).getContentAsIntent());
    }

    private static ActivityController<? extends Activity> build(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Presses the Home menu cell with that title. */
    public static void menu(Activity home, int title) {
        View cell = find(home.getWindow().getDecorView(), home.getString(title));
        assertNotNull(home.getString(title), cell);
        cell.performClick();
    }

    /** Presses the positive button of the latest AlertDialog and runs what it posts. */
    public static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most 15 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            pump();
        }
    }

    /** The first view under the given one, shown or not, whose text is exactly this (null if none). */
    public static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The text of the screen's TextView with that id. */
    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The visible texts of a screen, one a line. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                out.append(shown).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Prints the screen's texts and writes it as target/screens/NAME.png. */
    public static void show(String name, Activity activity) throws IOException {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + ")\n" + texts(root));
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
