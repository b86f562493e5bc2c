// Stand-in for the Baidu map SDK's MapView: a plain view group that draws no map (only a flat
// background) and owns a BaiduMap that keeps what the app sets. Child views added with
// MapViewLayoutParams are laid out at the screen point of their map position, using a
// Web-Mercator projection around the map's current centre and zoom.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class MapView extends ViewGroup {
	private final BaiduMap map;
	private boolean scaleControlShown = true;
	private boolean zoomControlsShown = true;
	private boolean resumed;
	private boolean destroyed;

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(0xFFE8E4D8);
		map = new BaiduMap(this);
	}

	public BaiduMap getMap() {
		return map;
	}

	public void showScaleControl(boolean show) {
		scaleControlShown = show;
	}

	public void showZoomControls(boolean show) {
		zoomControlsShown = show;
	}

	public boolean isScaleControlShown() {
		return scaleControlShown;
	}

	public boolean isZoomControlsShown() {
		return zoomControlsShown;
	}

	public void onResume() {
		resumed = true;
	}

	public void onPause() {
		resumed = false;
	}

	public void onDestroy() {
		resumed = false;
		destroyed = true;
		map.destroy();
	}

	/** Whether onResume was called more recently than onPause/onDestroy. */
	public boolean isMapResumed() {
		return resumed;
	}

	public boolean isDestroyed() {
		return destroyed;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
		measureChildren(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			int x = 0;
			int y = 0;
			MapViewLayoutParams lp = (MapViewLayoutParams) child.getLayoutParams();
			if (lp.position != null) {
				Point p = map.toScreen(lp.position);
				x = lp.alignX == MapViewLayoutParams.ALIGN_CENTER_HORIZONTAL ? p.x - w / 2 : p.x;
				if (lp.alignY == MapViewLayoutParams.ALIGN_BOTTOM) {
					y = p.y - h;
				} else if (lp.alignY == MapViewLayoutParams.ALIGN_CENTER_VERTICAL) {
					y = p.y - h / 2;
				} else {
					y = p.y;
				}
				y += lp.yOffset;
			}
			child.layout(x, y, x + w, y + h);
		}
		if (r - l > 0 && b - t > 0) {
			map.onViewLaidOut();
		}
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof MapViewLayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new MapViewLayoutParams.Builder().build();
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new MapViewLayoutParams.Builder().width(p.width).height(p.height).build();
	}
}
