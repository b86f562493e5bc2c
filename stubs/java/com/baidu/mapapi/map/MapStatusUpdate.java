// Stand-in for the Baidu map SDK's MapStatusUpdate: a pending change of the map status, made by
// MapStatusUpdateFactory and applied by BaiduMap.setMapStatus.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLngBounds;

public final class MapStatusUpdate {
	final MapStatus status;
	final float zoom;
	final LatLngBounds bounds;

	MapStatusUpdate(MapStatus status, float zoom, LatLngBounds bounds) {
		this.status = status;
		this.zoom = zoom;
		this.bounds = bounds;
	}
}
