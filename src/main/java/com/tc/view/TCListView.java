/*
 * Extends ListView with two helpers: a TCSelfTouchEventClass that decides whether the list
 * intercepts touches, and a TCListViewIndexScroller for adapters that implement SectionIndexer.
 * setAdapter creates or drops the scroller, which is then resized with the list, drawn after it
 * and given the first chance at touch events. In auto-hide mode a fling shows the scroller.
 * dispatchDraw catches IndexOutOfBoundsException so a failed draw pass does not crash the list.
 */
package com.tc.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

public class TCListView extends ListView {
	private TCSelfTouchEventClass tcSelfTouchEventClass;
	private TCListViewIndexScroller indexScroller;
	/**
	 * Stored even with no scroller, so setAdapter can apply it once one exists.
	 */
	private boolean isIndexScrollerAutoHide;
	private GestureDetector indexScrollerGestureDetector;
	
	public TCListView(Context context) {
		this(context, null);
	}

	public TCListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public TCListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		tcSelfTouchEventClass = new TCSelfTouchEventClass(context);
	}
	
	public void setTCSelfTouchEventView(View view){
		tcSelfTouchEventClass.setTCSelfTouchEventView(view);
	}
	
	public void setTCSelfTouchEventController(TCSelfTouchEventClass.TCSelfTouchEventController selfTouchEventController){
		tcSelfTouchEventClass.setTCSelfTouchEventController(selfTouchEventController);
	}
	
	/**
	 * Lets a caller feed events to the helper's scroll gesture detector; it returns whether the
	 * detector used the event.
	 */
	public boolean handleTCScrollEvent(MotionEvent ev){
		return tcSelfTouchEventClass.tcScrollGestureDetector.onTouchEvent(ev);
	}
	
	public void setTCIndexScrollerAutoHide(boolean isAutoHide){
		isIndexScrollerAutoHide = isAutoHide;
		// The detector is created once, the first time auto-hide is enabled, and is then used only
		// while the flag is true.
		if(isAutoHide && indexScrollerGestureDetector == null){
			indexScrollerGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener(){
				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2,
						float velocityX, float velocityY) {
					if(indexScroller != null){
						indexScroller.show();
					}
					return super.onFling(e1, e2, velocityX, velocityY);
				}
			});
		}
		// without an index scroller the flag is applied later in setAdapter
		if(indexScroller != null){
			// Passes the current size before the mode switch so the scroller lays itself out for
			// this list.
			indexScroller.onSizeChanged(getWidth(), getHeight(), 0, 0);
			indexScroller.setTCIndexScrollerAutoHide(isAutoHide);
		}
	}
	
	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		
		// A scroller is reused across SectionIndexer adapters; any other adapter hides it and
		// drops it.
		if(adapter instanceof SectionIndexer){
			if(indexScroller == null){
				indexScroller = new TCListViewIndexScroller(getContext(), this);
			}
			indexScroller.setAdapter(adapter);
			
			setTCIndexScrollerAutoHide(isIndexScrollerAutoHide);
		}else if(indexScroller != null){
			indexScroller.hide();
			indexScroller = null;
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		if(indexScroller != null){
			indexScroller.onSizeChanged(w, h, oldw, oldh);
		}
	}
	
	@Override
	public void draw(Canvas canvas) {
		// Drawn after the list contents so the index sits on top.
		super.draw(canvas);
		
		if(indexScroller != null){
			indexScroller.draw(canvas);
		}
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Intercepts only when the helper agrees; otherwise the child views keep the gesture.
		return tcSelfTouchEventClass.onInterceptTouchEvent(ev)?super.onInterceptTouchEvent(ev):false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// A touch taken by the index scroller never reaches the list's own scrolling.
		if(indexScroller != null && indexScroller.onTouchEvent(ev)){
			return true;
		}
		if(isIndexScrollerAutoHide){
			// The detector only watches for flings; the event still goes on to the list.
			indexScrollerGestureDetector.onTouchEvent(ev);
		}
		return super.onTouchEvent(ev);
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		try{
			// If the child count and adapter data fall out of step, this frame is left partly
			// drawn.
			super.dispatchDraw(canvas);
		}catch(IndexOutOfBoundsException e){
			System.err.println("FFFFFFFFFFFFFFFFFFFUCKing ListView dispatchDraw IndexOutOfBoundsException !!!!!!!!!");
		}
	}
}
