/*
 * Provides a tool button that fans five PathView icons out of the title area and back again, with
 * taps on the icons leading to other screens. onCreate only loads drawables, the scale animation
 * and the "userApp" preferences; initTitle, which onCreate does not call, must run once a layout
 * holding the tool and icon ids is set, because it binds those views and builds every rotate and
 * slide animation used later. The isClockwise flag picks between openTool and closeTool and is
 * changed only by the rotation listeners. sysncTool collapses an open menu before each jump, on
 * stray touches and on stop or destroy.
 */
package com.peldetix.phone.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.Toast;

import com.peldetix.phone.activity.R;
import com.peldetix.phone.data.PeldetixData;
import com.peldetix.phone.widget.PathView;
import com.utils.AnimCommon;
import com.utils.DateViewPopuWinUtil;
import com.utils.ExitApplication;
import com.utils.Utils;

public class PathViewActivity extends Activity implements View.OnClickListener {

	private ImageView toolIv;// 工具按钮
	private PathView userImg; // 用户
	private PathView messageImg; // 消息
	private PathView setImg; // 设置
	private PathView aboutImg; // 关于我们
	private PathView helpImg; // 帮助

	/**
	 * Loaded once in onCreate and reused by initTitle and openTool. userDrawable is shown when the
	 * user id is empty or "-1", userLoginDrawable otherwise.
	 */
	private Drawable toolDrawable;
	private Drawable userDrawable;
	private Drawable userLoginDrawable;
	private Drawable messageDrawable;
	private Drawable setDrawable;
	private Drawable aboutDrawable;
	private Drawable helpDrawable;
	/**
	 * Length in ms of each slide out or in. The follow-up nudge after a slide out runs 100 ms and
	 * the tool rotation 300 ms.
	 */
	private int mDuration = 200;

	/**
	 * One callback shared by all five icons; it tells which icon finished by comparing the
	 * finished animation with the stored out animations.
	 */
	private ImageViewAnimationCallBack mImageViewAnimationCallBack;

	private RotateAnimation clockwiseAm;
	private RotateAnimation anticlockwiseAm;

	/**
	 * Each out animation moves an icon from an offset to its laid-out position, and the matching
	 * in animation moves it from there back to the offset.
	 */
	private TranslateAnimation userOutTA;
	private TranslateAnimation userInTA;

	private TranslateAnimation messageOutTA;
	private TranslateAnimation messageInTA;

	private TranslateAnimation setOutTA;
	private TranslateAnimation setInTA;

	private TranslateAnimation aboutOutTA;
	private TranslateAnimation aboutInTA;

	private TranslateAnimation helpOutTA;
	private TranslateAnimation helpInTA;
	
	/**
	 * Second, short slide started by ImageViewAnimationCallBack once the matching out animation
	 * ends.
	 */
	private TranslateAnimation userOutTA2;

	private TranslateAnimation messageOutTA2;

	private TranslateAnimation setOutTA2;
	private TranslateAnimation aboutOutTA2;
	private TranslateAnimation helpOutTA2;
	
	/**
	 * True while the menu is closed: onClick opens on true and closes on false. It becomes false
	 * when the clockwise turn ends and true when the anticlockwise turn ends.
	 */
	private boolean isClockwise = true;
	
	/**
	 * Preferences file "userApp"; in this class only the logout dialog writes to it, storing "-1"
	 * under "uid".
	 */
	private SharedPreferences sharedPreferences;
	
	/**
	 * Loaded from R.anim.scaleset; one instance is played on whichever icon is tapped.
	 */
	private AnimationSet mAnimationScaleAnimation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExitApplication.getInstance().addActivity(this);
		mImageViewAnimationCallBack = new ImageViewAnimationCallBack();
		mAnimationScaleAnimation = (AnimationSet)AnimationUtils.loadAnimation(this, R.anim.scaleset);
		sharedPreferences = this.getSharedPreferences("userApp", MODE_PRIVATE);
		// An OutOfMemoryError is only printed, so the drawable it hit and every later one stay
		// null.
		try {
			toolDrawable = this.getResources().getDrawable(R.drawable.tool);
			userDrawable = this.getResources().getDrawable(R.drawable.user_icon);
			userLoginDrawable = this.getResources().getDrawable(R.drawable.user_login_icon);
			messageDrawable = this.getResources().getDrawable( R.drawable.message_icon);
			setDrawable = this.getResources().getDrawable(R.drawable.set_icon);
			aboutDrawable = this.getResources().getDrawable(R.drawable.about_icon);
			helpDrawable = this.getResources().getDrawable(R.drawable.help_icon);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
	}

	protected void initTitle() {
		// Reads the drawables loaded in onCreate, so this must run after onCreate.
		toolIv = (ImageView) this.findViewById(R.id.main_title_tool);
		toolIv.setOnClickListener(this);
		toolIv.setImageDrawable(toolDrawable);
		userImg = (PathView) this.findViewById(R.id.user_img);
		// A user id that is empty or "-1" counts as logged out; openTool and jumpToLoginActivity
		// repeat the same test.
		if (Utils.isEmpty(PeldetixData.getUserId()) || PeldetixData.getUserId().equals("-1")) {
			userImg.setImageDrawable(userDrawable);
		} else {
			userImg.setImageDrawable(userLoginDrawable);
		}
		userImg.setOnClickListener(this);
		// PathView reports the end of each animation to the shared callback, which is how the
		// nudge follows a slide out.
		userImg.setAnimationCallBack(mImageViewAnimationCallBack);
		messageImg = (PathView) this.findViewById(R.id.message_img);
		messageImg.setImageDrawable(messageDrawable);
		messageImg.setOnClickListener(this);
		messageImg.setAnimationCallBack(mImageViewAnimationCallBack);
		setImg = (PathView) this.findViewById(R.id.set_img);
		setImg.setImageDrawable(setDrawable);
		setImg.setOnClickListener(this);
		setImg.setAnimationCallBack(mImageViewAnimationCallBack);
		aboutImg = (PathView) this.findViewById(R.id.about_img);
		aboutImg.setImageDrawable(aboutDrawable);
		aboutImg.setOnClickListener(this);
		aboutImg.setAnimationCallBack(mImageViewAnimationCallBack);
		helpImg = (PathView) this.findViewById(R.id.help_img);
		helpImg.setImageDrawable(helpDrawable);
		helpImg.setOnClickListener(this);
		helpImg.setAnimationCallBack(mImageViewAnimationCallBack);

		// Pivot type RELATIVE_TO_SELF with 0.5f puts the pivot at the centre of the tool icon. Without
		// fillAfter the icon snaps back to 0° when the 300 ms run ends.
		clockwiseAm = new RotateAnimation(0, 45, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		clockwiseAm.setDuration(300);
		// One linear interpolator serves both rotations, so each turns at a steady 15° per 100 ms
		// (45° over 300 ms).
		LinearInterpolator lin = new LinearInterpolator();
		clockwiseAm.setInterpolator(lin);
		clockwiseAm.setAnimationListener(clockwiseAmListener);

		// Mirror of clockwiseAm, started by closeTool; its listener sets isClockwise back to true.
		anticlockwiseAm = new RotateAnimation(0, -45, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		anticlockwiseAm.setDuration(300);
		anticlockwiseAm.setInterpolator(lin);
		anticlockwiseAm.setAnimationListener(anticlockwiseAmListener);

		// Offsets are in pixels with negative y meaning up: user (170, 0), message (157, -65), set
		// (120, -120), about (65, -157), help (0, -170). Every offset is about 170 px long, for
		// example 157² + 65² = 28874 ≈ 170², so each icon covers roughly the same distance in the
		// same 200 ms.
		userOutTA = new TranslateAnimation(Animation.ABSOLUTE, 170,
				Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
				Animation.ABSOLUTE, 0);
		userOutTA.setDuration(mDuration);
		// The nudge starts 10 px right and 10 px up of the laid-out position; all five icons use
		// the same values.
		userOutTA2 = new TranslateAnimation(Animation.ABSOLUTE, 10,
				Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -10,
				Animation.ABSOLUTE, 0);
		userOutTA2.setDuration(100);
		userInTA = new TranslateAnimation(Animation.ABSOLUTE, 0,
				Animation.ABSOLUTE, 170, Animation.ABSOLUTE, 0,
				Animation.ABSOLUTE, 0);
		userInTA.setDuration(mDuration);

		messageOutTA = new TranslateAnimation(Animation.ABSOLUTE, 157,
				Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -65,
				Animation.ABSOLUTE, 0);
		messageOutTA.setDuration(mDuration);
		messageOutTA2 = new TranslateAnimation(Animation.ABSOLUTE, 10,
				Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -10,
				Animation.ABSOLUTE, 0);
		messageOutTA2.setDuration(100);
		messageInTA = new TranslateAnimation(Animation.ABSOLUTE, 0,
				Animation.ABSOLUTE, 157, Animation.ABSOLUTE, 0,
				Animation.ABSOLUTE, -65);
		messageInTA.setDuration(mDuration);

		setOutTA = new TranslateAnimation(Animation.ABSOLUTE, 120,
				Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -120,
				Animation.ABSOLUTE, 0);
		setOutTA.setDuration(mDuration);
		setOutTA2 = new TranslateAnimation(Animation.ABSOLUTE, 10,
				Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -10,
				Animation.ABSOLUTE, 0);
		setOutTA2.setDuration(100);
		setInTA = new TranslateAnimation(Animation.ABSOLUTE, 0,
				Animation.ABSOLUTE, 120, Animation.ABSOLUTE, 0,
				Animation.ABSOLUTE, -120);
		setInTA.setDuration(mDuration);

		aboutOutTA = new TranslateAnimation(Animation.ABSOLUTE, 65,
				Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -157,
				Animation.ABSOLUTE, 0);
		aboutOutTA.setDuration(mDuration);
		aboutOutTA2 = new TranslateAnimation(Animation.ABSOLUTE, 10,
				Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -10,
				Animation.ABSOLUTE, 0);
		aboutOutTA2.setDuration(100);
		aboutInTA = new TranslateAnimation(Animation.ABSOLUTE, 0,
				Animation.ABSOLUTE, 65, Animation.ABSOLUTE, 0,
				Animation.ABSOLUTE, -157);
		aboutInTA.setDuration(mDuration);

		helpOutTA = new TranslateAnimation(Animation.ABSOLUTE, 0,
				Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -170,
				Animation.ABSOLUTE, 0);
		helpOutTA.setDuration(mDuration);
		helpOutTA2 = new TranslateAnimation(Animation.ABSOLUTE, 10,
				Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -10,
				Animation.ABSOLUTE, 0);
		helpOutTA2.setDuration(100);
		helpInTA = new TranslateAnimation(Animation.ABSOLUTE, 0,
				Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
				Animation.ABSOLUTE, -170);
		helpInTA.setDuration(mDuration);
	}

	/**
	 * When one of the five slide outs ends, plays that icon's nudge through
	 * PathView.startAnimation2. Any other animation, the nudges included, matches no branch, so
	 * the chain stops after one step.
	 */
	public class ImageViewAnimationCallBack implements PathView.AnimationCallBack {
		@Override
		public void onStartAnimation(Animation animation, View v) {
		}

		@Override
		public void onEndAnimation(Animation animation, View v) {
			if (animation.equals(userOutTA)) {
				userImg.startAnimation2(userOutTA2, 10);
			}
			if (animation.equals(messageOutTA)) {
				messageImg.startAnimation2(messageOutTA2, 0);
			}
			if (animation.equals(setOutTA)) {
				setImg.startAnimation2(setOutTA2, 0);
			}
			if (animation.equals(aboutOutTA)) {
				aboutImg.startAnimation2(aboutOutTA2, 0);
			}
			if (animation.equals(helpOutTA)) {
				helpImg.startAnimation2(helpOutTA2, 0);
			}
		}

		@Override
		public void onRepeatAnimation(Animation animation, View v) {
		}
	}

	/**
	 * Runs only when the 300 ms turn finishes, so isClockwise still reads true while the menu is
	 * opening.
	 */
	protected Animation.AnimationListener clockwiseAmListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationEnd(Animation animation) {
			isClockwise = false;
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationStart(Animation animation) {

		}

	};

	protected Animation.AnimationListener anticlockwiseAmListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationEnd(Animation animation) {
			isClockwise = true;
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationStart(Animation animation) {

		}

	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns false for every key without calling the superclass handler.
		return false;
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_title_tool:
			DateViewPopuWinUtil.hideWindow();
			if(isClockwise) {
				openTool();
			}else {
				closeTool();
			}
			break;
		case R.id.user_img:
			// The scale animation starts first; the jump method then calls sysncTool, which
			// collapses the menu if it is open.
			this.userImg.startAnimation(mAnimationScaleAnimation);
			jumpToLoginActivity();
			break;
		case R.id.message_img:
			this.messageImg.startAnimation(mAnimationScaleAnimation);
			jumpToMessageActivity();
			break;

		case R.id.set_img:
			this.setImg.startAnimation(mAnimationScaleAnimation);
			jumpToSetActivity();
			break;
		case R.id.about_img:
			this.aboutImg.startAnimation(mAnimationScaleAnimation);
			jumpToAboutActivity();
			break;
		case R.id.help_img:
			this.helpImg.startAnimation(mAnimationScaleAnimation);
			jumpToHelpActivity();
			break;
		}
	}
	
	/**
	 * Rotates the tool icon forward, picks the user icon for the current login state, then starts
	 * all five slide outs and shows the icons in the same pass; the nudges follow through the
	 * callback.
	 */
	protected void openTool() {
		this.toolIv.startAnimation(clockwiseAm);

		if (Utils.isEmpty(PeldetixData.getUserId()) || PeldetixData.getUserId().equals("-1")) {
			userImg.setImageDrawable(userDrawable);
		} else {
			userImg.setImageDrawable(userLoginDrawable);
		}
		this.userImg.startAnimation(userOutTA);
		this.userImg.setVisibility(View.VISIBLE);

		this.messageImg.startAnimation(messageOutTA);
		this.messageImg.setVisibility(View.VISIBLE);

		this.setImg.startAnimation(setOutTA);
		this.setImg.setVisibility(View.VISIBLE);

		this.aboutImg.startAnimation(aboutOutTA);
		this.aboutImg.setVisibility(View.VISIBLE);

		this.helpImg.startAnimation(helpOutTA);
		this.helpImg.setVisibility(View.VISIBLE);
	}

	/**
	 * Mirror of openTool: turns the tool icon back and, for each icon from help to user, starts
	 * its slide in and sets it GONE.
	 */
	protected void closeTool() {
		this.toolIv.startAnimation(anticlockwiseAm);

		this.helpImg.startAnimation(helpInTA);
		this.helpImg.setVisibility(View.GONE);

		this.aboutImg.startAnimation(aboutInTA);
		this.aboutImg.setVisibility(View.GONE);

		this.setImg.startAnimation(setInTA);
		this.setImg.setVisibility(View.GONE);

		this.messageImg.startAnimation(messageInTA);
		this.messageImg.setVisibility(View.GONE);

		this.userImg.startAnimation(userInTA);
		this.userImg.setVisibility(View.GONE);
	}


	/**
	 * A logged-out user goes to LoginActivity; a logged-in user gets the logout confirmation
	 * instead.
	 */
	protected void jumpToLoginActivity() {
		sysncTool();
		if (Utils.isEmpty(PeldetixData.getUserId()) || PeldetixData.getUserId().equals("-1")) {
			Intent intent = new Intent();
			intent.setClass(getApplicationContext(), LoginActivity.class);
			startActivity(intent);
			AnimCommon.set(R.anim.push_top_in, R.anim.push_bottom_out);
		} else {
			dialog();
		}
	}

	/**
	 * Confirming clears both the stored and the in-memory user id; cancelling only closes the
	 * dialog.
	 */
	protected void dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.logout_message);
		builder.setTitle(R.string.prompt);
		builder.setPositiveButton(R.string.enter,
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// commit() writes "uid" synchronously before the in-memory id goes back to
						// "-1". The user icon only changes on the next openTool.
						SharedPreferences.Editor editor = sharedPreferences.edit();
						editor.putString("uid", String.valueOf(-1));
						editor.commit();
						dialog.dismiss();
						PeldetixData.setUserId(String.valueOf(-1));
						Toast.makeText(getApplicationContext(), R.string.logout_sucess, Toast.LENGTH_SHORT).show();
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	protected void jumpToMessageActivity() {
		sysncTool();
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), MessageActivity.class);
		startActivity(intent);
		AnimCommon.set(R.anim.push_top_in, R.anim.push_bottom_out);
	}

	protected void jumpToAboutActivity() {
		sysncTool();
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), AboutActivity.class);
		startActivity(intent);
		AnimCommon.set(R.anim.push_top_in, R.anim.push_bottom_out);
	}

	protected void jumpToSetActivity() {
		sysncTool();
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), SetActivity.class);
		startActivity(intent);
		AnimCommon.set(R.anim.push_top_in, R.anim.push_bottom_out);
	}

	protected void jumpToHelpActivity() {
	}

	// 工具菜单处于展开状态时将其收起
	public void sysncTool() {  
		if(!isClockwise) {
			closeTool();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Receives only touches that no child view consumed; returning true marks them handled.
		sysncTool();
		return true;
	}

	@Override
	protected void onStop() {
		sysncTool();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		sysncTool();
		// Detaches each drawable from its view callback, so the drawables keep no reference to
		// this activity's views.
		toolDrawable.setCallback(null);
		userDrawable.setCallback(null);
		userLoginDrawable.setCallback(null);
		messageDrawable.setCallback(null);
		setDrawable.setCallback(null);
		aboutDrawable.setCallback(null);
		helpDrawable.setCallback(null);
		super.onDestroy();
	}
}
