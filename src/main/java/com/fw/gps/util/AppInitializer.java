package com.fw.gps.util;

import android.content.Context;

/**
 * Start-up work run once from Application.onCreate.
 */
public class AppInitializer {

    private static AppInitializer instance;

    public static synchronized AppInitializer getInstance() {
        if (instance == null) {
            instance = new AppInitializer();
        }
        return instance;
    }

    /**
     * Creates the notification channels, which must exist before NotificationHelper.showNotification.
     */
    public void init(Context context) {
        NotificationHelper.createNotificationChannels(context);
    }
}
