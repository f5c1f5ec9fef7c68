/*
 * Listens on UDP port 8790 for tokens broadcast by other instances, collects the distinct foreign
 * ones, and clears DeviceMonitorThread.legalDeviceFlag, also saved through SPUtils, once too many
 * have been seen. A multicast lock is held while listening so that Wi-Fi delivers broadcast
 * packets. interrupt stops the loop and releases the lock, while destroy only releases the lock.
 */
package com.misavik.vmatch_player.sdkImpl.monitor;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.misavik.vmatch_player.sdk.storage.SPUtils;
import com.misavik.vmatch_player.sdkImpl.log.LogUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.ArrayList;

/**
 * 局域网检测线程
 */
public class LocalNetworkCheckerThread extends Thread {
    private boolean running = true;
    private Context context = null;
    WifiManager.MulticastLock multicastLock = null;

    /**
     * Distinct tokens other than this process's own; it grows to at most seven entries and lives
     * only as long as this thread.
     */
    private ArrayList<String> receivedIds = new ArrayList<String>();

    /**
     * 非静态的构造函数
     */
    public LocalNetworkCheckerThread(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        try {
            //UDP数据报
            byte buffer[] = new byte[1024];
            DatagramSocket ms = new DatagramSocket(8790);
            DatagramPacket dp = new DatagramPacket(buffer, buffer.length);
            WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            multicastLock = manager.createMulticastLock("multicastLock");
            // Reference counting is on while the lock is held; releaseMulticastLock switches it
            // off first so that a single release frees it however many times it was acquired.
            multicastLock.setReferenceCounted(true);
            multicastLock.acquire();

            //循环接收局域网广播
            try {
                while (running) {
                    LogUtils.logMessage("LocalNetworkCheckerThread running");
                    //注意:receive()方法是阻塞的
                    ms.receive(dp);
                    int needed = DeviceMonitorThread.appIdToken.length();
                    // The reused buffer is decoded whole and then cut to the own token's length N,
                    // so only the first N characters of each packet are compared; an empty own
                    // token gives an empty string, which is skipped.
                    String str = new String(dp.getData()).substring(0, needed);
                    LogUtils.logMessage("LocalNetworkCheckerThread running:" + str);
                    if (str.length() > 0 && !str.equals(DeviceMonitorThread.appIdToken)) {
                        boolean isNew = true;
                        for (String receivedId : receivedIds) {
                            if (receivedId.equals(str)) {
                                isNew = false;
                            }
                        }

                        int size = receivedIds.size();
                        // The size is checked before adding, so once seven distinct foreign tokens
                        // are stored, any further foreign packet, repeated or new, clears the
                        // flag; with six or fewer stored, only new tokens are added.
                        if (6 < size) {
                            DeviceMonitorThread.legalDeviceFlag = false;
                            SPUtils.putBoolean(context, "LegalDeviceFlag", false);
                        } else if (isNew) {
                            receivedIds.add(str);
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * 释放多播锁
     */
    private void releaseMulticastLock() {
        if (multicastLock != null) {
            try {
                multicastLock.setReferenceCounted(false);
                multicastLock.release();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void interrupt() {
        try {
            running = false;
            releaseMulticastLock();
            super.interrupt();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public void destroy() {
        try {
            releaseMulticastLock();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
