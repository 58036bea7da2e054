/*
 * Collects app-wide setup shared by both application base classes. The constructor fills the
 * static device and app fields (screen size, version, description, label, device id, pad flag,
 * User-Agent). It also registers a receiver that shows a toast when storage is mounted or
 * unmounted, and points the shared HTTP cache at the external cache directory. Activities and
 * services reach the single instance through the static getTcApplicationAbstractClass overloads,
 * which read the field held by the Application. Social and analytics objects are built lazily
 * through the supplied interface and kept for reuse. The token lives in private SharedPreferences,
 * and notifications go through the NotificationManager. The static fields hold real values only
 * after the constructor has run.
 */
package com.tc;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.SDKInitializer;
import com.tc.net.TCCache;
import com.tc.net.TCNetUtil;
import com.tc.net.httpclient.TCHttpCache;
import com.tc.weibo.TCSinaWeibo;
import com.tc.weibo.TCTencentWeibo;
import com.tc.weibo.TCWeiXin;

import java.io.File;
import java.lang.reflect.Field;
import java.util.UUID;

/**
 * 该类为抽象类， 由于TCApplication和TCBaiduPushApplication都有过多业务代码不同， 不便于抽取
 * 只能抽取像单例之类的代码
 * 
 */
public class TCApplicationAbstractClass {

	/**
	 * 用户信息存储XML KEY
	 */
	public static final String TC_OAUTH_TOKEN = "TC_OAUTH_TOKEN";

	/**
	 * 获取网络服务器时间的APIURL
	 */
	private static final String TC_TIME_SERVER = "https://service.timeserver.example/restsvcs/gettime";

	/**
	 * 和服务端的时间差
	 */
	private static int TD;

	/**
	 * 这里统一保存手机的屏幕宽度
	 */
	public static int screenWidth;

	/**
	 * 这里统一保存手机的屏幕高度
	 */
	public static int screenHeight;

	/**
	 * APP的versionCode
	 */
	public static int appVersionCode;

	/**
	 * APP的版本号名称， 常见形式为“1.0.0”这种格式
	 */
	public static String appVersionName;

	/**
	 * APP的唯一ID，取自应用的描述信息
	 */
	public static String appCode;

	/**
	 * APP的名称
	 */
	public static String appName;

	/**
	 * 根据android_id获取到的设备标识，获取不到时使用deviceId或随机UUID
	 */
	public static String uuid;

	/**
	 * 当前运行的设备是否是pad， 如果屏幕尺寸类别不小于large， 则认为是pad
	 */
	public static boolean isPad;

	/**
	 * 发送HTTP请求时，服务器需要判定该请求是否来自我们的APP。
	 * 所以我们放了这个客户端的标识进去
	 */
	public static String userAgent;

	/**
	 * Digit alphabet handed to TCNetUtil.toMd5 in getTCId when deriving the last User-Agent field;
	 * changing its order or contents changes every derived TCId.
	 */
	private static final char[] HEX_DIGITS4USER_AGENT = { '1', 'F', 'A', 'C',
			'5', '6', '3', 'B', 'E', '4', '9', '2', '8', 'D', '0', '7' };

	/**
	 * Application实例保存
	 */
	private Application application;

	/**
	 * 通知管理器实例保存
	 */
	private NotificationManager notificationManager;

	/**
	 * Keeps a reference to the receiver that the constructor registers with the Application.
	 */
	private BroadcastReceiver broadcastReceiver;

	public TCApplicationAbstractClass(Application application,
			TCApplicationAbstractClassInterface tcApplicationAbstractClassInterface) {
		// The interface is stored before initAppInfo runs because the User-Agent built there reads
		// it to choose between test and production.
		this.application = application;
		this.tcApplicationAbstractClassInterface = tcApplicationAbstractClassInterface;
		notificationManager = (NotificationManager) application
				.getSystemService(Context.NOTIFICATION_SERVICE);

		initAppInfo();

		// Storage mount and unmount broadcasts carry a file: URI for the mount point, so the
		// filter needs the file data scheme or those broadcasts would not match.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		intentFilter.addDataScheme("file");
		broadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Only the two registered actions arrive here, and each one shows a long toast
				// naming the app through showSDCardTip.
				if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())) {
					showSDCardTip(true);
				} else if (Intent.ACTION_MEDIA_UNMOUNTED.equals(intent
						.getAction())) {
					showSDCardTip(false);
				}
			}
		};
		// Registered on the Application context, so it keeps receiving for as long as the process
		// lives rather than with any one activity.
		application.registerReceiver(broadcastReceiver, intentFilter);
		// The HTTP cache root is the external cache directory with a trailing slash. When
		// getExternalCacheDir gives null, for example with shared storage unavailable, the process
		// exits instead of running without a cache.
		String cacheRoot = getAppCacheRoot();
		if (cacheRoot != null) {
			TCHttpCache.sharedCache().setCacheRoot(cacheRoot);
		} else {
			System.exit(0);
		}
	}

	/**
	 * 获取外部缓存根目录
	 * 
	 * @return 缓存根目录路径，不可用时返回null
	 */
	public String getAppCacheRoot() {
		// getExternalCacheDir returns null when shared storage is not available; callers here
		// treat null as meaning there is no cache.
		File appCacheDir = application.getExternalCacheDir();
		if (appCacheDir != null) {
			return appCacheDir.getAbsolutePath() + "/";
		}
		return null;
	}

	/**
	 * 有图片要保存， 总是根据时间来命名
	 * 
	 * @return 保存文件名
	 */
	public String getAppCachePicByTime() {
		String appCacheRoot = getAppCacheRoot();
		if (appCacheRoot != null) {
			// The name is the cache root plus the current millisecond count, e.g. root +
			// "1234567890123" + ".png"; two calls in the same millisecond get the same path.
			return appCacheRoot + System.currentTimeMillis() + ".png";
		}
		return null;
	}

	/**
	 * 获取 TCApplicationAbstractClass 实例
	 * 
	 * @param activity
	 *            当前的Activity
	 * @return TCApplicationAbstractClass
	 */
	static TCApplicationAbstractClass getTcApplicationAbstractClass(
			Activity activity) {
		// The Activity, FragmentActivity and Service overloads all resolve to their Application
		// and share the private lookup below.
		Application application = activity.getApplication();
		return getTcApplicationAbstractClass(application);
	}

	/**
	 * 获取 TCApplicationAbstractClass 实例
	 * 
	 * @param activity
	 *            当前的FragmentActivity
	 * @return TCApplicationAbstractClass
	 */
	static TCApplicationAbstractClass getTcApplicationAbstractClass(
			FragmentActivity activity) {
		Application application = activity.getApplication();
		return getTcApplicationAbstractClass(application);
	}

	/**
	 * 获取 TCApplicationAbstractClass 实例
	 * 
	 * @param service
	 *            当前的Service
	 * @return TCApplicationAbstractClass
	 */
	static TCApplicationAbstractClass getTcApplicationAbstractClass(
			Service service) {
		Application application = service.getApplication();
		return getTcApplicationAbstractClass(application);
	}

	private static TCApplicationAbstractClass getTcApplicationAbstractClass(
			Application application) {
		// Tries each of the two application base classes in turn; the returned field is null if
		// this is called before that class's onCreate has assigned it.
		TCApplicationAbstractClass tcApplicationAbstractClass = null;
		try {
			tcApplicationAbstractClass = ((TCApplication) application).tcApplicationAbstractClass;
		} catch (ClassCastException e1) {
			try {
				tcApplicationAbstractClass = ((TCBaiduPushApplication) application).tcApplicationAbstractClass;
			} catch (ClassCastException e) {
				System.err
						.println("Opps!!Your apllication is NOT base on TCApplication nor TCBaiduPushApplication!");
				// With an Application of neither type, the message goes to standard error and the
				// process ends, so no caller receives a lookup from an unknown Application.
				System.exit(0);
			}
		}
		return tcApplicationAbstractClass;
	}

	private void initAppInfo() {
		// Pixel sizes of the display as read at construction; this class stores them statically
		// and does not refresh them later.
		DisplayMetrics dm = application.getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;

		PackageManager pm = application.getPackageManager();
		try {
			// Flags 0 asks for basic package info only; if the lookup fails, the version fields
			// keep their defaults of 0 and null.
			PackageInfo pi = pm.getPackageInfo(application.getPackageName(), 0);
			appVersionCode = pi.versionCode;
			appVersionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		ApplicationInfo ai = application.getApplicationInfo();
		// appCode comes from the manifest application description and appName from its label; both
		// feed the User-Agent, the TCId and the SD-card toasts.
		appCode = ai.loadDescription(pm).toString();
		appName = ai.loadLabel(pm).toString();

		// Must run before the User-Agent is built, since getTCId hashes uuid.
		getUUID();

		// Masked size classes are ordered small < normal < large < xlarge, so both large and
		// xlarge screens set isPad.
		isPad = (application.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;

		// Gives for example "code/1.0.0 (Maker Model; Android 4.4; class/production;
		// AppShell/<TCId>)". The class field is test only when an interface is present and
		// isEditorVersion returns true; otherwise it is production, including when the interface
		// is null.
		userAgent = String
				.format(USER_AGENT_FORMAT, appCode, appVersionName,
						android.os.Build.MANUFACTURER, Build.MODEL,
						Build.VERSION.RELEASE,
						tcApplicationAbstractClassInterface == null ? "production"
								: tcApplicationAbstractClassInterface
										.isEditorVersion() ? "test"
										: "production", getTCId());
	}

	private void getUUID() {
		// ANDROID_ID is tried first, and the TelephonyManager device id is only the second choice.
		String android_id = Settings.Secure.getString(
				application.getContentResolver(), Settings.Secure.ANDROID_ID);
		try {
			// A null android_id and this one known shared value fall back to deviceId.
			if (android_id != null && !"9774d56d682e549c".equals(android_id)) {
				uuid = android_id;
			} else {
				// getDeviceId can return null on devices without telephony or throw, e.g. a
				// SecurityException without the phone-state permission; both cases end in a random
				// UUID.
				final String deviceId = ((TelephonyManager) application
						.getSystemService(Context.TELEPHONY_SERVICE))
						.getDeviceId();
				if (deviceId == null) {
					uuid = UUID.randomUUID().toString();
				} else {
					uuid = deviceId;
				}
			}
		} catch (Exception e) {
			// A random UUID is not stored anywhere here, so a device on this path gets a new uuid,
			// and therefore a new TCId, on each process start.
			uuid = UUID.randomUUID().toString();
		}
	}

	/**
	 * 之所以保存这个TC_ID，是因为我们所做的app可能会是别人的子应用app，有些隐私信息是不可以提交给第三方的 所以需要这么一个ID来标识
	 * 之间的关系，用来提交以区别是哪个服务器应用
	 * 
	 * @return String TC_ID
	 */
	private String getTCId() {
		// Starts empty, so the first round hashes appCode + uuid. Each later round places the
		// previous digest between appCode and uuid and uppercases the whole input before hashing,
		// for 20 rounds in all.
		String TCId = "";
		for (int i = 0; i < 20; i++) {
			TCId = TCNetUtil.toMd5((appCode + TCId + uuid).toUpperCase()
					.getBytes(), HEX_DIGITS4USER_AGENT);
		}
		return TCId;
	}

	/**
	 * 为百度地图初始化， 其中MapView展示需要在布局文件里配置
	 */
	public void initBMap() {
		// Baidu's map SDK expects this initialization with the Application context before a map
		// view is created.
		SDKInitializer.initialize(application);
	}

	/**
	 * 保存TCWeiXin的实例
	 */
	private TCWeiXin tcWeiXin;

	/**
	 * 保存TCSinaWeibo的实例
	 */
	private TCSinaWeibo tcSinaWeibo;

	/**
	 * 保存TCTencentWeibo的实例
	 */
	private TCTencentWeibo tcTencentWeibo;

	/**
	 * 保存Flurry的实例， 这里存储的是一个id
	 */
	private String flurryId;

	/**
	 * 缓存是本app必须的
	 */
	private TCCache tcCache;

	/**
	 * 用于执行createTCWeiXin, createTCSinaWeibo,
	 * createTCTencentWeibo以及createFlurry， 为null时不创建
	 */
	private TCApplicationAbstractClassInterface tcApplicationAbstractClassInterface;

	/**
	 * 这是一个接口， 公开createTCWeiXin， createTCSinaWeibo,
	 * createTCTencentWeibo, createFlurry以及isEditorVersion方法
	 * 
	 */
	public interface TCApplicationAbstractClassInterface {
		/**
		 * 构建一个新的TCWeiXin实例。后期如果对这个微信Api进行修改，
		 * 只需要实现这个TCApplicationAbstractClassInterface
		 * 里面的方法就可以了，抽象类什么都不需要修改
		 * 
		 * @return TCWeiXin
		 */
		public abstract TCWeiXin createTCWeiXin();

		/**
		 * 构建一个新的TCSinaWeibo实例。后期如果对这个微博Api进行修改，
		 * 只需要实现这个TCApplicationAbstractClassInterface
		 * 里面的方法就可以了，抽象类什么都不需要修改
		 * 
		 * @return TCSinaWeibo
		 */
		public abstract TCSinaWeibo createTCSinaWeibo();

		/**
		 * 构建一个新的TCTencentWeibo实例。后期如果对这个微博Api进行修改，
		 * 只需要实现这个TCApplicationAbstractClassInterface
		 * 里面的方法就可以了，抽象类什么都不需要修改
		 * 
		 * @return TCTencentWeibo
		 */
		public abstract TCTencentWeibo createTCTencentWeibo();

		/**
		 * 获得Flurry的Id， 后期如果对Flurry进行修改，
		 * 只需要实现这个TCApplicationAbstractClassInterface
		 * 里面的方法就可以了，抽象类什么都不需要修改
		 * 
		 * @return Flurry的Id
		 */
		public abstract String createFlurry();

		/**
		 * 是不是编辑版本
		 * 
		 * @return 是不是编辑版本
		 */
		public abstract boolean isEditorVersion();
	}

	/**
	 * 获取 TCWeiXin 实例
	 * 
	 * @return TCWeiXin
	 */
	public TCWeiXin getTCWeiXin() {
		// Created on first call through the interface and reused afterwards; with no interface
		// this stays null, and a null from createTCWeiXin is retried on the next call.
		if (TCApplicationAbstractClass.this.tcWeiXin == null
				&& tcApplicationAbstractClassInterface != null) {
			TCApplicationAbstractClass.this.tcWeiXin = tcApplicationAbstractClassInterface
					.createTCWeiXin();
		}
		return TCApplicationAbstractClass.this.tcWeiXin;
	}

	/**
	 * 获取 TCSinaWeibo 实例
	 * 
	 * @return TCSinaWeibo
	 */
	public TCSinaWeibo getTCSinaWeibo() {
		// Same lazy creation as getTCWeiXin, through createTCSinaWeibo.
		if (TCApplicationAbstractClass.this.tcSinaWeibo == null
				&& tcApplicationAbstractClassInterface != null) {
			TCApplicationAbstractClass.this.tcSinaWeibo = tcApplicationAbstractClassInterface
					.createTCSinaWeibo();
		}
		return TCApplicationAbstractClass.this.tcSinaWeibo;
	}

	/**
	 * 获取 TCTencentWeibo 实例
	 * 
	 * @return TCTencentWeibo
	 */
	public TCTencentWeibo getTCTencentWeibo() {
		// Same lazy creation as getTCWeiXin, through createTCTencentWeibo.
		if (TCApplicationAbstractClass.this.tcTencentWeibo == null
				&& tcApplicationAbstractClassInterface != null) {
			TCApplicationAbstractClass.this.tcTencentWeibo = tcApplicationAbstractClassInterface
					.createTCTencentWeibo();
		}
		return TCApplicationAbstractClass.this.tcTencentWeibo;
	}

	/**
	 * 获取 Flurry
	 * 
	 * @return Flurry id
	 */
	public String getFlurryId() {
		// Uses isEmpty rather than a null check, so an empty id from createFlurry is requested
		// again on every call.
		if (TextUtils.isEmpty(TCApplicationAbstractClass.this.flurryId)
				&& tcApplicationAbstractClassInterface != null) {
			TCApplicationAbstractClass.this.flurryId = tcApplicationAbstractClassInterface
					.createFlurry();
		}
		return TCApplicationAbstractClass.this.flurryId;
	}

	/**
	 * 获取 缓存实例
	 * 
	 * @return 缓存实例
	 */
	public TCCache getTCCache() {
		// Built on first use with the Application context and started once; later calls return the
		// same running instance.
		if (tcCache == null) {
			tcCache = new TCCache(application);
			tcCache.start();
		}
		return tcCache;
	}

	/**
	 * 获取服务器的时间
	 * 
	 * @return 当前总是返回0
	 */
	public static int getServerTime() {
		return 0;
	}

	/**
	 * 存储用户数据
	 * 
	 * @param oauth_token
	 */
	public void setTCToken(String oauth_token) {
		// The preferences file and the key share the name TC_OAUTH_TOKEN. commit writes
		// synchronously and overwrites any earlier token, and a null token removes the key.
		SharedPreferences.Editor editor = application.getSharedPreferences(TC_OAUTH_TOKEN,
				Context.MODE_PRIVATE).edit();
		editor.putString(TC_OAUTH_TOKEN, oauth_token);
		editor.commit();
	}

	/**
	 * 取出用户数据
	 * 
	 * @return token
	 */
	public String getTCToken() {
		// Null when no token has been stored.
		return application.getSharedPreferences(TC_OAUTH_TOKEN,
				Context.MODE_PRIVATE).getString(TC_OAUTH_TOKEN, null);
	}

	/**
	 * 到app所在的应用市场
	 */
	public void gotoAPPStore() {
		// The market: URI opens an installed store app at this package. NEW_TASK is required
		// because the activity is started from the Application context rather than from an
		// activity.
		String mAddress = "market://details?id="
				+ application.getPackageName();
		Intent marketIntent = new Intent(Intent.ACTION_VIEW);
		marketIntent.setData(Uri.parse(mAddress));
		marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		application.startActivity(marketIntent);
	}

	/**
	 * HTTP请求头中的User-Agent格式， 其中最后的TCId通过appCode和uuid多次MD5得到
	 */
	private static final String USER_AGENT_FORMAT =

	"%1$s/%2$s (%3$s %4$s; Android %5$s; class/%6$s; AppShell/%7$s)";

	/**
	 * 显示一条通知，显示后随即取消
	 * 
	 * @param resourceId
	 * @param message
	 */
	public void showANotification(int resourceId, String message) {
		// Builds the notification through the old public fields and setLatestEventInfo, with the
		// message as title and no text. FLAG_NO_CLEAR keeps users from clearing it, and the id
		// that showNotification returns is used to cancel it right after posting.
		Notification notification = new Notification();
		notification.icon = resourceId;
		notification.tickerText = message;
		notification.flags = Notification.FLAG_NO_CLEAR;
		notification.setLatestEventInfo(application, notification.tickerText,
				null, PendingIntent.getActivity(application, 0, new Intent(),
						0));
		int notificationId = showNotification(notification);
		notificationManager.cancel(notificationId);
	}

	/**
	 * 外部通过传入notificationId和Notification可以对持续状态进行及时更新
	 * 
	 * @param notificationId
	 *            如果是同一个，则属于续更
	 * @param notification
	 *            Notification
	 */
	public void showNotification(int notificationId, Notification notification) {
		// Reusing an id replaces the notification already shown under it, which is how ongoing
		// progress is updated.
		notificationManager.notify(notificationId, notification);
	}

	/**
	 * 显示一个notification,并将这个notification的id根据当前时间生成并返回，在续更的时候可以用
	 * 
	 * @param notification
	 *            Notification
	 * @return notificationId
	 */
	public int showNotification(Notification notification) {
		// The id is the current time in whole seconds; e.g. calls at ...12,400 ms and ...12,900 ms
		// both give ...12, so the second replaces the first.
		int notificationId = (int) (System.currentTimeMillis() / 1000);
		notificationManager.notify(notificationId, notification);
		return notificationId;
	}

	/**
	 * 显示一条通知，显示后随即取消
	 * 
	 * @param resourceId
	 * @param messageResourceId
	 */
	public void showANotification(int resourceId, int messageResourceId) {
		// Resolves the message resource through the Application and delegates to the String
		// overload.
		showANotification(resourceId,
				TCApplicationAbstractClass.this.application
						.getString(messageResourceId));
	}

	/**
	 * 显示发送中的通知
	 */
	public void showSendingNotification() {
		// Each show*Notification helper pairs an in-progress, success or failed icon with a string
		// resource from this library's R.
		showANotification(R.drawable.tc_notification_ing,
				R.string.tc_notification_send_ing);
	}

	/**
	 * 显示发送成功
	 */
	public void showSendSuccessNotification() {
		showANotification(R.drawable.tc_notification_success,
				R.string.tc_notification_send_success);
	}

	/**
	 * 显示发送失败
	 * 
	 * @param saveDraft
	 *            是不是是保存为草稿
	 */
	public void showSendFailedNotification(boolean saveDraft) {
		// saveDraft only picks between the two failure strings; the icon stays the same.
		showANotification(R.drawable.tc_notification_failed,
				saveDraft ? R.string.tc_notification_send_failed_and_save
						: R.string.tc_notification_send_failed);
	}

	/**
	 * 显示解压中的通知
	 */
	public void showUnzippingNotification() {
		showANotification(R.drawable.tc_notification_ing,
				R.string.tc_notification_unzip_ing);
	}

	/**
	 * 显示解压成功
	 */
	public void showUnzipSuccessNotification() {
		showANotification(R.drawable.tc_notification_success,
				R.string.tc_notification_unzip_success);
	}

	/**
	 * 显示解压失败
	 */
	public void showUnzipFailedNotification() {
		showANotification(R.drawable.tc_notification_failed,
				R.string.tc_notification_unzip_failed);
	}

	/**
	 * 显示转发中
	 */
	public void showRepostingNotification() {
		showANotification(R.drawable.tc_notification_ing,
				R.string.tc_notification_repost_ing);
	}

	/**
	 * 显示转发成功
	 */
	public void showRepostSuccessNotification() {
		showANotification(R.drawable.tc_notification_success,
				R.string.tc_notification_repost_success);
	}

	/**
	 * 显示转发失败
	 */
	public void showRepostFailedNotification() {
		showANotification(R.drawable.tc_notification_failed,
				R.string.tc_notification_repost_failed);
	}

	/**
	 * 提示sd卡的拔出与插入
	 * 
	 * @param isMount
	 *            true， mount ； false, unmount
	 */
	private void showSDCardTip(final boolean isMount) {
		// Both messages embed appName through %1$s: the mounted text says the app can be used
		// again, and the unmounted text warns that continuing may fail or crash.
		Toast toast = Toast.makeText(
				application,
				isMount ? String.format("SD卡" + "已挂载！\n"
						+ "又可以愉快得使用 %1$s 了呢！", appName)
						: String.format("SD卡" + "已弹出！\n"
								+ "继续使用 %1$s 会导致异常、崩溃\n"
								+ "请保证SD卡正确挂载再继续使用\n"
								+ "阿里嘎多", appName), Toast.LENGTH_LONG);
		// 通过反射取得Toast的文字控件，使文字居中并加大行距
		try {
			// Reads Toast's private mNextView by reflection, expecting a LinearLayout whose first
			// child is the text view. If the field is absent, the exception is printed and the
			// toast shows unstyled.
			Field field = toast.getClass()
					.getDeclaredField("mNextView");
			field.setAccessible(true);
			TextView textView = (TextView) ((LinearLayout) field
					.get(toast)).getChildAt(0);
			textView.setGravity(Gravity.CENTER);
			textView.setLineSpacing(0, 1.2f);
			// Restores the accessibility flag on this Field object after styling.
			field.setAccessible(false);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		toast.show();
	}
}
