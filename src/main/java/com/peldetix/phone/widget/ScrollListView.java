/*
 * Turns vertical drags into callbacks for a listener instead of ScrollView scrolling. The
 * intercept method claims a gesture once it has moved more than the touch slop from its down
 * point. onTouchEvent never calls super and always returns true, so it reports down, up and each
 * slop-sized step of single-finger movement to the OnScrollChangeListener.
 */
package com.peldetix.phone.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

public class ScrollListView extends ScrollView{
	private OnScrollChangeListener mOnScrollChangeListener ;
	private float startY ;
	private float lastY ; 
	/**
	 * The platform's scaled touch slop, the minimum movement counted as a drag.
	 */
	private int mTouchSlop ;
	boolean isMove = false ;
	public ScrollListView(Context context) {
		super(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}
	public ScrollListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}
	public ScrollListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Reset on every event, so only a MOVE beyond the slop is intercepted; once claimed, the
		// rest of the gesture reaches onTouchEvent.
		isMove = false ; 
		float y = ev.getY() ; 
		int action = ev.getAction() ;
		switch(action){
		case MotionEvent.ACTION_DOWN :
			lastY = y ; 
			startY = lastY ;  
			break;
		case MotionEvent.ACTION_UP :
			lastY = y  ; 
			break;
		case MotionEvent.ACTION_MOVE :
			lastY = y ;
			// Measured from the down point, e.g. with slop 16 a down at 100 and a move to 120
			// gives 20, which is intercepted.
			final int diffY = (int)Math.abs(lastY-startY) ;
			if(diffY>mTouchSlop){
				isMove = true ; 		
			}else{
				isMove = false ; 
			}
			break;
		}
		return isMove ;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float y = event.getY() ; 
		int action = event.getAction() ;
		switch(action){
		case MotionEvent.ACTION_DOWN :
			lastY = y ; 
			startY = lastY ;
			if(mOnScrollChangeListener!=null){ 
				mOnScrollChangeListener.onStartTrackingTouch(ScrollListView.this) ; 
			}
			break;
		case MotionEvent.ACTION_UP :
			lastY = y  ; 
			if(mOnScrollChangeListener!=null){
				mOnScrollChangeListener.onStopTrackingTouch(ScrollListView.this) ; 
			}
			break;
		case MotionEvent.ACTION_MOVE :
			// Moves with more than one finger are ignored.
			int pointCount = event.getPointerCount();
			if (pointCount == 1) {
				// Positive when the finger moves up. lastY advances only past the slop, so small
				// moves add up, e.g. lastY 200 then y 180 reports 20 and sets lastY to 180.
				final int deltaY =(int)(lastY - y) ; 
				final int diffY = (int)Math.abs(deltaY) ;
				if(diffY>mTouchSlop){
					lastY = y ;
					if(mOnScrollChangeListener!=null){
						mOnScrollChangeListener.onProgressChanged(ScrollListView.this, deltaY) ; 
					}
				}
			}
			break;
		}
		return true ;  
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	public static interface OnScrollChangeListener{
		public void onProgressChanged(ScrollListView v, int deltaY); 
		public void onStartTrackingTouch(ScrollListView v); 
		public void onStopTrackingTouch(ScrollListView v);
	}
	
	public void setOnScrollChangeListener(OnScrollChangeListener mOnScrollChangeListener) {
		this.mOnScrollChangeListener = mOnScrollChangeListener;
	}
}
