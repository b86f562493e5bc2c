// Stand-in for the Baidu panorama SDK's BMapManager: init records the listener and succeeds; there
// is no key check, so the listener is never called with an error.
package com.baidu.lbsapi;

import android.content.Context;

public class BMapManager {
	private final Context context;
	private MKGeneralListener listener;
	private int initCount;

	public BMapManager(Context context) {
		this.context = context;
	}

	public boolean init(MKGeneralListener listener) {
		this.listener = listener;
		initCount++;
		return true;
	}

	/** How many times init has been called. */
	public int getInitCount() {
		return initCount;
	}

	public MKGeneralListener getGeneralListener() {
		return listener;
	}
}
