/*
 * Runs a search screen whose list shows either saved search history or live station matches. When
 * the box is empty, the list shows history rows for the current metro and category, loaded from a
 * local SQLite table by a background task. When text is typed, every station whose name, pinyin or
 * initials contain it is listed instead. In station mode a chosen station id is returned to the
 * caller. In POI mode a station id or keyword is either returned as a result or passed on to
 * CMWebAppActivity. Each choice is written back to history, and every adapter refresh also updates
 * the empty-state tip and the clear-history button.
 */
package com.tc.cm.activity;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.tc.TCActivityAbstractClass;
import com.tc.TCUtil;
import com.tc.cm.CMActivity;
import com.tc.cm.CMData;
import com.tc.cm.CMData.Metro;
import com.tc.cm.CMData.Metro.Node;
import com.tc.cm.CMData.Metro.Station;
import com.tc.cm.fragment.CMMainFragment.BusinessData;
import com.tc.cm.fragment.CMMainFragment.Food;
import com.tc.cm.fragment.CMMainFragment.Hotel;
import com.tc.cm.hk.R;
import com.tc.view.TCImageView;

import java.util.ArrayList;
import java.util.Map;

public class CMMultiSearchActivity extends CMActivity{
	
	/**
	 * Boolean intent extra read in onCreate, default false; true selects station mode, which also
	 * chooses the station history table and the station row layout.
	 */
	public static final String KET_IS_STATION_OR_POI = "KET_IS_STATION_OR_POI";
	//全局搜索结果Key，是station_id
	public static final String KET_STATION_RESULT = "KET_STATION_RESULT";
	/**
	 * Boolean intent extra checked only in POI mode: true returns the choice with setResult, false
	 * opens the CMWebAppActivity list instead.
	 */
	public static final String KET_IS_CALL_FOR_RESULT = "KET_IS_CALL_FOR_RESULT";
	
	private TextView multi_search_no_history;
	private View multi_search_clear_history;
	private ListView multi_search_listview;
	
	private EditText title_multisearch_et;
	private View title_multisearch_clear;
	
	/**
	 * Read once in onCreate and never changed; insertIntoHis, clearHis, the loader and getView all
	 * branch on it, so station and POI history stay in separate tables.
	 */
	private boolean isStaionOrPoi;// 为true表示点击的搜索框是用来搜索地铁站的，反之用来搜索pio
	
	private static final String TABLE_STATION = "multisearchStation";
	private static final String TABLE_POI = "multisearchPoi";
	
	private Metro metro;
	/**
	 * Empty string when the extra is absent, so SQL formatting and equality checks never see null;
	 * with an empty value no hint is set and the POI label stays blank.
	 */
	private String category;//分类 hotel/food
	
	private FilterAdapter filterAdapter;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isStaionOrPoi = getIntent().getBooleanExtra(KET_IS_STATION_OR_POI, false);
		category = getIntent().getStringExtra(CMWebAppActivity.KEY_POI_CATEGORY);
		if(category==null)
			category = "";
		metro = CMData.getInstance().getMetro();
		setContentView(R.layout.activity_multi_search);

		tcActivityAbstractClass.setRightAction(com.tc.R.drawable.tc_action_bar_cross, TCActivityAbstractClass.TC_NO_RES_ID, new OnClickListener() {
			public void onClick(View v) {
				CMMultiSearchActivity.this.onBackPressed();
			}
		});
		
		multi_search_listview = (ListView) findViewById(R.id.multi_search_listview);

		// Shown before the adapter is built, because the adapter constructor starts the history
		// load; onPostExecute dismisses it.
		getCMProgressDialog().show();

		filterAdapter = new FilterAdapter();

		// 自定义中间titleView
		View titleView = getLayoutInflater().inflate(R.layout.layout_title_multisearch, null);
		titleView.findViewById(R.id.title_multisearch_area).setBackgroundResource(R.drawable.cm_search_title_white_bg);
		titleView.findViewById(R.id.title_multisearch_tv).setVisibility(View.GONE);
		
		multi_search_no_history = (TextView) findViewById(R.id.multi_search_no_history);
		multi_search_clear_history = findViewById(R.id.multi_search_clear_history);
		multi_search_clear_history.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(CMMultiSearchActivity.this)
				.setMessage("确认清空搜索记录？").setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						clearHis();
					}
				})
				.show();
			}
		});
		
		title_multisearch_et = (EditText) titleView.findViewById(R.id.title_multisearch_et);
		title_multisearch_clear = titleView.findViewById(R.id.title_multisearch_clear);
		title_multisearch_clear.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				title_multisearch_et.setText("");
			}
		});

		((ImageView)titleView.findViewById(R.id.title_multisearch_search)).setImageResource(R.drawable.cm_search_title_search_grey);

		title_multisearch_et.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			public void afterTextChanged(Editable s) {
				title_multisearch_clear.setVisibility(TextUtils.isEmpty(s) ? View.GONE : View.VISIBLE);
				// Each edit rebuilds the visible list from the trimmed text, so "  Central "
				// filters as "Central".
				filterAdapter.setFilter(s.toString().trim());
			}
		});

		if (isStaionOrPoi) {//地铁站搜索栏
			title_multisearch_et.setHint("搜索车站");
		} else {//POI搜索栏
			if("hotel".equals(category))
				title_multisearch_et.setHint("输入地铁站搜索附近酒店");
			else if("food".equals(category))
				title_multisearch_et.setHint("输入地铁站搜索附近餐厅");
			// Only POI mode accepts a starting keyword; setText here fires the TextWatcher, which
			// filters before history has loaded, and onPostExecute filters again once it arrives.
			String keyword = getIntent().getStringExtra(CMWebAppActivity.KEY_KEYWORD);
			if(!TextUtils.isEmpty(keyword))//设置关键字
			{
				title_multisearch_et.setText(keyword);
				title_multisearch_et.setSelection(keyword.length());
			}
		}

		//搜索键
		title_multisearch_et.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					if(isStaionOrPoi)
					{
						//该逻辑 只有搜索框一个时有效
						if(!TextUtils.isEmpty(title_multisearch_et.getEditableText())  && filterAdapter.getCount() == 1)
						{
							Intent intent = new Intent();
							intent.putExtra(KET_STATION_RESULT, filterAdapter.usingData.get(0).station.stationId);
							setResult(RESULT_OK, intent);
							finish();
							// finish() only schedules the close, so the history insert after it
							// still runs.
							insertIntoHis(filterAdapter.usingData.get(0).station.stationId, "");
						}
					}
					else if((getIntent().getBooleanExtra(KET_IS_CALL_FOR_RESULT, false)))
					{
						Intent intent = new Intent();
						intent.putExtra(CMWebAppActivity.KEY_POI_CATEGORY, category);	
						// The keyword is trimmed; if it ends up empty, the result is still
						// returned, but insertIntoHis skips writing it.
						intent.putExtra(CMWebAppActivity.KEY_KEYWORD, title_multisearch_et.getEditableText().toString().trim());
						setResult(RESULT_OK, intent);
						finish();
						insertIntoHis(0, title_multisearch_et.getEditableText().toString().trim());
						tcActivityAbstractClass.hideSoftKeyBroad(title_multisearch_et);
					}else{
						startActivity(new Intent(cmApplication, CMWebAppActivity.class)
						.putExtra(CMWebAppActivity.KEY_IS_POI_LIST, true)
						.putExtra(CMWebAppActivity.KEY_POI_CATEGORY, category)
						.putExtra(CMWebAppActivity.KEY_KEYWORD, title_multisearch_et.getEditableText().toString().trim()));
						insertIntoHis(0, title_multisearch_et.getEditableText().toString().trim());
						tcActivityAbstractClass.hideSoftKeyBroad(title_multisearch_et);
					}
					return true;
				}
				return false;
			}
		});

		tcActivityAbstractClass.setMidAction(titleView);
		
		// Clears the left, top and bottom padding of the middle container and keeps only its
		// current right padding, so the search field spans the bar.
		tcActivityAbstractClass.tc_action_bar_middle_container.setPadding(0, 0, tcActivityAbstractClass.tc_action_bar_middle_container.getPaddingRight() , 0);

		multi_search_listview.setAdapter(filterAdapter);
		
		multi_search_listview.setOnItemClickListener(new OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows are read from usingData by position, because getItem always returns null.
				FilterElement fe = filterAdapter.usingData.get(position);
				if (isStaionOrPoi) {
					Intent intent = new Intent();
					intent.putExtra(KET_STATION_RESULT, fe.station.stationId);
					setResult(RESULT_OK, intent);
					finish();
					insertIntoHis(fe.station.stationId, "");
					cmApplication.getGoogleAnalyticsAgent().onEvent("地铁查询页面", "地铁搜索页面联想列表点击", fe.station.stationName);
				}
				else
				{
					if((getIntent().getBooleanExtra(KET_IS_CALL_FOR_RESULT, false)))//被startActivityForResult调用时
					{
						Intent intent = null; 
						// A row with a station returns its station id; a keyword-only history row
						// returns its keyword, and the caller receives exactly one of the two
						// extras.
						if(fe.station != null)//结束本页，做为结果返回
						{
							intent = new Intent();
							intent.putExtra(CMWebAppActivity.KEY_POI_CATEGORY, category);	
							intent.putExtra(CMWebAppActivity.KEY_STAIION_ID, fe.station.stationId);
							
							setResult(RESULT_OK, intent);
							finish();
							insertIntoHis(fe.station.stationId, "");
						}
						else
						{
							intent = new Intent();
							intent.putExtra(CMWebAppActivity.KEY_POI_CATEGORY, category);	
							intent.putExtra(CMWebAppActivity.KEY_KEYWORD, fe.keyword);
							
							setResult(RESULT_OK, intent);
							finish();
							insertIntoHis(0, fe.keyword);
						}
						
					}else{//跳转到webapp list
						if(fe.station != null)
						{
							startActivity(new Intent(cmApplication, CMWebAppActivity.class)
							.putExtra(CMWebAppActivity.KEY_IS_POI_LIST, true)
							.putExtra(CMWebAppActivity.KEY_POI_CATEGORY, category)
							.putExtra(CMWebAppActivity.KEY_STAIION_ID, fe.station.stationId));
							insertIntoHis(fe.station.stationId, "");
						}
						else
						{
							startActivity(new Intent(cmApplication, CMWebAppActivity.class)
							.putExtra(CMWebAppActivity.KEY_IS_POI_LIST, true)
							.putExtra(CMWebAppActivity.KEY_POI_CATEGORY, category)
							.putExtra(CMWebAppActivity.KEY_KEYWORD, fe.keyword));
							insertIntoHis(0, fe.keyword);
						}
					}

					// Any category other than "hotel", including an empty one, is logged under the
					// food page; the label is the row's title text.
					if ("hotel".equals(category)) {
						cmApplication.getGoogleAnalyticsAgent().onEvent("开房页", "开房页搜索框联想点击", ((TextView)view.findViewById(R.id.multisearch_stationpoi_area_title)).getText().toString());
					} else {
						cmApplication.getGoogleAnalyticsAgent().onEvent("饭局页", "饭局页搜索框联想点击", ((TextView)view.findViewById(R.id.multisearch_stationpoi_area_title)).getText().toString());
					}
				}
			}
		});
		
		multi_search_listview.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				tcActivityAbstractClass.hideSoftKeyBroad(title_multisearch_et);
				// Returning false lets the list still scroll and handle clicks after the keyboard
				// is hidden.
				return false;
			}
		});
	}
	
	private void insertIntoHis(int stationId,String keyword)
	{
		// Nothing to record: for example, insertIntoHis(0, "") returns here without opening the
		// database.
		if(stationId == 0 && TextUtils.isEmpty(keyword))
		{
			return ;//关键字和stationId均为空
		}
		
		SQLiteDatabase db = openOrCreateDatabase(CMData.CM_USER_DB_ROOT, MODE_PRIVATE, null);
		
		//判断表是否存在
		String tableName;
		if(isStaionOrPoi)
		{
			tableName = TABLE_STATION ;
		}
		else
		{
			tableName = TABLE_POI ;
		}
		// The table may not exist on first use, so it is created on demand before any query;
		// clearHis and the loader do the same.
		db.execSQL(getString(R.string.cm_db_multisearch_table_create_if_not_exists, tableName));
		
		Cursor cursor ;
		int effectiveId = 0;
		// Keyword rows are stored with stationId 0, so a zero id means "look up by keyword" and
		// the keyword is passed as a bound argument; otherwise the station id is formatted into
		// the query.
		if(stationId == 0)
		{
			cursor = db.rawQuery(getString(R.string.cm_db_multisearch_table_select_id_by_keyword,tableName, CMData.getInstance().getMetro().metroAppId, category), new String[]{keyword});
		}
		else
		{
			cursor = db.rawQuery(getString(R.string.cm_db_multisearch_table_select_id_by_station,tableName, CMData.getInstance().getMetro().metroAppId, category, stationId), null);
		}
		// Every existing row for the same station or keyword in this metro and category is deleted
		// before the insert. Choosing station 12 twice therefore leaves a single, freshly inserted
		// row.
		while (cursor.moveToNext()) {
			effectiveId = cursor.getInt(cursor.getColumnIndex("id"));
			db.execSQL(getString(R.string.tc_db_delete_item_by_id, tableName, effectiveId));
		}
		cursor.close();
		
		ContentValues values = new ContentValues();
		values.put("metroId", CMData.getInstance().getMetro().metroAppId);
		values.put("stationId", stationId);
		// Category and metro id are stored with each row, so one table serves every metro and both
		// POI categories; loading and clearing filter on both.
		values.put("category", category);//hotel/food
		values.put("keyword", keyword);
		db.insert(tableName, null, values);
		db.close();
	}
	
	private void clearHis()
	{
		SQLiteDatabase db = openOrCreateDatabase(CMData.CM_USER_DB_ROOT, MODE_PRIVATE, null);
		//清空表格
		String tableName;
		if(isStaionOrPoi)
		{
			tableName = TABLE_STATION ;
		}
		else
		{
			tableName = TABLE_POI ;
		}

		db.execSQL(getString(R.string.cm_db_multisearch_table_create_if_not_exists,tableName));
		// Deletes only this metro's rows for the current category, so other metros and categories
		// keep their history.
		db.execSQL(getString(R.string.cm_db_multisearch_table_delte,tableName,  CMData.getInstance().getMetro().metroAppId, category));
		db.close();
		
		
		// Both lists are emptied because baseData feeds the empty-filter view;
		// notifyDataSetChanged then runs refreshTip, which shows the no-history text when the box
		// is empty.
		filterAdapter.baseData.clear();
		filterAdapter.usingData.clear();
		filterAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Chooses among four states. An empty list with empty text shows the no-history message. An
	 * empty list with text shows "no such station" in station mode and nothing in POI mode. A
	 * filled list hides the message, and the clear button appears only while the text is empty,
	 * that is, while history is listed.
	 */
	private void refreshTip()
	{
		if(filterAdapter.usingData.isEmpty())
		{
			multi_search_listview.setVisibility(View.GONE);
			multi_search_clear_history.setVisibility(View.GONE);
			
			if (TextUtils.isEmpty(title_multisearch_et.getEditableText().toString().trim())) {
				multi_search_no_history.setText("暂无搜索记录");
				multi_search_no_history.setVisibility(View.VISIBLE);
			}
			else
			{
				if(isStaionOrPoi)
				{
					multi_search_no_history.setText("暂无此车站信息");
					multi_search_no_history.setVisibility(View.VISIBLE);
				}
				else
					multi_search_no_history.setVisibility(View.GONE);
			}
			
		}else{
			multi_search_listview.setVisibility(View.VISIBLE);
			multi_search_no_history.setVisibility(View.GONE);
			if (TextUtils.isEmpty(title_multisearch_et.getEditableText().toString().trim())) {
				multi_search_clear_history.setVisibility(View.VISIBLE);
            }else{
            	multi_search_clear_history.setVisibility(View.GONE);
            }
		}
	}
	

	
	private class FilterAdapter extends BaseAdapter{
		
		/**
		 * baseData holds the loaded history and is replaced only by clearing; usingData is what
		 * the list actually shows and is rebuilt by every setFilter call.
		 */
		private ArrayList<FilterElement> baseData = new ArrayList<FilterElement>();
		private ArrayList<FilterElement> usingData = new ArrayList<FilterElement>();
		
		/**
		 * 后台读取数据库中的搜索记录。
		 */
		public FilterAdapter()
		{
			
			new AsyncTask<Void, Void, Void>()
			{
				// read here and handed to the lists on the main thread, where the filter uses them
				private ArrayList<FilterElement> history = new ArrayList<FilterElement>();

				@Override
				protected Void doInBackground(Void... params) {
					SQLiteDatabase db = openOrCreateDatabase(CMData.CM_USER_DB_ROOT, MODE_PRIVATE, null);
					String tableName;
					if(isStaionOrPoi)
					{
						tableName = TABLE_STATION ;
					}
					else
					{
						tableName = TABLE_POI ;
					}
					db.execSQL(getString(R.string.cm_db_multisearch_table_create_if_not_exists,tableName));
					
					// Loads only rows for the current metro and category; each row becomes a
					// FilterElement that resolves its station from metro.stations.
					Cursor cursor = db.rawQuery(getString(R.string.cm_db_multisearch_table_select_all,tableName, CMData.getInstance().getMetro().metroAppId, category), null);
					
					while (cursor.moveToNext()) {
						history.add(new FilterElement(cursor));
					}
					cursor.close();
					db.close();
					
					return null;
				}
				@Override
				protected void onPostExecute(Void result) {
					getCMProgressDialog().dismiss();
					baseData.addAll(history);
					// Reapplies the current text, since the user may have typed while loading;
					// with empty text this copies the history into usingData.
					setFilter(title_multisearch_et.getEditableText().toString().trim());
				}
				
			}.execute();
		}

		
		/**
		 * 只是对地铁站名的搜索
		 */
		public void setFilter(String filter) {
			// With empty text the list shows history; otherwise it shows station matches only, so
			// history keywords are never searched.
			usingData.clear();
			
			if(TextUtils.isEmpty(filter))
			{
				usingData.addAll(baseData);
			}
			else
			{
				// The filter is lowercased before matching, so typing "ZH" tests "zh". Each match
				// keeps the original, untrimmed-case filter as its keyword.
				String lowerFilter = filter.toLowerCase();
				// Results follow the map's iteration order; a station matching on several fields
				// is still added only once, because the conditions are ORed.
				for (Map.Entry<Integer, Station> entry : metro.stations.entrySet()) {
					Station station = entry.getValue();
					if (station.stationName.contains(lowerFilter) 
						 || station.PinYin.contains(lowerFilter) 
						 || station.PinYinInitial.contains(lowerFilter))
						usingData.add(new FilterElement(station,filter));
				}
			}
			
			notifyDataSetChanged();
		}
		
		@Override
		public void notifyDataSetChanged()
		{
			super.notifyDataSetChanged();
			// Every data change, whether from filtering, loading or clearing, also refreshes the
			// tip and button visibility.
			refreshTip();
		}

		@Override
		public int getCount() {
			return usingData.size();
		}

		/**
		 * Returns null and 0; the click listener reads usingData directly instead.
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
			ViewHolder holder;
			if (null == convertView) {
				convertView = getLayoutInflater().inflate(R.layout.layout_multisearch_item, null);
				holder = new ViewHolder(convertView);
			}else{
				// The holder was attached as the view's tag in its constructor, so recycled rows
				// reuse their looked-up children.
				holder = (ViewHolder) convertView.getTag(); 
			}

			if(isStaionOrPoi)//地铁站搜索
			{
				holder.multisearch_keyword.setVisibility(View.GONE);
				holder.multisearch_stationpoi_area.setVisibility(View.GONE);
				holder.multisearch_station_area.setVisibility(View.VISIBLE);
				// In station mode every element has a station: search results are built from
				// stations, and history rows come from station ids.
				Station station = usingData.get(position).station;
				holder.multisearch_station_area_name.setText(station.stationName);
				// Recycled rows still carry the previous station's line icons, so they are removed
				// before new ones are added.
				holder.multisearch_station_area_icons.removeAllViews();
				for (Node node:station.getAllNodes()) {
					//添加  线路ICON
					TCImageView iv = new TCImageView(CMMultiSearchActivity.this);
					iv.setImageBitmap(metro.getLineIcon(node.lineId));
					iv.setPadding(0, 0, tcActivityAbstractClass.dp2px(5), 0);
					holder.multisearch_station_area_icons.addView(iv);
					//圆角
					TCUtil.measureView(iv);
					// Measured first so the height is known; a 20 px tall icon gets a radius of
					// 10, which makes its ends fully round.
					iv.setCornerRadius(iv.getMeasuredHeight()/2);
				}
			}
			else{//POI搜索
				holder.multisearch_station_area.setVisibility(View.GONE);
				FilterElement element = usingData.get(position);
				// A null station marks a keyword entry and shows only the text; a station entry
				// shows the POI summary row.
				if(element.station == null)//本身就搜索关键字
				{
					holder.multisearch_stationpoi_area.setVisibility(View.GONE);
					holder.multisearch_keyword.setVisibility(View.VISIBLE);
					holder.multisearch_keyword.setText(element.keyword);
				}
				else
				{
					holder.multisearch_keyword.setVisibility(View.GONE);
					holder.multisearch_stationpoi_area.setVisibility(View.VISIBLE);
					// The icon is looked up by name built from the category, for example
					// "favourite_hotel" for hotels.
					holder.multisearch_stationpoi_area_icon.setImageResource(getResources().getIdentifier("favourite_"+category, "drawable", getPackageName()));
					
					String POI = "";
					int total = 0;
					int price = 0;
						
					if("hotel".equals(category))
					{
						POI = "酒店";
						// Takes the first hotel at the same station id; if none matches, total and
						// price stay 0 and the row reads "0家  0元起".
						for (BusinessData businessData: cmApplication.businessDatas[0]) {
							Hotel hotel = (Hotel) businessData;
							if(element.station.stationId == hotel.stationId)
							{
								total = hotel.total;
								price = hotel.lowestPrice;
								break;
							}
						}
					}else if("food".equals(category))
					{
						POI = "美食";
						for (BusinessData businessData: cmApplication.businessDatas[1]) {
							Food food = (Food) businessData;
							if(element.station.stationId == food.stationId)
							{
								total = food.total;
								// The cast drops any fraction, so a price of 35.8 is shown as 35.
								price = (int) food.price;
								break;
							}
						}
					}
					
					holder.multisearch_stationpoi_area_title.setText(element.station.stationName +"附近的"+POI);
					// For example, a total of 35 and a price of 200 format as "35家  200元起".
					holder.multisearch_stationpoi_area_info.setText(String.format("%1$d家  %2$d元起", total,price));
				}
			}
			
			return convertView;
		}
		
		private class ViewHolder{
			TextView multisearch_keyword;

			View multisearch_station_area;
			View multisearch_stationpoi_area;
			TextView multisearch_station_area_name;
			LinearLayout multisearch_station_area_icons;
			ImageView multisearch_stationpoi_area_icon;
			TextView multisearch_stationpoi_area_title;
			TextView multisearch_stationpoi_area_info;
			
			public ViewHolder(View convertView) {
				multisearch_keyword = (TextView) convertView.findViewById(R.id.multisearch_keyword);

				multisearch_station_area = convertView.findViewById(R.id.multisearch_station_area);
				multisearch_stationpoi_area = convertView.findViewById(R.id.multisearch_stationpoi_area);
				multisearch_station_area_name = (TextView) convertView.findViewById(R.id.multisearch_station_area_name);
				multisearch_station_area_icons = (LinearLayout) convertView.findViewById(R.id.multisearch_station_area_icons);
				multisearch_stationpoi_area_icon = (ImageView) convertView.findViewById(R.id.multisearch_stationpoi_area_icon);
				multisearch_stationpoi_area_title = (TextView) convertView.findViewById(R.id.multisearch_stationpoi_area_title);
				multisearch_stationpoi_area_info = (TextView) convertView.findViewById(R.id.multisearch_stationpoi_area_info);
				
				// Stored on the row so getView can fetch it back when the view is recycled.
				convertView.setTag(this);
			}
			
		}
	}

	/**
	 * One list row: a station, a keyword or both. History rows resolve the station from their
	 * stored id, and search rows carry the station together with the typed filter.
	 */
	private class FilterElement{
		Station station;
		String keyword;
		
		public FilterElement(Cursor cursor) {
			int stationId = cursor.getInt(cursor.getColumnIndex("stationId"));
			// Keyword rows are saved with stationId 0; the lookup by that id decides whether the
			// row is treated as a station or a keyword.
			station = metro.stations.get(stationId);
			keyword = cursor.getString(cursor.getColumnIndex("keyword"));
		}

		public FilterElement(Station station, String keyword) {
			this.station = station;
			this.keyword = keyword;
		}
		
	}
}
