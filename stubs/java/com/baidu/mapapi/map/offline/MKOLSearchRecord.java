// Stand-in for the Baidu map SDK's MKOLSearchRecord: one city of the offline map catalogue.
package com.baidu.mapapi.map.offline;

public class MKOLSearchRecord {
	public int cityID;
	public String cityName;
	/** Package size in bytes. */
	public int size;
}
