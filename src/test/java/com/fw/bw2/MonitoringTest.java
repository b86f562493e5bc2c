/*
 * Runs the live map tab after a login against a StandInServer and checks what each map shows. That
 * means the markers and their icons, the Baidu popup or Google info window text, the camera target
 * and zoom, and which activity a popup button starts. The static helpers reach the server's device
 * map by reflection, call its GetTracking handler directly, and set the phone's GPS fix through
 * Robolectric's LocationManager shadow. Markers are read back from the Baidu MapView's child views
 * or from the GoogleMap. reset runs before and after each test, so permissions stay granted and a
 * locale change in one test does not carry into the next.
 */
package com.fw.bw2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MapViewLayoutParams;
import com.fw.gps.util.MapWrapperLayout;
import com.fw.gps.util.PrefsStore;
import com.fw.server.TrackerServer;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The live map tab (Monitoring, MonitoringG) after a login, and the helpers the map tests share. */
@RunWith(RobolectricTestRunner.class)
public class MonitoringTest {
    @Rule
    public StandInServer server = new StandInServer();

    /**
     * Captured when the test instance is built, before any test changes the default locale, so
     * reset can put it back.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    @After
    public void reset() {
        grantAll();
        Locale.setDefault(locale);
    }

    /** The permissions Main and Home ask for, granted, so no request screen comes between. */
    static void grantAll() {
        // Robolectric grants these to the application, so permission checks pass without a dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE, Manifest.permission.SEND_SMS,
                Manifest.permission.READ_SMS, Manifest.permission.VIBRATE, Manifest.permission.RECORD_AUDIO);
    }

    /** The host's last GPS fix, as Android's LocationManager holds it. */
    static void phoneAt(double lat, double lng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        // The fix uses the GPS provider, has 10 m accuracy and carries the current time, and is
        // stored as that provider's last known location.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** Changes a device on the stand-in server as the device itself would (its report or account). */
    static void setDevice(StandInServer s, int id, String field, Object value) throws Exception {
        // Throws NullPointerException if no device has that id. The field is looked up on the
        // device's own class and set even when it is private.
        Object device = devices(s).get(id);
        Field f = device.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(device, value);
    }

    /** The stand-in's devices by id. */
    static Map<?, ?> devices(StandInServer s) throws Exception {
        Field devices = TrackerServer.class.getDeclaredField("devices");
        devices.setAccessible(true);
        return (Map<?, ?>) devices.get(s.server);
    }

    /**
     * Calls the server's GetTracking handler with DeviceID, as the app does, so tests can compare
     * the popup with the positionTime in the reply.
     */
    static JSONObject tracking(StandInServer s, int id) throws Exception {
        Map<String, String> p = new HashMap<>();
        p.put("DeviceID", String.valueOf(id));
        return new JSONObject(s.server.call("GetTracking", p));
    }

    static String nextStarted() {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Strips everything up to the last dot, e.g. ".activity.DeviceTracking" gives
        // "DeviceTracking". Returns null when no activity was started.
        return started == null ? null : started.getComponent().getShortClassName().replaceAll(".*\\.", "");
    }

    private static Map<String, View> markers(MapView map) {
        Map<String, View> markers = new HashMap<>();
        // Keys each MapView child that holds a marker caption by that caption. Children without
        // one are skipped, and a repeated caption keeps the later child.
        for (int i = 0; i < map.getChildCount(); i++) {
            TextView caption = map.getChildAt(i).findViewById(R.id.textView_map_item);
            if (caption != null) {
                markers.put(caption.getText().toString(), map.getChildAt(i));
            }
        }
        return markers;
    }

    private static int icon(View marker) {
        // The resource id the marker image was created from, which tells the state-and-direction
        // icons apart.
        return shadowOf(((ImageView) marker.findViewById(R.id.imageView_map_item)).getDrawable()).getCreatedFromResId();
    }

    private static String popup(Activity a) {
        View name = a.findViewById(R.id.tv_device_name);
        // Null when no popup shows. Otherwise it holds every text under the name's parent, in the
        // form Launcher.texts gives, which the assertions compare line by line.
        return name == null ? null : Launcher.texts((View) name.getParent());
    }

    @Test
    public void baiduTabShowsEveryDeviceAndFollowsTheChosenOne() throws Exception {
        // The fix is set before login so that Follow me and Show all below can use it.
        phoneAt(22.50, 114.00);
        Activity main = Launcher.login(Launcher.startApp(), server.address(), "dealer", "123456", 0, 2);
        Activity mon = Launcher.tab(main, "tab_monitoring").get();
        MapView mapView = mon.findViewById(R.id.bmapsView);
        BaiduMap map = mapView.getMap();
        // Five marker views are expected for this account, plus the popup of the device followed
        // after login.
        Launcher.waitFor(() -> markers(mapView).size() == 5 && popup(mon) != null);

        Map<String, View> markers = markers(mapView);
        assertEquals(R.drawable.driving_90, icon(markers.get("Truck 01")));
        assertEquals(R.drawable.online_180, icon(markers.get("Van 02")));
        assertEquals(R.drawable.offline_270, icon(markers.get("Car 03")));
        // The device selected at login (the first) is followed, with its popup.
        assertEquals("Truck 01\nGPS\nMovement \n" + tracking(server, 11).getString("positionTime")
                + "\nSpeed:46.5Km/h  Course:East\nTracking\nHistory\nCommand\n", popup(mon));
        // The camera centres exactly on Truck 01's longitude.
        assertEquals(114.0579, map.getMapStatus().target.longitude, 0);
        // The countdown reads 10 to 15 s, depending on how much time the load took.
        assertTrue(((TextView) mon.findViewById(R.id.textView_timeout)).getText().toString().matches("Refresh in 1[0-5] s"));

        // Next steps through the list (from the first), a marker tap picks a device.
        mon.findViewById(R.id.btn_car).performClick();
        mon.findViewById(R.id.btn_car).performClick();
        assertTrue(popup(mon), popup(mon).startsWith("Van 02\nGPS Stationary \n"));
        assertTrue(popup(mon).contains("Course:South\nParking time:35min\n"));
        // The chosen device is stored as the selected one, and the camera moves to Van 02's
        // latitude at zoom 16.
        assertEquals(12, PrefsStore.getInstance(mon).getSelectedDevice());
        assertEquals(22.5520, map.getMapStatus().target.latitude, 0);
        assertEquals(16f, map.getMapStatus().zoom, 0);
        // A tap on a marker's image picks that device.
        markers.get("Car 03").findViewById(R.id.imageView_map_item).performClick();
        assertTrue(popup(mon), popup(mon).startsWith("Car 03\nLBS Offline \n"));
        // A parking time over an hour is shown in hours and minutes, here 2h0min.
        assertTrue(popup(mon).contains("Parking time:2h0min\n"));

        // The popup's buttons.
        mon.findViewById(R.id.btn_tracking).performClick();
        assertEquals("DeviceTracking", nextStarted());
        mon.findViewById(R.id.btn_history).performClick();
        assertEquals("DeviceHistory", nextStarted());
        mon.findViewById(R.id.btn_command).performClick();
        assertEquals("SettingBW", nextStarted());

        // Satellite and zoom.
        mon.findViewById(R.id.checkBox_maptype).performClick();
        assertEquals(BaiduMap.MAP_TYPE_SATELLITE, map.getMapType());
        // One zoom-in step raises the zoom from 16 to 17.
        mon.findViewById(R.id.button_zoomin).performClick();
        assertEquals(17f, map.getMapStatus().zoom, 0);

        // Follow me: the phone's fix, no popup, no address.
        mon.findViewById(R.id.cb_person).performClick();
        // The camera moves to the fix set by phoneAt.
        assertEquals(22.50, map.getMapStatus().target.latitude, 0);
        assertNull(popup(mon));
        assertEquals(View.GONE, mon.findViewById(R.id.linearLayout_address).getVisibility());

        // Show all: every device and the phone in view.
        mon.findViewById(R.id.btn_dp).performClick();
        MapStatus all = map.getMapStatus();
        // The phone's point and two devices' points must each lie inside the bounds. The 1e-6
        // margin allows for rounding at the edges.
        for (double[] p : new double[][] {{22.50, 114.00}, {22.5600, 114.0300}, {22.5520, 114.0710}}) {
            assertTrue(all.bound.southwest.latitude <= p[0] + 1e-6 && p[0] <= all.bound.northeast.latitude + 1e-6);
            assertTrue(all.bound.southwest.longitude <= p[1] + 1e-6 && p[1] <= all.bound.northeast.longitude + 1e-6);
        }

        // Refresh: a moved device's marker moves.
        setDevice(server, 11, "lat", 22.6000);
        mon.findViewById(R.id.button_refresh).performClick();
        Launcher.waitFor(() -> ((MapViewLayoutParams) markers(mapView).get("Truck 01").getLayoutParams())
                .position.latitude == 22.6000);
    }

    @Test
    public void deviceChosenInTheListIsFollowedWhenTheTabOpens() throws Exception {
        Activity main = Launcher.login(Launcher.startApp(), server.address(), "dealer", "123456", 0, 2);
        ActivityController<? extends Activity> monitoring = Launcher.tab(main, "tab_monitoring");
        Activity mon = monitoring.get();
        Launcher.waitFor(() -> popup(mon) != null);
        // Show all closes the popup, so any popup that appears after resume comes from the choice
        // in the list.
        mon.findViewById(R.id.btn_dp).performClick();
        assertNull(popup(mon));
        monitoring.pause();

        Activity list = Launcher.tab(main, "tab_list").get();
        ListView rows = list.findViewById(R.id.listView);
        Launcher.waitFor(() -> Launcher.find(rows, "Car 03") != null);
        View row = Launcher.find(rows, "Car 03");
        // Choosing Car 03 in the List tab while Monitoring is paused must make it the followed
        // device on resume, centred on its latitude 22.5380.
        rows.performItemClick(row, rows.getPositionForView(row), 0);
        Launcher.settle();
        monitoring.resume();
        Launcher.waitFor(() -> popup(mon) != null);
        assertTrue(popup(mon), popup(mon).startsWith("Car 03\n"));
        assertEquals(22.5380, ((MapView) mon.findViewById(R.id.bmapsView)).getMap().getMapStatus().target.latitude, 0);
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void chineseLocaleAsksTheServerForTheAddressAndLabelsBeidou() throws Exception {
        // Both the JVM default and the resource qualifier are Chinese. reset restores the default
        // afterwards.
        Locale.setDefault(Locale.CHINA);
        // With isGps set to 4, Truck 01's popup shows the Beidou label on its second line.
        setDevice(server, 11, "isGps", 4);
        Activity main = Launcher.login(Launcher.startApp(), server.address(), "dealer", "123456", 0, 2);
        Activity mon = Launcher.tab(main, "tab_monitoring").get();
        TextView address = mon.findViewById(R.id.textView_address);
        // In this locale the address text comes from the server, so the test waits for the reply
        // to replace it.
        Launcher.waitFor(() -> address.getText().toString().startsWith("Truck 01:22"));
        assertEquals("Truck 01:22.5431N, 114.0579E (0 m from Depot)", address.getText().toString());
        assertTrue(popup(mon), popup(mon).startsWith("Truck 01\n北斗\n"));
    }

    @Test
    public void baiduTabDropsDevicesNoLongerListedAndLetsOtherKeysPass() throws Exception {
        Activity main = Launcher.login(Launcher.startApp(), server.address(), "dealer", "123456", 0, 2);
        ActivityController<? extends Activity> monitoring = Launcher.tab(main, "tab_monitoring");
        Activity mon = monitoring.get();
        MapView mapView = mon.findViewById(R.id.bmapsView);
        Launcher.waitFor(() -> markers(mapView).size() == 5);
        // Van 02 leaves the account: its marker goes, and Car 03's (now one place up) opens Car 03.
        devices(server).remove(12);
        mon.findViewById(R.id.button_refresh).performClick();
        Launcher.waitFor(() -> markers(mapView).size() == 4);
        markers(mapView).get("Car 03").findViewById(R.id.imageView_map_item).performClick();
        assertTrue(popup(mon), popup(mon).startsWith("Car 03\n"));
        // A switch to another user (as UserList makes it) shows that user's devices alone.
        PrefsStore.getInstance(mon).setUserId(3);
        monitoring.pause().resume();
        // User 3 has Taxi 01 alone, so the caption set must equal exactly that.
        Launcher.waitFor(() -> markers(mapView).keySet().equals(Collections.singleton("Taxi 01")));
        assertFalse(mon.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
    }

    @Test
    public void googleTabDropsDevicesNoLongerListedAndShowsAllWithNone() throws Exception {
        Activity main = Launcher.login(Launcher.startApp(), server.address(), "taxi", "123456", 0, 1);
        FragmentActivity mon = (FragmentActivity) Launcher.tab(main, "tab_monitoring").get();
        GoogleMap map = ((SupportMapFragment) mon.getSupportFragmentManager().findFragmentById(R.id.map)).getGoogleMap();
        // The taxi account shows a single marker, for device 31.
        Launcher.waitFor(() -> map.getMarkers().size() == 1);
        assertTrue(map.isMyLocationEnabled());
        devices(server).remove(31);
        mon.findViewById(R.id.button_refresh).performClick();
        Launcher.waitFor(() -> map.getMarkers().isEmpty());
        // no marker and no fix: show-all leaves the camera as it is
        mon.findViewById(R.id.btn_dp).performClick();
        // A volume key is not consumed by the screen.
        assertFalse(mon.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
    }

    @Test
    public void googleTabShowsEveryDeviceAndItsInfoWindowButtons() throws Exception {
        Activity main = Launcher.login(Launcher.startApp(), server.address(), "dealer", "123456", 0, 1);
        FragmentActivity mon = (FragmentActivity) Launcher.tab(main, "tab_monitoring").get();
        GoogleMap map = ((SupportMapFragment) mon.getSupportFragmentManager().findFragmentById(R.id.map)).getGoogleMap();
        Launcher.waitFor(() -> map.getMarkers().size() == 5 && map.getInfoWindowView() != null);
        // The info window for Truck 01, followed after login, carries the same lines as the Baidu
        // popup, except that the source and the state share one line.
        assertEquals("Truck 01\nGPS Movement \n" + tracking(server, 11).getString("positionTime")
                + "\nSpeed:46.5Km/h  Course:East\nTracking\nHistory\nCommand\n", Launcher.texts(map.getInfoWindowView()));

        Marker car = null;
        for (Marker m : map.getMarkers()) {
            // Marker titles start with the device name followed by ##.
            if (m.getTitle().startsWith("Car 03##")) {
                car = m;
            }
        }
        map.performMarkerClick(car);
        Launcher.settle();
        assertTrue(Launcher.texts(map.getInfoWindowView()).contains("Car 03\nLBS Offline \n"));
        assertTrue(Launcher.texts(map.getInfoWindowView()).contains("Parking time:2h0min\n"));
        assertEquals(13, PrefsStore.getInstance(mon).getSelectedDevice());
        assertEquals(22.5380, map.getCameraPosition().target.latitude, 0);

        // A tap on the window's Tracking button, through the map's wrapper layout.
        View window = map.getInfoWindowView();
        View button = window.findViewById(R.id.btn_tracking);
        int[] at = new int[2];
        // Sums the left and top of each view from the button up to the window, giving the button's
        // offset inside the window.
        for (View v = button; v != window; v = (View) v.getParent()) {
            at[0] += v.getLeft();
            at[1] += v.getTop();
        }
        android.graphics.Point marker = map.getProjection().toScreenLocation(car.getPosition());
        // The window is taken as centred over the marker's screen point, with its bottom 29 dp
        // above it. For example, with density 2, the marker at (400, 600), a 300 by 200 window and
        // an 80 by 40 button at (20, 150): x = 400 − 150 + 20 + 40 = 310, and y = 600 − 200 − 58 +
        // 150 + 20 = 512.
        float x = marker.x - window.getWidth() / 2f + at[0] + button.getWidth() / 2f;
        float y = marker.y - window.getHeight() - mon.getResources().getDisplayMetrics().density * 29 + at[1]
                + button.getHeight() / 2f;
        MapWrapperLayout wrapper = mon.findViewById(R.id.rl_map);
        long now = SystemClock.uptimeMillis();
        // The touch goes through MapWrapperLayout, since only that layout can route it to a button
        // inside the info window.
        wrapper.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        wrapper.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idling 200 ms lets anything the wrapper posted after the up event run before the started
        // activity is read.
        shadowOf(mon.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("DeviceTrackingG", nextStarted());

        mon.findViewById(R.id.checkBox_maptype).performClick();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        mon.findViewById(R.id.btn_dp).performClick();
        // Show all closes the info window.
        assertNull(map.getInfoWindowMarker());
    }
}
