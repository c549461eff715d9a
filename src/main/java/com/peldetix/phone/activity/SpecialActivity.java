/*
 * Shows a grid of specials that is cached in DatabaseService under one key. Loading has two steps:
 * an update request returns only an "updateTime". If that time equals the cached one, the cached
 * JSON is shown; otherwise the full list is fetched, stored with the new time and displayed.
 * GetJsonTask runs each request off the UI thread and carries a state number (1 for the update
 * check, 2 for the list) that onPostExecute switches on. Offline, the cached list is shown
 * directly, and tapping an item opens SpecialNewsActivity with that item's id.
 */
package com.peldetix.phone.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.peldetix.phone.data.AtlasData;
import com.peldetix.phone.data.PeldetixData;
import com.peldetix.phone.data.SpecialData;
import com.peldetix.phone.db.DatabaseService;
import com.peldetix.phone.logic.NetConstants;
import com.peldetix.phone.logic.NetJson;
import com.peldetix.phone.model.SpecialAdapter;
import com.utils.AnimCommon;
import com.utils.JSONHelper;
import com.utils.NetworkUtils;
import com.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpecialActivity extends BaseActivity {
    
    private GetJsonTask mGetJsonTask;
    
    private AtlasData specialData;
    
    private GridView specialGv;
    
    /**
     * Rebuilt on each successful showDataResult; the grid click listener indexes into it by
     * position.
     */
    private ArrayList<SpecialData> specialDatas;
    
    /**
     * Matters only when the server time equals the cached time: a refresh shows a "newest content"
     * Toast and keeps the current grid, while the first load shows the cache.
     */
    private boolean isRefresh;
    private LinearLayout loadProgress;
    
    /**数据库**/
    private DatabaseService mDatabaseService;
    /**
     * State codes are passed to GetJsonTask as strings and matched by "case 1" and "case 2" in
     * onPostExecute, so both places must change together.
     */
    private int SPECIALUPDATE = 1;
    private int SPECIAL = 2;
    /**
     * Database key under which both the cached JSON and its update time are stored.
     */
    private String SPECIALID = "special_id";
    /**
     * Set by the state-1 reply and read by the state-2 reply when caching, so a list fetch must
     * follow an update check.
     */
    public String updateTime;
    
    private Drawable titleBg;
    private Drawable backDrawable;
    private Drawable backBgDrawable;
    private Drawable refreshDrawable;
    
    private ImageView backImg;
    private ImageView refreshImg;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.special);
        
        /**初始化数据库**/
        mDatabaseService = new DatabaseService(getApplicationContext());
        
        try {
            titleBg = getResources().getDrawable(R.drawable.main_title_bg);
            backDrawable = getResources().getDrawable(R.drawable.login_back);
            backBgDrawable = getResources().getDrawable(R.drawable.login_back_bg);
            refreshDrawable = getResources().getDrawable(R.drawable.refresh_white);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        
        initView();
        
        isRefresh = false;
        getSpecialUpdate();
    }

    private void initView() {
        RelativeLayout top_rl = (RelativeLayout) findViewById(R.id.special_top_rl);
        backImg = (ImageView) findViewById(R.id.special_back_img);
        refreshImg = (ImageView) findViewById(R.id.special_refresh_img);
        
        top_rl.setBackgroundDrawable(titleBg);
        backImg.setImageDrawable(backDrawable);
        backImg.setBackgroundDrawable(backBgDrawable);
        refreshImg.setImageDrawable(refreshDrawable);
        
        loadProgress = (LinearLayout) findViewById(R.id.special_progress_ll);
        specialGv = (GridView) findViewById(R.id.special_gridview);
    }

    /**
     * Has the public (View) signature that Android requires for a handler named by android:onClick
     * in a layout.
     */
    public void refreshSpecialClickListener(View view){
        refresh();
    }
    
    public void backSpecialClickListener(View view){
        finish();
        overridePendingTransition(R.anim.push_left_in,R.anim.push_right_out);
    }

    private void refresh() {
        isRefresh = true;
        getSpecialUpdate();
    }
    
    private void getSpecialUpdate() {
        // When offline, the cached list is shown and the offline state is recorded in
        // PeldetixData.
        if (NetworkUtils.isNetworkAvailable(SpecialActivity.this)) {
            PeldetixData.setNetState(true);
            getJson(NetConstants.SPECIALUPDATE, SPECIALUPDATE);
        } else {
            PeldetixData.setNetState(false);
            showDatabase();
            Toast.makeText(getApplicationContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * The old task reference is dropped but not cancelled, so a task still running will also
     * deliver its onPostExecute.
     */
    private void getJson(String url, int state) {
        if (mGetJsonTask != null) {
            mGetJsonTask = null;
        }
        mGetJsonTask = new GetJsonTask();
        mGetJsonTask.execute(url, String.valueOf(state));
    }
    
    protected class GetJsonTask extends AsyncTask<String, String, JSONObject> {
        
        /**
         * Assigned only after the fetch succeeds; when the fetch throws, the result is null as
         * well, so the switch never reads a null typeValue.
         */
        private String typeValue;
        
        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject json = null;
            try {
                // Any exception leaves json null, which onPostExecute treats as a failed load.
                json = NetJson.getJson(params[0]);
                typeValue = params[1];
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return json;
        }
        
        @Override
        protected void onPostExecute(JSONObject result) {
            // A reply without "root", such as an error reply, counts as a failed load.
            if (result != null && result.optJSONObject("root") != null) {
                JSONObject data = result.optJSONObject("root");
                // Parses the state string, for example "1" to 1 and "2" to 2.
                switch (Integer.valueOf(typeValue)) {
                    case 1:
                        updateTime = data.optString("updateTime");
                        
                        // Time saved by the last state-2 reply, or empty before the first
                        // successful list fetch.
                        String currentTime = mDatabaseService
                                .getTimeByID(SPECIALID);
                        
                        // Example: a cached "A" with a server "A" on the first load shows the
                        // cache, while a server "B" fetches the full list; no cached time always
                        // fetches it.
                        if(!Utils.isEmpty(currentTime)){
                            if(updateTime.equals(currentTime)){
                                if(isRefresh){
                                    Toast.makeText(SpecialActivity.this,R.string.figures_newest_content, Toast.LENGTH_SHORT).show();
                                }else{
                                    showDatabase();
                                }
                            }else{
                                getJson(NetConstants.SPECIAL, SPECIAL);
                            }
                        }else{
                            getJson(NetConstants.SPECIAL, SPECIAL);
                        }
                        
                        break;
                    case 2:
                        // Caches the whole "root" object as text together with the time from step
                        // 1; showDatabase parses it back later.
                        mDatabaseService.updateTimeTask(SPECIALID, updateTime,
                                String.valueOf(data));
                        
                        showDataResult(data);
                        break;
                    default:
                        break;
                }
            } else {
                loadProgress.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), R.string.data_load_fail, Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    /**
     * With an empty cache nothing is shown and the progress view stays as it was.
     */
    private void showDatabase() {
        String specialJson = mDatabaseService.getDataByID(SPECIALID);

        if (!Utils.isEmpty(specialJson)) {
            showDataResult(JSONHelper.stringToJson(specialJson));
        }
    }
    
    /**
     * Expects "thumbnailDir" and a "pictureData" array. A missing or empty array gives a Toast and
     * leaves the previous grid and list in place.
     */
    private void showDataResult(JSONObject result){
        loadProgress.setVisibility(View.GONE);
        String specialDir = result.optString("thumbnailDir");
        JSONArray specialDataJSONArray = result.optJSONArray("pictureData");
        if (specialDataJSONArray != null) {
            int specialLength = specialDataJSONArray.length();
            if (specialLength > 0) {
                specialDatas = new ArrayList<SpecialData>();
                // A bad entry stops the loop, but the entries parsed before it are still shown;
                // for example, five items with a bad third one give a grid of two.
                try {
                    for (int i = 0; i < specialLength; i++) {
                        JSONObject jsonObject = specialDataJSONArray
                                .getJSONObject(i);
                        SpecialData specialData = new SpecialData(jsonObject);
                        specialDatas.add(specialData);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                SpecialAdapter mSpecialAdapter = new SpecialAdapter(
                        getApplication(), specialDir, specialDatas);

                specialGv.setAdapter(mSpecialAdapter);

                specialGv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    
                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1,
                            int arg2, long arg3) {
                        
                        // The position maps straight into specialDatas because the adapter was
                        // built from that same list.
                        String id = specialDatas.get(arg2).id;
                        
                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putString("specialid", id);
                        intent.putExtras(bundle);
                        intent.setClass(getApplicationContext(), SpecialNewsActivity.class);
                        startActivity(intent);
                        AnimCommon.set( R.anim.push_right_in, R.anim.push_left_out);
                    }
                });
            } else {
                Toast.makeText(getApplicationContext(), R.string.news_template_data,
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getApplicationContext(), R.string.news_template_data,
                    Toast.LENGTH_SHORT).show();
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes with the same slide animation as the back button; false is returned for
        // every key.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            finish();
            overridePendingTransition(R.anim.push_left_in,R.anim.push_right_out);
        }
        return false;
    }
    
    @Override
    protected void onResume() {
        // Baidu statistics are reported after super in both onResume and onPause.
        super.onResume();
        StatService.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    }
}
