/*
 * Shows the app's about screen: a label with the app name and version, and two links that each
 * open a web page in the shared web view activity. Layout must be set before the views are looked
 * up, and the action bar is set up separately through onInitActionBar.
 */
package com.tc.cm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.tc.TCActivityAbstractClass;
import com.tc.TCApplicationAbstractClass;
import com.tc.TCWebViewActivity;
import com.tc.cm.CMActivity;
import com.tc.cm.hk.R;

public class CMAboutUsActivity extends CMActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_aboutus);

		TextView cm_aboutus_app_info = (TextView) findViewById(R.id.cm_aboutus_app_info);
		// Name and version are joined with no separator, so a name "Metro" and version "2.1"
		// display as "Metro2.1".
		cm_aboutus_app_info.setText(new StringBuilder()
				.append(TCApplicationAbstractClass.appName)
				.append(TCApplicationAbstractClass.appVersionName).toString());

		findViewById(R.id.cm_aboutus_copyright_html).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The web view activity reads its page title from KEY_TC_TITLE and its
						// page from INTENT_KEY_URL, so both extras must be set before starting it.
						Intent intent = new Intent(getApplicationContext(),
								TCWebViewActivity.class);
						intent.putExtra(TCActivityAbstractClass.KEY_TC_TITLE, "版权信息");
						intent.putExtra(TCWebViewActivity.INTENT_KEY_URL,
								"http://www.app-vendor.example/copyright.html");
						startActivity(intent);
					}
				});
		findViewById(R.id.cm_aboutus_private_html).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getApplicationContext(),
								TCWebViewActivity.class);
						intent.putExtra(TCActivityAbstractClass.KEY_TC_TITLE, "隐私信息");
						intent.putExtra(TCWebViewActivity.INTENT_KEY_URL,
								"http://www.app-vendor.example/privatepolicy.html");
						startActivity(intent);
					}
				});
		
	}

	@Override
	protected void onInitActionBar() {
		// Gives the action bar only a back button on the left, plus this screen's fixed title.
		tcActivityAbstractClass.setLeftJustBack();
		tcActivityAbstractClass.setTitle("关于我们");
	}
}
