/*
 * Hosts the metro map screen: it embeds a CMTileMapFragment as a child, binds CMService for
 * route-alert state, and wires the notice, zoom, locate, station-list and search buttons to the
 * map. setMapMode must run after onCreateView because it uses views created there. It switches
 * between metro mode, with a station search title and a bookmark button, and business mode for a
 * hotel or food category, with a list button, a search title and an optional first-time guide
 * dialog. Location uses the Baidu LocationClient, handles one fix per tap and maps that fix to the
 * nearest station in the current city. onDestroyView stops location, unbinds the service and
 * removes the child map.
 */
package com.tc.cm.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.tc.TCFragment;
import com.tc.TCService;
import com.tc.TCServiceConnection;
import com.tc.TCStatusListener;
import com.tc.TCTrackAgent;
import com.tc.TCUtil;
import com.tc.TCWebViewActivity;
import com.tc.cm.CMApplication;
import com.tc.cm.CMData;
import com.tc.cm.CMService;
import com.tc.cm.activity.CMLinesActivity;
import com.tc.cm.activity.CMMainMapActivity;
import com.tc.cm.activity.CMMultiSearchActivity;
import com.tc.cm.activity.CMRouteActivity;
import com.tc.cm.activity.CMWebAppActivity;
import com.tc.cm.hk.R;

import java.util.ArrayList;

public class CMMainMapFragment extends TCFragment implements View.OnClickListener {

    /**
     * Request code for the station search. Its result carries a station index, and that station is
     * shown in a popup on the map.
     */
    private static final int CALL_SEARCH_STATION = 7;
    /**
     * Request code handled in onActivityResult. On RESULT_OK the map's marked station is reset.
     */
    public static final int CALL_SELECT_MARKING_LINE = 17;

    /**
     * Blinking animation for the notice button. It is created on first use and then reused.
     */
    private Animation mainmapAnimation;

    /**
     * true means metro map mode and false means the business map for businessCategory. isLocating
     * stays set while a location request is outstanding, so repeated taps do not start another
     * one.
     */
    private boolean isMetroOrBusinessMode, isLocating;
    private CMData.Metro metro;

    private LocationClient locationClient;
    private BDLocationListener locationListener;

    private ImageView mainmap_notice, mainmap_zoom_in, mainmap_zoom_out;
    private View mainmap_locate, mainmap_bottom_center_area;
    private CMTileMapFragment main_tilemap_fragment;
    private CMTileSearchFragment tileSearchFragment;
    private Dialog guideDialog;

    private CMApplication cmApplication;
    private CMService cmService;
    /**
     * Set only in business mode. "hotel" and "food" choose the search hint, the guide image and
     * the analytics labels. Any other value leaves the hint unchanged and gives an empty analytics
     * category in onClick.
     */
    private String businessCategory;

    /**
     * cmService stays null until onServiceConnected runs, and onResume checks for that before
     * refreshing the notice button.
     */
    private TCServiceConnection tcServiceConnection = new TCServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       TCService.TCServiceBinder tcServiceBinder) {
            cmService = (CMService) tcServiceBinder.getTCService();
            // Refreshes at once, so a route alert the service already holds appears without
            // waiting for the next onResume.
            refreshCellNoticeBtn();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Kept for nearest-station lookups during location and for resolving search results by
        // index.
        metro = CMData.getInstance().getMetro();
        cmApplication = (CMApplication) getActivity().getApplication();
        View layout = inflater.inflate(R.layout.fragment_mainmap, null);
        initTCActionbarFromView(layout);

        setLeftAction(R.drawable.tc_action_bar_back,
                TC_NO_RES_ID, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        getActivity().onBackPressed();
                    }
                });

        mainmap_notice = (ImageView) layout.findViewById(R.id.mainmap_notice);
        mainmap_notice.setOnClickListener(this);

        mainmap_zoom_in = (ImageView) layout.findViewById(R.id.mainmap_zoom_in);
        mainmap_zoom_in.setOnClickListener(this);
        mainmap_zoom_out = (ImageView) layout
                .findViewById(R.id.mainmap_zoom_out);
        mainmap_zoom_out.setOnClickListener(this);
        // Zoom-out starts dimmed and changes only when onMapZoom reports a level.
        mainmap_zoom_out.setAlpha(150);
        mainmap_locate = layout.findViewById(R.id.mainmap_locate);
        mainmap_locate.setOnClickListener(this);

        mainmap_bottom_center_area = layout.findViewById(R.id.mainmap_bottom_center_area);
        layout.findViewById(R.id.mainmap_stations).setOnClickListener(this);
        layout.findViewById(R.id.mainmap_search).setOnClickListener(this);

        main_tilemap_fragment = new CMTileMapFragment();
        // The commit runs asynchronously, so the flag and listener below are set on the instance
        // before it is attached.
        getChildFragmentManager().beginTransaction()
                .add(R.id.mainmap_fragment_container, main_tilemap_fragment)
                .commit();
        main_tilemap_fragment.setIsDoDjisktra(false);
        main_tilemap_fragment
                .setCMTileMapListener(new CMTileMapFragment.CMTileMapFragmentListener() {

                    @Override
                    public void onStationSelect() {
                        // tileSearchFragment exists only in metro mode, so in business mode a
                        // station selection refreshes nothing here.
                        if (tileSearchFragment != null) {
                            tileSearchFragment.refreshTitle();
                        }
                    }

                    @Override
                    public void onRouteComputed(CMTileMapFragment.Route route) {
                        // Every computed route opens CMRouteActivity. The route object itself is
                        // not put into the intent.
                        startActivity(new Intent(getActivity(),
                                CMRouteActivity.class));
                    }

                    @Override
                    public void onMapZoom(int maxZoomLevel, int currentLevel) {
                        // maxZoomLevel is the bound where zoom-out is dimmed and 0 is where zoom-in is
                        // dimmed. Alpha 150 dims a button and 255 restores it.
                        if (currentLevel == 0) {
                            mainmap_zoom_in.setAlpha(150);
                        } else {
                            mainmap_zoom_in.setAlpha(255);
                        }

                        if (currentLevel == maxZoomLevel) {
                            mainmap_zoom_out.setAlpha(150);
                        } else {
                            mainmap_zoom_out.setAlpha(255);
                        }
                    }
                });
        // BIND_AUTO_CREATE creates CMService if it is not already running. The binder arrives
        // later in tcServiceConnection, and onDestroyView unbinds it.
        getHostActivty()
                .bindService(
                        new Intent(getHostActivty(), CMService.class),
                        tcServiceConnection, Context.BIND_AUTO_CREATE);
        return layout;
    }

    /**
     * Must be called after onCreateView, because it touches mainmap_bottom_center_area and the
     * action bar. For example, (true, null, data) shows the bottom station/search area, a bookmark
     * button and a station search title. (false, "food", data) hides that area and shows a list
     * button and the food search hint. In both cases the mode, category and data are passed on to
     * the tile map at the end.
     */
    public void setMapMode(boolean isMetroOrBusinessMode,
                           String businessCategory,
                           ArrayList<CMMainFragment.BusinessData> businessDatas) {
        this.isMetroOrBusinessMode = isMetroOrBusinessMode;
        mainmap_bottom_center_area.setVisibility(isMetroOrBusinessMode ? View.VISIBLE
                : View.GONE);
        if (isMetroOrBusinessMode) {
            setRightAction(R.drawable.cm_action_bar_fav,
                    TC_NO_RES_ID,
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            ((CMMainMapActivity) getHostActivty()).showRight();
                            TCTrackAgent.onEvent("Bookmark");
                        }
                    });

            // A new search title fragment is built on every metro-mode call.
            tileSearchFragment = new CMTileSearchFragment();
            tileSearchFragment.setOnInitListener(new TCStatusListener() {

                @Override
                public void onTCStatus(boolean isSucess, Object obj) {
                    // Once the title has initialised, its height is set to the measured height of
                    // the action bar's left button.
                    tileSearchFragment
                            .setHeight(tc_action_bar_left_btn.getMeasuredHeight());
                }
            });

            tileSearchFragment.setOnClearListener(new TCStatusListener() {

                @Override
                public void onTCStatus(boolean isSucess, Object obj) {
                    // Clearing the search makes the map re-check its current status, the same as
                    // onResume does.
                    main_tilemap_fragment.checkCurrentStatus();
                }
            });
            setMidAction(tileSearchFragment);
        } else {
            setRightAction(com.tc.R.drawable.tc_action_bar_list,
                    TC_NO_RES_ID,
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            String detailUrl = CMWebAppActivity
                                    .getDetailURL(CMMainMapFragment.this.businessCategory);
                            // getDetailURL may return null. In that case no page opens, but the
                            // analytics event below is still sent.
                            if (detailUrl != null) {
                                startActivity(new Intent(cmApplication,
                                        CMWebAppActivity.class)
                                        .putExtra(
                                                CMWebAppActivity.KEY_IS_POI_LIST,
                                                true)
                                        .putExtra(
                                                TCWebViewActivity.INTENT_KEY_URL,
                                                detailUrl)
                                        .putExtra(
                                                CMWebAppActivity.KEY_POI_CATEGORY,
                                                CMMainMapFragment.this.businessCategory));
                            }
                            cmApplication.getGoogleAnalyticsAgent().onEvent(
                                    "hotel"
                                            .equals(CMMainMapFragment.this.businessCategory) ? "开房页"
                                            : "饭局页", "地图列表图标点击");
                        }
                    });

            // The title view works as a button. Its edit area is hidden, so a tap opens
            // CMMultiSearchActivity with the category instead of accepting typed input.
            View view = getActivity().getLayoutInflater().inflate(
                    R.layout.layout_title_multisearch, null);
            view.findViewById(R.id.title_multisearch_et_area).setVisibility(
                    View.GONE);
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    startActivity(new Intent(cmApplication,
                            CMMultiSearchActivity.class).putExtra(
                            "KEY_POI_CATEGORY", CMMainMapFragment.this.businessCategory));

                    cmApplication.getGoogleAnalyticsAgent().onEvent(
                            "hotel"
                                    .equals(CMMainMapFragment.this.businessCategory) ? "开房页" : "饭局页",
                            "地图搜索框");
                }
            });
            setMidAction(view);
            // Stored after the listeners above are created. Those listeners read this field when
            // clicked rather than capturing the method argument.
            this.businessCategory = businessCategory;
            TextView title_multisearch_tv = (TextView) view
                    .findViewById(R.id.title_multisearch_tv);
            if ("hotel".equals(businessCategory)) {
                title_multisearch_tv.setText("输入地铁站搜索附近酒店");
            } else if ("food"
                    .equals(businessCategory)) {
                title_multisearch_tv.setText("输入地铁站搜索附近餐厅");
            }

            // The guide shows only when CMData reports the business list's first display. It
            // places an arrow at the top right and a category image centred below it.
            if (CMData.getInstance().isFristShowBusinessList()) {
                RelativeLayout relativeLayout = new RelativeLayout(
                        getActivity());
                // Tapping anywhere on the guide layout dismisses it through the guideDialog field,
                // which is assigned below before the dialog is shown.
                relativeLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        guideDialog.dismiss();
                    }
                });
                ImageView right = new ImageView(getActivity());
                right.setImageResource(R.drawable.cm_business_list_guide_arrow);
                right.setAdjustViewBounds(true);
                RelativeLayout.LayoutParams rightLayoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                rightLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                rightLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                relativeLayout.addView(right, rightLayoutParams);

                ImageView left = new ImageView(getActivity());
                if ("food"
                        .equals(businessCategory)) {
                    left.setImageResource(R.drawable.cm_business_list_guide_food);
                } else {
                    left.setImageResource(R.drawable.cm_business_list_guide_hotel);
                }
                left.setAdjustViewBounds(true);
                RelativeLayout.LayoutParams leftLayoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                leftLayoutParams
                        .addRule(RelativeLayout.CENTER_HORIZONTAL);

                // The arrow is measured first, so its height plus 5 dp can push the category image
                // down below it.
                TCUtil.measureView(right);
                leftLayoutParams
                        .setMargins(
                                0,
                                right.getMeasuredHeight()
                                        + getHostActivty().tcActivityAbstractClass
                                        .dp2px(5), 0, 0);
                relativeLayout.addView(left, leftLayoutParams);
                guideDialog = getHostActivty().tcActivityAbstractClass
                        .getTCDialog(relativeLayout, true, true, true, true);
                guideDialog.show();
            }
        }
        // Runs in both modes, so the tile map always receives the same mode, category and data as
        // this fragment.
        main_tilemap_fragment.setMapMode(isMetroOrBusinessMode,
                businessCategory, businessDatas);
    }

    @Override
    public void onDestroyView() {
        // Teardown order: stop location and its listener, unbind the service, and remove the child
        // map with state loss allowed in case state is already saved. Then clear the application's
        // route before calling super.
        cancelLocate();
        getHostActivty().unbindService(tcServiceConnection);
        getChildFragmentManager().beginTransaction()
                .remove(main_tilemap_fragment).commitAllowingStateLoss();
        cmApplication.setRouteEmpty();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Before binding completes, cmService is null, and onServiceConnected performs the first
        // refresh instead.
        if (cmService != null) {
            refreshCellNoticeBtn();
        }
        if (tileSearchFragment != null) {
            tileSearchFragment.refreshTitle();
        }
        // Re-checks the map status every time the screen returns to the foreground.
        main_tilemap_fragment.checkCurrentStatus();
    }

    /**
     * Returns the width of the action bar's right button. This is 0 until the button has been laid
     * out.
     */
    public int getRightBtnWidth() {
        return tc_action_bar_right_btn.getWidth();
    }

    /**
     * Acts only in metro mode. If the service has no autoNoticeRoute, the button is hidden and its
     * animation cleared. Otherwise it is shown blinking, with the red image when noticeBgColor
     * equals cm_notice_red and the green image for any other colour.
     */
    private void refreshCellNoticeBtn() {
        if (isMetroOrBusinessMode) {
            if (cmService.autoNoticeRoute == null) {
                mainmap_notice.setAnimation(null);
                mainmap_notice.setVisibility(View.GONE);
            } else {
                if (mainmapAnimation == null) {
                    mainmapAnimation = CMMainFragment
                            .getNoticeAnimation(cmApplication);
                }
                if (cmService.noticeBgColor == getResources().getColor(
                        R.color.cm_notice_red)) {
                    mainmap_notice.setImageResource(R.drawable.cm_mainmap_notice_red);
                } else {
                    mainmap_notice
                            .setImageResource(R.drawable.cm_mainmap_notice_green);
                }
                mainmap_notice.startAnimation(mainmapAnimation);
                mainmap_notice.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CALL_SELECT_MARKING_LINE) {
            if (resultCode == Activity.RESULT_OK) {
                main_tilemap_fragment.resetMarkedStation();
            }
        } else if (requestCode == CALL_SEARCH_STATION) {
            if (resultCode == Activity.RESULT_OK) {
                // The result extra is a station index into metro.stations, and it defaults to 0
                // when the extra is missing.
                CMData.Metro.Station station = metro.stations.get(data.getIntExtra(
                        CMMultiSearchActivity.KET_STATION_RESULT, 0));
                if (station != null) {
                    main_tilemap_fragment.showPopView(station);
                }
            }
        } else {
            // Request codes other than the two above go to the base class.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Every tap shows the toast, but a new request starts only when isLocating is false. The
     * listener clears that flag after its first callback.
     */
    private void doLocate() {
        Toast.makeText(getActivity(), "定位中......", Toast.LENGTH_SHORT).show();
        if (!isLocating) {
            isLocating = true;
            if (locationClient == null) {
                locationClient = new LocationClient(getActivity());
            }
            // Options are rebuilt on every request: high accuracy, the "bd09ll" coordinate type, a
            // 5000 ms scan span and address lookup, which supplies getCity below.
            LocationClientOption option = new LocationClientOption();
            option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
            option.setCoorType("bd09ll");
            option.setScanSpan(5000);
            option.setIsNeedAddress(true);
            locationClient.setLocOption(option);
            locationClient.start();

            if (locationListener == null) {
                locationListener = new BDLocationListener() {

                    @Override
                    public void onReceiveLocation(BDLocation location) {
                        if (location != null) {
                            System.out.println(location.getLatitude());
                            System.out.println(location.getLongitude());
                        }

                        // A location that is null, or has Double.MIN_VALUE in either coordinate,
                        // counts as a failed fix.
                        if (location == null
                                || location.getLatitude() == Double.MIN_VALUE
                                || location.getLongitude() == Double.MIN_VALUE) {
                            Toast.makeText(getActivity(), "定位失败，请重试",
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            if (metro.isBaiduLoactionInThisCity(
                                    location.getLatitude(), location.getLongitude())) {
                                // Inside the city, the nearest station is used. Metro mode opens
                                // its popup, and business mode marks the station's dot coordinates
                                // truncated to int.
                                CMData.Metro.Station station = metro.getNearestStation(
                                        location.getLatitude(),
                                        location.getLongitude(), true);
                                if (isMetroOrBusinessMode) {
                                    main_tilemap_fragment.showPopView(station);
                                } else {
                                    main_tilemap_fragment.showLocate(
                                            (int) station.dotX,
                                            (int) station.dotY);
                                }
                            } else {
                                // Outside the city, an empty city name is reported as a network
                                // failure. Otherwise a dialog names the detected city, which is
                                // passed twice to the format string.
                                if (TextUtils.isEmpty(location.getCity())) {
                                    Toast.makeText(getActivity(), "未连接网络，定位失败",
                                            Toast.LENGTH_SHORT).show();
                                } else {
                                    new AlertDialog.Builder(getActivity())
                                            .setTitle("提示")
                                            .setMessage(
                                                    getString(
                                                            R.string.cm_location_wrong_warnning,
                                                            location.getCity(),
                                                            location.getCity()))
                                            .setPositiveButton(
                                                    android.R.string.ok, null)
                                            .show();
                                }
                            }
                            // Logged for every fix with valid coordinates, including fixes outside
                            // the city.
                            TCTrackAgent.onEvent("LocatedSuccessfully");
                        }
                        // Whatever the outcome, the client is stopped and the flag cleared, so
                        // each tap leads to at most one handled callback.
                        cancelLocate();
                        isLocating = false;
                    }
                };
            }
            locationClient.registerLocationListener(locationListener);
            locationClient.requestLocation();
        }
    }

    /**
     * Unregisters the listener and stops the client. It does nothing if no client was ever
     * created.
     */
    private void cancelLocate() {
        if (locationClient != null) {
            if (locationListener != null) {
                locationClient.unRegisterLocationListener(locationListener);
            }
            locationClient.stop();
        }
    }

    @Override
    public void onClick(View v) {
        // Analytics category for the map buttons. "hotel" and "food" map to their page labels, and
        // anything else, including metro mode, stays empty.
        String category = "";
        if ("hotel".equals(businessCategory)) {
            category = "开房页地图";
        } else if ("food".equals(businessCategory)) {
            category = "饭局页地图";
        }
        switch (v.getId()) {
            case R.id.mainmap_notice:
                // Copies the service's start and end points and route mode into the application,
                // then opens CMRouteActivity with KEY_IS_COMING_FROM_HIS set to true.
                cmApplication.setRoute(cmService.startStation,
                        cmService.startName, cmService.startCategory,
                        cmService.startPoiId, cmService.startLatitude,
                        cmService.startLongitude, cmService.endStation,
                        cmService.endName, cmService.endCategory,
                        cmService.endPoiId, cmService.endLatitude,
                        cmService.endLongitude,
                        cmService.djisktraModeMoreEffectOrLessExchange);

                startActivity(new Intent(getActivity(), CMRouteActivity.class)
                        .putExtra(CMRouteActivity.KEY_IS_COMING_FROM_HIS, true));
                TCTrackAgent.onEvent("Alarm");
                break;
            case R.id.mainmap_stations:
                startActivity(new Intent(getActivity(), CMLinesActivity.class));
                TCTrackAgent.onEvent("StationBtn");

                cmApplication.getGoogleAnalyticsAgent().onEvent("地铁查询页面",
                        "车站");
                break;
            case R.id.mainmap_search:
                // Opened for a result with the station flag set. The chosen station comes back
                // through CALL_SEARCH_STATION in onActivityResult.
                startActivityForResult(
                        new Intent(cmApplication, CMMultiSearchActivity.class)
                                .putExtra(CMMultiSearchActivity.KET_IS_STATION_OR_POI, true),
                        CALL_SEARCH_STATION);
                cmApplication.getGoogleAnalyticsAgent().onEvent("地铁查询页面",
                        "搜索");
                break;
            case R.id.mainmap_locate:
                doLocate();
                TCTrackAgent.onEvent("Locate");
                cmApplication.getGoogleAnalyticsAgent().onEvent(category, "定位");
                break;
            case R.id.mainmap_zoom_in:
                // Only asks the map to zoom. The buttons' dimming changes when the map reports the
                // new level through onMapZoom.
                main_tilemap_fragment.zoomIn();
                cmApplication.getGoogleAnalyticsAgent().onEvent(category, "放大");
                break;
            case R.id.mainmap_zoom_out:
                main_tilemap_fragment.zoomOut();
                cmApplication.getGoogleAnalyticsAgent().onEvent(category, "缩小");
                break;

            default:
                break;
        }
    }
}
