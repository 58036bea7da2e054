package com.tc;

import com.tc.weibo.TCSinaWeibo;
import com.tc.weibo.TCTencentWeibo;
import com.tc.weibo.TCWeiXin;

/** The app's application as far as the com.tc tests need it (CMApplication builds the same). */
public class CoreTestApplication extends TCApplication {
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
		return "";
	}

	@Override
	public boolean isEditorVersion() {
		return true;
	}
}
