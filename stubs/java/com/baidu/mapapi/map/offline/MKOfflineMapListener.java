// Stand-in for the Baidu map SDK's MKOfflineMapListener: offline map events (see MKOfflineMap.TYPE_*).
package com.baidu.mapapi.map.offline;

public interface MKOfflineMapListener {
	void onGetOfflineMapState(int type, int state);
}
