// Stand-in for the Baidu map SDK's Polyline: a line overlay through points, kept as set.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Polyline extends Overlay {
	private final List<LatLng> points;
	private final int color;
	private final int width;

	Polyline(PolylineOptions o) {
		points = Collections.unmodifiableList(new ArrayList<LatLng>(o.points));
		color = o.color;
		width = o.width;
	}

	public List<LatLng> getPoints() {
		return points;
	}

	public int getColor() {
		return color;
	}

	public int getWidth() {
		return width;
	}
}
