/*
 * Shows a full-screen splash image for about three seconds, then opens MainActivity and finishes
 * itself. onCreate picks one of four image sets (the winter, spring, summer and autumn drawables)
 * from today's month and day. It uses sTerm to find the cut-over day inside March, June, September
 * and December, then picks one of four images from that set at random. initView puts the chosen
 * drawable on the image view, and DelayTask's onPostExecute calls jumpToMainActivity back on the
 * UI thread.
 */
package com.peldetix.phone.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.baidu.mobstat.StatService;
import com.peldetix.phone.logic.NetConstants;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class LoadingActivity extends BaseActivity {
	/**
	 * Chosen splash drawable. It is always assigned in onCreate because the month chain covers 1
	 * to 12 and each inner switch has a default, so onDestroy can dereference it.
	 */
	private Drawable loading;
	private DelayTask mDelayTask;
	/**
	 * Season set chosen in onCreate: 1 is winter, 2 spring, 3 summer and 4 autumn, matching the
	 * drawable names used in the switch below.
	 */
	private int index;
	
	/**
	 * Minute offsets indexed by sTerm's term argument; onCreate reads only entries 5, 11, 17 and
	 * 23.
	 */
	static final long STermInfo[]={0,21208,42467,63836,85337,107014,128867,150921,173149,195551,218072,240693,263343,285989,308563,331033,353350,375494,397447,419210,440795,462224,483532,504758};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.loading);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
		    WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		Calendar cal = Calendar.getInstance(); 
		cal.setTime(new Date());
		int year = cal.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so adding one makes January 1 and December 12 for the
        // comparisons below.
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DATE);
        if(month<3){
        	index = 1;
        }else if(month == 3){
        	// Days before the cut-over stay in the earlier set, and the cut-over day itself
        	// already belongs to the next one. Example: if sTerm(year,5) returns 20, March 19
        	// gives 1 and March 20 gives 2.
        	if(day<sTerm(year,5)){
        		index = 1;
        	}else{
        		index = 2;
        	}
        }else if(month<6){
        	index = 2;
        }else if(month == 6){
        	if(day<sTerm(year,11)){
        		index = 2;
        	}else{
        		index = 3;
        	}
        }else if(month<9){
        	index = 3;
        }else if(month == 9){
        	if(day<sTerm(year,17)){
        		index = 3;
        	}else{
        		index = 4;
        	}
        }else if(month<12){
        	index = 4;
        }else if(month == 12){
        	if(day<sTerm(year,23)){
        		index = 4;
        	}else{
        		// From December's cut-over day onward the winter set is used again, the same as
        		// for January and February.
        		index = 1;
        	}
        }
		Random r = new Random();
		// Yields 0 to 3; each inner default branch catches 3.
		int item = r.nextInt(4);
		switch (index) {
		case 1:
			switch (item) {
			case 0:
				loading = getResources().getDrawable(R.drawable.winter4);
				break;
			case 1:
				loading = getResources().getDrawable(R.drawable.winter1);
				break;
			case 2:
				loading = getResources().getDrawable(R.drawable.winter2);
				break;
			default:
				loading = getResources().getDrawable(R.drawable.winter3);
				break;
			}
			break;
		case 2:
			switch (item) {
			case 0:
				loading = getResources().getDrawable(R.drawable.spring4);
				break;
			case 1:
				loading = getResources().getDrawable(R.drawable.spring1);
				break;
			case 2:
				loading = getResources().getDrawable(R.drawable.spring2);
				break;
			default:
				loading = getResources().getDrawable(R.drawable.spring3);
				break;
			}
			break;
		case 3:
			switch (item) {
			case 0:
				loading = getResources().getDrawable(R.drawable.summer4);
				break;
			case 1:
				loading = getResources().getDrawable(R.drawable.summer1);
				break;
			case 2:
				loading = getResources().getDrawable(R.drawable.summer2);
				break;
			default:
				loading = getResources().getDrawable(R.drawable.summer3);
				break;
			}
			break;
		case 4:
			switch (item) {
			case 0:
				loading = getResources().getDrawable(R.drawable.autumn4);
				break;
			case 1:
				loading = getResources().getDrawable(R.drawable.autumn1);
				break;
			case 2:
				loading = getResources().getDrawable(R.drawable.autumn2);
				break;
			default:
				loading = getResources().getDrawable(R.drawable.autumn3);
				break;
			}
			break;
		}
		initView();
		mDelayTask();
	}

	private void initView() {
		ImageView loading_img = (ImageView) findViewById(R.id.loading_img);
		loading_img.setBackgroundDrawable(loading);
	}
	/**
	 * Returns only a day of the month. It starts from the fixed base instant set below in the
	 * default time zone and adds the year difference times a constant in milliseconds. It then
	 * adds STermInfo[term] minutes times 60000; for term 5 that is 107014 × 60000 = 6,420,840,000
	 * ms. The caller compares the result with the day it already has.
	 */
	private int sTerm(int year,int term){
		Calendar cal = Calendar.getInstance();
		cal.set(1900, 0, 6, 2, 5, 0);
		long temp1 = cal.getTime().getTime();
		// The cast truncates the double sum to whole milliseconds before building the Date.
		cal.setTime(new Date((long)(31556925974.7*(year-1900)+STermInfo[term]*60000L+temp1)));
	    return cal.get(Calendar.DATE);
	}
	private void mDelayTask() {
		// A new delay starts only if none exists or the last one is no longer running, so a repeat
		// call during the wait doesn't schedule a second jump.
		if (mDelayTask == null || mDelayTask.getStatus() != AsyncTask.Status.RUNNING) {
			mDelayTask = new DelayTask();
			mDelayTask.execute(NetConstants.HOMEUPDATE);
		}
	}

	private final class DelayTask extends AsyncTask<Object, Object, Object> {

		@Override
		protected Object doInBackground(Object... params) {
			try {
				// Sleeping on the background thread keeps the splash visible without blocking the
				// UI thread; an interrupt only ends the wait early.
				Thread.sleep(3 * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			jumpToMainActivity();
		}

	}

	/**
	 * 跳转到主页面
	 */
	private void jumpToMainActivity() {
		// Finishing after startActivity keeps the splash out of the back stack, and
		// overridePendingTransition right after sets the slide animation for this switch.
		Intent intent = new Intent(getApplicationContext(), MainActivity.class);
		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event (repeat count 0) ends the splash and then the whole process
		// through System.exit. False is returned for every key.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			finish();
			System.exit(0);
		}
		return false;
	}

	@Override
	public void onResume() {
		// StatService.onResume here pairs with StatService.onPause in onPause for the same
		// activity.
		StatService.onResume(this);
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// Clearing the drawable's callback drops its reference back to the image view before the
		// activity is destroyed.
		loading.setCallback(null);
		super.onDestroy();
	}
	
}
