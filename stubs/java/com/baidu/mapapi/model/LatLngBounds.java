// Stand-in for the Baidu map SDK's LatLngBounds: the north-east and south-west corners of an area,
// built by including points.
package com.baidu.mapapi.model;

public class LatLngBounds {
	public final LatLng northeast;
	public final LatLng southwest;

	public LatLngBounds(LatLng northeast, LatLng southwest) {
		this.northeast = northeast;
		this.southwest = southwest;
	}

	public static class Builder {
		private double north = Double.NaN, south, east, west;

		public Builder include(LatLng point) {
			if (Double.isNaN(north)) {
				north = south = point.latitude;
				east = west = point.longitude;
			} else {
				north = Math.max(north, point.latitude);
				south = Math.min(south, point.latitude);
				east = Math.max(east, point.longitude);
				west = Math.min(west, point.longitude);
			}
			return this;
		}

		/** With no point included, both corners are null. */
		public LatLngBounds build() {
			if (Double.isNaN(north)) {
				return new LatLngBounds(null, null);
			}
			return new LatLngBounds(new LatLng(north, east), new LatLng(south, west));
		}
	}
}
