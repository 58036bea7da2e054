/*
 * Shows the metro map as a zoomable tiled view and layers overlays on it: start and end pins,
 * route markers, a station bubble, a location marker and business or deal bubbles. A tap finds the
 * station under the finger. In metro mode it opens the bubble; in business mode it opens the POI
 * list. The bubble's buttons set the application's start or end station, and checkStartAndEnd then
 * redraws the pins. When both ends are set and route search is on, a background shortest-path
 * search over metro nodes and edges runs, and its Route splits the path into per-line segments,
 * transfers, ride times and last-train times. Bitmaps are shared through the TCBitmap cache under
 * string keys such as "res:<id>" and "line:<id>".
 */
package com.tc.cm.fragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tc.TCBitmap;
import com.tc.TCFragment;
import com.tc.TCService.TCServiceBinder;
import com.tc.TCServiceConnection;
import com.tc.TCTrackAgent;
import com.tc.TCUtil;
import com.tc.cm.CMApplication;
import com.tc.cm.CMData;
import com.tc.cm.CMData.Metro;
import com.tc.cm.CMData.Metro.Edge;
import com.tc.cm.CMData.Metro.EdgeKey;
import com.tc.cm.CMData.Metro.LineStationDest;
import com.tc.cm.CMData.Metro.Node;
import com.tc.cm.CMData.Metro.Station;
import com.tc.cm.CMFragmentActivity;
import com.tc.cm.CMService;
import com.tc.cm.activity.CMStationActivity;
import com.tc.cm.activity.CMWebAppActivity;
import com.tc.cm.fragment.CMMainFragment.BusinessData;
import com.tc.cm.fragment.CMMainFragment.Food;
import com.tc.cm.fragment.CMMainFragment.Hotel;
import com.tc.cm.hk.R;
import com.tc.net.TCNetUtil;
import com.tc.tilemap.TCTileMapBaseViewOverlay;
import com.tc.tilemap.TCTileMapItemizedOverlay;
import com.tc.tilemap.TCTileMapOverlayItem;
import com.tc.tilemap.TCTileMapPopViewOverlay;
import com.tc.tilemap.TCTileMapView;
import com.tc.tilemap.TCTileMapView.TCTileMapViewListener;
import com.tc.view.TCImageView;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.PriorityQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that owns the tile map view and every overlay on it, and acts as click listener for the
 * station bubble's controls.
 */
public class CMTileMapFragment extends TCFragment implements OnClickListener {

	/**
	 * Deal-data endpoint; the first placeholder takes metro.metroAppId and the second the
	 * "modified" stamp of the cached file, which is 0 when there is no usable cache.
	 */
	private static final String STATION_BIZ_PROMOTION_URL = "https://service.transitmap.example/businesssvcs/stationBizPromotion/cityId/%1$d/modified/%2$d";

	private TCTileMapView main_map_tilemap;
	private Metro metro;
	/**
	 * Created the first time showLocate is called, then reused.
	 */
	private CMMapLocateOverlay locateOverlay;
	/**
	 * Holds the start and end pins, transfer markers and per-line route dots; checkStartAndEnd
	 * clears it and rebuilds it on every call.
	 */
	private TCTileMapItemizedOverlay<CMMapOverlayItem> mapItemizedOverlay;
	private CMBusinessItemizedOverlay mapBusinessItemizedOverlay;
	private CMApplication cmApplication;
	/**
	 * Screen-pixel distance (100 dp) below which two business items count as neighbours, so only
	 * the first of them is shown as a pin.
	 */
	private int fusionDistance;
	private TCImageView main_map_popview_line_icon;
	private ImageView main_map_popview_station_type;
	private TextView main_map_popview_station_name;
	private TextView main_map_popview_start;
	private TextView main_map_popview_end;
	private View main_map_popview_station_info;
	/**
	 * Built on the first showPopView call; its tag holds the Station the bubble currently
	 * describes, and onClick and checkStartAndEnd read it back.
	 */
	private TCTileMapPopViewOverlay popViewOverlay;
	/**
	 * When true, checkStartAndEnd searches for a route once both ends are set and no route exists,
	 * and it uses the route-style pin images anchored at their centre.
	 */
	private boolean isDoDjisktra;
	/**
	 * Set only once the bound service connects, so resetMarkedStation must not run before then.
	 */
	private CMService cmService;
	/**
	 * Stations of the service's current line, in travel order for its direction.
	 */
	private ArrayList<Station> markStations;
	private TCTileMapItemizedOverlay<CMMapOverlayItem> markedStationItemizedOverlay;
	/**
	 * Connection used by bindService in onCreateView and unbindService in onDestroyView;
	 * disconnect is ignored and cmService keeps its last value.
	 */
	private TCServiceConnection tcServiceConnection = new TCServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

		@Override
		public void onServiceConnected(ComponentName name,
				TCServiceBinder tcServiceBinder) {
			// Casting the binder's service is how this fragment reaches currentLineId and
			// direction.
			cmService = (CMService) tcServiceBinder.getTCService();
		}
	};

	/**
	 * Shared bitmap cache; every overlay item here stores and looks up its drawing under a string
	 * key.
	 */
	private TCBitmap tcBitmap;

	/**
	 * Business item hidden because the station bubble sits over its station; showPopView and
	 * hidePopView make it visible again before hiding another one.
	 */
	private CMMapBusinessOverlayItem hideCMMapBusinessOverlayItem;
	/**
	 * Caller-supplied business data; parseTuanData copies it into currentBusinessDatas every time
	 * it runs.
	 */
	private ArrayList<BusinessData> sourceBusinessData;
	/**
	 * Set by setRoute or by the background search; zoom2RouteSpan and checkStartAndEnd draw it.
	 */
	public Route route;
	private CMTileMapFragmentListener tileMapFragmentListener;
	/**
	 * True selects metro mode (taps open the station bubble); false selects business mode (taps
	 * open the POI list for businessCategory).
	 */
	private boolean isMetroOrBusinessMode;
	private String businessCategory;
	/**
	 * Best currently valid deal per station, kept sorted by station position.
	 */
	private ArrayList<TuanData> tuanDatas;
	/**
	 * Cache file under the metro root that holds the last deal response downloaded.
	 */
	private String tuanDataFile;
	/**
	 * List the business overlay builds its items from: deals first, then source entries for
	 * stations that have no deal.
	 */
	private ArrayList<BusinessData> currentBusinessDatas;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The map view is built in code and returned as the fragment's whole view.
		main_map_tilemap = new TCTileMapView(getActivity());
		metro = CMData.getInstance().getMetro();
		cmApplication = (CMApplication) getActivity().getApplication();

		// Configures the map size, tile location and tile format from the metro data, with a light
		// grey background behind the tiles.
		main_map_tilemap.init(metro.mapWidth, metro.mapHeight,
				metro.getTilesPrefix(), metro.getTilesRoot(),
				metro.isTileJpgOrPng, false, Color.parseColor("#EFEFEF"));

		mapItemizedOverlay = new TCTileMapItemizedOverlay<CMMapOverlayItem>(
				null);
		main_map_tilemap.addTCTileMapOverlay(mapItemizedOverlay);

		main_map_tilemap
				.setTCTileMapViewListener(new TCTileMapViewListener() {

					@Override
					public void onClick(int x, int y) {
						// While a route is highlighted, taps on stations are ignored.
						if (main_map_tilemap.isMapHighlightOverlays())
							return;
						Station cStation = getClickStation(x, y);
						if (null != cStation) {
							// The same tap leads to different screens depending on the mode chosen
							// through setMapMode.
							if (isMetroOrBusinessMode) {
								showPopView(cStation);
								cmApplication
										.getGoogleAnalyticsAgent()
										.onEvent("地铁查询页面",
												"地铁查询地图车站点击",
												cStation.stationName);
							} else {
								startActivity(new Intent(cmApplication,
										CMWebAppActivity.class)
										.putExtra(
												CMWebAppActivity.KEY_IS_POI_LIST,
												true)
										.putExtra(
												CMWebAppActivity.KEY_POI_CATEGORY,
												businessCategory)
										.putExtra(CMWebAppActivity.KEY_STAIION_ID,
												cStation.stationId));

								if ("food".equals(businessCategory)) {
									cmApplication
											.getGoogleAnalyticsAgent()
											.onEvent("饭局页",
													"餐厅地图非气泡点击",
													cStation.stationName);
								}
							}
						} else {
							// A tap on empty map closes any open bubble.
							hidePopView();
							TCTrackAgent.onEvent("Map");
						}
					}

					@Override
					public void onDoubleClick(int x, int y) {
						main_map_tilemap.zoomIn(x, y);
					}

					@Override
					public void onZoom() {
						// Zoom changes the screen distance between stations, so the business items
						// are re-clustered and the listener learns the new zoom level.
						mapBusinessItemizedOverlay.updateBusinessPops();
						if (tileMapFragmentListener != null) {
							tileMapFragmentListener.onMapZoom(main_map_tilemap
									.getMaxZoomLevel(), main_map_tilemap
									.getCurrentZoomLevel());
						}
					}

					@Override
					public void onSingleTouchDown(int x, int y) {
						if (main_map_tilemap.isMapHighlightOverlays())
							return;
						// Touch-down only draws a pressed highlight; the tap itself is handled in
						// onClick.
						Station cStation = getClickStation(x, y);
						if (null != cStation) {
							// A hit inside the station's label rectangle highlights that
							// rectangle; otherwise an oval around the dot is drawn.
							if (cStation.isPointWithinRectangle(x, y)) {
								main_map_tilemap
										.setTouchHighlightAreaBackground(R.drawable.cm_map_touch_down_rect);
								main_map_tilemap
										.updateTouchAreaLayout(
												(int) cStation.btnOriginX,
												(int) cStation.btnOriginY,
												main_map_tilemap
														.mapDistance2Screen((int) cStation.btnWidth),
												main_map_tilemap
														.mapDistance2Screen((int) cStation.btnHeight));
							} else {
								main_map_tilemap
										.setTouchHighlightAreaBackground(R.drawable.cm_map_touch_down_oval);
								// The oval spans 40 map units on each side of the dot. For a dot
								// at (500, 300), the origin is (460, 260) and the size is twice
								// the on-screen radius.
								int radius = main_map_tilemap
										.mapDistance2Screen(40);
								main_map_tilemap
										.updateTouchAreaLayout(
												(int) (cStation.dotX - 40.0F),
												(int) (cStation.dotY - 40.0F),
												2 * radius, 2 * radius);
							}
							main_map_tilemap.showTouchHighlightAreaBackground();
						}
					}

					@Override
					public void onMapLoaded() {
						// Starts centred on the middle of the map.
						main_map_tilemap.setCenter(main_map_tilemap
								.getMapWidth() / 2, main_map_tilemap
								.getMapHeight() / 2, false);

						// A route set before the map finished loading is framed once loading
						// completes.
						if (route != null)
							zoom2RouteSpan();
						if (mapBusinessItemizedOverlay != null) {
							// Clearing first makes updateBusinessPops recreate its items, because
							// it only builds items when the overlay is empty.
							mapBusinessItemizedOverlay.clear();
							mapBusinessItemizedOverlay.updateBusinessPops();
						}
					}

					@Override
					public void onMapMove() {
					}
				});
		// The service is bound with auto-create, and cmService fills in asynchronously through
		// tcServiceConnection.
		getActivity().bindService(
				new Intent(getActivity(), CMService.class),
				tcServiceConnection, Context.BIND_AUTO_CREATE);
		route = null;

		mapBusinessItemizedOverlay = new CMBusinessItemizedOverlay(null);
		main_map_tilemap.addTCTileMapOverlay(mapBusinessItemizedOverlay);
		// 100 dp converted to pixels for the current screen density.
		fusionDistance = getHostActivty().tcActivityAbstractClass
				.dp2px(100.0F);

		tcBitmap = TCBitmap.getInstance();
		return main_map_tilemap;
	}

	/**
	 * Must run after onCreateView, because it uses metro and the business overlay. Business mode
	 * sets up the deal cache path and lists, then loads deals through getTuanDatas; metro mode
	 * only stores the flag and category.
	 */
	public void setMapMode(boolean isMetroOrBusinessMode,
			String businessCategory, ArrayList<BusinessData> datas) {
		this.isMetroOrBusinessMode = isMetroOrBusinessMode;
		this.businessCategory = businessCategory;
		if (!isMetroOrBusinessMode) {
			sourceBusinessData = datas;
			tuanDataFile = metro.getMetroRoot() + "tuanDataFile";
			tuanDatas = new ArrayList<TuanData>();
			currentBusinessDatas = new ArrayList<CMMainFragment.BusinessData>();
			getTuanDatas();
		}
	}

	/**
	 * Zooms to level 1, then centres the map on the given map point and shows the marker there.
	 */
	public void showLocate(int x, int y) {
		if (locateOverlay == null) {
			locateOverlay = new CMMapLocateOverlay();
			main_map_tilemap.addTCTileMapOverlay(locateOverlay);
		}
		main_map_tilemap.zoomTo(1);
		locateOverlay.updateLocate(main_map_tilemap, x, y);
	}

	/**
	 * Parses the cached deal file on the calling thread, so cached bubbles appear at once, and
	 * uses its modified stamp for the request. The download runs in the background; the file is
	 * rewritten only when the server answers OK with a different stamp or a zero stamp.
	 * onPostExecute then re-parses and shows a toast. For example, cached stamp 120 and server
	 * stamp 120 means nothing is written and no toast appears.
	 */
	private void getTuanDatas() {
		final int modified = parseTuanData();

		new AsyncTask<Integer, Void, Void>() {

			// Written in doInBackground and read in onPostExecute, which AsyncTask runs after the
			// background work has finished.
			boolean status = false;

			@Override
			protected Void doInBackground(Integer... params) {
				String rspString = TCNetUtil.httpGet2String(String.format(
						STATION_BIZ_PROMOTION_URL, metro.metroAppId,
						params[0]), null, true);
				if (rspString != null) {
					try {
						JSONObject rspJson = new JSONObject(rspString);
						if ("OK".equals(rspJson.getString("status"))) {
							int newModified = rspJson.getInt("modified");
							// A zero stamp from the server forces the rewrite even when it matches
							// the request.
							if (newModified == 0
									|| newModified != params[0].intValue()) {
								TCUtil.inputStream2File(new ByteArrayInputStream(
										rspString.getBytes()), tuanDataFile);
								status = true;
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (status) {
					if (parseTuanData() == 0) {
						Toast.makeText(cmApplication, "抱歉，这个城市暂时没有团购数据",
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(cmApplication, "团购详情已更新",
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		}.execute(modified);
	}

	/**
	 * Rebuilds currentBusinessDatas from the source data, then mixes in deals from the cache file,
	 * shaped as
	 * {"modified":n,"promotions":{"<stationId>":[{category,shop,promotion,price,start,end,priority}...]}}.
	 * It returns the file's stamp, or 0 when the file is missing or parsing throws JSONException.
	 * It ends by rebuilding the business overlay.
	 */
	private int parseTuanData() {
		int modified = 0;
		// Clearing first means a missing or broken file leaves only the source data.
		currentBusinessDatas.clear();
		if (sourceBusinessData != null) {
			currentBusinessDatas.addAll(sourceBusinessData);
		}
		if (TCUtil.isFileExist(tuanDataFile)) {
			String jString = TCUtil.file2String(tuanDataFile);
			try {
				JSONObject json = new JSONObject(jString);
				JSONObject promotions = json.getJSONObject("promotions");

				tuanDatas.clear();
				for (Iterator<String> iterator = promotions.keys(); iterator.hasNext();) {
					String key = iterator.next();
					JSONArray array = promotions.getJSONArray(key);
					// Promotion keys are station ids written as strings.
					int stationId = Integer.parseInt(key);

					TuanData lastAvailable = null;
					for (int i = 0; i < array.length(); i++) {
						JSONObject tuan = array.getJSONObject(i);
						TuanData cur = new TuanData(tuan.getInt("category"),
								tuan.getString("shop"),
								tuan.getString("promotion"),
								tuan.getString("price"), tuan.getInt("start"),
								tuan.getInt("end"), tuan.getInt("priority"),
								stationId, 0, 0);

						// Since && binds tighter than ||, this keeps category 1 under "hotel" and
						// category 2 under "food" and drops every other deal.
						if ("hotel".equals(businessCategory)
								&& cur.catagory == 1 || "food".equals(businessCategory)
								&& cur.catagory == 2) {
							// Keeps the highest-priority deal whose time window is open. On equal
							// priority the earlier one stays: priorities 3, 5, 5 keep the first 5.
							if (cur.isTimeAvailable()) {
								if (lastAvailable == null) {
									lastAvailable = cur;
								} else {
									if (lastAvailable.compareTo(cur) < 0)
										lastAvailable = cur;
								}
							}
						}
					}
					if (lastAvailable != null)
						tuanDatas.add(lastAvailable);
				}
				// Orders deals top to bottom by dot y, then left to right by dot x, so the
				// clustering in updateBusinessPops gives precedence to upper and left stations.
				Collections.sort(tuanDatas, new Comparator<TuanData>() {

					@Override
					public int compare(TuanData lhs, TuanData rhs) {
						Station stationLhs = metro.stations
								.get(lhs.stationId);
						Station stationRhs = metro.stations
								.get(rhs.stationId);
						return stationLhs.dotY > stationRhs.dotY ? 1
								: (stationLhs.dotY < stationRhs.dotY ? -1
										: stationLhs.dotX > stationRhs.dotX ? 1
												: stationLhs.dotX < stationRhs.dotX ? -1
														: 0);
					}
				});
				// Read after the deals have been collected, so if this field throws, the list
				// still has source data only and 0 is returned.
				modified = json.getInt("modified");

				// For each deal, the first source entry at the same station is dropped so the deal
				// replaces it. The break right after remove stops the iteration before the
				// modified list is read again.
				for (TuanData tuanData : tuanDatas) {
					for (BusinessData data : currentBusinessDatas) {
						if (tuanData.stationId == data.stationId) {
							currentBusinessDatas.remove(data);
							break;
						}
					}
				}
				// Deals go to the front, so updateBusinessPops considers them first and they win
				// against nearby plain entries.
				currentBusinessDatas.addAll(0, tuanDatas);
			} catch (final JSONException e) {
				e.printStackTrace();
			}
		}
		// Emptying the overlay makes updateBusinessPops build fresh items from the new list.
		mapBusinessItemizedOverlay.clear();
		mapBusinessItemizedOverlay.updateBusinessPops();
		return modified;
	}

	/**
	 * Only takes effect on the next checkStartAndEnd call.
	 */
	public void setIsDoDjisktra(boolean isDoDjisktra) {
		this.isDoDjisktra = isDoDjisktra;
	}

	/**
	 * Collects the stations of the service's current line in the service's direction and opens the
	 * bubble on the first one. The marked overlay and list are created on the first call.
	 * cmService must already be connected.
	 */
	public void resetMarkedStation() {
		if (markedStationItemizedOverlay == null) {
			markedStationItemizedOverlay = new TCTileMapItemizedOverlay<CMTileMapFragment.CMMapOverlayItem>(
					null);
			main_map_tilemap.addTCTileMapOverlay(markedStationItemizedOverlay);
			markStations = new ArrayList<Metro.Station>();
		}
		markedStationItemizedOverlay.clear();
		markStations.clear();

		// A line id of zero or less means no current line, so only the clearing above takes
		// effect.
		if (cmService.currentLineId <= 0)
			return;
		ArrayList<Node> lineNodes = metro.lines.get(cmService.currentLineId).lineNodes;
		// direction true keeps the line's node order; false walks the nodes from the end.
		if (cmService.direction) {
			for (int i = 0; i < lineNodes.size(); i++) {
				markStations.add(metro.stations
						.get(lineNodes.get(i).stationId));
			}
		} else {
			for (int i = lineNodes.size() - 1; i >= 0; i--) {
				markStations.add(metro.stations
						.get(lineNodes.get(i).stationId));
			}
		}

		showPopView(markStations.get(0));
	}

	@Override
	public void onDestroyView() {
		// Releases the map and shared bitmaps and ends the service binding made in onCreateView.
		main_map_tilemap.release();
		tcBitmap.release();
		getActivity().unbindService(tcServiceConnection);
		super.onDestroyView();
	}

	public void zoomIn() {
		main_map_tilemap.zoomIn();
	}

	public void zoomOut() {
		main_map_tilemap.zoomOut();
	}

	/**
	 * Redraws pins and route state, then centres on whichever single end is set. When both are
	 * set, framing is left to checkStartAndEnd's span; when neither is set, nothing moves.
	 */
	public void checkCurrentStatus() {
		checkStartAndEnd();
		if (cmApplication.startStation != null
				&& cmApplication.endStation == null) {
			main_map_tilemap.setCenter((int) cmApplication.startStation.dotX,
					(int) cmApplication.startStation.dotY, true);
		} else if (cmApplication.startStation == null
				&& cmApplication.endStation != null) {
			main_map_tilemap.setCenter((int) cmApplication.endStation.dotX,
					(int) cmApplication.endStation.dotY, true);
		}
	}

	/**
	 * A non-null route is drawn directly by checkStartAndEnd when both ends are set, instead of
	 * being searched again.
	 */
	public void setRoute(Route route) {
		this.route = route;
		checkStartAndEnd();
	}

	public void setCMTileMapListener(CMTileMapFragmentListener listener) {
		tileMapFragmentListener = listener;
	}

	/**
	 * Linear scan in the station map's iteration order; where hit areas overlap, the first station
	 * found wins.
	 */
	private Station getClickStation(int x, int y) {
		for (Entry<Integer, Station> entry : metro.stations.entrySet()) {
			if (entry.getValue().isPointWithin(x, y)) {
				System.out.println("YES!!you clicked "
						+ entry.getValue().stationName);
				return entry.getValue();
			}
		}
		return null;
	}

	/**
	 * Fills and places the single reusable bubble over the station's dot. It first restores any
	 * business item it had hidden, and afterwards hides the first business item at this station so
	 * the bubble does not sit on top of it.
	 */
	public void showPopView(Station station) {
		if (hideCMMapBusinessOverlayItem != null) {
			hideCMMapBusinessOverlayItem.setVisible(true);
			hideCMMapBusinessOverlayItem = null;
			mapBusinessItemizedOverlay.refresh();
		}
		if (popViewOverlay == null) {
			// The bubble layout is inflated once, and its child views are kept in fields for later
			// calls.
			View popView = getLayoutInflater(getArguments()).inflate(
					R.layout.layout_tile_map_popview, null);
			popView.findViewById(R.id.main_map_popview_tile)
					.setOnClickListener(this);
			popView.findViewById(R.id.main_map_popview_tile).setOnTouchListener(
					new OnTouchListener() {

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							// These touch listeners only recolour on press and release and return
							// false, so the click listeners still receive the tap.
							if (event.getAction() == MotionEvent.ACTION_DOWN) {
								v.setBackgroundResource(R.color.cm_booking_blue);
							} else if (event.getAction() == MotionEvent.ACTION_UP) {
								v.setBackgroundResource(android.R.color.transparent);
							}
							return false;
						}
					});
			main_map_popview_line_icon = (TCImageView) popView
					.findViewById(R.id.main_map_popview_line_icon);
			main_map_popview_station_name = (TextView) popView
					.findViewById(R.id.main_map_popview_station_name);
			main_map_popview_station_type = (ImageView) popView
					.findViewById(R.id.main_map_popview_station_type);
			main_map_popview_start = (TextView) popView
					.findViewById(R.id.main_map_popview_start);
			main_map_popview_start.setOnClickListener(this);
			main_map_popview_start.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						main_map_popview_start.setTextColor(Color.WHITE);
						main_map_popview_start
								.setBackgroundResource(R.color.cm_pop_start_txt);
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						main_map_popview_start.setTextColor(getResources()
								.getColor(R.color.cm_pop_start_txt));
						main_map_popview_start
								.setBackgroundResource(android.R.color.transparent);
					}
					return false;
				}
			});
			main_map_popview_end = (TextView) popView
					.findViewById(R.id.main_map_popview_end);
			main_map_popview_end.setOnClickListener(this);
			main_map_popview_end.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						main_map_popview_end.setTextColor(Color.WHITE);
						main_map_popview_end
								.setBackgroundResource(R.color.cm_pop_end_txt);
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						main_map_popview_end.setTextColor(getResources()
								.getColor(R.color.cm_pop_end_txt));
						main_map_popview_end
								.setBackgroundResource(android.R.color.transparent);
					}
					return false;
				}
			});
			main_map_popview_station_info = popView
					.findViewById(R.id.main_map_popview_station_info);
			main_map_popview_station_info.setOnClickListener(this);
			main_map_popview_station_info
					.setOnTouchListener(new OnTouchListener() {

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if (event.getAction() == MotionEvent.ACTION_DOWN) {
								main_map_popview_station_info
										.setBackgroundResource(R.color.cm_booking_blue);
							} else if (event.getAction() == MotionEvent.ACTION_UP) {
								main_map_popview_station_info
										.setBackgroundResource(android.R.color.transparent);
							}
							return false;
						}
					});
			// The overlay's initial width is two thirds of the map view's width.
			popViewOverlay = new TCTileMapPopViewOverlay(popView,
					main_map_tilemap.getWidth() * 2 / 3, 0) {

				@Override
				protected void initOffset() {
					// The offsets anchor the bubble's bottom centre on the station point.
					popViewOverlay.setOffset(-popViewOverlay.getWidth() / 2,
							-popViewOverlay.getHeight());
				}

			};
			main_map_tilemap.addTCTileMapOverlay(popViewOverlay);
		}
		popViewOverlay.setTag(station);
		ArrayList<Node> lineNodes = station.getAllNodes();
		// Transfer stations get the transfer icon; other stations get the icon of their first
		// node's line.
		if (station.isTransfer())
			main_map_popview_line_icon
					.setImageResource(R.drawable.cm_popview_transfer);
		else
			main_map_popview_line_icon.setImageBitmap(metro
					.getLineIcon(lineNodes.get(0).lineId));
		TCUtil.measureView(main_map_popview_line_icon);

		main_map_popview_station_name.setText(station.stationName);

		if (station.hasToilet())
			main_map_popview_station_type
					.setImageResource(R.drawable.cm_toilet);
		else
			main_map_popview_station_type.setImageDrawable(null);

		// Recomputed on every call because the bubble's size changes with the station's content.
		popViewOverlay.setOffset(-popViewOverlay.getWidth() / 2,
				-popViewOverlay.getHeight());
		popViewOverlay.showPopView(main_map_tilemap, (int) station.dotX,
				(int) station.dotY);
		TCTrackAgent.onEvent("MapBubbleMore");
		// Only the first business item at the station is hidden.
		for (int i = 0; i < mapBusinessItemizedOverlay.size(); i++) {
			CMMapBusinessOverlayItem cmMapBusinessOverlayItem = mapBusinessItemizedOverlay
					.getTCTileMapOverlayItem(i);
			if (cmMapBusinessOverlayItem.businessInfo.stationId == station.stationId) {
				hideCMMapBusinessOverlayItem = cmMapBusinessOverlayItem;
				hideCMMapBusinessOverlayItem.setVisible(false);
				mapBusinessItemizedOverlay.refresh();
				break;
			}
		}
	}

	/**
	 * Does nothing unless the bubble exists and is visible; the hidden business item comes back
	 * together with the close.
	 */
	public void hidePopView() {
		if (popViewOverlay != null
				&& popViewOverlay.getVisibility() == View.VISIBLE) {
			popViewOverlay.hidePopView();
			if (hideCMMapBusinessOverlayItem != null) {
				hideCMMapBusinessOverlayItem.setVisible(true);
				hideCMMapBusinessOverlayItem = null;
				mapBusinessItemizedOverlay.refresh();
			}
		}
	}

	/**
	 * Frames the bounding box of the route's station dots. For dots at (100, 50), (300, 80) and
	 * (200, 20), the span is (100, 20) to (300, 80).
	 */
	private void zoom2RouteSpan() {
		int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
		for (int i = 0; i < route.routeNodes.size(); i++) {
			Node node = route.routeNodes.get(i);
			Station station = metro.stations.get(node.stationId);
			if (minX > station.dotX)
				minX = (int) station.dotX;
			if (minY > station.dotY)
				minY = (int) station.dotY;
			if (maxX < station.dotX)
				maxX = (int) station.dotX;
			if (maxY < station.dotY)
				maxY = (int) station.dotY;
		}
		main_map_tilemap.setSpan(minX, minY, maxX, maxY);
	}

	/**
	 * Rebuilds the pin overlay in a fixed order: start pin, then route markers, then end pin. With
	 * both ends set, it either draws the existing route, starts a search, or reports no route. The
	 * start pin anchors at its centre in route mode and at its bottom centre otherwise. The bubble
	 * closes if it describes a station that now carries a pin.
	 */
	private void checkStartAndEnd() {
		mapItemizedOverlay.clear();
		if (cmApplication.startStation != null) {
			String bkey = "res:"
					+ (isDoDjisktra ? R.drawable.cm_route_map_pin_start
							: R.drawable.cm_main_map_pin_start);
			Bitmap drawer = getOverlayResourceBitmap(bkey);
			CMMapOverlayItem startItem = new CMMapOverlayItem(new Point(
					(int) cmApplication.startStation.dotX,
					(int) cmApplication.startStation.dotY), bkey, -drawer
					.getWidth() / 2, isDoDjisktra ? -drawer.getHeight() / 2
					: -drawer.getHeight());
			mapItemizedOverlay.addTCTileMapOverlayItem(startItem);
			if (popViewOverlay != null
					&& (Station) popViewOverlay.getTag() == cmApplication.startStation)
				hidePopView();
		}

		if (cmApplication.startStation != null
				&& cmApplication.endStation != null) {
			// Draws the route: it highlights the overlays and grows a bounding box over every
			// segment's stations. The last node of each segment except the final one gets a
			// transfer marker, and interior nodes get their line's dot. First nodes and the final
			// node get no marker here.
			if (route != null) {
				main_map_tilemap.highlightOverlays();
				int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
				Node node;
				Station station;
				for (int i = 0; i < route.routeLines.size(); i++) {
					Route.RouteLine routeLine = route.routeLines.get(i);
					for (int j = 0; j < routeLine.routeLineNodes.size(); j++) {
						node = routeLine.routeLineNodes.get(j);
						station = metro.stations.get(node.stationId);
						if (minX > station.dotX)
							minX = (int) station.dotX;
						if (minY > station.dotY)
							minY = (int) station.dotY;
						if (maxX < station.dotX)
							maxX = (int) station.dotX;
						if (maxY < station.dotY)
							maxY = (int) station.dotY;
						if (j == 0) {
							// 线路的起点为起点或者换乘站起点
							System.out.println(station.stationName);
						} else if (j == routeLine.routeLineNodes.size() - 1) {
							// 线路的点为终点或者换乘站终点
							if (i != route.routeLines.size() - 1) {
								String bkey = "res:" + R.drawable.cm_route_map_pin_dottransfer;
								Bitmap drawer = getOverlayResourceBitmap(bkey);
								CMMapOverlayItem mapOverlayItem = new CMMapOverlayItem(
										new Point((int) station.dotX,
												(int) station.dotY), bkey,
										-drawer.getWidth() / 2,
										-drawer.getHeight() / 2);
								mapItemizedOverlay
										.addTCTileMapOverlayItem(mapOverlayItem);
							} else {
								System.out.println(station.stationName);
							}
						} else {
							// 途中经过的站
							String bkey = "line:" + node.lineId;
							// Line dots are cached under "line:<lineId>" and made once per line.
							Bitmap drawer = tcBitmap.getBitmap(bkey);
							if (drawer == null) {
								drawer = metro.getLineDot(node.lineId);
								tcBitmap.setBitmap(bkey, drawer);
							}
							CMMapOverlayItem mapOverlayItem = new CMMapOverlayItem(
									new Point((int) station.dotX,
											(int) station.dotY), bkey, -drawer
											.getWidth() / 2,
									-drawer.getHeight() / 2);
							mapItemizedOverlay
									.addTCTileMapOverlayItem(mapOverlayItem);
							System.out.println(station.stationName);
						}
					}
				}
				// Framing the whole route replaces any centring done before.
				main_map_tilemap.setSpan(minX, minY, maxX, maxY);
				// 把起点图钉移到最后，绘制在最上层
				CMMapOverlayItem item = mapItemizedOverlay
						.getTCTileMapOverlayItem(0);
				mapItemizedOverlay.removeTCTileMapOverlayItem(0);
				mapItemizedOverlay.addTCTileMapOverlayItem(item);

				if (tileMapFragmentListener != null)
					tileMapFragmentListener.onRouteComputed(route);
			} else {
				// No route yet: search if enabled, otherwise tell the listener there is none.
				if (isDoDjisktra) {
					doDjisktra();
				} else {
					if (tileMapFragmentListener != null)
						tileMapFragmentListener.onRouteComputed(null);
				}
			}
		}

		// The end pin is added last, after all route markers.
		if (cmApplication.endStation != null) {
			String bkey = "res:"
					+ (isDoDjisktra ? R.drawable.cm_route_map_pin_end
							: R.drawable.cm_main_map_pin_end);
			Bitmap drawer = getOverlayResourceBitmap(bkey);
			CMMapOverlayItem endItem = new CMMapOverlayItem(new Point(
					(int) cmApplication.endStation.dotX,
					(int) cmApplication.endStation.dotY), bkey, -drawer
					.getWidth() / 2, isDoDjisktra ? -drawer.getHeight() / 2
					: -drawer.getHeight());
			mapItemizedOverlay.addTCTileMapOverlayItem(endItem);
			if (popViewOverlay != null
					&& (Station) popViewOverlay.getTag() == cmApplication.endStation)
				hidePopView();
		}
	}

	/**
	 * Runs Dijkstra's shortest path in the background behind a progress dialog. Nodes are ordered
	 * by Node's own comparison, and edges are looked up by EdgeKey(from, to) in metro.edges. A
	 * station with several nodes gets a virtual source (-7) or sink (-77) joined by zero-time
	 * edges. Those edges are put into metro.edges for the search and removed afterwards, and all
	 * node search state is reset at the end.
	 */
	private void doDjisktra() {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected void onPreExecute() {
				((CMFragmentActivity) getActivity()).getCMProgressDialog()
						.show();
			}

			@Override
			protected Void doInBackground(Void... params) {
				ArrayList<Metro.Node> routeNodes = new ArrayList<Metro.Node>();
				long djisktraDuring = System.currentTimeMillis();

				// The queue starts with every metro node, using the starting values Node provides;
				// resetDjisktra restores them afterwards.
				PriorityQueue<Metro.Node> unAddInNodes = new PriorityQueue<Metro.Node>(
						metro.nodes.values());
				ArrayList<Metro.Edge> virtualEdges = null;

				Metro.Node startNode;
				ArrayList<Metro.Node> startAllNodes = cmApplication.startStation
						.getAllNodes();
				// A station with one node uses it directly; otherwise the virtual source connects
				// to each of its nodes at zero cost.
				if (startAllNodes.size() == 1) {
					startNode = startAllNodes.get(0);
				} else {
					startNode = metro.new Node(-7, -7, -7,
							cmApplication.startStation.stationId, -7, -7);
					unAddInNodes.add(startNode);
					virtualEdges = new ArrayList<Metro.Edge>();
					for (int i = 0; i < startAllNodes.size(); i++) {
						Metro.Edge edge = metro.new Edge(startNode.nodeId,
								startAllNodes.get(i).nodeId, 0, false, false, null);
						virtualEdges.add(edge);
						metro.edges.put(edge.getEdgeKey(), edge);
					}
				}

				Metro.Node endNode;
				ArrayList<Metro.Node> endAllNodes = cmApplication.endStation
						.getAllNodes();
				if (endAllNodes.size() == 1) {
					endNode = endAllNodes.get(0);
				} else {
					endNode = metro.new Node(-77, -77, -77,
							cmApplication.endStation.stationId, -77, -77);
					unAddInNodes.add(endNode);
					if (virtualEdges == null)
						virtualEdges = new ArrayList<Metro.Edge>();
					for (int i = 0; i < endAllNodes.size(); i++) {
						Metro.Edge edge = metro.new Edge(
								endAllNodes.get(i).nodeId, endNode.nodeId, 0, false, false, null);
						virtualEdges.add(edge);
						metro.edges.put(edge.getEdgeKey(), edge);
					}
				}

				// Removing and re-adding after setting 0 is needed because PriorityQueue does not
				// reorder an element whose value changes while it is queued.
				unAddInNodes.remove(startNode);
				startNode.value = 0;
				unAddInNodes.add(startNode);
				Metro.Node currentMinNode;
				Metro.Node node;
				// 是否仅乘坐机场列车
				boolean isJustAirport = cmApplication.startStation
						.isJustAirport()
						|| cmApplication.endStation.isJustAirport();
				// Each round polls the cheapest node, relaxes edges from it to every node still
				// queued, and moves those nodes into a new queue so their changed values are
				// ordered again. That costs a scan of all remaining nodes per round.
				while (!unAddInNodes.isEmpty()) {
					currentMinNode = unAddInNodes.poll();
					PriorityQueue<Metro.Node> tempPriorityQueue = null;
					// When the last node is polled, no new queue is made; the cleared queue stays
					// empty and the loop ends.
					if (!unAddInNodes.isEmpty()) {
						tempPriorityQueue = new PriorityQueue<Metro.Node>(
								unAddInNodes.size());
					}
					for (Iterator<Metro.Node> iterator = unAddInNodes
							.iterator(); iterator.hasNext();) {
						node = iterator.next();
						EdgeKey edgeKey = metro.new EdgeKey(
								currentMinNode.nodeId, node.nodeId);
						Edge edge = metro.edges.get(edgeKey);
						if (edge != null) {
							int value = currentMinNode.value
									+ (isJustAirport ? edge.getRealTime()
											: edge.time);
							// 少换乘模式下加大换乘边的权重
							if (!cmApplication.djisktraModeMoreEffectOrLessExchange
									&& edge.isTransfer) {
								// In fewer-transfer mode, each transfer edge costs an extra
								// Integer.MAX_VALUE / 32768 = 65535.
								value += Integer.MAX_VALUE / 32768;
							}
							// Using >= means an equal-cost path found later replaces the recorded
							// predecessor.
							if (node.value >= value) {
								// For metroAppId 1 only, fixed node-id triples (the current node's
								// predecessor, the current node and the next node) block
								// relaxation along those specific sequences.
								if (metro.metroAppId == 1
										&& currentMinNode.preNode != null) {
									// 这些特定的节点走向不参与松弛
									boolean isHKSpecial = false;
									isHKSpecial = isHKSpecial
											|| (node.nodeId == 31
													&& currentMinNode.nodeId == 33 && currentMinNode.preNode.nodeId == 32);
									isHKSpecial = isHKSpecial
											|| (node.nodeId == 30
													&& currentMinNode.nodeId == 32 && currentMinNode.preNode.nodeId == 33);
									isHKSpecial = isHKSpecial
											|| (node.nodeId == 30
													&& currentMinNode.nodeId == 31 && currentMinNode.preNode.nodeId == 33);
									isHKSpecial = isHKSpecial
											|| (node.nodeId == 31
													&& currentMinNode.nodeId == 30 && currentMinNode.preNode.nodeId == 28);
									isHKSpecial = isHKSpecial
											|| (node.nodeId == 34
													&& currentMinNode.nodeId == 32 && currentMinNode.preNode.nodeId == 33 && currentMinNode.preNode.preNode != null && currentMinNode.preNode.preNode.nodeId == 31);
									isHKSpecial = isHKSpecial
											|| (node.nodeId == 2
													&& currentMinNode.nodeId == 4 && currentMinNode.preNode.nodeId == 5);
									isHKSpecial = isHKSpecial
											|| (node.nodeId == 3
													&& currentMinNode.nodeId == 5 && currentMinNode.preNode.nodeId == 4);
									isHKSpecial = isHKSpecial
											|| (node.nodeId == 11
													&& currentMinNode.nodeId == 13 && currentMinNode.preNode.nodeId == 12);
									isHKSpecial = isHKSpecial
											|| (node.nodeId == 10
													&& currentMinNode.nodeId == 12 && currentMinNode.preNode.nodeId == 13);
									isHKSpecial = isHKSpecial
											|| (node.nodeId == 13
													&& currentMinNode.nodeId == 12 && currentMinNode.preNode.nodeId == 10);
									isHKSpecial = isHKSpecial
											|| (node.nodeId == 48
													&& currentMinNode.nodeId == 46 & currentMinNode.preNode.nodeId == 45);
									isHKSpecial = isHKSpecial
											|| (node.nodeId == 47
													&& currentMinNode.nodeId == 45 && currentMinNode.preNode.nodeId == 46);

									if (!isHKSpecial) {
										node.value = value;
										node.preNode = currentMinNode;
									}
								} else {
									node.value = value;
									node.preNode = currentMinNode;
								}
							}
						}
						tempPriorityQueue.add(node);
					}

					unAddInNodes.clear();
					if (tempPriorityQueue != null)
						unAddInNodes = tempPriorityQueue;
				}

				// A path exists only if the end node got a predecessor. The chain is walked back,
				// reversed into travel order, and the virtual nodes are removed.
				if (endNode.preNode != null) {
					node = endNode;
					while (node != null) {
						routeNodes.add(node);
						node = node.preNode;
					}
					Collections.reverse(routeNodes);
					for (Iterator<Metro.Node> iterator = routeNodes.iterator(); iterator
							.hasNext();) {
						Metro.Node node2 = iterator.next();
						if (node2.nodeId == -7 || node2.nodeId == -77)
							iterator.remove();
					}
				}

				// Resets every real node so the next search starts clean; virtual nodes are simply
				// dropped.
				for (Entry<Integer, Metro.Node> entry : metro.nodes.entrySet()) {
					entry.getValue().resetDjisktra();
				}

				// The temporary virtual edges leave metro.edges so other code never sees them.
				if (virtualEdges != null)
					for (Edge edge : virtualEdges) {
						metro.edges.remove(edge.getEdgeKey());
					}

				// The timer holds start minus end, so it is negated when printed.
				djisktraDuring -= System.currentTimeMillis();
				System.out.println(String.format(
						"计算出线路耗时 %1$d 毫秒！", -djisktraDuring));
				djisktraDuring = System.currentTimeMillis();
				// route stays null when no path was found; otherwise Route splits the nodes into
				// segments.
				route = null;
				if (!routeNodes.isEmpty()) {
					route = new Route(routeNodes);
					djisktraDuring -= System.currentTimeMillis();
					System.out.println(String.format(
							"计算出线路UI结构耗时 %1$d 毫秒！", -djisktraDuring));
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				((CMFragmentActivity) getActivity()).getCMProgressDialog()
						.dismiss();
				// Runs on the UI thread. With no route, the application's route state is cleared
				// and the listener is told. checkStartAndEnd then redraws, and when a route exists
				// it draws the route and reports it through onRouteComputed.
				if (route == null) {
					cmApplication.setRouteEmpty();
					if (tileMapFragmentListener != null)
						tileMapFragmentListener.onRouteComputed(null);
				}
				checkStartAndEnd();
			}
		}.execute();
	}

	/**
	 * Removes every pin and route marker, forgets the route and turns off the map highlight.
	 */
	public void clearRoute() {
		mapItemizedOverlay.clear();
		route = null;
		main_map_tilemap.disHighlightOverlays();
	}

	/**
	 * Returns the cached bitmap for a "res:<resource id>" key, decoding the resource on a cache
	 * miss; substring(4) strips the "res:" prefix. Any other key returns null.
	 */
	private Bitmap getOverlayResourceBitmap(String resCachekey) {
		Bitmap bitmap = null;
		if (resCachekey != null && resCachekey.startsWith("res:")) {
			bitmap = tcBitmap.getBitmap(resCachekey);
			if (bitmap == null) {
				bitmap = BitmapFactory.decodeResource(getResources(),
						Integer.parseInt(resCachekey.substring(4)));
				tcBitmap.setBitmap(resCachekey, bitmap);
			}
		}
		return bitmap;
	}

	/**
	 * Handles the bubble's four controls; each reads the bubble's station from the overlay tag set
	 * in showPopView.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_map_popview_tile: {
			Station station = (Station) popViewOverlay.getTag();
			startActivity(new Intent(getActivity(), CMStationActivity.class)
					.putExtra(CMStationActivity.KEY_STATION_ID, station.stationId));
			break;
		}
		case R.id.main_map_popview_station_info: {
			Station station = (Station) popViewOverlay.getTag();
			startActivity(new Intent(getActivity(), CMStationActivity.class)
					.putExtra(CMStationActivity.KEY_STATION_ID, station.stationId));
			TCTrackAgent.onEvent("StationDetailPage", "source", "MapBubble");
			cmApplication.getGoogleAnalyticsAgent().onEvent("地铁查询页面",
					"车站气泡内首末车点击");
			break;
		}
		case R.id.main_map_popview_start: {
			// Replaces the start station and records it in history. If it equals the end, the end
			// is cleared so the two never match. Pins are then redrawn and the listener notified.
			cmApplication.setStartEmpty();
			cmApplication.startStation = (Station) popViewOverlay.getTag();
			CMRightFragment.insertStationIntoHis(getActivity(),
					cmApplication.startStation.stationId);
			hidePopView();
			if (cmApplication.startStation == cmApplication.endStation)
				cmApplication.setEndEmpty();
			Map<String, String> trackParams = new HashMap<String, String>();
			trackParams.put("source", "map");
			trackParams.put("stationName", cmApplication.startStation.stationName);
			TCTrackAgent.onEvent("StartInputBox", trackParams);
			checkStartAndEnd();
			if (tileMapFragmentListener != null)
				tileMapFragmentListener.onStationSelect();
			cmApplication.getGoogleAnalyticsAgent().onEvent("地铁查询页面",
					"车站气泡内起点点击");
			break;
		}
		case R.id.main_map_popview_end: {
			// Mirror of the start case: the start is cleared if it matches the new end.
			cmApplication.setEndEmpty();
			cmApplication.endStation = (Station) popViewOverlay.getTag();
			CMRightFragment.insertStationIntoHis(getActivity(),
					cmApplication.endStation.stationId);
			hidePopView();
			if (cmApplication.endStation == cmApplication.startStation)
				cmApplication.setStartEmpty();
			Map<String, String> trackParams = new HashMap<String, String>();
			trackParams.put("source", "map");
			trackParams.put("stationName", cmApplication.endStation.stationName);
			TCTrackAgent.onEvent("EndInputBox", trackParams);
			checkStartAndEnd();
			if (tileMapFragmentListener != null)
				tileMapFragmentListener.onStationSelect();
			cmApplication.getGoogleAnalyticsAgent().onEvent("地铁查询页面",
					"车站气泡内终点点击");
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Callbacks from the map to its host: a station chosen as start or end, a finished route
	 * search (null when no route), and zoom changes.
	 */
	public interface CMTileMapFragmentListener {
		public void onStationSelect();

		public void onRouteComputed(Route route);

		void onMapZoom(int maxZoomLevel, int currentZoomLevel);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * Pin or dot whose picture is named by a cache key, with offsets fixed at construction.
	 * initDrawer rebuilds the bitmap from the key when it is needed, decoding a resource for
	 * "res:" or taking a line dot for "line:", and stores it back in the shared cache.
	 */
	private class CMMapOverlayItem extends TCTileMapOverlayItem {

		public CMMapOverlayItem(Point point, String bitmapCacheKey,
				int offsetX, int offsetY) {
			super(point);
			setBitmapCacheKey(bitmapCacheKey);
			setOffsetX(offsetX);
			setOffsetY(offsetY);
		}

		/**
		 * Offsets come in through the constructor, so there is nothing to compute here.
		 */
		@Override
		protected void initOffset() {
		}

		@Override
		protected Bitmap initDrawer() {
			Bitmap drawer = null;
			if (mBitmapCacheKey != null) {
				if (mBitmapCacheKey.startsWith("res:"))
					drawer = BitmapFactory.decodeResource(getResources(),
							Integer.parseInt(mBitmapCacheKey.substring(4)));
				else if (mBitmapCacheKey.startsWith("line:"))
					drawer = metro.getLineDot(Integer.parseInt(mBitmapCacheKey
							.substring(5)));
				tcBitmap.setBitmap(mBitmapCacheKey, drawer);
			}
			return drawer;
		}

	}

	/**
	 * Location marker: an ImageView placed as a child of the map view and moved to the screen
	 * position of its map point whenever the overlay refreshes.
	 */
	private class CMMapLocateOverlay extends TCTileMapBaseViewOverlay {

		private ImageView imageView;
		private int x;
		private int y;

		public CMMapLocateOverlay() {
			imageView = new ImageView(getActivity());
			imageView.setImageResource(R.drawable.cm_poi_map_locate);
		}

		@Override
		protected void onAdd2TCTileMapView(TCTileMapView tcTileMapView) {
			tcTileMapView.addView(imageView);
		}

		public void updateLocate(TCTileMapView tcTileMapView, int x, int y) {
			this.x = x;
			this.y = y;
			tcTileMapView.setCenter(x, y, true);
			imageView.setVisibility(View.VISIBLE);
		}

		@Override
		protected void refresh(TCTileMapView tcTileMapView) {
			// A dismissed (GONE) marker is not repositioned.
			if (imageView.getVisibility() != View.GONE) {
				Point point = tcTileMapView.map2Screen(x, y);
				TCUtil.measureView(imageView);
				LayoutParams params = (LayoutParams) imageView
						.getLayoutParams();
				// Centres the image on the point. Screen point (200, 300) with a 40 by 40 image
				// gives layout position (180, 280).
				params.x = point.x - imageView.getMeasuredWidth() / 2;
				params.y = point.y - imageView.getMeasuredHeight() / 2;
				imageView.requestLayout();
			}
		}

		public void dismiss() {
			imageView.setVisibility(View.GONE);
		}

		@Override
		protected void onRemoveFromTCTileMapView(TCTileMapView tcTileMapView) {
			// Drops the view reference once the marker leaves the map.
			tcTileMapView.removeView(imageView);
			imageView = null;
			System.gc();
			System.runFinalization();
		}

	}

	/**
	 * Overlay for business and deal items. At zoom level 0 it shows each item as a bubble; at
	 * deeper zoom it shows pins and hides the ones that crowd a pin already shown.
	 */
	private class CMBusinessItemizedOverlay extends
			TCTileMapItemizedOverlay<CMMapBusinessOverlayItem> {

		private ArrayList<CMMapBusinessOverlayItem> mapOverlayItems = new ArrayList<CMMapBusinessOverlayItem>();

		public CMBusinessItemizedOverlay(
				ArrayList<CMMapBusinessOverlayItem> tileMapOverlayItems) {
			super(tileMapOverlayItems);
		}

		/**
		 * Opens the POI list for the tapped item's station and records the item's class name as
		 * its category.
		 */
		@Override
		protected void onItemTap(int index) {
			CMMapBusinessOverlayItem mapOverlayItem = mapBusinessItemizedOverlay
					.getTCTileMapOverlayItem(index);
			Station station = metro.stations
					.get(mapOverlayItem.businessInfo.stationId);

			startActivity(new Intent(cmApplication, CMWebAppActivity.class)
					.putExtra(CMWebAppActivity.KEY_IS_POI_LIST, true)
					.putExtra(CMWebAppActivity.KEY_POI_CATEGORY,
							businessCategory)
					.putExtra(CMWebAppActivity.KEY_STAIION_ID, station.stationId));

			Map<String, String> trackParams = new HashMap<String, String>();
			trackParams.put("category", mapOverlayItem.businessInfo.getClass()
					.getSimpleName());
			trackParams.put("station", station.stationName);
			TCTrackAgent.onEvent("MainPagePOIBubble", trackParams);

			if ("hotel".equals(businessCategory))
				cmApplication
						.getGoogleAnalyticsAgent()
						.onEvent("开房页", "酒店气泡点击", station.stationName);
			else
				cmApplication.getGoogleAnalyticsAgent().onEvent("饭局页",
						"餐厅气泡点击", station.stationName);
		}

		/**
		 * Builds items only when the overlay is empty, so callers clear it to pick up new data;
		 * new items start hidden. It then walks the items in list order. At zoom 0 each is shown
		 * as a bubble; otherwise each becomes a pin and is shown only if no already-visible pin is
		 * a neighbour.
		 */
		private void updateBusinessPops() {
			if (mapBusinessItemizedOverlay.isEmpty()
					&& currentBusinessDatas != null) {
				mapOverlayItems.clear();
				for (BusinessData businessInfo : currentBusinessDatas) {
					CMMapBusinessOverlayItem businessOverlayItem = new CMMapBusinessOverlayItem(
							metro.stations.get(businessInfo.stationId),
							businessInfo);
					businessOverlayItem.setVisible(false);
					mapOverlayItems.add(businessOverlayItem);
				}
				mapBusinessItemizedOverlay
						.addTCTileMapOverlayItems(mapOverlayItems);
			}

			// Zoom level 0 selects bubbles; any other level selects pins.
			boolean popOrPin = main_map_tilemap.getCurrentZoomLevel() == 0;
			ArrayList<CMMapBusinessOverlayItem> toComputeItems = new ArrayList<CMMapBusinessOverlayItem>(
					mapOverlayItems);
			ArrayList<CMMapBusinessOverlayItem> visibleItems = new ArrayList<CMTileMapFragment.CMMapBusinessOverlayItem>();

			CMMapBusinessOverlayItem mapBusinessOverlayItem;
			CMMapBusinessOverlayItem toComputeOverlayItem;
			computeLoop: while (!toComputeItems.isEmpty()) {
				toComputeOverlayItem = toComputeItems.get(0);
				// Changing type clears the item's cache key, so its bitmap is looked up for the
				// new form.
				toComputeOverlayItem
						.update(popOrPin ? CMMapBusinessOverlayItem.TYPE_POP
								: CMMapBusinessOverlayItem.TYPE_PIN);
				if (!popOrPin) {
					for (int i = 0; i < visibleItems.size(); i++) {
						mapBusinessOverlayItem = visibleItems.get(i);
						// Example with fusionDistance 100: items at screen (0, 0), (50, 80) and
						// (50, 300). The first is shown, the second is hidden (both gaps under
						// 100), and the third is shown (y gap 300).
						if (isNeighbour(mapBusinessOverlayItem,
								toComputeOverlayItem)) {
							toComputeOverlayItem.setVisible(false);
							toComputeItems.remove(toComputeOverlayItem);
							continue computeLoop;
						}
					}
				}
				toComputeOverlayItem.setVisible(true);
				visibleItems.add(toComputeOverlayItem);
				toComputeItems.remove(toComputeOverlayItem);
			}

			mapBusinessItemizedOverlay.refresh();
		}

		/**
		 * Compares screen positions on each axis separately, so the neighbour area is a square of
		 * side twice fusionDistance.
		 */
		private boolean isNeighbour(CMMapBusinessOverlayItem item0,
				CMMapBusinessOverlayItem item1) {
			Point point0 = main_map_tilemap.map2Screen(item0.getPoint().x,
					item0.getPoint().y);
			Point point1 = main_map_tilemap.map2Screen(item1.getPoint().x,
					item1.getPoint().y);
			return Math.abs(point0.x - point1.x) < fusionDistance
					&& Math.abs(point0.y - point1.y) < fusionDistance;
		}

	}

	/**
	 * One deal at a station, stored as business data with the shop as its label and zero POI id
	 * and total.
	 */
	private class TuanData extends BusinessData implements
			Comparable<TuanData> {
		String promotion;
		int start;
		int end;
		int priority;
		int catagory;
		String price;

		public TuanData(int catagory, String shop, String promotion,
				String price, int start, int end, int priority, int stationId,
				int poiId, int total) {
			super(stationId, poiId, total);
			this.lable = shop;
			this.catagory = catagory;
			this.promotion = promotion;
			this.price = price;
			this.start = start;
			this.end = end;
			this.priority = priority;
		}

		/**
		 * Orders by priority alone, which parseTuanData uses to keep the highest-priority deal.
		 */
		@Override
		public int compareTo(TuanData another) {
			return priority > another.priority ? 1
					: priority < another.priority ? -1 : 0;
		}

		/**
		 * Times are Unix seconds, and 0 leaves that side open. With start 0 and end 1000, a
		 * current time of 999 is available and 1001 is not.
		 */
		public boolean isTimeAvailable() {
			int current = (int) (System.currentTimeMillis() / 1000);
			return !(start != 0 && current < start)
					&& !(end != 0 && current > end);
		}

	}

	/**
	 * Business marker drawn as a bitmap snapshot of an inflated layout, as a bubble or a pin. Each
	 * form's bitmap is cached under a key taken from its container view, so it is only rebuilt
	 * when missing from the cache.
	 */
	private class CMMapBusinessOverlayItem extends TCTileMapOverlayItem {

		static final int TYPE_POP = 0;
		static final int TYPE_PIN = 1;
		private View layout;
		private String popDrawerKey;
		private String pinDrawerKey;
		private int currentType;
		private BusinessData businessInfo;

		private FrameLayout business_pop_comtainer;
		private View business_pin_comtainer;

		private ImageView layout_main_map_pin_pic;
		private TextView layout_main_map_pin_txt;

		private TextView pop_layout_hotel_txt0;
		private TextView pop_layout_hotel_txt1;
		private TextView pop_layout_hotel_txt2;
		private TextView pop_layout_hotel_txt3;

		private TextView pop_layout_restraunt_txt0;
		private TextView pop_layout_restraunt_txt1;

		private TextView tuan_pop_title;
		private TextView tuan_pop_content;
		private ImageView tuan_pop_icon;

		public CMMapBusinessOverlayItem(Station station,
				BusinessData businessInfo) {
			super(new Point((int) station.dotX, (int) station.dotY));
			this.businessInfo = businessInfo;
		}

		/**
		 * Called by updateBusinessPops before every display decision.
		 */
		public void update(int type) {
			currentType = type;
			setBitmapCacheKey(null);
		}

		@Override
		protected void initOffset() {
		}

		/**
		 * Inflates the shared pin layout once, then adds the bubble layout that matches the data's
		 * type.
		 */
		private void initView() {
			layout = getActivity().getLayoutInflater().inflate(
					R.layout.layout_main_map_business_item, null);
			business_pop_comtainer = (FrameLayout) layout
					.findViewById(R.id.business_pop_comtainer);
			business_pin_comtainer = layout
					.findViewById(R.id.business_pin_comtainer);

			layout_main_map_pin_pic = (ImageView) business_pin_comtainer
					.findViewById(R.id.layout_main_map_pin_pic);
			layout_main_map_pin_txt = (TextView) business_pin_comtainer
					.findViewById(R.id.layout_main_map_pin_txt);

			if (businessInfo instanceof Hotel) {
				View pop = getActivity().getLayoutInflater().inflate(
						R.layout.layout_main_map_pop_hotel, null);
				business_pop_comtainer.addView(pop);
				pop_layout_hotel_txt0 = (TextView) pop
						.findViewById(R.id.pop_layout_hotel_txt0);
				pop_layout_hotel_txt1 = (TextView) pop
						.findViewById(R.id.pop_layout_hotel_txt1);
				pop_layout_hotel_txt2 = (TextView) pop
						.findViewById(R.id.pop_layout_hotel_txt2);
				pop_layout_hotel_txt3 = (TextView) pop
						.findViewById(R.id.pop_layout_hotel_txt3);
			} else if (businessInfo instanceof Food) {
				View pop = getActivity().getLayoutInflater().inflate(
						R.layout.layout_main_map_pop_food, null);
				business_pop_comtainer.addView(pop);
				pop_layout_restraunt_txt0 = (TextView) pop
						.findViewById(R.id.pop_layout_restraunt_txt0);
				pop_layout_restraunt_txt1 = (TextView) pop
						.findViewById(R.id.pop_layout_restraunt_txt1);
			} else if (businessInfo instanceof TuanData) {
				View pop = getActivity().getLayoutInflater().inflate(
						R.layout.layout_main_map_pop_tuan, null);
				business_pop_comtainer.addView(pop);
				tuan_pop_title = (TextView) pop
						.findViewById(R.id.tuan_pop_title);
				tuan_pop_content = (TextView) pop
						.findViewById(R.id.tuan_pop_content);
				tuan_pop_icon = (ImageView) pop.findViewById(R.id.tuan_pop_icon);
			}
		}

		/**
		 * Inflates the views on first use. For the current type it reuses the cached bitmap;
		 * otherwise it fills the views, shows only that form's container, snapshots it and caches
		 * it. Offsets anchor the bottom of the picture on the station.
		 */
		@Override
		protected Bitmap initDrawer() {
			if (layout == null)
				initView();

			Bitmap drawBitmap = null;
			switch (currentType) {
			case TYPE_POP:
				if (popDrawerKey == null) {
					drawBitmap = null;
				} else {
					drawBitmap = tcBitmap.getBitmap(popDrawerKey);
				}
				if (drawBitmap == null) {
					business_pop_comtainer.setVisibility(View.VISIBLE);
					business_pin_comtainer.setVisibility(View.GONE);
					if (businessInfo instanceof Hotel) {
						Hotel hotel = ((Hotel) businessInfo);
						// A lowest price of 0 hides the price texts in the bubble.
						if (hotel.lowestPrice == 0) {
							pop_layout_hotel_txt0.setVisibility(View.GONE);
							pop_layout_hotel_txt2.setVisibility(View.GONE);
							pop_layout_hotel_txt3.setVisibility(View.GONE);
						} else {
							pop_layout_hotel_txt0.setVisibility(View.VISIBLE);
							pop_layout_hotel_txt2.setVisibility(View.VISIBLE);
							pop_layout_hotel_txt3.setVisibility(View.VISIBLE);
						}
						pop_layout_hotel_txt0.setText(String.valueOf(hotel.lowestPrice));
						pop_layout_hotel_txt1.setText(String
								.valueOf(hotel.total));
					} else if (businessInfo instanceof Food) {
						Food food = ((Food) businessInfo);
						pop_layout_restraunt_txt0.setText(food.lable);
						pop_layout_restraunt_txt1.setText(String
								.valueOf((int) food.price));
					} else if (businessInfo instanceof TuanData) {
						TuanData tuanData = ((TuanData) businessInfo);

						// With a price, the title reads "<price>， <shop>"; without one, only the
						// shop.
						tuan_pop_title.setText(TextUtils
								.isEmpty(tuanData.price) ? tuanData.lable
								: (tuanData.price + "， " + tuanData.lable));
						tuan_pop_content.setText(tuanData.promotion);
						if (tuanData.catagory == 1) {
							tuan_pop_icon
									.setImageResource(R.drawable.cm_tuan_pop_cu);
							business_pop_comtainer
									.setBackgroundResource(R.drawable.cm_main_map_pop_bg_hotel);
						} else if (tuanData.catagory == 2) {
							tuan_pop_icon
									.setImageResource(R.drawable.cm_tuan_pop_tuan);
							business_pop_comtainer
									.setBackgroundResource(R.drawable.cm_main_map_pop_bg_food);
						}
					}

					// The key is the container's toString, which differs between container
					// instances, so each item caches its own bubble bitmap.
					popDrawerKey = business_pop_comtainer.toString();
					drawBitmap = tcBitmap.getBitmap(popDrawerKey);
					if (drawBitmap == null) {
						drawBitmap = TCUtil.takeViewShot(business_pop_comtainer);
						tcBitmap.setBitmap(popDrawerKey, drawBitmap);
						setBitmapCacheKey(popDrawerKey);
					}
				}
				// Bubble anchored at its bottom centre.
				setOffsetX(-drawBitmap.getWidth() / 2);
				setOffsetY(-drawBitmap.getHeight());
				break;
			case TYPE_PIN:
				if (pinDrawerKey == null) {
					drawBitmap = null;
				} else {
					drawBitmap = tcBitmap.getBitmap(pinDrawerKey);
				}
				if (drawBitmap == null) {
					business_pop_comtainer.setVisibility(View.GONE);
					business_pin_comtainer.setVisibility(View.VISIBLE);

					if (businessInfo instanceof Hotel) {
						layout_main_map_pin_pic
								.setImageResource(R.drawable.cm_main_map_pin_hotel);
						Hotel hotel = ((Hotel) businessInfo);
						if (hotel.lowestPrice == 0) {
							layout_main_map_pin_txt.setVisibility(View.GONE);
						} else {
							layout_main_map_pin_txt
									.setVisibility(View.VISIBLE);
							// Shows the lowest price as a whole number inside the "¥…起" pattern.
							layout_main_map_pin_txt.setText(String.format(
									"¥%1$d起", hotel.lowestPrice));
						}
					} else if (businessInfo instanceof Food) {
						layout_main_map_pin_pic
								.setImageResource(R.drawable.cm_main_map_pin_food);
						layout_main_map_pin_txt.setText(businessInfo.total
								+ "家");
					} else if (businessInfo instanceof TuanData) {
						TuanData tuanData = ((TuanData) businessInfo);
						if (tuanData.catagory == 1) {
							layout_main_map_pin_pic
									.setImageResource(R.drawable.cm_main_map_pin_hotel);
							layout_main_map_pin_txt
									.setBackgroundResource(R.drawable.cm_main_map_pin_tuan_cu);
						} else if (tuanData.catagory == 2) {
							layout_main_map_pin_pic
									.setImageResource(R.drawable.cm_main_map_pin_food);
							layout_main_map_pin_txt
									.setBackgroundResource(R.drawable.cm_main_map_pin_tuan_tuan);
						}
					}

					// Same per-container key scheme as the bubble, for the pin bitmap.
					pinDrawerKey = business_pin_comtainer.toString();
					drawBitmap = tcBitmap.getBitmap(pinDrawerKey);
					if (drawBitmap == null) {
						drawBitmap = TCUtil.takeViewShot(business_pin_comtainer);
						tcBitmap.setBitmap(pinDrawerKey, drawBitmap);
						setBitmapCacheKey(pinDrawerKey);
					}
				}
				setOffsetX(-layout_main_map_pin_pic.getWidth() / 2);
				setOffsetY(-drawBitmap.getHeight());
				break;
			}

			return drawBitmap;
		}
	}

	/**
	 * Route built from an ordered node path: segments on one line, transfers between them, station
	 * count, total time and last-train times.
	 */
	public class Route {

		public ArrayList<Metro.Node> routeNodes;
		public ArrayList<RouteLine> routeLines;
		public ArrayList<RouteExchage> routeExchages;
		public int stationCount;
		public int during;
		public String firstTime;
		public String lastTime;

		/**
		 * Two routes are equal if they are the same object or their node id sequences match.
		 */
		@Override
		public boolean equals(Object o) {
			boolean isValueEqual = false;
			if (o instanceof Route) {
				Route oRoute = (Route) o;
				if (oRoute.routeNodes.size() == routeNodes.size()) {
					isValueEqual = true;
					for (int i = 0; i < routeNodes.size(); i++) {
						isValueEqual &= routeNodes.get(i).nodeId == oRoute.routeNodes
								.get(i).nodeId;
						if (isValueEqual == false)
							break;
					}
				}
			}
			return super.equals(o) || isValueEqual;
		}

		/**
		 * Walks the nodes: a node on the same line extends the current segment, and a line change
		 * closes it and opens a new segment joined by a transfer. stationCount counts nodes minus
		 * line changes. For example, A1 B1 B2 C2 (letter station, digit line) gives segments [A1
		 * B1] and [B2 C2], one transfer B1 to B2, and 3 stations.
		 */
		public Route(ArrayList<Metro.Node> routeNodes) {
			this.routeNodes = routeNodes;
			routeLines = new ArrayList<Route.RouteLine>();
			routeExchages = new ArrayList<Route.RouteExchage>();
			stationCount = 0;

			RouteLine currentLine = null;
			Node preNode = null;
			RouteExchage routeExchage;
			for (int i = 0; i < routeNodes.size(); i++) {
				Node node = routeNodes.get(i);
				if (preNode == null) {
					currentLine = new RouteLine(node.lineId);
					routeLines.add(currentLine);
					currentLine.routeLineNodes.add(node);
					preNode = node;
				} else {
					if (preNode.lineId == node.lineId) {
						currentLine.routeLineNodes.add(node);
						preNode = node;
					} else {
						// computeRouteLineInfo returns false for a one-node segment. That segment
						// and its transfer are then undone, the previous segment becomes current
						// again, and the node is reprocessed so one transfer joins the earlier
						// segment directly.
						if (currentLine.computeRouteLineInfo(node.lineId)) {
							routeExchage = new RouteExchage(preNode.nodeId,
									node.nodeId);
							routeExchages.add(routeExchage);

							currentLine = new RouteLine(node.lineId);
							routeLines.add(currentLine);
							currentLine.routeLineNodes.add(node);
							preNode = node;
						} else {
							routeLines.remove(currentLine);
							routeExchages.remove(routeExchages.size() - 1);
							currentLine = routeLines.get(routeLines.size() - 1);
							preNode = routeNodes.get(i - 2);
							i--;
						}
						stationCount--;
					}
				}
				stationCount++;
			}
			// The final segment is closed with its own line id.
			currentLine.computeRouteLineInfo(preNode.lineId);

			during = 0;
			int lastTimeInt = Integer.MAX_VALUE;
			// Each segment's last-train time is reduced by the ride and transfer times before it,
			// giving the latest start that still makes that train. The smallest value is kept.
			// Example: segment 0 ends at 1380 with 10 ride and 5 transfer, and segment 1 ends at
			// 1390; 1390 - 15 = 1375, so 1375 wins.
			for (int i = 0; i < routeLines.size(); i++) {
				if (i > 0)
					for (int j = 0; j < i; j++) {
						routeLines.get(i).lastTimeInt -= routeExchages.get(j)
								.getDuring()
								+ routeLines.get(j).during;
					}
				if (lastTimeInt > routeLines.get(i).lastTimeInt)
					lastTimeInt = routeLines.get(i).lastTimeInt;
				during += routeLines.get(i).during;
				if (i < routeLines.size() - 1)
					during += routeExchages.get(i).getDuring();
			}
			// The first segment gets the route-wide latest start, and later segments are pushed
			// forward by the times before them. Each segment also learns the next segment's
			// direction.
			routeLines.get(0).setLastTimeInt(lastTimeInt);
			for (int i = 1; i < routeLines.size(); i++) {
				routeLines.get(i - 1).nextdirection = routeLines.get(i).direction;
				routeLines.get(i).setLastTimeInt(
						routeLines.get(i - 1).lastTimeInt
								+ routeLines.get(i - 1).during
								+ routeExchages.get(i - 1).getDuring());
			}
			// The route's times are those of its first segment.
			firstTime = routeLines.get(0).fisrtTime;
			lastTime = routeLines.get(0).lastTime;
		}

		/**
		 * One ride on a single line: its nodes, direction text, first and last train, and ride
		 * time.
		 */
		public class RouteLine {

			public final int lineId;
			public String direction;
			public int nextLineId;
			public String nextdirection;
			public ArrayList<Metro.Node> routeLineNodes;
			public int during;
			public String fisrtTime;
			public int fisrtTimeInt;
			public String lastTime;
			public int lastTimeInt;

			public RouteLine(int lineId) {
				this.lineId = lineId;
				routeLineNodes = new ArrayList<Metro.Node>();
			}

			/**
			 * Needs at least two nodes, otherwise it returns false. It keeps destination entries
			 * that match the first edge at the first station and the last edge at the
			 * second-to-last station with the same destination, and assumes at least one exists.
			 * The entry with the latest last train is used. Direction is the next station's name
			 * on loop lines and the destination's name elsewhere. Ride time is the sum of edge
			 * real times.
			 */
			public boolean computeRouteLineInfo(int nextLineId) {
				if (routeLineNodes.size() > 1) {
					this.nextLineId = nextLineId;
					int nodeId0 = routeLineNodes.get(0).nodeId;
					int nodeId1 = routeLineNodes.get(1).nodeId;
					Station station0 = metro.stations.get(metro.nodes
							.get(nodeId0).stationId);
					int nodeId3 = routeLineNodes.get(routeLineNodes.size() - 2).nodeId;
					int nodeId4 = routeLineNodes.get(routeLineNodes.size() - 1).nodeId;
					Station station1 = metro.stations.get(metro.nodes.get(nodeId3).stationId);
					LineStationDest lineStationDest0, lineStationDest1;
					ArrayList<LineStationDest> commonLineStationDests = new ArrayList<Metro.LineStationDest>();
					for (Iterator<LineStationDest> iterator0 = station0.stationLineStationDests
							.iterator(); iterator0.hasNext();) {
						lineStationDest0 = iterator0.next();
						if (lineStationDest0.nodeId != nodeId0
								|| lineStationDest0.nextNodeId != nodeId1)
							continue;
						for (Iterator<LineStationDest> iterator1 = station1.stationLineStationDests
								.iterator(); iterator1.hasNext();) {
							lineStationDest1 = iterator1.next();
							if (lineStationDest1.nodeId != nodeId3
									|| lineStationDest1.nextNodeId != nodeId4
									|| lineStationDest0.destId != lineStationDest1.destId)
								continue;
							commonLineStationDests.add(lineStationDest0);
						}
					}
					Collections.sort(commonLineStationDests,
							new Comparator<LineStationDest>() {

								@Override
								public int compare(LineStationDest lhs,
										LineStationDest rhs) {
									return lhs.lastMetroTimeInt > rhs.lastMetroTimeInt ? 1
											: (lhs.lastMetroTimeInt < rhs.lastMetroTimeInt ? -1
													: 0);
								}
							});
					LineStationDest lastLineStationDest = commonLineStationDests
							.get(commonLineStationDests.size() - 1);
					if (metro.lines.get(lineId).isLoop) {
						direction = metro.stations
								.get(routeLineNodes.get(1).stationId).stationName;
					} else {
						direction = metro.destinations
								.get(lastLineStationDest.destId);
					}
					fisrtTime = lastLineStationDest.firstMetroTime;
					fisrtTimeInt = lastLineStationDest.firstMetroTimeInt;
					lastTimeInt = lastLineStationDest.lastMetroTimeInt;
					during = 0;
					Edge edge;
					for (int i = 0; i < routeLineNodes.size() - 1; i++) {
						edge = metro.edges
								.get(metro.new EdgeKey(routeLineNodes.get(i).nodeId, routeLineNodes.get(i + 1).nodeId));
						during += edge.getRealTime();
					}
					return true;
				} else
					return false;
			}

			/**
			 * Stores the text and its parsed integer form together.
			 */
			public void setLastTime(String lastTime) {
				this.lastTime = lastTime;
				lastTimeInt = metro.new LineStationDest()
						.timeString2Int(lastTime, true);
			}
			/**
			 * Stores the integer and the text made from it together.
			 */
			public void setLastTimeInt(int lastTimeInt) {
				this.lastTimeInt = lastTimeInt ;
				lastTime = metro.new LineStationDest().timeInt2String(lastTimeInt);
			}
		}
		
		/**
		 * Transfer between the last node of one segment and the first node of the next, timed by
		 * the real time of the edge joining them.
		 */
		public class RouteExchage {

			public final int startNodeId;
			public final int endNodeId;
			public final int time;
			public int walk;
			public String walkNote;

			public RouteExchage(int startNodeId, int endNodeId) {
				this.startNodeId = startNodeId;
				this.endNodeId = endNodeId;
				Edge edge = metro.edges
						.get(metro.new EdgeKey(startNodeId, endNodeId));
				time = edge.getRealTime();
			}

			/**
			 * Returns the transfer's edge time.
			 */
			public int getDuring() {
				return time;
			}

		}
	}
}
