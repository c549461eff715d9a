/*
 * Shows an image that arrives later from DataDelayLoadManager, with a spinner in its place until
 * then. A setSize variant must run first: it creates the centred image view and spinner and
 * records the size that onMeasure reports. loadImage shows the spinner and hands the request to
 * the manager along with this view's handler. The handler then shows the bitmap, reveals an
 * optional notify view and hides the spinner.
 */
package com.peldetix.phone.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.peldetix.phone.activity.R;
import com.peldetix.phone.task.DataDelayLoadManager;
import com.utils.Utils;

public class DelayImageView extends FrameLayout{
	private ImageView imageView;
	/**
	 * Shared centred wrap-content params, used for the spinner and for the image in the hotspot
	 * layout.
	 */
	private LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
	private ProgressBar progressBar;
	/**
	 * Size recorded by the setSize variants; onMeasure reports it once the image view exists.
	 */
	private int width;
	private int height;
	/**
	 * Optional view that becomes visible only when an image arrives.
	 */
	private View notifyView;
	/**
	 * Receives load results from DataDelayLoadManager. Message code 3 carries the Bitmap to show;
	 * other codes are ignored.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// image loaded
			case 3:
				Bitmap bm = (Bitmap) msg.obj;
				imageView.setImageBitmap(bm);
				if(notifyView!=null){
					notifyView.setVisibility(View.VISIBLE);
				}
				hideHint();
				break;
			default:
				break;
			}
		}
	};

	public void setNotifyView(View v){
		notifyView = v;
	}
	public DelayImageView(Context context) {
		super(context);
	}
	
	public DelayImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * One of the setSize variants must run before loadImage, since they create the image view and
	 * progress bar. Running one again re-adds the same image view and a new progress bar.
	 */
	public void setSizeForHotspot(int widthSize,int heightSize){
		if(imageView == null)imageView = new ImageView(getContext());
		removeView(imageView);
		removeView(progressBar);
		this.width = widthSize;
		this.height = heightSize;
		addView(imageView, params);
		progressBar = new ProgressBar(getContext());
		progressBar.setIndeterminate(true);
		progressBar.setIndeterminateDrawable(getResources().getDrawable(R.anim.progress));
		progressBar.setVisibility(View.INVISIBLE);
		addView(progressBar, params);
	}
	
	public void setSize(int widthSize,int heightSize){
		if(imageView == null)imageView = new ImageView(getContext());
		removeView(imageView);
		removeView(progressBar);
		this.width = widthSize;
		this.height = heightSize;
		// The image is inset by 2 pixels in each direction, so 100 by 80 gives 98 by 78; the
		// spinner is a fixed 40-pixel square.
		addView(imageView, new LayoutParams(width-2, height-2, Gravity.CENTER));
		progressBar = new ProgressBar(getContext());
		progressBar.setIndeterminate(true);
		progressBar.setIndeterminateDrawable(getResources().getDrawable(R.anim.progress));
		progressBar.setVisibility(View.INVISIBLE);
		addView(progressBar, new LayoutParams(40, 40, Gravity.CENTER));
	}
	
	public void setBg(int d){
		 this.setBackgroundResource(d);	
	}
	
	/**
	 * Swaps the current spinner for the caller's, centred; a null argument keeps the existing
	 * spinner.
	 */
	public void setHintProgress(ProgressBar progressBar){
		if(progressBar!=null){
			removeView(this.progressBar);
			this.progressBar = progressBar;
			addView(progressBar,params);
		}
	}
	
	/**
	 * Shows the spinner. An empty name clears the image and hides the spinner at once; otherwise
	 * the path, name, download flag and store address go to the shared DataDelayLoadManager, which
	 * replies through handler.
	 */
	public void loadImage(Context context,String path,String name,boolean isDown,int storeAddres){
		diaplayHint();
		if(Utils.isEmpty(name)){
			imageView.setImageBitmap(null);
			hideHint();
		}else{
			DataDelayLoadManager ddlManager = DataDelayLoadManager.getInstance(getContext());
			ddlManager.loadImage(path, name, isDown, storeAddres,handler);
		}
	}
	
	/**
	 * Works like setSize, but the image fills exactly width by height using scale type s, and the
	 * spinner wraps its content.
	 */
	public void setAtlasSize(int widthSize,int heightSize,ImageView.ScaleType s){
		if(imageView == null)imageView = new ImageView(getContext());
		removeView(imageView);
		removeView(progressBar);
		imageView.setScaleType(s);
		this.width = widthSize;
		this.height = heightSize;
		addView(imageView, new LayoutParams(width, height, Gravity.CENTER));
		progressBar = new ProgressBar(getContext());
		progressBar.setIndeterminate(true);
		progressBar.setIndeterminateDrawable(getResources().getDrawable(R.anim.progress));
		progressBar.setVisibility(View.INVISIBLE);
		addView(progressBar, params);
	}
	public ImageView getImageView() {
		return imageView;
	}
	private void diaplayHint(){
		if(progressBar!=null){
			progressBar.setVisibility(View.VISIBLE);
		}
	}
	private void hideHint(){
		if(progressBar!=null){
			progressBar.setVisibility(View.INVISIBLE);
		}
	}
	
	public static interface LoadFailedListner{
		public void postFailed(DelayImageView d,ProgressBar p);
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// After the normal measure pass, the size given to a setSize variant replaces the measured
		// size, so once an image view exists this view ignores its parent's constraints.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if(imageView!=null){
			setMeasuredDimension(width,height);
		}
	}
}
