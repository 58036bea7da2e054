/*
 * Stand-in for the Baidu search SDK's com.baidu.mapapi.search.route.TransitRoutePlanOption: the two
 * ends, the city and the policy of a public transport route to plan. The stand-in has no transit
 * data (RoutePlanSearch), so it keeps none of them.
 */
package com.baidu.mapapi.search.route;

public class TransitRoutePlanOption {

	public enum TransitPolicy {
		EBUS_NO_SUBWAY
	}

	public TransitRoutePlanOption from(PlanNode from) {
		return this;
	}

	public TransitRoutePlanOption to(PlanNode to) {
		return this;
	}

	public TransitRoutePlanOption city(String city) {
		return this;
	}

	public TransitRoutePlanOption policy(TransitPolicy policy) {
		return this;
	}
}
