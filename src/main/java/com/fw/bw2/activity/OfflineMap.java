/*
 * Lists the cities offered by the Baidu offline map engine together with the map packages already
 * on the device, and lets the user start, pause, update or remove those packages. The engine is
 * created and initialised in onCreate before setupViews reads both lists into fields, and the two
 * adapters read those fields on every getView. refreshUpdates reloads the downloaded list after a
 * remove and whenever the engine reports download progress through onGetOfflineMapState. A radio
 * group switches which of the two list layouts is visible, and the engine is destroyed in
 * onDestroy.
 */
package com.fw.bw2.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.offline.MKOLSearchRecord;
import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.baidu.mapapi.map.offline.MKOfflineMapListener;
import com.fw.bw2.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 离线地图
 * 说明：展示城市列表，下载、暂停、更新和删除离线地图。
 */

public class OfflineMap extends Activity implements MKOfflineMapListener {
	
	/**
	 * Created and initialised in onCreate before setupViews queries it. Every list, start, pause
	 * and remove call goes through it until onDestroy releases it.
	 */
	private MKOfflineMap offlineMap = null;
	/**
	 * Snapshot of local package info that UpdateListAdapter reads by position. refreshUpdates
	 * replaces the whole list rather than editing it in place.
	 */
	private ArrayList<MKOLUpdateElement> updateElements = null;
	/**
	 * Holds the same elements keyed by the city ID as a string, so city 131 is stored under "131".
	 * It is rebuilt each time updateElements is.
	 */
	private HashMap<String, MKOLUpdateElement> updateElementsById = null;
	/**
	 * Cities available for download. The list is loaded once in setupViews and read by position in
	 * CityListAdapter and in the download dialog.
	 */
	private ArrayList<MKOLSearchRecord> cityRecords = null;
	private CityListAdapter cityAdapter;
	private RadioGroup modeGroup;
	private UpdateListAdapter updateAdapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.offlinemap);
		modeGroup = (RadioGroup)findViewById(R.id.rg);
		// Switching tabs only changes which layout is visible; neither list is reloaded here.
		modeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
					case R.id.rbtn_cl:
						showCityList();
						break;
					case R.id.rbtn_down:
						showDownloadList();
						break;
					default:
						break;
				}
			}
		});
		offlineMap = new MKOfflineMap();
		// init registers this activity as the engine's listener, so onGetOfflineMapState receives
		// its progress events.
		offlineMap.init(this);
		findViewById(R.id.button_back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						finish();
					}
				});
		// Must run after init because setupViews reads the city list and update info from the
		// engine.
		setupViews();
	}
	 
	/**
	 * 初始化各种控件
	 */
	private void setupViews() {
		ListView cityList = (ListView) findViewById(R.id.allcitylist);
		// A null result is replaced with an empty list so that getCount returns 0 instead of
		// failing on size().
		cityRecords = offlineMap.getOfflineCityList();
		if (cityRecords == null) {
			cityRecords = new ArrayList<MKOLSearchRecord>();
		}
		cityAdapter = new CityListAdapter(this);
		cityList.setAdapter(cityAdapter);
		cityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				AlertDialog.Builder builder = new AlertDialog.Builder(OfflineMap.this);
				builder.setMessage("确定要下载"+ cityRecords.get(position).cityName+ "的离线地图吗");
				builder.setTitle("提示");
				builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,	int which) {
								dialog.dismiss();
								// The position is captured when the row is clicked and read again
								// when the user confirms. Download progress then arrives through
								// onGetOfflineMapState, which adds the city to the downloaded
								// list.
								offlineMap.start(cityRecords.get(position).cityID);}
						});
				builder.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					}
					});
					builder.create().show();
				}
			});

		updateElementsById = new HashMap<String, MKOLUpdateElement>();
		updateElements = offlineMap.getAllUpdateInfo();
		if (updateElements == null) {
			updateElements = new ArrayList<MKOLUpdateElement>();
		}
		for (MKOLUpdateElement e : updateElements) {
			// Keys are built as "" + cityID, so a lookup must use the decimal string form of the
			// ID.
			updateElementsById.put("" + e.cityID, e);
		}
		ListView updateList = (ListView) findViewById(R.id.localmaplist);
		updateAdapter = new UpdateListAdapter();
		updateList.setAdapter(updateAdapter);
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.citylist_layout);
		LinearLayout localmapLayout = (LinearLayout) findViewById(R.id.localmap_layout);
		// The city list starts visible and the downloaded list hidden until the second radio
		// button is checked.
		localmapLayout.setVisibility(View.GONE);
		linearLayout.setVisibility(View.VISIBLE);
	}
	
	public void showCityList() {
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.citylist_layout);
		LinearLayout localmapLayout = (LinearLayout) findViewById(R.id.localmap_layout);
		localmapLayout.setVisibility(View.GONE);
		linearLayout.setVisibility(View.VISIBLE);
	}

	public void showDownloadList() {
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.citylist_layout);
		LinearLayout localmapLayout = (LinearLayout) findViewById(R.id.localmap_layout);
		localmapLayout.setVisibility(View.VISIBLE);
		linearLayout.setVisibility(View.GONE);
	}
	
	/**
	 * 刷新已下载的离线地图列表
	 */
	public void refreshUpdates() {
		// The engine is queried again instead of patching the old list, so removals, new cities
		// and progress are all picked up together.
		updateElements = offlineMap.getAllUpdateInfo();
		if (updateElements == null) {
			updateElements = new ArrayList<MKOLUpdateElement>();
		}
		// The map is cleared before refilling so that removed cities do not stay in it.
		updateElementsById.clear();
		for (MKOLUpdateElement e : updateElements) {
			updateElementsById.put("" + e.cityID, e);
		}
		updateAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * 根据城市列表的位置适配数据
	 */
	private class CityListAdapter extends BaseAdapter {
		private Context context;

		public CityListAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return cityRecords.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than a record; getView indexes cityRecords directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			RelativeLayout layout = null;
			// A recycled row is reused when one is supplied; a row is inflated only when none is.
			if (view == null) {
				layout = (RelativeLayout) LayoutInflater.from(context).inflate(
						R.layout.offlinemap_all_item, parent, false);
			} else {
				layout = (RelativeLayout) view;
			}
			TextView title = (TextView) layout.findViewById(R.id.textView_title);
			title.setText(cityRecords.get(position).cityName);
			TextView size = (TextView) layout.findViewById(R.id.textView_size);
			size.setText(formatSize(cityRecords.get(position).size));
			return layout;
		}
	}

	/**
	 * 已下载离线地图列表的适配器
	 */
	public class UpdateListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return updateElements.size();
		}

		@Override
		public Object getItem(int position) {
			return updateElements.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MKOLUpdateElement e = (MKOLUpdateElement) getItem(position);
			if (convertView == null) {
				// Rows are inflated without a parent the first time and reused afterwards, so
				// bindView must reset every label and listener on each call.
				convertView = View.inflate(OfflineMap.this, R.layout.offlinemap_loc_item, null);
			}
			bindView(convertView, e);
			return convertView;
		}

		void bindView(View view, final MKOLUpdateElement element) {
			Button start = (Button) view.findViewById(R.id.start);
			Button remove = (Button) view.findViewById(R.id.remove);
			TextView title = (TextView) view.findViewById(R.id.title);
			TextView update = (TextView) view.findViewById(R.id.update);
			TextView ratio = (TextView) view.findViewById(R.id.ratio);
			ratio.setText(element.ratio + "%");
			title.setText(element.cityName);
			if (element.update) {
				update.setText("可更新");
			} else {
				update.setText("最新");
			}
			// The label is chosen by priority: suspended gives start, downloading gives pause, an
			// available update gives update, an unfinished package gives start. A package at 100
			// percent with no update shows a disabled update button.
			if (element.status == MKOLUpdateElement.SUSPENDED) {
				start.setText("开始");
				start.setEnabled(true);
			} else if (element.status == MKOLUpdateElement.DOWNLOADING) {
				start.setText("暂停");
				start.setEnabled(true);
			} else if (element.update) {
				start.setText("更新");
				start.setEnabled(true);
			} else if (element.ratio < 100) {
				start.setText("开始");
				start.setEnabled(true);
			} else {
				start.setText("更新");
				start.setEnabled(false);
			}
			remove.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					offlineMap.remove(element.cityID);
					refreshUpdates();
				}
			});
			start.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Click handling checks the ratio before the update flag, the reverse of the
					// label order. For example, with ratio 40, update true and status neither
					// suspended nor downloading, the label reads update but a click calls start.
					if (element.status == MKOLUpdateElement.SUSPENDED) {
						offlineMap.start(element.cityID);
					} else if (element.status == MKOLUpdateElement.DOWNLOADING) {
						offlineMap.pause(element.cityID);
					} else if (element.ratio < 100) {
						offlineMap.start(element.cityID);
					} else if (element.update) {
						// Updating removes the local package and then starts a fresh download of
						// the same city.
						offlineMap.remove(element.cityID);
						offlineMap.start(element.cityID);
					}
					// This only rebinds the rows from the current elements. It does not re-query
					// the engine, so new state appears once onGetOfflineMapState triggers
					// refreshUpdates.
					updateAdapter.notifyDataSetChanged();
				}
			});
		}
	}
	/**
	 * 将离线包大小格式化为 K 或 M 字符串
	 */
	public String formatSize(int size) {
		String sizeStr = null;
		// Sizes below 1 MiB use integer kilobytes, truncated: 500000 / 1024 = 488.28 gives "488K".
		// Larger sizes use one decimal: 1500000 / 1048576 = 1.43 gives "1.4M". The decimal
		// separator follows the default locale.
		if (size < 1024 * 1024) {
			sizeStr = String.format("%dK", size / (1024));
		} else {
			sizeStr = String.format("%.1fM", (double) size / (1024 * 1024));
		}
		return sizeStr;
	}

	@Override
	protected void onDestroy() {
		// The engine is released before super.onDestroy. The adapters and listeners use
		// offlineMap, so nothing may call it after this point.
		offlineMap.destroy();
		super.onDestroy();
	}

	@Override
	public void onGetOfflineMapState(int type, int state) {
		switch (type) {
		case MKOfflineMap.TYPE_DOWNLOAD_UPDATE: {
			// For download updates, state is the city ID. The list is refreshed only when the
			// engine has update info for that city.
			MKOLUpdateElement update = offlineMap.getUpdateInfo(state);
			if (update != null) {
				refreshUpdates();
			}
		}
			break;
		case MKOfflineMap.TYPE_NEW_OFFLINE:
			// For new packages, state is a count and is only logged.
			Log.d("OfflineDemo", String.format("add offlinemap num:%d", state));
			break;
		default:
			break;
		}
	}

}
