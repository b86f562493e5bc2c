/*
 * Tests the history query screen and the track screens it opens: DeviceHistoryView for the Baidu
 * map and DeviceHistoryViewG for the Google one. home() logs in with the chosen map type and opens
 * the Home tab, and openMenu() presses a Home cell; FenceTest uses both. pickLastHour() and ok()
 * drive the real date and time pickers, and queryLastHour() runs the query and returns the track
 * screen its reply starts. One test skips the query and puts a track straight into
 * PrefsStore.sharedText before building the track screens.
 */
package com.fw.bw2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.Polyline;
import com.fw.bw2.activity.DeviceHistory;
import com.fw.bw2.activity.DeviceHistoryView;
import com.fw.bw2.activity.DeviceHistoryViewG;
import com.fw.gps.util.PrefsStore;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    @Rule
    public StandInServer stand = new StandInServer();

    /** Logs in as the dealer with the given map type (1 Google, 2 Baidu) and opens the Home tab. */
    static Activity home(StandInServer stand, int mapType) {
        // The last argument selects the map type, which decides which track screen a query opens.
        Activity main = Launcher.login(Launcher.startApp(), stand.address(), "dealer", "123456", 0, mapType);
        Activity home = Launcher.tab(main, "tab_home").get();
        Launcher.settle();
        // Forgets screens started during login and tab setup, so the next one taken is the one the
        // menu opens.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return home;
    }

    /** Presses the Home menu cell with the given title and returns the screen it opens. */
    static Activity openMenu(Activity home, int title) {
        Launcher.menu(home, title);
        // Launcher.next returns the screen from the next recorded start.
        return Launcher.next();
    }

    /** Presses a picker's OK; the dialog answers from the main looper. */
    static void ok(android.app.Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the dialog's queued answer, so the field holds the pick before the test goes
        // on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks a custom range from an hour ago (where the seeded track lies) to now, with the pickers. */
    private static void pickLastHour(Activity history) {
        history.findViewById(R.id.radioButton_customer).performClick();
        // One Calendar feeds both pickers, so an hour ago that falls before midnight sets
        // yesterday's date together with the matching time.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.MINUTE, -60);
        history.findViewById(R.id.mychildhistory_editText_startdate).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
        ok(date);
        history.findViewById(R.id.mychildhistory_editText_starttime).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE));
        ok(time);
    }

    /** Home → History → the last hour → Query: the screen the reply opens. */
    private Activity queryLastHour(int mapType) {
        Activity history = openMenu(home(stand, mapType), R.string.History);
        assertTrue(history instanceof DeviceHistory);
        pickLastHour(history);
        history.findViewById(R.id.mychildhistory_button).performClick();
        // The reply arrives asynchronously; the wait ends once it has started the track screen.
        Launcher.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return Launcher.next();
    }

    private static List<Marker> markers(BaiduMap map) {
        List<Marker> list = new ArrayList<>();
        // Keeps only the markers from all overlays, leaving out the polyline.
        for (Overlay o : map.getOverlays()) {
            if (o instanceof Marker) {
                list.add((Marker) o);
            }
        }
        return list;
    }

    private static String popup(Activity view) {
        // The textcache view holds the details of the point being shown.
        return ((TextView) view.findViewById(R.id.textcache)).getText().toString();
    }

    @Test
    public void queryOfTheLastHourOpensTheTrackOnTheBaiduMap() {
        Activity view = queryLastHour(2);

        assertTrue(view instanceof DeviceHistoryView);
        BaiduMap map = ((MapView) view.findViewById(R.id.bmapsView)).getMap();
        // Six points give seek positions 0 to 5.
        assertEquals(5, ((SeekBar) view.findViewById(R.id.seekBar_play)).getMax());
        // A single polyline joins all the points.
        assertEquals(1, map.getOverlays().stream().filter(o -> o instanceof Polyline).count());
        // the first point is a stop: a stop marker there, one more stop, and the end marker
        assertEquals(3, markers(map).size());
    }

    @Test
    public void trackViewPlaysSeeksAndShowsEachPoint() {
        Activity view = queryLastHour(2);
        BaiduMap map = ((MapView) view.findViewById(R.id.bmapsView)).getMap();
        SeekBar seek = (SeekBar) view.findViewById(R.id.seekBar_play);

        seek.setProgress(1);
        // Point 1's speed of 42 shows with one decimal and "Km/h".
        assertTrue(popup(view), popup(view).contains("Speed:42.0Km/h"));
        assertTrue(popup(view), popup(view).contains("Course:"));
        // the stop marker at index 4 (8 minutes) seeks there
        Marker stop = markers(map).stream().filter(m -> "4".equals(m.getTitle())).findFirst().get();
        map.performMarkerClick(stop);
        // Clicking the marker moves the seek bar to that index.
        assertEquals(4, seek.getProgress());
        assertTrue(popup(view), popup(view).contains("Parking time:8min"));

        ((SeekBar) view.findViewById(R.id.seekBar_Speed)).setProgress(100);
        CheckBox play = (CheckBox) view.findViewById(R.id.checkBox_play);
        // Playback is started from the last point.
        seek.setProgress(5);
        play.setChecked(true);
        // playing from the end starts again at the first point, with the seek bar locked
        assertEquals(0, seek.getProgress());
        assertFalse(seek.isEnabled());
        play.setChecked(false);
        Launcher.settle();
        // Stopping leaves playback at point 0 and frees the seek bar again.
        assertEquals(0, seek.getProgress());
        assertTrue(seek.isEnabled());
        play.setChecked(true);
        // Playback runs to the last point and then clears the play box itself.
        Launcher.waitFor(() -> !play.isChecked());
        assertEquals(5, seek.getProgress());

        ((CheckBox) view.findViewById(R.id.checkBox_maptype)).setChecked(true);
        // The map-type box switches the Baidu map to satellite.
        assertEquals(BaiduMap.MAP_TYPE_SATELLITE, map.getMapType());
    }

    @Test
    public void googleTrackViewShowsThePointsInfoWindow() {
        Activity view = queryLastHour(1);

        assertTrue(view instanceof DeviceHistoryViewG);
        // Settling lets the fragment's map come up and the track draw before the map is read.
        Launcher.settle();
        GoogleMap map = ((SupportMapFragment) ((DeviceHistoryViewG) view).getSupportFragmentManager()
                .findFragmentById(R.id.map)).getGoogleMap();
        // The Google map also draws one polyline.
        assertEquals(1, map.getPolylines().size());
        ((SeekBar) view.findViewById(R.id.seekBar_play)).setProgress(4);
        // On Google the point's details appear in the textcache view of the map's info window.
        assertTrue(((TextView) map.getInfoWindowView().findViewById(R.id.textcache)).getText().toString()
                .contains("Parking time:8min"));
    }

    /** 101 points keep the seek bar's default max of 100, so no progress change shows the first point. */
    @Test
    public void aTrackOf101PointsShowsItsFirstPointAtOnceOnBothMaps() {
        // Point i is named "t" + i at latitude 22 + i / 1000, so point 0 lies at 22.000 and point
        // 100 at 22.100, each with speed 40 and no stop.
        StringBuilder track = new StringBuilder("{\"state\":0,\"devices\":[");
        for (int i = 0; i <= 100; i++) {
            track.append(i == 0 ? "{" : ",{").append("\"pt\":\"t").append(i).append("\",\"lat\":\"").append(22 + i / 1000.0)
                    .append("\",\"lng\":\"114\",\"c\":\"90\",\"s\":\"40\",\"stop\":0,\"g\":1,\"stm\":\"0\"}");
        }
        track.append("]}");
        // The track screen takes its track from sharedText, so setting it lets the test build the
        // screen with no query.
        PrefsStore.getInstance(RuntimeEnvironment.getApplication()).sharedText = track.toString();
        Activity view = Robolectric.buildActivity(DeviceHistoryView.class).setup().get();
        // The map centres on point 0, exactly 22, and the popup shows its name on a line of its
        // own.
        assertEquals(22, ((MapView) view.findViewById(R.id.bmapsView)).getMap().getMapStatus().target.latitude, 0);
        assertTrue(popup(view), popup(view).contains("\nt0\n"));

        // Set again before the Google screen, so it gets the same full track.
        PrefsStore.getInstance(RuntimeEnvironment.getApplication()).sharedText = track.toString();
        DeviceHistoryViewG g = Robolectric.buildActivity(DeviceHistoryViewG.class).setup().get();
        Launcher.settle();
        GoogleMap map = ((SupportMapFragment) g.getSupportFragmentManager().findFragmentById(R.id.map)).getGoogleMap();
        assertEquals(22, map.getCameraPosition().target.latitude, 0);
        // The Google camera also starts on point 0, at zoom 15.
        assertEquals(15f, map.getCameraPosition().zoom, 0);
    }

    @Test
    public void startAfterEndWarnsAndAnEmptyRangeSaysNoResult() {
        Activity history = openMenu(home(stand, 2), R.string.History);
        history.findViewById(R.id.radioButton_customer).performClick();
        // Only the end date moves to three days back, which leaves the start after the end.
        history.findViewById(R.id.mychildhistory_editText_enddate).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar before = Calendar.getInstance();
        before.add(Calendar.DAY_OF_YEAR, -3);
        date.updateDate(before.get(Calendar.YEAR), before.get(Calendar.MONTH), before.get(Calendar.DAY_OF_MONTH));
        ok(date);
        history.findViewById(R.id.mychildhistory_button).performClick();
        Launcher.settle();
        // The warning comes as an alert dialog.
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(history.getString(R.string.waring_start_time_is_after_end),
                shadowOf(warning).getMessage().toString());

        // three days ago, from 00:00 to the time of day now, holds no track
        history.findViewById(R.id.mychildhistory_editText_startdate).performClick();
        date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The start moves to the same day, so the range is in order but holds no track.
        date.updateDate(before.get(Calendar.YEAR), before.get(Calendar.MONTH), before.get(Calendar.DAY_OF_MONTH));
        ok(date);
        history.findViewById(R.id.mychildhistory_button).performClick();
        Launcher.waitFor(() -> history.getString(R.string.no_result).equals(ShadowToast.getTextOfLatestToast()));
        // An empty reply starts no track screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
