/*
 * Builds a dialog-style notice screen in code that shows three lines of HTML from KEY_CONTENT and
 * binds to CMService to control voice playback and auto notices. Text is set in onCreate, again
 * when the service connects, and on each onNewIntent. When the service is at the end node of its
 * auto-notice route, the notice counts as the arrival alert: it is tracked, and it cancels the
 * auto notice on confirm or on pause. The voice stops on confirm, on any key press and on pause,
 * and unbindService in onDestroy pairs with the bind in onCreate.
 */
package com.tc.cm.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tc.TCService;
import com.tc.TCServiceConnection;
import com.tc.TCTrackAgent;
import com.tc.cm.CMActivity;
import com.tc.cm.CMService;
import com.tc.cm.hk.R;

public class CMCellNoticeDialogActivity extends CMActivity {

	public static final String KEY_CONTENT = "KEY_CONTENT";
	
	private TextView layout_cell_notice_txt0;
	private TextView layout_cell_notice_txt1;
	private TextView layout_cell_notice_txt2;
	
	private CMService cmService;
	private TCServiceConnection tcServiceConnection = new TCServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			
		}
		
		@Override
		public void onServiceConnected(ComponentName name,
				TCService.TCServiceBinder tcServiceBinder) {
			// cmService is null until this runs, so onDestroy, onKeyDown, onPause and updateTxt
			// check it before use. The notice is read again now, so the first one is tracked too.
			cmService = (CMService) tcServiceBinder.getTCService();
			updateTxt(getIntent());
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setBackgroundColor(Color.WHITE);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setGravity(Gravity.CENTER);

		View txtViews = getLayoutInflater().inflate(R.layout.layout_cell_notice, null);
		
		layout_cell_notice_txt0 = (TextView) txtViews.findViewById(R.id.layout_cell_notice_txt0);
		layout_cell_notice_txt0.setTextColor(Color.BLACK);
		
		layout_cell_notice_txt1 = (TextView) txtViews.findViewById(R.id.layout_cell_notice_txt1);
		layout_cell_notice_txt1.setTextColor(Color.BLACK);
		
		layout_cell_notice_txt2 = (TextView) txtViews.findViewById(R.id.layout_cell_notice_txt2);
		layout_cell_notice_txt2.setTextColor(Color.BLACK);
		linearLayout.addView(txtViews);
		
		View divier = new View(this);
		divier.setBackgroundResource(R.color.tc_dialog_android_blue);
		// A two-dp, full-width colored strip separates the text from the confirm button.
		linearLayout.addView(divier, LayoutParams.MATCH_PARENT, tcActivityAbstractClass.dp2px(2));
		
		TextView sureBtn = new TextView(this);
		int padding = tcActivityAbstractClass.dp2px(16);
		sureBtn.setText("知道了");
		sureBtn.setTextSize(20);
		sureBtn.setPadding(padding, padding, padding, padding);
		sureBtn.setGravity(Gravity.CENTER);
		sureBtn.setTextColor(getResources().getColor(R.color.tc_dialog_android_blue));
		sureBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The auto notice is cancelled only when the current node is the route's end node;
				// otherwise it keeps running after this screen closes.
				if(cmService.autoNoticeRoute != null
						&& cmService.currentNodeId == cmService.getAutoNoticeEndNode().nodeId){
					cmService.cancelAutoNotice();
				}
				
				cmService.stopVoice();
				
				finish();
			}
		});
		linearLayout.addView(sureBtn);
		
		setContentView(linearLayout);
		
		// BIND_AUTO_CREATE starts the service if needed so the binding can complete.
		bindService(new Intent(this, CMService.class), tcServiceConnection, Context.BIND_AUTO_CREATE);
		
		// The binding is delivered later on the main thread, so cmService is still null here. The
		// tracking step in updateTxt runs for this intent once the service is connected.
		updateTxt(getIntent());
	}
	
	@Override
	protected void onDestroy() {
		// The service may still be unconnected if the screen closes quickly.
		if(cmService != null)
			cmService.dismissNotification();
		
		unbindService(tcServiceConnection);
		super.onDestroy();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// A later notice reuses this screen and replaces the three lines.
		super.onNewIntent(intent);
		updateTxt(intent);
	}
	
	// The content holds three lines of HTML, one per text view
	private void updateTxt(Intent intent){
		String contentS = intent.getStringExtra(KEY_CONTENT);
		// Lines after the third are ignored.
		String [] strings = contentS.split("\n");
		
		layout_cell_notice_txt0.setText(Html.fromHtml(strings[0]));
		layout_cell_notice_txt1.setText(Html.fromHtml(strings[1]));
		layout_cell_notice_txt2.setText(Html.fromHtml(strings[2]));
		
		// Same end-node test as onPause, so each notice shown at the end node is tracked once per
		// updateTxt call.
		if(cmService != null && cmService.autoNoticeRoute != null
				&& cmService.currentNodeId == cmService.getAutoNoticeEndNode().nodeId){

			TCTrackAgent.onEvent("AlarmAlerts");
			
			cmApplication.getGoogleAnalyticsAgent().onEvent("地铁查询页面", "提醒成功");
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(cmService != null)
			cmService.stopVoice();
		// Any key stops the voice first, then default handling runs, so back still closes the
		// screen.
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onPause() {
		if(cmService != null){
			cmService.stopVoice();
			
			// Leaving the screen at the end node cancels the auto notice, just as confirming does.
			if(cmService.autoNoticeRoute != null
				&& cmService.currentNodeId == cmService.getAutoNoticeEndNode().nodeId){
			
				cmService.cancelAutoNotice();
			}
		}
		
		super.onPause();
	}
}
