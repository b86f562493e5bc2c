/*
 * A process-wide wrapper around the "config" SharedPreferences file. One lazily created instance
 * exposes typed getter/setter pairs, each bound to a fixed key with a fixed default. Every setter
 * writes through commit(), so the value is on disk when it returns, at the cost of blocking the
 * calling thread. Application reads and writes the device list here and sets debuggable at
 * startup, and NotificationHelper reads the alarm, sound and vibration flags.
 */
package com.fw.gps.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class PrefsStore {

    private SharedPreferences prefs;

    private static PrefsStore instance;

    public static String sharedText;

    public static String defaultCode = "BW";

    /**
     * Not persisted: set from the application flags in Application.onCreate and lost when the
     * process ends.
     */
    public boolean debuggable;

    /**
     * Static, so it guards creation of the single instance across threads.
     */
    private static Lock lock = new ReentrantLock();

    public static String wxAppId = "YOUR_WX_APP_ID";

    /**
     * Prefers the application context when Application has one, so the long-lived instance does
     * not keep the caller's context alive. Application.getInstance() must be non-null, since it is
     * dereferenced before the null check.
     */
    public PrefsStore(Context context) {
        Context prefsContext = context;
        Context appContext = Application.getInstance().getAppContext();
        if (appContext != null) {
            prefsContext = appContext;
        }
        this.prefs = prefsContext.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    /**
     * Only the first caller's context is used; later calls return the same instance whatever
     * context they pass.
     */
    public static PrefsStore getInstance(Context context) {
        lock.lock();
        if (instance == null) {
            instance = new PrefsStore(context);
        }

        lock.unlock();
        return instance;
    }


    /**
     * Getters return 0, false or an empty string when their key was never written.
     */
    public int getMapType() {
        return prefs.getInt("mapType", 0);
    }

    public void setMapType(int s) {
        prefs.edit().putInt("mapType", s).commit();
    }

    public int getUserId() {
        return prefs.getInt("userId", 0);
    }

    public void setUserId(int s) {
        prefs.edit().putInt("userId", s).commit();
    }

    public String getServerPath() {
        return prefs.getString("serverPath", "");
    }

    public void setServerPath(String s) {
        prefs.edit().putString("serverPath", s).commit();
    }

    public String getServer() {
        return prefs.getString("server", "");
    }

    public void setServer(String s) {
        prefs.edit().putString("server", s).commit();
    }

    public String getUserName() {
        return prefs.getString("userName", "");
    }

    public void setUserName(String s) {
        prefs.edit().putString("userName", s).commit();
    }

    public String getUserPass() {
        return prefs.getString("userPass", "");
    }

    public void setUserPass(String s) {
        prefs.edit().putString("userPass", s).commit();
    }

    public String getTimeZone() {
        return prefs.getString("timeZone", "");
    }

    public void setTimeZone(String s) {
        prefs.edit().putString("timeZone", s).commit();
    }

    public int getSelectedDevice() {
        return prefs.getInt("selectedDevice", 0);
    }

    public void setSelectedDevice(int s) {
        prefs.edit().putInt("selectedDevice", s).commit();
    }

    public String getSelectedDeviceName() {
        return prefs.getString("selectedDeviceName", "");
    }

    public void setSelectedDeviceName(String s) {
        prefs.edit().putString("selectedDeviceName", s).commit();
    }

    public String getCommand() {
        return prefs.getString("command", "");
    }

    public void setCommand(String s) {
        prefs.edit().putString("command", s).commit();
    }

    public boolean isLoginRemember() {
        return prefs.getBoolean("loginRemember", false);
    }

    public void setLoginRemember(boolean s) {
        prefs.edit().putBoolean("loginRemember", s).commit();
    }

    public int getLoginType() {
        return prefs.getInt("loginType", 0);
    }

    public void setLoginType(int s) {
        prefs.edit().putInt("loginType", s).commit();
    }

    /**
     * The default "0000" is not JSON object text, so Application.getDeviceArray fails to parse it
     * and returns null until a list has been saved.
     */
    public String getDeviceListArray() {
        return prefs.getString("deviceListArray", "0000");
    }

    /**
     * Expected to hold the full JSON object text with an "arr" field, as written by
     * Application.setDeviceArray.
     */
    public void setDeviceListArray(String s) {
        prefs.edit().putString("deviceListArray", s).commit();
    }

    /**
     * Gates showNotification: while false, nothing is posted.
     */
    public boolean isAlarmAlert() {
        return prefs.getBoolean("AlarmAlert", false);
    }

    public void setAlarmAlert(boolean s) {
        prefs.edit().putBoolean("AlarmAlert", s).commit();
    }

    /**
     * Together with the vibration flag, this selects the channel suffix in showNotification on API
     * 26 and up; below 26 it sets the notification sound directly.
     */
    public boolean isAlertSound() {
        return prefs.getBoolean("AlertSound", false);
    }

    public void setAlertSound(boolean s) {
        prefs.edit().putBoolean("AlertSound", s).commit();
    }

    /**
     * Adds "_Vibration" to the channel id on API 26 and up, or DEFAULT_VIBRATE to the notification
     * on older systems.
     */
    public boolean isAlertVibration() {
        return prefs.getBoolean("AlertVibration", false);
    }

    public void setAlertVibration(boolean s) {
        prefs.edit().putBoolean("AlertVibration", s).commit();
    }

    public String getMonitorPhone() {
        return prefs.getString("MonitorPhone", "");
    }

    public void setMonitorPhone(String s) {
        prefs.edit().putString("MonitorPhone", s).commit();
    }

    public int getSelectedDeviceModel() {
        return prefs.getInt("SelectedDeviceModel", 0);
    }

    public void setSelectedDeviceModel(int s) {
        prefs.edit().putInt("SelectedDeviceModel", s).commit();
    }

    public String getPhoneNumber() {
        return prefs.getString("PhoneNumber", "");
    }

    public void setPhoneNumber(String s) {
        prefs.edit().putString("PhoneNumber", s).commit();
    }

    public int getMigration201710() {
        return prefs.getInt("new201710", 0);
    }

    public void setMigration201710(int s) {
        prefs.edit().putInt("new201710", s).commit();
    }

    public String getLicenseKey() {
        return prefs.getString("key2018", "");
    }

    public void setLicenseKey(String s) {
        prefs.edit().putString("key2018", s).commit();
    }

    public int getMigration201803() {
        return prefs.getInt("new201803", 0);
    }

    public void setMigration201803(int s) {
        prefs.edit().putInt("new201803", s).commit();
    }
    public int getOriginalUserId() {
        return prefs.getInt("OuserId", 0);
    }

    public void setOriginalUserId(int s) {
        prefs.edit().putInt("OuserId", s).commit();
    }
    public boolean isPay() {
        return prefs.getBoolean("isPay", false);
    }
    public void setPay(boolean s) {
        prefs.edit().putBoolean("isPay", s).commit();
    }

    public String getRiskUrl() {
        return prefs.getString("RiskUrl", "");
    }
    public void setRiskUrl(String s) {
        prefs.edit().putString("RiskUrl", s).commit();
    }
    public void setHasRisk(boolean b){
        prefs.edit().putBoolean("HasRisk", b) .commit();
    }
    public boolean hasRisk(){
        return prefs.getBoolean("HasRisk", false);
    }
    public void setXm(boolean s) {
        prefs.edit().putBoolean("isXm", s).commit();
    }
    public boolean isXm() {
        return prefs.getBoolean("isXm", false);
    }
    public String getUName() {
        return prefs.getString("UName", "");
    }
    public void setUName(String s) {
        prefs.edit().putString("UName", s).commit();
    }
    /**
     * Writes "ULoginName", a key separate from both "UName" and "userName".
     */
    public void setLoginName(String s) {
        prefs.edit().putString("ULoginName", s).commit();
    }

    public String getLoginName() {
        return prefs.getString("ULoginName", "");
    }

    public int getUserType() {
        return prefs.getInt("UserType", 0);
    }

    public void setUserType(int s) {
        prefs.edit().putInt("UserType", s).commit();
    }

    /**
     * Keys are case-sensitive and shared by each get and set pair, so renaming one side alone
     * would make the getter read back its default.
     */
    public String getDeviceSn() {
        return prefs.getString("DeviceSN", "");
    }

    public void setDeviceSn(String s) {
        prefs.edit().putString("DeviceSN", s).commit();
    }
}
