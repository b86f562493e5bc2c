/*
 * Shows a device's warning messages in a paged list, fetched 30 at a time through GetWarnList and
 * appended as the user scrolls to the end. Every server call goes through ServerRequest with a
 * request code, and onResponse picks its branch by that code: 0 for a page, 2 for a single
 * long-press delete, 3 for deleting the checked rows and 4 for deleting all. The messages list is
 * shared by the adapter, the scroll listener and all reply handlers, and a delete only removes
 * rows once the server answers "1". Edit mode, switched by the delete and cancel buttons, shows a
 * checkbox per row whose state lives in selectedMessages.
 */
package com.fw.bw2.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.bw2.R;
import com.fw.gps.model.ExceptionMessage;
import com.fw.gps.util.PrefsStore;
import com.fw.gps.util.ServerRequest;
import com.fw.gps.util.ServerRequest.ResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceMessage extends Activity implements OnClickListener, ResponseListener {

	/**
	 * Rows shown by the adapter, in server order; pages are appended at the end, so index i here
	 * is list position i.
	 */
	private List<ExceptionMessage> messages;

	private MessageAdapter adapter;
	private ListView listView;
	/**
	 * The intent's nonzero deviceId extra wins over the device selected in preferences; an extra
	 * of 0 counts as absent.
	 */
	private int deviceId;
	/**
	 * 1-based page last requested; totalPages stays 0 until the first page reply sets it, so no
	 * further page is fetched before then.
	 */
	private int pageNo = 1;
	private int totalPages;
	/**
	 * One past the last visible row, updated on every scroll; compared with the adapter count to
	 * detect the list end.
	 */
	private int lastVisibleIndex;
	private int selectedPosition = -1;
	/**
	 * The exact object sent for single deletion; the code 2 reply removes it from messages with
	 * List.remove.
	 */
	private ExceptionMessage deletingMessage;
	/**
	 * Rows checked in edit mode; getView restores each checkbox from contains(), and the batch
	 * delete reply removes these same objects from messages.
	 */
	List<ExceptionMessage> selectedMessages = new ArrayList<ExceptionMessage>();
	LinearLayout bottomLayout;
	/**
	 * Read by getView when a row is drawn to decide whether its checkbox is shown.
	 */
	boolean editMode;

	/**
	 * Set when a page request goes out and cleared at the top of every reply, whatever its code,
	 * so the scroll listener does not start a second page load meanwhile.
	 */
	private boolean loading = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.devicemessage);
		messages = new LinkedList<ExceptionMessage>();
		deviceId = PrefsStore.getInstance(this).getSelectedDevice();
		if (getIntent().getIntExtra("deviceId", 0) != 0) {
			deviceId = getIntent().getIntExtra("deviceId", 0);
		}
		listView = (ListView) findViewById(R.id.listView);
		adapter = new MessageAdapter(this);
		findViewById(R.id.button_refresh).setOnClickListener(this);
		findViewById(R.id.button_back).setOnClickListener(this);
		findViewById(R.id.btn_del).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		findViewById(R.id.btn_del_select).setOnClickListener(this);
		findViewById(R.id.btn_del_all).setOnClickListener(this);
		listView.setAdapter(adapter);
		// A transparent cache colour hint lets the list background show through while scrolling.
		listView.setCacheColorHint(0);
		listView.setTextFilterEnabled(true);
		listView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Example: rows 25 to 30 visible gives 25 + 6 = 31, which equals getCount() when
				// 31 rows are loaded and the last is shown.
				lastVisibleIndex = firstVisibleItem + visibleItemCount;

			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case OnScrollListener.SCROLL_STATE_IDLE:
					// Load the next page once the list is scrolled to its end
					if ((lastVisibleIndex == adapter.getCount()) && pageNo < totalPages && !loading) {
						// Example: resSize 65 gives totalPages 3; after pages 1 and 2 (60 rows)
						// reaching the end fetches page 3, and then pageNo < totalPages fails so
						// nothing more is requested.
						pageNo++;
						loadMessages();
					}
					break;
				}
			}
		});

		listView.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Kept so the confirm handler knows which row to delete; only one long-press delete
				// is tracked at a time.
				selectedPosition = position;

				// The dialog is created first and its confirm and cancel buttons are attached to
				// the created dialog afterwards.
				AlertDialog dialog = new AlertDialog.Builder(DeviceMessage.this).setTitle(R.string.notice).setMessage(R.string.sure_to_delete)
						.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								dialog.dismiss();
							}

						}).create();
				dialog.setButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Request code 2 routes the reply to the single-delete branch of
						// onResponse through the listener set below.
						ServerRequest request = new ServerRequest(DeviceMessage.this, 2, true, "ClearExceptionMessageByID");
						HashMap<String, Object> params = new HashMap<String, Object>();

						// With login type 0 the user id is sent as ID, otherwise the device id;
						// the login type itself goes as TypeID.
						if (PrefsStore.getInstance(DeviceMessage.this).getLoginType() == 0) {
							params.put("ID", PrefsStore.getInstance(DeviceMessage.this).getUserId());
						} else {
							params.put("ID", deviceId);
						}
						params.put("TypeID", PrefsStore.getInstance(DeviceMessage.this).getLoginType());
						// The code 2 reply removes this message, wherever it then stands in the list.
						deletingMessage = messages.get(selectedPosition);
						params.put("ExceptionID", deletingMessage.id);
						request.setResponseListener(DeviceMessage.this);
						request.execute(params);
						dialog.dismiss();
					}
				});
				dialog.setButton2(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				dialog.show();
				return false;
			}
		});

		loadMessages();
		bottomLayout = (LinearLayout) findViewById(R.id.ll_bottom);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.button_back:
			finish();
			break;
		case R.id.button_refresh:
			// Cleared first because replies append to the list, so page 1 must land in an empty
			// list. The checked rows go with it, as the reloaded rows are new objects.
			messages.clear();
			selectedMessages.clear();
			adapter.notifyDataSetChanged();
			pageNo = 1;
			loadMessages();
			break;
		// Enters edit mode: the delete button is swapped for cancel and the bottom bar is shown.
		case R.id.btn_del:
			findViewById(R.id.btn_cancel).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_del).setVisibility(View.INVISIBLE);
			bottomLayout.setVisibility(View.VISIBLE);
			editMode = true;
			break;
		// Leaves edit mode locally: all checks are dropped and no request is sent.
		case R.id.btn_cancel:
			findViewById(R.id.btn_cancel).setVisibility(View.INVISIBLE);
			findViewById(R.id.btn_del).setVisibility(View.VISIBLE);
			selectedMessages.clear();
			bottomLayout.setVisibility(View.GONE);
			editMode = false;
			break;
		case R.id.btn_del_select:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.sure_del_select);
			builder.setTitle(R.string.notice);
			builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// With nothing checked the dialog just closes and no request is made, which
					// also keeps the comma trim below from running on an empty buffer.
					if (selectedMessages.isEmpty()) {
						return;
					}
					// Comma-separated list of the selected message ids
					StringBuffer buffer = new StringBuffer();
					for (ExceptionMessage message : selectedMessages) {
						buffer.append(message.id).append(",");
					}
					// Drops the trailing comma; example: ids 12 and 15 give "12,15".
					buffer.deleteCharAt(buffer.length() - 1);
					deleteMessages(buffer.toString(), deleteSelectCode);
				}
			});

			builder.setNegativeButton(R.string.cancel, null);

			builder.create().show();
			break;
		case R.id.btn_del_all:
			builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.sure_del_select);
			builder.setTitle(R.string.notice);
			builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// "0" is sent as the id list; the code 4 reply then clears the whole list.
					deleteMessages("0", deleteAllCode);
				}
			});

			builder.setNegativeButton(R.string.cancel, null);

			builder.create().show();
			break;
		}

	}

	/**
	 * Batch delete request codes; they must differ from 0 (page load) and 2 (single delete)
	 * because onResponse picks its branch by code alone.
	 */
	final int deleteSelectCode = 3;
	final int deleteAllCode = 4;

	/**
	 * Requests page pageNo of 30 rows for deviceId with TypeID fixed at 1, plus the stored time
	 * zone and the UI language; the reply arrives under code 0.
	 */
	private void loadMessages() {
		loading = true;
		ServerRequest request = new ServerRequest(this, 0, true, "GetWarnList", true);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("ID", deviceId);
		params.put("PageNo", pageNo);
		params.put("PageCount", 30);
		params.put("TypeID", 1);
		params.put("TimeZones", PrefsStore.getInstance(this).getTimeZone());
		params.put("Language", getResources().getConfiguration().locale.getLanguage());
		request.setResponseListener(this);
		request.execute(params);

	}

	/**
	 * Sends the id list under the given code so onResponse can tell a delete of checked rows from
	 * a delete of all.
	 */
	private void deleteMessages(String ids, int code) {
		ServerRequest request = new ServerRequest(this, code, true, "DeleteExceptionMessage", true);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("ID", deviceId);
		params.put("TypeID", 1);
		params.put("ExceptionIds", ids);
		request.setResponseListener(this);
		request.execute(params);
	}

	@Override
	public void onResponse(String url, int code, String response) {
		loading = false;
		
		try {
			if (code == 0) {
				JSONObject root = new JSONObject(response);
				int state = root.getInt("state");
				// State 0 means rows follow, 2002 means no result, and any other state shows the
				// data error toast.
				if (state == 0) {
					JSONArray array = root.getJSONArray("arr");
					// 30 messages per page, rounded up
					totalPages = (root.getInt("resSize") + 29) / 30;
					int size = array.length();
					for (int i = 0; i < size; i++) {
						JSONObject obj = array.getJSONObject(i);
						ExceptionMessage message = new ExceptionMessage();
						message.id = obj.getInt("id");
						message.createDate = obj.getString("createDate");
						message.deviceDate = obj.getString("deviceDate");
						message.name = obj.getString("name");
						message.warn = obj.getString("warn");
						// Appended, never inserted, so a refresh must clear the list before page 1
						// arrives.
						messages.add(message);
					}

					adapter.notifyDataSetChanged();
				} else if (state == 2002) {

					Toast.makeText(this, R.string.no_result, 3000).show();
				} else {
					Toast.makeText(this, R.string.getdataerror, 3000).show();
				}
			} else if (code == 2) {

				// Like the other deletes, only a body of exactly "1" counts as success; then the
				// message recorded by the long press is removed and the stored position cleared.
				if (response.equals("1")) {
					messages.remove(deletingMessage);
					selectedPosition = -1;
					adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.deleteFailed, 3000).show();
				}
			} else if (code == deleteSelectCode) {
				if (response.equals("1")) {
					// Each checked object is removed, then edit mode is left the same way the
					// cancel button does it.
					for (ExceptionMessage message : selectedMessages) {
						messages.remove(message);
					}
					findViewById(R.id.btn_cancel).setVisibility(View.INVISIBLE);
					findViewById(R.id.btn_del).setVisibility(View.VISIBLE);
					selectedMessages.clear();
					bottomLayout.setVisibility(View.GONE);
					editMode = false;
					adapter.notifyDataSetChanged();
					Toast.makeText(this, R.string.deleteSuccess, 3000).show();

				} else {
					Toast.makeText(this, R.string.deleteFailed, 3000).show();
				}
			} else if (code == deleteAllCode) {
				if (response.equals("1")) {
					// All rows go; pageNo and totalPages keep their values.
					messages.clear();
					findViewById(R.id.btn_cancel).setVisibility(View.INVISIBLE);
					findViewById(R.id.btn_del).setVisibility(View.VISIBLE);
					selectedMessages.clear();
					bottomLayout.setVisibility(View.GONE);
					editMode = false;
					adapter.notifyDataSetChanged();
					Toast.makeText(this, R.string.deleteSuccess, 3000).show();

				} else {
					Toast.makeText(this, R.string.deleteFailed, 3000).show();
				}
			}
		} catch (JSONException e) {

			// A malformed body or missing key lands here; rows already appended from that reply
			// stay in messages.
			e.printStackTrace();
			Toast.makeText(this, R.string.getdataerror, 3000).show();
		}

	}

	/**
	 * Reads the activity's messages and selectedMessages directly and inflates a new row on every
	 * getView call.
	 */
	private class MessageAdapter extends BaseAdapter {

		private Context context;

		public MessageAdapter(Context context) {
			super();
			this.context = context;
		}

		@Override
		public int getCount() {
			return messages.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the message; row data is read with
			// messages.get(position).
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RelativeLayout layout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.message_list_item, parent, false);
			final CheckBox checkBox = (CheckBox) layout.findViewById(R.id.cb);
			// Rows are rebuilt each time, so the checked state must be restored from
			// selectedMessages.
			checkBox.setChecked(selectedMessages.contains(messages.get(position)));
			if (editMode) {
				checkBox.setVisibility(View.VISIBLE);
			} else {
				checkBox.setVisibility(View.GONE);
			}
			// Copied to a final local so the click listener below can read the row position.
			final int p = position;
			checkBox.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// By the time onClick runs the checkbox has already toggled, so checked means
					// add and unchecked means remove.
					if (checkBox.isChecked()) {
						selectedMessages.add(messages.get(p));
					} else {
						selectedMessages.remove(messages.get(p));
					}
				}
			});
			TextView nameView = (TextView) layout.findViewById(R.id.list_item_textView_Name);
			nameView.setText(messages.get(position).name);
			// Read messages are drawn grey (96, 96, 96) and unread ones black; the same rule is
			// applied to all three text views.
			if (messages.get(position).read) {
				nameView.setTextColor(Color.rgb(96, 96, 96));
			} else {
				nameView.setTextColor(Color.rgb(0, 0, 0));
			}
			TextView statusView = (TextView) layout.findViewById(R.id.list_item_textView_Status);
			statusView.setText(messages.get(position).warn);
			if (messages.get(position).read) {
				statusView.setTextColor(Color.rgb(96, 96, 96));
			} else {
				statusView.setTextColor(Color.rgb(0, 0, 0));
			}
			TextView sendTimeView = (TextView) layout.findViewById(R.id.list_item_textView_SendTime);
			sendTimeView.setText(messages.get(position).createDate);
			if (messages.get(position).read) {
				sendTimeView.setTextColor(Color.rgb(96, 96, 96));
			} else {
				sendTimeView.setTextColor(Color.rgb(0, 0, 0));
			}
			return layout;
		}
	}

}
