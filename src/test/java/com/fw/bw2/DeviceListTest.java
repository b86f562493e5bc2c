package com.fw.bw2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.TabActivity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.fw.bw2.activity.DeviceList;
import com.fw.bw2.activity.DeviceTransfer;
import com.fw.bw2.activity.SearchDevice;
import com.fw.gps.util.PrefsStore;

import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** DeviceList tab, SearchDevice and DeviceTransfer, after a dealer login. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {
    /**
     * stand.address() is what login points the app at, and stand.server is what call() talks to
     * directly.
     */
    @Rule
    public StandInServer stand = new StandInServer();

    /**
     * Set by deviceList(); the tests read its TabHost to see which tab a pick switched Main to.
     */
    private TabActivity main;

    /** Logs in as the dealer and opens the DeviceList tab as Main's TabHost would. */
    private DeviceList deviceList() {
        // Cast to TabActivity because the tab checks need getTabHost().
        main = (TabActivity) Launcher.login(Launcher.startApp(), stand.address(), "dealer", "123456", 0, 2);
        DeviceList list = (DeviceList) Launcher.tab(main, "tab_list").get();
        ListView lv = list.findViewById(R.id.listView);
        // Rows arrive from an asynchronous reply, so the helper waits until all five seeded
        // devices are in the adapter before any test reads them.
        Launcher.waitFor(() -> lv.getAdapter().getCount() == 5);
        return list;
    }

    static String row(ListView lv, int i) {
        // Launcher.texts ends each text with a newline, so a row with a name and two labels reads
        // as "Truck 01|Movement|Alarm|", trailing bar included.
        return Launcher.texts(lv.getAdapter().getView(i, null, lv)).replace('\n', '|');
    }

    static void tap(ListView lv, int i) {
        // Passes the row position as both position and id, then settles so the toasts, preference
        // writes and tab changes the click causes have happened.
        lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
        Launcher.settle();
    }

    /** Calls the stand-in directly, to set up or read its state. */
    static String call(StandInServer stand, String method, String... kv) throws Exception {
        Map<String, String> p = new HashMap<>();
        // kv alternates keys and values; an odd count throws at kv[i + 1], and a repeated key
        // keeps its last value.
        for (int i = 0; i < kv.length; i += 2) {
            p.put(kv[i], kv[i + 1]);
        }
        // Returns the raw reply string, which the tests search with contains.
        return stand.server.call(method, p);
    }

    @Test
    public void listShowsStatusesMarksAndCountsFiltersAndTapSwitchesToMonitoring() throws Exception {
        DeviceList list = deviceList();
        ListView lv = list.findViewById(R.id.listView);

        // Ids 11 to 15 follow these rows in order, as the transfer test's "11,14" for rows 0 and 3
        // shows.
        assertEquals("Truck 01|Movement|Alarm|", row(lv, 0));
        assertEquals("Van 02|Stationary|Expiring|", row(lv, 1));
        assertEquals("Car 03|Offline (>1d)|", row(lv, 2));
        assertEquals("Bus 04|Arrears (3d)|", row(lv, 3));
        assertEquals("Spare 05|Not enabled|", row(lv, 4));
        String counts = Launcher.texts(list.findViewById(R.id.rg));
        // Only the first two are online; the offline, arrears and not-enabled devices all count as
        // offline.
        assertEquals("All(5)\nOnline(2)\nOffline(3)\n", counts);

        list.findViewById(R.id.rbtn_online).performClick();
        assertEquals(2, lv.getAdapter().getCount());
        list.findViewById(R.id.rbtn_offline).performClick();
        // Under the offline filter the rows are Car 03, Bus 04 and Spare 05, so position 2 is the
        // not-enabled device.
        assertEquals(3, lv.getAdapter().getCount());
        assertTrue(row(lv, 2).startsWith("Spare 05"));

        // A not-enabled device is remembered, only toasts, and leaves Main on its tab.
        tap(lv, 2);
        assertEquals("Not enabled", ShadowToast.getTextOfLatestToast());
        // Device 15 is Spare 05: it is stored as selected even though the tap only toasts.
        assertEquals(15, PrefsStore.getInstance(list).getSelectedDevice());
        // Tab 0 stays current, unlike the enabled pick below, which moves Main to tab 2.
        assertEquals(0, main.getTabHost().getCurrentTab());

        list.findViewById(R.id.rbtn_all).performClick();
        // Back on the unfiltered list, position 1 is Van 02, id 12.
        tap(lv, 1);
        assertEquals(12, PrefsStore.getInstance(list).getSelectedDevice());
        assertEquals("Van 02", PrefsStore.getInstance(list).getSelectedDeviceName());
        assertEquals(2, main.getTabHost().getCurrentTab());

        // Refresh reloads the list from the service.
        call(stand, "ChangeDevicesUser", "LoginName", "dealer", "Password", "123456", "DeviceIDs", "15", "NewUserID", "2");
        list.findViewById(R.id.btn_refresh).performClick();
        // Moving device 15 to user 2 leaves the dealer four devices; the wait covers the
        // asynchronous reload.
        Launcher.waitFor(() -> lv.getAdapter().getCount() == 4);
        // Spare 05 counted as offline, so only the offline count drops: 5/2/3 becomes 4/2/2.
        assertEquals("All(4)\nOnline(2)\nOffline(2)\n", Launcher.texts(list.findViewById(R.id.rg)));
    }

    @Test
    public void searchFindsByPartOfNameAndPickSwitchesMainToMonitoring() {
        DeviceList list = deviceList();
        // The right title button starts SearchDevice for a result; the shadow records the intent
        // rather than launching it.
        list.findViewById(R.id.button_right).performClick();
        IntentForResult opened = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(SearchDevice.class.getName(), opened.intent.getComponent().getClassName());

        // Main stops listening while the search screen covers it.
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Pausing Main before the search screen exists keeps the real order, so the resume below
        // is what lets Main act on the pick.
        instrumentation.callActivityOnPause(main);
        Activity search = Robolectric.buildActivity(SearchDevice.class, opened.intent).setup().get();
        ListView found = search.findViewById(R.id.listView);
        search.findViewById(R.id.button_search).performClick();
        // An empty search box finds no rows and says so with a toast.
        assertEquals(0, found.getAdapter().getCount());
        assertEquals("No result", ShadowToast.getTextOfLatestToast());

        ((EditText) search.findViewById(R.id.editText_search)).setText("VAN");
        // "VAN" finds "Van 02", so the match ignores case and needs only part of the name.
        search.findViewById(R.id.button_search).performClick();
        assertEquals(1, found.getAdapter().getCount());
        assertEquals("Van 02|", row(found, 0));
        tap(found, 0);
        // An enabled pick finishes the search screen and stores id 12 at once, before Main has
        // heard of it.
        assertTrue(search.isFinishing());
        assertEquals(12, PrefsStore.getInstance(list).getSelectedDevice());

        // Hands the search screen's result code and intent back to the list; the resume and settle
        // then let Main switch tabs.
        shadowOf(list).receiveResult(opened.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        instrumentation.callActivityOnResume(main);
        Launcher.settle();
        assertEquals(2, main.getTabHost().getCurrentTab());
    }

    @Test
    public void refreshOfAnAccountLeftWithoutDevicesSaysNoDevice() throws Exception {
        DeviceList list = deviceList();
        // Moving all five ids to user 2 leaves the dealer with no devices at all.
        call(stand, "ChangeDevicesUser", "LoginName", "dealer", "Password", "123456", "DeviceIDs", "11,12,13,14,15", "NewUserID", "2");
        list.findViewById(R.id.btn_refresh).performClick();
        // The toast follows an asynchronous reply, so the test waits for it instead of checking
        // once.
        Launcher.waitFor(() -> "No device".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void searchPickOfNotEnabledDeviceOnlyToastsAndStays() {
        DeviceList list = deviceList();
        list.findViewById(R.id.button_right).performClick();
        // Built straight from the recorded intent; no pause of Main is needed because no result is
        // delivered here.
        Activity search = Robolectric.buildActivity(SearchDevice.class,
                shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
        ((EditText) search.findViewById(R.id.editText_search)).setText("spare");
        // Lower-case "spare" still finds Spare 05, the only row.
        search.findViewById(R.id.button_search).performClick();
        tap(search.findViewById(R.id.listView), 0);
        assertEquals("Not enabled", ShadowToast.getTextOfLatestToast());
        // Unlike an enabled pick, the screen stays open, yet id 15 is still stored as selected.
        assertFalse(search.isFinishing());
        assertEquals(15, PrefsStore.getInstance(list).getSelectedDevice());
    }

    @Test
    public void transferMovesCheckedDevicesToPickedUserAndListReloads() throws Exception {
        DeviceList list = deviceList();
        ListView lv = list.findViewById(R.id.listView);
        // The first press enters select mode, where each row shows its check box; the second
        // press, with boxes checked, starts the transfer.
        list.findViewById(R.id.btn_transfer).performClick();
        // Checking rows 0 and 3 selects ids 11 and 14, which go out as one comma-separated extra
        // in row order.
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.cb).performClick();
        lv.getAdapter().getView(3, null, lv).findViewById(R.id.cb).performClick();
        list.findViewById(R.id.btn_transfer).performClick();
        IntentForResult opened = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(DeviceTransfer.class.getName(), opened.intent.getComponent().getClassName());
        assertEquals("11,14", opened.intent.getStringExtra("DeviceIDs"));

        Activity transfer = Robolectric.buildActivity(DeviceTransfer.class, opened.intent).setup().get();
        ListView users = transfer.findViewById(R.id.lv);
        // The user list loads from the service; three users are seeded.
        Launcher.waitFor(() -> users.getAdapter().getCount() == 3);
        assertEquals("City Fleet|", row(users, 1));
        // A long press, not a tap, picks the user; row 1 is the one whose id, 2, the checks below
        // expect.
        users.getOnItemLongClickListener().onItemLongClick(users, null, 1, 1);
        // The move is sent only after this confirmation, and the screen finishes only once the
        // service replies.
        Launcher.confirm();
        Launcher.waitFor(transfer::isFinishing);
        assertEquals("Moved", ShadowToast.getTextOfLatestToast());
        // Both moved devices now list under id 2, and Truck 01 is gone from id 1.
        assertTrue(call(stand, "GetDeviceList", "ID", "2").contains("\"Truck 01\""));
        assertTrue(call(stand, "GetDeviceList", "ID", "2").contains("\"Bus 04\""));
        assertFalse(call(stand, "GetDeviceList", "ID", "1").contains("\"Truck 01\""));

        // The picked user becomes the current one, and the list reloads with its devices.
        shadowOf(list).receiveResult(opened.intent, shadowOf(transfer).getResultCode(), shadowOf(transfer).getResultIntent());
        // Once the result reaches the list, user 2 becomes current and its three devices load: the
        // two moved ones plus its own Fleet 01.
        Launcher.waitFor(() -> lv.getAdapter().getCount() == 3);
        assertEquals(2, PrefsStore.getInstance(list).getUserId());
        assertEquals("Truck 01|Movement|Alarm|", row(lv, 0));
        assertEquals("Fleet 01|Movement|", row(lv, 2));
        // The button reads "Select" again, so select mode has ended after the transfer.
        assertEquals("Select", ((android.widget.Button) list.findViewById(R.id.btn_transfer)).getText().toString());
    }

    @Test
    public void transferButtonWithNothingCheckedLeavesSelectMode() {
        DeviceList list = deviceList();
        ListView lv = list.findViewById(R.id.listView);
        list.findViewById(R.id.btn_transfer).performClick();
        // Select mode shows each row's check box; a second press with nothing checked hides them
        // again.
        assertEquals(View.VISIBLE, lv.getAdapter().getView(0, null, lv).findViewById(R.id.cb).getVisibility());
        list.findViewById(R.id.btn_transfer).performClick();
        assertEquals(View.GONE, lv.getAdapter().getView(0, null, lv).findViewById(R.id.cb).getVisibility());
        // Drains every recorded start and checks that none is the transfer screen, so an empty
        // selection never opens it.
        for (Intent i; (i = shadowOf(list).getNextStartedActivity()) != null; ) {
            assertFalse(String.valueOf(i.getComponent()).contains("DeviceTransfer"));
        }
    }
}
