/*
 * Shows the about screen. onCreate loads three drawables, initView puts them on the title bar and
 * the back image, and onDestroy passes the same three to MemoryUtils.unbindDrawables. The
 * on-screen back button and the hardware back key both close the screen with the same animation
 * pair, while onResume and onPause report to StatService.
 */
package com.peldetix.phone.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.baidu.mobstat.StatService;
import com.utils.MemoryUtils;

/**
 * 关于我们的activity
 *
 */
public class AboutActivity extends BaseActivity {
	private Drawable titleBg;
	private Drawable leftDrawable;
	private Drawable leftBg;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.about);
		// If loading runs out of memory, the fields not yet assigned stay null and initView hands
		// null to the views.
		try{
			titleBg = getResources().getDrawable(R.drawable.main_title_bg);
			leftDrawable = getResources().getDrawable(R.drawable.login_back);
			leftBg = getResources().getDrawable(R.drawable.login_back_bg);
		}catch(OutOfMemoryError e){
			e.printStackTrace();
		}
		initView();
	}
	
	/**
	 * 
	 * initView();初始化界面
	 */
	private void initView(){
		RelativeLayout title = (RelativeLayout)findViewById(R.id.about_title_rl);
		ImageView aboutBack = (ImageView)findViewById(R.id.about_back_img);
		title.setBackgroundDrawable(titleBg);
		aboutBack.setBackgroundDrawable(leftDrawable);
		aboutBack.setImageDrawable(leftBg);
	}
	
	/**
	 * 标题栏返回按钮
	 * @param v
	 */
	public void aboutBackClickListener(View v){
		// overridePendingTransition is called right after finish so this exit uses these
		// animations.
		AboutActivity.this.finish();
		AboutActivity.this.overridePendingTransition(R.anim.push_bottom_in, R.anim.push_top_out);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns false for every key, back included, so the event is never reported as consumed.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			AboutActivity.this.finish();
			AboutActivity.this.overridePendingTransition(R.anim.push_bottom_in, R.anim.push_top_out);
		}
		return false;
	}

	
	// 计算应用时长
	@Override
	public void onResume() {
		StatService.onResume(this);
		super.onResume();

	}

	// 计算应用时长
	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
	
	@Override
	protected void onDestroy() {
		// Releases the drawables before the base class tears the activity down.
		MemoryUtils.unbindDrawables(titleBg, leftDrawable, leftBg);
		super.onDestroy();
	}
	
	
}
