/*
 * Shows a tree of customer accounts as an indented, expandable list and lets the user make one of
 * them the current user. The tree is shared state on Application: userTree holds the rows in
 * display order and usersById maps ids to nodes. The adapter reads this state, and onResponse,
 * removeSubEntries and onActivityResult rewrite it. Tapping a collapsed row calls loadSubUsers,
 * whose reply replaces that row with the returned nodes; tapping an expanded row removes the
 * deeper rows below it. A long press runs switchToUser, which fetches that user's devices and, on
 * success, stores the user in PrefsStore before handler redraws the list. The popup menu opens
 * other screens, and their results reload one branch or the whole tree.
 */
package com.fw.bw2.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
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
import android.widget.PopupMenu;
import android.widget.PopupMenu.OnMenuItemClickListener;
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

// 用户列表
public class UserList extends Activity implements OnClickListener,
		ResponseListener {

	/**
	 * Caches a row's child views in its tag, so recycled rows skip findViewById.
	 */
	class ItemHolder {
		ImageView expandIcon;
		ImageView selectIcon;
		TextView nameText;
	}

	private ListView listView;
	private UserAdapter adapter;
	private List<CustomerNode> devices = new ArrayList<CustomerNode>();

	private final int modeFirst = 0;
	private final int modeSecond = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_list);

		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.btn_rigth).setOnClickListener(this);

		listView = (ListView) findViewById(R.id.lv);
		adapter = new UserAdapter(UserList.this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Application.userTree is the tree flattened in display order; usersById maps
				// userId to node. Collapsing clears the flag through both and drops the rows
				// below.
				if (Application.userTree.get(position).expanded == 1) { // 如果是已展开的状态
					Application.userTree.get(position).expanded = 0;
					Application.usersById.get(
							Application.userTree.get(position).userId).expanded = 0;
					removeSubEntries(position);
					adapter.notifyDataSetChanged();
				} else { // 加载子用户
					// Nothing changes locally here; the row becomes expanded only when the reply
					// replaces it with a first node whose expanded is 1.
					loadSubUsers(Application.userTree.get(position).userId);
				}
			}
		});
		listView.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Returning true consumes the long press, so no item click follows it.
				switchToUser(position);
				return true;
			}
		});
		// If either shared structure is missing or empty, the tree is rebuilt from the original
		// user, who also becomes the current user again.
		if (Application.usersById == null
				|| Application.usersById.size() == 0
				|| Application.userTree == null
				|| Application.userTree.size() == 0) { // 重新加载
			loadSubUsers(PrefsStore.getInstance(UserList.this)
					.getOriginalUserId());
			PrefsStore.getInstance(UserList.this).setUserId(
					PrefsStore.getInstance(UserList.this).getOriginalUserId());
		}
		// The right button opens the customer menu and is shown only for user type 2.
		if (PrefsStore.getInstance(UserList.this).getUserType() != 2) {
			findViewById(R.id.btn_rigth).setVisibility(View.INVISIBLE);
		} else {
			findViewById(R.id.btn_rigth).setVisibility(View.VISIBLE);
		}
	}

	private void removeSubEntries(int position) { // 删除子节点
		// Removes the rows after position that are deeper than it and stops at the first row at
		// the same or a shallower level; i-- makes up for the shift after each removal. Example
		// levels [0,1,2,2,1], position 1: rows 2 and 3 go, and the loop stops at the level-1 row.
		// usersById keeps the removed nodes.
		for (int i = position + 1; i < Application.userTree.size(); i++) {
			if (Application.userTree.get(i).level > Application.userTree
					.get(position).level) {
				Application.userTree.remove(i);
				i--;
			} else {
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		case R.id.btn_rigth:
			showPopupMenu(v);
			break;
		}
	}

	/**
	 * Request codes for startActivityForResult, matched in onActivityResult.
	 */
	final int requestNewCustomer = 1, requestManageCustomer = 2,
			requestSwitchCustomer = 3;

	void showPopupMenu(View v) {
		PopupMenu popup = new PopupMenu(UserList.this, v);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.user_list_menu, popup.getMenu());
		popup.setOnMenuItemClickListener(new OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
				case R.id.i_new_customer: {
					Intent intent = new Intent(UserList.this,
							NewCustomer.class);
					// Uses the current user from PrefsStore, not a tapped row, as the parent.
					intent.putExtra("ParentID",
							PrefsStore.getInstance(UserList.this).getUserId());
					intent.putExtra("ParentName",
							PrefsStore.getInstance(UserList.this).getUName());
					startActivityForResult(intent, requestNewCustomer);
					break;
				}
				case R.id.i_manage_customer: {
					Intent intent = new Intent(UserList.this,
							ManageCustomer.class);
					intent.putExtra("UserID",
							PrefsStore.getInstance(UserList.this).getUserId());
					startActivityForResult(intent, requestManageCustomer);
					break;
				}
				case R.id.i_customer_switching: {
					Intent intent = new Intent(UserList.this,
							CustomerSwitching.class);
					intent.putExtra("UserID",
							PrefsStore.getInstance(UserList.this).getUserId());
					startActivityForResult(intent, requestSwitchCustomer);
					break;
				}
				}
				return false;
			}
		});
		popup.show();
	}

	/**
	 * Request code for loadSubUsers replies; switchToUser uses code 1 with its own listener, so
	 * its reply never reaches this activity's onResponse.
	 */
	final static int type_user_list = 0;

	void switchToUser(final int position) {
		ServerRequest request = new ServerRequest(UserList.this, 1, false,
				"GetDeviceList", true);
		final HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("ID", Application.userTree.get(position).userId);

		params.put("PageNo", 1);
		// Page 1 with a page size of 999999 asks for the whole device list in one reply.
		params.put("PageCount", 999999);
		params.put("TypeID", 0);
		params.put("IsAll", true);
		params.put("Language", getResources().getConfiguration().locale
				.getLanguage());
		request.setResponseListener(new ServerRequest.ResponseListener() {

			@Override
			public void onResponse(String url, int code, String response) {
				try {
					JSONObject json = new JSONObject(response);
					int state = json.getInt("state");
					// Only state 0 switches the user: the device array is stored on Application,
					// then the five PrefsStore values are copied from the node at the position
					// captured at long-press time.
					if (state == 0) {
						((Application) UserList.this.getApplication())
								.setDeviceArray(json.getJSONArray("arr"),
										response);
						PrefsStore.getInstance(UserList.this).setUserId(
								Application.userTree.get(position).userId);
						PrefsStore.getInstance(UserList.this).setUName(
								Application.userTree.get(position).userName);
						PrefsStore.getInstance(UserList.this).setLoginName(
								Application.userTree.get(position).loginName);
						PrefsStore.getInstance(UserList.this).setTimeZone(
								Application.userTree.get(position).timeZone);
						PrefsStore
								.getInstance(UserList.this)
								.setUserType(
										Application.userTree.get(position).userType);

						// The redraw moves the select icon to the new user and updates the menu
						// button for the new user type.
						handler.sendEmptyMessage(0);
					} else {
						Toast.makeText(UserList.this, R.string.nodevice, 3000)
								.show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		request.execute(params);

	}

	/**
	 * Created while the activity is built, so messages are handled on the main thread, where views
	 * may be touched; it is used after a switch and when a switch screen is cancelled.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);

				adapter.notifyDataSetChanged();
				if (PrefsStore.getInstance(UserList.this).getUserType() != 2) {
					findViewById(R.id.btn_rigth).setVisibility(View.INVISIBLE);
				} else {
					findViewById(R.id.btn_rigth).setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Fetches the users under parentID; the reply arrives in onResponse with code type_user_list.
	 */
	private void loadSubUsers(int parentID) {
		// 获取用户列表
		ServerRequest req = new ServerRequest(UserList.this,
				type_user_list, (String) getResources().getText(
						R.string.loading),
				"GetUserDevices");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("UserID", parentID);
		req.setResponseListener(UserList.this);
		req.execute(params);
	}

	@Override
	public void onResponse(String url, int code,
			String response) {
		try {
			JSONObject json = new JSONObject(response);
			if (code == type_user_list) { // 获取用户列表
				int state = json.getInt("state");
				if (state == 0) {
					int userState = json.getInt("userState");
					if (userState == 0) {
						List<CustomerNode> userNodes = new ArrayList<CustomerNode>();
						JSONArray jsonUserListArray = json
								.getJSONArray("userList");
						for (int j = 0; j < jsonUserListArray.length(); j++) {
							JSONObject ujson = jsonUserListArray
									.getJSONObject(j);
							CustomerNode u = new CustomerNode();
							if (j == 0) {
								// The first node of each reply is marked expanded; the splice
								// below treats it as the row that was tapped.
								u.expanded = 1; // 第一个是已展开的
							} else {
								u.expanded = 0; // 其他是未展开的类型
							}
							u.userId = ujson.getInt("userID");
							u.userName = ujson.getString("userName");
							u.parentId = ujson.getInt("parentID");
							u.loginName = ujson.getString("loginName");
							u.timeZone = ujson.getString("timeZone");
							u.userType = ujson.getInt("userType");

							// Level rules: the original user is 0, a node whose parent is not in
							// usersById is 1, and any other node is one deeper than its parent, so
							// a child of a level-1 node gets 2. Each node is stored as it is read,
							// so a child listed after its parent in the same reply finds the
							// parent's level.
							if (ujson.getInt("userID") == PrefsStore
									.getInstance(UserList.this)
									.getOriginalUserId()) {
								u.level = 0;
							} else if (!Application.usersById
									.containsKey(u.parentId)) {
								u.level = 1;
							} else {
								u.level = Application.usersById.get(u.parentId).level + 1;
							}
							userNodes.add(u);
							// A node with an id already in the map replaces the old entry.
							Application.usersById.put(u.userId, u);
						}
						// In a non-empty tree, the row whose userId equals the first returned
						// node's is removed and all returned nodes take its place; if no row
						// matches, the tree is unchanged even though usersById was updated. An
						// empty tree simply receives all the nodes.
						if (Application.userTree.size() != 0) {
							for (int j = 0; j < Application.userTree.size(); j++) {
								if (Application.userTree.get(j).userId == userNodes.get(0).userId) {
									// When the matched row is the last one, the nodes are appended
									// after its removal instead of being inserted at its index.
									if (j != Application.userTree.size() - 1) {
										Application.userTree.remove(j);
										Application.userTree.addAll(j, userNodes);
									} else {
										Application.userTree.remove(j);
										Application.userTree.addAll(userNodes);
									}
									break;
								}
							}
						} else {
							Application.userTree.addAll(userNodes);
						}
						adapter.notifyDataSetChanged();
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case requestNewCustomer: {
			if (resultCode == RESULT_OK) {
				// The parent's branch is cut first, so the reload splices in a fresh child list
				// that includes the new customer.
				int ParentID = data.getIntExtra("ParentID", -1);
				for (int i = 0; i < Application.userTree.size(); i++) {
					if (Application.userTree.get(i).userId == ParentID) {
						removeSubEntries(i);
						break;
					}
				}
				loadSubUsers(ParentID);
			}
			break;
		}
		case requestManageCustomer: { // 管理下级客户
			if (resultCode == RESULT_OK) {
				int UserID = data.getIntExtra("UserID", -1);
				for (int i = 0; i < Application.userTree.size(); i++) {
					if (Application.userTree.get(i).userId == UserID) {
						removeSubEntries(i);
						break;
					}
				}
				loadSubUsers(UserID);
			}
			break;
		}
		case requestSwitchCustomer: { // 客户切换
			if (resultCode == RESULT_OK) {
				// After a switch the whole tree is dropped and rebuilt from the original user;
				// otherwise the list is only redrawn from the current preferences.
				Application.userTree.clear();
				Application.usersById.clear();

				loadSubUsers(PrefsStore.getInstance(UserList.this)
						.getOriginalUserId());
			} else {
				handler.sendEmptyMessage(0);
			}
			break;
		}
		}
	}

	/**
	 * Reads Application.userTree directly; every change to it needs notifyDataSetChanged.
	 */
	private class UserAdapter extends BaseAdapter {
		private Context context;

		public UserAdapter(Context context) {
			super();
			this.context = context;
		}

		@Override
		public int getCount() {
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
			ItemHolder holder;
			if (convertView == null) {
				holder = new ItemHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.user_list_item, parent, false);
				holder.expandIcon = (ImageView) convertView
						.findViewById(R.id.iv);
				holder.selectIcon = (ImageView) convertView
						.findViewById(R.id.iv_select);
				holder.nameText = (TextView) convertView
						.findViewById(R.id.tv_name);
				convertView.setTag(holder);
			} else {
				holder = (ItemHolder) convertView.getTag();
			}
			// Left padding indents by depth: 50 px per level, so a level-2 row gets 100.
			holder.expandIcon.setPadding(
					Application.userTree.get(position).level * 50,
					holder.expandIcon.getPaddingTop(),
					holder.expandIcon.getPaddingRight(),
					holder.expandIcon.getPaddingBottom());
			if (Application.userTree.get(position).expanded == 1) { // 已展开
				holder.expandIcon.setImageResource(R.drawable.cb_more_pressed);
			} else { // 未展开
				holder.expandIcon.setImageResource(R.drawable.cb_more_normal);
			}

			// The select icon marks the row whose userId is the current user in PrefsStore.
			if (Application.userTree.get(position).userId == PrefsStore.getInstance(
					UserList.this).getUserId()) {
				holder.selectIcon.setImageResource(R.drawable.cb_square_pressed);
			} else {
				holder.selectIcon.setImageResource(R.drawable.cb_square_normal);
			}
			holder.nameText.setText(Application.userTree.get(position).userName);
			return convertView;
		}
	}
}
