/*
 * Checks four views under Robolectric: TCSlideFragment's left page and its delayed swap of the
 * middle page, TCBookingDatePickerDialog's name for the next day, TCImageView's rounded drawing of
 * a scaled-up bitmap, and TCListView's side index jumping to a section. Each test builds a
 * FragmentActivity with setup() and drives it directly or with synthetic touches. Slides and
 * scrolls are left to finish by idling the main looper.
 */
package com.tc.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.SectionIndexer;

import com.tc.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class TCViewTest {

	/**
	 * Runs the main-looper tasks due within one second of simulated time, enough for the slides
	 * and scrolls started by the tests.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
	}

	@Test
	public void slideFragmentSwapsTheMiddleOnceItIsBack() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		FrameLayout root = new FrameLayout(activity);
		// The transaction below adds the slide fragment into this view by its id.
		root.setId(7);
		activity.setContentView(root);
		FragmentManager fragments = activity.getSupportFragmentManager();
		TCSlideFragment slide = new TCSlideFragment();
		final List<Fragment> shown = new ArrayList<Fragment>();
		slide.setTCSlideFragmentListener(new TCSlideFragment.TCSlideFragmentListener() {
			public void onMidShowFromLeft(Fragment above, Fragment mid) { shown.add(mid); }
			public void onMidShowFromRight(Fragment above, Fragment mid) { }
			public void onLeftShow(Fragment above, Fragment left) { shown.add(left); }
			public void onRightShow(Fragment above, Fragment right) { }
		});
		fragments.beginTransaction().add(7, slide).commit();
		// Runs the add at once, so the slide fragment's views exist before any page is shown.
		fragments.executePendingTransactions();

		Fragment main = new Fragment(), left = new Fragment(), orders = new Fragment();
		slide.showMidFragment(main);
		fragments.executePendingTransactions();
		assertSame(main, fragments.findFragmentById(R.id.tc_slide_fragment_above_container));

		// Opening the left page slides the above container right, leaving 100 px of it on screen,
		// so its left edge lands at the root width minus 100.
		slide.showLeftFragment(left, 100);
		fragments.executePendingTransactions();
		// The slide runs on the looper, so idling lets it finish.
		idle();
		assertEquals(1, slide.getCurrentShowingIndex());
		assertSame(left, fragments.findFragmentById(R.id.tc_slide_fragment_behind_container));
		assertEquals(root.getWidth() - 100, activity.findViewById(R.id.tc_slide_fragment_above_container).getLeft());

		// the new middle page waits until the middle has slid back
		slide.showMidFragment(orders);
		fragments.executePendingTransactions();
		// Straight after the call the old middle page is still attached, because the swap waits
		// for the slide back.
		assertSame(main, fragments.findFragmentById(R.id.tc_slide_fragment_above_container));
		idle();
		// The swap is committed during the slide back, so pending transactions are run again
		// before the checks.
		fragments.executePendingTransactions();
		assertEquals(0, slide.getCurrentShowingIndex());
		assertSame(orders, fragments.findFragmentById(R.id.tc_slide_fragment_above_container));
		// Closing also removes the left page from the behind container.
		assertNull(fragments.findFragmentById(R.id.tc_slide_fragment_behind_container));
		assertEquals(0, activity.findViewById(R.id.tc_slide_fragment_above_container).getLeft());
		// Showing the first middle page reports nothing; only the opened left page and the page
		// swapped in on closing are reported, in that order.
		assertEquals(Arrays.asList(left, orders), shown);
	}

	@Test
	public void bookingPickerTakesTomorrowAtMidnightAsTomorrow() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		TCBookingDatePickerDialog picker = new TCBookingDatePickerDialog(activity);
		Calendar today = Calendar.getInstance();
		today.setTime(picker.getStartDate());
		// Builds midnight of the day after the start date; GregorianCalendar is lenient by
		// default, so 31 December plus one becomes 1 January.
		picker.setStartDay(new GregorianCalendar(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE) + 1).getTime());
		// The expected name is the picker's word for the next day, given even though the time is
		// exactly midnight.
		assertEquals("明天", picker.getStartName());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void roundedImageScaledUpFillsItsCircle() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		Bitmap icon = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		icon.eraseColor(Color.RED);
		TCImageView view = new TCImageView(activity);
		view.setImageBitmap(icon);
		// Radius 50 on a 100x100 view gives a full circle. Its centre pixel is red only if the 10
		// px bitmap was drawn scaled up across the view.
		view.setCornerRadius(50);
		// Calling layout without measure sets the 100x100 bounds that draw uses.
		view.layout(0, 0, 100, 100);
		Bitmap shot = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(shot));
		assertEquals(Color.RED, shot.getPixel(50, 50));
	}

	/** 60 rows in sections A, B, C of 20 rows each. */
	private static class Sections extends ArrayAdapter<String> implements SectionIndexer {
		Sections(FragmentActivity activity) {
			super(activity, android.R.layout.simple_list_item_1);
			for (int i = 0; i < 60; i++) {
				// Row i starts with A for rows 0 to 19, B for 20 to 39 and C for 40 to 59; for
				// example, row 45 is "C 45".
				add("ABC".charAt(i / 20) + " " + i);
			}
		}

		public Object[] getSections() { return new String[] { "A", "B", "C" }; }
		/**
		 * Section s starts at row s*20, so section C (2) starts at row 40.
		 */
		public int getPositionForSection(int section) { return section * 20; }
		public int getSectionForPosition(int position) { return position / 20; }
	}

	@Test
	public void indexAtTheListEdgeJumpsToTheTouchedSection() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		TCListView list = new TCListView(activity);
		activity.setContentView(list);
		list.setAdapter(new Sections(activity));
		// Idling lets the list lay out and build its rows, so its width and height are set.
		idle();
		long now = SystemClock.uptimeMillis();
		// 10 px in from the right edge and five sixths down, in the lowest third of the height;
		// the test expects section C, whose first row is 40.
		float x = list.getWidth() - 10, y = list.getHeight() * 5 / 6f;
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
		assertEquals(40, list.getFirstVisiblePosition());
	}
}
