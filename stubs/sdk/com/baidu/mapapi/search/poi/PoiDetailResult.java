/*
 * Stand-in for the Baidu search SDK's com.baidu.mapapi.search.poi.PoiDetailResult: the answer to a
 * detail search, which the app never starts, so the stand-in never gives one.
 */
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.SearchResult;

public class PoiDetailResult extends SearchResult {

	PoiDetailResult(ERRORNO error) {
		super(error);
	}
}
