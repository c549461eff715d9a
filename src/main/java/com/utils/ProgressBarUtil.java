/*
 * Builds horizontal progress bars, each tinted with the next color of a fixed eight-entry palette.
 * createProgressBar takes a color from getColor, which advances the shared static colorIndex, then
 * wraps that color into a three-layer drawable. getLayoutParams supplies a matching fixed size.
 */
package com.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.peldetix.phone.activity.R;
import com.peldetix.phone.activity.VoteDetailActivity;

public class ProgressBarUtil {
	/**
	 * Shared by every caller in the process. Each bar created advances it, so the ninth bar reuses
	 * the first color.
	 */
	public static int colorIndex = 0;
	private static int[] colors = 
		{Color.parseColor("#DF2020"),Color.parseColor("#60A718"),Color.parseColor("#FF8000"),Color.parseColor("#2080DF"),
			Color.parseColor("#DF2080"),Color.parseColor("#604878"),Color.parseColor("#80FF00"),Color.parseColor("#0080FF")};
	
	public static LinearLayout.LayoutParams getLayoutParams() {
		// Width in pixels is 370 only when the recorded window width is exactly 480, otherwise
		// 400. Height is always 15 pixels.
		int width = VoteDetailActivity.winWidth == 480 ? 370 : 400;
		int height = 15;
		return new LinearLayout.LayoutParams(width, height);
	}
	
	public static ProgressBar createProgressBar(Context cxt) {
		int color = getColor();
		Drawable bgDrawable = getLayerDrawable(color, cxt);
		ProgressBar bar = new ProgressBar(cxt, null,
				android.R.attr.progressBarStyleHorizontal);
		bar.setProgressDrawable(bgDrawable);
		bar.setMax(100);
		return bar;
	}

	/**
	 * 获取颜色
	 * 
	 * @return
	 */
	private static int getColor() {
		// Resets once the index reaches or passes the palette length, so with eight colors index 8
		// wraps back to 0.
		if (colorIndex == colors.length || colorIndex > colors.length) {
			colorIndex = 0;
		}
		
		return colors[colorIndex++];
	}
	
	/**
	 * 得到图片
	 * 
	 * @param color
	 * @param context
	 * @return
	 */
	private static Drawable getLayerDrawable(int color, Context context) {
		// Layers draw in array order: the full background at the bottom, then the background and
		// the tinted bar, each wrapped in a left-anchored horizontal clip that shows only the
		// width share given by its level.
		Drawable[] drawable = new Drawable[3];
		Resources resources = context.getResources();
		Drawable backgoundDrawable = resources.getDrawable(R.drawable.vote_bar_back_ground);
		GradientDrawable colorDrawable = (GradientDrawable) resources
				.getDrawable(R.drawable.vote_bar);
		// Tints the bar shape with the chosen palette color before it is wrapped in its clip.
		colorDrawable.setColor(color);
		ClipDrawable clipDrawable1 = new ClipDrawable(backgoundDrawable,
				Gravity.LEFT, ClipDrawable.HORIZONTAL);
		ClipDrawable clipDrawable2 = new ClipDrawable(colorDrawable,
				Gravity.LEFT, ClipDrawable.HORIZONTAL);
		drawable[0] = backgoundDrawable;
		drawable[1] = clipDrawable1;
		drawable[2] = clipDrawable2;
		return new LayerDrawable(drawable);
	}
}
