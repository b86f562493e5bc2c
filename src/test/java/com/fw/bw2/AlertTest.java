/*
 * Tests the Alert polling service together with Home's alarm settings, recharge and risk page
 * items, against the StandInServer rule. Login makes Home start the service; startAlert takes that
 * started intent, builds the service as the system would and waits until its lastId has caught up
 * with the alarms already on the server. A new alarm is added straight to the server, and the main
 * looper is advanced 30 s so the service's next poll runs. Notifications are then read from the
 * shadow NotificationManager, leaving out the service's own foreground one.
 */
package com.fw.bw2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.bw2.activity.AlarmSet;
import com.fw.bw2.activity.DeviceMessage;
import com.fw.bw2.activity.NavigationView;
import com.fw.bw2.activity.Pay;
import com.fw.bw2.service.Alert;
import com.fw.gps.util.PrefsStore;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The alarm service and Home's alarm settings, recharge and risk page. */
@RunWith(RobolectricTestRunner.class)
public class AlertTest {
    /**
     * A fresh server per test, so alarms, flags and warning settings start the same in each test.
     */
    @Rule
    public StandInServer server = new StandInServer();

    @Test
    public void alertServiceShowsNewAlarmsThatOpenTheirDeviceUntilLogout() throws Exception {
        Activity home = Launcher.tab(login(), "tab_home").get();
        // 104 is the newest alarm already on the server at login, so none of them may produce a
        // notification.
        startAlert(104);
        NotificationManager manager = notificationManager();
        // The channel must exist once the service runs, and every alarm notification is posted on
        // it.
        assertNotNull(manager.getNotificationChannel("Notification_Sound_Vibration"));
        assertTrue(alarmNotifications().isEmpty());

        // Device 12 is the one named "Van 02", and that name becomes the notification title.
        Notification shown = newAlarm(12);
        assertEquals("Van 02", shadowOf(shown).getContentTitle().toString());
        assertEquals("SOS alarm", shadowOf(shown).getContentText().toString());
        assertEquals("Notification_Sound_Vibration", shown.getChannelId());

        // the tap opens Main at the Monitoring tab with the alarm's device selected by name too
        shown.contentIntent.send();
        // The tap restarts Main at the Monitoring tab; Home's title and the monitoring address
        // both have to name the alarm's device.
        TabActivity main = (TabActivity) Launcher.next();
        assertEquals("tab_monitoring", main.getTabHost().getCurrentTabTag());
        Activity tapped = Launcher.tab(main, "tab_home").get();
        Launcher.settle();
        assertTrue(Launcher.text(tapped, R.id.textView_Title).startsWith("Van 02"));
        Activity monitoring = Launcher.tab(main, "tab_monitoring").get();
        Launcher.waitFor(() -> Launcher.text(monitoring, R.id.textView_address).startsWith("Van 02:"));

        // Logging out through the menu and confirming must stop the Alert service.
        Launcher.menu(home, R.string.logout);
        MessageTest.confirm();
        assertEquals(Alert.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void aDeviceLoginsAlarmOpensThatDevicesAlarms() throws Exception {
        // Login type 1 with the device name, so the tap opens that device's alarm list instead of
        // Main.
        Launcher.login(Launcher.startApp(), server.address(), "Van 02", "123456", 1, 2);
        startAlert(102);
        newAlarm(12).contentIntent.send();
        Activity alarms = Launcher.next();
        assertTrue(alarms instanceof DeviceMessage);
        ListView list = alarms.findViewById(R.id.listView);
        // The list holds two alarms, one of them the new SOS alarm.
        Launcher.waitFor(() -> list.getAdapter().getCount() == 2);
        Launcher.settle();
        assertTrue(Launcher.texts(list).contains("SOS alarm"));
    }

    @Test
    public void noNotificationShowsWhileTheAlarmAlertIsOff() {
        Activity home = Launcher.tab(login(), "tab_home").get();
        Alert alert = startAlert(104);
        // Clicking the switch turns the alarm alert off and stores it straight away.
        Activity settings = openAlarmSet(home);
        ((CheckBox) settings.findViewById(R.id.cb_alarm_alert)).performClick();

        MessageTest.addAlarm(server.server, 106, 12, 0, "SOS alarm");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // The poll still advances lastId to 106 while the alert is off, yet shows nothing.
        seen(alert, 106);
        assertTrue(alarmNotifications().isEmpty());

        // switched on again, only alarms newer than the last seen show
        ((CheckBox) settings.findViewById(R.id.cb_alarm_alert)).performClick();
        MessageTest.addAlarm(server.server, 107, 11, 0, "Overspeed alarm");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // Only alarm 107 shows: 106, seen while off, is not raised later.
        Launcher.waitFor(() -> alarmNotifications().size() == 1);
        assertEquals("Overspeed alarm", shadowOf(alarmNotifications().get(0)).getContentText().toString());
    }

    @Test
    public void alarmSettingsShowAndStoreTheSwitchesLoginSet() {
        // The user's warning string is set before login; the three checks that follow read its
        // parts in order as alert on, sound off, vibration on.
        ReflectionHelpers.setField(user(1), "warnStr", "1-0-1");
        Activity settings = openAlarmSet(Launcher.tab(login(), "tab_home").get());
        CheckBox alert = settings.findViewById(R.id.cb_alarm_alert);
        CheckBox sound = settings.findViewById(R.id.cb_alert_sound);
        CheckBox vibration = settings.findViewById(R.id.cb_alert_vibration);
        assertTrue(alert.isChecked());
        assertFalse(sound.isChecked());
        assertTrue(vibration.isChecked());

        // Each click toggles a box and saves it to PrefsStore at once, with no save button.
        sound.performClick();
        vibration.performClick();
        PrefsStore prefs = PrefsStore.getInstance(settings);
        assertTrue(prefs.isAlertSound());
        assertFalse(prefs.isAlertVibration());
        assertTrue(prefs.isAlarmAlert());
    }

    /**
     * The recharge item is offered only under a Chinese locale, which is why this test sets one.
     */
    @Test
    @Config(qualifiers = "zh-rCN")
    public void rechargeShowsTheSelectedDeviceAndSaysThePaymentWasNotMade() {
        Activity home = Launcher.tab(login(), "tab_home").get();
        Launcher.settle();
        Launcher.menu(home, R.string.recharge);
        Activity pay = Launcher.next();
        assertTrue(pay instanceof Pay);
        // The Pay screen shows the selected device, Truck 01 after a plain login.
        assertTrue(Launcher.texts(pay.getWindow().getDecorView()).contains("Truck 01"));

        // The pay button reports that no payment was made.
        pay.findViewById(R.id.button_pay).performClick();
        assertEquals(pay.getString(R.string.pay_not_made),
                ((TextView) pay.findViewById(R.id.textView_pay_result)).getText().toString());
    }

    @Test
    public void riskPageOpensTheLoginsUrlWithItsTitle() {
        // Setting the user's fkurl flag before login is what makes Home offer the risk item.
        flags(1).put("fkurl", "http://127.0.0.1/risk");
        Activity home = Launcher.tab(login(), "tab_home").get();
        Launcher.settle();
        Launcher.menu(home, R.string.risk_management);
        Activity page = Launcher.next();
        assertTrue(page instanceof NavigationView);
        assertEquals(page.getString(R.string.risk_management),
                ((TextView) page.findViewById(R.id.textView_Title)).getText().toString());
        // The WebView must load exactly the flag's URL.
        assertEquals("http://127.0.0.1/risk", shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    /**
     * With the default locale and no fkurl flag, Home shows alarm settings but neither recharge
     * nor the risk page.
     */
    @Test
    public void homeOffersNoRechargeOutsideChineseAndNoRiskPageWithoutItsUrl() {
        Activity home = Launcher.tab(login(), "tab_home").get();
        Launcher.settle();
        assertNotNull(Launcher.find(home.getWindow().getDecorView(), home.getString(R.string.AlarmSetting)));
        assertNull(Launcher.find(home.getWindow().getDecorView(), home.getString(R.string.recharge)));
        assertNull(Launcher.find(home.getWindow().getDecorView(), home.getString(R.string.risk_management)));
    }

    private Activity login() {
        return Launcher.login(Launcher.startApp(), server.address(), "dealer", "123456", 0, 2);
    }

    /** Runs the service that Home started, as the system would, until it has seen the given alarm. */
    private static Alert startAlert(int lastAlarmId) {
        // Fails unless Home's last started service is Alert.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(Alert.class.getName(), started.getComponent().getClassName());
        // startCommand runs the service's first start; waiting on seen keeps alarms from before
        // the test from counting as new.
        Alert alert = Robolectric.buildService(Alert.class, started).create().startCommand(0, 1).get();
        seen(alert, lastAlarmId);
        return alert;
    }

    /** Raises an SOS alarm for the device and returns its notification once the next poll shows it. */
    private Notification newAlarm(int deviceId) {
        // Always uses alarm id 106, so each test calls it at most once, after startAlert with 104
        // or less.
        MessageTest.addAlarm(server.server, 106, deviceId, 0, "SOS alarm");
        // 30 s of main-looper time lets the service's timer fire its next poll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Launcher.waitFor(() -> alarmNotifications().size() == 1);
        return alarmNotifications().get(0);
    }

    /** Waits until the service's poll has seen the alarms up to the given id. */
    private static void seen(Alert alert, int alarmId) {
        // getField boxes lastId, so equals compares it against the boxed alarmId.
        Launcher.waitFor(() -> ReflectionHelpers.getField(alert, "lastId").equals(alarmId));
    }

    private static Activity openAlarmSet(Activity home) {
        // Settling first lets Home's menu fill from the login replies before the item is looked
        // up.
        Launcher.settle();
        Launcher.menu(home, R.string.AlarmSetting);
        Activity settings = Launcher.next();
        assertTrue(settings instanceof AlarmSet);
        return settings;
    }

    private static NotificationManager notificationManager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The notifications shown, less the service's own foreground one. */
    private static List<Notification> alarmNotifications() {
        List<Notification> alarms = new ArrayList<>();
        for (Notification n : shadowOf(notificationManager()).getAllNotifications()) {
            // The foreground service's own notification carries FLAG_FOREGROUND_SERVICE and is
            // skipped.
            if ((n.flags & Notification.FLAG_FOREGROUND_SERVICE) == 0) {
                alarms.add(n);
            }
        }
        return alarms;
    }

    private Object user(int id) {
        // Reads the server's users map by reflection; user 1 is the account that logs in as
        // "dealer" in these tests.
        Map<Integer, Object> users = ReflectionHelpers.getField(server.server, "users");
        return users.get(id);
    }

    private Map<String, String> flags(int id) {
        // The user's flags map; it is live, so a change made before login is what the login reply
        // reports.
        return ReflectionHelpers.getField(user(id), "flags");
    }
}
