/*
 * Fetches a user hierarchy one level at a time through GetUserDevices, shows it as an indented
 * expandable list, and on a confirmed long press sends ChangeDevicesUser to move the devices to
 * the chosen user. A click on a collapsed entry asks for that user's sub-users, and the reply puts
 * the returned nodes in place of the clicked entry; a click on an expanded entry collapses it by
 * removing the deeper entries after it. The tree lives in the static Application fields, so one
 * built earlier is reused, and it is only fetched from the original user when either structure is
 * null or empty. Both requests report to onResponse, which tells them apart by request code.
 */
package com.fw.bw2.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.bw2.R;
import com.fw.gps.model.CustomerNode;
import com.fw.gps.util.Application;
import com.fw.gps.util.PrefsStore;
import com.fw.gps.util.ServerRequest;
import com.fw.gps.util.ServerRequest.ResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets the user pick a user from a tree and move the devices named in the DeviceIDs extra to that
 * user. The tree is kept in Application.userTree as a flattened list ordered parent-first, with
 * each node's depth in level. Application.usersById holds the same nodes looked up by user id.
 */
public class DeviceTransfer extends Activity implements OnClickListener, ResponseListener {

	private ListView listView;
	private UserAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.device_transfer);
		findViewById(R.id.btn_left).setOnClickListener(this);
		// Passed unchanged as DeviceIDs in the transfer request.
		deviceIds = getIntent().getStringExtra("DeviceIDs");
		listView = (ListView) findViewById(R.id.lv);
		adapter = new UserAdapter(this);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Collapse an expanded user, otherwise load its sub-users
				if (Application.userTree.get(position).expanded == 1) {
					// The expanded flag is cleared in both the list entry and the usersById entry
					// for that user id.
					Application.userTree.get(position).expanded = 0;
					Application.usersById.get(Application.userTree.get(position).userId).expanded = 0;
					removeSubUsers(position);
					adapter.notifyDataSetChanged();
				} else {
					// The reply's first node is this user, created expanded, and it takes this
					// entry's place.
					loadUserDevices(Application.userTree.get(position).userId);
				}

			}
		});

		listView.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				AlertDialog.Builder builder = new AlertDialog.Builder(DeviceTransfer.this);
				builder.setMessage(R.string.sure_device_transfer);
				builder.setTitle(R.string.notice);
				builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						changeDeviceOwner(position);
					}
				});

				builder.setNegativeButton(R.string.cancel, null);
				builder.create().show();
				// Returning true consumes the long press so the item click handler does not also
				// run.
				return true;
			}
		});
		if (Application.usersById == null || Application.usersById.size() == 0 || Application.userTree == null
				|| Application.userTree.size() == 0) {
			// The selected user id is also reset to the original user, which getView uses to mark
			// the selected row.
			loadUserDevices(PrefsStore.getInstance(this).getOriginalUserId());
			PrefsStore.getInstance(this).setUserId(PrefsStore.getInstance(this).getOriginalUserId());
		}

	}

	// Removes the entries below the given one that are nested deeper than it
	private void removeSubUsers(int position) {
		for (int i = position + 1; i < Application.userTree.size(); i++) {
			if (Application.userTree.get(i).level <= Application.userTree.get(position).level) {
				return;
			}
			Application.userTree.remove(i);
			// Stepping back keeps i on the entry that shifted into the removed slot; example:
			// collapsing B in A(0), B(1), C(2), D(1) removes C and stops at D.
			i--;
		}
	}

	/**
	 * Redraws the list on any message it receives; exceptions are only printed.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				adapter.notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.btn_left) {
			finish();
		}
	}

	private void changeDeviceOwner(int position) {
		// Kept so the reply can look the new owner up in usersById.
		newUserId = Application.userTree.get(position).userId;
		ServerRequest request = new ServerRequest(this, switchCode, true, "ChangeDevicesUser");
		HashMap<String, Object> params = new HashMap<String, Object>();
		// Stored login name and password are sent with the move request.
		params.put("LoginName", PrefsStore.getInstance(this).getUserName());
		params.put("Password", PrefsStore.getInstance(this).getUserPass());
		params.put("DeviceIDs", deviceIds);
		params.put("NewUserID", Application.userTree.get(position).userId);
		request.setResponseListener(this);
		request.execute(params);
	}

	private void loadUserDevices(int userId) {
		ServerRequest request = new ServerRequest(this, userListCode, true, "GetUserDevices");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("UserID", userId);
		request.setResponseListener(this);
		request.execute(params);
	}

	int newUserId;
	String deviceIds;
	/**
	 * Request codes sent to ServerRequest and matched in onResponse: 0 for a user list, 1 for a
	 * device move.
	 */
	private final int userListCode = 0;

	private final int switchCode = 1;

	@Override
	public void onResponse(String url, int code, String response) {

		try {
			if (code == userListCode) {
				JSONObject root = new JSONObject(response);
				int state = root.getInt("state");
				// Anything other than state 0 with userState 0 is ignored without a message.
				if (state == 0 && root.getInt("userState") == 0) {
					List<CustomerNode> userNodes = new ArrayList<CustomerNode>();

					JSONArray array = root.getJSONArray("userList");
					for (int i = 0; i < array.length(); i++) {
						JSONObject object = array.getJSONObject(i);
						CustomerNode userNode = new CustomerNode();
						// The first node is the requested user and is marked expanded; the rest
						// start collapsed.
						if (i == 0) {
							userNode.expanded = 1;
						} else {
							userNode.expanded = 0;
						}

						userNode.userId = object.getInt("userID");
						userNode.userName = object.getString("userName");
						userNode.parentId = object.getInt("parentID");
						userNode.loginName = object.getString("loginName");
						// Depth is 0 for the original user, 1 when the parent is not in usersById,
						// otherwise the parent's depth plus 1; nodes are added to usersById as
						// they are read, so a child listed after its parent in the same reply gets
						// the parent's depth plus 1.
						if (object.getInt("userID") == PrefsStore.getInstance(this).getOriginalUserId()) {
							userNode.level = 0;
						} else if (!Application.usersById.containsKey(userNode.parentId)) {
							userNode.level = 1;
						} else {
							userNode.level = Application.usersById.get(userNode.parentId).level + 1;
						}
						userNodes.add(userNode);
						Application.usersById.put(userNode.userId, userNode);
					}

					// An empty tree takes the whole list as is.
					if (Application.userTree.size() == 0) {
						Application.userTree.addAll(userNodes);
					} else {

						// Replace the clicked entry with the loaded user and its sub-users
						for (int i = 0; i < Application.userTree.size(); i++) {
							if (Application.userTree.get(i).userId == userNodes.get(0).userId) {
								// The last entry is replaced by appending; any other is replaced
								// by inserting at i, so the sub-users follow the clicked user. If
								// no entry matches, nothing is inserted.
								if (i == Application.userTree.size() - 1) {
									Application.userTree.remove(i);
									Application.userTree.addAll(userNodes);
								} else {
									Application.userTree.remove(i);
									Application.userTree.addAll(i, userNodes);
								}

								break;
							}
						}

					}
					adapter.notifyDataSetChanged();
				}
			} else if (code == switchCode) {
				// This call reports success as "0", unlike the deletes in DeviceMessage that
				// expect "1".
				if (response.equals("0")) {
					// The new owner's id, name and login name come from the node stored when the
					// tree was loaded.
					PrefsStore.getInstance(this).setUserId(Application.usersById.get(newUserId).userId);
					PrefsStore.getInstance(this).setUName(Application.usersById.get(newUserId).userName);
					PrefsStore.getInstance(this).setLoginName(Application.usersById.get(newUserId).loginName);
					Toast.makeText(this, R.string.switching_suc, Toast.LENGTH_SHORT).show();
					setResult(RESULT_OK, new Intent());
					finish();
				} else {
					Toast.makeText(this, R.string.switching_fail, Toast.LENGTH_SHORT).show();
				}
			}
		} catch (JSONException e) {

			// JSON errors are only printed; no toast is shown.
			e.printStackTrace();
		}

	}

	private class UserAdapter extends BaseAdapter {

		private Context context;

		public UserAdapter(Context context) {
			super();
			this.context = context;
		}

		@Override
		public int getCount() {
			// Rows come straight from the shared userTree, so every change to it must be followed
			// by notifyDataSetChanged.
			return Application.userTree.size();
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
			ViewHolder holder;
			View view;
			// Row views are reused, with their child views cached in a ViewHolder tag.
			if (convertView == null) {
				holder = new ViewHolder();
				view = LayoutInflater.from(context).inflate(R.layout.user_list_item, parent, false);
				holder.icon = (ImageView) view.findViewById(R.id.iv);
				holder.selectIcon = (ImageView) view.findViewById(R.id.iv_select);
				holder.nameView = (TextView) view.findViewById(R.id.tv_name);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
				view = convertView;
			}
			// Indent by tree depth
			holder.icon.setPadding(Application.userTree.get(position).level * 50, holder.icon.getPaddingTop(), holder.icon.getPaddingRight(),
					holder.icon.getPaddingBottom());
			// Left padding above is depth × 50, e.g. 100 for depth 2; expanded users get the
			// pressed arrow icon.
			if (Application.userTree.get(position).expanded == 1) {
				holder.icon.setImageResource(R.drawable.cb_more_pressed);
			} else {
				holder.icon.setImageResource(R.drawable.cb_more_normal);
			}
			// The tick marks the entry whose id equals the user id held in preferences.
			if (Application.userTree.get(position).userId == PrefsStore.getInstance(DeviceTransfer.this).getUserId()) {
				holder.selectIcon.setImageResource(R.drawable.cb_square_pressed);
			} else {
				holder.selectIcon.setImageResource(R.drawable.cb_square_normal);
			}
			holder.nameView.setText(Application.userTree.get(position).userName);
			return view;
		}
	}

	/**
	 * Caches a row's child views so a reused row skips findViewById.
	 */
	class ViewHolder {
		ImageView icon;
		ImageView selectIcon;
		TextView nameView;
	}

}
