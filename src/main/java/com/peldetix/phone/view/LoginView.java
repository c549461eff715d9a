/*
 * Builds a login screen as a LinearLayout. It inflates the login layout, styles the title bar,
 * buttons and input boxes with drawables loaded once in the constructor, and changes each box's
 * background as its field gains or loses focus. sendLogin reads both fields, rejects empty ones
 * with a toast and starts a LoginTask, which calls NetJson.LoginPeldetix off the main thread. The
 * task shows a progress dialog before it runs, dismisses it when done, and acts on the "result"
 * inside the reply's "root" object. destroy detaches the cached drawables' callbacks.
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

import org.json.JSONException;
import org.json.JSONObject;

public class LoginView extends LinearLayout{

	private Context mContext;
	private Drawable titleBg;
	private Drawable leftDrawable;
	private Drawable leftBg;
	private Drawable rightDrawable;
	private Drawable editBg;
	private Drawable editSelectBg;
	private Drawable submit;
	private ProgressDialog progressDialog;
	private EditText loginName;
	private EditText loginPassword;
	private String userName;
	private String password;
	private LoginTask mLoginTask;
	private SharedPreferences sharedPreferences;
	
	public LoginView(Context context) {
		super(context);
		mContext=context;
		LayoutInflater.from(mContext).inflate(R.layout.login, this,true);
		// These are the app-private preferences named "userApp". A successful login writes the
		// user id here under "uid".
		sharedPreferences = context.getSharedPreferences("userApp", Activity.MODE_PRIVATE);
		// The drawables are loaded once and reused by initView and the focus listeners. An
		// OutOfMemoryError is only printed, so any drawable not yet loaded when it happens stays
		// null.
		try {
			titleBg=getResources().getDrawable(R.drawable.main_title_bg);
			rightDrawable=getResources().getDrawable(R.drawable.login_right_btn);
			leftDrawable=getResources().getDrawable(R.drawable.login_back);
			leftBg=getResources().getDrawable(R.drawable.login_back_bg);
			editBg=getResources().getDrawable(R.drawable.edit_bg);
			editSelectBg=getResources().getDrawable(R.drawable.edit_selected_bg);
			submit=getResources().getDrawable(R.drawable.login_btn_bg);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		// initView must run after the inflate above, because findViewById searches the children
		// that the inflate added.
		initView();
	}
	
	public void initView(){
		final RelativeLayout title=(RelativeLayout)findViewById(R.id.login_title_rl);
		ImageView loginBack=(ImageView)findViewById(R.id.login_back_img);
		Button regist=(Button)findViewById(R.id.login_right_btn);
		Button loginSubmit=(Button)findViewById(R.id.login_submit_btn);
		
		title.setBackgroundDrawable(titleBg);
		loginBack.setBackgroundDrawable(leftDrawable);
		loginBack.setImageDrawable(leftBg);
		regist.setBackgroundDrawable(rightDrawable);
		loginSubmit.setBackgroundDrawable(submit);
		
		
		loginName=(EditText)findViewById(R.id.login_user_name_et);
		loginPassword=(EditText)findViewById(R.id.login_user_password_et);
		
		final RelativeLayout loginNameRl=(RelativeLayout)findViewById(R.id.login_name_rl);
		final RelativeLayout loginPasswordRl=(RelativeLayout)findViewById(R.id.login_password_rl);
		
		loginNameRl.setBackgroundDrawable(editBg);
		loginPasswordRl.setBackgroundDrawable(editBg);
		
		
		// Focus changes the background of the layout that wraps the field, not of the EditText
		// itself: editSelectBg while focused, editBg otherwise. The password field below follows
		// the same rule.
		loginName.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					loginNameRl.setBackgroundDrawable(editSelectBg);
				}else{
					loginNameRl.setBackgroundDrawable(editBg);
				}
			}
		});
		
		loginPassword.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					loginPasswordRl.setBackgroundDrawable(editSelectBg);
				}else{
					loginPasswordRl.setBackgroundDrawable(editBg);
				}
			}
		});
	}

	/**
	 * Both values are trimmed before the checks, so surrounding spaces are neither validated nor
	 * sent.
	 */
	public void sendLogin(){
		userName=loginName.getText().toString().trim();
		password=loginPassword.getText().toString().trim();
		if(Utils.isEmpty(userName)){
			Toast.makeText(mContext, R.string.username_empty, Toast.LENGTH_LONG).show();
			return;
		}
		if(Utils.isEmpty(password)){
			Toast.makeText(mContext, R.string.password_empty, Toast.LENGTH_LONG).show();
			return;
		}
		// A new task starts only when none exists or the last one is no longer RUNNING, so
		// repeated taps during a request do not send a second login. An AsyncTask instance can
		// execute only once, which is why a fresh one is created each time.
		if(mLoginTask==null||mLoginTask.getStatus()!=AsyncTask.Status.RUNNING){
			mLoginTask=new LoginTask();
			mLoginTask.execute(userName,password);
		}
	}
	
	public class LoginTask extends AsyncTask<String, String, JSONObject>{

		@Override
		protected void onPreExecute() {
			showLoadingProgressDialog();
		}
		
		@Override
		protected JSONObject doInBackground(String... arg) { 
			JSONObject json=null;
			try {
				json=NetJson.LoginPeldetix(arg[0], arg[1]);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return json;
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			dismissProgressDialog();
			if(json!=null){
				JSONObject root;
				try {
					// A "result" other than "true" or "false" shows nothing to the user.
					// Exceptions thrown while reading the reply are caught and printed.
					root = json.optJSONObject("root");
					String result=root.optString("result");
					if(result.equals("true")){
						// On success the id and pen name go to PeldetixData and the id is saved
						// as "uid" in the "userApp" preferences. Then the hosting screen is
						// closed, so mContext must be an Activity.
						PeldetixData.setUserId(root.optString("userId"));
						PeldetixData.setPenName(root.optString("penName"));
						SharedPreferences.Editor editor =sharedPreferences.edit();
						editor.putString("uid", root.optString("userId"));
						editor.commit();
						((Activity)mContext).finish();
						Toast.makeText(mContext, R.string.login_sucess, Toast.LENGTH_SHORT).show();
					}else if (result.equals("false")) {
						Toast.makeText(mContext, root.optString("errorMsg"), Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}else{
				Toast.makeText(mContext, R.string.data_load_fail, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	
	public void showLoadingProgressDialog() {
		// Each call creates a new dialog and stores it in progressDialog, which
		// dismissProgressDialog closes.
		progressDialog=new ProgressDialog(mContext);
		progressDialog.setTitle(null);
		progressDialog.setMessage(mContext.getString(R.string.loadding));
		progressDialog.show();
	}
	
	public void dismissProgressDialog() {
		progressDialog.dismiss();
	}
	
	/**
	 * Setting each drawable's callback to null drops its reference to the view it was drawn on.
	 * Every field is dereferenced here, so all seven drawables must have loaded in the
	 * constructor.
	 */
	public void destroy(){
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
