/*
 * Polls the server for home-page update counts while the service runs. onCreate loads the
 * "userApp" preferences and queues the first poll one minute later. Each poll queues the next one
 * ten minutes ahead while isRun is set, then, if a network is available, fetches JSON on a new
 * thread and posts its text back to the handler as message 1. storageData adds the four reported
 * counts to stored counters, once per distinct update time, and onDestroy clears isRun, drops the
 * handler and calls the app-wide exit.
 */
package com.peldetix.phone.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.peldetix.phone.data.PeldetixData;
import com.peldetix.phone.logic.NetConstants;
import com.peldetix.phone.logic.NetJson;
import com.utils.ExitApplication;
import com.utils.JSONHelper;
import com.utils.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 轮询后台
 */
public class MyService extends Service {

    private SharedPreferences sharedPreferences ;
    private String latestHomeUpdate,homeUpdateId;
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        sharedPreferences = getSharedPreferences("userApp", MODE_PRIVATE);
        isRun =true;
        // 60000 ms is one minute before the first poll; later polls come from getUpdate itself.
        myHandler.sendEmptyMessageDelayed(0,60000);
    }
    //定义一个Handler，不断查询更新
    private Handler myHandler = new Handler() {
        // The handler is created when the service is constructed, which Android does on the main
        // thread, so handleMessage and storageData run there while only the network fetch runs on
        // a worker thread.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    //定时查询后台服务器
                    getUpdate();
                    break;
                //已经接收了消息
                case 1:
                    //得到返回的json格式字符串
                    String receiveStr = String.valueOf(msg.obj);
                    if (receiveStr != null) {//传递进来的消息不为空的情况下
                        //并将其转化为json对象
                        JSONObject jsonObject = JSONHelper.stringToJson(receiveStr);
                        //更新本地资源
                        storageData(jsonObject);
                    }
                    break;
            }
        }
    };

    /**
     * Gates re-queuing of polls: it is set true in onCreate and false in onDestroy.
     */
    private boolean isRun =false;
    /**
     * 从后台服务器获取信息
     */
    private void getUpdate(){
        if(isRun){
            // The next poll is queued before the network check, so polling goes on every
            // 1000*60*10 = 600000 ms (ten minutes) even when offline or when a fetch fails.
            myHandler.sendEmptyMessageDelayed(0,1000*60*10);
        }

        if (NetworkUtils.isNetworkAvailable(this)) {
            // Records the connectivity result in PeldetixData on each poll, both when online and
            // when offline.
            PeldetixData.setNetState(true);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A null result or a JSONException sends no message, so the counters stay
                        // unchanged until the next poll.
                        JSONObject json = NetJson.getJson(NetConstants.HOMEUPDATE);
                        if (json != null) {
                            // The JSON travels as text and is parsed again on the main thread by
                            // JSONHelper before storageData reads it.
                            Message msg = myHandler.obtainMessage(1, String.valueOf(json));
                            myHandler.sendMessage(msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } else {
            PeldetixData.setNetState(false);
        }
    }

    protected void storageData(JSONObject json) {
        if (json != null) {
            try {
                JSONObject jsonObject = json.getJSONObject("root");
                //取出获取到的数据更新的ID号
                homeUpdateId = jsonObject.optString("updateTime");
                //从本地取得的ID号
                latestHomeUpdate = sharedPreferences.getString("home_update_time",
                        null);
                String homeUpdateCollect = jsonObject
                        .optString("updateNumber");// 取出更新状态
                // On first run the stored time is null, so any update time counts as new; a
                // repeated time is skipped, so the same counts are never added twice.
                if (!homeUpdateId.equals(latestHomeUpdate)) {

                    int informationNum = sharedPreferences.getInt("info_num", 0);
                    int depthNum = sharedPreferences.getInt("depth_num", 0);
                    int spotNum = sharedPreferences.getInt("spot_num", 0);
                    int futuresNum = sharedPreferences.getInt("futures_num", 0);
                    // Expects four comma-separated integers, e.g. "2,0,1,3": start1=1, start2=3,
                    // start3=5, giving the parts "2", "0", "1" and "3" to add to the info, depth,
                    // spot and futures counters.
                    int start1 = homeUpdateCollect.indexOf(",", 0);
                    int start2 = homeUpdateCollect.indexOf(",", start1 + 1);
                    int start3 = homeUpdateCollect.indexOf(",", start2 + 1);
                    int addInfoNum = Integer.parseInt(homeUpdateCollect
                            .substring(0, start1));
                    int addDepthNum = Integer.parseInt(homeUpdateCollect
                            .substring(start1 + 1, start2));
                    int addSpotNum = Integer.parseInt(homeUpdateCollect
                            .substring(start2 + 1, start3));
                    int addFuturesNum = Integer.parseInt(homeUpdateCollect
                            .substring(start3 + 1, homeUpdateCollect.length()));
                    // All parsing happens before the editor opens, so a count string with fewer
                    // than three commas or a non-number throws into the catch and leaves both the
                    // counters and the stored time untouched.
                    SharedPreferences.Editor edit = sharedPreferences.edit();
                    edit.putInt("info_num", informationNum + addInfoNum);
                    edit.putInt("depth_num", depthNum + addDepthNum);
                    edit.putInt("spot_num", spotNum + addSpotNum);
                    edit.putInt("futures_num", futuresNum + addFuturesNum);
                    edit.putString("home_update_time", homeUpdateId);
                    edit.commit();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    @Override
    public void onDestroy() {
        // With isRun false, getUpdate no longer queues a further poll.
        isRun=false;
        myHandler=null;
        ExitApplication.getInstance().exit();
        super.onDestroy();
    }
}
