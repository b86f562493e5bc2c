package com.fw.gps.model;

import android.view.View;

/**
 * One cell of Home's menu grid. A cell left at titleRes 0 is drawn as an empty placeholder.
 */
public class MenuItem2 {

    public int iconRes;

    public int titleRes;

    public View.OnClickListener listener;
}
