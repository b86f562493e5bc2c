/*
 * Shows a recorded device track on a Baidu map and replays it point by point. onCreate wires the
 * controls, then loadDevices parses the JSON text left in PrefsStore.sharedText into the devices
 * list. From that list it draws the polyline and markers, adds up the mileage and shows the first
 * point. The progress of playSeekBar is the index into devices: its listener calls showPoint,
 * which re-centres the map, moves the course icon and rewrites the popup text. During playback a
 * background thread sends timed messages to playHandler, which advances the seek bar one step per
 * message; marker taps set the same progress directly.
 */
package com.fw.bw2.activity;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MapViewLayoutParams;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.fw.bw2.R;
import com.fw.gps.model.DeviceInfo;
import com.fw.gps.util.CourseHelper;
import com.fw.gps.util.DistanceCalculator;
import com.fw.gps.util.PrefsStore;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceHistoryView extends Activity {

    private MapView mapView = null;
    private BaiduMap baiduMap;
    /**
     * Parsed track points in recorded order; every index used by the seek bar, marker titles and
     * showPoint refers to this list.
     */
    private List<DeviceInfo> devices;
    /**
     * Kept so a redraw can remove the previous polyline before adding a new one.
     */
    Overlay trackOverlay;
    /**
     * Kept so the start and end markers can be removed before they are added again.
     */
    Marker startMarker, endMarker;
    private CheckBox playCheckBox;
    private SeekBar playSeekBar;
    private SeekBar speedSeekBar;
    private View popView;
    private ImageView pointIcon;
    private TextView popText;
    private ImageButton backButton;

    /**
     * When true, the next showPoint call zooms to level 16 on its point and then clears the flag,
     * so later points keep the user's zoom.
     */
    boolean initialCenter = false;

    private Thread playThread = null;

    /**
     * Handler built during construction on the UI thread, so the seek bar changes it makes run
     * there. Each message moves the progress forward by one. At the last point it unchecks the
     * play box instead, and that box's listener stops the thread.
     */
    private Handler playHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                if (playCheckBox.isChecked()) {
                    if (playSeekBar.getProgress() < playSeekBar.getMax()) {
                        playSeekBar.setProgress(playSeekBar.getProgress() + 1);
                    } else {
                        playCheckBox.setChecked(false);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Must come before setContentView, otherwise requesting a window feature fails.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        devices = new LinkedList<DeviceInfo>();
        setContentView(R.layout.devicehistoryview);

        //返回按钮
        backButton = (ImageButton) findViewById(R.id.mylocation_button_back);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mapView = (MapView) findViewById(R.id.bmapsView);
        baiduMap = mapView.getMap();
        mapView.showScaleControl(true);
        mapView.showZoomControls(false);

        MapStatus.Builder builder = new MapStatus.Builder();
        // Fixed starting view at country-level zoom 5, used until the first track point re-centres
        // the map.
        builder.target(new LatLng(35.915, 112.4035)).zoom(5);
        baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder
                .build()));

        // Marker titles hold point indices as strings, so a tap moves the seek bar to that point
        // and its listener shows it. Returning false leaves the map's default marker handling in
        // place.
        baiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {

            @Override
            public boolean onMarkerClick(Marker marker) {
                playSeekBar.setProgress(Integer.parseInt(marker.getTitle()));
                return false;
            }
        });

        playCheckBox = (CheckBox) findViewById(R.id.checkBox_play);
        playCheckBox
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        // Starting playback at the end rewinds to the first point. Manual dragging
                        // is disabled while the thread drives the bar.
                        if (playCheckBox.isChecked()) {
                            if (playSeekBar.getProgress() >= playSeekBar
                                    .getMax()) {
                                playSeekBar.setProgress(0);
                            }
                            playSeekBar.setEnabled(false);
                            startPlayback();
                        } else {
                            playSeekBar.setEnabled(true);
                            stopPlayback();
                        }
                    }
                });

        playSeekBar = (SeekBar) findViewById(R.id.seekBar_play);
        speedSeekBar = (SeekBar) findViewById(R.id.seekBar_Speed);
        playSeekBar
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar arg0) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar arg0) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        showPoint(progress);
                    }
                });

        // Zoom buttons step one level and disable themselves at the map's limit; pressing either
        // one re-enables the other.
        findViewById(R.id.button_zoomin).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                baiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(baiduMap
                        .getMapStatus().zoom + 1));
                if (baiduMap.getMapStatus().zoom >= baiduMap.getMaxZoomLevel()) {
                    findViewById(R.id.button_zoomin).setEnabled(false);
                }
                findViewById(R.id.button_zoomout).setEnabled(true);
            }
        });

        findViewById(R.id.button_zoomout).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        baiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(baiduMap
                                .getMapStatus().zoom - 1));
                        if (baiduMap.getMapStatus().zoom <= baiduMap
                                .getMinZoomLevel()) {
                            findViewById(R.id.button_zoomout).setEnabled(false);
                        }
                        findViewById(R.id.button_zoomin).setEnabled(true);
                    }
                });

        CheckBox checkbox = (CheckBox) findViewById(R.id.checkBox_maptype);
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                if (((CheckBox) findViewById(R.id.checkBox_maptype)).isChecked()) {
                    baiduMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
                } else {
                    baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
                }
            }
        });
        // The track text is read once and then cleared, so a later recreation of the screen does
        // not replay stale data.
        loadDevices(PrefsStore.getInstance(this).sharedText);
        PrefsStore.getInstance(this).sharedText = null;
    }

    /**
     * The loop runs until stopPlayback or onPause interrupts it; the interrupt ends the sleep and
     * leaves the loop through the catch.
     */
    private void startPlayback() {
        playThread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    while (true) {
                        long delay = 1500;
                        // A stop point as the next step holds the current point for 1500 ms.
                        // Otherwise the delay comes from the speed bar: progress 100 gives exp 0
                        // and 2^0*20 = 20 ms, progress 50 gives exp 2.5 and about 113 ms, and
                        // progress 0 gives exp 5 and 640 ms. The same branch applies when there is
                        // no next point.
                        if ((devices.size() <= playSeekBar.getProgress() + 1)
                                || !devices.get(playSeekBar.getProgress() + 1).alarmEnabled) {
                            double exp = (100.0 - speedSeekBar
                                    .getProgress()) / 100.0 * 5.0;
                            delay = (long) (Math.pow(2, exp) * 20);
                        }
                        playHandler.sendEmptyMessage(0);
                        Thread.sleep(delay);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        playThread.start();
    }

    private void stopPlayback() {
        if (playThread != null)
            playThread.interrupt();
        playThread = null;
    }

    /**
     * Fills devices from a JSON object whose "state" must be 0 and whose "devices" array holds one
     * object per point. A missing key or a number that won't parse throws, and the catch below
     * closes the screen.
     */
    private void loadDevices(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);

            devices.clear();
            int state = jsonObject.getInt("state");
            if (state == 0) {
                JSONArray jsonDevicesArray;
                jsonDevicesArray = jsonObject.getJSONArray("devices");
                int count = jsonDevicesArray.length();

                for (int i = 0; i < count; i++) // load devices
                {
                    JSONObject item = jsonDevicesArray
                            .getJSONObject(i);

                    DeviceInfo d = new DeviceInfo();

                    // Name and type come from the currently selected device, not from the JSON, so
                    // every point carries the same values.
                    d.deviceType = PrefsStore.getInstance(this)
                            .getSelectedDevice();
                    d.deviceName = PrefsStore.getInstance(this)
                            .getSelectedDeviceName();
                    d.sn = item.getString("pt");
                    d.longitude = Double.parseDouble(item
                            .getString("lng"));
                    d.latitude = Double.parseDouble(item
                            .getString("lat"));
                    d.address = item.getString("c");
                    d.speed = Double.parseDouble(item.getString("s"));
                    // Points with "stop" equal to 1 are flagged as stops; these get the
                    // middle-point markers, the parking-time text and the long playback pause.
                    d.alarmEnabled = item.getInt("stop") == 1;
                    d.satellites = item.getInt("g");
                    d.updateTime = item.getString("stm");
                    // course only records stop (2) versus moving (1). showPoint passes it to
                    // CourseHelper to choose the icon.
                    if (d.alarmEnabled)
                        d.course = 2;
                    else
                        d.course = 1;
                    devices.add(d);
                }
            }

            if (devices.size() == 0) {
                Toast.makeText(this, R.string.no_result, 3000).show();
                finish();
            } else {
                // Order matters: mileage must be filled before showPoint reads it, and
                // initialCenter must be set before the first point is shown so that point zooms
                // in.
                drawTrack();
                addMarkers();
                computeMileage();
                initialCenter = true;
                playSeekBar.setProgress(0);
                playSeekBar.setMax(devices.size() - 1);
                // Progress already at 0 and a max left at 100 (101 points) report no change; then the
                // first point is shown here.
                if (initialCenter)
                    showPoint(0);
            }
        } catch (Exception e) {
            // Track text that is missing (already cleared) or malformed closes the screen too.
            e.printStackTrace();
            Toast.makeText(this, R.string.no_result, 3000).show();
            finish();
        }
    }

    /**
     * 划线
     */
    public void drawTrack() {
        /*
         * 构造点集合，一个List<LatLng>
         */
        if (trackOverlay != null)
            trackOverlay.remove();
        // A line needs two points. Consecutive identical coordinates are collapsed, so points A,
        // A, B give [A, B], and a track that never moves draws nothing.
        if (devices.size() < 2)
            return;
        List<LatLng> points = new ArrayList<LatLng>();
        for (int i = 0; i < devices.size(); i++) {
            LatLng p = new LatLng(devices.get(i).latitude,
                    devices.get(i).longitude);
            if (points.size() > 0) {
                if (points.get(points.size() - 1).latitude == p.latitude
                        && points.get(points.size() - 1).longitude == p.longitude) {
                    continue;
                }
            }
            points.add(p);
        }

        if (points.size() < 2)
            return;
        // 定义折线的属性，设置折线经过的点，线的颜色
        PolylineOptions option = new PolylineOptions().points(points)
                .color(Color.rgb(0, 255, 51)).width(5);
        // 在地图上根据自定义的属性绘制折线
        trackOverlay = baiduMap.addOverlay(option);
    }

    /**
     * Every stop point gets a middle marker titled with its index. A non-stop first point gets the
     * start marker and a non-stop last point gets the end marker. A stop at index 0 or the last
     * index therefore shows the stop icon instead.
     */
    private void addMarkers() {
        if (devices.size() < 2)
            return;
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).alarmEnabled) {
                MarkerOptions options2 = new MarkerOptions().position(new LatLng(devices.get(i).latitude, devices.get(i).longitude)).flat(true).perspective(true).title(String.valueOf(i)).icon(BitmapDescriptorFactory.fromResource(R.drawable.midd_point));
                baiduMap.addOverlay(options2);
            } else if (i == 0) {
                LatLng ll = new LatLng(devices.get(0).latitude,
                        devices.get(0).longitude);
                MarkerOptions options = new MarkerOptions()
                        .position(ll)
                        .flat(true)
                        .perspective(true)
                        .icon(BitmapDescriptorFactory
                                .fromResource(R.drawable.start_point));
                if (startMarker != null)
                    startMarker.remove();
                startMarker = (Marker) baiduMap.addOverlay(options);
                // Titles are set on the returned marker so the marker click handler can parse them
                // back into seek bar positions.
                startMarker.setTitle("0");
            } else if (i == devices.size() - 1) {
                LatLng ll = new LatLng(devices.get(devices.size() - 1).latitude,
                        devices.get(devices.size() - 1).longitude);
                MarkerOptions options = new MarkerOptions().position(ll)
                        .flat(true).perspective(true).icon(BitmapDescriptorFactory.fromResource(R.drawable.end_point));
                if (endMarker != null)
                    endMarker.remove();
                endMarker = (Marker) baiduMap.addOverlay(options);
                endMarker.setTitle(String.valueOf(devices.size() - 1));
            }
        }
    }

    /**
     * Cumulative distance: each point holds its predecessor's mileage plus the distance between
     * the two, so the last point carries the whole route length. showPoint formats the value as
     * metres.
     */
    private void computeMileage() {
        if (devices.size() > 0) {
            devices.get(0).mileage = 0;
            for (int i = 1; i < devices.size(); i++) {
                double distance = DistanceCalculator.getDistance(
                        devices.get(i).latitude, devices.get(i).longitude,
                        devices.get(i - 1).latitude,
                        devices.get(i - 1).longitude);
                devices.get(i).mileage = distance + devices.get(i - 1).mileage;
            }
        }
    }

    @Override
    protected void onDestroy() {
        mapView.clearAnimation();
        mapView.onDestroy();

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Unchecking goes through the play box listener, which re-enables the seek bar and stops
        // the playback thread.
        playCheckBox.setChecked(false);
        if (playThread != null)
            playThread.interrupt();
        mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        mapView.onResume();
        super.onResume();
    }

    /**
     * Out-of-range indices are ignored, so a marker title or progress past the list end does
     * nothing.
     */
    private void showPoint(int number) {
        if (devices.size() > 0 && number >= 0 && number < devices.size()) {
            LatLng point = new LatLng(devices.get(number).latitude,
                    devices.get(number).longitude);
            // Only the first call after loading sets a zoom; later calls change just the target,
            // keeping the user's zoom level.
            if (initialCenter == true) {
                MapStatus.Builder builder = new MapStatus.Builder();
                builder.target(point).zoom(16);
                baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder
                        .build()));
                initialCenter = false;
            } else {
                MapStatus.Builder builder = new MapStatus.Builder();
                builder.target(point);
                baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder
                        .build()));
            }

            // show point picture
            Drawable drawable = getResources().getDrawable(
                    CourseHelper.getCourseIconRes(
                            Integer.parseInt(devices.get(number).address),
                            devices.get(number).course));
            MapViewLayoutParams.Builder mapParams = new MapViewLayoutParams.Builder();
            mapParams.position(point);
            // centered on the point
            mapParams.align(MapViewLayoutParams.ALIGN_CENTER_HORIZONTAL,
                    MapViewLayoutParams.ALIGN_CENTER_VERTICAL);
            mapParams
                    .layoutMode(MapViewLayoutParams.ELayoutMode.mapMode);
            // The icon view is created once and then only repositioned, so one course icon moves
            // along the track.
            if (pointIcon == null) {
                pointIcon = new ImageView(this);
                pointIcon.setImageDrawable(drawable);
                mapView.addView(pointIcon, mapParams.build());
            } else {
                pointIcon.setImageDrawable(drawable);
                mapView.updateViewLayout(pointIcon, mapParams.build());
            }

            String gs = "";
            // Maps the "g" code to a label for the positioning source; codes not listed here, such
            // as 3, leave the label empty.
            switch (devices.get(number).satellites) {
                case 0:
                    gs = "LBS";
                    break;
                case 1:
                    gs = getResources().getString(R.string.GPS);
                    break;
                case 2:
                    gs = "WIFI";
                    break;
                case 4:
                    gs = "北斗";
                    break;
                case 5:
                    gs = "GLONASS";
                    break;
            }

            String t = devices.get(number).deviceName + " " + gs + "\n"
                    + devices.get(number).sn;

            String distance = "0m";
            DecimalFormat df = new DecimalFormat("0.00");
            // Over 1000 the value is shown in kilometres with two decimals: 1234.5 becomes
            // "1.23km". Exactly 1000 stays "1000.00m".
            if (devices.get(number).mileage > 1000)
                distance = df.format(devices.get(number).mileage / 1000.0) + "km";
            else
                distance = df.format(devices.get(number).mileage) + "m";

            t += "\n" + getString(R.string.mileage) + ":" + distance;
            if (devices.get(number).alarmEnabled) {
                // updateTime is treated as a count of minutes and split into days, hours and
                // minutes. For example, 1565 gives 1 day (1440), then (125)/60 = 2 hours, then 5
                // minutes. Days are shown only when above 0, and hours when either hours or days
                // is above 0.
                int days = Integer.parseInt(devices.get(number).updateTime)
                        / (24 * 60);
                int hours = (Integer.parseInt(devices.get(number).updateTime) - days * 24 * 60) / 60;
                int minutes = Integer.parseInt(devices.get(number).updateTime)
                        - days * 24 * 60 - hours * 60;
                t += "\n"
                        + getResources().getString(R.string.parkingTime)
                        + ":"
                        + (days > 0 ? (days + getResources().getString(
                        R.string.day))
                        : "")
                        + ((hours > 0 || days > 0) ? (hours + getResources()
                        .getString(R.string.hour)) : "") + minutes
                        + getResources().getString(R.string.minute);
            } else {
                t += "\n"
                        + getResources().getString(R.string.speed)
                        + ":"
                        + devices.get(number).speed
                        + "Km/h  "
                        + getResources().getString(R.string.course)
                        + ":"
                        + getResources().getString(
                        CourseHelper.getCourseStringRes(Integer
                                .parseInt(devices.get(number).address)));
            }
            // show text info window
            mapParams = new MapViewLayoutParams.Builder();
            mapParams.position(point);
            // Start, end and stop points already have a marker icon, so the moving icon is hidden
            // and the popup is raised 30 dp above it. Other points show the icon and lift the
            // popup only 10 dp.
            if (number == 0
                    || number == devices.size() - 1
                    || devices.get(number).alarmEnabled)
            {
                pointIcon.setVisibility(View.GONE);
                mapParams.yOffset(-dpToPx(30));
            } else {
                pointIcon.setVisibility(View.VISIBLE);
                mapParams.yOffset(-dpToPx(10));
            }

            mapParams.align(MapViewLayoutParams.ALIGN_CENTER_HORIZONTAL,
                    MapViewLayoutParams.ALIGN_BOTTOM);
            mapParams
                    .layoutMode(MapViewLayoutParams.ELayoutMode.mapMode);
            // The popup is inflated once and kept with its text view; later calls only change the
            // text and position.
            if (popView == null) {
                popView = getLayoutInflater().inflate(R.layout.pop_view, null);
                popText = (TextView) popView.findViewById(R.id.textcache);
                popText.setText(t);
                mapView.addView(popView, mapParams.build());
            } else {
                popText.setText(t);
                mapView.updateViewLayout(popView, mapParams.build());
            }
        }
    }

    /**
     * Rounds to the nearest pixel: 30 dp at density 2.0 gives 60.5, which is truncated to 60.
     */
    public int dpToPx(float dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

}
