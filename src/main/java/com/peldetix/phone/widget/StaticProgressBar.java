/*
 * Shows progress in an ImageView whose drawable is a LayerDrawable. setProgress scales the
 * progress against progressCount onto the 0 to 10000 drawable level range and applies it to layer
 * 1 when that layer is a ClipDrawable or ScaleDrawable. Any other drawable is left unchanged.
 */
package com.peldetix.phone.widget;

import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class StaticProgressBar extends ImageView {
	private int progressCount ;
	public StaticProgressBar(Context context, AttributeSet attrs) {
		super(context,attrs);
		this.progressCount = 100 ; 
	}
	public StaticProgressBar(Context context){
		this(context,null) ; 
	}
	public void setProgressCount(int progressCount){
		this.progressCount = progressCount ; 
	}
	public int getProgressCount(){
		return progressCount ; 
	}
	public void setProgress(int progress){
		Drawable layerDrawable = getDrawable() ;
		if(layerDrawable instanceof LayerDrawable){
			Drawable upDrawable = ((LayerDrawable) layerDrawable).getDrawable(1);
			// Integer division happens before the float conversion, e.g. progressCount 3 gives
			// 3333, so progress 3 sets level 9999. A progressCount of 0 throws
			// ArithmeticException.
			float unit = 10000 / this.progressCount ;
			if(upDrawable instanceof ClipDrawable){ 
				((ClipDrawable) upDrawable).setLevel((int)unit*progress) ;
			}else if(upDrawable instanceof ScaleDrawable){
				((ScaleDrawable) upDrawable).setLevel((int)unit*progress) ;	
			}
		}
	}
}
