/*
 * Shows a page picture inside a FrameLayout with tappable hotspot markers laid over it, and
 * reports each tapped marker's article and each horizontal drag to listeners. setData resets the
 * stored page, adds the picture view and loads the page JSON, either from the downloaded copy on
 * disk or through a GetJsonTask on App.poolExecutor whose text comes back through the handler.
 * showHotView reads the picture URL and the hotspot list from that JSON. showAllHotspot then
 * builds the markers once and toggles their visibility on each call. reset clears all of this
 * state so setData can run again.
 */
package com.peldetix.phone.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.peldetix.phone.activity.BaseActivity;
import com.peldetix.phone.activity.R;
import com.peldetix.phone.data.PeldetixData;
import com.peldetix.phone.data.HotPost;
import com.peldetix.phone.task.App;
import com.utils.JSONHelper;
import com.utils.NetworkUtils;
import com.utils.RestClient;
import com.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HotspotImageView extends FrameLayout{
	private Context mContext ;
	private JSONArray hotspotData ;
	private float stratX ;
	private float stopX ;
	private DelayImageView delayImageView ;
	private GetJsonTask mGetJsonTask ;
	/**
	 * Fraction of the screen size used for the picture's side margins and for nudging markers,
	 * e.g. a 720 px width gives int(45.36) = 45 px.
	 */
	private static final float percentage = 0.063f;
	private List<ImageView> hotspotViews ;
	private ArrayList<HotPost> hotspots ; 
	private String picturePadUrl ;
	/**
	 * Markers are created at most once between resets; hasDisplayed records whether they are
	 * currently shown.
	 */
	private boolean hasInstallHotspot ;  
	private boolean hasDisplayed ;   
	private OnHotClickListener mOnHotClickListener ;
	private OnMoveChangeListener mOnMoveChangeListener ;
	private int width  ;
	private int height ;
	private Drawable readTag ;
	private String id ;
	private String pageDir ;
	private String jsonName ; 
	
	public HotspotImageView(Context context) {
		super(context);
		hasInstallHotspot = false  ;
		hasDisplayed = false ; 
		this.mContext = context ;
	}
	
	/**
	 * The picture view is added before any JSON arrives, so showHotView always finds
	 * delayImageView set; with no download and no network nothing further loads.
	 */
	public void setData(String pId , String path , String url){
		id = pId ;
		pageDir = path ; 
		jsonName = url ;
		showDelayImageView();
		if(PeldetixData.isExistByDown()){
			getLocal();
		}else{
			if(NetworkUtils.isNetworkAvailable(mContext)){
				// A task is reused only for the same full URL, but it is still queued again on
				// every call.
				if(mGetJsonTask==null || !(pageDir+url).equals(mGetJsonTask.url)){
					mGetJsonTask = new GetJsonTask(pageDir+url);
				}
				App.poolExecutor.execute(mGetJsonTask) ;
			}
		}
	}

	private void getLocal() {
		// The local JSON sits under the downloaded item's json/page folder, named by the url
		// passed to setData.
		String fileName = BaseActivity.DOWNLOAD_ROOT_CATALOG + id + "/" + "json/page/" + jsonName ; 
		File file = new File(fileName);
		if(file.exists()){
			try {
				InputStream reader = new FileInputStream(file);
				try {
					final String data = RestClient.convertStreamToString(reader);
					if (data != null) {
						JSONObject vJson = JSONHelper.str2json(data);
						showHotView(vJson);
					}
				} finally {
					reader.close();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} 
			// The read state becomes true whenever the file exists, even if reading or parsing it
			// failed.
			PeldetixData.setReadState(true) ;
		}else{
			PeldetixData.setReadState(false);
		}
	}

	/**
	 * Errors from the request are printed and swallowed, so the caller gets whatever getResponse
	 * holds, possibly null.
	 */
	protected static String getJson(String url) {
		RestClient client = new RestClient(url);
	    try {
			client.Execute(RestClient.RequestMethod.GET);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String response = client.getResponse();
		if(response==null ){
			response = null ; 
		}
		return response ;
	}
	private void showDelayImageView(){
		delayImageView = new DelayImageView(getContext());
		DisplayMetrics displaysMetrics = new DisplayMetrics();
		((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(displaysMetrics);
		width = displaysMetrics.widthPixels;
		int heightPixels = displaysMetrics.heightPixels;
		// 135 px are taken off the screen height, and this reduced height is what marker top
		// margins scale with.
		height = heightPixels - 135; 
		delayImageView.setSizeForHotspot(width, height);
		delayImageView.setBackgroundResource(R.drawable.figures_plate_bg);
		FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT);
		frameParams.gravity = Gravity.CENTER;
		int margin = new Float(width * percentage).intValue();
		frameParams.leftMargin = margin;
		frameParams.rightMargin = margin;
		delayImageView.setLayoutParams(frameParams);
		delayImageView.setLongClickable(true); 
		// Index 0 keeps the picture beneath the markers, which are added at indexes from 1 upward.
		addView(delayImageView,0);
	}
	
	/**
	 * A null result does nothing; a JSONException stops parsing midway and leaves the hotspot list
	 * as far as it got.
	 */
	public void showHotView(JSONObject result) {
		if (result != null) {
			readTag = getResources().getDrawable(R.drawable.figures_plate_hotspot);
			hotspotViews = new ArrayList<ImageView>() ;
			JSONObject root;
			try {
				root = result.getJSONObject("root");
				picturePadUrl = root.optString("pictureUrl") ;
				if(PeldetixData.isExistByDown()){
					if(Utils.isEmpty(picturePadUrl)){
						
					}
					// For downloaded data only the file name after the last slash is kept, e.g.
					// img/p1.jpg becomes p1.jpg, and it is loaded from the item's image/page
					// folder.
					int start = picturePadUrl.lastIndexOf("/") + 1 ;
					int end = picturePadUrl.length() ; 
					final String imgurl = picturePadUrl.substring(start, end);
					delayImageView.loadImage(mContext.getApplicationContext(), BaseActivity.DOWNLOAD_ROOT_CATALOG + id + "/image/page/",
							  imgurl,true,0);
				}else{
					delayImageView.loadImage(mContext.getApplicationContext(), null , 
							  picturePadUrl,false,2);
				}
				
				// A missing hotspotData array leaves hotspots empty, so no markers are built
				// later.
				hotspotData = root.optJSONArray("hotspotData");
				hotspots = new ArrayList<HotPost>();
				HotPost mHotPost ;
				if (hotspotData != null && hotspotData.length() > 0) {
					for (int i = 0; i < hotspotData.length(); i++) {
						mHotPost = new HotPost(hotspotData.getJSONObject(i));  
						hotspots.add(mHotPost);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The first call builds and shows the markers, and later calls alternate hide and show. If it
	 * runs before showHotView has filled hotspots, no markers are built, and none will be until
	 * reset, because hasInstallHotspot is already true.
	 */
	public void showAllHotspot() {
		if (!hasInstallHotspot) {
			installAllHotspot();     
			hasInstallHotspot = true ; 
		}
		if (!hasDisplayed) {
			diaplayHotspot(); 
			hasDisplayed = true ; 
		} else {
			hideHotspot();
			hasDisplayed = false ; 
		}
	}

	public void diaplayHotspot() {
		if (hotspotViews != null) {
			for (int i = 0; i < hotspotViews.size(); i++) {
				ImageView imageView = hotspotViews.get(i);  
				if (imageView.getVisibility() != View.VISIBLE) {
					imageView.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	public void hideHotspot() {
		if (hotspotViews != null) {
			for (int i = 0; i < hotspotViews.size(); i++) {
				ImageView imageView = hotspotViews.get(i);
				if (imageView.getVisibility() == View.VISIBLE) {
					imageView.setVisibility(INVISIBLE);
				}
			}
		}
	}

	/**
	 * Child index i+1 places each marker above the picture at index 0 and keeps the markers in
	 * list order.
	 */
	private void installAllHotspot() {
		if (hotspots != null) {
			for (int i = 0; i < hotspots.size(); i++) {
				installHotspot(hotspots.get(i), i+1);
			}
		}
	}
	
	/**
	 * Relies on showHotView having created hotspotViews and readTag. hotspot.x and hotspot.y act
	 * as fractions of width and height, and the marker is centred on that point. Left of 0.4 it
	 * moves right by half the base margin, right of 0.6 it moves left by the same amount. For
	 * example, width 480 (base 30), x 0.2 and a 40 px marker give 96 - 20 + 15 = 91.
	 */
	private void installHotspot(final HotPost hotspot, int index) {
		if (hotspot != null) {
			ImageView hotssotView = new ImageView(getContext());
			hotssotView.setImageResource(R.drawable.figures_plate_hotspot);
			hotssotView.setAlpha(255);
			// Markers start hidden and only appear through diaplayHotspot.
			hotssotView.setVisibility(INVISIBLE); 
			hotspotViews.add(hotssotView) ; 
			hotssotView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String articleUrl = hotspot.article ;
					if(mOnHotClickListener!=null){
						mOnHotClickListener.onClick(HotspotImageView.this, articleUrl) ;						
					}
				}
			});  
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			int baseWidth = new Float(width * percentage).intValue();
			int baseHeight = new Float(height * percentage).intValue();
			int thumbwidth = readTag.getIntrinsicWidth();
			int thumbheight = readTag.getIntrinsicHeight();
			if (hotspot.x < 0.4) {
				layoutParams.leftMargin = (int) ((float) width * hotspot.x - thumbwidth / 2 + baseWidth * 0.5);
			} else if (hotspot.x > 0.6) {
				layoutParams.leftMargin = (int) ((float) width * hotspot.x - thumbwidth / 2 - baseWidth * 0.5);
			} else {
				layoutParams.leftMargin = (int) ((float) width * hotspot.x - thumbwidth / 2);
			}
			// The upward shift grows with y, e.g. height 800 (base 50), y 0.5 and a 40 px marker
			// give 400 - 20 - 37.5 = 342.
			layoutParams.topMargin = (int) ((float) height * hotspot.y
					- thumbheight / 2 - baseHeight * hotspot.y * 1.5);
			layoutParams.gravity = Gravity.FILL;
			addView(hotssotView, index, layoutParams) ; 
		}
	}
	
	/**
	 * Removes every child including the picture. Nulling delayImageView makes the handler drop
	 * JSON that arrives afterwards, so setData must run again before anything shows.
	 */
	public void reset(){
		hideHotspot();
		if(hotspots!=null){
		  hotspots.clear();
		  hotspots = null ; 
		}
		if(hotspotViews!=null){
			hotspotViews.clear();
			hotspotViews = null ; 
		}
		hasInstallHotspot = false  ;
		hasDisplayed = false ;
		removeAllViews();
		delayImageView = null ; 
	}

	protected class GetJsonTask implements Runnable{
		/**
		 * Compared in setData to decide whether the task can be reused.
		 */
		private String url ; 
		public GetJsonTask(String url){
			this.url = url ; 
		}
		@Override
        public void run() {
			try{
				String jsonData = HotspotImageView.getJson(this.url) ; 
				// Success posts what 0 carrying the response text; the what 1 sent on an exception
				// is not handled by the switch below.
				Message msg = handler.obtainMessage(0, jsonData) ; 
				handler.sendMessage(msg) ; 
			}catch(Exception e){
				e.printStackTrace();
				handler.sendEmptyMessage(1) ;
			}
        }
    }
	
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				// String.valueOf turns a null response into the text null, so result is non-null
				// here and delayImageView is the test that gates parsing.
				String result = String.valueOf(msg.obj);
				// A page reset while its JSON was loading shows nothing.
				if (result != null && delayImageView != null) {
					final JSONObject vJson = JSONHelper.str2json(result);
					showHotView(vJson);
				}
			}
		}
	};
	
	public static interface OnHotClickListener{
		void onClick(HotspotImageView v,String articleUrl);
	}
	
    public void setOnHotClickListener(OnHotClickListener mHotClickeListener){
		mOnHotClickListener = mHotClickeListener ;
	}
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				stratX = event.getX();
				if (mOnMoveChangeListener != null) {
					mOnMoveChangeListener.onStartTrackingTouch(HotspotImageView.this);
				}
				break;
			case MotionEvent.ACTION_UP:
				stopX = event.getX() ; 
				int diff = (int)(stopX - stratX) ; 
				if(mOnMoveChangeListener!=null){
					mOnMoveChangeListener.onStopTrackingTouch(HotspotImageView.this, diff) ; 
				}
				break;
		}
		return false;
	}
	
	public static interface OnMoveChangeListener{
        public void onStartTrackingTouch(HotspotImageView v);
        public void onStopTrackingTouch(HotspotImageView v,int absX);
	}
	
	public void setOnMoveChangeListener(OnMoveChangeListener mOnMoveChangeListener) {
		this.mOnMoveChangeListener = mOnMoveChangeListener;
	}
}
