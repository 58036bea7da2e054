/*
 * Shows four full-screen welcome images in a swipeable pager and leaves for the next screen when
 * the last image is tapped. onCreate builds each ImageView from a drawable named welcome0 to
 * welcome3 and keeps it in views, which the pager adapter adds and removes. An intent extra
 * chooses the download or main screen, then this activity finishes.
 */
package com.tc.cm.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 *@ClassName: CMWelcomeActivity
 *@PackageName: com.tc.cm.activity
 */
public class CMWelcomeActivity extends Activity{

	private View[] views;
	public static final String KEY_NEED_GOTO_DOWNLOAD_LIST="KEY_NEED_GOTO_DOWNLOAD_LIST";
	// Back is ignored while the welcome pages are shown
	public void onBackPressed() {
		return;
	}
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		views = new View[4];
		for(int i = 0;i<views.length;i++){
			ImageView view = new ImageView(this);
			view.setImageResource(getResources().getIdentifier("welcome"+i, "drawable", getPackageName()));
			view.setBackgroundColor(Color.parseColor("#000000"));
			view.setAdjustViewBounds(true);
			views[i] = view;
			// Only the last page gets a click listener, so the user must swipe to the end to
			// leave.
			if(i==views.length-1){
				views[i].setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The extra defaults to false, so an intent without it goes to the main
						// screen.
						if(getIntent().getBooleanExtra(KEY_NEED_GOTO_DOWNLOAD_LIST, false)){
							Intent intent = new Intent(getApplicationContext(),CMDownloadActivity.class);
							startActivity(intent);
						}else{
							Intent intent = new Intent(getApplicationContext(),CMMainActivity.class);
							startActivity(intent);
							// Zero for both animations turns off the transition, here only for the
							// main screen.
							overridePendingTransition(0, 0);
						}
						finish();
					}
				});
			}
		}
		ViewPager pager = new ViewPager(this);
		pager.setAdapter(new PagerAdapter() {
			
			public boolean isViewFromObject(View view, Object object) {
				// The adapter returns the page views themselves as keys, so identity comparison
				// matches them.
				return view==object;
			}
			
			public int getCount() {
				return views.length;
			}
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(views[position],new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
				return views[position];
			}
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView(views[position]);
			}
		});
		setContentView(pager,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
	}

}
