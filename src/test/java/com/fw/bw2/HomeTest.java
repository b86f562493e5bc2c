/*
 * Drives the Home tab under Robolectric against a fresh StandInServer per test. Each test logs in
 * through Launcher (or LoginTest.press for a plate login), builds Home from the Intent that Main's
 * TabHost holds, and keeps its controller in home so the @After hook can pause it. Menu pages are
 * read as newline-joined visible labels. The title is polled until the first status reply lands.
 * LoginTest.opened takes the next started Intent to show which screen a click or reply leads to,
 * and LoginTest.drain after each start drops earlier starts so they are not mistaken for it.
 */
package com.fw.bw2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fw.bw2.activity.DeviceMessage;
import com.fw.bw2.activity.DeviceTrackingG;
import com.fw.bw2.activity.Home;
import com.fw.bw2.activity.Login;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Rule
    public StandInServer server = new StandInServer();

    /**
     * Set by homeOf or by the plate-login test; the null check in stopPolling covers a test that
     * fails before either runs.
     */
    private ActivityController<Home> home;

    /** Pausing ends Home's 10 s status poll. */
    @After
    public void stopPolling() {
        if (home != null) {
            home.pause();
        }
    }

    /** Starts Home with the Intent the app built, past its permission request. */
    static ActivityController<Home> start(Intent intent) {
        // setup() runs create, start, resume and makes the window visible; the drain after it
        // drops the permission request and anything else queued, so a later opened() sees only
        // what the test triggers.
        ActivityController<Home> controller = Robolectric.buildActivity(Home.class, intent).setup();
        LoginTest.drain();
        return controller;
    }

    /** Logs in by user name and starts Main's Home tab as Main gives it. */
    private Home login(String account, int mapType) {
        // Tab 0 is the user-name tab; Launcher.login turns mapType 1 (Google) or 2 (Baidu) into
        // spinner position mapType - 1.
        return homeOf(Launcher.login(Launcher.startApp(), server.address(), account, "123456", 0, mapType));
    }

    @SuppressWarnings("unchecked")
    private Home homeOf(Activity main) {
        // The cast holds only because Launcher.tab builds whatever class the tab_home Intent
        // names, which Main sets to Home.
        home = (ActivityController<Home>) Launcher.tab(main, "tab_home");
        LoginTest.drain();
        return home.get();
    }

    /** The labels of one page of the menu grid. */
    private static String menu(Home home, int table) {
        // Launcher.texts skips views that are not VISIBLE and ends each label with a newline, so
        // expected strings end in \n and leave hidden cells out.
        return Launcher.texts(home.findViewById(table));
    }

    private static void clickItem(Home home, String label) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches any text containing label, ignoring case; the first match is
        // clicked, and a missing label throws IndexOutOfBoundsException.
        home.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    private static String title(Home home) {
        return ((TextView) home.findViewById(R.id.textView_Title)).getText().toString();
    }

    @Test
    public void menuFollowsUserTypeMapTypeAndLoginFlags() {
        Home home = login("dealer", 2);

        // Dealer on Baidu: nine labels on the left page, Navigation and Logout on the right.
        assertEquals("Tracking\nHistory\nGeofence\nCommand\nDevice Message\nUser info\nDevice report\n"
                + "Alarm settings\nUser list\n", menu(home, R.id.home_tableLayout_left));
        assertEquals("Navigation\nLogout\n", menu(home, R.id.home_tableLayout_right));
        // Visible on Baidu; the Google test expects GONE for the same view.
        assertEquals(View.VISIBLE, home.findViewById(R.id.viewGroup).getVisibility());
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void chineseLocaleAddsRechargeAndOfflineMap() {
        Home home = login("dealer", 2);

        // Only containment is asserted, so the order of the other labels is not pinned for this
        // locale.
        String right = menu(home, R.id.home_tableLayout_right);
        assertTrue(menu(home, R.id.home_tableLayout_left).contains("Recharge"));
        assertTrue(right.contains("Offline map"));
    }

    @Test
    public void googleMapLeavesOutNavigationAndTracksOnGoogleMap() {
        Home home = login("fleet", 1);

        // Fleet on Google: no Navigation and no Device report, and Logout moves onto the left
        // page.
        assertEquals("Tracking\nHistory\nGeofence\nCommand\nDevice Message\nUser info\nAlarm settings\n"
                + "User list\nLogout\n", menu(home, R.id.home_tableLayout_left));
        assertEquals(View.GONE, home.findViewById(R.id.viewGroup).getVisibility());
        clickItem(home, "Tracking");
        // With map type 1 the Tracking cell starts DeviceTrackingG.
        assertEquals(DeviceTrackingG.class.getName(), LoginTest.opened().getComponent().getClassName());
    }

    @Test
    public void titleShowsTheStatusAndTheAlarmBarOpensDeviceMessage() {
        Home home = login("dealer", 2);

        // The title gains its second line only when the status reply arrives, so this waits out
        // the first poll.
        Launcher.waitFor(() -> title(home).contains("\n"));
        // Device name, newline, then the status text with its trailing space.
        assertEquals("Truck 01\nMovement ", title(home));
        View alarm = home.findViewById(R.id.linearlayout_alarm);
        assertEquals(View.VISIBLE, alarm.getVisibility());
        // Only the end of the alarm line is compared.
        assertTrue(((TextView) home.findViewById(R.id.textView_alarm)).getText().toString().endsWith(" Power cut alarm"));
        alarm.performClick();
        assertEquals(DeviceMessage.class.getName(), LoginTest.opened().getComponent().getClassName());
    }

    @Test
    public void theNextPollAfterTheDeviceIsRemovedLogsOut() throws Exception {
        Home home = login("dealer", 2);
        Launcher.waitFor(() -> title(home).contains("\n"));

        // Device 11 is the selected device after a dealer login (see LoginTest); once the server
        // no longer lists it, Home's next poll opens Login and finishes.
        MonitoringTest.devices(server).remove(11);
        // opened() waits up to 15 s, which covers the 10 s poll interval.
        assertEquals(Login.class.getName(), LoginTest.opened().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    @Test
    public void logoutAfterConfirmReturnsToLogin() {
        Home home = login("dealer", 2);

        clickItem(home, "Logout");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Checking the message ties the dialog to the Logout click.
        assertEquals(home.getString(R.string.sure_to_logout), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Login.class.getName(), LoginTest.opened().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    @Test
    public void backOnLoginMainAndHomeAsksToExit() {
        Activity login = Launcher.startApp();
        assertBackAsksToExit(login);
        Activity main = Launcher.login(login, server.address(), "dealer", "123456", 0, 2);
        assertBackAsksToExit(main);
        assertBackAsksToExit(homeOf(main));
    }

    private static void assertBackAsksToExit(Activity screen) {
        // Reset so the next getLatestAlertDialog can only return the dialog this key press opens.
        ShadowAlertDialog.reset();
        // onKeyDown is called directly, so each screen's own override is exercised.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(screen.getString(R.string.sure_to_exit), shadowOf(dialog).getMessage().toString());
        // Negative dismisses the dialog and keeps the screen, so the next step can use Main.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    }

    @Test
    public void validAppLoginReplyOfZeroRevokesTheLogin() {
        Activity login = Launcher.startApp();
        ((CheckBox) login.findViewById(R.id.checkBox_Remember)).setChecked(true);
        // Remember is ticked first so the test can see a 0 reply clear it; tab 1 is the plate tab,
        // which opens Home directly.
        LoginTest.press(login, server.address(), "Van 02", "123456", 1);
        home = start(LoginTest.opened());

        // Calls Home's reply handler directly with status 200: body 1 leaves the stored server in
        // place and starts nothing.
        home.get().onResponse("http://api2.tracker-service.example/AppService.asmx/ValidAppLogin", 200, "1");
        assertEquals(server.address(), LoginTest.prefs().getServer());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Body 0 empties the stored server, clears the remember flag and opens Login.
        home.get().onResponse("http://api2.tracker-service.example/AppService.asmx/ValidAppLogin", 200, "0");
        assertEquals("", LoginTest.prefs().getServer());
        assertFalse(LoginTest.prefs().isLoginRemember());
        assertEquals(Login.class.getName(), LoginTest.opened().getComponent().getClassName());
    }
}
