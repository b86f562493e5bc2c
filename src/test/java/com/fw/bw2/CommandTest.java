/*
 * Tests SettingBW, opened as Home's Command item, along with its command records screen, against
 * the StandInServer rule. The static helpers at the end are also imported by AccountToolsTest.
 * commands selects a device and opens SettingBW, open clicks an item by its title and hands back
 * the dialog's view, and find searches that view for a widget. The outcome is then checked from
 * toasts and by calling GetDeviceSetInfo or GetCommandList on the server directly. Tests that wait
 * for the device to answer advance the main looper so SettingBW's repeated queries run.
 */
package com.fw.bw2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fw.bw2.activity.SettingBW;
import com.fw.bw2.activity.SettingRecord;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** SettingBW (Home's "Command") and its command records. */
@RunWith(RobolectricTestRunner.class)
public class CommandTest {
    /**
     * A fresh server per test, so sent commands and settings do not carry over.
     */
    @Rule
    public StandInServer server = new StandInServer();

    @Test
    public void commandDialogShowsTheDeviceSettingSendsItAndShowsTheAnswer() throws Exception {
        Activity setting = commands(login("dealer"), null);
        assertTrue(setting instanceof SettingBW);
        // The list depends on the selected device's type: this device has shock level and oil cut
        // but no long audio, and change password is always the last item.
        List<String> titles = titles(setting);
        assertTrue(titles.contains(str(R.string.shock_alarm_level)));
        assertTrue(titles.toString(), titles.contains(str(R.string.oiloff)));
        assertFalse(titles.contains(str(R.string.long_audio)));
        assertEquals(str(R.string.change_password), titles.get(titles.size() - 1));

        Spinner level = find(open(setting, R.string.shock_alarm_level), Spinner.class);
        assertEquals(2, level.getSelectedItemPosition()); // level 3, from GetDeviceSetInfo
        // Spinner position 4 is level 5, so BWZDBJ must read 5 after the answer; the reopened
        // dialog then shows position 4 from the reloaded settings.
        level.setSelection(4);
        Launcher.confirm();
        waitToast(R.string.commandsendsuccess);
        assertEquals(5, setInfo(11).getInt("BWZDBJ"));

        Launcher.settle(); // the reload of GetDeviceSetInfo after the answer
        assertEquals(4, find(open(setting, R.string.shock_alarm_level), Spinner.class).getSelectedItemPosition());
    }

    @Test
    public void aSlowDeviceIsAskedAgainEveryFiveSecondsUntilItAnswers() throws Exception {
        Activity setting = commands(login("dealer"), "Van 02");
        // Van 02's server answer only comes on the third query, so two 5 s waits are needed after
        // the first one.
        find(open(setting, R.string.monitor_call), EditText.class).setText("13912345678");
        Launcher.confirm();
        Launcher.settle(); // sent, first query: no answer yet
        // The success toast must not appear while the device has not answered.
        assertNotEquals(str(R.string.commandsendsuccess), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Launcher.settle(); // second query: no answer yet
        assertNotEquals(str(R.string.commandsendsuccess), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitToast(R.string.commandsendsuccess); // the third query gets the answer
        assertEquals("13912345678", setInfo(12).getString("BW2JTTH"));
    }

    @Test
    public void theTimeoutTaskEndsTheWaitAndReturns() throws Exception {
        Activity setting = commands(login("dealer"), "Van 02");
        find(open(setting, R.string.monitor_call), EditText.class).setText("13912345678");
        Launcher.confirm();
        Launcher.settle(); // sent, first query: no answer yet, the wait dialog is open
        TimerTask timeout = null;
        // Tries SettingBW$1, $2 and so on until one is a TimerTask, then builds it with this
        // activity as its outer instance; running out of classes throws and fails the test.
        for (int i = 1; timeout == null; i++) {
            Class<?> type = Class.forName(SettingBW.class.getName() + "$" + i);
            if (TimerTask.class.isAssignableFrom(type)) {
                timeout = (TimerTask) ReflectionHelpers.callConstructor(type, ClassParameter.from(SettingBW.class, setting));
            }
        }
        Thread timer = new Thread(timeout); // what the 30 s timer runs
        timer.setDaemon(true);
        timer.start();
        // The task must finish within 5 s and leave the timeout toast.
        timer.join(5000);
        assertFalse(timer.isAlive());
        waitToast(R.string.commandsendtimeout);
    }

    @Test
    public void refusedCommandsShowTheirMessages() throws Exception {
        Activity main = login("dealer");
        open(commands(main, "Car 03"), R.string.devicerestart);
        Launcher.confirm();
        waitToast(R.string.commandsave); // offline: saved
        // The saved command appears in the offline device's command list.
        assertEquals(1, commandList(13).getInt("resSize"));
        open(commands(main, "Bus 04"), R.string.find_car);
        Launcher.confirm();
        waitToast(R.string.command_send_failed); // arrears
        open(commands(main, "Spare 05"), R.string.find_car);
        Launcher.confirm();
        waitToast(R.string.device_offline); // never enabled
    }

    @Test
    public void invalidInputShowsItsMessageAndSendsNothing() throws Exception {
        Activity setting = commands(login("dealer"), null);
        // Ticking the box with an empty value is refused.
        View dialog = open(setting, R.string.dormancy_interval);
        find(dialog, CheckBox.class).setChecked(true);
        Launcher.confirm();
        assertEquals(str(R.string.enter_correct), ShadowToast.getTextOfLatestToast());
        // Reset so each check sees a fresh toast, not the one from the step before.
        ShadowToast.reset();
        dialog = open(setting, R.string.dormancy_interval);
        find(dialog, CheckBox.class).setChecked(true);
        // 100000 is refused as out of range.
        find(dialog, EditText.class).setText("100000");
        Launcher.confirm();
        assertEquals(str(R.string.enter_correct), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        open(setting, R.string.GPRS_command);
        Launcher.confirm();
        assertEquals(str(R.string.enter_correct), ShadowToast.getTextOfLatestToast());
        Launcher.settle();
        // Checks the server's command list state for device 11 once all three refusals have
        // settled.
        assertEquals(2002, commandList(11).getInt("state"));
    }

    @Test
    public void recordsListTheSentCommandsAndRefreshReloads() throws Exception {
        Activity setting = commands(login("dealer"), null);
        open(setting, R.string.find_car);
        Launcher.confirm();
        waitToast(R.string.commandsendsuccess);
        setting.findViewById(R.id.button_list).performClick();
        Activity records = Launcher.next();
        assertTrue(records instanceof SettingRecord);
        ListView list = records.findViewById(R.id.listView);
        Launcher.waitFor(() -> list.getAdapter().getCount() == 1);
        String row = Launcher.texts(list.getAdapter().getView(0, null, list));
        // A row shows command name, status, send time and the device's reply.
        assertTrue(row, row.contains("BWFIND\n") && row.contains(str(R.string.commandsendsuccess))
                && row.contains(str(R.string.sendtime) + ":") && row.contains("BWFIND OK"));

        // Sent straight to the server, so only refresh can bring it into the list.
        server.server.call("SendCommandByAPP", Map.of("SN", "", "DeviceID", "11", "CommandType", "BWSTATUS",
                "Paramter", "", "Model", "0"));
        records.findViewById(R.id.button_refresh).performClick();
        MessageTest.tap(list);
        Launcher.waitFor(() -> list.getAdapter().getCount() == 2);
        // The newest command comes first in the list.
        assertTrue(Launcher.texts(list.getAdapter().getView(0, null, list)).startsWith("BWSTATUS\n"));
    }

    @Test
    public void recordsLoadTheNextPageAtTheEndOfTheList() throws Exception {
        Activity setting = commands(login("dealer"), null);
        // 31 commands, one more than the 30 a page holds, so a second page exists.
        for (int i = 0; i < 31; i++) {
            server.server.call("SendCommandByAPP", Map.of("SN", "", "DeviceID", "11", "CommandType", "BWFIND",
                    "Paramter", "", "Model", "0"));
        }
        setting.findViewById(R.id.button_list).performClick();
        Activity records = Launcher.next();
        ListView list = records.findViewById(R.id.listView);
        Launcher.waitFor(() -> list.getAdapter().getCount() == 30);
        list.setSelection(29);
        Launcher.settle();
        // reportScrollStateChange is not public, so reflection fires a touch scroll and then idle,
        // the pair that makes the list load its next page.
        ReflectionHelpers.callInstanceMethod(AbsListView.class, list, "reportScrollStateChange",
                ClassParameter.from(int.class, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL));
        ReflectionHelpers.callInstanceMethod(AbsListView.class, list, "reportScrollStateChange",
                ClassParameter.from(int.class, AbsListView.OnScrollListener.SCROLL_STATE_IDLE));
        Launcher.waitFor(() -> list.getAdapter().getCount() == 31);
    }

    // ---- helpers, shared with AccountToolsTest ----

    Activity login(String account) {
        // All accounts in these tests share the password 123456 and log in with type 0.
        return Launcher.login(Launcher.startApp(), server.address(), account, "123456", 0, 2);
    }

    /** Selects the named device in the device list tab (null keeps the selection), then opens Home's "Command". */
    static Activity commands(Activity main, String device) {
        // Clicks every row whose text contains the name, matched as a substring.
        if (device != null) {
            ListView devices = Launcher.tab(main, "tab_list").get().findViewById(R.id.listView);
            Launcher.settle();
            for (int i = 0; i < devices.getAdapter().getCount(); i++) {
                View row = devices.getAdapter().getView(i, null, devices);
                if (Launcher.texts(row).contains(device)) {
                    devices.performItemClick(row, i, i);
                }
            }
        }
        Activity home = Launcher.tab(main, "tab_home").get();
        Launcher.settle();
        // Settling first lets Home's menu fill before the Command cell is looked up.
        return item(home, R.string.Command);
    }

    /** Clicks Home's menu cell with that title and returns the screen it opens, its replies come back. */
    static Activity item(Activity home, int title) {
        Launcher.menu(home, title);
        Activity next = Launcher.next();
        // Settling waits for the opened screen's first replies, so its list is filled on return.
        Launcher.settle();
        return next;
    }

    static List<String> titles(Activity setting) {
        ListView list = setting.findViewById(R.id.listView);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.textView_name))
                    .getText().toString());
        }
        return titles;
    }

    /** Clicks SettingBW's item with that title; returns the dialog's own view (null for a plain confirmation). */
    static View open(Activity setting, int title) {
        ListView list = setting.findViewById(R.id.listView);
        // indexOf gives -1 for a missing title, so the title must be in the list.
        int position = titles(setting).indexOf(str(title));
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // Returns the newest dialog, which may be one from an earlier click if this item opens
        // none.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getView();
    }

    /**
     * Depth-first in child order; returns the first match, the view itself if it matches, or null
     * if none does.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static void waitToast(int id) {
        // Waits until the latest toast text equals the resource string; an earlier toast with the
        // same text also satisfies it.
        Launcher.waitFor(() -> str(id).equals(ShadowToast.getTextOfLatestToast()));
    }

    JSONObject setInfo(int device) throws Exception {
        // Reads the device's stored settings straight from the server, as a JSON object.
        return new JSONObject(server.server.call("GetDeviceSetInfo", Map.of("DeviceID", String.valueOf(device))));
    }

    JSONObject commandList(int device) throws Exception {
        // Always the first page of 30.
        return new JSONObject(server.server.call("GetCommandList", Map.of("DeviceID", String.valueOf(device),
                "PageNo", "1", "PageCount", "30")));
    }
}
