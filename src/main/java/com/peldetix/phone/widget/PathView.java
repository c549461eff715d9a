package com.peldetix.phone.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

/**
 * ImageView that reports the start, end and repeat of every animation it starts to one callback,
 * with the animation instance itself. The reports come from a listener set on the animation, so
 * they arrive also when the view has gone GONE while it runs.
 */
public class PathView extends ImageView {

	public interface AnimationCallBack {
		public void onStartAnimation(Animation animation, View v);

		public void onEndAnimation(Animation animation, View v);

		public void onRepeatAnimation(Animation animation, View v);
	}

	private AnimationCallBack mAnimationCallBack;

	public PathView(Context context) {
		super(context);
	}

	public PathView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PathView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setAnimationCallBack(AnimationCallBack callBack) {
		mAnimationCallBack = callBack;
	}

	/**
	 * Starts the animation after a delay of offset milliseconds.
	 */
	public void startAnimation2(Animation animation, int offset) {
		animation.setStartOffset(offset);
		startAnimation(animation);
	}

	/**
	 * The listener replaces any listener the animation had, and points at this view, the last one
	 * that started it.
	 */
	@Override
	public void startAnimation(Animation animation) {
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation a) {
				mAnimationCallBack.onStartAnimation(a, PathView.this);
			}

			@Override
			public void onAnimationEnd(Animation a) {
				mAnimationCallBack.onEndAnimation(a, PathView.this);
			}

			@Override
			public void onAnimationRepeat(Animation a) {
				mAnimationCallBack.onRepeatAnimation(a, PathView.this);
			}
		});
		super.startAnimation(animation);
	}
}
