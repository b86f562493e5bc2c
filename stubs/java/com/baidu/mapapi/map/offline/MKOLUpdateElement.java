// Stand-in for the Baidu map SDK's MKOLUpdateElement: the local state of one city's offline map
// (a snapshot; ask MKOfflineMap again for fresh state).
package com.baidu.mapapi.map.offline;

public class MKOLUpdateElement {
	public static final int DOWNLOADING = 1;
	public static final int SUSPENDED = 2;
	public static final int FINISHED = 3;

	public int cityID;
	public String cityName;
	/** Downloaded percentage, 0..100. */
	public int ratio;
	/** One of DOWNLOADING, SUSPENDED, FINISHED. */
	public int status;
	/** Whether a newer package is available. */
	public boolean update;
}
