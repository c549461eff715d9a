/*
 * A frame that can swap its content for a centered hint and back. diaplayHint hides every visible
 * child, marks each one with the tag "INVISIBLE" and then shows the hint. hideHint restores the
 * tagged children and hides the hint again. The hasHided flag makes hideHint do nothing unless
 * diaplayHint ran since the last hide.
 */
package com.peldetix.phone.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.peldetix.phone.activity.R;

public class FiguresReadFrameLayout extends FrameLayout {

	private LinearLayout hint;
	private boolean hasHided;

	public FiguresReadFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		hasHided = false;

		// Children from XML are added after this constructor returns, so the hint is child 0 and
		// draws beneath them. That is why diaplayHint has to hide the other children.
		int count = getChildCount();
		hint = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.figures_read_delay_hint, null, false);
		LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		addView(hint, count, params);
	}

	public FiguresReadFrameLayout(Context context) {
		this(context, null);
	}

	public void diaplayHint() {
		int count = getChildCount();
		View child;
		for (int i = 0; i < count; ++i) {
			child = getChildAt(i);
			// A visible hint is hidden and tagged here as well; the setVisibility call after the
			// loop shows it again.
			if (child.getVisibility() == View.VISIBLE) {
				child.setVisibility(View.INVISIBLE);
				child.setTag("INVISIBLE");
			}
		}
		hint.setVisibility(View.VISIBLE);
		hasHided = true;
	}

	public void hideHint() {
		if (hasHided) {
			int count = getChildCount();
			View child;
			for (int i = 0; i < count; ++i) {
				child = getChildAt(i);
				// Restoring needs both the INVISIBLE state and the tag. Children hidden by other
				// code without the tag stay hidden.
				if (child.getVisibility() == View.INVISIBLE && "INVISIBLE".equals(child.getTag())) {
					child.setVisibility(View.VISIBLE);
				}
			}
			// The hint is restored with the other tagged children during the loop, so this line
			// must come after it to hide the hint again.
			hint.setVisibility(View.INVISIBLE);
			hasHided = false;
		}
	}
}
