/*
 * Shows the signed-in user's devices as a list that can be filtered into all, online and offline
 * tabs, each labelled with its count. The devices come from the array cached on Application. When
 * that cache is empty, or when the user refreshes or switches account, they are fetched from the
 * server. onResponse stores the fetched array and posts to the handler, which reruns filterDevices
 * with the current tab. Tapping a row saves that device in PrefsStore and broadcasts its id.
 * Select mode adds checkboxes whose device ids are passed to DeviceTransfer.
 */
package com.fw.bw2.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.bw2.R;
import com.fw.bw2.service.Alert;
import com.fw.gps.util.Application;
import com.fw.gps.util.PrefsStore;
import com.fw.gps.util.ServerRequest;
import com.fw.gps.util.TextUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceList extends Activity implements OnClickListener, ServerRequest.ResponseListener {
	private ImageButton rightButton;
	Button transferButton;
	ImageButton refreshButton;
    private ListView listView;
    /**
     * Filtered subset of the cached device array, rebuilt by filterDevices and read by position in
     * both the adapter and the row click listener.
     */
    private List<JSONObject> devices;
    private DeviceAdapter adapter;
    
    /**
     * When true, rows show checkboxes and the transfer button sends the selection instead of
     * entering select mode.
     */
    boolean selectMode;
    /**
     * Holds device ids, not row positions, so ticks survive tab switches and row re-inflation; it
     * is only cleared after a transfer returns RESULT_OK.
     */
    private List<Integer> selectedIds=new ArrayList<Integer>();
    
    /**
     * Recomputed on every filterDevices run from the whole cached array, whatever tab is active.
     */
    int onlineCount;
    int offlineCount;
    int totalCount;
    private RadioButton allRadio,onlineRadio,offlineRadio;
    private RadioGroup radioGroup;
    
    /**
     * Remembers the active tab so a refilter triggered by the handler keeps showing the same tab.
     */
    private int filterType = 0;
	/**
	 * Starts at 0, so the first onResume loads from the server unless the stored user id is itself
	 * 0.
	 */
	private int lastAccountId;
	
	TextView titleView;
	
	/**
	 * onResponse posts here instead of filtering directly, so the list is rebuilt on this
	 * handler's thread; any exception is printed and dropped.
	 */
	private Handler handler=new Handler(){
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				filterDevices(filterType);
			} catch (Exception e) {
				e.printStackTrace();
			}
		};
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        //无标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
		setContentView(R.layout.devicelist);
		
		radioGroup=(RadioGroup) findViewById(R.id.rg);
		allRadio=(RadioButton) findViewById(R.id.rbtn_all);
		onlineRadio=(RadioButton) findViewById(R.id.rbtn_online);
		offlineRadio=(RadioButton) findViewById(R.id.rbtn_offline);
		
		rightButton = (ImageButton) findViewById(R.id.button_right);
		transferButton=(Button) findViewById(R.id.btn_transfer);
		refreshButton=(ImageButton) findViewById(R.id.btn_refresh);
		titleView=(TextView) findViewById(R.id.textView_Title);

		findViewById(R.id.btn_left).setOnClickListener(this);
		transferButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
		refreshButton.setOnClickListener(this);

        // With this flag set to 1, the right button opens SearchDevice (request code 2) and a
        // separate refresh button appears; otherwise the right button reloads the list.
        if(PrefsStore.getInstance(this).getMigration201710()==1){
        	rightButton.setImageResource(R.drawable.search);
        	refreshButton.setVisibility(View.VISIBLE);
        }
		
        // Must exist before the adapter is attached, because getCount reads it immediately.
        devices = new LinkedList<JSONObject>();
		listView = (ListView) findViewById(R.id.listView);  
        adapter = new DeviceAdapter(this);  
        listView.setAdapter(adapter);  
        listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setTextFilterEnabled(true);
        listView.setCacheColorHint(Color.TRANSPARENT);
		
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		    	try {
		    		// The device is stored even when it is not enabled, so the highlight moves to
		    		// it either way; isXm is written only if the key is present, otherwise the
		    		// previous value stays.
		    		PrefsStore.getInstance(DeviceList.this).setSelectedDevice(devices.get(position).getInt("id"));
		    		PrefsStore.getInstance(DeviceList.this).setSelectedDeviceName(devices.get(position).getString("name"));
		    		PrefsStore.getInstance(DeviceList.this).setCommand(devices.get(position).getString("sendCommand"));
			    	if(devices.get(position).has("isXm"))
			    		PrefsStore.getInstance(DeviceList.this).setXm((devices.get(position).getInt("isXm")==1));
	
					// Status is either a plain number or "code-text"; only the code before the
					// first dash counts, e.g. "3-abc" gives 3.
					int deviceStatus = 0;
					if (devices.get(position).getString("status").indexOf("-") >= 0) {
						deviceStatus = Integer.parseInt(devices.get(position).getString("status").split("-")[0]);
					} else {
						deviceStatus = devices.get(position).getInt("status");
					}
			    	// Code 0 means not enabled: a toast replaces the broadcast, and the refresh
			    	// still repaints the highlighted row.
			    	if(deviceStatus==0){
						Toast.makeText(DeviceList.this, R.string.notenabled, Toast.LENGTH_LONG).show();
						adapter.notifyDataSetChanged();
			    	}else{
						Intent intent = new Intent();  
			            intent.setAction("com.fw.bw2.device");
			            intent.putExtra("deviceId",devices.get(position).getInt("id"));
			            sendBroadcast(intent);
						adapter.notifyDataSetChanged();
			    	}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

        // Without a cached array this only starts a silent load; the list stays empty until
        // onResponse triggers the handler.
        filterDevices(0);

        // Tab listener maps rbtn_all, rbtn_online and rbtn_offline to filter types 0, 1 and 2.
        radioGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch(checkedId){
				case R.id.rbtn_all:
					filterDevices(0);
					break;
				case R.id.rbtn_online:
					filterDevices(1);
					break;
				case R.id.rbtn_offline:
					filterDevices(2);
					break;
				}
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btn_left:
            startActivity(new Intent(this, com.fw.bw2.activity.UserList.class));
			break;
		case R.id.btn_transfer:
       		// The first press enters select mode. A second press with nothing ticked leaves it.
       		// With ticks it builds a comma list, e.g. ids 12 and 7 give "12,7"; the trailing comma
       		// removal is only reached when the list is non-empty.
       		if(!selectMode){
       			selectMode=true;
       			transferButton.setText(R.string.transfer);
				adapter.notifyDataSetChanged();
       		}else{
       			if(selectedIds.size()==0){
           			selectMode=false;
           			transferButton.setText(R.string.select);
    				adapter.notifyDataSetChanged();

       			}else{
       				StringBuffer sb=new StringBuffer();
       				for (Integer i : selectedIds) {
						sb.append(i).append(",");
					}
       				sb.deleteCharAt(sb.length()-1);
					Intent intent = new Intent(this,DeviceTransfer.class);
		            intent.putExtra("DeviceIDs",sb.toString());            
		            // Request code 1 is handled in onActivityResult, where success resets the
		            // selection and reloads.
		            startActivityForResult(intent, 1);  
       			}
       		}
			break;
		case R.id.btn_refresh:
			loadDevices(true);
			break;
		case R.id.button_right:
			if(PrefsStore.getInstance(this).getMigration201710()==1) {
	            startActivityForResult(new Intent(this, com.fw.bw2.activity.SearchDevice.class), 2);
			}else {
				loadDevices(true);
			}
			break;
		}
	}

	
	/**状态分组*/
	private void filterDevices(int type) {
		// Clears the list and the counts before deciding whether to load or to filter the cache.
		devices.clear();
		onlineCount=0;
		offlineCount=0;
		filterType = type;
		try {
			if (Application.getDeviceArray() == null) {
				loadDevices(false);
			} else {
				// Codes 1 and 2 count as online; every other code, including 0, 3 and 4, counts as
				// offline. Filter types other than 0 to 2 leave the list empty. A JSONException
				// stops the loop part-way, but the adapter is still refreshed with what was
				// collected.
				totalCount=Application.getDeviceArray().length();
				for (int i = 0; i < Application.getDeviceArray().length(); i++) {
					JSONObject device = Application.getDeviceArray().getJSONObject(i);
					int deviceStatus = 0;
					if (device.getString("status").indexOf("-") >= 0) {
						deviceStatus = Integer.parseInt(device.getString("status")
								.split("-")[0]);
					} else {
						deviceStatus = device.getInt("status");
					}
					if (deviceStatus == 1 || deviceStatus == 2)
						onlineCount++;
					else
						offlineCount++;
					switch (type) {
					case 0:
						devices.add(device);
						break;
					case 1:
						if (deviceStatus == 1 || deviceStatus == 2)
							devices.add(device);
						break;
					case 2:
						if (deviceStatus != 1 && deviceStatus != 2)
							devices.add(device);
						break;
					default:
						break;
					}
				}
				// Labels read e.g. "All(10)"; they are updated only when the cache exists.
				allRadio.setText(getString(R.string.all)+"("+String.valueOf(totalCount)+")");
				onlineRadio.setText(getString(R.string.online)+"("+String.valueOf(onlineCount)+")");
				offlineRadio.setText(getString(R.string.offline)+"("+String.valueOf(offlineCount)+")");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		adapter.notifyDataSetChanged();
	}
	
	private void loadDevices(boolean progress) {
        // Request id 1 with the given progress flag; the response arrives in onResponse. PageNo 1
        // with PageCount 999999 asks for every device in a single page.
        ServerRequest serverRequest = new ServerRequest(this, 1, progress,"GetDeviceList", true);
        HashMap<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("ID", PrefsStore.getInstance(this).getUserId());
        paramMap.put("PageNo", 1);
        paramMap.put("PageCount", 999999);
        paramMap.put("TypeID", 0);
        paramMap.put("IsAll",true);
        paramMap.put("Language", getResources().getConfiguration().locale.getLanguage());
        serverRequest.setResponseListener(this);
        serverRequest.execute(paramMap);
		
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back, when not repeated, asks for confirmation. Every key press returns true, so none
		// reaches the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			confirmExit();
			return true;
		}
		return true;
	}
	
	protected void confirmExit() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.sure_to_exit);
		builder.setTitle(R.string.notice);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
				// The Alert service is stopped before the process is killed.
				Intent intent=new Intent();
				intent.setClass(DeviceList.this, Alert.class);
				stopService(intent);
				
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(0);
			}
		});

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int which) {  
				dialog.dismiss();
			}  
		});  
		builder.create().show();
	}
	
    /**
     * Each getView call inflates a new row, so the highlight, checkbox state and colours are all
     * rebuilt from devices and selectedIds.
     */
    private class DeviceAdapter extends BaseAdapter {  
    
        private Context context;  
      
        public DeviceAdapter(Context context) {  
            this.context = context;  
        }  
      
        @Override  
        public int getCount() {  
        	return devices.size();  
        }  
      
        @Override  
        public Object getItem(int position) {  
            // Returns the position, not the device; callers read devices directly.
            return position;  
        }  
      
        @Override  
        public long getItemId(int position) {  
            return position;  
        }  
      
        @Override  
        public View getView(final int position, View convertView, ViewGroup parent) {  
            LayoutInflater inflater = LayoutInflater.from(context);
            RelativeLayout rowLayout = (RelativeLayout) inflater.inflate(R.layout.devicelist_item, parent, false);  
            
            try {
            	// The row matching the device id stored by the click listener gets a blue
            	// background.
            	if(devices.get(position).getInt("id")==PrefsStore.getInstance(DeviceList.this).getSelectedDevice())
            		rowLayout.setBackgroundColor(Color.rgb(0, 125, 255));
				else
					rowLayout.setBackgroundColor(Color.WHITE);
            	
            	final CheckBox checkBox = (CheckBox) rowLayout.findViewById(R.id.cb);
            	TextView textView_name = (TextView) rowLayout.findViewById(R.id.devicelist_item_textView_name);
            	textView_name.setText(devices.get(position).getString("name"));
            	TextView textView_status1 = (TextView) rowLayout.findViewById(R.id.devicelist_item_textView_status1);  
				TextView textView_status2 = (TextView) rowLayout.findViewById(R.id.devicelist_item_textView_status2);
            	TextView tv_expire = (TextView) rowLayout.findViewById(R.id.tv_expire);
            	TextView tv_alarm = (TextView) rowLayout.findViewById(R.id.tv_alarm);
            	
            	checkBox.setVisibility(selectMode?View.VISIBLE:View.GONE);   
            	// Ticking adds the row's device id; unticking removes it by value, since
            	// Integer.valueOf selects remove(Object) rather than remove(index).
            	checkBox.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						try {
							if(checkBox.isChecked())
								selectedIds.add(devices.get(position).getInt("id"));
							else
								selectedIds.remove(Integer.valueOf(devices.get(position).getInt("id")));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
					}
				});
				checkBox.setChecked(selectedIds.contains(devices.get(position).getInt("id")));
				
	            int deviceStatus = 0;
            	String status2 = "";
            	// "3-abc" gives code 3 and secondary text "abc"; a status without a dash leaves
            	// the secondary text empty.
            	if(devices.get(position).getString("status").indexOf("-")>=0){
        			String[] statusParts=devices.get(position).getString("status").split("-");
        			deviceStatus=Integer.parseInt(statusParts[0]);
	    			if(statusParts.length>1)
	    				status2=statusParts[1];
            	}else
            		deviceStatus=devices.get(position).getInt("status");
            	
            	textView_status2.setText(status2);
            	// unknown status codes keep the secondary status text
            	String status1=status2;
				switch (deviceStatus) {
				case 0:
					status1= getResources().getString(R.string.notenabled);
					break;
				case 1:
					status1= getResources().getString(R.string.movement);
					break;
				case 2:
					status1= getResources().getString(R.string.stationary);
					break;
				case 3: {
					status1= getResources().getString(R.string.offline);
					// The offline field is passed to formatDuration, which treats it as minutes.
					int offlineDuration=devices.get(position).getInt("offline");
					status1+=" ("+formatDuration(offlineDuration)+")";
					break;
				}
				case 4: {
					status1= getResources().getString(R.string.arrears);
					int arrearsDuration=devices.get(position).getInt("arrearsMi");
					status1+=" ("+formatDuration(arrearsDuration)+")";
					break;
				}
				default:
					break;
				}
            	textView_status1.setText(status1);
            	// Both flags must be present: a missing key throws JSONException, leaving the
            	// remaining badges and colours at their layout defaults.
            	int expire7day=devices.get(position).getInt("expire7day");
            	int isWarn=devices.get(position).getInt("isWarn");
            	if(expire7day==1)
            		tv_expire.setVisibility(View.VISIBLE);
            	else
            		tv_expire.setVisibility(View.GONE);
            	if(isWarn==1)
            		tv_alarm.setVisibility(View.VISIBLE);
            	else
            		tv_alarm.setVisibility(View.GONE);
            	if (deviceStatus == 1
            			|| deviceStatus == 2) {
            		textView_name.setTextColor(Color.GREEN);
            		textView_status1.setTextColor(Color.GREEN);
            		textView_status2.setTextColor(Color.GREEN);
            	}else{
            		textView_name.setTextColor(Color.GRAY);
            		textView_status1.setTextColor(Color.GRAY);
            		textView_status2.setTextColor(Color.GRAY);
				}
            	
            } catch (JSONException e) {
				e.printStackTrace();
			}
      
            return rowLayout;  
        }  
      
    }

	/**
	 * Input is in minutes, and 0 gives an empty string. Above one day only whole days are shown,
	 * with ">" when there is a remainder: 2000 gives ">1" plus the day text, and 2880 gives "2".
	 * Exactly 1440 is not above one day and becomes "24" plus the hour text. 75 gives "1" hour
	 * followed by "15" minutes, and zero parts are omitted.
	 */
	public String formatDuration(int duration){
		if(duration==0)
			return "";
		float day=duration/1440f;
		if(day>1f){
			if(day%1f>0)
				return ">"+String.valueOf((int)day)+getString(R.string.day);
			else
				return String.valueOf((int)day)+getString(R.string.day);
		}
		int hour=duration/60;
		int minute=duration-hour*60;
		return (hour==0?"":(String.valueOf(hour)+getString(R.string.hour)))+(minute==0?"":(String.valueOf(minute)+getString(R.string.minute)));
	}
	
	final int defaultType=1;

	@Override
	public void onResponse(String url, int id, String jsonString) {
		try {
			JSONObject json = new JSONObject(jsonString);
			int state = json.getInt("state");
			if (state == 0) {
				((Application)getApplication()).setDeviceArray(json.getJSONArray("arr"),jsonString);
                handler.sendEmptyMessage(0);
            }else if(state==2002){
				Toast.makeText(this, R.string.nodevice, 3000).show();
			}else {
				Toast.makeText(this, R.string.getdataerror, 3000).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

    @Override
	protected void onResume() {
		super.onResume();
		// A changed account updates the title, truncated to 25, and reloads silently. Otherwise
		// the list is rebuilt from the cache, picking up changes made elsewhere.
		if(lastAccountId!=PrefsStore.getInstance(this).getUserId()){
			lastAccountId=PrefsStore.getInstance(this).getUserId();
			titleView.setText(TextUtil.truncate(25, PrefsStore.getInstance(this).getUName()));
			loadDevices(false);
		}else{
			handler.sendEmptyMessage(0);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)  {
		super.onActivityResult(requestCode, resultCode, data);
		// A transfer moved devices, so the selection is reset and the list is reloaded with
		// progress shown.
		if(requestCode==1 && resultCode==RESULT_OK){
			selectedIds.clear();
			selectMode=false;
			transferButton.setText(R.string.select);
			loadDevices(true);
		}
		if(requestCode==2 && resultCode==RESULT_OK){
			// SearchDevice picked a device. Main listens only while resumed, so the broadcast is
			// sent again after the resume that follows this result.
			final Intent intent = new Intent("com.fw.bw2.device").putExtra("deviceId", data.getIntExtra("deviceId", 0));
			handler.post(new Runnable() {
				public void run() {
					sendBroadcast(intent);
				}
			});
		}
	}
}
