/*
 * Lets the user move the current user under another user, chosen from a user tree kept in shared
 * Application state. Application.userTree is the flat, depth-ordered row list the adapter draws,
 * and Application.usersById maps ids to nodes for level lookups. GetUserDevices replies arrive in
 * onResponse, which computes levels and splices the returned users into userTree at the row they
 * replace. A tap either collapses a row in place or requests its children. A confirmed long press
 * goes through transferUser, which refuses the current user and the rows shown beneath it, then
 * sends UpdateTransferUser and finishes with RESULT_OK when the reply is "0".
 */
package com.fw.bw2.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the user tree held in Application.userTree as an indented list. A tap expands or
 * collapses a row. A long press moves the current user under the pressed user.
 */
public class CustomerSwitching extends Activity implements View.OnClickListener,
		ServerRequest.ResponseListener {
	private ListView listView;
	private CustomerAdapter adapter;
	private List<CustomerNode> users = new ArrayList<CustomerNode>();
	/**
	 * Id of the user being moved, read from the "UserID" extra, or -1 when the extra is absent.
	 */
	int currentUserId;
	/**
	 * Any message it receives refreshes the list; the message contents are not read.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				adapter.notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * Request codes passed to ServerRequest so onResponse can tell the two replies apart.
	 */
	private final int loadDevicesRequest = 0;
	private final int transferRequest = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.customer_switching);
		findViewById(R.id.btn_left).setOnClickListener(this);

		currentUserId = getIntent().getIntExtra("UserID", -1);

		listView = (ListView) findViewById(R.id.lv);
		adapter = new CustomerAdapter(this);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Rows map one-to-one onto Application.userTree, since getCount returns its
				// size. Expanding sets no flag here; onResponse marks the reloaded node expanded
				// when the children arrive.
				if (Application.userTree.get(position).expanded == 1) {// 折叠
					Application.userTree.get(position).expanded = 0;
					Application.usersById
							.get(Application.userTree.get(position).userId).expanded = 0;
					removeChildren(position);
					adapter.notifyDataSetChanged();
				} else {// 展开
					loadUserDevices(Application.userTree.get(position).userId);
				}
			}

		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
				AlertDialog.Builder builder = new AlertDialog.Builder(CustomerSwitching.this);
				builder.setMessage(R.string.sure_customer_switching);
				builder.setTitle(R.string.notice);
				builder.setPositiveButton(R.string.confirm,new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,	int which) {
								dialog.dismiss();
								transferUser(position);
							}
						});
				builder.setNegativeButton(R.string.cancel, null);
				builder.create().show();
				return true;
			}
		});
		// The tree lives in Application and outlives this activity, so it is fetched only when
		// either collection is missing or empty. The fetch starts from the original user id, and
		// the selected id is reset to it so the checked row matches that root.
		if (Application.usersById == null
				|| Application.usersById.size() == 0
				|| Application.userTree == null
				|| Application.userTree.size() == 0) {
			loadUserDevices(PrefsStore.getInstance(this).getOriginalUserId());
			PrefsStore.getInstance(this).setUserId(
					PrefsStore.getInstance(this).getOriginalUserId());
		}
	}

	/**
	 * In this depth-ordered list, the contiguous run of deeper rows after position are its
	 * descendants. The first row at the same or a lower level ends the run.
	 */
	private void removeChildren(int position) {
		// drop the rows below position that sit deeper in the tree
		for (int i = position + 1; i < Application.userTree.size(); i++) {
			if (Application.userTree.get(i).level > Application.userTree
					.get(position).level) {
				// i-- makes the row that shifts into slot i get checked next. Example: levels
				// [0,1,2,1,0] at position 1: the level-2 row is removed, slot 2 now holds level 1,
				// the loop stops, and [0,1,1,0] is left.
				Application.userTree.remove(i--);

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
		}
	}

	/**
	 * Checks the chosen new parent against the rows on screen, then sends the transfer. Every
	 * refusal shows the customer_switching_PS toast and sends nothing.
	 */
	private void transferUser(int position) {
		if (Application.userTree.get(position).userId == currentUserId) {
			Toast.makeText(this, R.string.customer_switching_PS, 3000).show();
			return;
		}
		// If the current user has no row, only the equality check above applies.
		int index = -1;
		for (int i = 0; i < Application.userTree.size(); i++) {
			if (Application.userTree.get(i).userId == currentUserId) {
				index = i;
				break;
			}
		}
		if (index != -1) {
			// A target below the current user's row may be its descendant. The subtree spans
			// index+1 to end-1, where end is the first later row at the same or a lower level.
			if (position > index) {
				System.out.println(Application.userTree.get(index).userName
						+ " A " + Application.userTree.get(index).level);
				int end = -1;
				for (int i = index + 1; i < Application.userTree.size(); i++) {
					System.out.println(Application.userTree.get(i).userName
							+ " B " + Application.userTree.get(i).level);
					if (Application.userTree.get(i).level <= Application.userTree
							.get(index).level) {
						end = i;
						break;
					}
				}
				System.out.println(index + "  " + position + "  " + end);
				// end == -1 means the subtree runs to the last row, so every later position is a
				// descendant.
				if (end == -1) {
					Toast.makeText(this, R.string.customer_switching_PS, 3000)
							.show();
					return;
				} else {
					// Example: the current user is at index 2 with level 1, rows 3 and 4 have
					// level 2, and row 5 has level 1. Then end is 5, so positions 3 and 4 are
					// refused and 5 is allowed.
					if (position < end) {
						Toast.makeText(this, R.string.customer_switching_PS,
								3000).show();
						return;
					}
				}
			} else {
				if (position == index) {
					Toast.makeText(this, R.string.customer_switching_PS, 3000)
							.show();
					return;
				}
			}
		}
		// Sends the stored login name and password with the current user id and the target's id as
		// ParentID; the reply is handled under transferRequest.
		ServerRequest request = new ServerRequest(this, transferRequest, true,
				"UpdateTransferUser");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("LoginName",
				PrefsStore.getInstance(this).getUserName());
		params.put("Password",
				PrefsStore.getInstance(this).getUserPass());
		params.put("UserID", currentUserId);
		params.put("ParentID", Application.userTree.get(position).userId);
		request.setResponseListener(this);
		request.execute(params);

	}

	/**
	 * onResponse treats the first returned entry as the row to replace and the rest as rows placed
	 * after it.
	 */
	private void loadUserDevices(int userId) {
		ServerRequest request = new ServerRequest(this, loadDevicesRequest, true,
				"GetUserDevices");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("UserID", userId);
		request.setResponseListener(this);
		request.execute(params);
	}

	@Override
	public void onResponse(String url, int requestCode, String response) {

		try {
			// Request code 0 is the GetUserDevices reply and 1 the UpdateTransferUser reply, matching
			// the codes passed to ServerRequest.
			if (requestCode == loadDevicesRequest) {
				JSONObject json = new JSONObject(response);
				// Nothing changes unless both state and userState are 0.
				int state = json.getInt("state");
				if (state == 0) {
					int userState = json.getInt("userState");
					if (userState == 0) {
						List<CustomerNode> userList = new ArrayList<CustomerNode>();
						JSONArray jarr = json.getJSONArray("userList");
						for (int i = 0; i < jarr.length(); i++) {
							JSONObject jobj = jarr.getJSONObject(i);
							CustomerNode user = new CustomerNode();
							// Only the first entry, which takes the place of the tapped row, is
							// shown expanded.
							if (i == 0) {
								user.expanded = 1;
							} else {
								user.expanded = 0;
							}
							user.userId = jobj.getInt("userID");
							user.userName = jobj.getString("userName");
							user.parentId = jobj.getInt("parentID");
							user.loginName = jobj.getString("loginName");
							// Level is 0 for the original user, the parent's level + 1 when the
							// parent is known, and otherwise 1. Entries go into usersById as the
							// loop runs, so a child later in the same reply can use a parent from
							// earlier in it; a level-1 parent gives level 2.
							if (jobj.getInt("userID") == PrefsStore
									.getInstance(this).getOriginalUserId()) {
								user.level = 0;
							} else {
								if (!Application.usersById
										.containsKey(user.parentId)) {
									user.level = 1;
								} else {
									user.level = Application.usersById.get(
											user.parentId).level + 1;
								}
							}
							userList.add(user);
							Application.usersById
									.put(Integer.valueOf(user.userId), user);
						}
						// The first load takes the whole list.
						if (Application.userTree.size() == 0) {
							Application.userTree.addAll(userList);
						} else {
							// The row whose id equals the first entry is replaced by the whole
							// list. If no row matches, userTree is left as it was, but usersById
							// still holds the new entries.
							for (int i = 0; i < Application.userTree.size(); i++) {
								if (Application.userTree.get(i).userId == userList
										.get(0).userId) {
									if (i != Application.userTree.size() - 1) {
										Application.userTree.remove(i);
										Application.userTree.addAll(i,
												userList);
									} else {
										Application.userTree.remove(i);
										Application.userTree
												.addAll(userList);
									}
									break;
								}
							}
						}
						adapter.notifyDataSetChanged();
					}
				}
			} else if (requestCode == transferRequest) {
				// This reply is compared as the plain string "0", not parsed as JSON.
				if (response.equals("0")) {
					Toast.makeText(this, R.string.switching_suc, Toast.LENGTH_SHORT).show();
					// RESULT_OK tells the caller the transfer succeeded.
					setResult(RESULT_OK, new Intent());
					finish();
				} else {
					Toast.makeText(this, R.string.switching_fail, Toast.LENGTH_SHORT).show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Holds a row's views in its tag so recycled rows skip findViewById.
	 */
	class ViewHolder {
		ImageView expandIcon;
		ImageView selectIcon;
		TextView nameView;
	}

	/**
	 * Reads Application.userTree directly, so any change to that list needs notifyDataSetChanged.
	 */
	private class CustomerAdapter extends BaseAdapter {
		private Context context;

		public CustomerAdapter(Context ctx) {
			this.context = ctx;
		}

		@Override
		public int getCount() {
			return Application.userTree.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the row index; node data is read from Application.userTree.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.user_list_item, parent, false);
				holder.expandIcon = (ImageView) convertView
						.findViewById(R.id.iv);
				holder.selectIcon = (ImageView) convertView
						.findViewById(R.id.iv_select);
				holder.nameView = (TextView) convertView
						.findViewById(R.id.tv_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Indents by 50 pixels per level and keeps the other paddings; a level-2 row gets 100
			// px on the left.
			holder.expandIcon.setPadding(50
					* Application.userTree.get(position).level, holder.expandIcon
					.getPaddingTop(), holder.expandIcon.getPaddingRight(),
					holder.expandIcon.getPaddingBottom());
			if (Application.userTree.get(position).expanded == 1) {
				holder.expandIcon.setImageResource(R.drawable.cb_more_pressed);
			} else {
				holder.expandIcon.setImageResource(R.drawable.cb_more_normal);
			}
			// The box is checked on the row whose id equals the selected user id in PrefsStore.
			if (Application.userTree.get(position).userId == PrefsStore
					.getInstance(CustomerSwitching.this).getUserId()) {
				holder.selectIcon
						.setImageResource(R.drawable.cb_square_pressed);
			} else {
				holder.selectIcon.setImageResource(R.drawable.cb_square_normal);
			}
			holder.nameView
					.setText(Application.userTree.get(position).userName);
			return convertView;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	}
}
