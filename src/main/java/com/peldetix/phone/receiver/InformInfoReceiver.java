/*
 * Handles three broadcast actions. "ToastAction" shows the "msg" extra as a short toast when it is
 * not empty, and "StartService" and "StopService" start or stop MyService.
 */
package com.peldetix.phone.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.peldetix.phone.service.MyService;
import com.utils.Utils;

/**
 * 自定义广播接收者
 *
 */
public class InformInfoReceiver extends BroadcastReceiver {

    private Intent serViceIntent ;
    @Override
    public void onReceive(Context context, Intent intent) {

        // Rebuilt on every broadcast; this explicit intent serves both the start and the stop
        // branch and is unused for toasts.
        serViceIntent = new Intent(context, MyService.class);
        if(intent.getAction().equals("ToastAction")){
            String msg= intent.getStringExtra("msg");
            if(!Utils.isEmpty(msg)){
                Toast.makeText(context,msg,Toast.LENGTH_SHORT).show();
            }
        }else if(intent.getAction().equals("StartService")){
            context.startService(serViceIntent);
        }else if(intent.getAction().equals("StopService")){
            context.stopService(serViceIntent);
        }
    }
}
