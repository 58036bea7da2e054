/*
 * No mediaObject field or setThumbImage, unlike the SDK's message.
 */
package com.tencent.mm.sdk.modelmsg;

/**
 * Stand-in for the WeChat SDK's shared message: title, description, thumbnail and one media object.
 */
public class WXMediaMessage {

	public interface IMediaObject {
	}

	public String title;
	public String description;
	public byte[] thumbData;

	/** The stand-in's share only opens WeChat, so the object is not kept. */
	public WXMediaMessage(IMediaObject mediaObject) {
	}
}
