/*
 * Lets the user type a post and publishes it to QQ or Sina Weibo, depending on the "type" extra.
 * onCreate loads the screen's drawables and then wires the views. For any type other than "qq" it
 * also reads the stored Sina token and builds a StatusesAPI from it. sendWeibo posts through QQ's
 * TAPI on a worker thread, or through StatusesAPI with this activity as the RequestListener. The
 * RequestListener callbacks then report the outcome as Toasts on the UI thread. onActivityResult
 * and AuthDialogListener refresh or store the Sina token, and onDestroy releases the drawables.
 */
package com.peldetix.phone.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.qq.oauth2.OAuthV2;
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

public class ShareActivity1 extends BaseActivity implements RequestListener{

    private Intent intent;
    /**
     * "qq" selects the QQ path and "sina" posts to Sina; any other value still loads the Sina
     * token in onCreate, but sendWeibo posts nothing and just finishes.
     */
    private String type;
    
    /** 微博 **/
    private TextView share_tv;
    private StatusesAPI api;
    /**
     * Sina token string; sendWeibo posts to Sina only when Utils.isEmpty reports it non-empty.
     */
    private String mAccessToken;
    static String EXTRA_ACCESS_TOKEN = "com.weibo.android.accesstoken";
    static String EXTRA_EXPIRES_IN = "com.weibo.android.token.expires";
    private Weibo mWeibo;
    
    private SsoHandler mSsoHandler;
    /** 接受TOKEN **/
    private Oauth2AccessToken accessToken;
    
    /** QQ **/
    private OAuthV2 oAuthV2;
    private TAPI tAPI;
    
    private TextView mTextNum;
    
    private String mContent;
    
    private TextView title;
    
    private Drawable titleBg;
    private Drawable publishDrawable;
    private Drawable leftDrawable;
    private Drawable leftBg;
    private Drawable editBg;
    private Drawable editSelectBg;
    private Button publishBtn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share);
        
        // An OutOfMemoryError here is caught, so every drawable from the failing one onward stays
        // null and initView applies null backgrounds.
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
        
        // Must run after the drawables are loaded, because initView applies them to the views.
        initView();
        
        intent = getIntent();
        // There is no null check: the intent must carry extras with a "type" string, or
        // type.equals below throws.
        type = intent.getExtras().getString("type");
        
        if(type.equals("qq")){
            title.setText(R.string.qq_weibo);
        }else{
            title.setText(R.string.sina_weibo);
            // The stored token is read twice: as a string for the emptiness check in sendWeibo,
            // and as an object to build the StatusesAPI.
            mAccessToken = AccessTokenKeeper.readAccessToken(this).getToken();
            api = new StatusesAPI(AccessTokenKeeper.readAccessToken(this));
        }
    }

    private void initView() {
        RelativeLayout titleRl = (RelativeLayout) findViewById(R.id.share_title_rl);
        ImageView shareBack = (ImageView) findViewById(R.id.share_back_img);
        publishBtn = (Button) findViewById(R.id.share_right_btn);
        title = (TextView) findViewById(R.id.share_title_content);
        share_tv = (TextView) findViewById(R.id.share_content_tv);
        
        titleRl.setBackgroundDrawable(titleBg);
        shareBack.setBackgroundDrawable(leftDrawable);
        shareBack.setImageDrawable(leftBg);
        publishBtn.setBackgroundDrawable(publishDrawable);
        share_tv.setBackgroundDrawable(editBg);
        // Clears the text box so every visit starts with empty content.
        share_tv.setText(null);
        
        shareBack.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.push_bottom_in,R.anim.push_top_out);
            }
        });
        
        publishBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                sendWeibo();
            }
        });
    }

    /**
     * Both branches post the text in share_tv. The QQ branch posts on its own thread, since the
     * call blocks, with the OAuthV2 passed in the "oauth" extra, and a failure is shown as a Toast.
     * The Sina branch posts asynchronously, with this activity as the listener. Both paths finish
     * the screen right after starting the post.
     */
    private void  sendWeibo() {
        // The text is read here on the UI thread into a field that the QQ worker thread then
        // reads.
        mContent = share_tv.getText().toString();
        if(type.equals("qq")){
            new Thread(){
                @Override
                public void run() {
                    try{
                        oAuthV2 = (OAuthV2) intent.getExtras().getSerializable("oauth");
                        tAPI = new TAPI("2.a");
                        // The client IP comes from getLocalIpAddress and is null when no
                        // non-loopback address is found.
                        tAPI.add(oAuthV2, "json",  mContent, getLocalIpAddress());
                    }catch (final Exception e){
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            
                            @Override
                            public void run() {
                                Toast.makeText(ShareActivity1.this, String.format("分享失败:%s", e.getMessage()), Toast.LENGTH_LONG).show();
                            }
                        });
                    }finally{
                        // tAPI is a field, so the connection is shut down after both success and
                        // failure; it is null only if no TAPI has been built yet.
                        if(tAPI != null){
                            tAPI.shutdownConnection();
                        }
                    }
                }
            }.start();
        }else if(type.equals("sina")){
            // An empty token skips the post silently, and the screen still finishes below.
            if(!Utils.isEmpty(mAccessToken) ){
                api.update(mContent, null, null, this);
            }
        }
        
        finish();
        overridePendingTransition(R.anim.push_bottom_in,R.anim.push_top_out);
    }

    /**
     * Sina success callback; the Toast goes through runOnUiThread so it is shown on the main
     * thread whichever thread delivers the callback.
     */
    @Override
    public void onComplete(String response) {
        runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                Toast.makeText(ShareActivity1.this, "分享成功", Toast.LENGTH_LONG).show();
            }
        });
        finish();
    }

    @Override
    public void onIOException(final IOException e) {
        runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                Toast.makeText(ShareActivity1.this, String.format("分享失败:%s", e.getMessage()), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onError(final WeiboException e) {
        // API errors from Sina are printed to standard output and also shown as a Toast with the
        // exception message.
        System.out.println(e);
        runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                Toast.makeText(ShareActivity1.this, String.format("分享失败:%s", e.getMessage()), Toast.LENGTH_LONG).show();
            }
        });
    }
    
    public String getLocalIpAddress(){
        try {
            for(Enumeration<NetworkInterface> en = java.net.NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();){
                NetworkInterface intf = en.nextElement();
                for(Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();){
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if(!inetAddress.isLoopbackAddress()){
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        
        return null;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (!type.equals("qq")) {
            if (mSsoHandler != null) {
                mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
            }
            
            mAccessToken = AccessTokenKeeper.readAccessToken(this).getToken();
            api = new StatusesAPI(AccessTokenKeeper.readAccessToken(this));
        }
    }
    
    /**
     * Handles the outcome of a Sina authorization dialog; every failure case only shows a Toast.
     */
    protected class AuthDialogListener implements WeiboAuthListener {

        @Override
        public void onComplete(Bundle values) {
            String token = values.getString("access_token");
            String expires_in = values.getString("expires_in");
            accessToken = new Oauth2AccessToken(token, expires_in);
            // Only a valid session is saved, and this screen is then started again with the same
            // intent and extras; an invalid token does nothing.
            if (accessToken.isSessionValid()) {
                AccessTokenKeeper.keepAccessToken(ShareActivity1.this, accessToken);
                startActivity(intent);
            }
        }

        @Override
        public void onError(WeiboDialogError e) {
            Toast.makeText(ShareActivity1.this, "Auth error : " + e.getMessage(), Toast.LENGTH_LONG).show();

        }

        @Override
        public void onCancel() {
            Toast.makeText(ShareActivity1.this, "Auth cancel", Toast.LENGTH_LONG).show();

        }

        @Override
        public void onWeiboException(WeiboException e) {
            Toast.makeText(ShareActivity1.this, "Auth exception : " + e.getMessage(), Toast.LENGTH_LONG).show();
        }

    }
    
    
    @Override
    public void onResume() {
        // Baidu statistics are paired with the lifecycle: onResume is reported before super and
        // onPause after it.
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
        // The back key closes with the same exit animation as the back image; false is returned
        // for every key.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            finish();
            overridePendingTransition(R.anim.push_bottom_in,R.anim.push_top_out);
        } 
        return false;
    }
    
    @Override
    protected void onDestroy() {
        // Releases the six drawables loaded in onCreate before the activity is torn down.
        MemoryUtils.unbindDrawables(titleBg, publishDrawable, leftDrawable, leftBg, editBg, editSelectBg);
        super.onDestroy();
    }
}
