/*
 * onTouchEvent tracks the finger's last raw Y and resizes headerContent while the list is at its
 * top. On release it either starts a refresh and holds the header at refreshHeight, or collapses
 * the header. Refresh is guarded by a flag set when the listener is called and cleared only by
 * stopRefresh, and load-more likewise by stopLoadMore. The host must therefore call those when its
 * work ends, or no further refresh or load starts.
 */
package com.peldetix.phone.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.peldetix.phone.activity.R;

/**
 * ListView with one header row (position 0) that is pulled down to refresh, and one footer row
 * that is tapped to load more. Both rows count in getCount() and give no item clicks.
 */
public class MyListView extends ListView {

	/**
	 * Both callbacks are made from touch and click handling, on the UI thread.
	 */
	public interface MyListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}

	private MyListViewListener mListener;
	private View headerContent;
	private TextView headerHint;
	private TextView headerTime;
	private TextView footerHint;
	/** Header height from which a release refreshes, and that it keeps while refreshing. */
	private int refreshHeight;
	/**
	 * -1 means no gesture is being tracked. It is reset on release, so the next event seeds it
	 * even if no ACTION_DOWN arrives.
	 */
	private float lastY = -1;
	private boolean pullRefreshEnable;
	private boolean pullLoadEnable;
	private boolean refreshing;
	private boolean loading;

	public MyListView(Context context) {
		super(context);
		init(context);
	}

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MyListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// 60 dp in pixels: at density 2.0 this is 120.
		refreshHeight = (int) (60 * getResources().getDisplayMetrics().density);
		LayoutInflater inflater = LayoutInflater.from(context);
		View header = inflater.inflate(R.layout.my_list_view_header, null);
		headerContent = header.findViewById(R.id.my_list_view_header_content);
		headerHint = (TextView) header.findViewById(R.id.my_list_view_header_hint);
		headerTime = (TextView) header.findViewById(R.id.my_list_view_header_time);
		// Added in the constructor, so always before any setAdapter call, which older ListView
		// versions require.
		addHeaderView(header, null, false);
		View footer = inflater.inflate(R.layout.my_list_view_footer, null);
		footerHint = (TextView) footer.findViewById(R.id.my_list_view_footer_hint);
		footerHint.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The loading flag makes repeated taps before stopLoadMore do nothing.
				if (pullLoadEnable && !loading && mListener != null) {
					loading = true;
					footerHint.setText(R.string.my_list_view_loading);
					mListener.onLoadMore();
				}
			}
		});
		addFooterView(footer, null, false);
		// Load-more starts disabled, so the footer stays hidden until the host enables it.
		setPullLoadEnable(false);
	}

	public void setXListViewListener(MyListViewListener listener) {
		mListener = listener;
	}

	public void setPullRefreshEnable(boolean enable) {
		pullRefreshEnable = enable;
	}

	/**
	 * A disabled footer row stays in the list with no height.
	 */
	public void setPullLoadEnable(boolean enable) {
		pullLoadEnable = enable;
		footerHint.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void setRefreshTime(String time) {
		headerTime.setText(time);
	}

	public void stopRefresh() {
		refreshing = false;
		headerHint.setText(R.string.my_list_view_pull);
		// Collapses the header that was held open during the refresh.
		setHeaderHeight(0);
	}

	public void stopLoadMore() {
		loading = false;
		footerHint.setText(R.string.my_list_view_load_more);
	}

	private void setHeaderHeight(int height) {
		ViewGroup.LayoutParams lp = headerContent.getLayoutParams();
		// Clamped so an upward drag past fully closed leaves height 0, never a negative value.
		lp.height = Math.max(height, 0);
		headerContent.setLayoutParams(lp);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (lastY == -1) {
			lastY = ev.getRawY();
		}
		// Read before the switch so the move and release branches both work from the header's
		// current height.
		int height = headerContent.getLayoutParams().height;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			// The header grows by half the finger's travel while the list is at its top.
			if (pullRefreshEnable && getFirstVisiblePosition() == 0
					&& (height > 0 || deltaY > 0)) {
				// Half the finger's travel: a 40 px drag down grows the header by 20 px, and a
				// drag up shrinks it.
				height += (int) (deltaY / 2);
				setHeaderHeight(height);
				if (!refreshing) {
					// With refreshHeight 120, a header of 121 shows the release hint and one of
					// 120 shows the pull hint. While refreshing, the hint is left alone.
					headerHint.setText(height > refreshHeight ? R.string.my_list_view_release
							: R.string.my_list_view_pull);
				}
				// Keeps the list pinned to the top while the header is resized.
				setSelection(0);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			lastY = -1;
			if (getFirstVisiblePosition() == 0) {
				if (pullRefreshEnable && !refreshing && height > refreshHeight
						&& mListener != null) {
					refreshing = true;
					headerHint.setText(R.string.my_list_view_refreshing);
					// The flag is set before the callback, so a listener that calls stopRefresh at
					// once still leaves a consistent state.
					mListener.onRefresh();
				}
				if (height > 0) {
					// A header pulled to 50 px during a refresh snaps to refreshHeight; without a
					// refresh it closes to 0.
					setHeaderHeight(refreshing ? refreshHeight : 0);
				}
			}
			break;
		}
		// Always passed on, so ordinary scrolling still works alongside the header handling.
		return super.onTouchEvent(ev);
	}
}
