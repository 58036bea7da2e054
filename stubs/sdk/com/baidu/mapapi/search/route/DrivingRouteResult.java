/*
 * Stand-in for the Baidu search SDK's com.baidu.mapapi.search.route.DrivingRouteResult: the answer
 * to a driving search, which the app never starts, so the stand-in never gives one.
 */
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

/**
 * Has no getRouteLines, unlike Baidu's result.
 */
public class DrivingRouteResult extends SearchResult {

	DrivingRouteResult(ERRORNO error) {
		super(error);
	}
}
