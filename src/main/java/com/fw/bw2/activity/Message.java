/*
 * Shows the logged-in user's warning messages in a paged list and lets the user delete them one at
 * a time, by checked rows, or all at once. Pages are fetched through ServerRequest and appended to
 * messages as the user scrolls to the end. Every request reports back to onResponse, which tells
 * the requests apart by their type and updates messages, selectedItems and the delete-mode
 * controls. The adapter reads messages, selectedItems and deleteMode directly, so a change to them
 * shows only after notifyDataSetChanged. onResume restarts the list from page 1 whenever the
 * stored user id differs from the last one loaded.
 */
package com.fw.bw2.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.bw2.R;
import com.fw.bw2.service.Alert;
import com.fw.gps.model.ExceptionMessage;
import com.fw.gps.util.PrefsStore;
import com.fw.gps.util.ServerRequest;
import com.fw.gps.util.TextUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists warning messages 30 per page. Supports single delete by long click, deleting checked rows
 * and deleting all. Request types: 0 loads a page, 1 deletes one row, 3 deletes the checked rows,
 * 4 deletes all. onResponse branches on these.
 */
public class Message extends Activity implements View.OnClickListener,ServerRequest.ResponseListener{
	private ListView listView;
	private MessageAdapter adapter;
	/**
	 * User id whose list is shown. As an int field it starts at 0, so the first onResume loads the
	 * list unless the stored id is also 0.
	 */
	int lastUserId;
	private List<ExceptionMessage> messages;
	/**
	 * Number of pages, derived from resSize in onResponse. It stays 0 until a page arrives, which
	 * keeps the scroll listener from requesting more.
	 */
	private int pageTotal;
	/**
	 * Index just past the last row on screen, refreshed by every onScroll call.
	 */
	private int lastVisibleIndex;
	/**
	 * 1-based page sent as PageNo; raised by one before each further page is requested.
	 */
	private int pageNo = 1;
	/**
	 * Position of the long-pressed row, or -1 when no single delete is pending.
	 */
	private int selectedPosition = -1;
	private ExceptionMessage deletingMessage;
	TextView titleView;
	LinearLayout bottomLayout;

	/**
	 * True while the bottom bar and checkboxes are shown; getView reads it to show or hide each
	 * row's checkbox.
	 */
	boolean deleteMode;
	/**
	 * Messages checked in delete mode, taken from messages itself so that contains and remove find
	 * the same entries. Cleared on cancel, refresh, user change and a successful bulk delete.
	 */
	List<ExceptionMessage> selectedItems = new ArrayList<ExceptionMessage>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.message);

		messages = new LinkedList<ExceptionMessage>();
		listView = (ListView) findViewById(R.id.listView);
		adapter = new MessageAdapter(this);
		listView.setAdapter(adapter);
		listView.setCacheColorHint(0);
		listView.setTextFilterEnabled(true);

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE :
					// Loads the next page only when scrolling stops with the last row on screen,
					// pages remain and no load is pending. Example: 30 rows loaded and rows 22 to
					// 29 shown gives lastVisibleIndex 22 + 8 = 30, equal to getCount, so page 2 is
					// requested if pageTotal is at least 2.
					if ((lastVisibleIndex == adapter.getCount())
							&& (pageNo < pageTotal)&&!loading) {
						pageNo++;
						loadWarnList();
					}
					break;
				}
			}

			public void onScroll(AbsListView list, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				lastVisibleIndex = firstVisibleItem + visibleItemCount;
			}

		});
		
		findViewById(R.id.button_refresh).setOnClickListener(this);
		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.btn_del).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		findViewById(R.id.btn_del_select).setOnClickListener(this);
		findViewById(R.id.btn_del_all).setOnClickListener(this);


		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(final AdapterView<?> arg0,
										   final View view, final int  position, final long id) {
				// Kept so that the confirm handler knows which row to delete.
				selectedPosition = position;
				AlertDialog dlg = new AlertDialog.Builder(Message.this)
						.setTitle(R.string.notice)
						.setMessage(R.string.sure_to_delete)
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								dialog.dismiss();
							}
						}).create();
				dlg.setButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Type 1 routes the reply to the single-delete branch of onResponse.
						ServerRequest request = new ServerRequest(Message.this,
								1, true, "ClearExceptionMessageByID");
						HashMap<String, Object> kvs = new HashMap<String, Object>();
						// Login type 0 identifies the owner by user id, any other login type by
						// the selected device; TypeID carries the login type along.
						if (PrefsStore.getInstance(Message.this).getLoginType() == 0) {
							kvs.put("ID", PrefsStore.getInstance(Message.this).getUserId());
						} else {
							kvs.put("ID", PrefsStore.getInstance(Message.this).getSelectedDevice());
						}
						kvs.put("TypeID", PrefsStore.getInstance(Message.this).getLoginType());
						// The type 1 result removes this message, wherever it then stands in the list.
						deletingMessage = messages.get(selectedPosition);
						kvs.put("ExceptionID", deletingMessage.id);
						request.setResponseListener(Message.this);
						request.execute(kvs);
						dialog.dismiss();
					}
				});
				dlg.setButton2(getResources().getString(R.string.cancel),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								dialog.dismiss();
							}
						});
				dlg.show();
				return false;
			}

		});

		titleView = (TextView) findViewById(R.id.textView_Title);
		bottomLayout = (LinearLayout) findViewById(R.id.ll_bottom);
	}

	/**
	 * Delete mode is entered and left here by swapping the delete and cancel buttons and showing
	 * or hiding the bottom bar.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.button_refresh:
				// The list is cleared before reloading page 1, because loaded pages are appended.
				// The checked rows go with it, as the reloaded rows are new objects.
				messages.clear();
				selectedItems.clear();
				adapter.notifyDataSetChanged();
				pageNo = 1;
				loadWarnList();
				break;
			case R.id.btn_left:
				startActivity(new Intent(this, UserList.class));
				break;
			case R.id.btn_del:
				findViewById(R.id.btn_cancel).setVisibility(View.VISIBLE);
				findViewById(R.id.btn_del).setVisibility(View.GONE);
				bottomLayout.setVisibility(View.VISIBLE);
				deleteMode = true;
				break;
			case R.id.btn_cancel:
				findViewById(R.id.btn_cancel).setVisibility(View.GONE);
				findViewById(R.id.btn_del).setVisibility(View.VISIBLE);
				// The selection is dropped on cancel so old checks do not reappear the next time
				// delete mode opens.
				selectedItems.clear();
				bottomLayout.setVisibility(View.GONE);
				deleteMode = false;
				break;
			case R.id.btn_del_select:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.sure_del_select);
				builder.setTitle(R.string.notice);
				builder.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// Joins the checked ids with commas. For example, ids 5 and 9 give
								// "5,9," and the trailing comma is trimmed below to "5,9".
								StringBuffer sb = new StringBuffer();
								for (ExceptionMessage message : selectedItems){
									sb.append(message.id);
									sb.append(",");
								}
								// nothing selected: nothing to delete
								if (sb.length() == 0) {
									return;
								}
								sb.deleteCharAt(sb.length()-1);
								deleteExceptions(sb.toString(),deleteSelectedType);
							}
						});
				builder.setNegativeButton(R.string.cancel, null);
				builder.create().show();
				break;
			case R.id.btn_del_all:
				AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
				builder1.setMessage(R.string.sure_del_select);
				builder1.setTitle(R.string.notice);
				builder1.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// Passes the literal "0" instead of an id list. On success the
								// type 4 branch clears every loaded row, not only the checked
								// ones.
								deleteExceptions("0", deleteAllType);
							}
						});
				builder1.setNegativeButton(R.string.cancel, null);
				builder1.create().show();
				break;
		}
	}

	/**
	 * Set while a page request is out so that scrolling cannot start a second one. It is cleared
	 * at the start of every onResponse, whatever the request type.
	 */
	private boolean loading = false;

	/**
	 * Requests page pageNo for the stored user id; the reply arrives as type 0 and its rows are
	 * appended. Unlike the deletes, it always sends the user id with TypeID 0, whatever the login
	 * type.
	 */
	private void loadWarnList() {
		loading = true;
		ServerRequest request = new ServerRequest(this, 0, true,
				"GetWarnList", true);
		HashMap<String, Object> kvs = new HashMap<String, Object>();
		kvs.put("ID", PrefsStore.getInstance(Message.this).getUserId());
		kvs.put("PageNo", pageNo);
		// Must stay equal to the 30 used to derive pageTotal in onResponse.
		kvs.put("PageCount", 30);
		kvs.put("TypeID", 0);
		kvs.put("TimeZones", PrefsStore.getInstance(this).getTimeZone());
		kvs.put("Language", getResources().getConfiguration().locale.getLanguage());
		request.setResponseListener(Message.this);
		request.execute(kvs);
	}

	@Override
	protected void onResume() {
		// Only a change of user resets paging, selection and the list. Coming back to the screen
		// for the same user keeps the pages already loaded.
		if (lastUserId != PrefsStore.getInstance(Message.this).getUserId()) {
			pageTotal = 0;
			pageNo = 1;
			selectedPosition = -1;
			lastVisibleIndex = 0;
			messages.clear();
			selectedItems.clear();
			adapter.notifyDataSetChanged();

			lastUserId = PrefsStore.getInstance(Message.this).getUserId();
			titleView.setText(TextUtil.truncate(25,
					PrefsStore.getInstance(Message.this).getUName()));
			loadWarnList();
		}
		super.onResume();
	}

	// requestType 3: delete the selected messages, 4: delete all messages
	private void deleteExceptions(String exceptionIds, int requestType) {
		// The request type is passed through and returned as the type argument of onResponse.
		ServerRequest request = new ServerRequest(this, requestType, true, "DeleteExceptionMessage", true);
		HashMap<String, Object> kvs = new HashMap<String, Object>();
		// Same ID choice as the single delete: the user id for login type 0, otherwise the
		// selected device.
		if (PrefsStore.getInstance(this).getLoginType() == 0) {
			kvs.put("ID", PrefsStore.getInstance(this).getUserId());
		} else {
			kvs.put("ID", PrefsStore.getInstance(this).getSelectedDevice());
		}
		kvs.put("TypeID", PrefsStore.getInstance(this).getLoginType());
		kvs.put("ExceptionIds", exceptionIds);
		request.setResponseListener(this);
		request.execute(kvs);
	}
	/**
	 * Only the type 0 branch parses result as JSON, so the JSONException handler below is reached
	 * only by a page load.
	 */
	@Override
	public void onResponse(String url, int type, String result) {
		try {
			loading = false;
			if (type == 0) {
				// 解析返回的result
				JSONObject object = new JSONObject(result);
				if (object.getInt("state") == 0) {
					JSONArray array = object.getJSONArray("arr");
					// Ceiling division by the page size. For example, resSize 61 gives (61 + 29) /
					// 30 = 3 pages, 60 gives 2 and 0 gives 0.
					pageTotal = (object.getInt("resSize") + 29) / 30;
					int increase = array.length();
					for (int i = 0; i < increase; i++) {
						JSONObject object2 = array.getJSONObject(i);
						ExceptionMessage temp = new ExceptionMessage();
						temp.id = object2.getInt("id");
						temp.createDate = object2.getString("createDate");
						temp.deviceDate = object2.getString("deviceDate");
						temp.name = object2.getString("name");
						temp.warn = object2.getString("warn");
						// Rows are appended in load order. The list is emptied only by refresh, a
						// user change or a successful delete-all.
						messages.add(temp);
					}
					adapter.notifyDataSetChanged();
				} else if (object.getInt("state") == 2002) {
					Toast.makeText(this, R.string.no_result, 3000).show();
				} else {
					Toast.makeText(this, R.string.getdataerror, 3000).show();
				}
			} else if(type == 1) {
				// Like the other deletes, the server answers "1" on success; only then is the
				// long-pressed message removed.
				if (result.equals("1")) {
					messages.remove(deletingMessage);
					selectedPosition = -1;
					adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.deleteFailed, 3000).show();
				}
			} else if (type == deleteSelectedType) {
				if (result.equals("1")) {
					// Only after the server confirms are the checked rows removed locally and
					// delete mode closed, the same reset the cancel button performs.
					for (ExceptionMessage m : selectedItems){
						messages.remove(m);
					}
					findViewById(R.id.btn_cancel).setVisibility(View.GONE);
					findViewById(R.id.btn_del).setVisibility(View.VISIBLE);
					selectedItems.clear();
					bottomLayout.setVisibility(View.GONE);
					deleteMode = false;
					adapter.notifyDataSetChanged();
					Toast.makeText(this, R.string.deleteSuccess, 3000).show();
				} else {
					Toast.makeText(this, R.string.deleteFailed, 3000).show();
				}
			} else if (type == deleteAllType) {
				if (result.equals("1")) {
					messages.clear();
					findViewById(R.id.btn_cancel).setVisibility(View.GONE);
					findViewById(R.id.btn_del).setVisibility(View.VISIBLE);
					selectedItems.clear();
					bottomLayout.setVisibility(View.GONE);
					deleteMode = false;
					adapter.notifyDataSetChanged();
					Toast.makeText(this, R.string.deleteSuccess, 3000).show();
				} else {
					Toast.makeText(this, R.string.deleteFailed, 3000).show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.getdataerror, 3000).show();
		}
	}

	/**
	 * ServerRequest types for the two bulk deletes, matched again in onResponse; they must stay
	 * distinct from 0 and 1.
	 */
	final int deleteSelectedType = 3;
	final int deleteAllType = 4;


	// 监听到用户按了返回按钮。
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			showExitDialog();
		}

		// Back is consumed, so it only ever opens the exit dialog and never finishes the activity
		// directly; other keys, such as volume, get their default handling.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
	/**
	 * On confirm, stops the Alert service and then ends the whole process, not just this activity.
	 */
	protected void showExitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.sure_to_exit);
		builder.setTitle(R.string.notice);
		builder.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent i = new Intent();
						i.setClass(Message.this, Alert.class);
						stopService(i);
						android.os.Process.killProcess(android.os.Process.myPid());
						System.exit(0);
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}


	/**
	 * Holds no data of its own: the row count and content follow the outer messages list, and the
	 * checked state follows selectedItems.
	 */
	private class MessageAdapter extends BaseAdapter {

		private Context context;

		public MessageAdapter(Context context) {
			this.context = context;
		}

		public int getCount() {
			return messages.size();
		}

		/**
		 * Returns the position itself, not the message; the code here reads rows with
		 * messages.get(position) instead.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			// 获得一个inflater对象
			LayoutInflater inflater = LayoutInflater.from(context);
			// A fresh row is inflated on each call and convertView is not used, so no listener or
			// checked state carries over from another row.
			RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.message_list_item, parent, false);

			final CheckBox checkBox = (CheckBox) layout.findViewById(R.id.cb);
			// The checked state is recomputed from selectedItems every time, so checks survive
			// rows scrolling off and back.
			checkBox.setChecked(selectedItems.contains(messages.get(position)));
			if (deleteMode){
				checkBox.setVisibility(View.VISIBLE);
			} else {
				checkBox.setVisibility(View.GONE);
			}
			// selectedItems is updated by a click listener rather than a checked-change listener,
			// so the setChecked call above never adds or removes entries.
			checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (checkBox.isChecked()) {
						selectedItems.add(messages.get(position));
					} else {
						selectedItems.remove(messages.get(position));
					}
				}
			});
			TextView tv = (TextView) layout.findViewById(R.id.list_item_textView_Name);
			tv.setText(messages.get(position).name);
			// Read messages are drawn grey (96, 96, 96) and unread ones black, with the same rule
			// applied to all three text fields.
			if (messages.get(position).read) {
				tv.setTextColor(Color.rgb(96, 96, 96));
			} else {
				tv.setTextColor(Color.rgb(0, 0, 0));
			}
			
			tv = (TextView)layout.findViewById(R.id.list_item_textView_Status);
			tv.setText(messages.get(position).warn);
			if (messages.get(position).read) {
				tv.setTextColor(Color.rgb(96, 96, 96));
			} else {
				tv.setTextColor(Color.rgb(0, 0, 0));
			}

			tv = (TextView)layout.findViewById(R.id.list_item_textView_SendTime);
			tv.setText(messages.get(position).createDate);
			if (messages.get(position).read) {
				tv.setTextColor(Color.rgb(96, 96, 96));
			} else {
				tv.setTextColor(Color.rgb(0, 0, 0));
			}

			return layout;
		}

	}
}
