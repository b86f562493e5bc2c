/*
 * Shows the signed-in user's devices as markers on a Google map and refreshes them from the server
 * on a countdown. A background thread sends a message once a second to countdownHandler on the
 * main thread. When the countdown runs out, requestDevices runs, and onResponse parses the JSON
 * reply into devices. markerHandler then creates or moves one marker per device id and removes
 * markers for devices the reply no longer lists. viewMode decides what the camera follows:
 * everything (0), the phone's own fix (1) or the selected device (2); onMyLocationChange,
 * onCameraChange and markerHandler move the camera to match. Selecting a device writes it into
 * PrefsStore and starts a reverse-geocode lookup on a worker thread, whose address comes back
 * through addressHandler.
 */
package com.fw.bw2.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.fw.bw2.R;
import com.fw.bw2.service.Alert;
import com.fw.gps.model.DeviceInfo;
import com.fw.gps.util.Application;
import com.fw.gps.util.CourseHelper;
import com.fw.gps.util.MapWrapperLayout;
import com.fw.gps.util.MarkerTouchListener;
import com.fw.gps.util.PrefsStore;
import com.fw.gps.util.ServerRequest;
import com.fw.gps.util.TextUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MonitoringG extends FragmentActivity implements ServerRequest.ResponseListener, GoogleMap.OnCameraChangeListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnMyLocationChangeListener, OnMapReadyCallback
{
	
	//region Variables

	int lastUserId;

	boolean firstLoad = true;

	/**
	 * Last fix from onMyLocationChange that is not at or near 0,0. It stays null until the first
	 * such fix, and that first fix also triggers fitAllMarkers.
	 */
	private LatLng myLocation;

	TextView titleView;

	/**
	 * countdown drops by one per countdownHandler message. When it reaches 0 a request is sent and
	 * it is reset to refreshInterval, so with 15 a request goes out every 15 ticks of the
	 * one-second thread.
	 */
	private int refreshInterval = 15, countdown = 15;
	/**
	 * Created in onResume and interrupted in onPause. The interrupt wakes Thread.sleep with
	 * InterruptedException, which ends the loop.
	 */
	private Thread refreshThread = null;

	/**
	 * Index in devices of the device reached by stepping with the car controls. -1 means none, so
	 * the first step selects index 0. Marker clicks and onResume set it to devices.size(), so the
	 * next btn_car press leaves single-device view instead of stepping.
	 */
	private int selectedIndex = -1;
	private List<DeviceInfo> devices;
	/**
	 * Looked up by the id string a marker carries as its snippet. selectDevice needs the id to be
	 * present here.
	 */
	private HashMap<String, DeviceInfo> devicesById;
	private HashMap<String, Marker> markersById;


	private Marker selectedMarker;
	/**
	 * Camera target in viewMode 2. It is set by selectDevice and refreshed from each reply for the
	 * device stored as selected in PrefsStore.
	 */
	private LatLng selectedPosition;
	private GoogleMap map;
	private CheckBox personCheckBox;
	private CheckBox carCheckBox;

	private TextView timeoutView;

	private LinearLayout addressLayout;
	private TextView addressView;

	TextView deviceNameView;
	Button trackingButton, historyButton, commandButton;
	MapWrapperLayout mapWrapper;

	private double lastLat, lastLng;

	private int viewMode = 2;  //0 show all devices; 1 show myself only; 2 show selected device only.




	//endregion

	//region Core

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The collections are created before any listener or handler can read them.
		devices = new LinkedList<DeviceInfo>();
		devicesById = new HashMap<String, DeviceInfo>();
		markersById = new HashMap<String, Marker>();
		setContentView(R.layout.monitoringg);

		findViewById(R.id.button_refresh).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				// countdown 1 makes the message below drop it to 0 and send a request at once.
				// refreshPending is handed to that ServerRequest, and addressPending lets the next
				// address lookup show the loading text.
				refreshPending = true;
				addressPending = true;
				countdown = 1;
				countdownHandler.sendEmptyMessage(0);
			}
		});

		timeoutView = (TextView) findViewById(R.id.textView_timeout);

		addressLayout = (LinearLayout) findViewById(R.id.linearLayout_address);
		addressView = (TextView) findViewById(R.id.textView_address);
		addressView.setText("");

		initMap();

		((CheckBox) findViewById(R.id.checkBox_maptype)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b)
			{
				if (((CheckBox) findViewById(R.id.checkBox_maptype)).isChecked())
				{
					map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				}
				else
				{
					map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				}
			}
		});

		personCheckBox = (CheckBox) findViewById(R.id.cb_person);
		carCheckBox = (CheckBox) findViewById(R.id.cb_car);

		personCheckBox.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Checked person box: drop any device selection, frame about ±0.01 degrees around
				// the own fix with 50 px padding, and switch to follow mode 1. For example, at
				// latitude 30.00 the bounds run from 29.99 to 30.01.
				if (personCheckBox.isChecked())
				{
					selectedIndex = -1;
					carCheckBox.setChecked(false);
					carCheckBox.setVisibility(View.VISIBLE);
					findViewById(R.id.btn_car).setVisibility(View.GONE);
					addressLayout.setVisibility(View.GONE);
					
					if (selectedMarker != null)
					{
						selectedMarker.hideInfoWindow();
						selectedMarker = null;
					}
					
					if (myLocation != null)
					{
						LatLngBounds.Builder builder = new LatLngBounds.Builder();
						builder.include(new LatLng(myLocation.latitude + 0.01, myLocation.longitude + 0.01));
						builder.include(new LatLng(myLocation.latitude - 0.01, myLocation.longitude - 0.01));
						map.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 50));
					}
					
					viewMode = 1;
				}
				else
				{
					// Unchecking only switches to free view 0 and leaves the camera where it is.
					viewMode = 0;
				}
			}
		});

		carCheckBox.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Checking the car box swaps it for btn_car and shows the address bar. It then
				// steps to the next device, frames it like the person box does and opens its info
				// window.
				if (carCheckBox.isChecked())
				{
					personCheckBox.setChecked(false);
					carCheckBox.setVisibility(View.GONE);
					findViewById(R.id.btn_car).setVisibility(View.VISIBLE);
					addressLayout.setVisibility(View.VISIBLE);

					// When selectedIndex is already at the last device, nothing is selected, but
					// the panel stays switched.
					if (devices != null && selectedIndex < devices.size() - 1)
					{
						selectedIndex++;

						selectDevice(String.valueOf(devices.get(selectedIndex).id));
						
						if(selectedPosition != null)
						{
							LatLngBounds.Builder builder = new LatLngBounds.Builder();
							builder.include(new LatLng(selectedPosition.latitude + 0.01, selectedPosition.longitude + 0.01));
							builder.include(new LatLng(selectedPosition.latitude - 0.01, selectedPosition.longitude - 0.01));
							map.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 50));
						}

						// Assumes markerHandler has already made a marker for this id; if it has
						// not, get returns null and showInfoWindow throws.
						selectedMarker = markersById.get(String.valueOf(devices.get(selectedIndex).id));
						selectedMarker.showInfoWindow();

						viewMode = 2;
					}
				}
			}
		});
		// Steps through devices in list order and then wraps back to all-devices view. With 3
		// devices, the index goes -1→0→1→2, and a fourth press resets it to -1 and sets viewMode
		// 0.
		findViewById(R.id.btn_car).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (devices != null && selectedIndex < devices.size() - 1)
				{
					selectedIndex++;
					selectDevice(String.valueOf(devices.get(selectedIndex).id));
					
					if(selectedPosition != null)
					{
						LatLngBounds.Builder builder = new LatLngBounds.Builder();
						builder.include(new LatLng(selectedPosition.latitude + 0.01, selectedPosition.longitude + 0.01));
						builder.include(new LatLng(selectedPosition.latitude - 0.01, selectedPosition.longitude - 0.01));
						map.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 50));
					}

					selectedMarker = markersById.get(String.valueOf(devices.get(selectedIndex).id));
					selectedMarker.showInfoWindow();

					viewMode = 2;
				}
				else
				{
					selectedIndex = -1;
					viewMode = 0;
					carCheckBox.setChecked(false);
					carCheckBox.setVisibility(View.VISIBLE);
					findViewById(R.id.btn_car).setVisibility(View.GONE);
					addressLayout.setVisibility(View.GONE);
				}
			}
		});

		// btn 定位\显示所有点
		findViewById(R.id.btn_dp).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				carCheckBox.setChecked(false);
				carCheckBox.setVisibility(View.VISIBLE);
				personCheckBox.setChecked(false);
				findViewById(R.id.btn_car).setVisibility(View.GONE);
				addressLayout.setVisibility(View.GONE);

				if (selectedMarker != null)
				{
					selectedMarker.hideInfoWindow();
					selectedMarker = null;
				}

				// View 0 makes onCameraChange stop snapping back, so the fitted view set below
				// stays.
				viewMode = 0;

				fitAllMarkers();
			}
		});
		findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startActivity(new Intent(MonitoringG.this, UserList.class));
			}
		});

		titleView = (TextView) findViewById(R.id.textView_Title);

		//attach receiver
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.fw.bw2.device");
		// Registered here and unregistered in onDestroy. The broadcast switches the screen to
		// single-device view.
		registerReceiver(deviceReceiver, filter);
	}
	
	private void initMap()
	{
		// Called from both onCreate and onResume. While map is still null the map is requested
		// again, and the work waits for onMapReady.
		if (map == null)
		{
			mapWrapper = (MapWrapperLayout) findViewById(R.id.rl_map);
			SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map);
			mapFragment.getMapAsync(this);
	
		}
	}

	@Override
	public void onMapReady(final GoogleMap googleMap)
	{
		map = googleMap;
		setupMap();
		// Turning on the my-location layer is what produces the onMyLocationChange callbacks.
		map.setMyLocationEnabled(true);
		
		mapWrapper.setMapAndOffset(map, dpToPx(29));
		// Devices of a reply that came before the map are drawn now.
		markerHandler.sendEmptyMessage(0);
	}
	
	public int dpToPx(float dp)
	{
		// Converts dp to pixels and rounds to the nearest pixel: 29 dp at density 1.5 gives 43.5 +
		// 0.5 = 44.
		return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
	}

	private void setupMap()
	{
		map.setInfoWindowAdapter(new MarkerInfoAdapter());

		map.setOnMarkerClickListener(this);
		map.setOnMyLocationChangeListener(this);
		map.setOnCameraChangeListener(this);

		// The map's own location button is hidden; the person checkbox does the centring instead.
		map.getUiSettings().setMyLocationButtonEnabled(false);
		map.getUiSettings().setZoomControlsEnabled(true);
	}

	private boolean refreshPending = true;

	private void requestDevices()
	{
		// Request code 0 marks a device-list reply, which onResponse tells apart from the address
		// reply.
		ServerRequest request = new ServerRequest(this, 0, refreshPending, "GetMonitorByUserID", true);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("UserID", PrefsStore.getInstance(this).getUserId());
		params.put("TimeZones", PrefsStore.getInstance(this).getTimeZone());
		params.put("MapType", "Google");
		params.put("Language", Locale.getDefault().toString());

		request.setResponseListener(this);
		request.execute(params);
		// Only the first request, and those after a refresh tap, carry true; automatic polls carry
		// false.
		refreshPending = false;
	}

	private boolean addressPending = true;

	private void loadAddress(double lat, double lng)
	{
		// Repeated polls at unchanged coordinates skip the lookup. lastLat and lastLng start at 0,
		// so the first real position always triggers one.
		if (lastLat != lat || lastLng != lng)
		{
			lastLat = lat;
			lastLng = lng;

			// The loading text appears only for the first lookup after a selection or refresh, so
			// polls do not blank a shown address.
			if (addressPending)
			{
				addressView.setText(PrefsStore.getInstance(this).getSelectedDeviceName() + ":"
						+ getResources().getString(R.string.loading));
			}

			final double latitude = lat;
			final double longitude = lng;
			new Thread(new Runnable()
			{
				public void run()
				{
					// Geocoder.getFromLocation blocks, so it runs on a worker thread. Only the
					// first address line is sent to addressHandler on the main thread; an empty
					// result or an IOException leaves the current text as it is.
					Geocoder geocoder = new Geocoder(MonitoringG.this);
					try
					{
						List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 5);
						if (addresses != null && addresses.size() > 0)
						{
							Message message = new Message();
							message.obj = addresses.get(0).getAddressLine(0);
							addressHandler.sendMessage(message);
						}
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}).start();

			addressPending = false;
		}
	}

	@Override
	protected void onDestroy()
	{
		unregisterReceiver(deviceReceiver);
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		// Location updates and the once-a-second ticker stop while the screen is hidden.
		if (map != null)
		{
			map.setMyLocationEnabled(false);
		}
		if (refreshThread != null)
		{
			refreshThread.interrupt();
		}
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		initMap();
		if (map != null)
		{
			map.setMyLocationEnabled(true);
		}
		// Together with the message on the next line, this makes the screen request devices as
		// soon as it returns.
		countdown = 1;
		countdownHandler.sendEmptyMessage(0);
		refreshThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					while (true)
					{
						// Handler.sendEmptyMessage can be called from this thread; the decrement
						// and the request run in countdownHandler on the main thread.
						countdownHandler.sendEmptyMessage(0);
						Thread.sleep(1000);
					}
				}
				catch (final InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		});
		refreshThread.start();
		
		// In device view, when the device stored in PrefsStore differs from the selected marker's
		// id and is a known device, that device is selected and centred. selectedIndex =
		// devices.size() makes the next btn_car press end the cycle.
		if(viewMode == 2 && selectedMarker != null && !selectedMarker.getSnippet().equals(String.valueOf(PrefsStore.getInstance(this).getSelectedDevice())) && devicesById.containsKey(String.valueOf(PrefsStore.getInstance(this).getSelectedDevice())))
		{
			selectedIndex = devices.size();
			selectDevice(String.valueOf(PrefsStore.getInstance(this).getSelectedDevice()));
			
			if(selectedPosition != null && map != null)
			{
				map.moveCamera(CameraUpdateFactory.newLatLng(selectedPosition));
			}

			selectedMarker = markersById.get(String.valueOf(PrefsStore.getInstance(this).getSelectedDevice()));
		}
		
		// lastUserId starts at 0, so the first resume always sets the title; after that it is set
		// again only when the stored user changes.
		if (lastUserId != PrefsStore.getInstance(this).getUserId())
		{
			lastUserId = PrefsStore.getInstance(this).getUserId();
			titleView.setText(TextUtil.truncate(25, PrefsStore.getInstance(this).getUserName()));
		}

		super.onResume();
	}

	@Override
	public void onResponse(final String url, final int requestCode, final String response)
	{
		if (requestCode == 0)
		{
			try
			{
				JSONObject json = new JSONObject(response);
				// Only the list is rebuilt. devicesById and markersById keep the entries of listed
				// devices across responses, and markers are updated in place by id.
				devices.clear();

				JSONArray devicesArray = json.getJSONArray("devices");
				for (int i = 0, l = devicesArray.length(); i < l; i++)
				{
					JSONObject deviceObject = devicesArray.getJSONObject(i);
					DeviceInfo device = new DeviceInfo();
					// isXm is optional and defaults to false. A key that is missing or unreadable
					// throws JSONException, which ends the loop with devices partly refilled and
					// no redraw posted.
					device.id = deviceObject.getInt("id");
					if (deviceObject.has("isXm")) {
						device.isXm = deviceObject.getInt("isXm") == 1;
					} else {
						device.isXm = false;
					}
					device.name = deviceObject.getString("name");
					device.positionTime = deviceObject.getString("positionTime");
					device.lng = Double.parseDouble(deviceObject.getString("lng"));
					device.lat = Double.parseDouble(deviceObject.getString("lat"));
					device.course = deviceObject.getInt("course");
					device.speed = Double.parseDouble(deviceObject.getString("speed"));
					device.locationType = deviceObject.getInt("isGPS");
					device.isStop = deviceObject.getInt("isStop") == 1;
					device.stopMinutes = deviceObject.getString("stm");
					device.statusText = "";
					// A status such as "3-12h" gives status 3 and statusText "12h". "3-" splits to
					// ["3"], so statusText stays empty, and "1" is read as a plain integer.
					if (deviceObject.getString("status").indexOf("-") >= 0)
					{
						String[] statuses = deviceObject.getString("status").split("-");
						device.status = Integer.parseInt(statuses[0]);
						if (statuses.length > 1)
						{
							device.statusText = statuses[1];
						}
					}
					else
					{
						device.status = deviceObject.getInt("status");
					}
					devices.add(device);
				}

				// Posting here keeps marker work on the handler's thread; onMapReady posts the
				// same message for a reply that arrived first.
				markerHandler.sendEmptyMessage(0);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			// Any other reply replaces the address line. An empty reply hides it.
			if (response.length() > 0)
			{
				addressView.setVisibility(View.VISIBLE);
				addressView.setText(PrefsStore.getInstance(this).getSelectedDeviceName() + ":" + response);
			}
			else
			{
				addressView.setVisibility(View.GONE);
			}
		}
	}

	//endregion

	private void fitAllMarkers()
	{
		// The bounds cover the own fix plus every marker, with 50 px padding.
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		if (myLocation != null)
		{
			builder.include(myLocation);
		}
		Iterator<String> iterator = markersById.keySet().iterator();
		while (iterator.hasNext())
		{
			builder.include(markersById.get(iterator.next()).getPosition());
		}
		// build() throws when nothing was included, so with no marker and no fix the camera stays.
		if (myLocation != null || !markersById.isEmpty())
		{
			map.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 50));
		}
	}

	public static Bitmap captureView(View view)
	{
		view.measure(
				View.MeasureSpec.makeMeasureSpec(0 /* any */, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0 /* any */, View.MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		view.buildDrawingCache();
		return view.getDrawingCache();
	}


	/**
	 * One inflated view is reused for every marker and refilled each time the map asks for a
	 * window.
	 */
	class MarkerInfoAdapter implements GoogleMap.InfoWindowAdapter
	{
		private final View infoView;
		
		MarkerInfoAdapter()
		{
			infoView = getLayoutInflater().inflate(R.layout.pop_view_monitoring, null);
		}

		@Override
		public View getInfoWindow(Marker marker)
		{
			// Because getInfoWindow returns a view, the map uses it as the whole window and does
			// not call getInfoContents. The wrapper is given the marker and view.
			fillInfoWindow(marker, infoView);
			mapWrapper.setMarkerInfoWindow(marker, infoView);
			return infoView;
		}

		@Override
		public View getInfoContents(Marker marker)
		{
			fillInfoWindow(marker, infoView);
			return infoView;
		}
		
		private void fillInfoWindow(Marker marker, View infoView){
			TextView cacheView = (TextView) infoView.findViewById(R.id.textcache);
			deviceNameView = (TextView) infoView.findViewById(R.id.tv_device_name);
			trackingButton = (Button) infoView.findViewById(R.id.btn_tracking);
			historyButton = (Button) infoView.findViewById(R.id.btn_history);
			commandButton = (Button) infoView.findViewById(R.id.btn_command);

			// Titles are built by markerHandler as "name##details", so title[1] exists for every
			// marker made there.
			String[] title = marker.getTitle().split("##");
			deviceNameView.setText(title[0]);
			cacheView.setText(title[1]);
			
			// Each button is wired through MarkerTouchListener with the transparent colour for
			// both of its colour arguments; a tap on Tracking starts DeviceTrackingG.
			trackingButton.setOnTouchListener(new MarkerTouchListener(trackingButton, R.color.transparent, R.color.transparent)
			{
				@Override
				protected void onMarkerTapped(View view, Marker marker)
				{
					startActivity(new Intent(MonitoringG.this, DeviceTrackingG.class));
				}
			});

			historyButton.setOnTouchListener(new MarkerTouchListener(historyButton, R.color.transparent, R.color.transparent)
			{
				@Override
				protected void onMarkerTapped(View view, Marker marker)
				{
					startActivity(new Intent(MonitoringG.this, DeviceHistory.class));
				}
			});
			
			commandButton.setOnTouchListener(new MarkerTouchListener(commandButton, R.color.transparent, R.color.transparent)
			{
				@Override
				protected void onMarkerTapped(View view, Marker marker)
				{
					int typeId = 0;
					
					// With login type 0 the model is looked up in the device array by the selected
					// id. Otherwise the stored model is used. If no match is found, typeId stays 0
					// and opens SettingBW.
					if (PrefsStore.getInstance(MonitoringG.this).getLoginType() == 0)
					{
						for (int i = 0; i < Application.getDeviceArray().length(); i++)
						{
							try
							{
								JSONObject deviceObject = Application.getDeviceArray().getJSONObject(i);
								if (PrefsStore.getInstance(MonitoringG.this).getSelectedDevice() == deviceObject.getInt("id"))
								{
									typeId = deviceObject.getInt("model");
									break;
								}
							}
							catch (JSONException e)
							{
								e.printStackTrace();
							}
						}
					}
					else
					{
						typeId = PrefsStore.getInstance(MonitoringG.this).getSelectedDeviceModel();
					}
					
					// Every model opens SettingBW, which picks its commands by the model.
					if (typeId == 89 ||
							typeId == 41 || typeId == 43 || typeId == 62 || 
							typeId >= 10 && typeId < 40 || typeId == 162 || typeId == 183)
					{
						startActivity(new Intent(MonitoringG.this, SettingBW.class));
					}
					else
					{
						startActivity(new Intent(MonitoringG.this, SettingBW.class));
					}
				}
			});
		}
	}


	/**
	 * Created while the activity is built, so it runs on the main thread. Messages come from the
	 * ticker thread, the refresh button and onResume. The "#n" placeholder in the label is
	 * replaced with the seconds left, for example "#n" → "7".
	 */
	private Handler countdownHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			try
			{
				super.handleMessage(msg);

				countdown--;
				if (countdown <= 0)
				{
					requestDevices();
					countdown = refreshInterval;
				}

				timeoutView.setText(
						getResources().getString(R.string.refresh_timeout).replace("#n", String.valueOf(countdown)));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};
	private Handler addressHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			try
			{
				super.handleMessage(msg);
				// Prefixes the device name read at display time, which is the current selection if
				// it changed while the lookup ran.
				addressView.setText(PrefsStore.getInstance(MonitoringG.this).getSelectedDeviceName() + ":" + msg.obj);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};

	private BroadcastReceiver deviceReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context c, Intent i)
		{
			if (i.getAction().equals("com.fw.bw2.device"))
			{
				// Puts the screen into single-device view: the person box is unchecked, btn_car
				// and the address bar are shown.
				viewMode = 2;
				personCheckBox.setChecked(false);
				carCheckBox.setVisibility(View.GONE);
				findViewById(R.id.btn_car).setVisibility(View.VISIBLE);
				addressLayout.setVisibility(View.VISIBLE);
			}
		}
	};
	/**
	 * Rebuilds each device's marker bitmap and title from the latest reply. A reply that arrives
	 * before the map is ready fails at map.addMarker inside the try and is only printed;
	 * onMapReady posts this message again.
	 */
	private Handler markerHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			try
			{
				super.handleMessage(msg);
				for (int i = 0; i < devices.size(); i++)
				{
					String deviceId = String.valueOf(devices.get(i).id);
					LatLng position = new LatLng(devices.get(i).lat, devices.get(i).lng);

					// marker icon depends on course and status
					Drawable markerDrawable = getResources().getDrawable(CourseHelper
							.getCourseIconRes(devices.get(i).course, devices.get(i).status));

					// Picks up the selected device's newest position from the reply so viewMode 2
					// follows it.
					if (PrefsStore.getInstance(MonitoringG.this).getSelectedDevice() == devices.get(i).id)
					{
						selectedPosition = position;
					}

					View markerParentView = getLayoutInflater().inflate(R.layout.map_item_g, null);
					TextView nameTextView = (TextView) markerParentView.findViewById(R.id.textView_map_item);
					ImageView markerImageView = (ImageView) markerParentView.findViewById(R.id.imageView_map_item);
					markerImageView.setImageDrawable(markerDrawable);
					nameTextView.setText(devices.get(i).name);
					markerParentView.setTag(i);

					// devicesById is filled here rather than in onResponse, so it catches up only
					// when this handler runs.
					devicesById.put(deviceId, devices.get(i));

					String status = "";
					// Status codes 0–4 map to text; any other code leaves the status empty.
					switch (devices.get(i).status)
					{
						case 0:
							status = getResources().getString(R.string.notenabled) + " " + devices.get(i).statusText;
							break;
						case 1:
							status = getResources().getString(R.string.movement) + " " + devices.get(i).statusText;
							break;
						case 2:
							status = getResources().getString(R.string.stationary) + " " + devices.get(i).statusText;
							break;
						case 3:
							status = getResources().getString(R.string.offline) + " " + devices.get(i).statusText;
							break;
						case 4:
							status = getResources().getString(R.string.arrears) + " " + devices.get(i).statusText;
							break;
					}

					String gpsType = "";
					// Location types 0, 1, 2, 4 and 5 have labels; any other value, including 3,
					// leaves the label empty.
					switch (devices.get(i).locationType)
					{
						case 0:
							gpsType = "LBS";
							break;
						case 1:
							gpsType = getResources().getString(R.string.GPS);
							break;
						case 2:
							gpsType = "WIFI";
							break;
						case 4:
							gpsType = "北斗";
							break;
						case 5:
							gpsType = "GLONASS";
							break;
					}

					String info = devices.get(i).name + "##" + gpsType + " " + status + "\n"
							+ devices.get(i).positionTime + "\n"
							+ getResources().getString(R.string.speed) + ":" + devices.get(i).speed + "Km/h"
							+ "  " + getResources().getString(R.string.course) + ":"
							+ getResources().getString(CourseHelper
									.getCourseStringRes(devices.get(i).course));

					if (devices.get(i).isStop)
					{
						// stopMinutes 1505 gives 1 day, (1505 − 1440) / 60 = 1 hour and 5 minutes.
						// 45 gives just 45 minutes, because hours appear only when they or the
						// days are above 0.
						int parkingDays = Integer.parseInt(devices.get(i).stopMinutes) / 1440;
						int parkingHours = (Integer.parseInt(devices.get(i).stopMinutes) - parkingDays * 24 * 60) / 60;
						int parkingMinutes = Integer.parseInt(devices.get(i).stopMinutes) - parkingDays * 24 * 60 - parkingHours * 60;
						info += "\n" + getResources().getString(R.string.parkingTime) + ":" + (parkingDays > 0 ? parkingDays + getResources().getString(R.string.day) : "")
								+ (parkingHours > 0 || parkingDays > 0 ? parkingHours + getResources().getString(R.string.hour) : "") + parkingMinutes
								+ getResources().getString(R.string.minute);

					}

					Bitmap curMarkerBM = captureView(markerParentView);

					// An existing marker is updated in place, so its snippet and any open info
					// window stay on the same object.
					if (markersById.containsKey(deviceId))
					{
						markersById.get(deviceId).setPosition(position);
						markersById.get(deviceId)
								.setIcon(BitmapDescriptorFactory.fromBitmap(curMarkerBM));
						markersById.get(deviceId).setTitle(info);
					}
					else
					{
						MarkerOptions markerOption = new MarkerOptions()
								.position(position)
								.title(info)
								.icon(BitmapDescriptorFactory.fromBitmap(curMarkerBM))
								.anchor((float) (((float) (markerDrawable.getIntrinsicWidth())) / 2.0 / (float) curMarkerBM.getWidth()), 0.5f)
								.infoWindowAnchor((float) (((float) (markerDrawable.getIntrinsicWidth())) / 2.0 / (float) curMarkerBM.getWidth()), 0);

						Marker marker = map.addMarker(markerOption);
						// The snippet carries the device id, which onMarkerClick and onResume use
						// to find the device.
						marker.setSnippet(deviceId);
						markersById.put(deviceId, marker);
					}
				}

				// Devices the reply no longer holds (removed, or another user's before a switch)
				// lose their marker and entry.
				Iterator<String> ids = markersById.keySet().iterator();
				while (ids.hasNext())
				{
					String id = ids.next();
					boolean listed = false;
					for (DeviceInfo device : devices)
					{
						// The loop goes through every device in the list and sets listed if any id
						// matches this marker's key.
						listed |= id.equals(String.valueOf(device.id));
					}
					if (!listed)
					{
						markersById.get(id).remove();
						devicesById.remove(id);
						ids.remove();
					}
				}

				// In device view the camera centres on the selected device, the address is looked
				// up and its info window is reopened after each refresh.
				selectedMarker = markersById.get(String.valueOf(PrefsStore.getInstance(MonitoringG.this).getSelectedDevice()));
				if (viewMode == 2)
				{
					if(selectedPosition != null)
					{
						map.moveCamera(CameraUpdateFactory.newLatLng(selectedPosition));
						addressLayout.setVisibility(View.VISIBLE);
						loadAddress(selectedPosition.latitude, selectedPosition.longitude);
					}
					if (selectedMarker != null)
					{
						selectedMarker.showInfoWindow();
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};


	@Override
	public boolean onMarkerClick(Marker marker)
	{
		// Returning false keeps the map's default click behaviour, which opens the info window and
		// moves the camera to the marker.
		viewMode = 2;
		selectedIndex = devices.size();
		selectDevice(marker.getSnippet());
		selectedMarker = marker;
		
		return false;
	}

	private void selectDevice(String deviceId)
	{
		// The device must be in devicesById; an id that is not there throws NullPointerException.
		PrefsStore.getInstance(this).setSelectedDevice(devicesById.get(deviceId).id);
		PrefsStore.getInstance(this).setSelectedDeviceName(devicesById.get(deviceId).name);
		PrefsStore.getInstance(this).setXm(devicesById.get(deviceId).isXm);
		boolean commandFound = false;
		// The command string comes from the Application device array entry with the selected id.
		// If no entry matches, the fixed default below is stored.
		for (int i = 0; i < Application.getDeviceArray().length(); i++)
		{
			try
			{
				JSONObject deviceObject = Application.getDeviceArray().getJSONObject(i);
				if (PrefsStore.getInstance(MonitoringG.this).getSelectedDevice() == deviceObject.getInt("id"))
				{
					PrefsStore.getInstance(this).setCommand(deviceObject.getString("sendCommand"));
					commandFound = true;
					break;
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		if (!commandFound)
		{
			PrefsStore.getInstance(this).setCommand("0-0-0-0-0");
		}
		
		// addressPending is set and the text cleared before loadAddress, so the lookup shows the
		// loading text instead of the previous device's address.
		addressPending = true;
		addressView.setText("");
		addressLayout.setVisibility(View.VISIBLE);
		loadAddress(devicesById.get(deviceId).lat, devicesById.get(deviceId).lng);
		selectedPosition = new LatLng(devicesById.get(deviceId).lat, devicesById.get(deviceId).lng);
	}

	@Override
	public void onMyLocationChange(Location loc)
	{
		// Ignores missing fixes and fixes where both coordinates lie within 1e-8 of zero.
		if(loc == null || loc.getLongitude() == 0 && loc.getLatitude() == 0 ||
				loc.getLongitude() < 0.00000001 && loc.getLatitude() < 0.00000001 &&
				loc.getLongitude() > -0.00000001 && loc.getLatitude() > -0.00000001)
		{
			return;
		}
		
		if(myLocation == null)
		{
			myLocation = new LatLng(loc.getLatitude(), loc.getLongitude());
			fitAllMarkers();
		}
		
		myLocation = new LatLng(loc.getLatitude(), loc.getLongitude());
		
		// In viewMode 1 every new fix recentres the camera on the user.
		if (viewMode == 1)
		{
			map.moveCamera(CameraUpdateFactory.newLatLng(myLocation));
		}
	}

	@Override
	public void onCameraChange(CameraPosition position)
	{
		// Any pan away from the followed point is undone. Once the camera target matches, the
		// check stops further moves.
		if (viewMode == 1 && myLocation != null)
		{
			if (position.target.latitude != myLocation.latitude || position.target.longitude != myLocation.longitude)
			{
				map.moveCamera(CameraUpdateFactory.newLatLng(myLocation));
			}
		}
		else if (viewMode == 2 && selectedPosition != null)
		{
			if (position.target.latitude != selectedPosition.latitude || position.target.longitude != selectedPosition.longitude)
			{
				map.moveCamera(CameraUpdateFactory.newLatLng(selectedPosition));
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The first press of Back opens the exit dialog. Held repeats are swallowed by the return
		// below without opening another one.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			confirmExit();
			return true;
		}
		// Back is always handled here; other keys, such as volume, go on as usual.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
	
	/**
	 * 显示提示对话框：确实是否退出系统
	 */
	protected void confirmExit() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(MonitoringG.this);
		dialog.setMessage(R.string.sure_to_exit);
		dialog.setTitle(R.string.notice);
		dialog.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						// On confirm, the Alert service is stopped first, then the process is
						// killed, which also ends the ticker and geocoder threads.
						Intent intent = new Intent();
						intent.setClass(MonitoringG.this, Alert.class);
						stopService(intent);
						android.os.Process.killProcess(android.os.Process.myPid());
						System.exit(0);
					}
				});
		dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialog.create().show();
	}
}
