/*
 * Builds the post-login menu as one or two pages of icon buttons, each opening another screen, and
 * keeps the title and alarm bar current with the selected device's status. onCreate starts the
 * Alert service and sends the app login check. onResume reloads the device details and rebuilds
 * the menu only when the selected device id has changed, then starts a thread that posts to
 * statusHandler at a fixed interval. statusHandler sends the status request from the main thread,
 * and onPause interrupts that thread, so each resume and pause pair owns one poller. Server
 * replies arrive in onResponse, which can send the user back to Login.
 */
package com.fw.bw2.activity;

import android.Manifest.permission;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;

import com.fw.bw2.R;
import com.fw.bw2.service.Alert;
import com.fw.gps.model.MenuItem2;
import com.fw.gps.util.Application;
import com.fw.gps.util.PrefsStore;
import com.fw.gps.util.ServerRequest;
import com.fw.gps.util.ServerRequest.ResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main menu shown after login. While resumed it polls the selected device's status every 10 s. It
 * handles two replies in onResponse: request id 0 (device status) and request id 200 (app
 * login check).
 */
public class Home extends Activity implements OnPageChangeListener, ResponseListener {
    /**
     * Pager built by populateMenu; its pages are the views held in pageViews.
     */
    private ViewPager viewPager;

    /**
     * One dot per page, rebuilt by every populateMenu; setPageNo marks the dot of the current
     * page.
     */
    private ImageView[] pageIndicators;

    /**
     * Holds one or two page layouts: the left page always, the right one only when there are more
     * than nine menu slots.
     */
    private List<View> pageViews;

    /**
     * Menu entries in display order, padded with blank entries so the count is a multiple of
     * three.
     */
    private List<MenuItem2> menuItems;

    /**
     * Checked by the Command item; every model opens SettingBW, which picks its commands by model.
     */
    int deviceModel;

    /**
     * Filled in onResume, from the shared device array or from stored preferences depending on the
     * login type.
     */
    String deviceName;

    String deviceSn;

    /**
     * Id of the device the menu was last built for; it starts at 0, so the first resume with a
     * selected device other than 0 builds the menu.
     */
    int lastDeviceId;

    /**
     * Shows the device name, and after each status reply the name plus a status line.
     */
    TextView titleView;

    /**
     * Alarm bar, shown only while the latest status reply carries a non-empty warnTxt; tapping it
     * opens DeviceMessage.
     */
    LinearLayout alarmLayout;

    TextView alarmText;

    /**
     * Status poller started in onResume and interrupted in onPause; a new thread is made on every
     * resume.
     */
    private Thread pollThread = null;

    /**
     * Request code passed with the runtime permission request.
     */
    private int mPermissionRequestCode = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.home);
        titleView = (TextView) findViewById(R.id.textView_Title);

        alarmLayout = (LinearLayout) findViewById(R.id.linearlayout_alarm);
        // Starts hidden; onResponse shows it only when a warning text arrives.
        alarmLayout.setVisibility(View.GONE);
        alarmText = (TextView) findViewById(R.id.textView_alarm);
        findViewById(R.id.linearlayout_alarm).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(Home.this, DeviceMessage.class);
                startActivity(intent);
            }
        });

        Intent serviceIntent = new Intent();
        serviceIntent.setClass(this, Alert.class);
        // From Android 8 on, the service is started with startForegroundService, which requires
        // the Alert service to call startForeground soon after it starts.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(serviceIntent);
        } else {
            startService(serviceIntent);
        }
        // The reply arrives as request id 200 in onResponse.
        requestAppLogin();
        checkPermissions();
    }

    /**
     * Returns at once below Android 6, where permissions are granted at install time.
     */
    private void checkPermissions() {
        // sdk小于23  直接返回
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        // 有一个没有授权就申请
        if (!(checkSelfPermission(permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(permission.READ_SMS) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(permission.VIBRATE) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)) {
            requestPermissions(new String[] { permission.ACCESS_FINE_LOCATION, permission.WRITE_EXTERNAL_STORAGE, permission.READ_PHONE_STATE, permission.CALL_PHONE, permission.SEND_SMS, permission.READ_SMS, permission.VIBRATE, permission.RECORD_AUDIO }, mPermissionRequestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == mPermissionRequestCode) {
            }
        }
    }

    @SuppressLint("InflateParams")
    void populateMenu() {
        viewPager = findViewById(R.id.viewpager);
        pageViews = new ArrayList<View>();
        LayoutInflater inflater = getLayoutInflater();
        // Inflated without a parent because the pager adapter adds these pages to its container
        // later.
        LinearLayout lay_Left = (LinearLayout) inflater.inflate(R.layout.home_left, null);
        LinearLayout lay_Right = (LinearLayout) inflater.inflate(R.layout.home_right, null);

        pageViews.add(lay_Left);

        menuItems = new LinkedList<MenuItem2>();

        addMenuItem(R.drawable.tracking, R.string.Tracking, new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Map type 1 opens DeviceTrackingG; any other value opens DeviceTracking.
                if (PrefsStore.getInstance(Home.this).getMapType() == 1) {
                    intent.setClass(Home.this, DeviceTrackingG.class);
                } else {
                    intent.setClass(Home.this, DeviceTracking.class);
                }
                startActivity(intent);
            }
        });
        addMenuItem(R.drawable.history, R.string.History, new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(Home.this, DeviceHistory.class);
                startActivity(intent);
            }
        });
        addMenuItem(R.drawable.electronic, R.string.Electronic, new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(Home.this, DeviceZone.class);
                startActivity(intent);
            }
        });
        addMenuItem(R.drawable.command, R.string.Command, new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Models 10–39, 41, 43, 62, 89, 162 and 183 use SettingBW. Every other model uses
                // SettingBW too.
                if (deviceModel == 89 || deviceModel == 41 || deviceModel == 43 || deviceModel == 62 || (deviceModel >= 10 && deviceModel < 40) || deviceModel == 162 || deviceModel == 183) {
                    intent.setClass(Home.this, SettingBW.class);
                    startActivity(intent);
                } else {
                    intent.setClass(Home.this, SettingBW.class);
                    startActivity(intent);
                }
            }
        });
        addMenuItem(R.drawable.message, R.string.DeviceMessage, new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(Home.this, DeviceMessage.class);
                startActivity(intent);
            }
        });

        // User type 0 hides this entry; the same check gates the user list further down.
        if (PrefsStore.getInstance(this).getUserType() != 0) {
            addMenuItem(R.drawable.user, R.string.UserInfo, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(Home.this, UserInfo.class);
                    startActivity(intent);
                }
            });
        }

        // The recharge entry needs both the pay flag and a UI language containing zh.
        if (PrefsStore.getInstance(this).isPay()) {
            if (getResources().getConfiguration().locale.getLanguage().contains("zh")) {
                addMenuItem(R.drawable.recharge, R.string.recharge, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(Home.this, Pay.class);
                        startActivity(intent);
                    }
                });
            }
        }

        // Shown only when the stored migration flag equals 1.
        if (PrefsStore.getInstance(this).getMigration201803() == 1) {
            addMenuItem(R.drawable.report, R.string.device_report, new OnClickListener() {

                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.setClass(Home.this, Report.class);
                    startActivity(intent);
                }
            });

        }

        addMenuItem(R.drawable.alarm, R.string.AlarmSetting, new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(Home.this, AlarmSet.class);
                startActivity(intent);
            }
        });

        if (PrefsStore.getInstance(this).getUserType() != 0) {
            addMenuItem(R.drawable.user_list, R.string.user_list, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(Home.this, UserList.class);
                    startActivity(intent);
                }
            });
        }

        // Offline maps need a map type other than 1 and a default locale whose name contains zh,
        // such as zh_CN.
        if (PrefsStore.getInstance(this).getMapType() != 1 && Locale.getDefault().toString().contains("zh")) {
            addMenuItem(R.drawable.offlinemap, R.string.offlinemap, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(Home.this, OfflineMap.class);
                    startActivity(intent);
                }
            });
        }

        if (PrefsStore.getInstance(this).getMapType() != 1) {
            addMenuItem(R.drawable.navi, R.string.Navigation, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(Home.this, Navigation.class);
                    startActivity(intent);
                }
            });
        }

        // A tap does nothing while the stored risk URL is empty.
        if(PrefsStore.getInstance(this).hasRisk()){
            addMenuItem(R.drawable.btn_risk, R.string.risk_management, new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (TextUtils.isEmpty(PrefsStore.getInstance(Home.this).getRiskUrl())) {
                        return;
                    }
                    // NavigationView receives the URL to load and the entry's title as extras.
                    Intent in = new Intent();
                    in.setClass(Home.this, NavigationView.class);
                    in.putExtra("url", PrefsStore.getInstance(Home.this).getRiskUrl());
                    in.putExtra("search", Home.this.getResources().getString(R.string.risk_management));
                    startActivity(in);
                }
            });
        }

        // Logout first asks for confirmation; only the positive button calls logout().
        addMenuItem(R.drawable.logout, R.string.logout, new OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(Home.this);
                builder.setMessage(R.string.sure_to_logout);
                builder.setTitle(R.string.notice);
                builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        logout();
                    }
                });

                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.create().show();
            }
        });

        // Pads with blank items whose titleRes is 0. For example, 11 items become 12, so the last
        // row has one blank cell and every row holds exactly three cells.
        while (menuItems.size() % 3 != 0) {
            menuItems.add(new MenuItem2());
        }

        TableLayout tableLayout = lay_Left.findViewById(R.id.home_tableLayout_left);
        TableRow currentTableRow = null;
        for (int i = 0; i < menuItems.size(); i++) {
            // Slots 0 to 8 fill three rows on the left page, and from slot 9 on, rows go to the
            // right page. With 12 slots, slots 9 to 11 form one row there.
            if (i == 9) {
                tableLayout = lay_Right.findViewById(R.id.home_tableLayout_right);
            }
            // A new row starts at every third slot; because slot 0 always starts one,
            // currentTableRow is set before the first cell is added.
            if (i % 3 == 0) {
                currentTableRow = new TableRow(this);
                TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.weight = 1;
                // Every row except the first on each page gets a 10 dp top gap; i == 9 is the
                // first row of the right page.
                if (i / 3 > 0 && i != 9) {
                    layoutParams.setMargins(0, dpToPx(this, 10), 0, 0);
                }
                currentTableRow.setLayoutParams(layoutParams);
                tableLayout.addView(currentTableRow);
            }

            LinearLayout ll = new LinearLayout(this);
            ll.setOrientation(LinearLayout.VERTICAL);
            TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
            layoutParams.weight = 1F;
            ll.setLayoutParams(layoutParams);

            // A blank padding item gets only an empty text view of the same size, which keeps the
            // three cells of its row aligned.
            if (menuItems.get(i).titleRes != 0) {
                // The icon and its label both carry the item's listener, so tapping either one
                // opens the screen.
                Button iconButton = new Button(this);

                LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(dpToPx(this, 70), dpToPx(this, 70));
                buttonLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                iconButton.setLayoutParams(buttonLayoutParams);
                iconButton.setBackgroundResource(menuItems.get(i).iconRes);
                iconButton.setOnClickListener(menuItems.get(i).listener);
                ll.addView(iconButton);

                TextView textView = new TextView(this);
                LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(dpToPx(this, 100), dpToPx(this, 20));
                textLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                textLayoutParams.setMargins(0, dpToPx(this, 5), 0, 0);
                textView.setLayoutParams(textLayoutParams);
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
                textView.setTextColor(0xFF888888);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

                textView.setText(menuItems.get(i).titleRes);
                textView.setOnClickListener(menuItems.get(i).listener);
                ll.addView(textView);
            } else {
                TextView textView = new TextView(this);
                LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(dpToPx(this, 100), dpToPx(this, 20));
                textLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                textLayoutParams.setMargins(0, dpToPx(this, 5), 0, 0);
                textView.setLayoutParams(textLayoutParams);
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
                ll.addView(textView);
            }

            currentTableRow.addView(ll);
        }

        // The right page joins the pager only with more than nine slots; with exactly nine it
        // stays out.
        if (menuItems.size() > 9) {
            pageViews.add(lay_Right);
        }

        // 页面指示点
        pageIndicators = new ImageView[pageViews.size()];
        ViewGroup indicatorGroup = findViewById(R.id.viewGroup);
        // Clears the dots of an earlier build before adding the new ones.
        indicatorGroup.removeAllViews();
        for (int i = 0; i < pageIndicators.length; i++) {
            ImageView imageView = new ImageView(this);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(10, 10));
            pageIndicators[i] = imageView;
            if (i == 0) {
                pageIndicators[i].setBackgroundResource(R.drawable.page_indicator_focused);
            } else {
                pageIndicators[i].setBackgroundResource(R.drawable.page_indicator_unfocused);
            }

            LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            layoutParams2.leftMargin = 5;
            layoutParams2.rightMargin = 5;
            indicatorGroup.addView(imageView, layoutParams2);
        }

        // The adapter holds the same pageViews list, so it reports one or two pages.
        viewPager.setAdapter(new PageAdapter(pageViews));
        viewPager.setCurrentItem(0);

        viewPager.setOnPageChangeListener(this);

        // 如果只有一个页面 按钮隐藏
        if (menuItems.size() > 9) {
            indicatorGroup.setVisibility(View.VISIBLE);
        } else {
            indicatorGroup.setVisibility(View.GONE);
        }

    }

    /**
     * Pager adapter over a fixed list of prebuilt views. Each page is added to the container when
     * shown and removed when dropped, and the view itself serves as the page key.
     */
    public class PageAdapter extends PagerAdapter {

        private List<View> views;

        public PageAdapter(List<View> views) {
            this.views = views;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(views.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Index 0 puts the page first among the container's children; the returned view is
            // what isViewFromObject later compares by identity.
            container.addView(views.get(position), 0);
            return views.get(position);
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }

    public void onPageScrollStateChanged(int arg0) {
    }

    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    /**
     * The modulo keeps the index within the dot array; with one or two pages it equals position.
     */
    public void onPageSelected(int position) {
        setPageNo(position % pageViews.size());
    }

    /**
     * Focuses dot n and unfocuses every other dot.
     */
    private void setPageNo(int n) {
        for (int i = 0; i < pageIndicators.length; i++) {
            if (i == n) {
                pageIndicators[i].setBackgroundResource(R.drawable.page_indicator_focused);
            } else {
                pageIndicators[i].setBackgroundResource(R.drawable.page_indicator_unfocused);
            }
        }
    }

    /**
     * Clears the cached user tree and the license key and stops the Alert service. It then
     * opens Login and finishes this activity, so Back cannot return here.
     */
    private void logout() {

        // Replaces the shared user caches with empty ones, so the next login rebuilds them.
        Application.userTree = new ArrayList<>();
        Application.usersById = new HashMap<>();
        PrefsStore.getInstance(Home.this).setLicenseKey("");
        Intent alertIntent = new Intent();
        alertIntent.setClass(Home.this, Alert.class);
        Home.this.stopService(alertIntent);
        Intent intent = new Intent();
        intent.setClass(Home.this, Login.class);
        startActivity(intent);
        Home.this.finish();
    }

    /**
     * 请求APP登录权限
     */
    private void requestAppLogin() {
        ServerRequest request = new ServerRequest(Home.this, "http://api2.tracker-service.example/AppService.asmx", 200, false, "ValidAppLogin");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("URL", PrefsStore.getInstance(Home.this).getServer());
        request.setResponseListener(Home.this);
        request.execute(params);

    }

    /**
     * Converts dp to whole pixels by scaling with the screen density and rounding half up: 70 dp
     * at density 2.75 gives 192.5 + 0.5 = 193 px.
     */
    public static int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * Appends one entry; its position in menuItems is its place in the grid.
     */
    private void addMenuItem(int iconRes, int titleRes, OnClickListener listener) {
        MenuItem2 menuItem = new MenuItem2();
        menuItem.iconRes = iconRes;
        menuItem.titleRes = titleRes;
        menuItem.listener = listener;
        menuItems.add(menuItem);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (lastDeviceId != PrefsStore.getInstance(Home.this).getSelectedDevice()) {
            lastDeviceId = PrefsStore.getInstance(Home.this).getSelectedDevice();
            // Login type 0 looks the device up by id in the shared device array; other types read
            // the details stored in preferences.
            if (PrefsStore.getInstance(Home.this).getLoginType() == 0) {
                // 设备model
                for (int i = 0; i < Application.getDeviceArray().length(); i++)

                    try {
                        // A malformed entry is logged and skipped, and the search continues with
                        // the next one. If no id matches, the previous model, serial and name
                        // stay.
                        JSONObject obj = Application.getDeviceArray().getJSONObject(i);
                        if (PrefsStore.getInstance(Home.this).getSelectedDevice() == obj.getInt("id")) {
                            deviceModel = obj.getInt("model");
                            deviceSn = obj.getString("sn");
                            deviceName = obj.getString("name");
                            break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
            } else {
                deviceModel = PrefsStore.getInstance(this).getSelectedDeviceModel();
                deviceSn = PrefsStore.getInstance(this).getDeviceSn();
                deviceName = PrefsStore.getInstance(this).getSelectedDeviceName();
            }
            populateMenu();
        }

        // Shows the name alone until the next status reply adds the status line.
        titleView.setText(PrefsStore.getInstance(Home.this).getSelectedDeviceName());

        // The loop exits only through InterruptedException. The interrupt from onPause makes sleep
        // throw even when it arrives between sleeps, because sleep checks the interrupt flag.
        pollThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        // With no device selected (id 0 or less), the request is skipped but the
                        // loop keeps waiting.
                        if (PrefsStore.getInstance(Home.this).getSelectedDevice() > 0) {
                            // Sending a message rather than making the request here moves the work
                            // to statusHandler on the main thread.
                            statusHandler.sendEmptyMessage(0);
                        }
                        Thread.sleep(10000);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        pollThread.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (pollThread != null) {
            pollThread.interrupt();
        }
    }

    /**
     * Bound to the looper of the thread that builds the activity, so handleMessage runs on the UI
     * thread. Each message sends one GetDeviceStatus request with the selected device, time zone
     * and UI language, and any exception is logged rather than thrown.
     */
    private Handler statusHandler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);

                ServerRequest request = new ServerRequest(Home.this, 0, null, "GetDeviceStatus");
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("DeviceID", PrefsStore.getInstance(Home.this).getSelectedDevice());
                params.put("TimeZones", PrefsStore.getInstance(Home.this).getTimeZone());
                params.put("FilterWarn", "0000");
                params.put("Language", getResources().getConfiguration().locale.getLanguage());
                request.setResponseListener(Home.this);
                request.execute(params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onResponse(String url, int requestId, String content) {
        if (requestId == 0) {
            try {
                JSONObject obj = new JSONObject(content);
                int state = obj.getInt("state");
                // State 0 carries a usable status and 3001 logs the user out; any other state
                // leaves the title and alarm bar as they were.
                if (state == 0) {
                    String statusTxt = "";
                    String onlineTxt = "";
                    int statusCode = 0;
                    // status 可能带有 '-' 拼接的附加文字
                    if (obj.getString("status").indexOf("-") >= 0) {
                        String[] statusParts = obj.getString("status").split("-");
                        statusCode = Integer.parseInt(statusParts[0]);
                        if (statusParts.length > 1) {
                            onlineTxt = statusParts[1];
                        }
                    } else {
                        statusCode = obj.getInt("status");
                    }
                    // Codes outside 0 to 4 leave statusTxt empty, so the title shows the name over
                    // an empty second line.
                    switch (statusCode) {
                        case 0:
                            statusTxt = getResources().getString(R.string.notenabled) + " " + onlineTxt;
                            break;
                        case 1:
                            // 移动
                            statusTxt = getResources().getString(R.string.movement) + " " + onlineTxt;
                            break;
                        case 2:
                            // 静止
                            statusTxt = getResources().getString(R.string.stationary) + " " + onlineTxt;
                            break;
                        case 3:
                            // 离线
                            statusTxt = getResources().getString(R.string.offline) + " " + onlineTxt;
                            break;
                        case 4:
                            statusTxt = getResources().getString(R.string.arrears) + " " + onlineTxt;
                            break;
                    }
                    String st = PrefsStore.getInstance(Home.this).getSelectedDeviceName() + "\n" + statusTxt;
                    titleView.setText(st);
                    // The length counts the newline. A 5-character name, the newline and an
                    // 8-character status total 14, so the text is 21 dip; 15 or more switches it
                    // to 16 sp.
                    if (st.length() < 15) {
                        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21);
                    } else {
                        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    }
                    // getString throws JSONException if warnTxt or warnTime is missing. The catch
                    // below then leaves the alarm bar unchanged, although the title has already
                    // been set.
                    if (obj.getString("warnTxt") != null && obj.getString("warnTxt").length() > 0) {
                        alarmLayout.setVisibility(View.VISIBLE);
                        alarmText.setText(obj.getString("warnTime") + " " + obj.getString("warnTxt"));
                    } else {
                        alarmLayout.setVisibility(View.GONE);
                    }

                } else if (state == 3001) {
                    logout();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (requestId == 200) {
            // A reply of 0 refuses the login: the stored server, path, remember flag and license
            // key are cleared, the Alert service is stopped and Login opens.
            if (Integer.parseInt(content) == 0) {
                PrefsStore.getInstance(Home.this).setServer("");
                PrefsStore.getInstance(Home.this).setServerPath("");
                PrefsStore.getInstance(Home.this).setLoginRemember(false);
                PrefsStore.getInstance(Home.this).setLicenseKey("");
                Intent serviceIntent = new Intent();
                serviceIntent.setClass(this, Alert.class);
                stopService(serviceIntent);
                Intent intent = new Intent();
                intent.setClass(Home.this, Login.class);
                startActivity(intent);
                Home.this.finish();
            }

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            showExitDialog();
            return true;
        }
        return true;
    }

    /**
     * Confirming clears the license key, stops the Alert service and kills the process, which ends
     * the poller and every activity at once. Cancel only closes the dialog.
     */
    protected void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.sure_to_exit);
        builder.setTitle(R.string.notice);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                PrefsStore.getInstance(Home.this).setLicenseKey("");
                Intent alertIntent = new Intent();
                alertIntent.setClass(Home.this, Alert.class);
                Home.this.stopService(alertIntent);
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

}
