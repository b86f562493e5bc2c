// Stand-in for the Baidu map SDK's MapStatus: the map's centre (target), zoom level and, for a
// status read back from the map, the visible bounds. The stand-in map is never tilted or rotated,
// so overlook and rotate are always 0.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public final class MapStatus {
	/** Centre of the map; null in a built status that leaves the centre as it is. */
	public final LatLng target;
	/** Zoom level; NaN in a built status that leaves the zoom as it is. */
	public final float zoom;
	/** Visible area; only set on a status read from the map (BaiduMap.getMapStatus). */
	public final LatLngBounds bound;
	/** Tilt in degrees; always 0. */
	public final float overlook = 0f;
	/** Rotation in degrees; always 0. */
	public final float rotate = 0f;

	MapStatus(LatLng target, float zoom, LatLngBounds bound) {
		this.target = target;
		this.zoom = zoom;
		this.bound = bound;
	}

	@Override
	public String toString() {
		return "MapStatus(target=" + target + ", zoom=" + zoom + ")";
	}

	public static final class Builder {
		private LatLng target;
		private float zoom = Float.NaN;

		public Builder target(LatLng target) {
			this.target = target;
			return this;
		}

		public Builder zoom(float zoom) {
			this.zoom = zoom;
			return this;
		}

		public MapStatus build() {
			return new MapStatus(target, zoom, null);
		}
	}
}
