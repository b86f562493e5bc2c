// Stand-in for the Baidu panorama SDK's PanoramaView: a plain view that shows no imagery and keeps
// the position, heading and settings the app gives it. A "load" after setPanorama is reported on
// the main looper: onLoadPanoramaBegin, then onLoadPanoramaEnd, or onLoadPanoramaError when the
// position was listed with noPanoramaAt (every other position counts as having a panorama).
package com.baidu.lbsapi.panoramaview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class PanoramaView extends FrameLayout {
	public enum ImageDefinition {
		ImageDefinitionMiddle
	}

	private static final List<double[]> noPanorama = new ArrayList<double[]>();

	private final Handler handler = new Handler(Looper.getMainLooper());
	private PanoramaViewListener listener;
	private boolean showTopoLink;
	private ImageDefinition imageLevel;
	private double latitude = Double.NaN;
	private double longitude = Double.NaN;
	private float heading;
	private boolean resumed;
	private boolean destroyed;

	public PanoramaView(Context context) {
		this(context, null);
	}

	public PanoramaView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(0xFF808080);
	}

	/** Test hook: the position (exact degrees) has no panorama. */
	public static void noPanoramaAt(double lat, double lng) {
		noPanorama.add(new double[] { lat, lng });
	}

	/** Test hook: every position has a panorama again. */
	public static void clearNoPanorama() {
		noPanorama.clear();
	}

	public void setShowTopoLink(boolean show) {
		showTopoLink = show;
	}

	public void setPanoramaImageLevel(ImageDefinition level) {
		imageLevel = level;
	}

	public void setPanoramaViewListener(PanoramaViewListener listener) {
		this.listener = listener;
	}

	/** Note the order: longitude first. */
	public void setPanorama(final double lng, final double lat) {
		longitude = lng;
		latitude = lat;
		boolean missing = false;
		for (double[] p : noPanorama) {
			if (p[0] == lat && p[1] == lng) {
				missing = true;
			}
		}
		final boolean none = missing;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener == null || destroyed) {
					return;
				}
				listener.onLoadPanoramaBegin();
				if (none) {
					listener.onLoadPanoramaError("no panorama at " + lat + "," + lng);
				} else {
					listener.onLoadPanoramaEnd("{\"lat\":" + lat + ",\"lng\":" + lng + "}");
				}
			}
		});
	}

	public void setPanoramaHeading(float heading) {
		this.heading = heading;
	}

	public void onResume() {
		resumed = true;
	}

	public void onPause() {
		resumed = false;
	}

	public void destroy() {
		destroyed = true;
		resumed = false;
		handler.removeCallbacksAndMessages(null);
	}

	public double getPanoramaLatitude() {
		return latitude;
	}

	public double getPanoramaLongitude() {
		return longitude;
	}

	public float getPanoramaHeading() {
		return heading;
	}

	public ImageDefinition getPanoramaImageLevel() {
		return imageLevel;
	}

	public boolean isShowTopoLink() {
		return showTopoLink;
	}

	public boolean isPanoramaResumed() {
		return resumed;
	}

	public boolean isDestroyed() {
		return destroyed;
	}
}
