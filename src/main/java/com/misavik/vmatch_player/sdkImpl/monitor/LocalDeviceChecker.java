/*
 * Compares the token carried by each app-id broadcast with the one DeviceMonitorThread generated,
 * and on any mismatch or empty value clears legalAppFlag in memory and in SPUtils.
 */
package com.misavik.vmatch_player.sdkImpl.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.misavik.vmatch_player.sdk.storage.SPUtils;
import com.misavik.vmatch_player.sdkImpl.log.LogUtils;

/**
 * 本机设备监听客户端
 */
class LocalDeviceChecker extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            LogUtils.logMessage("LocalDeviceChecker onReceive");
            String _1st = intent.getStringExtra(DeviceMonitorThread.appIdExtraKey);
            String _2nd = DeviceMonitorThread.appIdToken;
            LogUtils.logMessage("LocalDeviceChecker onReceive:" + _1st + "/" + _2nd);
            // Any empty value, or any difference between received and current token, clears the
            // flag; nothing here ever sets it back to true.
            if (_1st.isEmpty() || _2nd.isEmpty() || _2nd.length() <= 0 || !_2nd.equals(_1st)) {
                DeviceMonitorThread.legalAppFlag = false;
                SPUtils.putBoolean(context, "LegalAppFlag", false);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
