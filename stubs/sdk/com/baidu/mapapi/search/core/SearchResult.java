/*
 * Stand-in for the Baidu search SDK's com.baidu.mapapi.search.core.SearchResult: the base of every
 * search answer, with its outcome in the public field error.
 */
package com.baidu.mapapi.search.core;

public class SearchResult {

	public enum ERRORNO {
		NO_ERROR, RESULT_NOT_FOUND
	}

	public ERRORNO error;

	protected SearchResult(ERRORNO error) {
		this.error = error;
	}
}
