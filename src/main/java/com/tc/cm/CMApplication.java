/*
 * Acts as the process-wide application object that screens use for shared state. On start it
 * records itself in a static field, calls initBMap on the shared tcApplicationAbstractClass, and
 * prepares device info and two empty business lists. Route planning keeps its start and end points
 * in public fields, which setStartStation, setEndStation or setRoute fill and the *Empty methods
 * reset. Push settings live in one SharedPreferences file used by both the static push helpers and
 * the enable flag. Feedback, reports and corrections each build a parameter map and go through
 * post, which runs the request on an AsyncTask and reports a boolean on the UI thread.
 */
package com.tc.cm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import com.baidu.android.pushservice.PushConstants;
import com.baidu.android.pushservice.PushManager;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.tc.TCApplicationAbstractClass;
import com.tc.TCBaiduPushApplication;
import com.tc.TCStatusListener;
import com.tc.cm.fragment.CMMainFragment;
import com.tc.cm.hk.R;
import com.tc.net.TCNetUtil;
import com.tc.weibo.TCSinaWeibo;
import com.tc.weibo.TCTencentWeibo;
import com.tc.weibo.TCWeiXin;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * 香港地铁的Application：百度推送、路线起终点、商家数据以及反馈/报告的提交
 */
public class CMApplication extends TCBaiduPushApplication {

	/**
	 * 应用内广播的action，extra "BROAD_CAST_EVENT_KEY"：7 选中了车站，17 关闭所有页面
	 */
	public static final String BROAD_CAST_FILTER = "com.tc.cm.hk.BROAD_CAST_FILTER";

	public static String cm_share_title = "【香港地铁】";

	public static String cm_share_download = "\n下载地址：";

	/** 建议反馈 */
	private static final String ADVICE_URL = CMData.TC_SERVER_COMMENTSVCS + "advice";
	/** 运营通告纠错、事件报告 */
	private static final String INFO_REPORT_URL = CMData.TC_SERVER_RESTSVCS + "infoReport";
	/** 路线、车站纠错 */
	private static final String ISSUE_URL = CMData.TC_SERVER_COMMENTSVCS + "issue";
	/** 截图/照片，追加在上面的地址后 */
	private static final String PIC_PATH = "/pic";

	private static final String BPUSH_PREFERENCE = "BPUSH_PREFERENCE";
	private static final String KEY_BPUSH_USER_ID = "KEY_BPUSH_USER_ID";
	private static final String KEY_BPUSH_CHANNEL_ID = "KEY_BPUSH_CHANNEL_ID";
	private static final String KEY_BPUSH_CURRENT_TAG = "KEY_BPUSH_CURRENT_TAG";
	private static final String KEY_IS_PUSH_ENABLE = "KEY_IS_PUSH_ENABLE";

	/**
	 * Set in onCreate. Static helpers such as saveBPushUIDandCID do nothing while it is still
	 * null.
	 */
	private static CMApplication cmApplication;

	/**
	 * Set once startWorkBPush has been called. It is not persisted, so it starts false again in a
	 * new process.
	 */
	private static boolean isBPushStartWork;

	private GoogleAnalyticsAgent googleAnalyticsAgent;

	/**
	 * 品牌、型号、设备标识（拿不到IMEI，用设备的uuid）
	 */
	public String[] brand_model_imei;

	/**
	 * [0] 酒店， [1] 美食
	 */
	public ArrayList<CMMainFragment.BusinessData>[] businessDatas;

	public CMData.Metro.Station startStation, endStation;
	public String startName, endName, startCategory, endCategory;
	public int startPoiId, endPoiId;
	/**
	 * A null station with zero ids and coordinates is the unset state that the *Empty methods
	 * write.
	 */
	public double startLatitude, startLongitude, endLatitude, endLongitude;
	/**
	 * true 时间最短， false 换乘最少
	 */
	public boolean djisktraModeMoreEffectOrLessExchange = true;

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned right after super.onCreate so the static push helpers can reach this instance
		// for the rest of the process.
		cmApplication = this;
		tcApplicationAbstractClass.initBMap();
		brand_model_imei = new String[] { Build.BRAND, Build.MODEL, TCApplicationAbstractClass.uuid };
		// Java forbids creating a generic array, so a raw ArrayList[] is built and the unchecked
		// warning is suppressed. Slot 0 and slot 1 are always present afterwards.
		businessDatas = new ArrayList[] { new ArrayList<CMMainFragment.BusinessData>(),
				new ArrayList<CMMainFragment.BusinessData>() };
	}

	/**
	 * These factory overrides give the base class its sharing clients, each built with this
	 * application as its context.
	 */
	@Override
	public TCWeiXin createTCWeiXin() {
		return new TCWeiXin(this);
	}

	@Override
	public TCSinaWeibo createTCSinaWeibo() {
		return new TCSinaWeibo(this);
	}

	@Override
	public TCTencentWeibo createTCTencentWeibo() {
		return new TCTencentWeibo(this);
	}

	@Override
	public String createFlurry() {
		return getString(R.string.cm_flurry_id);
	}

	@Override
	public boolean isEditorVersion() {
		return false;
	}

	public GoogleAnalyticsAgent getGoogleAnalyticsAgent() {
		// Created lazily on the first request and reused afterwards.
		if (googleAnalyticsAgent == null) {
			googleAnalyticsAgent = new GoogleAnalyticsAgent(this);
		}
		return googleAnalyticsAgent;
	}

	// ---------------------------------------------------------------- 百度推送

	public static boolean isBPushStartWork() {
		return isBPushStartWork;
	}

	public static void startWorkBPush(Context context) {
		// The key comes from the string resource cm_baidu_lbs_key. The flag below is set as soon
		// as the request is issued, not when binding succeeds.
		PushManager.startWork(context, PushConstants.LOGIN_TYPE_API_KEY, context.getString(R.string.cm_baidu_lbs_key));
		isBPushStartWork = true;
	}

	/**
	 * 绑定成功后推送服务给出的用户id和通道id
	 */
	public static void saveBPushUIDandCID(String userId, String channelId) {
		if (cmApplication != null) {
			// commit writes synchronously, so the ids are on disk when this method returns.
			cmApplication.getSharedPreferences(BPUSH_PREFERENCE, Context.MODE_PRIVATE).edit()
					.putString(KEY_BPUSH_USER_ID, userId).putString(KEY_BPUSH_CHANNEL_ID, channelId).commit();
		}
	}

	/**
	 * 推送服务确认过的标签（城市id）
	 */
	public static void setCurrentTag(Context context, int tag) {
		// setTag only issues the requests to the push service. The stored tag changes only through
		// this method.
		context.getSharedPreferences(BPUSH_PREFERENCE, Context.MODE_PRIVATE).edit().putInt(KEY_BPUSH_CURRENT_TAG, tag).commit();
	}

	/**
	 * 推送的标签就是城市id：去掉旧城市的，加上新城市的， 0 表示没有
	 */
	public static void setTag(Context context, int newMetroId, int oldMetroId) {
		// Tags are metro ids as strings. Switching from 3 to 5 deletes tag "3" and then sets "5";
		// setting the same id again only re-sends setTags.
		if (oldMetroId != 0 && oldMetroId != newMetroId) {
			PushManager.delTags(context, Arrays.asList(String.valueOf(oldMetroId)));
		}
		if (newMetroId != 0) {
			PushManager.setTags(context, Arrays.asList(String.valueOf(newMetroId)));
		}
	}

	public boolean isPushEnable() {
		// Push counts as enabled when the key has never been written.
		return getSharedPreferences(BPUSH_PREFERENCE, Context.MODE_PRIVATE).getBoolean(KEY_IS_PUSH_ENABLE, true);
	}

	public void setPushEnable(boolean isPushEnable) {
		getSharedPreferences(BPUSH_PREFERENCE, Context.MODE_PRIVATE).edit().putBoolean(KEY_IS_PUSH_ENABLE, isPushEnable).commit();
	}

	/**
	 * 国测局坐标转百度坐标
	 */
	public static LatLng otherLatLng2BMapLatLng(double latitude, double longitude) {
		CoordinateConverter converter = new CoordinateConverter();
		converter.from(CoordinateConverter.CoordType.COMMON);
		converter.coord(new LatLng(latitude, longitude));
		return converter.convert();
	}

	// ---------------------------------------------------------------- 商家数据

	public void clearBusinessData() {
		// This relies on onCreate having filled both slots. The lists are cleared in place, so
		// anyone holding these list references sees them empty.
		businessDatas[0].clear();
		businessDatas[1].clear();
	}

	// ---------------------------------------------------------------- 路线起终点

	public void setRoute(CMData.Metro.Station startStation, String startName, String startCategory, int startPoiId,
			double startLatitude, double startLongitude, CMData.Metro.Station endStation, String endName,
			String endCategory, int endPoiId, double endLatitude, double endLongitude,
			boolean djisktraModeMoreEffectOrLessExchange) {
		// The start is set before the end, then the mode flag. Nothing is notified; readers see
		// the new values the next time they read the fields.
		setStartStation(startStation, startName, startCategory, startPoiId, startLatitude, startLongitude);
		setEndStation(endStation, endName, endCategory, endPoiId, endLatitude, endLongitude);
		this.djisktraModeMoreEffectOrLessExchange = djisktraModeMoreEffectOrLessExchange;
	}

	public void setStartStation(CMData.Metro.Station station, String name, String category, int poiId,
			double latitude, double longitude) {
		startStation = station;
		startName = name;
		startCategory = category;
		startPoiId = poiId;
		startLatitude = latitude;
		startLongitude = longitude;
	}

	public void setEndStation(CMData.Metro.Station station, String name, String category, int poiId,
			double latitude, double longitude) {
		endStation = station;
		endName = name;
		endCategory = category;
		endPoiId = poiId;
		endLatitude = latitude;
		endLongitude = longitude;
	}

	public void setStartEmpty() {
		// Writes null references and zero numbers, the same values a fresh instance holds.
		setStartStation(null, null, null, 0, 0, 0);
	}

	public void setEndEmpty() {
		setEndStation(null, null, null, 0, 0, 0);
	}

	public void setRouteEmpty() {
		setStartEmpty();
		setEndEmpty();
	}

	// ---------------------------------------------------------------- 反馈与报告

	/**
	 * 建议反馈，hasPic 表示随后还会上传截图
	 */
	public void advice(String picName, String proposal, String advice, String contact, boolean hasPic,
			TCStatusListener tcStatusListener) {
		// When hasPic is true, the picture itself is sent separately through advice(picName,
		// picPath, listener) to ADVICE_URL + PIC_PATH, using the same picName.
		Map<String, Object> params = newParams(contact, picName, hasPic);
		params.put("proposal", proposal);
		params.put("advice", advice);
		// No object is echoed back, so the listener receives null as its second argument.
		post(ADVICE_URL, params, null, tcStatusListener);
	}

	/**
	 * 上传建议反馈的截图，回调的object是图片路径
	 */
	public void advice(String picName, String picPath, TCStatusListener tcStatusListener) {
		postPic(ADVICE_URL + PIC_PATH, picName, picPath, tcStatusListener);
	}

	/**
	 * 运营通告的纠错（noticeId）或事件报告（reportType 6001-6005）
	 */
	public void infoReport(String picName, boolean hasPic, String contact, String content, int lineId,
			int stationId, int reportType, int noticeId, TCStatusListener tcStatusListener) {
		Map<String, Object> params = newParams(contact, picName, hasPic);
		// The metro id is read from CMData when the call is made, so the report goes to whichever
		// city is current at that moment.
		params.put("metroId", CMData.getInstance().getCurrentMetroId());
		params.put("content", content);
		params.put("lineId", lineId);
		params.put("stationId", stationId);
		params.put("type", reportType);
		// Every field is sent even when it does not apply to this report type.
		params.put("noticeId", noticeId);
		post(INFO_REPORT_URL, params, null, tcStatusListener);
	}

	/**
	 * 上传事件报告的照片，回调的object是图片路径
	 */
	public void infoReport(String picName, String picPath, TCStatusListener tcStatusListener) {
		postPic(INFO_REPORT_URL + PIC_PATH, picName, picPath, tcStatusListener);
	}

	/**
	 * 路线（1004-1007, 4000）和车站（2000）的纠错
	 */
	public void issue(String contact, String content, int type, TCStatusListener tcStatusListener) {
		// An issue never carries a picture, so picName is null and hasPic is false.
		Map<String, Object> params = newParams(contact, null, false);
		params.put("metroId", CMData.getInstance().getCurrentMetroId());
		params.put("content", content);
		params.put("type", type);
		post(ISSUE_URL, params, null, tcStatusListener);
	}

	private Map<String, Object> newParams(String contact, String picName, boolean hasPic) {
		Map<String, Object> params = new HashMap<String, Object>();
		// contact is added even when null. picName is left out entirely when null, while hasPic is
		// always present.
		params.put("contact", contact);
		if (picName != null) {
			params.put("picName", picName);
		}
		params.put("hasPic", hasPic);
		return params;
	}

	private void postPic(String url, String picName, String picPath, TCStatusListener tcStatusListener) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("picName", picName);
		// The File under key "pic" goes to TCNetUtil.httpPost2InputStream with the plain fields.
		// picPath is handed back to the listener so the caller knows which upload finished.
		params.put("pic", new File(picPath));
		post(url, params, picPath, tcStatusListener);
	}

	/**
	 * 后台提交，回调在UI线程，服务器回复 {"status":"OK"} 即成功
	 */
	private void post(final String url, final Map<String, Object> params, final Object object,
			final TCStatusListener tcStatusListener) {
		// Each call starts a new AsyncTask. On current platform versions execute() runs these one
		// at a time on a shared serial executor, so a slow upload delays later submissions.
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... voids) {
				// A null JSONObject counts as failure, as does any status other than "OK".
				JSONObject jsonObject = TCNetUtil.readJSON(TCNetUtil.httpPost2InputStream(url, params, false));
				return jsonObject != null && "OK".equals(jsonObject.optString("status"));
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// onPostExecute runs on the UI thread, so the listener may touch views directly.
				if (tcStatusListener != null) {
					tcStatusListener.onTCStatus(result, object);
				}
			}
		}.execute();
	}
}
