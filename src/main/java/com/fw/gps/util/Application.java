/*
 * On start, registers the instance, initialises the Baidu map SDK and its manager, and records
 * whether the build is debuggable. The device list is parsed lazily from PrefsStore's JSON text
 * and cached in a static field, and setDeviceArray writes both the cache and the stored text.
 */
package com.fw.gps.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;
import android.widget.Toast;

import androidx.multidex.MultiDexApplication;

import com.baidu.lbsapi.BMapManager;
import com.baidu.lbsapi.MKGeneralListener;
import com.baidu.mapapi.SDKInitializer;
import com.fw.gps.model.CustomerNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide application object. The static caches below are shared by every component in
 * the process.
 */
public class Application extends MultiDexApplication {
    /**
     * Assigned in onCreate, and getInstance returns null before then. PrefsStore's constructor
     * dereferences it, so no store may be built earlier.
     */
    private static Application instance;
    public static Map<Integer, CustomerNode> usersById = new HashMap<>();
    public static List<CustomerNode> userTree = new ArrayList<>();
    private static JSONArray deviceArray;

    /**
     * Parses the stored text once and keeps the result. If the text is not a JSON object or lacks
     * an "arr" array, the exception is printed and null is returned, and because the cache stays
     * null the next call tries again.
     */
    public static JSONArray getDeviceArray() {
        if (deviceArray == null) {
            try {
                deviceArray = new JSONObject(PrefsStore.getInstance(instance).getDeviceListArray()).getJSONArray("arr");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return deviceArray;
    }

    /**
     * Updates the cache and the stored text together. jsonText should be the JSON object text whose
     * "arr" field holds deviceArray, or a restart will read back a different list.
     */
    public void setDeviceArray(JSONArray deviceArray, String jsonText) {
        this.deviceArray = deviceArray;
        PrefsStore.getInstance(instance).setDeviceListArray(jsonText);
    }

    public boolean enabled = true;

    public BMapManager mapManager = null;

    private Context appContext;

    /**
     * instance and appContext are set first because the PrefsStore.getInstance call at the end
     * builds the store through Application.getInstance().getAppContext().
     */
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        this.appContext = getApplicationContext();
        AppInitializer.getInstance().init(getApplicationContext());
        SDKInitializer.initialize(getApplicationContext());
        initMapManager(this);
        PrefsStore.getInstance(appContext).debuggable = isDebuggable(appContext);
    }

    public void initMapManager(Context context) {
        if (mapManager == null) {
            mapManager = new BMapManager(context);
        }
        // init is handed a listener that receives the permission result later. A false return only
        // shows a long toast, and the manager object is kept.
        if (!mapManager.init(new Application.PermissionListener())) {
            Toast.makeText(getApplicationContext(), "BMapManager  初始化错误!",
                    Toast.LENGTH_LONG).show();
        }
        Log.d("ljx", "initEngineManager");
    }

    static class PermissionListener implements MKGeneralListener {

        @Override
        public void onGetPermissionState(int iError) {
            // Only a non-zero result is reported, in a long toast that appends the code.
            if (iError != 0) {
                Toast.makeText(Application.getInstance().getApplicationContext(), "请在AndoridManifest.xml中输入正确的授权Key,并检查您的网络连接是否正常！error: " + iError, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Tests the FLAG_DEBUGGABLE bit of the app's flags; any exception while reading them yields
     * false.
     */
    public static boolean isDebuggable(Context ctx) {
        boolean debuggable = false;
        try {
            debuggable = (0 != (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        } catch (Exception e) {
        }
        return debuggable;
    }

    public Context getAppContext() {
        return appContext;
    }


    public static Application getInstance() {
        return instance;
    }
}
