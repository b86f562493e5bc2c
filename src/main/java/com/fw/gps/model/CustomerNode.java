package com.fw.gps.model;

/**
 * One user of the user tree, as read from GetUserDevices. The tree is kept flattened in display
 * order, with each node's depth in level; expanded is 1 while the node's children are shown.
 */
public class CustomerNode {

    public int userId;

    public String userName;

    public int parentId;

    public String loginName;

    public String timeZone;

    public int userType;

    public int level;

    public int expanded;
}
