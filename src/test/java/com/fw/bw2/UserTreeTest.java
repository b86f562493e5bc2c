/*
 * Robolectric tests of the dealer's user tree and its customer screens, run against the
 * StandInServer rule's seeded users. userList() logs in, opens UserList from the device-list tab
 * and waits for the expected number of tree rows. The tests then drive the tree with tap,
 * longPress and the popup menu, and open the next activity with open(). They check the server's
 * data through DeviceListTest.call. returnResult passes a finished form's result back to UserList,
 * which then reloads the tree. main and deviceList hold the tabs of the last login, so a test can
 * return to the device list after picking a user.
 */
package com.fw.bw2;

import static com.fw.bw2.DeviceListTest.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.fw.bw2.activity.CustomerSwitching;
import com.fw.bw2.activity.ManageCustomer;
import com.fw.bw2.activity.NewCustomer;
import com.fw.bw2.activity.UserInfo;
import com.fw.bw2.activity.UserList;
import com.fw.gps.util.PrefsStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** The dealer's user tree: UserList, NewCustomer, ManageCustomer, CustomerSwitching, and UserInfo. */
@RunWith(RobolectricTestRunner.class)
public class UserTreeTest {
    @Rule
    public StandInServer stand = new StandInServer();

    /**
     * Both fields are set by userList; deviceList lets a test pause and resume the device-list tab
     * after the current user changes.
     */
    private TabActivity main;
    private ActivityController<? extends Activity> deviceList;

    /** Builds the activity of the given class that the app last started (skipping others). */
    static <T extends Activity> T open(Class<T> type) {
        // Each pass takes one started intent off the queue, so intents for other activities are
        // dropped while the search goes on.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                // setup() runs the activity through create, start and resume, so its views and
                // first requests are ready.
                return Robolectric.buildActivity(type, i).setup().get();
            }
        }
        throw new AssertionError(type.getSimpleName() + " was not started");
    }

    /** Logs in, opens the DeviceList tab and from it UserList, and waits for its tree. */
    private UserList userList(String account, int rows) {
        LoginTest.drain();
        main = (TabActivity) Launcher.login(Launcher.startApp(), stand.address(), account, "123456", 0, 2);
        deviceList = Launcher.tab(main, "tab_list");
        Launcher.settle();
        // The left title button of the device list opens UserList.
        deviceList.get().findViewById(R.id.btn_left).performClick();
        UserList users = open(UserList.class);
        ListView lv = users.findViewById(R.id.lv);
        // The tree is loaded from the server, so the row count is the sign that it has arrived.
        Launcher.waitFor(() -> lv.getAdapter().getCount() == rows);
        return users;
    }

    static String names(ListView lv) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            // Each tree level indents the icon by 50 px, so padding / 50 gives the depth; 100 px
            // reads as "2 Night Shift|".
            out.append(row.findViewById(R.id.iv).getPaddingLeft() / 50).append(' ')
                    .append(((TextView) row.findViewById(R.id.tv_name)).getText()).append('|');
        }
        return out.toString();
    }

    static void tap(ListView lv, int i) {
        // Passing a null view is enough, since the tree's click handling uses only the position.
        lv.performItemClick(null, i, i);
    }

    static void longPress(ListView lv, int i) {
        // The long-click listener is called directly, as performItemClick has no long-press
        // variant.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, i, i);
    }

    static void menu(Activity users, int item) {
        // btn_rigth opens the popup; its listener is then called with the chosen item, as a tap on
        // the menu would.
        users.findViewById(R.id.btn_rigth).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    static void returnResult(Activity from, Activity to) {
        // The result of the finished form goes back to the request that started it, which is what
        // makes UserList reload.
        Intent request = shadowOf(to).getNextStartedActivityForResult().intent;
        shadowOf(to).receiveResult(request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /** Makes City Fleet a dealer, so that the customer menu is offered once it is the current user. */
    private void fleetIsDealer() throws Exception {
        // Besides UserType 2, this resends City Fleet's other fields with the values the later
        // assertions expect.
        call(stand, "UpdateUser", "UserID", "2", "UserName", "City Fleet", "FirstName", "Zhang Min", "CellPhone",
                "13800000002", "Address", "8 Market Street", "UserType", "2", "TimeZone", "China Standard Time");
    }

    @Test
    public void treeExpandsCollapsesAndPickedUserBecomesCurrentForTheOtherTabs() throws Exception {
        // A child under user 2 gives City Fleet a branch, so tapping that row expands the tree
        // from 3 rows to 4.
        call(stand, "SaveUsers", "ParentID", "2", "UserName", "Night Shift", "LoginName", "night", "Pass", "1",
                "UserType", "1", "FirstName", "", "CellPhone", "", "Address", "");
        UserList users = userList("dealer", 3);
        ListView lv = users.findViewById(R.id.lv);
        assertEquals("0 North Dealer|1 City Fleet|1 Taxi Group|", names(lv));

        tap(lv, 1);
        Launcher.waitFor(() -> lv.getAdapter().getCount() == 4);
        assertEquals("0 North Dealer|1 City Fleet|2 Night Shift|1 Taxi Group|", names(lv));
        // Tapping the root collapses all of its children, leaving one row; a second tap reloads
        // them.
        tap(lv, 0);
        assertEquals("0 North Dealer|", names(lv));
        tap(lv, 0);
        Launcher.waitFor(() -> lv.getAdapter().getCount() == 3);

        // A long press on row 2 makes Taxi Group, user 3, the current user in PrefsStore.
        longPress(lv, 2);
        Launcher.waitFor(() -> PrefsStore.getInstance(users).getUserId() == 3);
        assertEquals("Taxi Group", PrefsStore.getInstance(users).getUName());
        // Taxi Group is not a dealer, so the customer menu button is hidden.
        assertEquals(View.INVISIBLE, users.findViewById(R.id.btn_rigth).getVisibility());
        // The pause and resume make the device list reload for the new current user.
        deviceList.pause().resume();
        ListView devices = deviceList.get().findViewById(R.id.listView);
        Launcher.waitFor(() -> devices.getAdapter().getCount() == 1);
        assertEquals("Taxi Group", ((TextView) deviceList.get().findViewById(R.id.textView_Title)).getText().toString());
        assertEquals("Taxi 01|Stationary|", DeviceListTest.row(devices, 0));
    }

    @Test
    public void pickOfUserWithoutDevicesSaysNoDeviceAndKeepsCurrentUser() throws Exception {
        // Empty Co is added under user 1 with no devices, and it ends up as row 3 of the 4 rows.
        call(stand, "SaveUsers", "ParentID", "1", "UserName", "Empty Co", "LoginName", "empty", "Pass", "1",
                "UserType", "1", "FirstName", "", "CellPhone", "", "Address", "");
        UserList users = userList("dealer", 4);
        longPress(users.findViewById(R.id.lv), 3);
        Launcher.waitFor(() -> "No device".equals(ShadowToast.getTextOfLatestToast()));
        // The failed pick leaves PrefsStore on user 1.
        assertEquals(1, PrefsStore.getInstance(users).getUserId());
        assertEquals("North Dealer", PrefsStore.getInstance(users).getUName());
    }

    @Test
    public void dealerMenuOpensTheCustomerScreensAndIsHiddenForOtherUsers() {
        UserList users = userList("dealer", 3);
        menu(users, R.id.i_new_customer);
        assertEquals("North Dealer", ((TextView) open(NewCustomer.class).findViewById(R.id.tv_superior_user)).getText().toString());
        menu(users, R.id.i_manage_customer);
        assertEquals(1, open(ManageCustomer.class).getIntent().getIntExtra("UserID", 0));
        menu(users, R.id.i_customer_switching);
        assertEquals(1, open(CustomerSwitching.class).getIntent().getIntExtra("UserID", 0));

        // A second login as fleet shows a single row, and the menu is hidden because fleet is not
        // a dealer.
        assertEquals(View.INVISIBLE, userList("fleet", 1).findViewById(R.id.btn_rigth).getVisibility());
    }

    @Test
    public void newCustomerIsCreatedAndShownInTheTree() throws Exception {
        UserList users = userList("dealer", 3);
        menu(users, R.id.i_new_customer);
        NewCustomer form = open(NewCustomer.class);
        ((EditText) form.findViewById(R.id.et_name)).setText("Bus Line");
        ((EditText) form.findViewById(R.id.et_login_ID)).setText("busline");
        ((EditText) form.findViewById(R.id.et_password)).setText("pw1");
        ((EditText) form.findViewById(R.id.et_confirm_pwd)).setText("pw1");
        // The dealer radio button sets the new user's type.
        form.findViewById(R.id.rbtn_dealer).performClick();
        form.findViewById(R.id.btn_confirm).performClick();
        Launcher.waitFor(form::isFinishing);
        assertEquals("Customer created", ShadowToast.getTextOfLatestToast());
        // The new login ID appears among user 1's entries, so the customer was created under the
        // dealer.
        assertTrue(call(stand, "GetUserDevices", "UserID", "1").contains("\"busline\""));

        // Passing the form's result back is what makes the tree reload, adding Bus Line at depth
        // 1.
        returnResult(form, users);
        ListView lv = users.findViewById(R.id.lv);
        Launcher.waitFor(() -> lv.getAdapter().getCount() == 4);
        assertEquals("0 North Dealer|1 City Fleet|1 Taxi Group|1 Bus Line|", names(lv));
    }

    @Test
    public void newCustomerRefusesEmptyFieldsAndAnExistingLoginId() throws Exception {
        menu(userList("dealer", 3), R.id.i_new_customer);
        NewCustomer form = open(NewCustomer.class);
        // Each step clicks confirm while its field is still empty, checks the toast, then fills
        // the field; "fleet" is an existing login ID, which the final confirm refuses.
        String[][] steps = {{"et_name", "Bus Line", "Name cannot be empty"},
                {"et_login_ID", "fleet", "Login ID cannot be empty"},
                {"et_password", "pw1", "Password cannot be empty"}};
        for (String[] step : steps) {
            form.findViewById(R.id.btn_confirm).performClick();
            assertEquals(step[2], ShadowToast.getTextOfLatestToast());
            ((EditText) form.findViewById(form.getResources().getIdentifier(step[0], "id", form.getPackageName())))
                    .setText(step[1]);
        }
        ((EditText) form.findViewById(R.id.et_confirm_pwd)).setText("pw1");
        // No click so far has saved anything on the server.
        assertFalse(call(stand, "GetUserDevices", "UserID", "1").contains("Bus Line"));
        form.findViewById(R.id.btn_confirm).performClick();
        Launcher.waitFor(() -> "This login ID already exists".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(form.isFinishing());
        // The reply is fed straight to the form's callback, bypassing the server, to check the
        // toast shown for this reply body.
        form.onResponse("SaveUsers", 0, "2");
        assertEquals("Save failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void manageCustomerShowsAndSavesTheCurrentSubUser() throws Exception {
        fleetIsDealer();
        UserList users = userList("dealer", 3);
        // Row 1 is City Fleet; making it current means the manage screen opens user 2.
        longPress(users.findViewById(R.id.lv), 1);
        Launcher.waitFor(() -> PrefsStore.getInstance(users).getUserId() == 2);
        menu(users, R.id.i_manage_customer);
        ManageCustomer form = open(ManageCustomer.class);
        TextView contact = form.findViewById(R.id.textView_contact);
        Launcher.waitFor(() -> contact.getText().length() > 0);
        StringBuilder shown = new StringBuilder();
        for (int id : new int[] {R.id.textView_customername, R.id.textView_username, R.id.textView_contact,
                R.id.textView_contactphone, R.id.textView_email, R.id.textView_address, R.id.textView_type}) {
            shown.append(((TextView) form.findViewById(id)).getText()).append('|');
        }
        // The type label reads Dealer because fleetIsDealer set user 2's type first.
        assertEquals("City Fleet|fleet|Zhang Min|13800000002|fleet@example.com|8 Market Street|Dealer|", shown.toString());
        assertTrue(((TextView) form.findViewById(R.id.textView_time_zone)).getText().toString().contains("Beijing"));

        // The first save click comes before the edit fields are filled; the second one sends the
        // new values.
        form.findViewById(R.id.button_save).performClick();
        ((EditText) form.findViewById(R.id.et_contact)).setText("Wang Fang");
        ((EditText) form.findViewById(R.id.et_email)).setText("wang@example.com");
        form.findViewById(R.id.rbtn_user).performClick();
        form.findViewById(R.id.button_save).performClick();
        Launcher.waitFor(form::isFinishing);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        String saved = call(stand, "GetUserInfo", "UserID", "2");
        assertTrue(saved, saved.contains("\"Wang Fang\"") && saved.contains("\"userType\":1")
                && saved.contains("\"wang@example.com\""));
        // The result intent names the saved user, which UserList reads when the result is passed
        // back.
        assertEquals(2, shadowOf(form).getResultIntent().getIntExtra("UserID", 0));
    }

    @Test
    public void manageCustomerOpensOnAnUnknownTimeZoneAndSavesCasablanca() throws Exception {
        // The seeded time zone has no label on the screen, so the time zone text opens empty.
        call(stand, "UpdateUser", "UserID", "1", "UserName", "North Dealer", "FirstName", "Li Wei", "CellPhone",
                "13800000001", "Address", "1 Harbour Road", "UserType", "2", "TimeZone", "Sao Tome Standard Time");
        menu(userList("dealer", 3), R.id.i_manage_customer);
        ManageCustomer form = open(ManageCustomer.class);
        TextView contact = form.findViewById(R.id.textView_contact);
        Launcher.waitFor(() -> contact.getText().length() > 0);
        assertEquals("", ((TextView) form.findViewById(R.id.textView_time_zone)).getText().toString());

        form.findViewById(R.id.button_save).performClick();
        ((Spinner) form.findViewById(R.id.sp_time_zone)).setSelection(33);
        form.findViewById(R.id.button_save).performClick();
        Launcher.waitFor(form::isFinishing);
        assertTrue(call(stand, "GetUserInfo", "UserID", "1").contains("\"Morocco Standard Time\""));
    }

    @Test
    public void customerSwitchingMovesCurrentUserUnderPickedUser() throws Exception {
        // City Fleet must be a dealer so that the customer menu is offered after it becomes the
        // current user.
        fleetIsDealer();
        UserList users = userList("dealer", 3);
        ListView lv = users.findViewById(R.id.lv);
        longPress(lv, 1);
        Launcher.waitFor(() -> PrefsStore.getInstance(users).getUserId() == 2);
        menu(users, R.id.i_customer_switching);
        CustomerSwitching switching = open(CustomerSwitching.class);
        // Row 2 of the switching list is Taxi Group, and the confirm dialog accepts moving City
        // Fleet under it.
        longPress(switching.findViewById(R.id.lv), 2);
        Launcher.confirm();
        Launcher.waitFor(switching::isFinishing);
        assertEquals("Moved", ShadowToast.getTextOfLatestToast());
        // City Fleet's login ID now appears under user 3, so the move reached the server.
        assertTrue(call(stand, "GetUserDevices", "UserID", "3").contains("\"fleet\""));

        returnResult(switching, users);
        // After the reload City Fleet has left the root's children, and it shows at depth 2 only
        // once Taxi Group is expanded.
        Launcher.waitFor(() -> lv.getAdapter().getCount() == 2);
        assertEquals("0 North Dealer|1 Taxi Group|", names(lv));
        tap(lv, 1);
        Launcher.waitFor(() -> lv.getAdapter().getCount() == 3);
        assertEquals("0 North Dealer|1 Taxi Group|2 City Fleet|", names(lv));
    }

    @Test
    public void customerSwitchingRefusesTheCurrentUserAndItsSubtree() throws Exception {
        UserList users = userList("dealer", 3);
        menu(users, R.id.i_customer_switching);
        CustomerSwitching switching = open(CustomerSwitching.class);
        // Rows 0 and 1 are refused in turn, each after the toasts are cleared so that each check
        // sees its own toast.
        for (int row : new int[] {0, 1}) {
            ShadowToast.reset();
            longPress(switching.findViewById(R.id.lv), row);
            Launcher.confirm();
            assertEquals("Long-press a user to move the current user under it", ShadowToast.getTextOfLatestToast());
        }
        Launcher.settle();
        // The screen stays open, and fleet remains under user 1 on the server.
        assertFalse(switching.isFinishing());
        assertTrue(call(stand, "GetUserDevices", "UserID", "1").contains("\"fleet\""));
    }

    @Test
    public void userInfoFromHomeShowsAndSavesTheLoggedInUser() throws Exception {
        // This logs in directly and uses the Home tab, not userList, so UserInfo opens for the
        // logged-in dealer.
        main = (TabActivity) Launcher.login(Launcher.startApp(), stand.address(), "dealer", "123456", 0, 2);
        Activity home = Launcher.tab(main, "tab_home").get();
        Launcher.settle();
        Launcher.menu(home, R.string.UserInfo);
        UserInfo info = open(UserInfo.class);
        TextView phone = info.findViewById(R.id.textView_contactphone);
        Launcher.waitFor(() -> phone.getText().length() > 0);
        assertEquals("13800000001", phone.getText().toString());
        assertEquals("dealer", ((TextView) info.findViewById(R.id.textView_username)).getText().toString());
        assertEquals("North Dealer", ((TextView) info.findViewById(R.id.textView_customername)).getText().toString());

        // The first save click comes before the phone field is edited; the second one sends the
        // new value.
        info.findViewById(R.id.button_save).performClick();
        ((EditText) info.findViewById(R.id.et_contactphone)).setText(" 13900000009 ");
        info.findViewById(R.id.button_save).performClick();
        Launcher.waitFor(() -> "Saved".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("13900000009", phone.getText().toString());
        assertEquals(View.VISIBLE, phone.getVisibility());
        assertTrue(call(stand, "GetUserInfo", "UserID", "1").contains("\"phone\":\"13900000009\""));
    }
}
