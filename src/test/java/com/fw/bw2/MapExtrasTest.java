/*
 * Opens Home's Navigation and offline-map screens for the taxi account on Baidu and exercises
 * them. Each category button must start NavigationView with a place-search URL built from the
 * phone's position, set through MonitoringTest.phoneAt. The offline map must list cities and
 * download, pause, resume, update and remove one. MKOfflineMap's static resetLocal and
 * setUpdateAvailable set its local state, so reset clears it, along with the permissions and the
 * default locale, around every test. Progress moves with main-looper time: each 500 ms step adds
 * 25 points in the checks below.
 */
package com.fw.bw2;

import static com.fw.bw2.Launcher.menu;
import static com.fw.bw2.Launcher.tab;
import static com.fw.bw2.MonitoringTest.phoneAt;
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
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.fw.bw2.activity.NavigationView;
import com.fw.bw2.activity.OfflineMap;

import java.time.Duration;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** Home's Navigation (place search) and offline map screens, Baidu map type. */
@RunWith(RobolectricTestRunner.class)
public class MapExtrasTest {
    @Rule
    public StandInServer server = new StandInServer();

    /**
     * Captured when the test instance is built, before the Chinese-locale test changes it, so
     * reset can restore it.
     */
    private final Locale locale = Locale.getDefault();

    /**
     * Runs both before and after, so state left by a failed test cannot reach the next one.
     */
    @Before
    @After
    public void reset() {
        MonitoringTest.grantAll();
        MKOfflineMap.resetLocal();
        Locale.setDefault(locale);
    }

    private Activity open(int title) throws Exception {
        // Taxi account, user-name tab, Baidu map type.
        Activity main = Launcher.login(Launcher.startApp(), server.address(), "taxi", "123456", 0, 2);
        menu(tab(main, "tab_home").get(), title);
        // next() builds the screen the menu click started, and settle lets its opening requests
        // come back.
        Activity screen = Launcher.next();
        Launcher.settle();
        return screen;
    }

    @Test
    public void eachCategorySearchesAroundThePhoneAndBackWalksThePages() throws Exception {
        // The position is set before opening, so Navigation already has a fix when the buttons are
        // pressed.
        phoneAt(22.55, 114.06);
        Activity nav = open(R.string.Navigation);
        int[][] buttons = {{R.id.button_hospital, R.string.Hospital}, {R.id.button_parkinglot, R.string.Parkinglot},
                {R.id.button_stations, R.string.Stations}, {R.id.button_bank, R.string.Bank},
                {R.id.button_food, R.string.Food}, {R.id.button_hotel, R.string.Hotel},
                {R.id.button_supermarket, R.string.Supermarket}, {R.id.button_resort, R.string.Resort},
                {R.id.button_bus, R.string.Bus}};
        // Holds the last Intent, for Bus, to open the result page after the loop.
        Intent search = null;
        for (int[] b : buttons) {
            nav.findViewById(b[0]).performClick();
            search = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            String category = nav.getString(b[1]);
            assertEquals(NavigationView.class.getName(), search.getComponent().getClassName());
            assertEquals(category, search.getStringExtra("search"));
            // The query is the localized label and location is latitude then longitude as set; for
            // example, Hospital at 22.55,114.06 gives query=Hospital&location=22.55,114.06 with
            // bd09ll, radius 1500 and html output.
            assertEquals("http://api.map.baidu.com/place/search?query=" + category
                    + "&location=22.55,114.06&coord_type=bd09ll&radius=1500&output=html", search.getStringExtra("url"));
        }

        // Builds the result page from the Bus search Intent.
        Activity page = Robolectric.buildActivity(NavigationView.class, search).setup().get();
        WebView web = page.findViewById(R.id.webView);
        ShadowWebView shadow = shadowOf(web);
        assertEquals(nav.getString(R.string.Bus), ((TextView) page.findViewById(R.id.textView_Title)).getText().toString());
        // The page loads the url extra as soon as it opens.
        assertEquals(search.getStringExtra("url"), shadow.getLastLoadedUrl());
        // Robolectric's WebView keeps no history of its own: the test records each page load.
        shadow.pushEntryToHistory(search.getStringExtra("url"));
        // A link opens in the same view; the back button returns to the search page, and then
        // the Back key leaves.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "http://api.map.baidu.com/place/detail?uid=1"));
        // Records the detail page the client just loaded, since the shadow keeps no history of its
        // own.
        shadow.pushEntryToHistory(shadow.getLastLoadedUrl());
        assertEquals("http://api.map.baidu.com/place/detail?uid=1", shadow.getLastLoadedUrl());
        page.findViewById(R.id.button_back).performClick();
        // The on-screen back button calls goBack once and leaves the page open.
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(page.isFinishing());
        back(page);
        assertTrue(page.isFinishing());
    }

    private static void back(Activity page) {
        // Both halves are sent because Activity's default back handling acts on the key-up that
        // follows a tracked key-down.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void categoryBeforeThePhonesFirstFixOpensNothing() throws Exception {
        // phoneAt is not called here, so Navigation has no fix.
        Activity nav = open(R.string.Navigation);
        nav.findViewById(R.id.button_food).performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    private static View row(Activity off, int index) {
        ListView list = off.findViewById(R.id.localmaplist);
        // A new row view is built each call, so it reflects the adapter's current state rather
        // than an older child.
        return list.getAdapter().getView(index, null, list);
    }

    private static String texts(View row) {
        // Joins a row's labels with spaces so a whole row compares as one line.
        return Launcher.texts(row).replace('\n', ' ').trim();
    }

    private static void step(Activity off) {
        // Moves the main looper's clock 500 ms, running whatever progress updates fall due in that
        // time.
        shadowOf(off.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void offlineMapDownloadsPausesResumesUpdatesAndRemovesACity() throws Exception {
        // Sets the default Locale as well as the resource qualifier; reset restores it.
        Locale.setDefault(Locale.CHINA);
        Activity off = open(R.string.offlinemap);
        assertTrue(off instanceof OfflineMap);
        ListView cities = off.findViewById(R.id.allcitylist);
        // Lays out the list's children so getChildAt returns rows.
        shadowOf(cities).populateItems();
        // Five cities, with name and package size, the first and the last checked.
        assertEquals(5, cities.getAdapter().getCount());
        assertEquals("北京市\n46.0M\n", Launcher.texts(cities.getChildAt(0)));
        assertEquals("成都市\n878K\n", Launcher.texts(cities.getChildAt(4)));

        shadowOf(cities).performItemClick(0);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定要下载北京市的离线地图吗", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the confirmation posted, which starts the download.
        shadowOf(off.getMainLooper()).idle();
        // Switches to the downloaded list, which swaps the two layouts.
        off.findViewById(R.id.rbtn_down).performClick();
        assertEquals(View.VISIBLE, off.findViewById(R.id.localmap_layout).getVisibility());
        assertEquals(View.GONE, off.findViewById(R.id.citylist_layout).getVisibility());
        step(off);
        // One step: 25%, and the button offers pause.
        assertEquals("北京市 最新 25% 暂停 Remove", texts(row(off, 0)));

        row(off, 0).findViewById(R.id.start).performClick();
        step(off);
        // Paused, another step leaves 25% and the button offers start.
        assertEquals("北京市 最新 25% 开始 Remove", texts(row(off, 0)));
        row(off, 0).findViewById(R.id.start).performClick();
        for (int i = 0; i < 3; i++) {
            step(off);
        }
        // Resumed, three more steps add 75 points to reach 100%, and the button turns into a
        // disabled update.
        assertEquals("北京市 最新 100% 更新 Remove", texts(row(off, 0)));
        assertFalse(row(off, 0).findViewById(R.id.start).isEnabled());

        // A newer package: reopened, the row offers the update, which downloads the city again.
        MKOfflineMap.setUpdateAvailable(1);
        // Reopened from the same Intent so the new screen reads the update flag set just before.
        off.finish();
        Activity again = Robolectric.buildActivity(OfflineMap.class, off.getIntent()).setup().get();
        assertEquals("北京市 可更新 100% 更新 Remove", texts(row(again, 0)));
        Button update = row(again, 0).findViewById(R.id.start);
        assertTrue(update.isEnabled());
        update.performClick();
        step(again);
        // Pressing update downloads the city again from 25%.
        assertEquals("北京市 最新 25% 暂停 Remove", texts(row(again, 0)));

        row(again, 0).findViewById(R.id.remove).performClick();
        // Removing the only city leaves the downloaded list empty.
        assertEquals(0, ((ListView) again.findViewById(R.id.localmaplist)).getAdapter().getCount());
    }
}
