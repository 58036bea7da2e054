package com.tc.weibo;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.tc.R;
import com.tc.TCUtil;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信：分享到好友/朋友圈，发起微信支付
 */
public class TCWeiXin {
	/**
	 * 微信开放平台给本app的AppID（未配置，为空）
	 */
	private static final String APP_ID = "";
	/**
	 * 支持分享到朋友圈的最低微信SDK版本
	 */
	private static final int TIMELINE_SUPPORTED_SDK_INT = 0x21020001;

	private IWXAPI iwxapi;

	public TCWeiXin(Context context) {
		iwxapi = WXAPIFactory.createWXAPI(context, APP_ID);
		iwxapi.registerApp(APP_ID);
	}

	/**
	 * @param showTip 不支持时是否提示
	 * @return 是否装有微信
	 */
	public boolean isWeiXinInstalledOrSupport(Context context, boolean showTip) {
		boolean isSupport = iwxapi.isWXAppInstalled();
		if (!isSupport && showTip) {
			Toast.makeText(context, R.string.tc_weixin_not_support, Toast.LENGTH_SHORT).show();
		}
		return isSupport;
	}

	/**
	 * @param showTip 不支持时是否提示
	 * @return 装有的微信是否支持分享到朋友圈
	 */
	public boolean isTimeLineSupport(Context context, boolean showTip) {
		boolean isSupport = iwxapi.isWXAppInstalled() && iwxapi.getWXAppSupportAPI() >= TIMELINE_SUPPORTED_SDK_INT;
		if (!isSupport && showTip) {
			Toast.makeText(context, R.string.tc_weixin_timeline_not_support, Toast.LENGTH_SHORT).show();
		}
		return isSupport;
	}

	/**
	 * @param toSession true分享给好友，false分享到朋友圈
	 */
	public void shareWebpage2WeiXin(String title, String description, byte[] thumbData, String url, boolean toSession) {
		WXWebpageObject webpageObject = new WXWebpageObject();
		webpageObject.webpageUrl = url;
		WXMediaMessage message = new WXMediaMessage(webpageObject);
		message.title = title;
		message.description = description;
		message.thumbData = thumbData;
		sendMessage(message, toSession);
	}

	/**
	 * @param picPath 图片文件，为null时不分享
	 */
	public void shareImg2WeiXin(String picPath, boolean toSession) {
		if (!TCUtil.isFileExist(picPath)) {
			return;
		}
		WXImageObject imageObject = new WXImageObject();
		imageObject.imagePath = picPath;
		sendMessage(new WXMediaMessage(imageObject), toSession);
	}

	public void shareText2WeiXin(String text, boolean toSession) {
		WXTextObject textObject = new WXTextObject();
		textObject.text = text;
		WXMediaMessage message = new WXMediaMessage(textObject);
		message.description = text;
		sendMessage(message, toSession);
	}

	/**
	 * 发给微信的请求（如支付请求PayReq）
	 * 
	 * @return 微信是否接下了请求
	 */
	public boolean sendReq(BaseReq req) {
		return iwxapi.sendReq(req);
	}

	/**
	 * 把微信交给入口Activity（如&lt;包名&gt;.wxapi.WXPayEntryActivity）的结果转给handler
	 * 
	 * @return intent里是否有微信的结果
	 */
	public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
		return iwxapi.handleIntent(intent, handler);
	}

	private void sendMessage(WXMediaMessage message, boolean toSession) {
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = message;
		req.scene = toSession ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
		iwxapi.sendReq(req);
	}
}
