// Stand-in for the Baidu map SDK's SDKInitializer: initialize only records that it was called.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
	private static Context context;

	public static void initialize(Context appContext) {
		context = appContext;
	}

	/** Whether initialize has been called in this process. */
	public static boolean isInitialized() {
		return context != null;
	}
}
