/*
 * Shows the user's orders in a web view that loads a bundled HTML page, while a background request
 * fetches the orders for the saved payment phone number and rewrites the orders.js script that the
 * page reads. onCreateView adds the TCWebViewFragment and loads the page once the web view reports
 * it is initialized. It reloads the page when fresh orders arrive, unless the user has navigated
 * inside the page. goBack lets the host walk back through the page history first.
 */
package com.tc.cm.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tc.TCStatusListener;
import com.tc.TCUtil;
import com.tc.TCWebViewFragment;
import com.tc.cm.CMData;
import com.tc.cm.activity.CMMainActivity;
import com.tc.cm.activity.CMWebAppActivity;
import com.tc.cm.hk.R;
import com.tc.net.TCNetUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

/**
 * 我的订单：本地页面 CM_ROOT/myorders/index.html （随应用附带）显示按支付手机号取回的订单，
 * 订单写在它旁边的 orders.js 里
 */
public class CMMyOrdersFragment extends CMBaseMainFragment {

	/**
	 * 支付手机号， 回复 {"status":"OK","orders":[{id, title, status, price, time}]}
	 */
	private static final String ORDERS_URL = CMData.TC_B2B_SERVER + "orders?phone=%1$s";

	/**
	 * ORDERS_FILE and ORDERS_PAGE are both built from this directory, so the page and its data
	 * file always sit side by side.
	 */
	private static final String ORDERS_ROOT = CMData.CM_ROOT + "myorders/";

	/**
	 * 页面读取的订单： var orders = [...];
	 */
	private static final String ORDERS_FILE = ORDERS_ROOT + "orders.js";

	private static final String ORDERS_PAGE = "file://" + ORDERS_ROOT + "index.html";

	private TCWebViewFragment tcWebViewFragment;

	/**
	 * 后台取回订单存到本地， 回调在UI线程， 没有手机号时直接失败
	 */
	public static void getOrders(Context context, final String phone, final TCStatusListener tcStatusListener) {
		// An empty or null phone fails at once without a network call, and here the listener is
		// called synchronously on the calling thread.
		if (TextUtils.isEmpty(phone)) {
			if (tcStatusListener != null) {
				tcStatusListener.onTCStatus(false, null);
			}
			return;
		}
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				// The phone is URL-encoded before it replaces %1$s, and useCaches true lets an
				// installed HTTP cache answer the request.
				String result = TCNetUtil.httpGet2String(String.format(ORDERS_URL, Uri.encode(phone)), null, true);
				try {
					JSONObject jsonObject = result == null ? null : new JSONObject(result);
					// A null response, a non-JSON body or any status other than OK falls through
					// to return false, leaving the previous orders.js in place.
					if (jsonObject != null && "OK".equals(jsonObject.optString("status"))) {
						// Wraps the array as a JavaScript statement so the page can load it as a
						// plain script: an array [{...}] becomes "var orders = [{...}];".
						String orders = "var orders = " + jsonObject.getJSONArray("orders") + ";\n";
						TCUtil.inputStream2File(new ByteArrayInputStream(orders.getBytes("UTF-8")), ORDERS_FILE);
						return true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				return false;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (tcStatusListener != null) {
					tcStatusListener.onTCStatus(result, null);
				}
			}
		}.execute();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.tc_simple_container_layout, null);
		initTCActionbarFromView(view);
		tc_action_bar_title.setText("我的订单");
		setLeftAction(R.drawable.cm_action_bar_my, TC_NO_RES_ID, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((CMMainActivity) getHostActivty()).showLeft();
			}
		});

		tcWebViewFragment = new TCWebViewFragment();
		tcWebViewFragment.setOnInitListener(new TCStatusListener() {
			@Override
			public void onTCStatus(boolean status, Object object) {
				// loadUrl waits for the init callback rather than following the add transaction,
				// because commit() only schedules the fragment and does not attach it at once.
				tcWebViewFragment.loadUrl(ORDERS_PAGE);
			}
		});
		getChildFragmentManager().beginTransaction().add(R.id.tc_simple_container, tcWebViewFragment).commit();

		// 取回最新的订单后， 还在列表页就重新显示
		getOrders(getActivity(), getActivity().getSharedPreferences(CMData.CM_SHARE_PREFERENCE, Context.MODE_PRIVATE)
				.getString(CMWebAppActivity.KEY_PAY_PHONE, null), new TCStatusListener() {
			@Override
			public void onTCStatus(boolean status, Object object) {
				// The page is reloaded only when the web view has no history, so a page the user
				// navigated to inside the orders view is not replaced.
				if (status && !tcWebViewFragment.canGoBack()) {
					tcWebViewFragment.loadUrl(ORDERS_PAGE);
				}
			}
		});
		return view;
	}

	/**
	 * 订单页面里有上一页时返回上一页
	 * 
	 * @return true 已处理
	 */
	public boolean goBack() {
		if (tcWebViewFragment != null && tcWebViewFragment.canGoBack()) {
			tcWebViewFragment.goBack();
			return true;
		}
		return false;
	}

	@Override
	public int getLeftBtnWidth() {
		// The button is measured explicitly before getMeasuredWidth is read, because a measured
		// width is otherwise set only by a layout pass.
		TCUtil.measureView(tc_action_bar_left_btn);
		return tc_action_bar_left_btn.getMeasuredWidth();
	}

	@Override
	public int getRightBtnWidth() {
		TCUtil.measureView(tc_action_bar_right_btn);
		return tc_action_bar_right_btn.getMeasuredWidth();
	}
}
