/*
 * Posts a short share text to QQ or Sina Weibo, chosen by the "type" extra. onCreate loads
 * drawables, builds the views and composes mContent from the "title" and "quotation" extras.
 * onResume runs checkLogin, which makes the right button publish when a valid stored token exists
 * and log in otherwise. sendWeibo posts QQ on a background thread with TAPI, and Sina through
 * StatusesAPI.update with this activity as RequestListener. Sina login uses SsoHandler fed by
 * onActivityResult, and AuthDialogListener saves the token and reruns checkLogin.
 */
package com.peldetix.phone.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.peldetix.phone.logic.NetConstants;
import com.qq.oauth2.OAuthV2;
import com.qq.oauth2.OAuthV2Client;
import com.qq.oauth2.QQAccessTokenKeeper;
import com.qq.oauth2.TAPI;
import com.sinashare.AccessTokenKeeper;
import com.utils.MemoryUtils;
import com.utils.Utils;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.StatusesAPI;
import com.weibo.sdk.android.net.RequestListener;
import com.weibo.sdk.android.sso.SsoHandler;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.json.JSONObject;

public class ShareActivity extends BaseActivity implements RequestListener {
    static String EXTRA_ACCESS_TOKEN = "com.weibo.android.accesstoken";
    static String EXTRA_EXPIRES_IN = "com.weibo.android.token.expires";
    /**
     * Loaded in onCreate before initView applies them and released in onDestroy; an
     * OutOfMemoryError while loading leaves the remaining ones null.
     */
    private Drawable titleBg, publishDrawable, leftDrawable, leftBg, editBg, editSelectBg;
    private Button publishBtn;
    private TextView title;
    private TextView share_tv;
    /**
     * "qq" or "sina" from the launching intent; it picks the title, the login flow and the post
     * path.
     */
    private String type;
    private Weibo mWeibo;
    private String mContent;

    // sina
    private String mAccessToken;
    /**
     * Kept in a field so onActivityResult can pass the SSO result back to it.
     */
    private SsoHandler mSsoHandler;
    /**
     * Set only from a valid stored Sina token, in checkLogin or after login completes.
     */
    private StatusesAPI api;
    private Oauth2AccessToken accessToken;

    // qq
    private TAPI tAPI;// 调用sdk QQ接收类
    /**
     * Holds the client id plus the access token and open id parsed from the stored QQ token;
     * sendWeibo posts with it.
     */
    private OAuthV2 oAuthV2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share);
        // Runs before initView, which sets these drawables as backgrounds.
        try {
            titleBg = getResources().getDrawable(R.drawable.main_title_bg);
            publishDrawable = getResources().getDrawable(R.drawable.login_right_btn);
            leftDrawable = getResources().getDrawable(R.drawable.login_back);
            leftBg = getResources().getDrawable(R.drawable.login_back_bg);
            editBg = getResources().getDrawable(R.drawable.edit_bg);
            editSelectBg = getResources().getDrawable(R.drawable.edit_selected_bg);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        initView();
        // Expects extras with "type", "title" and "quotation".
        Bundle bundle = getIntent().getExtras();
        type = bundle.getString("type");
        String title = bundle.getString("title");
        String quotation = bundle.getString("quotation");

        // The quotation is cut to its first 80 characters, e.g. a 200-character text keeps 80 and
        // a 30-character text stays whole; "..." and a newline plus NetConstants.oauthCallback are
        // appended in every case.
        mContent = "  [" + title + "]  " + quotation.substring(0, Math.min(80, quotation.length())) + "...\n" + NetConstants.oauthCallback;

        share_tv.setText(mContent);
    }

    private void checkLogin() {
        if (type.equals("qq")) {
            title.setText(R.string.qq_weibo);
            // A valid session parses the stored token string into oAuthV2 and makes the button
            // publish; otherwise the button opens the QQ web login.
            if (QQAccessTokenKeeper.isSessionValid(this)) {
                oAuthV2 = new OAuthV2();
                oAuthV2.setClientId(NetConstants.QQappKey);
                String accessToken = QQAccessTokenKeeper.readAccessToken(this);
                OAuthV2Client.parseAccessTokenAndOpenId(accessToken, oAuthV2);
                publishBtn.setVisibility(View.VISIBLE);
                publishBtn.setText(R.string.publish);
                publishBtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendWeibo();
                    }
                });
            } else {
                publishBtn.setVisibility(View.VISIBLE);
                publishBtn.setText(R.string.login);
                publishBtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getApplication(), QQShareWebActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.push_top_in, R.anim.push_bottom_out);
                    }
                });
            }
        } else {
            title.setText(R.string.sina_weibo);
            // 获取当前已保存过的 Token
            Oauth2AccessToken accessToken = AccessTokenKeeper.readAccessToken(ShareActivity.this);
            if (accessToken.isSessionValid()) {
                mAccessToken = AccessTokenKeeper.readAccessToken(ShareActivity.this).getToken();
                api = new StatusesAPI(AccessTokenKeeper.readAccessToken(ShareActivity.this));

                publishBtn.setVisibility(View.VISIBLE);
                publishBtn.setText(R.string.publish);
                publishBtn.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        sendWeibo();
                    }
                });
            } else {
                if (!Utils.isEmpty(mAccessToken)) {
                    api.update(mContent, null, null, this);
                }
                publishBtn.setVisibility(View.VISIBLE);
                publishBtn.setText(R.string.login);
                publishBtn.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Starts SSO authorisation; the result comes back through onActivityResult
                        // to mSsoHandler and then to AuthDialogListener.
                        mWeibo = Weibo.getInstance(NetConstants.SinappKey, NetConstants.oauthCallback);
                        mSsoHandler = new SsoHandler(ShareActivity.this, mWeibo);
                        mSsoHandler.authorize(new AuthDialogListener());
                    }
                });
            }
        }
    }

    private void initView() {
        RelativeLayout titleRl = (RelativeLayout) findViewById(R.id.share_title_rl);// 标题栏
        ImageView shareBack = (ImageView) findViewById(R.id.share_back_img);// 返回按钮
        publishBtn = (Button) findViewById(R.id.share_right_btn);// 发布按钮
        title = (TextView) findViewById(R.id.share_title_content);// 标题栏内容
        share_tv = (TextView) findViewById(R.id.share_content_tv);// 分享内容

        titleRl.setBackgroundDrawable(titleBg);
        shareBack.setBackgroundDrawable(leftDrawable);
        shareBack.setImageDrawable(leftBg);
        publishBtn.setBackgroundDrawable(publishDrawable);
        // Hidden until checkLogin, run from onResume, chooses its text and listener; the listener
        // set below is replaced there.
        publishBtn.setVisibility(View.INVISIBLE);
        share_tv.setBackgroundDrawable(editBg);

        shareBack.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.push_bottom_in, R.anim.push_top_out);
            }
        });
        publishBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                sendWeibo();
            }
        });

    }

    /**
     * The QQ post blocks until a response string returns, so it runs on its own thread and shows
     * its outcome through showToast. The activity finishes after every attempt, whatever the type
     * or outcome.
     */
    private void sendWeibo() {
        if (type.equals("qq")) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        tAPI = new TAPI("2.a");
                        // Posts mContent in JSON format with the address from getLocalIpAddress;
                        // errcode 0 means success, any other value shows the returned msg, and an
                        // empty response shows nothing.
                        String response = tAPI.add(oAuthV2, "json", mContent, getLocalIpAddress());
                        if (!Utils.isEmpty(response)) {
                            JSONObject result = new JSONObject(response);
                            int errcode = result.getInt("errcode");
                            if (errcode == 0) {
                                showToast("分享成功");
                            } else {
                                String msg = result.getString("msg");
                                showToast("分享失败:" + msg);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        showToast(String.format("分享失败:%s", e.getMessage()));
                    } finally {
                        // Closes the TAPI connection whether the post succeeded, failed or threw.
                        if (tAPI != null) {
                            tAPI.shutdownConnection();
                        }
                    }
                }
            }.start();
        } else if (type.equals("sina")) {
            if (!Utils.isEmpty(mAccessToken)) {
                // Asynchronous; the outcome arrives in onComplete, onIOException or onError on
                // this activity.
                api.update(mContent, null, null, this);
            }
        }
        // Runs as soon as the post is started, before any result arrives; results still report
        // through toasts.
        finish();
		this.overridePendingTransition(R.anim.push_bottom_in, R.anim.push_top_out);
    }

    /** Shows a short Toast from any thread, as the QQ post reports from its own thread. */
    private void showToast(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ShareActivity.this, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Receives the Sina SSO result; error, cancel and exception only show a toast and leave the
     * button on login.
     */
    protected class AuthDialogListener implements WeiboAuthListener {
        @Override
        public void onComplete(Bundle values) {
            // Builds a token from the returned bundle; only a valid one is saved, copied into
            // mAccessToken and api, and checkLogin then switches the button to publish.
            String token = values.getString("access_token");
            String expires_in = values.getString("expires_in");
            accessToken = new Oauth2AccessToken(token, expires_in);
            if (accessToken.isSessionValid()) {
                AccessTokenKeeper.keepAccessToken(ShareActivity.this, accessToken);
                mAccessToken = AccessTokenKeeper.readAccessToken(ShareActivity.this).getToken();
                api = new StatusesAPI(AccessTokenKeeper.readAccessToken(ShareActivity.this));
                checkLogin();
            }
        }

        @Override
        public void onError(WeiboDialogError e) {
            Toast.makeText(ShareActivity.this, "Auth error : " + e.getMessage(), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onCancel() {
            Toast.makeText(ShareActivity.this, "Auth cancel", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onWeiboException(WeiboException e) {
            Toast.makeText(ShareActivity.this, "Auth exception : " + e.getMessage(), Toast.LENGTH_LONG)
                    .show();
        }

    }

    @Override
    public void onComplete(String response) {
        // Posts the toast through the UI thread so this listener may be called from any thread,
        // then finishes the activity.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ShareActivity.this, "分享成功", Toast.LENGTH_LONG).show();
            }
        });
        finish();
    }

    @Override
    public void onIOException(final IOException e) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ShareActivity.this, String.format("分享失败:%s", e.getMessage()), Toast.LENGTH_LONG)
                        .show();
            }
        });
    }

    @Override
    public void onError(final WeiboException e) {
        // Prints the exception, then shows its message on the UI thread; this callback does not
        // finish the activity.
        System.out.println(e);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ShareActivity.this, String.format("分享失败:%s", e.getMessage()), Toast.LENGTH_LONG)
                        .show();
            }
        });
    }

    public String getLocalIpAddress() {
        try {
            // Walks interfaces in order and returns the first non-loopback address found, which
            // may be IPv4 or IPv6; null when none exists or listing throws SocketException.
            for (Enumeration en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = (NetworkInterface) en.nextElement();
                for (Enumeration enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = (InetAddress) enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the Sina flow uses SSO, so only it forwards results; mSsoHandler is null until a
        // Sina login starts.
        if (type.equals("sina")) {
            if (mSsoHandler != null) {
                mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onResume() {
        // Rechecks on every resume, so a token stored while this screen was in the background is
        // found when it returns.
        checkLogin();
        StatService.onResume(this);
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen with the slide animation; false is returned for every key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
            this.overridePendingTransition(R.anim.push_bottom_in, R.anim.push_top_out);
        }
        return false;
    }

    protected void onDestroy() {
        // Drawables are released before super.onDestroy.
        MemoryUtils.unbindDrawables(titleBg, publishDrawable, leftDrawable, leftBg, editBg, editSelectBg);
        super.onDestroy();
    }
}
