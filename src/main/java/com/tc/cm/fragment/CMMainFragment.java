/*
 * Builds the home screen of the metro app: an action bar, and a list whose header holds a notice
 * banner, shortcut tiles and an auto-advancing slide pager, with promotions below. Home page data
 * flows from a cached JSON file, seeded from assets on first run, into four lists through
 * parseMainPageData. getMainPageData shows the cache at once, then asks the server with the cached
 * modified stamp and, when the data has changed, rewrites the file and parses it again. Hotel and
 * food data follows the same cache-then-fetch path into the application's businessDatas. A bound
 * service and the operations notice singleton drive the badges on the shortcut tiles, and
 * slideHandler turns the pager every three seconds until a touch stops it.
 */
package com.tc.cm.fragment;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tc.TCApplicationAbstractClass;
import com.tc.TCService;
import com.tc.TCServiceConnection;
import com.tc.TCStatusListener;
import com.tc.TCTrackAgent;
import com.tc.TCUtil;
import com.tc.TCWebViewActivity;
import com.tc.cm.CMApplication;
import com.tc.cm.CMData;
import com.tc.cm.CMOperationsNotice;
import com.tc.cm.CMService;
import com.tc.cm.GoogleAnalyticsAgent;
import com.tc.cm.activity.CMMainActivity;
import com.tc.cm.activity.CMMainMapActivity;
import com.tc.cm.activity.CMOperationsNoticeActivity;
import com.tc.cm.activity.CMOperationsNoticeItemActivity;
import com.tc.cm.activity.CMWebAppActivity;
import com.tc.cm.hk.R;
import com.tc.net.TCNetUtil;
import com.tc.view.TCImageView;
import com.tc.view.TCListView;
import com.tc.view.TCSelfTouchEventClass;
import com.tc.view.TCSwipeRefreshLayout;
import com.tc.view.TCViewPagerIndicator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for every clickable header view wired in initHead; onClick switches
 * on the view id.
 */
public class CMMainFragment extends CMBaseMainFragment implements OnClickListener {

	/**
	 * Shown only once the list header has scrolled out of view; tapping it smooth-scrolls back to
	 * position 0.
	 */
	private View												main_goto_top;

	/**
	 * Badge on the metro tile; refreshCellNoticeBtn shows it and makes it blink while the service
	 * has an auto-notice route.
	 */
	private ImageView											main_list_head_goto_metro_subscript;
	/**
	 * Badge on the broadcast tile, carrying the unread notice count set by updateLiveCount.
	 */
	private TextView											main_list_head_goto_broadcast_subscript;
	private ViewPager											main_list_head_viewpager;
	private TCViewPagerIndicator								main_list_head_viewpager_indicator;
	private View												main_list_head_goto_metro_icon;
	private View												main_list_head_goto_broadcast_icon;
	/**
	 * Built in initHead on mainSlideData; its getRealCount, not getCount, gives the number of
	 * slides.
	 */
	private MainSlideAdapter									slideAdapter;
	private View												main_list_head;
	/**
	 * SharedPreferences key holding the id of the last broadcast shown or dismissed, so the banner
	 * appears only for a first notice whose id differs from it.
	 */
	private static final String									KEY_MAINPAGE_BROEADCAST_ID	= "KEY_MAINPAGE_BROEADCAST_ID";
	private TCSwipeRefreshLayout								main_swipe_refresh_layout;
	private TCListView											main_list;
	private MainListAdapter										listAdapter;

	public static final String[]								BUSINESS_TYPE			= { "hotel", "food" };
	/**
	 * Format slots: the metro app id, then the cached build stamp, or 0 when no business file has
	 * been parsed.
	 */
	private static final String									BLIST_URL	= "https://service.metro-guide.example/businesssvcs/bizlist/cityId/%1$d/build/%2$d";

	private TextView											main_list_head_city;
	private CMData.Metro										metro;
	private Animation											noticeAnimation;
	private CMService											cmService;
	/**
	 * Cache path under the metro root; written by the background task in getMainPageData and read
	 * by parseMainPageData.
	 */
	private String												mainPageDataFile;
	private String												businessDataFile;
	private CMOperationsNotice									cmOperationsNotice;
	private View												main_list_head_notification_clear;
	private View												main_list_head_notification;
	private TextView											main_list_head_notification_content;
	private TextView											main_list_head_notification_title;
	/**
	 * These four lists are filled in place by parseMainPageData; mainSlideData and mainListData
	 * are the same lists the two adapters were built on, so they are cleared and refilled, never
	 * reassigned.
	 */
	private ArrayList<MainPageData>								mainSlideData;
	private ArrayList<MainPageData>								mainListData;
	private ArrayList<MainPageData>								saleSlideData;
	private ArrayList<MainPageData>								saleListData;
	/**
	 * Delay in milliseconds between automatic slide advances.
	 */
	private static final int									SLIDE_TIME					= 3000;

	private CMApplication										cmApplication;

	/**
	 * Format slots: the metro app id, then the modified stamp of the cached home page data, or 0
	 * when there is none.
	 */
	private static final String									MAINPAGE_URL				= "https://service.metro-guide.example/businesssvcs/mainpage/cityId/%1$d/modified/%2$d";

	/**
	 * The binding is made in onCreateView and released in onDestroyView; cmService stays null
	 * until the connection arrives, so onResume checks it before refreshing the badge.
	 */
	private TCServiceConnection									tcServiceConnection	= new TCServiceConnection() {

																						@Override
																						public void onServiceDisconnected( ComponentName name ) {

																						}

																						@Override
																						public void onServiceConnected( ComponentName name, TCService.TCServiceBinder tcServiceBinder ) {
																							// Once the service is known, the metro badge can
																							// reflect its current notice route.
																							cmService = (CMService) tcServiceBinder.getTCService();
																							refreshCellNoticeBtn();
																						}
																					};

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		cmApplication = (CMApplication) getActivity().getApplication();
		metro = CMData.getInstance().getMetro();
		View rootView = inflater.inflate( R.layout.fragment_main_new, null );
		initTCActionbarFromView( rootView );
		rootView.setBackgroundColor( Color.WHITE );

		setLeftAction(R.drawable.cm_action_bar_my, TC_NO_RES_ID, new OnClickListener() {

			@Override
			public void onClick( View v ) {
				// 个人点击量
				((CMApplication) getActivity().getApplication()).getGoogleAnalyticsAgent().onEvent( "首页", "我的" );
				( (CMMainActivity) getHostActivty() ).showLeft();
				TCTrackAgent.onEvent("MenuBtn");
			}
		} );

		setRightAction(R.drawable.cm_action_bar_fav, TC_NO_RES_ID, new OnClickListener() {

			@Override
			public void onClick( View v ) {
				((CMApplication) getActivity().getApplication()).getGoogleAnalyticsAgent().onEvent( "首页", "收藏" );
				// 收藏的点击量

				( (CMMainActivity) getHostActivty() ).showRight();

				TCTrackAgent.onEvent("Bookmark");
			}
		} );

		// mid action自定义显示文字显示
		CMTileSearchFragment cmTileSearchFragment = new CMTileSearchFragment();
		// The search fragment's height follows the left action button, and is set only once the
		// fragment reports that it has been initialised.
		cmTileSearchFragment.setOnInitListener( new TCStatusListener() {

			@Override
			public void onTCStatus( boolean status, Object fragment ) {
				CMTileSearchFragment tileSearchFragment = (CMTileSearchFragment) fragment;
				tileSearchFragment.setHeight( tc_action_bar_left_btn.getMeasuredHeight() );
				tileSearchFragment.refreshTitle();
			}
		} );

		setMidAction( cmTileSearchFragment );

		// The refresh layout must be looked up before initHead runs, because initHead hands it the
		// pager container for touch handling.
		main_swipe_refresh_layout = (TCSwipeRefreshLayout) rootView.findViewById( R.id.main_swipe_refresh_layout );
		main_swipe_refresh_layout.setColorScheme( android.R.color.holo_blue_light, android.R.color.holo_green_light,
				android.R.color.holo_orange_light, android.R.color.holo_purple );
		main_swipe_refresh_layout.setOnRefreshListener( new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// With no network the spinner is stopped at once and a toast is shown instead of
				// fetching.
				if( TCUtil.isNetAvailable(cmApplication) ){
					getMainPageData();
				} else {
					main_swipe_refresh_layout.setRefreshing( false );
					Toast.makeText( cmApplication, "无网络连接，请稍后再试", Toast.LENGTH_SHORT ).show();
				}
			}
		} );

		// Created before initHead and the list adapter, which keep references to these same lists.
		mainSlideData = new ArrayList<>();
		mainListData = new ArrayList<>();
		saleSlideData = new ArrayList<>();
		saleListData = new ArrayList<>();

		main_list = (TCListView) rootView.findViewById( R.id.main_list );
		// initHead adds the header before setAdapter is called below; older Android releases
		// refuse a header added after the adapter is set.
		initHead( inflater );
		main_list_head_city.setText( metro.cityName );
		listAdapter = new MainListAdapter( getActivity(), mainListData );
		main_list.setAdapter( listAdapter );

		main_list.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
				// Position 0 is the header added in initHead, so list row n maps to mainListData
				// index n-1; for example, the first promotion is at position 1.
				MainPageData mainPageData = mainListData.get( position - 1 );
				// An action this version cannot open gives no intent, and the tap opens nothing.
				Intent intent = getMainPageActionIntent( cmApplication, mainPageData.id, mainPageData.action, false );
				if( intent != null ) {
					startActivity( intent );
				}
				((CMApplication) getActivity().getApplication()).getGoogleAnalyticsAgent().onEvent( "首页", "首页推广区","位置:" + position + ";广告title:" + mainPageData.title );
			}
		} );

		main_goto_top = rootView.findViewById( R.id.main_goto_top );
		main_goto_top.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick( View v ) {
				main_list.smoothScrollToPosition( 0 );
			}
		} );
		main_list.setOnScrollListener( new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged( AbsListView view, int scrollState ) {

			}

			@Override
			public void onScroll( AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount ) {
				// firstVisibleItem stays 0 while the header is still on screen, so the button
				// appears only after the header scrolls off.
				main_goto_top.setVisibility( firstVisibleItem > 0 ? View.VISIBLE : View.GONE );
			}
		} );

		// The path must be set before getMainPageData, which parses and rewrites this file.
		mainPageDataFile = metro.getMetroRoot() + "mainPageDataFile";
		getMainPageData();

		cmOperationsNotice = CMOperationsNotice.getInstance();
		cmOperationsNotice.setCurrentMetroId( metro.metroAppId );
		// On each refresh result the broadcast tile's unread badge is updated, whatever the
		// status.
		cmOperationsNotice.refresh( new TCStatusListener() {

			@Override
			public void onTCStatus( boolean status, Object obj ) {

				updateLiveCount();

				if( status ) {
					CMOperationsNotice.OperationsNoticeData broadcastData = cmOperationsNotice.operationsNoticeDatas.get( 0 );
					Activity activity = getActivity();
					// The callback can arrive after the fragment has left its activity; in that
					// case nothing is shown.
					if( activity == null ) {
						return;
					}
					SharedPreferences sp = getActivity().getSharedPreferences( CMData.CM_SHARE_PREFERENCE, Activity.MODE_PRIVATE );
					int existingBroadcastId = sp.getInt( KEY_MAINPAGE_BROEADCAST_ID, 0 );

					// The banner shows only when the first notice's id differs from the stored
					// one, and that id is stored at once, so each new broadcast gets its banner
					// only the first time it is seen, across launches too.
					if( existingBroadcastId != broadcastData.id ) {
						// 更新广播通知ID
						SharedPreferences.Editor editor = sp.edit();
						editor.putInt( KEY_MAINPAGE_BROEADCAST_ID, broadcastData.id );
						editor.commit();

						// 更新广播数据
						main_list_head_notification.setTag( broadcastData );
						main_list_head_notification_title.setText( broadcastData.title );
						main_list_head_notification_content.setText( broadcastData.content.trim() );
						main_list_head_notification.setVisibility( View.VISIBLE );
					}

				}
			}
		} );

		// Must be set before getBusinessDatas, which reads and replaces this file.
		businessDataFile = metro.getMetroRoot() + "businessDataFile";
		getBusinessDatas();

		// BIND_AUTO_CREATE creates the service if needed; the connection callback fills cmService.
		getHostActivty().bindService( new Intent( getHostActivty(), CMService.class ), tcServiceConnection, Context.BIND_AUTO_CREATE );

		return rootView;
	}

	/**
	 * Inflates the list header and wires all its click targets to onClick. It must run after
	 * main_list and main_swipe_refresh_layout are found and after mainSlideData exists.
	 */
	private void initHead( LayoutInflater inflater ) {
		// header
		main_list_head = inflater.inflate( R.layout.layout_main_list_head, null );

		// -------通知--------
		main_list_head_notification = main_list_head.findViewById( R.id.main_list_head_notification );
		main_list_head_notification.setOnClickListener( this );

		main_list_head_notification_title = (TextView) main_list_head.findViewById( R.id.main_list_head_notification_title );
		main_list_head_notification_content = (TextView) main_list_head.findViewById( R.id.main_list_head_notification_content );

		main_list_head_notification_clear = main_list_head.findViewById( R.id.main_list_head_notification_clear );
		main_list_head_notification_clear.setOnClickListener( this );

		// Hidden until the notice callback in onCreateView finds a broadcast that has not been
		// seen.
		main_list_head_notification.setVisibility( View.GONE );

		// ---------功能区----------

		main_list_head_city = (TextView) main_list_head.findViewById( R.id.main_list_head_city );

		main_list_head.findViewById( R.id.main_list_head_goto_metro_area ).setOnClickListener( this );
		main_list_head_goto_metro_icon = main_list_head.findViewById( R.id.main_list_head_goto_metro_icon );
		main_list_head_goto_metro_subscript = (ImageView) main_list_head.findViewById( R.id.main_list_head_goto_metro_subscript );
		main_list_head_goto_metro_subscript.bringToFront();
		// The badge is measured before layout so its width can be read; the icon gets top and
		// right padding of a quarter of that width, leaving room at the corner the badge overlaps.
		TCUtil.measureView( main_list_head_goto_metro_subscript );
		main_list_head_goto_metro_icon.setPadding( 0, main_list_head_goto_metro_subscript.getMeasuredWidth() / 4, main_list_head_goto_metro_subscript.getMeasuredWidth() / 4, 0 );

		main_list_head.findViewById( R.id.main_list_head_goto_broadcast_area ).setOnClickListener( this );
		main_list_head_goto_broadcast_icon = main_list_head.findViewById( R.id.main_list_head_goto_broadcast_icon );
		main_list_head_goto_broadcast_subscript = (TextView) main_list_head.findViewById( R.id.main_list_head_goto_broadcast_subscript );
		main_list_head_goto_broadcast_subscript.bringToFront();
		TCUtil.measureView( main_list_head_goto_broadcast_subscript );
		main_list_head_goto_broadcast_icon.setPadding( 0, main_list_head_goto_broadcast_subscript.getMeasuredWidth() / 4, main_list_head_goto_broadcast_subscript.getMeasuredWidth() / 4, 0 );

		View main_list_head_goto_container = main_list_head.findViewById( R.id.main_list_head_goto_container );
		// Heights scale with screen width. On a 1080-pixel-wide screen this row is (int)(1080 ×
		// 0.172) = 185 pixels, and the pager below is 1080 × 0.375 = 405 pixels.
		main_list_head_goto_container.getLayoutParams().height = (int) ( TCApplicationAbstractClass.screenWidth * 0.172 );

		main_list_head.findViewById( R.id.main_list_head_goto_hotel ).setOnClickListener( this );
		main_list_head.findViewById( R.id.main_list_head_goto_food ).setOnClickListener( this );

		// viewpager
		main_list_head_viewpager = (ViewPager) main_list_head.findViewById( R.id.main_list_head_viewpager );
		main_list_head_viewpager.getLayoutParams().height = (int) ( TCApplicationAbstractClass.screenWidth * 0.375 );
		slideAdapter = new MainSlideAdapter( getActivity(), mainSlideData );
		main_list_head_viewpager.setAdapter( slideAdapter );
		main_list_head_viewpager_indicator = (TCViewPagerIndicator) main_list_head.findViewById( R.id.main_list_head_viewpager_indicator );
		// The indicator counts real slides, because getCount reports Integer.MAX_VALUE to make the
		// pager endless.
		main_list_head_viewpager_indicator.setViewPager( main_list_head_viewpager, new TCViewPagerIndicator.TCViewPagerIndicatorListener() {

			@Override
			public int getViewPagerCount() {
				return slideAdapter.getRealCount();
			}
		} );
		// Any touch on the pager cancels the pending auto-advance. Only handleMessage reposts that
		// message, so auto-sliding stays off until parseMainPageData starts it again; returning
		// false still lets the pager handle the touch.
		main_list_head_viewpager.setOnTouchListener( new View.OnTouchListener() {

			@Override
			public boolean onTouch( View v, MotionEvent event ) {
				slideHandler.removeMessages( 0 );
				return false;
			}
		} );

		// Not selectable, and it takes list position 0.
		main_list.addHeaderView( main_list_head, null, false );
		View main_list_head_viewpager_container = main_list_head.findViewById( R.id.main_list_head_viewpager_container );
		// The list and the refresh layout are both pointed at the pager container, and each asks
		// its own handleTCScrollEvent whether to take an event.
		main_list.setTCSelfTouchEventView( main_list_head_viewpager_container );
		main_list.setTCSelfTouchEventController( new TCSelfTouchEventClass.TCSelfTouchEventController() {

			@Override
			public boolean isHandleTouchEvent( View view, MotionEvent event ) {
				return main_list.handleTCScrollEvent( event );
			}
		} );

		main_swipe_refresh_layout.setTCSelfTouchEventView( main_list_head_viewpager_container );
		main_swipe_refresh_layout.setTCSelfTouchEventController( new TCSelfTouchEventClass.TCSelfTouchEventController() {

			@Override
			public boolean isHandleTouchEvent( View view, MotionEvent event ) {
				return main_swipe_refresh_layout.handleTCScrollEvent( event );
			}
		} );
	}

	public static Intent getMainPageActionIntent( Context context, int promotionId, String action, boolean slideOrList ) {
		if( action.startsWith( "http" ) ) {
			return new Intent( context, CMWebAppActivity.class ).putExtra( CMWebAppActivity.KEY_MAINPAGE_DETAIL_ID, promotionId ).putExtra(CMWebAppActivity.KEY_IS_MAINPAGE_DETAIL_FROM_SLIDE_OR_LIST, slideOrList)
					.putExtra( TCWebViewActivity.INTENT_KEY_URL, action );
		}
		
		if (action.startsWith("app://poiDetail") ) {
			String[] poiIdAndCategory = action.split("app://poiDetail/")[1].split("/");
			String url = CMWebAppActivity.getDetailURL( poiIdAndCategory[1] );
			// When the category has no detail URL, control falls through to the later check, which
			// does not match this prefix, so null is returned.
			if (url != null) {
				return new Intent(context, CMWebAppActivity.class).putExtra(CMWebAppActivity.KEY_IS_POI_DETAIL, true).putExtra(TCWebViewActivity.INTENT_KEY_URL, url)
						.putExtra(CMWebAppActivity.KEY_POI_DETAIL_ID, poiIdAndCategory[0]);
			}
		}
		
		if( action.startsWith( "app://openUrl/" ) ) {
			Intent intent = new Intent( context, CMWebAppActivity.class );
			// The rest of the action after the prefix is the encoded target; for example
			// "abc%2Fdef" decodes to "abc/def".
			String encodeStr = action.split( "app://openUrl/" )[1];
			try {
				String url = URLDecoder.decode( encodeStr, "UTF-8" );
				intent.putExtra( CMWebAppActivity.KEY_MAINPAGE_DETAIL_ID, promotionId );
				intent.putExtra( CMWebAppActivity.KEY_IS_MAINPAGE_DETAIL_FROM_SLIDE_OR_LIST, slideOrList );
				intent.putExtra( TCWebViewActivity.INTENT_KEY_URL, url );
				return intent;
			} catch( UnsupportedEncodingException e ) {
				e.printStackTrace();
			}
		}

		return null;
	}

	/**
	 * Fetches the current action of one slide or promotion by id, picking the slide or promotion
	 * endpoint by slideOrList. Returns null when there is no reply, when the reply cannot be
	 * parsed, or when its status is not "OK".
	 */
	public static String getMainPageActionById(boolean slideOrList, int promotionId){
		String url = "https://service.metro-guide.example/businesssvcs/" + (slideOrList ? "adSlide/id/" : "promotion/id/") + promotionId;
		String result = TCNetUtil.httpGet2String(url, null, true);
		try {
			if( result != null ) {
				JSONObject jsonObject = new JSONObject( result );
				if( "OK".equals( jsonObject.getString( "status" ) ) ) {
					return jsonObject.getString( "action" );
				}
			}
		} catch( JSONException e ) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Endless pager adapter: updateData creates one TCImageView per slide, and that view is reused
	 * for every pager position with the same remainder modulo the slide count. Each view's tag is
	 * its slide index, which onClick reads.
	 */
	public static class MainSlideAdapter extends PagerAdapter implements OnClickListener {
		private Context					context;
		private ArrayList<MainPageData>	mainPageDatas;
		private ArrayList<TCImageView>	imageViews;

		public MainSlideAdapter( Context context, ArrayList<MainPageData> mainPageDatas ) {
			super();
			this.context = context;
			this.mainPageDatas = mainPageDatas;
			imageViews = new ArrayList<>();

			updateData();
		}

		/**
		 * Rebuilds one view per entry of the shared list, and must be called after that list
		 * changes, because getRealCount and the view lookups use imageViews rather than the list.
		 * The notify after clearing and the one after refilling, together with POSITION_NONE, make
		 * the pager drop its old pages.
		 */
		public void updateData() {
			imageViews.clear();
			notifyDataSetChanged();
			if( mainPageDatas != null ) {
				for( int i = 0; i < mainPageDatas.size(); i++ ) {
					TCImageView imageView = new TCImageView( context );
					imageView.setScaleType( ImageView.ScaleType.FIT_XY );
					imageView.setTag( i );
					imageViews.add( imageView );
					imageView.setOnClickListener( this );
				}
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			// An effectively endless count lets the user keep swiping; positions are mapped to
			// slides with position % getRealCount().
			return Integer.MAX_VALUE;
		}

		/**
		 * 这是唯一对外用来获取数据条数的方法
		 */
		public int getRealCount() {
			return imageViews.size();
		}

		@Override
		public int getItemPosition( Object object ) {
			// Pages made before updateData hold no slide (or an old one): the pager makes them again.
			return POSITION_NONE;
		}

		@Override
		public boolean isViewFromObject( View view, Object object ) {
			return view == object;
		}

		@Override
		public void destroyItem( ViewGroup container, int position, Object object ) {
			// With one or two slides, the three pages a pager keeps around share ImageViews, so
			// removing one could pull out the view still on screen; views are removed only when
			// there are three or more slides.
			if( getRealCount() > 2 ) {
				container.removeView( imageViews.get( position % imageViews.size() ) );
			}
		}

		@Override
		public Object instantiateItem( ViewGroup container, int position ) {
			// There is nothing to show before data arrives, so the pager gets null for this page.
			if( imageViews.size() == 0 ) {
				return null;
			}

			// With 3 slides, for example, positions 4 and 7 both map to slide 1 and to the same
			// view.
			TCImageView imageView = imageViews.get( position % imageViews.size() );
			// The view may already be in the container for another position that maps to the same
			// slide; addView then throws, the error is ignored, and the view already there is
			// reused.
			try {
				container.addView( imageView );
			} catch( Exception ex ) {

			}

			imageView.setImageURL( mainPageDatas.get( position % mainPageDatas.size() ).image );
			return imageView;
		}

		@Override
		public void onClick( View v ) {
			// The tag set in updateData is the slide index into the shared list.
			MainPageData mainPageData = mainPageDatas.get( (Integer) v.getTag() );
			if( context instanceof Activity ) {
				Integer position = (Integer) v.getTag();
				((CMApplication) ((Activity) context).getApplication()).getGoogleAnalyticsAgent().onEvent( "首页", "滑动广告区","位置:" + position + ";广告id:" + mainPageData.id );
			}

			// NEW_TASK is set because the adapter's context is not guaranteed to be an Activity. An
			// action this version cannot open gives no intent, and the tap opens nothing.
			Intent intent = getMainPageActionIntent( context, mainPageData.id, mainPageData.action, true );
			if( intent != null ) {
				context.startActivity( intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK ) );
			}
		}
	}

	/**
	 * One slide or promotion entry. position is a bit mask of where it shows (value 1 for the main
	 * lists, 4 for the sale lists), start and end bound its display time in epoch seconds, and
	 * priority orders it.
	 */
	public static class MainPageData implements Parcelable {
		public int		id;
		int				position;
		String			image;
		public String	action;
		int				start;
		int				end;
		int				priority;

		String			title;
		String[]		brief;
		int				textStyle;
		String			onSalePrice;

		/**
		 * Slides need only the shared fields. Promotions must also carry title, brief and
		 * textStyle, or a JSONException is thrown; onSalePrice defaults to an empty string.
		 */
		public MainPageData( JSONObject jsonObject, boolean slide ) throws JSONException {
			id = jsonObject.getInt( "id" );
			position = jsonObject.getInt( "position" );
			image = jsonObject.getString( "image" );
			action = jsonObject.getString( "action" );
			start = jsonObject.optInt( "start" );
			end = jsonObject.optInt( "end" );
			priority = jsonObject.optInt( "priority" );

			if( !slide ) {
				title = jsonObject.getString( "title" );
				JSONArray jsonArray = jsonObject.getJSONArray( "brief" );
				brief = new String[jsonArray.length()];
				for( int i = 0; i < jsonArray.length(); i++ ) {
					brief[i] = jsonArray.getString( i );
				}
				textStyle = jsonObject.getInt( "textStyle" );
				onSalePrice = jsonObject.optString( "onSalePrice" );
			}
		}

		/**
		 * Used by CREATOR, which fills the fields directly from a parcel.
		 */
		public MainPageData(){
			
		}
		
		/**
		 * A bound of 0 leaves that side open. For example, start 0 and end 0 is always available,
		 * and a start in the future hides the entry until that second; the current time is
		 * compared in whole seconds as an int.
		 */
		public boolean isTimeAvailable() {
			int currentTime = (int) ( System.currentTimeMillis() / 1000 );
			return (start == 0 || currentTime >= start) && (end == 0 || currentTime <= end);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel( Parcel dest, int flags ) {
			// The write order must match the read order in createFromParcel; slide entries write a
			// null title, brief and onSalePrice.
			dest.writeInt( id );
			dest.writeInt( position );
			dest.writeString( image);
			dest.writeString( action );
			dest.writeInt( start );
			dest.writeInt( end );
			dest.writeInt( priority );
			dest.writeString( title );
			dest.writeStringArray( brief );
			dest.writeInt( textStyle );
			dest.writeString( onSalePrice );
		}

		public static final Parcelable.Creator<MainPageData>	CREATOR	= new Parcelable.Creator<MainPageData>() {
			
																		public MainPageData[] newArray( int size ) {
																			return new MainPageData[size];
																		}

																		public MainPageData createFromParcel( Parcel source ) {
																			MainPageData mainPageData = new MainPageData();
																			mainPageData.id = source.readInt();
																			mainPageData.position = source.readInt();
																			mainPageData.image = source.readString();
																			mainPageData.action = source.readString();
																			mainPageData.start = source.readInt();
																			mainPageData.end = source.readInt();
																			mainPageData.priority = source.readInt();

																			mainPageData.title = source.readString();
																			mainPageData.brief = source.createStringArray();
																			mainPageData.textStyle = source.readInt();
																			mainPageData.onSalePrice = source.readString();
																			return mainPageData;
																		}
																	};
	}

	public static class MainListAdapter extends BaseAdapter {
		private Context					context;
		private ArrayList<MainPageData>	mainPageDatas;

		public MainListAdapter( Context context, ArrayList<MainPageData> mainPageDatas ) {
			super();
			this.context = context;
			this.mainPageDatas = mainPageDatas;
		}

		@Override
		public int getCount() {
			// A null list counts as empty.
			return mainPageDatas == null ? 0 : mainPageDatas.size();
		}

		@Override
		public Object getItem( int position ) {
			// Row clicks read mainListData directly in onCreateView, so item and id lookups are
			// not needed.
			return null;
		}

		@Override
		public long getItemId( int position ) {
			return 0;
		}

		/**
		 * Reuses convertView through the ViewHolder stored as its tag, and binds image, title,
		 * price and brief from the entry at this position.
		 */
		@Override
		public View getView( int position, View convertView, ViewGroup parent ) {
			ViewHolder viewHolder;
			if( convertView == null ) {
				convertView = LayoutInflater.from( context ).inflate( R.layout.layout_mainpage_list_item, null );
				viewHolder = new ViewHolder( convertView );
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			MainPageData mainPageData = mainPageDatas.get( position );
			viewHolder.mainpage_list_item_img.setImageURL( mainPageData.image );
			viewHolder.mainpage_list_item_title.setText( mainPageData.title );
			viewHolder.mainpage_list_item_price.setText( mainPageData.onSalePrice );
			// Hidden first, because a recycled row may still show the previous entry's brief.
			viewHolder.mainpage_list_item_brief.setVisibility( View.GONE );
			if( mainPageData.brief.length > 0 ) {
				// textStyle 1 lists every brief line as a bullet; for example ["Wifi",
				// "Breakfast"] becomes " · Wifi\n · Breakfast" once the trailing newline is cut.
				// Any other style shows only the first line, and only when it is not empty.
				if( mainPageData.textStyle == 1 ) {
					StringBuilder stringBuilder = new StringBuilder();
					for( int i = 0; i < mainPageData.brief.length; i++ ) {
						stringBuilder.append( " · " );
						stringBuilder.append( mainPageData.brief[i] + "\n" );
					}
					if( stringBuilder.length() > 0 ) {
						stringBuilder.deleteCharAt( stringBuilder.length() - 1 );
					}
					viewHolder.mainpage_list_item_brief.setText( stringBuilder );
					viewHolder.mainpage_list_item_brief.setVisibility( View.VISIBLE );
				} else {
					if( !TextUtils.isEmpty( mainPageData.brief[0] ) ) {
						viewHolder.mainpage_list_item_brief.setText( mainPageData.brief[0] );
						viewHolder.mainpage_list_item_brief.setVisibility( View.VISIBLE );
					}
				}
			}

			return convertView;
		}

		private class ViewHolder {
			TCImageView	mainpage_list_item_img;
			TextView	mainpage_list_item_title;
			TextView	mainpage_list_item_brief;
			TextView	mainpage_list_item_price;

			public ViewHolder( View convertView ) {
				mainpage_list_item_img = (TCImageView) convertView.findViewById( R.id.mainpage_list_item_img );
				// The image height is 0.281 of the screen width, for example 303 pixels on a
				// 1080-pixel-wide screen.
				mainpage_list_item_img.getLayoutParams().height = (int) ( TCApplicationAbstractClass.screenWidth * 0.281 );
				mainpage_list_item_price = (TextView) convertView.findViewById( R.id.mainpage_list_item_price );
				mainpage_list_item_title = (TextView) convertView.findViewById( R.id.mainpage_list_item_title );
				mainpage_list_item_brief = (TextView) convertView.findViewById( R.id.mainpage_list_item_brief );
				convertView.setTag( this );
			}
		}
	}

	/**
	 * Per-station summary of hotels or food. stationId comes from the key of the JSON object the
	 * entry was read from, and it orders the lists by the station's map position.
	 */
	public static class BusinessData {
		public int		stationId;
		public int		total;
		public int		poiId;
		public String	lable;
		public double	longitude;
		public double	latitude;

		public BusinessData( int stationId, int poiId, int total ) {
			super();
			this.stationId = stationId;
			this.poiId = poiId;
			this.total = total;
		}
	}

	public static class Hotel extends BusinessData {
		/**
		 * Filled from the hotel JSON's lowestPrice.
		 */
		public int	lowestPrice;

		public Hotel( int stationId, int poiId, int total, String hotel, int lowestPrice ) {
			super( stationId, poiId, total );
			this.lable = hotel;
			this.lowestPrice = lowestPrice;
		}
	}

	public static class Food extends BusinessData {
		/**
		 * Read as a double from the food JSON's price and narrowed to float.
		 */
		public float	price;

		public Food( int stationId, int poiId, int total, String title, float price ) {
			super( stationId, poiId, total );
			this.lable = title;
			this.price = price;
		}
	}

	/**
	 * Auto-advance loop: each message moves the pager one page forward with animation and posts
	 * the next message SLIDE_TIME later. Only message what 0 is used; parseMainPageData restarts
	 * the loop, and touches and onDestroyView remove it.
	 */
	private Handler	slideHandler	= new Handler() {
										@Override
										public void handleMessage( Message msg ) {
											// getCount is Integer.MAX_VALUE, so this moves to the
											// next page, and the modulo only wraps at that bound.
											if( slideAdapter.getCount() != 0 ) {
												main_list_head_viewpager.setCurrentItem( ( main_list_head_viewpager.getCurrentItem() + 1 ) % slideAdapter.getCount(),
														true );
											}
											sendEmptyMessageDelayed( 0, SLIDE_TIME );
										}
									};

	/**
	 * Shows the cached data at once and takes its modified stamp, then fetches in the background
	 * with that stamp. The refresh spinner runs from onPreExecute until onPostExecute.
	 */
	private void getMainPageData() {
		int modified = parseMainPageData();
		new AsyncTask<Integer, Void, Void>() {

			boolean status;

			@Override
			protected void onPreExecute() {
				main_swipe_refresh_layout.setRefreshing( true );
				status = false;
			}

			@Override
			protected Void doInBackground( Integer... params ) {
				String result = TCNetUtil.httpGet2String( String.format( MAINPAGE_URL, metro.metroAppId, params[0] ), null, true );
				try {
					if( result != null ) {
						JSONObject jsonObject = new JSONObject( result );
						if( "OK".equals( jsonObject.getString( "status" ) ) ) {
							int newModified = jsonObject.getInt( "modified" );
							// The same nonzero stamp as the cache means nothing has changed:
							// status stays false and the file is left alone. A stamp of 0 from the
							// server always leads to a rewrite.
							if( newModified != 0 && newModified == params[0] ) {
								return null;
							}

						
							// The saved file keeps the reply's status and modified stamp but
							// merges the data: an empty slide or promotion array from the server
							// is replaced by the cached one. For example, a reply with no slides
							// and three promotions leaves the old slides and the three new
							// promotions.
							JSONObject mainpageJsonObject = new JSONObject();
							mainpageJsonObject.put("modified", newModified);
							mainpageJsonObject.put("status", "OK");
							
							JSONObject existingMainPageJson = null;
							// A missing or unreadable cache only turns off the merge; the new data
							// is still saved.
							try{
								JSONObject fileJSONObject = new JSONObject(TCUtil.file2String(mainPageDataFile));
								existingMainPageJson = fileJSONObject.getJSONObject("data");
								
							}catch(Exception e){
								Log.e(getClass().getName(), "Exception in parsing mainPageDataFile", e);
							}
							JSONObject dataJsonObject = new JSONObject();
							JSONObject newDataJObj = jsonObject.getJSONObject("data");
							JSONArray slideJsonArray = newDataJObj.getJSONArray("slide");
							if (slideJsonArray.length() == 0 && existingMainPageJson != null && existingMainPageJson.has("slide")) {
								slideJsonArray = existingMainPageJson.getJSONArray("slide");
							}
							dataJsonObject.put("slide", slideJsonArray);
							
							JSONArray promotionJsonArray = newDataJObj.getJSONArray("promotions");
							if (promotionJsonArray.length() == 0 && existingMainPageJson != null && existingMainPageJson.has("promotions")) {
								promotionJsonArray = existingMainPageJson.getJSONArray("promotions");
							}
							dataJsonObject.put("promotions", promotionJsonArray);
							
							mainpageJsonObject.put("data", dataJsonObject);
										
							
							// Written on the background thread; it is parsed again afterwards on
							// the UI thread in onPostExecute.
							InputStream inputStream = new ByteArrayInputStream(mainpageJsonObject.toString().getBytes());
							TCUtil.inputStream2File( inputStream, mainPageDataFile);
							
							status = true;
						}
					}
				} catch( JSONException e ) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute( Void result ) {
				main_swipe_refresh_layout.setRefreshing( false );
				if( status ) {
					// parseMainPageData returns the modified stamp, not a count, so the no-data
					// toast shows when the saved stamp is 0.
					int listCount = parseMainPageData();
					if( listCount == 0 ){
						Toast.makeText( cmApplication, "抱歉，这个城市暂时没有数据", Toast.LENGTH_SHORT ).show();
					} else {
						Toast.makeText( cmApplication, "首页已更新", Toast.LENGTH_SHORT ).show();
					}
				}
			}
		}.execute( modified );
	}

	/**
	 * Reads the cache file into the four lists and returns its modified stamp, or 0 when the asset
	 * copy or the JSON fails. It runs on the UI thread because it updates the adapters, the
	 * indicator and the slide timer.
	 */
	private int parseMainPageData() {
		// On first run the file is seeded from a bundled asset of the same name.
		if( !TCUtil.isFileExist(mainPageDataFile) ) {
			try {
				InputStream inputStream = getActivity().getAssets().open( "mainPageDataFile" );
				TCUtil.inputStream2File( inputStream, mainPageDataFile );
			} catch( IOException e ) {
				e.printStackTrace();
				return 0;
			}
		}

		int modified = 0;
		String result = TCUtil.file2String(mainPageDataFile);
		try {
			JSONObject jsonObject = new JSONObject( result );
			if( "OK".equals( jsonObject.getString( "status" ) ) ) {
				modified = jsonObject.getInt( "modified" );
				jsonObject = jsonObject.getJSONObject( "data" );
				JSONArray slideJsonArray = jsonObject.getJSONArray( "slide" );
				mainSlideData.clear();
				saleSlideData.clear();
				for( int i = 0; i < slideJsonArray.length(); i++ ) {
					JSONObject slideJsonObject = slideJsonArray.getJSONObject( i );
					MainPageData mainPageData = new MainPageData( slideJsonObject, true );
					if( mainPageData.isTimeAvailable() ) {
						// Bit value 1 sends an entry to the main lists and bit value 4 to the sale
						// lists; for example, position 5 lands in both and position 2 in neither.
						if( ( mainPageData.position & 1 ) > 0 ) {
							mainSlideData.add( mainPageData );
						}
						if( ( mainPageData.position & 4 ) > 0 ) {
							saleSlideData.add( mainPageData );
						}
					}
				}
				// Collections.sort is stable, so sorting by start and then by priority leaves each
				// list ordered by priority from high to low, with ties going to the newest start.
				// For example, (priority, start) pairs (2,100), (5,50), (5,200) end as (5,200),
				// (5,50), (2,100).
				Collections.sort( mainSlideData, new Comparator<MainPageData>() {

					@Override
					public int compare( MainPageData lhs, MainPageData rhs ) {
						return lhs.start > rhs.start ? -1 : lhs.start < rhs.start ? 1 : 0;
					}
				} );
				Collections.sort( mainSlideData, new Comparator<MainPageData>() {

					@Override
					public int compare( MainPageData lhs, MainPageData rhs ) {
						return lhs.priority > rhs.priority ? -1 : lhs.priority < rhs.priority ? 1 : 0;
					}
				} );
				Collections.sort( saleSlideData, new Comparator<MainPageData>() {

					@Override
					public int compare( MainPageData lhs, MainPageData rhs ) {
						return lhs.start > rhs.start ? -1 : lhs.start < rhs.start ? 1 : 0;
					}
				} );
				// 再次排序：0相同策略
				Collections.sort( saleSlideData, new Comparator<MainPageData>() {

					@Override
					public int compare( MainPageData lhs, MainPageData rhs ) {
						return lhs.priority > rhs.priority ? -1 : lhs.priority < rhs.priority ? 1 : 0;
					}
				} );

				JSONArray listJsonArray = jsonObject.getJSONArray( "promotions" );
				mainListData.clear();
				saleListData.clear();
				for( int i = 0; i < listJsonArray.length(); i++ ) {
					JSONObject listJsonObject = listJsonArray.getJSONObject( i );
					MainPageData mainPageData = new MainPageData( listJsonObject, false );
					if( mainPageData.isTimeAvailable() ) {
						if( ( mainPageData.position & 1 ) > 0 ) {
							mainListData.add( mainPageData );
						}
						if( ( mainPageData.position & 4 ) > 0 ) {
							saleListData.add( mainPageData );
						}
					}
				}

				// The promotion lists get the same two-pass ordering as the slides: priority from
				// high to low, then newest start.
				Collections.sort( mainListData, new Comparator<MainPageData>() {

					@Override
					public int compare( MainPageData lhs, MainPageData rhs ) {
						return lhs.start > rhs.start ? -1 : lhs.start < rhs.start ? 1 : 0;
					}
				} );
				Collections.sort( mainListData, new Comparator<MainPageData>() {

					@Override
					public int compare( MainPageData lhs, MainPageData rhs ) {
						return lhs.priority > rhs.priority ? -1 : lhs.priority < rhs.priority ? 1 : 0;
					}
				} );
				Collections.sort( saleListData, new Comparator<MainPageData>() {

					@Override
					public int compare( MainPageData lhs, MainPageData rhs ) {
						return lhs.start > rhs.start ? -1 : lhs.start < rhs.start ? 1 : 0;
					}
				} );
				// 再次排序：0相同策略
				Collections.sort( saleListData, new Comparator<MainPageData>() {

					@Override
					public int compare( MainPageData lhs, MainPageData rhs ) {
						return lhs.priority > rhs.priority ? -1 : lhs.priority < rhs.priority ? 1 : 0;
					}
				} );

				// New data must reach both views: the pager views are rebuilt, the list is
				// notified, the indicator is redrawn for the new real count, and the slide timer
				// restarts with a full delay.
				slideAdapter.updateData();
				listAdapter.notifyDataSetChanged();
				
				main_list_head_viewpager_indicator.requestLayout();
				main_list_head_viewpager_indicator.invalidate();

				// 重排广告
				slideHandler.removeMessages( 0 );
				slideHandler.sendEmptyMessageDelayed( 0, SLIDE_TIME );
			}
		} catch( JSONException e ) {
			e.printStackTrace();
			// A stamp of 0 makes the next fetch ask the server without a cached stamp.
			modified = 0;
		}
		return modified;
	}

	/**
	 * Follows the same cache-then-fetch flow as getMainPageData, using the build stamp, but with
	 * no spinner and no merging: a changed reply replaces the business file whole.
	 */
	private void getBusinessDatas() {
		int build = parseBusinessData();
		new AsyncTask<Integer, Void, Void>() {

			boolean	status	= false;

			@Override
			protected Void doInBackground( Integer... params ) {
				String result = TCNetUtil.httpGet2String( String.format( BLIST_URL, metro.metroAppId, params[0] ), null, true );
				if( result != null ) {
					try {
						JSONObject jsonObject = new JSONObject( result );
						if( "OK".equals( jsonObject.getString( "status" ) ) ) {
							int newBuild = jsonObject.getInt( "build" );
							// The same nonzero build as the cache means nothing has changed, and
							// the file is left alone.
							if( newBuild != 0 && newBuild == params[0] ) {
								return null;
							}

							InputStream inputStream = new ByteArrayInputStream( result.getBytes() );
							TCUtil.inputStream2File( inputStream, businessDataFile );
							status = true;

						}
					} catch( JSONException e ) {
						e.printStackTrace();
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute( Void result ) {

				if( status ) {
					// parseBusinessData returns the build stamp, not a count, so the no-data toast
					// shows when that stamp is 0.
					int listCount = parseBusinessData();
					if( listCount == 0 ) {
						Toast.makeText( cmApplication, "抱歉，这个城市暂时没有数据", Toast.LENGTH_SHORT ).show();
					} else {
						Toast.makeText( cmApplication, "地铁生活详情已更新", Toast.LENGTH_SHORT ).show();
					}
				}
			}

		}.execute( build );
	}

	/**
	 * Returns 0 when no file exists yet. Otherwise it clears the application's business data,
	 * refills index 0 with hotels and index 1 with food, and reads each JSON key as a station id.
	 */
	private int parseBusinessData() {
		int build = 0;

		if( TCUtil.isFileExist(businessDataFile) ) {
			String result = TCUtil.file2String(businessDataFile);

			try {
				JSONObject jsonObject = new JSONObject( result );
				JSONObject poisJsonObject = jsonObject.getJSONObject( "pois" );
				cmApplication.clearBusinessData();

				if( poisJsonObject.has( "hotels" ) ) {
					JSONObject hotelsJsonObject = poisJsonObject.getJSONObject( "hotels" );
					Iterator<String> iterator = hotelsJsonObject.keys();
					while( iterator.hasNext() ) {
						String key = iterator.next();
						JSONObject hotelJSONObject = hotelsJsonObject.getJSONObject( key );
						cmApplication.businessDatas[0].add( new Hotel( Integer.parseInt( key ), 0, hotelJSONObject.getInt( "total" ), hotelJSONObject.getString( "hotel" ), hotelJSONObject
								.getInt( "lowestPrice" ) ) );
					}

					// Stations sort by map position, dotY ascending and then dotX ascending, so
					// the list runs top to bottom and left to right; for example, dots at (x 5, y
					// 10) and (x 2, y 10) order as x 2 first.
					Collections.sort( cmApplication.businessDatas[0], new Comparator<BusinessData>() {
						@Override
						public int compare( BusinessData lhs, BusinessData rhs ) {
							CMData.Metro.Station lhsStation = metro.stations.get( lhs.stationId );
							CMData.Metro.Station rhsStation = metro.stations.get( rhs.stationId );
							return lhsStation.dotY > rhsStation.dotY ? 1 : lhsStation.dotY < rhsStation.dotY ? -1 : lhsStation.dotX > rhsStation.dotX ? 1 : lhsStation.dotX < rhsStation.dotX ? -1
									: 0;
						}
					} );
				}

				if( poisJsonObject.has( "foods" ) ) {
					JSONObject foodsJsonObject = poisJsonObject.getJSONObject( "foods" );
					Iterator<String> iterator = foodsJsonObject.keys();
					while( iterator.hasNext() ) {
						String key = iterator.next();
						JSONObject foodJSONObject = foodsJsonObject.getJSONObject( key );
						cmApplication.businessDatas[1].add( new Food( Integer.parseInt( key ), 0, foodJSONObject.getInt( "total" ), foodJSONObject.getString( "title" ), (float) foodJSONObject
								.getDouble( "price" ) ) );
					}

					Collections.sort( cmApplication.businessDatas[1], new Comparator<BusinessData>() {
						@Override
						public int compare( BusinessData lhs, BusinessData rhs ) {
							CMData.Metro.Station lhsStation = metro.stations.get( lhs.stationId );
							CMData.Metro.Station rhsStation = metro.stations.get( rhs.stationId );
							return lhsStation.dotY > rhsStation.dotY ? 1 : lhsStation.dotY < rhsStation.dotY ? -1 : lhsStation.dotX > rhsStation.dotX ? 1 : lhsStation.dotX < rhsStation.dotX ? -1
									: 0;
						}
					} );
				}

				// build is read last, so a JSON error earlier leaves it at 0 and the next fetch
				// sends 0.
				build = jsonObject.getInt( "build" );
			} catch( JSONException e ) {
				e.printStackTrace();
			}
		}

		return build;
	}

	/**
	 * Blink used on the metro badge: alpha goes from 1 to 0.4 over 900 ms and back, repeating
	 * until the animation is cleared.
	 */
	public static Animation getNoticeAnimation( Context context ) {
		AlphaAnimation result = new AlphaAnimation( 1, 0.4f );
		result.setDuration( (long) ( 0.9 * 1000 ) );
		result.setRepeatMode( AlphaAnimation.REVERSE );
		result.setRepeatCount( AlphaAnimation.INFINITE );
		return result;
	}

	/**
	 * Reads the unread count kept by the notice singleton; called from the notice callback and on
	 * every resume.
	 */
	private void updateLiveCount() {
		if( cmOperationsNotice.unReadCount > 0 ) {
			main_list_head_goto_broadcast_subscript.setText( String.valueOf( cmOperationsNotice.unReadCount ) );
			main_list_head_goto_broadcast_subscript.setVisibility( View.VISIBLE );
		} else {
			main_list_head_goto_broadcast_subscript.setVisibility( View.GONE );
		}
	}

	/**
	 * Needs cmService to be connected. Without an auto-notice route the badge is hidden and its
	 * animation cleared; otherwise it blinks, showing the warning image when the service's color
	 * equals cm_notice_red and the notice image otherwise. The animation is created once and
	 * reused.
	 */
	private void refreshCellNoticeBtn() {
		if( cmService.autoNoticeRoute == null ) {
			main_list_head_goto_metro_subscript.setAnimation( null );
			main_list_head_goto_metro_subscript.setVisibility( View.INVISIBLE );
		} else {
			if( noticeAnimation == null ) {
				noticeAnimation = getNoticeAnimation( cmApplication );
			}

			main_list_head_goto_metro_subscript.startAnimation( noticeAnimation );
			if(cmService.noticeBgColor == getResources().getColor( R.color.cm_notice_red )){
				main_list_head_goto_metro_subscript.setImageResource(R.drawable.main_list_head_subscript_warnning);
			} else {
				main_list_head_goto_metro_subscript.setImageResource(R.drawable.main_list_head_subscript_notice);
			}
			
			// 刷新
			main_list_head_goto_metro_subscript.setVisibility( View.VISIBLE );
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		updateLiveCount();
		if( cmService != null ) {
			refreshCellNoticeBtn();
		}
	}

	@Override
	public void onDestroyView() {
		// The slide loop is stopped and the service binding released before the views go away.
		slideHandler.removeMessages( 0 );
		getHostActivty().unbindService( tcServiceConnection );
		super.onDestroyView();
	}

	@Override
	public int getLeftBtnWidth() {
		// Measured on demand, since the button may not have been laid out yet.
		TCUtil.measureView( tc_action_bar_left_btn );
		return tc_action_bar_left_btn.getMeasuredWidth();
	}

	@Override
	public int getRightBtnWidth() {
		TCUtil.measureView( tc_action_bar_right_btn );
		return tc_action_bar_right_btn.getMeasuredWidth();
	}

	@Override
	public void onClick( View v ) {
		GoogleAnalyticsAgent gaAgent = ((CMApplication)getActivity().getApplication()).getGoogleAnalyticsAgent();
		switch( v.getId() ) {
		// Both the close button and the banner store the shown broadcast's id and hide the banner;
		// only a tap on the banner itself also opens that broadcast's detail.
		case R.id.main_list_head_notification_clear:
		case R.id.main_list_head_notification:
			//广播id滞留
			CMOperationsNotice.OperationsNoticeData broadcastData = (CMOperationsNotice.OperationsNoticeData) main_list_head_notification.getTag();
			SharedPreferences sp = getActivity().getSharedPreferences( CMData.CM_SHARE_PREFERENCE, Activity.MODE_PRIVATE );
			SharedPreferences.Editor editor = sp.edit();
			editor.putInt( KEY_MAINPAGE_BROEADCAST_ID, broadcastData.id );
			editor.commit();
			
			if( v.getId() == R.id.main_list_head_notification ) {
				startActivity( new Intent( getActivity(), CMOperationsNoticeItemActivity.class ).putExtra( CMOperationsNoticeItemActivity.KEY_CM_BROADCAST_ID, broadcastData.id ).putExtra( CMOperationsNoticeItemActivity.KEY_CM_BROADCAST_THUMB_URL,
						broadcastData.thumbUrl ) );
				gaAgent.onEvent( "广播+推送", "广播浮动点击（广播气泡）" );
			}
			main_list_head_notification.setVisibility( View.GONE );
			break;
		case R.id.main_list_head_goto_metro_area:
			gaAgent.onEvent( "首页", "查地铁" );
			startActivity( new Intent( getActivity(), CMMainMapActivity.class ) );
			break;
		case R.id.main_list_head_goto_broadcast_area:
			gaAgent.onEvent( "首页", "站内广播" );
			startActivity( new Intent( getActivity(), CMOperationsNoticeActivity.class ) );
			break;
		case R.id.main_list_head_goto_hotel:
			gaAgent.onEvent( "首页", "开房" );
			// Index 0 holds hotels and index 1 food, as filled by parseBusinessData; the map opens
			// in business mode on that index, or a toast reports that there is no data.
			if( !cmApplication.businessDatas[0].isEmpty() ) {
				startActivity( new Intent( getActivity(), CMMainMapActivity.class ).putExtra( CMMainMapActivity.KEY_IS_METRO_OR_BUSINESS_MODE, false).putExtra( CMMainMapActivity.KEY_BUSINESS_ARRAY_INDEX, 0 ));
			} else {
				Toast.makeText( cmApplication, "暂无数据", Toast.LENGTH_SHORT ).show();
			}
			break;
		case R.id.main_list_head_goto_food:
			gaAgent.onEvent( "首页", "饭局" );
			if( !cmApplication.businessDatas[1].isEmpty() ) {
				startActivity( new Intent( getActivity(), CMMainMapActivity.class ).putExtra( CMMainMapActivity.KEY_IS_METRO_OR_BUSINESS_MODE, false).putExtra( CMMainMapActivity.KEY_BUSINESS_ARRAY_INDEX, 1 ));
			} else {
				Toast.makeText( cmApplication, "暂无数据", Toast.LENGTH_SHORT ).show();
			}
			break;
		default:
			break;
		}
	}
}
