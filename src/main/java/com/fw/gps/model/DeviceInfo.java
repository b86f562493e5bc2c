/*
 * Plain data holder for one tracked device, with public mutable fields and no logic. Several
 * pairs, such as latitude/lat, longitude/lng and state/status, sit side by side without being
 * linked here.
 */
package com.fw.gps.model;

public class DeviceInfo {

    public int deviceType;

    public String deviceName;

    public String sn;

    public double latitude;

    public double longitude;

    public double speed;

    public String updateTime;

    public boolean alarmEnabled;

    public String state;

    public int course;

    public int battery;

    public String address;

    public int satellites;

    public double mileage;

    public int id;

    public boolean isXm;

    public String name;

    public String positionTime;

    public double lng;

    public double lat;

    public int locationType;

    public boolean isStop;

    public String stopMinutes;

    public String statusText;

    public int status;
}
