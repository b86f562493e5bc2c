package com.fw.bw2;

import static com.fw.bw2.Launcher.menu;
import static com.fw.bw2.Launcher.tab;
import static com.fw.bw2.MonitoringTest.nextStarted;
import static com.fw.bw2.MonitoringTest.phoneAt;
import static com.fw.bw2.MonitoringTest.setDevice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.baidu.lbsapi.panoramaview.PanoramaView;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MapViewLayoutParams;
import com.baidu.mapapi.map.Polyline;
import com.fw.bw2.activity.DeviceTracking;
import com.fw.bw2.activity.DeviceTrackingG;
import com.fw.bw2.activity.PanoView;
import com.fw.gps.util.PrefsStore;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The tracking screens (DeviceTracking, DeviceTrackingG), their CR command and the panorama. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    @Rule
    public StandInServer server = new StandInServer();

    /**
     * Running the same method before and after each test keeps the granted permissions and
     * PanoramaView's no-panorama places from leaking from one test into another.
     */
    @Before
    @After
    public void reset() {
        MonitoringTest.grantAll();
        PanoramaView.clearNoPanorama();
    }

    /** Logs in and opens Home's Tracking cell. */
    private Activity tracking(String account, int mapType) throws Exception {
        // The last argument picks the map: in these tests 2 leads to DeviceTracking, on the Baidu
        // map, and 1 to DeviceTrackingG, on the Google map.
        Activity main = Launcher.login(Launcher.startApp(), server.address(), account, "123456", 0, mapType);
        menu(tab(main, "tab_home").get(), R.string.Tracking);
        return Launcher.next();
    }

    /**
     * The car marker is the first ImageView child of the MapView; null means the position has not
     * been drawn yet.
     */
    private static View car(MapView map) {
        for (int i = 0; i < map.getChildCount(); i++) {
            if (map.getChildAt(i) instanceof ImageView) {
                return map.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * The check includes the edges, and it assumes the bounds do not cross the antimeridian.
     */
    private static boolean inView(MapStatus s, double lat, double lng) {
        return s.bound.southwest.latitude <= lat && lat <= s.bound.northeast.latitude
                && s.bound.southwest.longitude <= lng && lng <= s.bound.northeast.longitude;
    }

    /** The commands the stand-in holds for a device, newest first. */
    private JSONArray commands(int device) {
        // The request asks for page 1 with up to 30 entries, enough for the few commands these
        // tests send.
        Map<String, String> p = new HashMap<>();
        p.put("DeviceID", String.valueOf(device));
        p.put("PageNo", "1");
        p.put("PageCount", "30");
        try {
            JSONObject reply = new JSONObject(server.server.call("GetCommandList", p));
            // A non-zero state is treated as no commands, so waitFor keeps polling and does not
            // fail on an error reply.
            return reply.getInt("state") == 0 ? reply.getJSONArray("commandArr") : new JSONArray();
        } catch (Exception e) {
            // The checked exceptions are wrapped so that this helper can run inside waitFor's
            // lambdas.
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void baiduTrackingShowsTheDeviceThePhoneAndTheLineBetween() throws Exception {
        phoneAt(39.9100, 116.4000);
        Activity tr = tracking("taxi", 2);
        assertTrue(tr instanceof DeviceTracking);
        MapView mapView = tr.findViewById(R.id.bmapsView);
        BaiduMap map = mapView.getMap();
        // Both the car view and the overlay are drawn after the server replies, so the test waits
        // for both before reading either.
        Launcher.waitFor(() -> car(mapView) != null && !map.getOverlays().isEmpty());

        MapViewLayoutParams at = (MapViewLayoutParams) car(mapView).getLayoutParams();
        assertEquals(39.9042, at.position.latitude, 0);
        assertEquals(116.4074, at.position.longitude, 0);
        assertEquals(R.drawable.online_135, shadowOf(((ImageView) car(mapView)).getDrawable()).getCreatedFromResId());
        assertEquals("Taxi 01 GPS Stationary \n" + MonitoringTest.tracking(server, 31).getString("positionTime")
                + "\nSpeed:0.0Km/h  Course:Southeast\nParking time:15min\n",
                Launcher.texts((View) tr.findViewById(R.id.textcache).getParent()));
        // The first overlay is the line: point 0 is the device and point 1 is the phone set by
        // phoneAt.
        Polyline line = (Polyline) map.getOverlays().get(0);
        assertEquals(39.9042, line.getPoints().get(0).latitude, 0);
        assertEquals(39.9100, line.getPoints().get(1).latitude, 0);
        // From (39.9042, 116.4074) to (39.9100, 116.4000), about 645 m north–south and 632 m
        // east–west gives roughly 903 m.
        assertEquals("Distance between you and the device 903m",
                ((TextView) tr.findViewById(R.id.textView_distance)).getText().toString());

        // Follow modes: the car at first, then the phone, then both.
        assertEquals(39.9042, map.getMapStatus().target.latitude, 0);
        // Ticking the person box moves the camera to the phone; settle lets the camera update run
        // before the target is read.
        tr.findViewById(R.id.cb_person).performClick();
        Launcher.settle();
        assertEquals(39.9100, map.getMapStatus().target.latitude, 0);
        tr.findViewById(R.id.btn_dp).performClick();
        Launcher.settle();
        // The btn_dp mode fits both points, so both must lie inside the visible bounds, not at the
        // centre.
        assertTrue(inView(map.getMapStatus(), 39.9042, 116.4074) && inView(map.getMapStatus(), 39.9100, 116.4000));
        tr.findViewById(R.id.cb_car).performClick();
        Launcher.settle();
        // Only the longitude is checked, since with the car box ticked the camera follows the car
        // again.
        assertEquals(116.4074, map.getMapStatus().target.longitude, 0);

        // A refresh brings the device's new position; the line follows it.
        setDevice(server, 31, "lat", 39.9200);
        tr.findViewById(R.id.button_refresh).performClick();
        // An exact comparison works because 39.92 is passed through unchanged from setDevice to
        // the marker.
        Launcher.waitFor(() -> ((MapViewLayoutParams) car(mapView).getLayoutParams()).position.latitude == 39.92);
        assertEquals(39.92, ((Polyline) map.getOverlays().get(0)).getPoints().get(0).latitude, 0);

        // Navigation goes to the Baidu map app once it is installed.
        PackageInfo baiduMap = new PackageInfo();
        baiduMap.packageName = "com.baidu.BaiduMap";
        // With the Baidu map package installed in the shadow package manager, navigation launches
        // that app and not some other route.
        shadowOf(tr.getPackageManager()).installPackage(baiduMap);
        tr.findViewById(R.id.btn_nav).performClick();
        assertEquals("com.baidu.BaiduMap", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getPackage());
    }

    @Test
    public void googlePersonBoxTappedBeforeTheMapIsReadyFollowsThePhone() throws Exception {
        Activity main = Launcher.login(Launcher.startApp(), server.address(), "taxi", "123456", 0, 1);
        menu(tab(main, "tab_home").get(), R.string.Tracking);
        // Only create() is called, so the Google map has not been delivered yet when the box is
        // tapped.
        Activity tr = Robolectric.buildActivity(DeviceTrackingG.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).create().get();
        tr.findViewById(R.id.cb_person).performClick();
        assertTrue(((CheckBox) tr.findViewById(R.id.cb_person)).isChecked());
    }

    @Test
    public void googleTrackingShowsTheDeviceThePhoneAndTheLineBetween() throws Exception {
        phoneAt(39.9100, 116.4000);
        FragmentActivity tr = (FragmentActivity) tracking("taxi", 1);
        assertTrue(tr instanceof DeviceTrackingG);
        GoogleMap map = ((SupportMapFragment) tr.getSupportFragmentManager().findFragmentById(R.id.map)).getGoogleMap();
        Launcher.waitFor(() -> map.getMarkers().size() == 1 && !map.getPolylines().isEmpty());
        Marker car = map.getMarkers().get(0);
        assertEquals(39.9042, car.getPosition().latitude, 0);
        // The car marker's info window is expected to be open, and its view holds the same text as
        // on the Baidu screen.
        assertEquals(car, map.getInfoWindowMarker());
        assertEquals("Taxi 01 GPS Stationary \n" + MonitoringTest.tracking(server, 31).getString("positionTime")
                + "\nSpeed:0.0Km/h  Course:Southeast\nParking time:15min\n", Launcher.texts(map.getInfoWindowView()));
        assertEquals(39.9100, map.getPolylines().get(0).getPoints().get(1).latitude, 0);
        assertEquals("Distance between you and the device 903m",
                ((TextView) tr.findViewById(R.id.textView_distance)).getText().toString());
        assertEquals(39.9042, map.getCameraPosition().target.latitude, 0);
        tr.findViewById(R.id.cb_person).performClick();
        Launcher.settle();
        assertEquals(39.9100, map.getCameraPosition().target.latitude, 0);

        tr.findViewById(R.id.btn_panoview).performClick();
        // The helper reports the simple name of the next activity that was started.
        assertEquals("PanoView", nextStarted());
    }

    @Test
    public void crButtonSendsTheCommandWithTheModelAndShowsTheRefusals() throws Exception {
        Activity tr = tracking("taxi", 2);
        View cr = tr.findViewById(R.id.btn_track);
        assertEquals(View.VISIBLE, cr.getVisibility());
        cr.performClick();
        // One stored command for device 31 shows that the click reached the server.
        Launcher.waitFor(() -> commands(31).length() == 1);
        Launcher.settle();
        // A successful send raises no toast, which settle gives time to appear if one would.
        assertNull(ShadowToast.getTextOfLatestToast());

        // Status 0 leads to the offline toast and status 4 to the send-failed toast; removing the
        // device leads to the not-exist toast.
        setDevice(server, 31, "status", 0);
        cr.performClick();
        Launcher.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(tr.getString(R.string.device_offline), ShadowToast.getTextOfLatestToast());
        setDevice(server, 31, "status", 4);
        cr.performClick();
        Launcher.waitFor(() -> tr.getString(R.string.command_send_failed).equals(ShadowToast.getTextOfLatestToast()));
        MonitoringTest.devices(server).remove(31);
        cr.performClick();
        Launcher.waitFor(() -> tr.getString(R.string.device_notexist).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void crIsOnlyForModel183AndAnOfflineDeviceKeepsTheCommand() throws Exception {
        // The dealer's default device hides the CR button; selecting device 13 in PrefsStore
        // before the next open shows it.
        assertEquals(View.GONE, tracking("dealer", 2).findViewById(R.id.btn_track).getVisibility());
        PrefsStore.getInstance(RuntimeEnvironment.getApplication()).setSelectedDevice(13);
        Activity tr = tracking("dealer", 2);
        tr.findViewById(R.id.btn_track).performClick();
        Launcher.waitFor(() -> commands(13).length() == 1);
        Launcher.settle();
        // Commands are listed newest first, so entry 0 is the one just sent.
        assertEquals("CR", commands(13).getJSONObject(0).getString("commandName"));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void panoramaShowsTheDevicesPlaceAndSaysWhenThereIsNone() throws Exception {
        Activity tr = tracking("taxi", 2);
        tr.findViewById(R.id.btn_panoview).performClick();
        Activity pano = Launcher.next();
        assertTrue(pano instanceof PanoView);
        PanoramaView view = pano.findViewById(R.id.panorama);
        MapView small = pano.findViewById(R.id.bmapsView);
        // The small map's car marker marks when the panorama screen has its position.
        Launcher.waitFor(() -> car(small) != null);
        Launcher.settle();
        assertEquals(39.9042, view.getPanoramaLatitude(), 0);
        assertEquals(116.4074, view.getPanoramaLongitude(), 0);
        // The heading of 135 matches the online_135 car icon shown on the small map.
        assertEquals(135f, view.getPanoramaHeading(), 0);
        assertEquals(39.9042, small.getMap().getMapStatus().target.latitude, 0);
        assertEquals(18f, small.getMap().getMapStatus().zoom, 0);
        assertEquals(R.drawable.online_135, shadowOf(((ImageView) car(small)).getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, pano.findViewById(R.id.tv_no_panorama).getVisibility());

        // Once this place is marked as having no panorama, the next PanoView opened there shows
        // tv_no_panorama; reset() clears the mark after the test.
        PanoramaView.noPanoramaAt(39.9042, 116.4074);
        tr.findViewById(R.id.btn_panoview).performClick();
        Activity none = Launcher.next();
        Launcher.waitFor(() -> none.findViewById(R.id.tv_no_panorama).getVisibility() == View.VISIBLE);
        assertEquals(none.getString(R.string.no_panorama),
                ((TextView) none.findViewById(R.id.tv_no_panorama)).getText().toString());
    }
}
