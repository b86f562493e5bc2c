/*
 * Drives the alarm lists of the Message tab and of the DeviceMessage screen against a
 * StandInServer made fresh by the rule for each test. Each test logs in through Launcher, opens a
 * screen, waits until the list adapter reaches the count the server's alarms give, and then
 * long-presses, checks rows or clicks delete buttons. confirm presses the dialog each delete
 * opens. The server's alarm map is read and changed by reflection, both to prove a delete reached
 * the server and to remove an alarm beforehand so the delete fails and the failure toast shows.
 */
package com.fw.bw2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.bw2.activity.DeviceMessage;
import com.fw.bw2.activity.UserList;
import com.fw.gps.util.PrefsStore;
import com.fw.server.TrackerServer;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The Message tab and the DeviceMessage screen: alarm lists, paging and deletes. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {
    /**
     * A new test instance, and so a new server, is made for each test, so deletes in one test
     * leave the alarms of the others untouched.
     */
    @Rule
    public StandInServer server = new StandInServer();

    @Test
    public void messageTabListsTheUsersAlarmsNewestFirstAndLongPressDeletesOne() {
        Activity message = Launcher.tab(login(), "tab_message").get();
        ListView list = message.findViewById(R.id.listView);
        Launcher.waitFor(() -> list.getAdapter().getCount() == 4);
        Launcher.settle();

        assertEquals("North Dealer", ((TextView) message.findViewById(R.id.textView_Title)).getText().toString());
        String shown = Launcher.texts(list);
        // Newest first: the first row is Car 03's alarm 104, the one the long press below deletes.
        assertTrue(shown, shown.startsWith("Car 03\n"));
        assertTrue(shown.contains("Leave fence alarm") && shown.contains("Vibration alarm"));
        // The SOS alarm is not among this user's alarms and must not be listed.
        assertFalse(shown, shown.contains("SOS alarm"));

        // The long press only opens a confirm dialog; the delete request goes out after confirm.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        confirm();
        Launcher.waitFor(() -> list.getAdapter().getCount() == 3);
        // The server's map is checked too, so the row's removal is shown to follow a real delete.
        assertFalse(alarms(server.server).containsKey(104));
        Launcher.settle();
        assertFalse(Launcher.texts(list).contains("Leave fence alarm"));

        // an alarm already gone from the server: the reply is "0" and the row stays
        alarms(server.server).remove(103);
        // Row 0 is now alarm 103, which was just taken off the server, so this delete fails.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        confirm();
        Launcher.waitFor(() -> message.getString(R.string.deleteFailed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(3, list.getAdapter().getCount());
        // A volume key is not consumed by the screen.
        assertFalse(message.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));

        message.findViewById(R.id.btn_left).performClick();
        assertEquals(UserList.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theEndOfTheListLoadsTheNextPageAndRefreshStartsAgainFromTheFirst() {
        // Thirty more alarms on device 12, raised 101 to 130 minutes ago. Together with the user's
        // four they make 34, of which the first reply fills only 30 rows.
        for (int i = 1; i <= 30; i++) {
            addAlarm(server.server, 1000 + i, 12, 100 + i, "Overspeed alarm " + i);
        }
        ActivityController<? extends Activity> tab = Launcher.tab(login(), "tab_message");
        Activity message = tab.get();
        ListView list = message.findViewById(R.id.listView);
        Launcher.waitFor(() -> list.getAdapter().getCount() == 30);

        scrollToEnd(list);
        // Reaching the end loads the rest: 30 + 4 = 34 rows.
        Launcher.waitFor(() -> list.getAdapter().getCount() == 34);
        // Overspeed alarm 30 is the oldest added (130 minutes ago), so it sits low in the list and
        // only shows once the last row is in view.
        list.setSelection(33);
        Launcher.settle();
        assertTrue(Launcher.texts(list).contains("Overspeed alarm 30"));

        // Refresh drops the loaded pages. The tap lands while the reload is pending, and the list
        // must still come back to the first page of 30.
        message.findViewById(R.id.button_refresh).performClick();
        tap(list);
        Launcher.waitFor(() -> list.getAdapter().getCount() == 30);
        Launcher.settle();
        assertEquals(30, list.getAdapter().getCount());

        PrefsStore.getInstance(message).setUserId(2); // another user, as a UserList switch leaves it
        // Pause and resume make the tab reload for the new user, who has one alarm.
        tab.pause().resume();
        tap(list);
        Launcher.waitFor(() -> list.getAdapter().getCount() == 1);
    }

    @Test
    public void editModeDeletesTheCheckedRowsOrAllAndShowsAFailure() {
        Activity message = Launcher.tab(login(), "tab_message").get();
        ListView list = message.findViewById(R.id.listView);
        Launcher.waitFor(() -> list.getAdapter().getCount() == 4);

        message.findViewById(R.id.btn_del).performClick();
        Launcher.settle();
        // Rows 0 and 1 are alarms 104 and 103, newest first.
        check(list, 0);
        check(list, 1);
        message.findViewById(R.id.btn_del_select).performClick();
        confirm();
        Launcher.waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals(message.getString(R.string.deleteSuccess), ShadowToast.getTextOfLatestToast());
        assertFalse(alarms(server.server).containsKey(104) || alarms(server.server).containsKey(103));
        // A successful delete leaves edit mode and hides the bottom bar.
        assertEquals(View.GONE, message.findViewById(R.id.ll_bottom).getVisibility());

        // a checked alarm already gone from the server: the reply is "0"
        message.findViewById(R.id.btn_del).performClick();
        Launcher.settle();
        check(list, 0);
        // Row 0 is now alarm 102. It is taken off the server after being checked, so the request
        // for it gets "0".
        alarms(server.server).remove(102);
        message.findViewById(R.id.btn_del_select).performClick();
        confirm();
        Launcher.waitFor(() -> message.getString(R.string.deleteFailed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, list.getAdapter().getCount());

        message.findViewById(R.id.btn_del_all).performClick();
        confirm();
        Launcher.waitFor(() -> list.getAdapter().getCount() == 0);
        // Delete all clears this user's list. Only 105, which is not in that list, stays on the
        // server.
        assertEquals(1, alarms(server.server).size());
        assertTrue(alarms(server.server).containsKey(105));
    }

    @Test
    public void deviceMessageFromHomeListsTheSelectedDevicesAlarms() {
        Activity home = Launcher.tab(login(), "tab_home").get();
        Launcher.settle();
        Launcher.menu(home, R.string.DeviceMessage);
        Activity screen = Launcher.next();
        assertTrue(screen instanceof DeviceMessage);
        ListView list = screen.findViewById(R.id.listView);
        // The selected device has two alarms. The Low battery alarm is not among them.
        Launcher.waitFor(() -> list.getAdapter().getCount() == 2);
        Launcher.settle();
        String shown = Launcher.texts(list);
        assertTrue(shown, shown.contains("Power cut alarm") && shown.contains("Vibration alarm"));
        assertFalse(shown, shown.contains("Low battery alarm"));

        screen.findViewById(R.id.button_refresh).performClick();
        // The tap comes before the refresh reply, as in the Message tab test.
        tap(list);
        Launcher.waitFor(() -> list.getAdapter().getCount() == 2);
        alarms(server.server).remove(103); // gone from the server: the reply is "0" and the row stays
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        confirm();
        Launcher.waitFor(() -> screen.getString(R.string.deleteFailed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, list.getAdapter().getCount());

        // The alarm area on Home opens the same screen.
        home.findViewById(R.id.linearlayout_alarm).performClick();
        assertEquals(DeviceMessage.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deviceMessageForAGivenDeviceDeletesThatDevicesAlarms() {
        login();
        // The deviceId extra picks device 13 in place of the selected device. Its one alarm is
        // 104.
        Activity screen = Robolectric.buildActivity(DeviceMessage.class,
                new Intent(RuntimeEnvironment.getApplication(), DeviceMessage.class).putExtra("deviceId", 13)).setup().get();
        ListView list = screen.findViewById(R.id.listView);
        Launcher.waitFor(() -> list.getAdapter().getCount() == 1);

        screen.findViewById(R.id.btn_del).performClick();
        Launcher.settle();
        check(list, 0);
        screen.findViewById(R.id.btn_del_select).performClick();
        confirm();
        Launcher.waitFor(() -> list.getAdapter().getCount() == 0);
        assertFalse(alarms(server.server).containsKey(104));
    }

    private Activity login() {
        // Logs in as the dealer account at this test's server address and returns the activity
        // whose tabs the tests open.
        return Launcher.login(Launcher.startApp(), server.address(), "dealer", "123456", 0, 2);
    }

    /** Presses the confirm button of the dialog the screen opened last, once what is pending has run. */
    static void confirm() {
        // Idles the main looper first, so the dialog posted by the click or long press is showing
        // before Launcher.confirm looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        Launcher.confirm();
    }

    private static void check(ListView list, int row) {
        CheckBox box = list.getChildAt(row).findViewById(R.id.cb);
        // A visible checkbox shows edit mode is on before the row is checked.
        assertEquals(View.VISIBLE, box.getVisibility());
        box.performClick();
    }

    /** Taps the list's first row at once, as a user may before a reply comes. */
    static void tap(ListView list) {
        View row = list.getChildAt(0);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Down and up events at the centre of row 0, both with time 0. For example, a 480 by
            // 96 row with top 0 is hit at (240, 48).
            list.onTouchEvent(MotionEvent.obtain(0, 0, action, row.getWidth() / 2f, row.getTop() + row.getHeight() / 2f, 0));
        }
    }

    /** Shows the last row and lets the list's own scroll listener see the scroll come to rest. */
    private static void scrollToEnd(ListView list) {
        list.setSelection(list.getAdapter().getCount() - 1);
        Launcher.settle();
        // setSelection alone reports no scroll state change. So the listener the screen set is
        // read from ListView's private field and told the scroll is idle, which is what triggers
        // the next page here.
        AbsListView.OnScrollListener listener = ReflectionHelpers.getField(list, "mOnScrollListener");
        listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** The stand-in's alarms by id (its state is package-private, so it is reached by reflection). */
    static Map<Integer, Object> alarms(TrackerServer server) {
        return ReflectionHelpers.getField(server, "alarms");
    }

    /** Adds an alarm to the stand-in's state, raised the given minutes ago. */
    static void addAlarm(TrackerServer server, int id, int deviceId, int minutesAgo, String text) {
        Object alarm;
        try {
            // Alarm is a nested class of TrackerServer that this package cannot name, so it is
            // loaded by its binary name and built with its no-argument constructor.
            alarm = ReflectionHelpers.callConstructor(Class.forName("com.fw.server.TrackerServer$Alarm"));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ReflectionHelpers.setField(alarm, "id", id);
        ReflectionHelpers.setField(alarm, "deviceId", deviceId);
        // Time in milliseconds: 101 minutes ago is the current time minus 6,060,000 ms.
        ReflectionHelpers.setField(alarm, "time", System.currentTimeMillis() - 60000L * minutesAgo);
        ReflectionHelpers.setField(alarm, "text", text);
        // Holds the server's monitor during the put, so the put is ordered with any server code
        // that locks the same object.
        synchronized (server) {
            alarms(server).put(id, alarm);
        }
    }
}
