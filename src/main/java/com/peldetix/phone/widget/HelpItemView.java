/*
 * One page of the guide. It sets the given drawable as the image background and wires a close
 * button. The close button finishes the hosting activity with a bottom-in, top-out transition, so
 * the context must be an Activity. destroy only asks the runtime for a garbage collection.
 */
package com.peldetix.phone.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.peldetix.phone.activity.R;

/**
 * 引导页播放项布局
 * 
 */
public class HelpItemView extends LinearLayout {

	private Context mContext;
	/**
	 * The drawable is kept here as well as set on the image.
	 */
	private Drawable bg;

	public HelpItemView(Context context, Drawable drawable) {
		super(context);

		mContext = context;
		bg = drawable;
		LayoutInflater.from(mContext).inflate(R.layout.help_item, this, true);

		ImageView img = (ImageView) findViewById(R.id.help_item_img);
		ImageView close = (ImageView) findViewById(R.id.help_item_close);

		img.setBackgroundDrawable(drawable);
		close.setImageResource(R.drawable.search_right_delete);

		// The context is cast only when the button is tapped. A context that is not an Activity
		// fails at that point, not during construction.
		close.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				((Activity) mContext).finish();
				((Activity) mContext).overridePendingTransition(R.anim.push_bottom_in, R.anim.push_top_out);
			}
		});
	}

	public void destroy() {
		// System.gc() only asks for a collection; the runtime may ignore the request.
		System.gc();
	}
}
