/*
 * Shows a registration form and submits it to the server. The constructor inflates the layout,
 * loads the drawables and styles the form. Each of the five input rows switches to a highlighted
 * background while its field has focus. sendRegist checks the input and, if every check passes,
 * starts a RegistTask. That task shows a progress dialog, calls NetJson.RegistPeldetix off the UI
 * thread and, on a "true" result, saves the user id in PeldetixData and in the "userApp"
 * preferences, then closes the host Activity.
 */
package com.peldetix.phone.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.peldetix.phone.activity.R;
import com.peldetix.phone.data.PeldetixData;
import com.peldetix.phone.logic.NetJson;
import com.utils.Utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistView extends LinearLayout {

	/**
	 * Used for toasts and the progress dialog, and cast to Activity when registration succeeds, so
	 * it must be an Activity.
	 */
	private Context mContext;

	private EditText registName, registPenname, registPassword, registConfirmPassword, registEmail;// 注册的名字，笔名，密码、确认密码、邮箱
	private Drawable titleBg, leftDrawable, leftBg, rightDrawable, editBg, editSelectBg, submit;// 标题背景，左边默认背景，左边蒙版，右边，编辑框默认背景，编辑框得到焦点背景，提交按钮背景
	private ProgressDialog progressDialog;
	/**
	 * Holds the last task started, so sendRegist can ignore a new submit while that task is still
	 * running.
	 */
	private RegistTask mRegistTask;
	// 获取登陆数据存放
	private SharedPreferences sharedPreferences;

	public RegistView(Context context) {
		super(context);
		mContext = context;

		LayoutInflater.from(mContext).inflate(R.layout.regist, this, true);
		// The success path writes the new user id under the key "uid" in this private preferences
		// file.
		sharedPreferences = context.getSharedPreferences("userApp", Activity.MODE_PRIVATE);

		// If memory runs out here, the stack trace is printed and every drawable not yet loaded
		// stays null; construction still goes on to initView.
		try {
			titleBg = getResources().getDrawable(R.drawable.main_title_bg);
			rightDrawable = getResources().getDrawable(R.drawable.login_right_btn);
			leftDrawable = getResources().getDrawable(R.drawable.login_back);
			leftBg = getResources().getDrawable(R.drawable.login_back_bg);

			editBg = getResources().getDrawable(R.drawable.edit_bg);
			editSelectBg = getResources().getDrawable(R.drawable.edit_selected_bg);
			submit = getResources().getDrawable(R.drawable.login_btn_bg);

		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		// initView looks views up by id, so it must run after the layout is inflated.
		initView();
	}

	/**
	 * 初始化视图
	 */
	public void initView() {

		// Fills the EditText fields that sendRegist later reads, so this must run before any
		// submit.
		RelativeLayout title = (RelativeLayout) findViewById(R.id.regist_title_rl);
		ImageView rigistBack = (ImageView) findViewById(R.id.regist_back_img);
		Button login = (Button) findViewById(R.id.regist_right_btn);
		Button rigistSubmit = (Button) findViewById(R.id.regist_submit_btn);
		title.setBackgroundDrawable(titleBg);// 标题背景
		rigistBack.setBackgroundDrawable(leftDrawable);// 返回按钮背景
		rigistBack.setImageDrawable(leftBg);
		login.setBackgroundDrawable(rightDrawable);// 右边按钮背景
		rigistSubmit.setBackgroundDrawable(submit);// 注册按钮背景

		registName = (EditText) findViewById(R.id.regist_user_name_et);
		registPenname = (EditText) findViewById(R.id.regist_user_penname_et);
		registPassword = (EditText) findViewById(R.id.regist_login_password_et);
		registConfirmPassword = (EditText) findViewById(R.id.regist_confirm_password_et);
		registEmail = (EditText) findViewById(R.id.regist_email_et);

		final RelativeLayout registNameRl = (RelativeLayout) findViewById(R.id.regist_name_rl);// 用户名
		final RelativeLayout registPennameRl = (RelativeLayout) findViewById(R.id.regist_penname_rl);// 笔名
		final RelativeLayout registPasswordRl = (RelativeLayout) findViewById(R.id.regist_login_password_rl);// 密码
		final RelativeLayout registConfirmPasswordRl = (RelativeLayout) findViewById(R.id.regist_confirm_password_rl);// 确认密码
		final RelativeLayout registEmailRl = (RelativeLayout) findViewById(R.id.regist_email_rl);// 邮箱

		// Every row starts with the unfocused background; the focus listeners below swap it.
		registNameRl.setBackgroundDrawable(editBg);
		registPennameRl.setBackgroundDrawable(editBg);
		registPasswordRl.setBackgroundDrawable(editBg);
		registConfirmPasswordRl.setBackgroundDrawable(editBg);
		registEmailRl.setBackgroundDrawable(editBg);

		// Each listener captures its own final row layout: gaining focus sets editSelectBg and
		// losing it restores editBg. The other four listeners work the same way.
		registName.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					registNameRl.setBackgroundDrawable(editSelectBg);
				} else {
					registNameRl.setBackgroundDrawable(editBg);
				}

			}
		});
		registPenname.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					registPennameRl.setBackgroundDrawable(editSelectBg);
				} else {
					registPennameRl.setBackgroundDrawable(editBg);
				}
			}
		});
		registPassword.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					registPasswordRl.setBackgroundDrawable(editSelectBg);
				} else {
					registPasswordRl.setBackgroundDrawable(editBg);
				}
			}
		});
		registConfirmPassword.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					registConfirmPasswordRl.setBackgroundDrawable(editSelectBg);
				} else {
					registConfirmPasswordRl.setBackgroundDrawable(editBg);
				}
			}
		});
		registEmail.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					registEmailRl.setBackgroundDrawable(editSelectBg);
				} else {
					registEmailRl.setBackgroundDrawable(editBg);
				}
			}
		});
	}

	/**
	 * 注册发送方法
	 */
	public void sendRegist() {

		// Values are trimmed, so leading and trailing spaces count toward neither the length
		// checks nor the password comparison.
		String name = registName.getText().toString().trim();
		String penName = registPenname.getText().toString().trim();
		String password = registPassword.getText().toString().trim();
		String confirmPassword = registConfirmPassword.getText().toString().trim();
		String email = registEmail.getText().toString().trim();

		String nameRegex = "^[\u4e00-\u9fa5A-Za-z0-9\\@\\.\\-]*$";
		Pattern namePattern = Pattern.compile(nameRegex);
		Matcher nameMatcher = namePattern.matcher(name);

		String regex = "^(\\w+@\\w+\\.(com\\.cn)|\\w+@\\w+\\.(com|cn))$";
		Pattern emailPattern = Pattern.compile(regex);
		Matcher emailMatcher = emailPattern.matcher(email);

		// Checks run in a fixed order: name empty, name characters, name length, pen name,
		// password empty, password length, confirm empty, email empty, mismatch, email format.
		// Only the first failure shows a toast.
		if (Utils.isEmpty(name)) {
			Toast.makeText(mContext, R.string.username_empty, Toast.LENGTH_LONG).show();
		} else {
			if (!nameMatcher.find()) {
				Toast.makeText(mContext, R.string.username_illegal, Toast.LENGTH_LONG).show();
			} else {
				// Both ends are allowed: "abc" (3 chars) fails, while 4 to 19 chars pass. Length
				// counts UTF-16 chars.
				if (name.length() < 4 || name.length() > 19) {// 长度需要在4到19之间
					Toast.makeText(mContext, R.string.username_length_error, Toast.LENGTH_LONG).show();
				} else {
					if (Utils.isEmpty(penName)) {
						Toast.makeText(mContext, R.string.penname_empty, Toast.LENGTH_LONG).show();
					} else {
						if (Utils.isEmpty(password)) {
							Toast.makeText(mContext, R.string.password_empty, Toast.LENGTH_LONG).show();
						} else {
							// Only a minimum applies here; passwords have no upper length limit.
							if (password.length() < 4) {
								Toast.makeText(mContext, R.string.password_length_error, Toast.LENGTH_LONG).show();
							} else {
								if (Utils.isEmpty(confirmPassword)) {
									// An empty confirmation shows the same message as an empty
									// password.
									Toast.makeText(mContext, R.string.password_empty, Toast.LENGTH_LONG).show();
								} else {
									if (Utils.isEmpty(email)) {
										Toast.makeText(mContext, R.string.email_empty, Toast.LENGTH_LONG).show();
									} else {
										if (!password.equals(confirmPassword)) {
											Toast.makeText(mContext, R.string.password_identical, Toast.LENGTH_LONG).show();
										} else {
											if (!emailMatcher.find()) {// 邮箱验证
												Toast.makeText(mContext, R.string.email_error, Toast.LENGTH_LONG).show();
											} else {
												// A click while the last task is running is dropped
												// without a message. An AsyncTask can run only once,
												// so every submit creates a new task.
												if (mRegistTask != null && mRegistTask.getStatus() == AsyncTask.Status.RUNNING) {
													return;
												}
												mRegistTask = new RegistTask();
												// The argument order must match params[0..4] in
												// doInBackground.
												mRegistTask.execute(name, penName, password, confirmPassword, email);
											}
										}
									}
								}
							}
						}
					}
				}

			}
		}
	}

	/**
	 * 注册后台请求
	 * 
	 */
	public class RegistTask extends AsyncTask<String, String, JSONObject> {

		/**
		 * Runs on the UI thread before the background work starts.
		 */
		@Override
		protected void onPreExecute() {
			showLoadingProgressDialog();// 显示正在加载
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			// Any exception leaves obj null, which onPostExecute reports as a load failure.
			JSONObject obj = null;
			try {
				obj = NetJson.RegistPeldetix(params[0], params[1], params[2], params[3], params[4]);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return obj;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// The dialog is dismissed first, so it closes whatever the outcome.
			dismissProgressDialog();// 隐藏正在加载
			if (result != null) {
				try {
					// Expects {"root":{"result":...}}. If "root" is missing, the exception from
					// reading data is caught below and only logged.
					JSONObject data = result.optJSONObject("root");
					String re = data.optString("result");
					// A result other than "true" or "false" shows nothing.
					if (re.equals("true")) {
						String uid = data.optString("userId");
						String penName = data.optString("penName");
						PeldetixData.setUserId(uid);
						PeldetixData.setPenName(penName);

						// commit() writes synchronously, so the uid is stored before the Activity
						// is finished.
						SharedPreferences.Editor editor = sharedPreferences.edit();
						editor.putString("uid", data.optString("userId"));
						editor.commit();
						((Activity) mContext).finish();
						Toast.makeText(mContext, R.string.regist_sucess, Toast.LENGTH_SHORT).show();
					} else if (re.equals("false")) {
						Toast.makeText(mContext, data.optString("errorMsg"), Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {

				// A null result means the request or its parsing failed in doInBackground.
				Toast.makeText(mContext, R.string.data_load_fail, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/** 正在加载对话框 **/
	public void showLoadingProgressDialog() {
		// Each call creates a new dialog; the field keeps only the newest one, which is the one
		// dismissProgressDialog closes.
		progressDialog = new ProgressDialog(mContext);
		progressDialog.setTitle(null);
		progressDialog.setMessage(mContext.getString(R.string.loadding));
		progressDialog.show();
	}

	/** 隐藏数据加载对话框 **/
	public void dismissProgressDialog() {
		// Requires showLoadingProgressDialog to have run first, or progressDialog is null.
		progressDialog.dismiss();
	}

	/**
	 * Detaches every loaded drawable's callback so they stop referencing views, then asks the
	 * runtime for garbage collection. Call it once the view is no longer shown.
	 */
	public void destroy() {
		titleBg.setCallback(null);
		leftDrawable.setCallback(null);
		leftBg.setCallback(null);
		rightDrawable.setCallback(null);
		editBg.setCallback(null);
		editSelectBg.setCallback(null);
		submit.setCallback(null);
		System.gc();
	}
}
