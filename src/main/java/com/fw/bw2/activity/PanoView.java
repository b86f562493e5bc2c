/*
 * Shows a street-level panorama and a small map for the selected device's latest position, polling
 * the server for it. onResponse parses the "GetTracking" reply into the position, course and
 * status fields. Only when one of them differs from the values last drawn does it post to
 * panoramaHandler, which moves the panorama, turns it to the nearest 45-degree heading, places the
 * course icon and centres the map. A thread started in onResume posts a tick every second to
 * tickHandler, which counts down refreshPeriod ticks between requests, and onPause interrupts that
 * thread. Panorama load errors go through errorHandler, which reveals the no-panorama text.
 */
package com.fw.bw2.activity;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.lbsapi.panoramaview.PanoramaView;
import com.baidu.lbsapi.panoramaview.PanoramaViewListener;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MapViewLayoutParams;
import com.baidu.mapapi.model.LatLng;
import com.fw.bw2.R;
import com.fw.gps.util.CourseHelper;
import com.fw.gps.util.PrefsStore;
import com.fw.gps.util.ServerRequest;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PanoView extends Activity implements OnClickListener, ServerRequest.ResponseListener {

    private Activity activity;
    private Thread refreshThread = null;
    /**
     * Created as a field while the activity is constructed on the main thread, so the view change
     * runs on the main thread whichever thread reports the load error.
     */
    private Handler errorHandler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                noPanoramaText.setVisibility(View.VISIBLE);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    PanoramaView panoramaView;
    TextView noPanoramaText;
    BaiduMap baiduMap;
    LatLng position;
    ImageView markerImage;
    MapView mapView;
    final int trackingRequestCode = 0;
    /**
     * Kept as the server's string and parsed with Integer.parseInt on each draw, so it must hold
     * an integer.
     */
    private String course;
    private int status;
    /**
     * These hold the values last sent for drawing. onResponse compares against them so that an
     * unchanged reply causes no redraw.
     */
    private LatLng lastPosition;
    private String lastCourse;
    private int lastStatus;
    
    private Handler panoramaHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	// Reads position, course and status as set by onResponse, so they must be
        	// assigned before the message is sent.
        	panoramaView.setPanorama(position.longitude, position.latitude);
        	// Rounds to the nearest 45 degrees. A course of 100 falls in (67.5, 112.5] and gives
        	// 90, and 340 is above 337.5 and gives 0. A value of 330, or any negative value,
        	// reaches the last branch and gives 315.
        	int cou = Integer.parseInt(course);
        	float heading = 0;
        	if ((cou >=0 && cou <=22.5) || (cou > 337.5)){
        		heading = 0;
        	}else if (cou > 22.5 && cou <=67.5 ){
        		heading = 45;
        	}else if (cou > 67.5 && cou <=112.5 ){
        		heading = 90;
        	}else if (cou > 112.5 && cou <=157.5 ){
        		heading = 135;
        	}else if (cou > 157.5 && cou <= 202.5){
        		heading = 180;
        	}else if (cou > 202.5 && cou <= 247.5){
        		heading = 225;
        	}else if (cou > 247.5 && cou <= 292.5){
        		heading = 270;
        	}else{
        		heading = 315;
        	}
            panoramaView.setPanoramaHeading(heading);
            // The map icon is chosen from the raw course and the status, not from the rounded
            // heading.
            Drawable drawable = getResources().getDrawable(CourseHelper.getCourseIconRes(Integer.parseInt(course), status));
            MapViewLayoutParams.Builder builder = new MapViewLayoutParams.Builder();
            builder.position(position);
    		builder.align(MapViewLayoutParams.ALIGN_CENTER_HORIZONTAL, MapViewLayoutParams.ALIGN_CENTER_VERTICAL);
    		// mapMode anchors the image to a geographic position, so the marker moves with the map
    		// rather than the screen.
    		MapViewLayoutParams params = builder.layoutMode(MapViewLayoutParams.ELayoutMode.mapMode).build();
    		// The first draw adds the ImageView; later draws reuse it and only change its drawable
    		// and position, so the map never holds more than one marker.
    		if (markerImage == null)
    		{
    			markerImage = new ImageView(PanoView.this);
                markerImage.setImageDrawable(drawable);
    			mapView.addView(markerImage, params);
    		}
    		else
    		{
                markerImage.setImageDrawable(drawable);
    			mapView.updateViewLayout(markerImage, params);
    		}
    		
    		MapStatus.Builder msBuilder = new MapStatus.Builder();
    		msBuilder.target(position).zoom(18.0f);
    		baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(msBuilder.build()));
    		panoramaView.setVisibility(View.VISIBLE);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pano_view);
        activity = this;
        findViewById(R.id.btn_left).setOnClickListener(this);
        noPanoramaText = (TextView) findViewById(R.id.tv_no_panorama);
        panoramaView = (PanoramaView) findViewById(R.id.panorama);
        panoramaView.setShowTopoLink(true);
        panoramaView.setPanoramaImageLevel(PanoramaView.ImageDefinition.ImageDefinitionMiddle);
        panoramaView.setPanoramaViewListener(new PanoramaViewListener() {
            @Override
            public void onLoadPanoramaBegin() {

            }

            @Override
            public void onLoadPanoramaEnd(String arg0) {

            }

            @Override
            public void onLoadPanoramaError(String error) {
                // This only signals the handler; the error text itself is not used.
                Message msg = new Message();
                errorHandler.sendMessage(msg);
            }

            @Override
            public void onDescriptionLoadEnd(String arg0) {

            }

            @Override
            public void onMessage(String arg0, int arg1) {

            }

            @Override
            public void onMoveEnd() {

            }

            @Override
            public void onMoveStart() {

            }

            @Override
            public void onCustomMarkerClick(String arg0) {

            }
        });
        mapView = (MapView) findViewById(R.id.bmapsView);
        baiduMap = mapView.getMap();
        mapView.showScaleControl(false);
        mapView.showZoomControls(false);
        // The first position is requested at once. Later requests come from the tick countdown
        // started in onResume.
        requestTracking();
    }
    

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_left:
                finish();
                break;
            default:
                break;
        }
    }

    private void requestTracking() {
        ServerRequest request = new ServerRequest(this, trackingRequestCode, false, "GetTracking");
        HashMap<String, Object> map = new HashMap<String, Object>();
        // Device and time zone are read from PrefsStore on each request, so a change in the stored
        // selection applies from the next poll.
        map.put("DeviceID", PrefsStore.getInstance(this).getSelectedDevice());
        map.put("Model", 0);
        map.put("TimeZones", PrefsStore.getInstance(this).getTimeZone());
        map.put("MapType", "Baidu");
        Configuration config = getResources().getConfiguration();
        map.put("Language", config.locale.getLanguage());
        request.setResponseListener(this);
        request.execute(map);
    }

    @Override
    public void onResponse(String url, int requestCode, String response) {
        if (requestCode == trackingRequestCode) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                int state = jsonObject.getInt("state");
                // A non-zero state leaves every field unchanged. If a later key such as "lat" is
                // missing, JSONException is caught here after course and status have already been
                // updated, but position has not.
                if (state == 0) {
                	course = jsonObject.getString("course");
                	String statusValue = jsonObject.getString("status");
                	// A status such as "3-12" keeps only the part before the first dash, giving 3;
                	// a plain value is read as an int.
                	if (statusValue.indexOf("-") >= 0){
                    	status = Integer.parseInt(jsonObject.getString("status").split("-")[0]);
                	}else{
                    	status = jsonObject.getInt("status");
                	}
                	double lat = jsonObject.getDouble("lat");
                	double lng = jsonObject.getDouble("lng");
                	position = new LatLng(lat,lng);
                    // The first reply always draws because lastPosition starts null. Coordinates
                    // are compared exactly as doubles.
                    if (lastPosition == null 
                			|| lastPosition.latitude != position.latitude
                			|| lastPosition.longitude != position.longitude
                			|| !course.equals(lastCourse) || status != lastStatus)
                    {
                        panoramaHandler.sendEmptyMessage(0);
                        lastPosition = position;
                        lastCourse = course;
                        lastStatus = status;
                    }
                    panoramaView.setVisibility(View.VISIBLE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        panoramaView.onPause();
        // Interrupting ends the loop because sleep throws InterruptedException, which is caught
        // outside the while. An interrupt that arrives between sleeps makes the next sleep throw
        // at once.
        if (refreshThread != null)
        {
        	refreshThread.interrupt();
        }
        if (mapView != null)
        {
        	mapView.onPause();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        panoramaView.onResume();
        if (mapView != null)
        {
        	mapView.onResume();
        }
        // The thread also posts a tick before its first sleep, so each resume counts two ticks
        // immediately. For example, a countdown of 15 drops to 13.
        tickHandler.sendEmptyMessage(0);
        // A new thread is started on every resume. onPause interrupts the previous one so that
        // only one thread posts ticks at a time.
        refreshThread = new Thread(new Runnable() {
			public void run() {
				try {
					while (true)
					{
						tickHandler.sendEmptyMessage(0);
						Thread.sleep(1000);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
			}
		});
        refreshThread.start();
    }

    @Override
    protected void onDestroy()
    {
        panoramaView.destroy();
        if (mapView != null)
        {
        	mapView.onDestroy();
        }
        super.onDestroy();
    }
    

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity directly and consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
		{
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
    /**
     * At one tick per second, 15 ticks make about 15 seconds between requests.
     */
    private int refreshPeriod = 15;
    /**
     * The countdown is not reset in onResume, so after a pause it continues from the value it had.
     */
    private int countdown = refreshPeriod;

    // Ticks once per second; re-requests the position every refreshPeriod ticks
    private Handler tickHandler = new Handler(){
    	@Override
    	public void handleMessage(Message msg) {
    		try {
    			super.handleMessage(msg);
    			countdown--;
    			// Using <= 0 rather than == 0 still fires the request if the count has gone below
    			// zero, and it then restarts the full period.
    			if (countdown <= 0){
    				requestTracking();
    				countdown = refreshPeriod;
    			}
    		} catch (Exception ex) {
    			ex.printStackTrace();
    		}
    	}
    };
}
