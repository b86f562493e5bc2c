package com.fw.gps.model;

/**
 * One alarm message of a GetWarnList reply. Plain data holder with public fields.
 */
public class ExceptionMessage {

    public int id;

    public String createDate;

    public String deviceDate;

    public String name;

    public String warn;

    public boolean read;
}
