/*
 * Parses a raw payment result string into its status and memo fields, then reduces them to one
 * message for the caller.
 */
package com.tc.alipay;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 支付宝支付结果，原文形如 resultStatus={9000};memo={...};result={...}
 */
public class Result {
	private static final String STATUS_SUCCESS = "9000";
	/**
	 * Matches name={value} pairs, where the value cannot contain '}'. Fields other than
	 * resultStatus and memo are skipped, and a later duplicate overwrites an earlier one.
	 */
	private static final Pattern FIELD = Pattern.compile("(\\w+)=\\{([^}]*)\\}");

	private String resultStatus;
	private String memo;

	public Result(String rawResult) {
		if (rawResult != null) {
			Matcher matcher = FIELD.matcher(rawResult);
			while (matcher.find()) {
				if ("resultStatus".equals(matcher.group(1))) {
					resultStatus = matcher.group(2);
				} else if ("memo".equals(matcher.group(1))) {
					memo = matcher.group(2);
				}
			}
		}
	}

	/**
	 * @return 支付成功时为"success"，否则为可提示给用户的说明
	 */
	public String getResult() {
		if (STATUS_SUCCESS.equals(resultStatus)) {
			return "success";
		}
		if (memo != null && memo.length() > 0) {
			return memo;
		}
		return "支付失败(" + resultStatus + ")";
	}
}
