/*
 * Drives Login against a StandInServer rule and checks where each login ends up. The checks cover
 * the stored preferences, the device array Application holds, the classes Main's four tabs name,
 * and the toasts for rejected or empty input. Tests either go through Launcher.login, which also
 * waits for and builds the next screen, or through press, which only clicks and leaves the waiting
 * to opened or settle. The static helpers are shared with HomeTest: prefs reads the singleton
 * store, drain empties the queue of started activities, and opened waits for one started Intent
 * and consumes it.
 */
package com.fw.bw2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TabHost;

import com.fw.bw2.activity.DeviceList;
import com.fw.bw2.activity.Home;
import com.fw.bw2.activity.Main;
import com.fw.bw2.activity.Message;
import com.fw.bw2.activity.Monitoring;
import com.fw.bw2.activity.MonitoringG;
import com.fw.gps.util.Application;
import com.fw.gps.util.PrefsStore;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Rule
    public StandInServer server = new StandInServer();

    /**
     * Launcher.startApp nulls PrefsStore's static instance, so within a test this reads the store
     * created after that reset.
     */
    static PrefsStore prefs() {
        return PrefsStore.getInstance(RuntimeEnvironment.getApplication());
    }

    static String tabClass(Activity main, String tag) {
        TabHost tabs = ((TabActivity) main).getTabHost();
        // Reads the Intent the TabHost keeps for that tag without building the tab's activity.
        return shadowOf(shadowOf(tabs).getSpecByTag(tag)).getContentAsIntent().getComponent().getClassName();
    }

    /** Drops the screens (and Main's permission request) started so far, as a restart does. */
    static void drain() {
        // getNextStartedActivity removes each Intent it returns, so the empty body is enough; the
        // loop stops at the first null.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
    }

    /** Fills Login (on Baidu) as Launcher.login does and presses the button. */
    static void press(Activity login, String address, String account, String password, int tab) {
        ((TabActivity) login).getTabHost().setCurrentTab(tab);
        ((Spinner) login.findViewById(R.id.spinner_mapType)).setSelection(1);
        ((EditText) login.findViewById(R.id.editText_Server)).setText(address);
        ((EditText) login.findViewById(R.id.editText_UserName)).setText(account);
        ((EditText) login.findViewById(R.id.editText_Password)).setText(password);
        // Runs what setCurrentTab and the spinner selection posted, so Login sees the tab and map
        // type before the click.
        shadowOf(Looper.getMainLooper()).idle();
        login.findViewById(R.id.button_login).performClick();
    }

    /** Waits for the screen the app starts next and returns its Intent. */
    static Intent opened() {
        // Peeking lets the wait leave the queue alone; the second call takes the Intent off it, so
        // two opened() calls return two different starts.
        Launcher.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void userNameLoginLoadsTheDevicesAndOpensMainWithItsFourTabs() {
        Activity main = Launcher.login(Launcher.startApp(), server.address(), "dealer", "123456", 0, 2);

        assertTrue(main instanceof Main);
        // The stored path is compared with the server's serviceUrl, while getServer holds the
        // typed address (see HomeTest).
        assertEquals(server.server.serviceUrl(), prefs().getServerPath());
        assertEquals(1, prefs().getUserId());
        // The dealer account lists five devices, and device 11 is selected first.
        assertEquals(5, Application.getDeviceArray().length());
        assertEquals(11, prefs().getSelectedDevice());
        assertEquals(Home.class.getName(), tabClass(main, "tab_home"));
        assertEquals(DeviceList.class.getName(), tabClass(main, "tab_list"));
        assertEquals(Monitoring.class.getName(), tabClass(main, "tab_monitoring"));
        assertEquals(Message.class.getName(), tabClass(main, "tab_message"));
        KeyEvent volume = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        // A key Main does not handle, such as volume up, must come back false so the system still
        // gets it.
        assertFalse(main.onKeyDown(volume.getKeyCode(), volume));
    }

    @Test
    public void googleMapLoginOpensMonitoringG() {
        Activity main = Launcher.login(Launcher.startApp(), server.address(), "fleet", "123456", 0, 1);

        // Map type 1 (Google) is stored, and the monitoring tab switches to MonitoringG.
        assertEquals(1, prefs().getMapType());
        assertEquals(MonitoringG.class.getName(), tabClass(main, "tab_monitoring"));
    }

    @Test
    public void wrongPasswordShowsItsMessageOnEachTab() {
        Activity login = Launcher.startApp();

        press(login, server.address(), "dealer", "wrong", 0);
        // settle, not opened, because a failed login starts nothing and opened would time out.
        Launcher.settle();
        assertEquals(login.getString(R.string.username_or_password_error), ShadowToast.getTextOfLatestToast());
        press(login, server.address(), "Van 02", "wrong", 1);
        Launcher.settle();
        // On the plate tab the same failure names the plate instead of the user name.
        assertEquals(login.getString(R.string.plate_or_password_error), ShadowToast.getTextOfLatestToast());
        // Neither attempt may have started a screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void anEmptyFieldShowsItsMessageAndSendsNothing() {
        Activity login = Launcher.startApp();

        // A single space counts as empty, as the server-empty toast shows.
        press(login, " ", "dealer", "123456", 0);
        assertEquals(login.getString(R.string.server_cannot_be_null), ShadowToast.getTextOfLatestToast());
        press(login, server.address(), "", "123456", 0);
        assertEquals(login.getString(R.string.username_cannot_be_null), ShadowToast.getTextOfLatestToast());
        // An empty field on tab 1 gets the plate message rather than the user-name one.
        press(login, server.address(), "", "123456", 1);
        assertEquals(login.getString(R.string.plate_cannot_be_null), ShadowToast.getTextOfLatestToast());
        press(login, server.address(), "dealer", " ", 0);
        assertEquals(login.getString(R.string.password_cannot_be_null), ShadowToast.getTextOfLatestToast());
        // Gives any request that was sent time to return before the checks below.
        Launcher.settle();
        // getapp.aspx stores the server it answered for: nothing was fetched
        assertEquals("", prefs().getServer());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void plateLoginOpensHomeForThatDevice() {
        // A plate login skips Main: opened() returns Home's Intent, and HomeTest.start builds it
        // and drains the queue.
        press(Launcher.startApp(), server.address(), "Van 02", "123456", 1);
        ActivityController<Home> controller = HomeTest.start(opened());
        Home home = controller.get();

        // Van 02 is device 12 with model 162, and a plate login stores user id 0, against 1 for
        // dealer.
        assertEquals(12, prefs().getSelectedDevice());
        assertEquals(162, prefs().getSelectedDeviceModel());
        assertEquals(0, prefs().getUserId());
        assertEquals("Van 02", Launcher.texts(home.findViewById(R.id.textView_Title)).split("\n")[0]);
        // Pausing ends Home's status poll, as HomeTest's @After does.
        controller.pause();
    }

    @Test
    public void rememberBringsTheAccountAndPasswordBackOnTheNextStart() {
        Activity login = Launcher.startApp();
        ((CheckBox) login.findViewById(R.id.checkBox_Remember)).setChecked(true);
        Launcher.login(login, server.address(), "dealer", "123456", 0, 2);

        // Empties the queue so the next() inside startApp builds the Login that Loading starts,
        // not Main from this login.
        drain();
        login = Launcher.startApp();
        assertEquals(server.address(), ((EditText) login.findViewById(R.id.editText_Server)).getText().toString());
        assertEquals("dealer", ((EditText) login.findViewById(R.id.editText_UserName)).getText().toString());
        assertEquals("123456", ((EditText) login.findViewById(R.id.editText_Password)).getText().toString());

        ((CheckBox) login.findViewById(R.id.checkBox_Remember)).setChecked(false);
        // With remember unticked, the next start must keep the user name but not the password.
        Launcher.login(login, server.address(), "fleet", "123456", 0, 2);
        drain();
        login = Launcher.startApp();
        assertEquals("fleet", ((EditText) login.findViewById(R.id.editText_UserName)).getText().toString());
        assertEquals("", ((EditText) login.findViewById(R.id.editText_Password)).getText().toString());
    }
}
