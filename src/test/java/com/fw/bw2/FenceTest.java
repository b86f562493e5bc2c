package com.fw.bw2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MapViewLayoutParams;
import com.fw.bw2.activity.DeviceZone;
import com.fw.bw2.activity.DeviceZonePoint;
import com.fw.gps.model.RingView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FenceTest {

    @Rule
    public StandInServer stand = new StandInServer();

    /** Device 11's fences as the stand-in holds them. */
    private JSONArray fences() throws Exception {
        Map<String, String> p = new HashMap<>();
        p.put("DeviceID", "11");
        // Asks the service as the app would, without going through any screen.
        JSONObject reply = new JSONObject(stand.server.call("GetGeofence", p));
        // A non-zero state gives an empty array, so a failed query reads as no fences instead of
        // throwing.
        return reply.getInt("state") == 0 ? reply.getJSONArray("arr") : new JSONArray();
    }

    /** Home → Electronic: the fence list, with its reply in. */
    private Activity fenceList() {
        // Map type 2 selects Baidu, so the edit screen holds a MapView.
        Activity zone = HistoryTest.openMenu(HistoryTest.home(stand, 2), R.string.Electronic);
        assertTrue(zone instanceof DeviceZone);
        ListView list = (ListView) zone.findViewById(R.id.listView);
        // The fences arrive asynchronously; the wait ends as soon as the first row is in.
        Launcher.waitFor(() -> list.getAdapter().getCount() > 0);
        // populateItems lays out the row views, which performItemClick and Launcher.texts need.
        shadowOf(list).populateItems();
        return zone;
    }

    /** The fence screen for the list's first row (Depot), as the row tap opens it. */
    private Activity depot() {
        shadowOf((ListView) fenceList().findViewById(R.id.listView)).performItemClick(0);
        // Launcher.next returns the edit screen the row tap started.
        return Launcher.next();
    }

    private static void typeName(Activity point, String name) {
        ((EditText) point.findViewById(R.id.editText_name)).setText(name);
    }

    @Test
    public void listShowsTheFencesAndOpensThemAndReloadsAfterASave() throws Exception {
        Activity zone = fenceList();
        ListView list = (ListView) zone.findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());
        // The list shows the stored radius with its decimal, unlike the edit screen's whole-metre
        // "Radius 300 m".
        assertTrue(Launcher.texts(list).contains("Depot\nRadius 300.0 m"));

        shadowOf(list).performItemClick(0);
        Intent edit = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DeviceZonePoint.class.getName(), edit.getComponent().getClassName());
        // "New" false plus the fence's fields means edit mode; every value goes as a string, the
        // radius still with its ".0".
        assertFalse(edit.getBooleanExtra("New", true));
        assertEquals("201", edit.getStringExtra("id"));
        assertEquals("Depot", edit.getStringExtra("name"));
        assertEquals("22.5431", edit.getStringExtra("lat"));
        assertEquals("114.0579", edit.getStringExtra("lng"));
        assertEquals("300.0", edit.getStringExtra("radius"));

        zone.findViewById(R.id.button_add).performClick();
        Intent add = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DeviceZonePoint.class.getName(), add.getComponent().getClassName());
        // Add sends no extras, or an empty bundle, and the screen then opens in add mode, as the
        // title check in aNewFenceIsAddedAtTheMapCentre shows.
        assertTrue(add.getExtras() == null || add.getExtras().isEmpty());

        // a fence saved meanwhile shows once the fence screen returns 1
        Map<String, String> p = new HashMap<>();
        p.put("DeviceID", "11");
        p.put("GeofenceID", "0");
        p.put("GeofenceName", "Gate");
        p.put("Lat", "22.54");
        p.put("Lng", "114.05");
        p.put("Radius", "200.0");
        stand.server.call("SaveGeofence", p);
        // Code 1 is what a successful save returns, and it is the code the list reloads on.
        shadowOf(zone).receiveResult(add, 1, null);
        Launcher.waitFor(() -> list.getAdapter().getCount() == 2);
    }

    @Test
    public void editingAFenceShowsItToScaleAndSavesItInPlace() throws Exception {
        // The permission and a last-known GPS fix let the screen show the phone's position with no
        // real location provider.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location phone = new Location(LocationManager.GPS_PROVIDER);
        phone.setLatitude(22.5500);
        phone.setLongitude(114.0600);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, phone);
        Activity point = depot();
        MapView mapView = (MapView) point.findViewById(R.id.bmapsView);
        BaiduMap map = mapView.getMap();
        // Both the device marker view and the phone's location arrive asynchronously; settling
        // afterwards lets the map finish moving.
        Launcher.waitFor(() -> mapView.getChildCount() > 0 && map.getMyLocationData() != null);
        Launcher.settle();

        assertEquals(point.getString(R.string.editelEctronic), ((TextView) point.findViewById(R.id.textView_Title)).getText().toString());
        assertEquals("Depot", ((EditText) point.findViewById(R.id.editText_name)).getText().toString());
        // The map centres on the fence, not on the phone at 22.55, 114.06.
        assertEquals(22.5431, map.getMapStatus().target.latitude, 1e-9);
        assertEquals(114.0579, map.getMapStatus().target.longitude, 1e-9);
        assertEquals("Radius 300 m", ((TextView) point.findViewById(R.id.textView_radius)).getText().toString());
        // the ring's radius in pixels is 300 m at the map's scale (Web Mercator, 256 px tiles)
        double metresPerPixel = Math.cos(Math.toRadians(22.5431)) * 2 * Math.PI * 6378137
                / (256 * Math.pow(2, map.getMapStatus().zoom));
        RingView ring = findRing(point);
        // For example at zoom 16: 40075017 m × cos 22.5431° ≈ 37012885 m, over 256 × 65536 =
        // 16777216 px, is about 2.206 m per pixel, so the 300 m ring's radius is about 136 px,
        // with 2% allowed.
        assertEquals(300 / metresPerPixel, ring.radius, 300 / metresPerPixel * 0.02);
        double before = ring.radius;
        point.findViewById(R.id.button_zoomin).performClick();
        // One zoom step halves the metres per pixel, so the ring's pixel radius must double; the
        // wait covers the asynchronous redraw.
        Launcher.waitFor(() -> Math.abs(ring.radius - 2 * before) < before * 0.02);
        // the device where GetTracking puts it, the phone where the location client does
        MapViewLayoutParams car = (MapViewLayoutParams) mapView.getChildAt(0).getLayoutParams();
        // Child 0 of the map view is the device marker view, which in this seed sits exactly on
        // Depot's centre.
        assertEquals(22.5431, car.position.latitude, 1e-9);
        assertEquals(114.0579, car.position.longitude, 1e-9);
        assertEquals(22.55, map.getMyLocationData().latitude, 1e-9);

        // Each press of increase adds 100 m, so 300 becomes 400.
        point.findViewById(R.id.button_increase).performClick();
        assertEquals("Radius 400 m", ((TextView) point.findViewById(R.id.textView_radius)).getText().toString());
        typeName(point, "Depot North");
        // The screen finishes only after the service has answered the save.
        point.findViewById(R.id.button_save).performClick();
        Launcher.waitFor(point::isFinishing);

        assertEquals(1, shadowOf(point).getResultCode());
        JSONArray fences = fences();
        assertEquals(1, fences.length());
        // Still one fence with id 201, so an edit updates in place; the centre stays within 1e-5°
        // of where it was.
        assertEquals(201, fences.getJSONObject(0).getInt("id"));
        assertEquals("Depot North", fences.getJSONObject(0).getString("name"));
        assertEquals("400.0", fences.getJSONObject(0).getString("radius"));
        assertEquals(22.5431, fences.getJSONObject(0).getDouble("lat"), 1e-5);
        assertEquals(114.0579, fences.getJSONObject(0).getDouble("lng"), 1e-5);
    }

    /**
     * Searches only the direct children of the map's container, where the ring sits as a view over
     * the map.
     */
    private static RingView findRing(Activity point) {
        android.view.ViewGroup box = (android.view.ViewGroup) point.findViewById(R.id.relativeLayout_map);
        for (int i = 0; i < box.getChildCount(); i++) {
            if (box.getChildAt(i) instanceof RingView) {
                return (RingView) box.getChildAt(i);
            }
        }
        // A missing ring fails the test instead of returning null.
        throw new AssertionError("no ring");
    }

    @Test
    public void aNewFenceIsAddedAtTheMapCentre() throws Exception {
        Activity zone = fenceList();
        zone.findViewById(R.id.button_add).performClick();
        Activity point = Launcher.next();
        Launcher.settle();
        assertEquals(point.getString(R.string.addElectronic), ((TextView) point.findViewById(R.id.textView_Title)).getText().toString());

        typeName(point, "Gate");
        point.findViewById(R.id.button_save).performClick();
        Launcher.waitFor(point::isFinishing);

        assertEquals(1, shadowOf(point).getResultCode());
        JSONArray fences = fences();
        // The new fence is appended after Depot.
        assertEquals(2, fences.length());
        JSONObject gate = fences.getJSONObject(1);
        assertEquals("Gate", gate.getString("name"));
        // A new fence starts at a radius of 100 m, stored as "100.0".
        assertEquals("100.0", gate.getString("radius"));
        BaiduMap map = ((MapView) point.findViewById(R.id.bmapsView)).getMap();
        // The expected centre is read from the map after the save, so the check does not depend on
        // where the screen first centred it.
        assertEquals(map.getMapStatus().target.latitude, gate.getDouble("lat"), 1e-5);
        assertEquals(map.getMapStatus().target.longitude, gate.getDouble("lng"), 1e-5);
    }

    @Test
    public void anEmptyNameSendsNothingAndARefusedSaveSaysSo() throws Exception {
        Activity point = depot();
        Launcher.settle();
        // Two spaces count as empty, so the name is trimmed before the check.
        typeName(point, "  ");
        point.findViewById(R.id.button_save).performClick();
        Launcher.settle();
        assertEquals(point.getString(R.string.name_empty), ShadowToast.getTextOfLatestToast());
        // Nothing reached the service: Depot keeps its name and the screen stays open.
        assertEquals("Depot", fences().getJSONObject(0).getString("name"));
        assertFalse(point.isFinishing());

        // a fence the service no longer has: it answers "0"
        Intent gone = new Intent(RuntimeEnvironment.getApplication(), DeviceZonePoint.class)
                .putExtra("New", false).putExtra("id", "999").putExtra("name", "Old")
                .putExtra("lat", "22.5").putExtra("lng", "114.0").putExtra("radius", "500.0");
        Activity refused = Robolectric.buildActivity(DeviceZonePoint.class, gone).setup().get();
        Launcher.settle();
        refused.findViewById(R.id.button_save).performClick();
        // The failure toast follows the asynchronous reply, hence the wait.
        Launcher.waitFor(() -> refused.getString(R.string.savefailed).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(refused.isFinishing());
        // A refused save leaves the service with just Depot.
        assertEquals(1, fences().length());

        // a reply that is no number (an error text) is a failed save too
        ShadowToast.reset();
        ((DeviceZonePoint) refused).onResponse("SaveGeofence", 0, "Server error");
        // The reset cleared the earlier identical toast, so this passes only if the direct
        // onResponse call with a non-numeric reply shows it again.
        assertEquals(refused.getString(R.string.savefailed), ShadowToast.getTextOfLatestToast());
        assertFalse(refused.isFinishing());
    }
}
