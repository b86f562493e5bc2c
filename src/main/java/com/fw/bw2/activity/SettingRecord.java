/*
 * Shows the selected device's command history as a paged list fetched from the server. loadRecords
 * asks "GetCommandList" for the page in pageNo, at 30 rows per page. onResponse appends the
 * returned rows to the shared records list and recomputes pageTotal, and RecordAdapter draws its
 * rows straight from that list. Stopping a scroll at the end of the list requests the next page,
 * while the refresh button empties the list and starts again from page 1. The loading flag is set
 * before each request and cleared on any reply, and the scroll listener checks it before asking
 * for another page.
 */
package com.fw.bw2.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.bw2.R;
import com.fw.gps.util.PrefsStore;
import com.fw.gps.util.ServerRequest;
import com.fw.gps.util.ServerRequest.ResponseListener;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//查看历史记录
public class SettingRecord extends Activity implements ResponseListener {
	private ListView listView;
	private RecordAdapter adapter;

	/**
	 * One past the index of the last visible row, rewritten on every scroll callback; it equals
	 * the adapter count when the final row is on screen.
	 */
	private int lastVisibleIndex;

	private int pageNo = 1;// 请求数据页码
	/**
	 * Starts at 0, so until the first reply arrives the check pageNo < pageTotal fails and
	 * scrolling requests nothing.
	 */
	private int pageTotal;// 总共页数

	private boolean loading = false;

	/**
	 * Rows in arrival order; each page is appended after the earlier ones.
	 */
	private List<JSONObject> records; // 历史记录

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.settingrecord);

		// Must exist before the adapter is attached, because getCount reads its size.
		records = new LinkedList<JSONObject>();
		listView = (ListView) findViewById(R.id.listView);

		adapter = new RecordAdapter(SettingRecord.this);

		listView.setAdapter(adapter);
		listView.setCacheColorHint(0);
		listView.setTextFilterEnabled(true);
		listView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// For example, firstVisibleItem 25 and visibleItemCount 5 give 30, which matches
				// the adapter count after one full page.
				lastVisibleIndex = firstVisibleItem + visibleItemCount;
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case OnScrollListener.SCROLL_STATE_IDLE:
					// Example: 30 rows loaded and resSize 45 give pageTotal 2, so pageNo 1 < 2 and
					// page 2 is requested.
					if (lastVisibleIndex == adapter.getCount()) {
						if (pageNo < pageTotal && !loading) {
							pageNo++;
							loadRecords();
						}
					}
					break;
				}
			}
		});
		findViewById(R.id.button_refresh).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The list is emptied and redrawn at once, so old rows are not shown while
						// page 1 reloads, and the reply for page 1 becomes the only data.
						records.clear();
						adapter.notifyDataSetChanged();
						pageNo = 1; // 重新设置请求数据的页码
						loadRecords();
					}
				});
		findViewById(R.id.button_back).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		loadRecords();
	}

	// 获取指令列表
	private void loadRecords() {
		loading = true;
		// Request code 0 is the value onResponse checks before it parses the reply.
		ServerRequest req = new ServerRequest(SettingRecord.this, 0, true,
				"GetCommandList");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("SN", "");
		params.put("DeviceID", PrefsStore.getInstance(SettingRecord.this)
				.getSelectedDevice());
		params.put("PageNo", pageNo);
		// This page size must stay in step with the 30 used to compute pageTotal in onResponse.
		params.put("PageCount", 30);
		String timezone = PrefsStore.getInstance(SettingRecord.this)
				.getTimeZone();
		params.put("TimeZones", timezone);
		String language = getResources().getConfiguration().locale
				.getLanguage();
		params.put("Language", language);
		req.setResponseListener(SettingRecord.this);
		req.execute(params);
	}

	@Override
	public void onResponse(String url, int code, String response) {
		// Cleared before parsing, so an error state or bad JSON still lets a later scroll request
		// pages.
		loading = false;
		if (code == 0) { // 获取指令列表
			try {
				JSONObject json = new JSONObject(response);
				int state = json.getInt("state");
				if (state == 0) {
					JSONArray jsonArray = json.getJSONArray("commandArr");
					int resSize = json.getInt("resSize");
					// Rounds up: resSize 61 gives (61 + 29) / 30 = 3 pages, 60 gives 2, and 0
					// gives 0.
					this.pageTotal = (resSize + 29) / 30;
					for (int i = 0, m = jsonArray.length(); i < m; i++) {
						JSONObject record = jsonArray.getJSONObject(i);
						records.add(record);
					}
					adapter.notifyDataSetChanged();
				} else if (state == 2002) {
					// State 2002 and every other nonzero state show a message and leave the
					// records and pageTotal as they were.
					Toast.makeText(SettingRecord.this, R.string.no_result,
							3000).show();
				} else {
					Toast.makeText(SettingRecord.this, R.string.getdataerror,
							3000).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads the activity's records list directly, so each change to that list must be followed by
	 * notifyDataSetChanged.
	 */
	private class RecordAdapter extends BaseAdapter {

		private Context context;

		public RecordAdapter(Context context) {
			super();
			this.context = context;
		}

		@Override
		public int getCount() {
			return records.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RelativeLayout layout = null;
			if (convertView == null) {
				layout = (RelativeLayout) LayoutInflater.from(context).inflate(
						R.layout.settingrecord_list_item, parent, false);
			} else {
				layout = (RelativeLayout) convertView;
			}
			TextView commandNameTextView = (TextView) layout
					.findViewById(R.id.list_item_textView_Name);
			TextView commandStatusTextView = (TextView) layout
					.findViewById(R.id.list_item_textView_Status);
			TextView commandSendTimeTextView = (TextView) layout
					.findViewById(R.id.list_item_textView_SendTime);
			TextView commandReTimeTextView = (TextView) layout
					.findViewById(R.id.list_item_textView_ReTime);
			TextView commandTextView = (TextView) layout
					.findViewById(R.id.list_item_textView_Command);
			// A JSONException at any field stops the rest of the row from being filled; later
			// views keep what a recycled row last showed.
			try {
				commandNameTextView.setText(records.get(position).getString(
						"commandName"));
				commandSendTimeTextView.setText(getResources().getString(
						R.string.sendtime)
						+ ":"
						+ records.get(position).getString("sendDate"));
				// The response-time line is filled only when responseDate is non-empty; otherwise
				// it is cleared, so a recycled row does not keep another record's time.
				if (records.get(position).getString("responseDate").length() > 0) {
					commandReTimeTextView.setText(getResources().getString(
							R.string.responsetime)
							+ ":"
							+ records.get(position).getString("responseDate"));
				} else {
					commandReTimeTextView.setText("");
				}
				// 判断指令发送状态
				if (records.get(position).getInt("isResponse") == 1) {
					// isResponse takes precedence: a record with a reply reads as success, one
					// with isSend 1 but no reply reads as sending, and any other reads as waiting.
					commandStatusTextView
							.setText(R.string.commandsendsuccess);
				} else {
					if (records.get(position).getInt("isSend") == 1) {
						commandStatusTextView.setText(R.string.commandsending);
					} else {
						commandStatusTextView
								.setText(R.string.commandwaitsend);
					}
				}
				if (records.get(position).getString("responseText").length() > 0) {
					commandTextView.setVisibility(View.VISIBLE);
					commandTextView.setText(records.get(position).getString(
							"responseText"));
				} else {
					// GONE rather than INVISIBLE, so a row without response text takes no space
					// for it.
					commandTextView.setVisibility(View.GONE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return layout;
		}

	}

}
