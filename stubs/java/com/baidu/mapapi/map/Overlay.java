// Stand-in for the Baidu map SDK's Overlay: something added to a BaiduMap; the map keeps it in its
// overlay list until remove() is called.
package com.baidu.mapapi.map;

public class Overlay {
	BaiduMap map;
	private boolean removed;

	public void remove() {
		if (!removed) {
			removed = true;
			if (map != null) {
				map.removeOverlay(this);
			}
		}
	}

	/** Whether remove() has been called. */
	public boolean isRemoved() {
		return removed;
	}
}
