/*
 * Shows the list of downloadable city data packages and lets the user download, cancel, update,
 * delete or open each one. onCreateView builds the list and action bar, then binds CMService and
 * CMDownloadService. When the download service connects, the adapter copies that service's package
 * map, sorted by orderIndex, and a handler starts redrawing the list every 500 ms. Row taps and
 * the per-row button lead to starting or stopping a download, or to goIntoCity, which switches the
 * current metro and hands off to gointoMetro to load it. cmService and cmDownloadService are
 * assigned only inside the connection callbacks, and the click paths read them.
 */
package com.tc.cm.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tc.R;
import com.tc.TCService;
import com.tc.TCServiceConnection;
import com.tc.TCStatusListener;
import com.tc.TCTrackAgent;
import com.tc.TCUtil;
import com.tc.cm.CMApplication;
import com.tc.cm.CMData;
import com.tc.cm.CMDownloadData;
import com.tc.cm.CMDownloadService;
import com.tc.cm.CMFragmentActivity;
import com.tc.cm.CMOperationsNotice;
import com.tc.cm.CMProgressDialog;
import com.tc.cm.CMService;
import com.tc.cm.activity.CMMainActivity;
import com.tc.download.TCDownloadData;
import com.tc.view.TCProgressBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class CMDownloadFragment extends CMBaseMainFragment implements TCStatusListener {
	/**
	 * Set only through setIsInMainActivity, and read in onCreateView and gointoMetro. It decides
	 * whether the action bar buttons exist and how gointoMetro navigates.
	 */
	private boolean isInMainActivity;
	private CMDownloadAdapter downloadAdapter;
	private CMDownloadService cmDownloadService;
	private CMService cmService;
	/**
	 * Fills the adapter and starts the redraw loop once the download service is available.
	 */
	private TCServiceConnection tcServiceConnection = new TCServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			
		}
		
		@Override
		public void onServiceConnected(ComponentName name,
				TCService.TCServiceBinder tcServiceBinder) {
			cmDownloadService = (CMDownloadService) tcServiceBinder.getTCService();
			// Asks the service to refresh its list, and rebuilds the adapter when that finishes,
			// so packages added by the refresh appear.
			cmDownloadService.updateList(new TCStatusListener() {
				@Override
				public void onTCStatus(boolean status, Object object) {
					downloadAdapter.onCMDownloadServiceRefresh();
				}
			});
			// Rebuilds at once from whatever the service already holds, so the list is not empty
			// while the refresh runs.
			downloadAdapter.onCMDownloadServiceRefresh();
			// Starts the 500 ms redraw loop only now, when the adapter has real data to show.
			handler.sendEmptyMessage(0);
		}
		
	};
	/**
	 * Only stores the CMService instance, which goIntoCity and the delete task use for auto-notice
	 * control.
	 */
	private TCServiceConnection cmServiceConnection = new TCServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			
		}
		
		@Override
		public void onServiceConnected(ComponentName name,
				TCService.TCServiceBinder tcServiceBinder) {
			cmService = (CMService) tcServiceBinder.getTCService();
		}
	};
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Redraws from the adapter's current snapshot; it does not re-read the service map,
			// which only onCMDownloadServiceRefresh does.
			downloadAdapter.notifyDataSetChanged();
			sendEmptyMessageDelayed(0, 500);
		}
	};
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.tc_simple_listview_layout, null);
		// 创建ActionBar
		this.initTCActionbarFromView(view);
		ListView tc_simple_listview = (ListView) view.findViewById(R.id.tc_simple_listview);
		tc_simple_listview.setDivider(getResources().getDrawable(com.tc.cm.hk.R.color.cm_divider_light));
		// The 1.5 dp divider is converted to pixels for the current screen density.
		tc_simple_listview.setDividerHeight(getHostActivty().tcActivityAbstractClass.dp2px(1.5f));
		tc_simple_listview.setVerticalScrollBarEnabled(false);
		tc_simple_listview.setBackgroundResource(com.tc.cm.hk.R.color.cm_common_bg);
		
		tc_action_bar_title.setText("城市");
		// Outside the main activity no left or right action is installed.
		if (isInMainActivity) {
			setLeftAction(com.tc.cm.hk.R.drawable.cm_action_bar_my, TC_NO_RES_ID, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A current metro id of 0 means no city has been chosen, so the side menu
					// opens only once a city is set.
					if(CMData.getInstance().getCurrentMetroId() == 0)
						Toast.makeText(cmDownloadService, com.tc.cm.hk.R.string.cm_no_city_selected, Toast.LENGTH_SHORT).show();
					else 
						((CMMainActivity)getHostActivty()).showLeft();
				}
			});
			setRightAction(R.drawable.tc_action_bar_check_update, R.color.tc_action_bar_btn_bg_red, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The button is swapped for a progress bar until the update finishes;
					// onTCStatus swaps them back when updateList reports back to this fragment.
					tc_action_bar_right_btn.setVisibility(View.INVISIBLE);
					tc_action_bar_right_progressbar.setVisibility(View.VISIBLE);
					cmDownloadService.updateList(CMDownloadFragment.this);
				}
			});
		}
		// Created before the services are bound below, because the connection callback calls
		// onCMDownloadServiceRefresh on it.
		downloadAdapter = new CMDownloadAdapter();
		tc_simple_listview.setAdapter(downloadAdapter);
		tc_simple_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				final CMDownloadData cmDownloadData = downloadAdapter.cmDownloadDatas.get(position);
				// Rows that are downloading or unzipping ignore taps. Downloaded rows open the
				// city, and all others start a download. This path never shows the update prompt
				// that the row button offers.
				if ( !(cmDownloadData.isDownloading() || cmDownloadData.isUnzipping()))
					if (cmDownloadData.isDownloaded()) {
						goIntoCity(cmDownloadData);
					} else {
						cmDownloadData.start();
						TCTrackAgent.onEvent("CityDownload", "CityName", cmDownloadData.name);
					}
			}
		});
		
		tc_simple_listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				final CMDownloadData cmDownloadData = downloadAdapter.cmDownloadDatas.get(position);
				// Deletion is offered only for downloaded packages that are not being unzipped.
				// The long press is reported as handled in every case.
				if (cmDownloadData.isDownloaded() && !cmDownloadData.isUnzipping()) {
					//需要清理缓存信息
					new AlertDialog.Builder(getActivity())
					.setMessage(com.tc.cm.hk.R.string.cm_r_u_sure2delete_data)
					.setNegativeButton(android.R.string.cancel, null)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							//执行完毕后要更新相关的UI
							if (!cmDownloadData.isUnzipping()) {
								((CMFragmentActivity)getActivity()).getCMProgressDialog().show();
								new AsyncTask<Void, Void, Void>() {

									@Override
									protected Void doInBackground(Void... params) {
										// If the package being deleted is the selected city, auto
										// notice is cancelled, the route is emptied and the
										// selection is reset to 0. All of this runs before delete.
										if (CMData.getInstance().getCurrentMetroId() == cmDownloadData.id) {
											cmService.cancelAutoNotice();
											((CMApplication)cmDownloadService.getApplication()).setRouteEmpty();
											CMData.getInstance().setCurrentMetroId(0);
										}
										cmDownloadData.delete();
										return null;
									}
									
									protected void onPostExecute(Void result) {
										((CMFragmentActivity)getActivity()).getCMProgressDialog().dismiss();
									};
								}.execute();

							}
						}
					})
					.show();

				}
				return true;
			}
		});
		
		// Both services are bound with BIND_AUTO_CREATE. Each binding is released in
		// onDestroyView.
		getHostActivty().bindService(new Intent(getHostActivty(), CMService.class), cmServiceConnection, Context.BIND_AUTO_CREATE);
		getHostActivty().bindService(new Intent(getHostActivty(), CMDownloadService.class), tcServiceConnection, Context.BIND_AUTO_CREATE);
		return view;
	}
	
	@Override
	public void onDestroyView() {
		// Stops the redraw loop before unbinding, so no pending message redraws the list after the
		// view is gone.
		handler.removeMessages(0);
		getHostActivty().unbindService(cmServiceConnection);
		getHostActivty().unbindService(tcServiceConnection);
		super.onDestroyView();
	}
	
	/**
	 * Must be called before onCreateView, since that is where the flag is first read.
	 */
	public void setIsInMainActivity() {
		isInMainActivity = true;
	}
	
	/**
	 * Chooses among three paths. With an auto-notice route active and a different city as target,
	 * the user must confirm ending it before the switch. With the same city loaded, it goes
	 * straight in. With no active route, a change of city switches immediately. Example: metro 5
	 * is loaded and id 5 is tapped, so nothing is reset and only gointoMetro runs.
	 */
	private void goIntoCity(final CMDownloadData cmDownloadData) {
		final CMData.Metro metro = CMData.getInstance().getMetro();
		if (cmService.autoNoticeRoute != null) {
			// A null metro counts as a different city, so the switch steps run with 0 as the
			// previous id.
			if(metro == null || metro.metroAppId != cmDownloadData.id) {
				new AlertDialog.Builder(getActivity())
				.setTitle("警告")
				.setMessage("当前城市已设置报站，结束它？")
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (getHostActivty() instanceof CMMainActivity)
							((CMMainActivity)getHostActivty()).showDataUpdateDialog = true;
						cmService.cancelAutoNotice();
						// Records the new city id together with the previous one, or 0 when no
						// metro was loaded.
						CMApplication.setTag(cmDownloadService, cmDownloadData.id, metro == null ? 0 : metro.metroAppId);
						CMOperationsNotice.getInstance().setCurrentMetroId(cmDownloadData.id);
						CMOperationsNotice.getInstance().refresh(null);
						CMData.getInstance().setCurrentMetroId(cmDownloadData.id);
						((CMApplication)cmDownloadService.getApplication()).setRouteEmpty();
						gointoMetro();
					}
				})
				.show();
			} else {
				gointoMetro();
			}
		} else {
			if (metro == null || metro.metroAppId != cmDownloadData.id) {
				((CMApplication)cmDownloadService.getApplication()).setRouteEmpty();
				if (getHostActivty() instanceof CMMainActivity)
					((CMMainActivity)getHostActivty()).showDataUpdateDialog = true;
				if (metro != null) {
					CMApplication.setTag(cmDownloadService, cmDownloadData.id, metro.metroAppId);
				} else {
					CMApplication.setTag(cmDownloadService, cmDownloadData.id, 0);
				}
				CMOperationsNotice.getInstance().setCurrentMetroId(cmDownloadData.id);
				CMOperationsNotice.getInstance().refresh(null);
			}
			// The current id is written in every no-route path, even when the city is unchanged.
			CMData.getInstance().setCurrentMetroId(cmDownloadData.id);
			gointoMetro();
		}
		// Runs as soon as goIntoCity returns, before any answer to the warning dialog, so a
		// cancelled switch is also logged.
		TCTrackAgent.onEvent("CityDownloadStarted", "CityName", cmDownloadData.name);
	}
	
	/**
	 * Loads the current metro off the main thread behind a progress dialog, then navigates or
	 * reports failure.
	 */
	private void gointoMetro() {
		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected void onPreExecute() {
				CMProgressDialog progressDialog = ((CMFragmentActivity)getActivity()).getCMProgressDialog();
				progressDialog.setMessage("加载城市中...");
				progressDialog.show();
			}
			
			@Override
			protected Boolean doInBackground(Void... params) {
				// A true result means no metro could be obtained.
				return CMData.getInstance().getMetro() == null ? true : false;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				((CMFragmentActivity)getActivity()).getCMProgressDialog().dismiss();
				if (result) {
					// On failure the user stays on this list; the message asks them to update or
					// download the data again.
					Toast.makeText(cmDownloadService, "数据版本过低或数据损坏，请点击更新或重新下载", Toast.LENGTH_LONG).show();
				} else {
					// Inside the main activity only the middle panel is switched. Otherwise the
					// main activity is started with no transition, in place of any older main
					// screen, and this one is finished.
					if (isInMainActivity) {
						((CMMainActivity)getHostActivty()).showMid(1);
					} else {
						startActivity(new Intent(getActivity(), CMMainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
						getActivity().overridePendingTransition(0, 0);
						getActivity().finish();
					}
				}
			}
			
		}.execute();
	}
	
	/**
	 * Holds a sorted snapshot of the download service's packages and draws one row per package
	 * according to its state.
	 */
	private class CMDownloadAdapter extends BaseAdapter {
		private List<CMDownloadData> cmDownloadDatas = new ArrayList<CMDownloadData>();
		private final int cancelBg = Color.parseColor("#F1ECE6"), // 取消按钮背景色
				updateBg = Color.parseColor("#6DBA08"), // 更新按钮背景色
				downloadBg = Color.parseColor("#2492DD"), // 下载按钮背景色
				normalColor = Color.parseColor("#7F7F7F"), // 文字正常色
				doneColor = getResources().getColor(com.tc.cm.hk.R.color.cm_blue) ; // 已经下载色
		
		public CMDownloadAdapter() {
		}
		
		public void onCMDownloadServiceRefresh() {
			cmDownloadDatas.clear();
			// Every value in the service map is cast to CMDownloadData; a value of another type
			// would throw here.
			for(Map.Entry<Integer, TCDownloadData> entry : cmDownloadService.downloadDataHashMap.entrySet()) {
				cmDownloadDatas.add((CMDownloadData) entry.getValue());
			}
			// Sorts ascending by orderIndex; for example 3, 1, 2 become 1, 2, 3. Equal indices
			// keep their map iteration order, because Collections.sort is stable.
			Collections.sort(cmDownloadDatas, new Comparator<CMDownloadData>() {

				@Override
				public int compare(CMDownloadData lhs, CMDownloadData rhs) {
					return lhs.orderIndex > rhs.orderIndex ? 1 : (lhs.orderIndex < rhs.orderIndex ? -1 : 0);
				}
			});
		}
		
		/**
		 * Gets the row's package from the view tag that getView sets on each bind, so a recycled
		 * row acts on the package it currently shows.
		 */
		private View.OnClickListener rightBtnOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final CMDownloadData cmDownloadData = (CMDownloadData)v.getTag();
				if (cmDownloadData.isDownloading()) {
					// 取消下载
					new AlertDialog.Builder(getHostActivty())
					.setMessage(com.tc.cm.hk.R.string.cm_r_u_sure2cancel_download)
					.setNegativeButton(android.R.string.cancel, null)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Checked again at confirmation, because the download may have moved
							// on to unzipping while the dialog was open.
							if (!cmDownloadData.isUnzipping()) {
								cmDownloadData.stop();
							}
						}
					})
					.show();
					
				} else if (!cmDownloadData.isWaiting() && !cmDownloadData.isUnzipping()) { // 如果状态不是等待  不是解压中
					if (cmDownloadData.hasUpdate()) { // 如果有更新
						AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivty());
						if (!TextUtils.isEmpty(cmDownloadData.publishNote)) {
							builder.setTitle(cmDownloadData.name + "数据更新");
							StringBuilder stringBuilder = new StringBuilder();
							// Blocks are separated by a blank line. The first line of each block
							// becomes a heading followed by the update-contents label, and later
							// lines are numbered from 1. Example: "v2\nA\nB" gives
							// "v2更新内容：\n\n1、A\n\n2、B\n\n" and one extra newline.
							String[] notes = cmDownloadData.publishNote.split("\n\n");
							for (String note : notes) {
								String[] lines = note.split("\n");
								for (int i = 0; i < lines.length; i++) {
									if (i == 0) {
										stringBuilder.append(lines[i]).append("更新内容：\n\n");
									} else {
										stringBuilder.append(i).append("、").append(lines[i]).append("\n\n");
									}
								}
								stringBuilder.append('\n');
							}
							builder.setMessage(stringBuilder);
						} else {
							builder.setMessage(cmDownloadData.name + "有新的数据，是否更新？");
						}
						builder.setNegativeButton(android.R.string.cancel, null);
						builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								cmDownloadData.start();
							}
						})
						.show();
					} else if (!cmDownloadData.isDownloaded()) { // 如果状态不是已下载
						cmDownloadData.start();
						TCTrackAgent.onEvent("CityDownload", "CityName", cmDownloadData.name);
					} else if (cmDownloadData.isDownloaded()) {
						goIntoCity(cmDownloadData);
					}
				}
			}
		};
		
		@Override
		public int getCount() {
			return cmDownloadDatas.size();
		}

		/**
		 * Returns null, and getItemId returns 0; the click handlers index cmDownloadDatas directly
		 * instead of using these.
		 */
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// A new row gets a ViewHolder, which stores itself as the row's tag; a recycled row
			// reuses that holder.
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).
						inflate(com.tc.cm.hk.R.layout.layout_download_item, null);
				viewHolder = new ViewHolder(convertView);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			CMDownloadData cmDownloadData = cmDownloadDatas.get(position);

			viewHolder.cm_download_name.setText(cmDownloadData.name + " "); // 加一个空格是为了名字后面有空间
			viewHolder.cm_download_name.setMaxEms(10); // 默认10个字，正在下载的时候缩小
			// Every optional area is hidden first, so a recycled row shows only the parts its
			// current state turns back on.
			viewHolder.cm_download_size_date.setVisibility(View.GONE);
			viewHolder.cm_download_done_date.setVisibility(View.GONE);
			viewHolder.cm_download_downloading_area.setVisibility(View.GONE);
			// A transparent background clears any colour left by a previous state of a recycled row.
			viewHolder.cm_download_right_text.setBackgroundColor(Color.TRANSPARENT);
			viewHolder.cm_download_right_text.setTag(cmDownloadData); // 设置tag
			// States are checked in priority order: downloading or unzipping, then waiting, then
			// downloaded, then not downloaded.
			if (cmDownloadData.isDownloading() || cmDownloadData.isUnzipping()) { // 正在下载或者解压
				viewHolder.cm_download_name.setMaxEms(2);
				
				if (cmDownloadData.isUnzipping()) { // 正在解压
					viewHolder.cm_download_right_text.setText(com.tc.cm.hk.R.string.cm_unzipping);
					viewHolder.cm_download_right_text.setTextColor(normalColor);
				} else {
					// 显示取消按钮
					viewHolder.cm_download_right_text.setText(com.tc.cm.hk.R.string.cm_cancel);
					viewHolder.cm_download_right_text.setTextColor(normalColor);
					viewHolder.cm_download_right_text.setBackgroundColor(cancelBg);
				}
				
				// 下载进度百分比
				float current = 0;
				// A total size of 0 leaves the percentage at 0 and avoids dividing by zero.
				// Example: 512 of 2048 bytes gives 25, shown as "25%".
				if (cmDownloadData.getTotalSize() != 0)
					current = cmDownloadData.getDownloadedSize() *100 / cmDownloadData.getTotalSize();
				viewHolder.cm_download_percent.setText(new StringBuilder().append((int) current).append("%").toString());
				viewHolder.cm_download_percent_info.setText(new StringBuilder().append(TCUtil.getFileSize(cmDownloadData.getDownloadedSize())).append("/").append(TCUtil.getFileSize(cmDownloadData.getTotalSize())).toString());
				viewHolder.cm_download_progressbar.setProgress(current);
				
				viewHolder.cm_download_downloading_area.setVisibility(View.VISIBLE);
			} else if (cmDownloadData.isWaiting()) { // 在等待队列中
				viewHolder.cm_download_right_text.setText(com.tc.cm.hk.R.string.cm_waiting);
				viewHolder.cm_download_right_text.setTextColor(normalColor);
			} else if (cmDownloadData.isDownloaded()) { // 如果已经下载完毕
				// A downloaded row shows the date from getCurrent, while a row not yet downloaded
				// shows the getUpgradeTo date beside its size.
				viewHolder.cm_download_done_date.setText(cmDownloadService.getFormattedDate(cmDownloadData.getCurrent()));
				viewHolder.cm_download_done_date.setVisibility(View.VISIBLE);
				
				if (cmDownloadData.hasUpdate()) { // 如果有更新
					viewHolder.cm_download_right_text.setText(com.tc.cm.hk.R.string.cm_has_update);
					viewHolder.cm_download_right_text.setTextColor(Color.WHITE);
					viewHolder.cm_download_right_text.setBackgroundColor(updateBg);
				} else { // 默认显示打开
					viewHolder.cm_download_right_text.setText(com.tc.cm.hk.R.string.cm_downloaded_open);
					viewHolder.cm_download_right_text.setTextColor(doneColor);
					viewHolder.cm_download_right_text.setBackgroundColor(Color.TRANSPARENT);
				}
			} else { // 未下载
				viewHolder.cm_download_size.setText(TCUtil.getFileSize(cmDownloadData.getTotalSize()));
				viewHolder.cm_download_date.setText(cmDownloadService.getFormattedDate(cmDownloadData.getUpgradeTo()));
				viewHolder.cm_download_size_date.setVisibility(View.VISIBLE);
				
				viewHolder.cm_download_right_text.setText(com.tc.cm.hk.R.string.cm_download);
				viewHolder.cm_download_right_text.setTextColor(Color.WHITE);
				viewHolder.cm_download_right_text.setBackgroundColor(downloadBg);
			}
			return convertView;
		}
		
		/**
		 * Looks up each child view once per row, and attaches the shared button listener at the
		 * same time.
		 */
		private class ViewHolder {
			TextView cm_download_name;
			TextView cm_download_right_text;
			LinearLayout cm_download_size_date;
			TextView cm_download_size;
			TextView cm_download_date;
			TextView cm_download_done_date;
			LinearLayout cm_download_downloading_area;
			TextView cm_download_percent;
			TextView cm_download_percent_info;
			TCProgressBar cm_download_progressbar;
			public ViewHolder(View convertView) {
				cm_download_name = (TextView) convertView.findViewById(com.tc.cm.hk.R.id.cm_download_name);
				
				cm_download_right_text = (TextView) convertView.findViewById(com.tc.cm.hk.R.id.cm_download_right_text);
				cm_download_right_text.setOnClickListener(rightBtnOnClickListener);
				
				cm_download_size_date = (LinearLayout) convertView.findViewById(com.tc.cm.hk.R.id.cm_download_size_date);
				
				cm_download_size = (TextView) convertView.findViewById(com.tc.cm.hk.R.id.cm_download_size);
				cm_download_date = (TextView) convertView.findViewById(com.tc.cm.hk.R.id.cm_download_date);
				cm_download_done_date = (TextView) convertView.findViewById(com.tc.cm.hk.R.id.cm_download_done_date);
				
				cm_download_downloading_area = (LinearLayout) convertView.findViewById(com.tc.cm.hk.R.id.cm_download_downloading_area);
				cm_download_percent = (TextView) convertView.findViewById(com.tc.cm.hk.R.id.cm_download_percent);
				cm_download_percent_info = (TextView) convertView.findViewById(com.tc.cm.hk.R.id.cm_download_percent_info);
				cm_download_progressbar = (TCProgressBar) convertView.findViewById(com.tc.cm.hk.R.id.cm_download_progressbar);
				convertView.setTag(this);
			}
			
		}
	}

	/**
	 * Measures the button before reading its width, since it may not have been laid out yet.
	 */
	@Override
	public int getLeftBtnWidth() {
		TCUtil.measureView(tc_action_bar_left_btn);
		return tc_action_bar_left_btn.getMeasuredWidth();
	}

	@Override
	public int getRightBtnWidth() {
		TCUtil.measureView(tc_action_bar_right_btn);
		return tc_action_bar_right_btn.getMeasuredWidth();
	}
	
	/**
	 * Ignores both arguments and only restores the update button that was hidden when the list
	 * refresh started.
	 */
	@Override
	public void onTCStatus(boolean status, Object object) {
		tc_action_bar_right_btn.setVisibility(View.VISIBLE);
		tc_action_bar_right_progressbar.setVisibility(View.GONE);
	}
}
