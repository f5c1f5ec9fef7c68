/*
 * Drives LocalNetworkCheckerThread with UDP packets sent to loopback port 8790, and checks that
 * DeviceMonitorThread.checkLegalState stays 100 until eight distinct tokens other than this
 * device's own have arrived, then returns -400. The test waits for multicastLock to be set as the
 * sign that the thread is ready before it sends anything. It then waits on the saved
 * LegalDeviceFlag preference as the signal that the change took effect.
 */
package com.misavik.vmatch_player.sdkImpl.monitor;

import static com.misavik.vmatch_player.TestHost.await;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.misavik.vmatch_player.sdk.security.MD5;
import com.misavik.vmatch_player.sdk.storage.SPUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

@RunWith(RobolectricTestRunner.class)
public class LocalNetworkCheckerThreadTest {

    private static void send(DatagramSocket socket, String token) throws Exception {
        // The byte count given is token.length(), which equals the number of bytes only while the
        // token is single-byte text.
        socket.send(new DatagramPacket(token.getBytes(), token.length(), InetAddress.getLoopbackAddress(), 8790));
    }

    @Test
    public void eightOtherDevicesMakeTheDeviceIllegalAndARepeatedTokenCountsOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // This is set before the checker is built and is the token the checker must treat as its
        // own. The count of eight depends on this token not being counted.
        DeviceMonitorThread.appIdToken = MD5.md5("this device");
        LocalNetworkCheckerThread checker = new LocalNetworkCheckerThread(app);
        checker.start();
        await(() -> checker.multicastLock != null);

        try (DatagramSocket socket = new DatagramSocket()) {
            send(socket, DeviceMonitorThread.appIdToken);
            // The loop sends device 1 again, so it adds only devices 2 to 7, leaving seven
            // distinct other tokens.
            send(socket, MD5.md5("device 1"));
            for (int i = 1; i <= 7; i++) {
                send(socket, MD5.md5("device " + i));
            }
            // Nothing signals that packets below the limit were handled, so a fixed pause gives
            // the thread time before checking that the state is still 100.
            Thread.sleep(300);
            assertEquals(100, DeviceMonitorThread.checkLegalState());

            // The eighth distinct other token reaches the limit. The flag is written
            // asynchronously, hence the await.
            send(socket, MD5.md5("device 8"));
            await(() -> !SPUtils.getBoolean(app, "LegalDeviceFlag", true));
        }
        assertEquals(-400, DeviceMonitorThread.checkLegalState());
        checker.interrupt();
    }
}
