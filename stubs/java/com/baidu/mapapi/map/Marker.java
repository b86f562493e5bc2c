// Stand-in for the Baidu map SDK's Marker: a point overlay with an icon and a title, kept as set.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class Marker extends Overlay {
	private final LatLng position;
	private final BitmapDescriptor icon;
	private final boolean flat;
	private final boolean perspective;
	private String title;

	Marker(MarkerOptions o) {
		position = o.position;
		icon = o.icon;
		flat = o.flat;
		perspective = o.perspective;
		title = o.title;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public LatLng getPosition() {
		return position;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	public boolean isFlat() {
		return flat;
	}

	public boolean isPerspective() {
		return perspective;
	}
}
