/*
 * Keeps at most one form alive at a time. showForm tears down the current form through
 * destroyForm, builds the requested one, makes it the content view, and routes that form's back,
 * switch and submit buttons to onClick. onClick then closes the screen, swaps to the other form,
 * or hands submission to the form's own send method. onDestroy releases whichever form is still
 * shown. StatService calls bracket every resume and pause.
 */
package com.peldetix.phone.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;

import com.baidu.mobstat.StatService;
import com.peldetix.phone.data.PeldetixData;
import com.peldetix.phone.view.LoginView;
import com.peldetix.phone.view.RegistView;

/**
 * 登录/注册. Opens on the login form when PeldetixData.isLogin() is true, else on the register
 * form; each form's right button switches to the other one.
 */
public class LoginActivity extends BaseActivity implements OnClickListener {
	private LoginView loginView;
	private RegistView registView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showForm(PeldetixData.isLogin());
	}

	/**
	 * Shows the login form (true) or the register form (false), destroying the one shown before.
	 */
	private void showForm(boolean login) {
		// Runs first so the form being replaced gets its destroy call before its field is cleared
		// and overwritten.
		destroyForm();
		if (login) {
			loginView = new LoginView(this);
			setContentView(loginView);
			bind(R.id.login_back_img, R.id.login_right_btn, R.id.login_submit_btn);
		} else {
			registView = new RegistView(this);
			setContentView(registView);
			bind(R.id.regist_back_img, R.id.regist_right_btn, R.id.regist_submit_btn);
		}
	}

	/**
	 * Each id must exist in the view just set as content, because findViewById returns null for a
	 * missing id and setOnClickListener would then throw.
	 */
	private void bind(int... ids) {
		for (int id : ids) {
			findViewById(id).setOnClickListener(this);
		}
	}

	private void destroyForm() {
		if (loginView != null) {
			loginView.destroy();
			loginView = null;
		}
		if (registView != null) {
			registView.destroy();
			registView = null;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_back_img:
		case R.id.regist_back_img:
			close();
			break;
		case R.id.login_right_btn:
			showForm(false);
			break;
		case R.id.regist_right_btn:
			showForm(true);
			break;
		// Safe to dereference here because a submit button is bound only while its own form is the
		// one shown.
		case R.id.login_submit_btn:
			loginView.sendLogin();
			break;
		case R.id.regist_submit_btn:
			registView.sendRegist();
			break;
		default:
			break;
		}
	}

	private void close() {
		finish();
		// The transition must be set right after finish for it to apply to this closing activity.
		overridePendingTransition(R.anim.push_bottom_in, R.anim.push_top_out);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through close so it plays the same exit animation as the back image.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			close();
		}
		return false;
	}

	@Override
	public void onResume() {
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
		destroyForm();
		super.onDestroy();
	}
}
