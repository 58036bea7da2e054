/*
 * Only imagePath; the SDK's object can also hold imageData.
 */
package com.tencent.mm.sdk.modelmsg;

/**
 * Stand-in for the WeChat SDK's image media object (a picture file on the device).
 */
public class WXImageObject implements WXMediaMessage.IMediaObject {
	public String imagePath;
}
