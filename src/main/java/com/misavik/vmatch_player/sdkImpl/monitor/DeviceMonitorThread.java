/*
 * Runs a background loop that, after a long first wait, makes a random token for this process and
 * then sends it out in three ways each round. It goes out as an in-app broadcast Intent, which
 * LocalDeviceChecker checks. It goes out as a UDP broadcast, which LocalNetworkCheckerThread
 * counts. It also starts a Wi-Fi P2P peer discovery, whose results reach PeerListChangeListener
 * through WiFiDirectBroadcastReceiver. Those listeners clear the static legalAppFlag or
 * legalDeviceFlag and save the change through SPUtils, and checkLegalState turns the flags and
 * environment checks into a number. Everything is created inside run, so destroy only finds
 * receivers once run has passed its first wait.
 */
package com.misavik.vmatch_player.sdkImpl.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;

import com.misavik.vmatch_player.core.security.check.EnvironmentChecker;
import com.misavik.vmatch_player.core.security.check.NetworkStateChecker;
import com.misavik.vmatch_player.sdk.security.MD5;
import com.misavik.vmatch_player.sdk.storage.SPUtils;
import com.misavik.vmatch_player.sdkImpl.log.LogUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class DeviceMonitorThread extends Thread {
    /**
     * Cleared by interrupt; the loop tests it only after each wait, so a stop takes effect once
     * the wait is woken.
     */
    private boolean running = true;
    /**
     * Only used for timed waits; nothing shown calls notify on it, so each wait ends by timeout or
     * by interrupt.
     */
    private Object waitLock = new Object();
    private Context context = null;
    private IntentFilter appIdFilter;
    private IntentFilter peersFilter;
    private LocalDeviceChecker localDeviceChecker = null;
    private LocalNetworkCheckerThread localNetworkThread = null;
    private BroadcastReceiver wifiDirectReceiver = null;
    private PeerListChangeListener peerListener = null;
    private WifiP2pManager wifiP2pManager;
    private WifiP2pManager.Channel wifiP2pChannel;

    /**
     * Stays empty until run finishes its first wait; LocalDeviceChecker compares incoming Intents
     * with it and LocalNetworkCheckerThread uses its length to cut packets.
     */
    public static String appIdToken = "";
    public static String appIdExtraKey = "vMatchAppId";
    /**
     * Both flags start true and are reloaded from SPUtils in run, so a false saved by an earlier
     * process comes back; the listeners only ever set them to false.
     */
    public static boolean legalAppFlag = true;
    public static boolean legalDeviceFlag = true;

    /**
     * 非静态的构造函数
     */
    public DeviceMonitorThread(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        try {
            //延迟执行
            try {
                synchronized (waitLock) {
                    // 6,000,000 ms is 100 minutes, so no token, receiver or listener thread exists
                    // before then; an interrupt ends the wait early and setup still runs.
                    waitLock.wait(6000000L);
                }
            } catch (InterruptedException e) {
            }

            //获取一串随机的ID
            appIdToken = MD5.md5("com.misavik.vmatch_player:" + ((Math.random() * 9 + 1) * 100000));
            legalAppFlag = SPUtils.getBoolean(context, "LegalAppFlag", true);
            legalDeviceFlag = SPUtils.getBoolean(context, "LegalDeviceFlag", true);

            //注册用于接收key/value广播的receiver
            appIdFilter = new IntentFilter();
            appIdFilter.addAction("com.misavik.vmatch_player.app_id");
            localDeviceChecker = new LocalDeviceChecker();
            // This receiver gets the same Intent the loop sends below, so each round checks that
            // the token came back unchanged.
            context.registerReceiver(localDeviceChecker, appIdFilter);

            //启动局域网检测线程
            localNetworkThread = new LocalNetworkCheckerThread(context);
            // Started only after appIdToken is set, because its receive loop cuts each packet to
            // the token's length.
            localNetworkThread.start();

            //注册wifi direct的监控
            wifiP2pManager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
            if (null != wifiP2pManager) {
                // Without a P2P service the channel stays null, and both the receiver and
                // discoverWifiPeers then skip their requests.
                wifiP2pChannel = wifiP2pManager.initialize(context, context.getMainLooper(), null);
            }
            wifiDirectReceiver = new WiFiDirectBroadcastReceiver();
            peersFilter = new IntentFilter();
            peerListener = new PeerListChangeListener();
            peersFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
            // Each peers-changed broadcast triggers requestPeers, whose answer is delivered to
            // peerListener.
            context.registerReceiver(wifiDirectReceiver, peersFilter);

            //开始执行定时循环回调
            while (running) {
                LogUtils.logMessage("DeviceMonitorThread running");

                //发送带ID广播
                Intent intent = new Intent("com.misavik.vmatch_player.app_id");
                intent.putExtra(appIdExtraKey, appIdToken);
                context.sendBroadcast(intent);

                //发送局网内广播
                sendBroadcastDatagram(appIdToken);

                //查询Wifi P2P设备
                discoverWifiPeers();

                //定时轮询
                try {
                    synchronized (waitLock) {
                        // Rounds repeat every 100 minutes, or sooner when interrupt wakes the
                        // wait.
                        waitLock.wait(6000000L);
                    }
                } catch (InterruptedException e) {
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void interrupt() {
        try {
            // running is cleared before the wait is woken so that the loop exits instead of
            // starting another round; the listener thread is also interrupted, which releases its
            // multicast lock.
            running = false;

            if (localNetworkThread != null) {
                localNetworkThread.interrupt();
            }
            super.interrupt();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Unregisters only what run has created; it does not stop the loop, so interrupt is still
     * needed for that.
     */
    public void destroy() {
        try {
            if (wifiDirectReceiver != null) {
                context.unregisterReceiver(wifiDirectReceiver);
            }

            if (localDeviceChecker != null) {
                context.unregisterReceiver(localDeviceChecker);
            }

            if (localNetworkThread != null) {
                localNetworkThread.destroy();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * 发送广播消息
     */
    private void sendBroadcastDatagram(String sender) {
        try {
            if (sender == null) {
                sender = "";
            }

            DatagramSocket datagramSocket = new DatagramSocket();
            InetAddress bcastaddr = InetAddress.getByName("255.255.255.255");
            LogUtils.logMessage("sendNetworkBroadcast:" + datagramSocket + "/" + bcastaddr);
            if (datagramSocket != null && bcastaddr != null) {
                int length = sender.length();
                DatagramPacket datagramPacket = new DatagramPacket(sender.getBytes(), length, bcastaddr, 8790);
                datagramSocket.send(datagramPacket);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 判定合法状态, 负数为非法, 非负整数为合法
     */
    public static int checkLegalState() {
        try {
            //需要判断软件是否被修改,如果被修改返回-100
            if (EnvironmentChecker.isAppModified()) {
                return -100;
            }

            //需要判断模拟器检测结果,如果是模拟器返回-200
            if (EnvironmentChecker.isEmulator()) {
                return -200;
            }

            //需要判断内置APPID是否合法,如果被修改了则返回-300
            if (legalAppFlag == false) {
                return -300;
            }

            //需要判断设备是否合法,如果不合法返回-400
            if (legalDeviceFlag == false) {
                return -400;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return 100;
    }

    /**
     * 监听P2P设备列表变动的listener
     */
    public class PeerListChangeListener implements WifiP2pManager.PeerListListener {
        @Override
        public void onPeersAvailable(WifiP2pDeviceList peers) {
            try {
                int size = peers.getDeviceList().size();
                if (6 < size) {
                    legalDeviceFlag = false;
                    SPUtils.putBoolean(context, "LegalDeviceFlag", false);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * WIFI广播接收器
     */
    public class WiFiDirectBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
                    LogUtils.logMessage("WiFiDirectBroadcastReceiver:" + String.valueOf(wifiP2pManager) + "/" + String.valueOf(wifiP2pChannel));
                    if (null != wifiP2pManager && null != wifiP2pChannel) {
                        wifiP2pManager.requestPeers(wifiP2pChannel, peerListener);
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 查询Wifi P2P设备
     */
    public void discoverWifiPeers() {
        try {
            int wifiState = NetworkStateChecker.getNetworkState(context);
            if (wifiState == 0) {
                LogUtils.logMessage("checkWifiP2PDevices:" + wifiP2pManager + "/" + wifiP2pChannel);
                if (null != wifiP2pManager && null != wifiP2pChannel) {
                    wifiP2pManager.discoverPeers(wifiP2pChannel, new WifiP2pManager.ActionListener() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onFailure(int reason) {
                        }
                    });
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
