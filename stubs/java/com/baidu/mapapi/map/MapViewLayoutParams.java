// Stand-in for the Baidu map SDK's MapViewLayoutParams: places a child view of MapView at a map
// position, aligned to it and shifted by an offset in pixels.
package com.baidu.mapapi.map;

import android.view.ViewGroup;

import com.baidu.mapapi.model.LatLng;

public final class MapViewLayoutParams extends ViewGroup.LayoutParams {
	public static final int ALIGN_CENTER_HORIZONTAL = 4;
	public static final int ALIGN_BOTTOM = 16;
	public static final int ALIGN_CENTER_VERTICAL = 32;

	public enum ELayoutMode {
		mapMode
	}

	/** Map position of the view; null places the view at the top-left corner. */
	public final LatLng position;
	/** Horizontal alignment to the position: ALIGN_CENTER_HORIZONTAL centres, else left edge. */
	public final int alignX;
	/** Vertical alignment: ALIGN_BOTTOM puts the bottom edge, ALIGN_CENTER_VERTICAL the centre,
	 * else the top edge, at the position. */
	public final int alignY;
	public final int yOffset;
	public final ELayoutMode layoutMode;

	private MapViewLayoutParams(Builder b) {
		super(b.width, b.height);
		position = b.position;
		alignX = b.alignX;
		alignY = b.alignY;
		yOffset = b.yOffset;
		layoutMode = b.layoutMode;
	}

	public static final class Builder {
		private LatLng position;
		private int alignX;
		private int alignY;
		private int yOffset;
		private int width = WRAP_CONTENT;
		private int height = WRAP_CONTENT;
		private ELayoutMode layoutMode = ELayoutMode.mapMode;

		public Builder position(LatLng position) {
			this.position = position;
			return this;
		}

		public Builder align(int alignX, int alignY) {
			this.alignX = alignX;
			this.alignY = alignY;
			return this;
		}

		public Builder yOffset(int yOffset) {
			this.yOffset = yOffset;
			return this;
		}

		public Builder width(int width) {
			this.width = width;
			return this;
		}

		Builder height(int height) {
			this.height = height;
			return this;
		}

		public Builder layoutMode(ELayoutMode layoutMode) {
			this.layoutMode = layoutMode;
			return this;
		}

		public MapViewLayoutParams build() {
			return new MapViewLayoutParams(this);
		}
	}
}
