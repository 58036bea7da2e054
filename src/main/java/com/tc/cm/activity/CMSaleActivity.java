/*
 * Shows a screen of sale entries passed in through the intent: an optional swipeable slide header
 * and an optional list, both built from MainPageData lists under KEY_SLIDE_DATA and KEY_LIST_DATA.
 * onCreate chooses one of three outcomes. With neither part, it closes and shows a toast. With
 * slides only, it places the header in a plain container. With list entries, it uses a TCListView
 * and adds the slides, if any, as a non-selectable header. Tapping a list row turns that entry's
 * id and action into an intent through CMMainFragment and starts it.
 */
package com.tc.cm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.tc.TCApplicationAbstractClass;
import com.tc.cm.CMActivity;
import com.tc.cm.fragment.CMMainFragment;
import com.tc.cm.hk.R;
import com.tc.view.TCListView;
import com.tc.view.TCSelfTouchEventClass;
import com.tc.view.TCViewPagerIndicator;

import java.util.ArrayList;

public class CMSaleActivity extends CMActivity {
    
    /**
     * Intent extra keys a caller uses to pass the two ParcelableArrayLists read in onCreate; both
     * extras must be present, since onCreate calls isEmpty on each list directly.
     */
    public static final String KEY_LIST_DATA = "KEY_LIST_DATA";
    public static final String KEY_SLIDE_DATA = "KEY_SLIDE_DATA";
    
    private ArrayList<CMMainFragment.MainPageData> slideMainPageDatas;
    private ArrayList<CMMainFragment.MainPageData> listMainPageDatas;
    /**
     * Kept as a field so the indicator callback below can read its page count; stays null when
     * there are no slides.
     */
    private CMMainFragment.MainSlideAdapter slideAdapter;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        slideMainPageDatas = getIntent().getParcelableArrayListExtra(KEY_SLIDE_DATA);
        listMainPageDatas = getIntent().getParcelableArrayListExtra(KEY_LIST_DATA);
        FrameLayout slideHeader = null;
        // The slide header is built only when slide data exists. Otherwise slideHeader stays null,
        // and the layout branches below depend on that.
        if(!slideMainPageDatas.isEmpty()) {
            slideHeader = new FrameLayout(this);
            final ViewPager viewPager = new ViewPager(this);
            slideAdapter = new CMMainFragment.MainSlideAdapter(this, slideMainPageDatas);
            viewPager.setAdapter(slideAdapter);
            // The slide height is a fixed share of the screen width: on a 1080-pixel-wide screen,
            // 1080 × 0.37825 = 408.5, which the int cast truncates to 408.
            slideHeader.addView(viewPager, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)(TCApplicationAbstractClass.screenWidth * 0.37825f)));
            final TCViewPagerIndicator tcViewPagerIndicator = new TCViewPagerIndicator(this);
            tcViewPagerIndicator.setViewPager(viewPager, new TCViewPagerIndicator.TCViewPagerIndicatorListener() {
                
                @Override
                public int getViewPagerCount() {
                    // The indicator asks the adapter's getRealCount for how many pages to mark.
                    return slideAdapter.getRealCount();
                }
            });
            int padding = tcActivityAbstractClass.dp2px(10);
            tcViewPagerIndicator.setPadding(padding, padding, padding, padding);
            slideHeader.addView(tcViewPagerIndicator, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        }
        
        if(listMainPageDatas.isEmpty()) {
            if(slideHeader == null) {
                // With nothing to show, the activity closes without ever setting a content view;
                // the toast is built on cmApplication rather than on this activity.
                finish();
                Toast.makeText(cmApplication, "歹势，暂时没有数据呢！", Toast.LENGTH_SHORT).show();
            } else {
                setContentView(R.layout.tc_simple_container_layout);
                FrameLayout frameLayout = (FrameLayout)(findViewById(R.id.tc_simple_container));
                // Same height as the header gets inside the list, centred in the container.
                frameLayout.addView(slideHeader, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)(TCApplicationAbstractClass.screenWidth * 0.37825f), Gravity.CENTER));
            }
        } else {
            setContentView(com.tc.R.layout.tc_simple_tclistview_layout);
            final TCListView listView = (TCListView) findViewById(com.tc.R.id.tc_simple_listview);
            if(slideHeader != null) {
                // Passing false makes the header not selectable as a list item; the header still
                // raises getHeaderViewsCount, which the click handler subtracts.
                listView.addHeaderView(slideHeader, null, false);
                listView.setTCSelfTouchEventView(slideHeader);
                // Touches over the slide header go through this controller, whose answer comes
                // from listView.handleTCScrollEvent.
                listView.setTCSelfTouchEventController(new TCSelfTouchEventClass.TCSelfTouchEventController() {
                    
                    @Override
                    public boolean isHandleTouchEvent(View view, MotionEvent ev) {
                        return listView.handleTCScrollEvent(ev);
                    }
                });
            }
            
            CMMainFragment.MainListAdapter adapter = new CMMainFragment.MainListAdapter(this, listMainPageDatas);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                // Example: with the slide header added, getHeaderViewsCount is 1, so a tap at
                // position 3 reads listMainPageDatas index 2; without it, position 3 reads index
                // 3.
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // positions include the slide header only when it was added
                    CMMainFragment.MainPageData mainPageData = listMainPageDatas.get(position - listView.getHeaderViewsCount());
                    // an action this version cannot open gives no intent, and the tap opens nothing
                    Intent intent = CMMainFragment.getMainPageActionIntent(cmApplication, mainPageData.id, mainPageData.action, false);
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
            });
        }
        
    }

    @Override
    protected void onInitActionBar() {
        // Back button plus a fixed title for this sale screen.
        tcActivityAbstractClass.setLeftJustBack();
        tcActivityAbstractClass.setTitle("特价");
    }
}
