/*
 * Stand-in for the Baidu search SDK's com.baidu.mapapi.search.poi.PoiSearch. A city search looks
 * through the stand-in POI list (com/baidu/standin/poi.txt): the places of that city whose name or
 * address holds the keyword, in list order, cut to the asked page, their locations in BD-09. The
 * answer reaches the listener later on the main thread, unless the search was destroyed.
 */
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.baidu.standin.Places;

import java.util.ArrayList;
import java.util.List;

public class PoiSearch {

	private OnGetPoiSearchResultListener listener;
	private boolean destroyed;

	private PoiSearch() {
	}

	public static PoiSearch newInstance() {
		return new PoiSearch();
	}

	public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
		this.listener = listener;
	}

	public boolean searchInCity(PoiCitySearchOption option) {
		if (destroyed || option == null) {
			return false;
		}
		List<PoiInfo> found = new ArrayList<PoiInfo>();
		for (Places.Place place : Places.all()) {
			if (place.isInCity(option.city) && place.matches(option.keyword)) {
				PoiInfo poiInfo = new PoiInfo();
				poiInfo.name = place.name;
				poiInfo.address = place.address;
				poiInfo.location = new CoordinateConverter().from(CoordinateConverter.CoordType.COMMON)
						.coord(new LatLng(place.latitude, place.longitude)).convert();
				found.add(poiInfo);
			}
		}
		int capacity = option.pageCapacity > 0 ? option.pageCapacity : 10;
		int from = (Math.max(option.pageNum, 1) - 1) * capacity;
		List<PoiInfo> page = from < found.size()
				? new ArrayList<PoiInfo>(found.subList(from, Math.min(found.size(), from + capacity)))
				: null;
		final PoiResult result = page == null ? new PoiResult(SearchResult.ERRORNO.RESULT_NOT_FOUND, null)
				: new PoiResult(SearchResult.ERRORNO.NO_ERROR, page);
		Places.post(new Runnable() {
			@Override
			public void run() {
				if (!destroyed && listener != null) {
					listener.onGetPoiResult(result);
				}
			}
		});
		return true;
	}

	public void destroy() {
		destroyed = true;
		listener = null;
	}
}
