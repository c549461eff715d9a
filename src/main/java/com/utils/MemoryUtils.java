package com.utils;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

/**
 * Detaches drawables from views that are being dropped, so they keep no activity alive.
 */
public class MemoryUtils {

	/** Detaches each drawable that was loaded; one left null by a failed load is skipped. */
	public static void unbindDrawables(Drawable... drawables) {
		for (Drawable drawable : drawables) {
			if (drawable != null) {
				drawable.setCallback(null);
			}
		}
	}

	public static void unbindViewReferences(View view) {
		Drawable background = view.getBackground();
		if (background != null) {
			background.setCallback(null);
		}
		if (view instanceof ImageView) {
			ImageView imageView = (ImageView) view;
			Drawable drawable = imageView.getDrawable();
			if (drawable != null) {
				drawable.setCallback(null);
			}
			imageView.setImageDrawable(null);
		}
		view.destroyDrawingCache();
		if (view instanceof ViewGroup) {
			unbindViewGroupReferences((ViewGroup) view);
		}
	}

	public static void unbindViewGroupReferences(ViewGroup viewGroup) {
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			unbindViewReferences(viewGroup.getChildAt(i));
		}
		if (!(viewGroup instanceof AdapterView)) {
			viewGroup.removeAllViews();
		}
	}
}
