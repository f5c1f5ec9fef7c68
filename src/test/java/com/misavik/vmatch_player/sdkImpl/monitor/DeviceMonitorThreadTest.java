/*
 * Checks the verdict DeviceMonitorThread.checkLegalState gives: 100 while legal, and -300 once a
 * broadcast carries another app's id. It gives -200 for an emulator hardware name and -400 once
 * seven Wi-Fi peers are reported. The app verdict is stored in preferences, and a starting thread
 * reads the stored device verdict back. A shadow of WifiP2pManager counts peer discoveries, so the
 * Wi-Fi check can be seen without a radio.
 */
package com.misavik.vmatch_player.sdkImpl.monitor;

import static com.misavik.vmatch_player.TestHost.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;

import com.misavik.vmatch_player.sdk.storage.SPUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceMonitorThreadTest.CountingWifiP2pManager.class)
public class DeviceMonitorThreadTest {
    /** Counts the peer discoveries that the thread asks for. */
    @Implements(WifiP2pManager.class)
    public static class CountingWifiP2pManager extends ShadowWifiP2pManager {
        /**
         * Static, so it counts calls from every manager instance; the shown code only ever raises
         * it.
         */
        static int discoveries = 0;

        @Implementation
        protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
            // Neither listener method is called, so the thread never hears whether its request
            // succeeded or failed.
            discoveries++;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Both verdicts are static and some tests leave them illegal, so each test starts from
        // legal.
        DeviceMonitorThread.legalAppFlag = true;
        DeviceMonitorThread.legalDeviceFlag = true;
    }

    /** Started as a host does and ended at once, as a run may: run() still sets itself up. */
    private DeviceMonitorThread startAndInterrupt() throws InterruptedException {
        DeviceMonitorThread thread = new DeviceMonitorThread(app);
        thread.start();
        thread.interrupt();
        // join gives up after ten seconds and does not check that the thread has ended.
        thread.join(10000);
        return thread;
    }

    @Test
    public void startedMonitorIsLegalUntilAnotherAppsTokenArrivesAndDiscoversOnlyOnWifi() throws Exception {
        DeviceMonitorThread thread = startAndInterrupt();
        assertEquals(100, DeviceMonitorThread.checkLegalState());

        app.sendBroadcast(new Intent("com.misavik.vmatch_player.app_id").putExtra(DeviceMonitorThread.appIdExtraKey, "another app"));
        // Runs the broadcast delivery, which happens on the main looper.
        idleFor(0);
        assertEquals(-300, DeviceMonitorThread.checkLegalState());
        // The bad verdict is also written to preferences under LegalAppFlag.
        assertFalse(SPUtils.getBoolean(app, "LegalAppFlag", true));

        thread.discoverWifiPeers();
        // There is no active Wi-Fi network yet, so no discovery is asked for.
        assertEquals(0, CountingWifiP2pManager.discoveries);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // With a connected Wi-Fi network, the same call asks for exactly one discovery.
        thread.discoverWifiPeers();
        assertEquals(1, CountingWifiP2pManager.discoveries);
    }

    @Test
    public void emulatorBuildIsIllegal() {
        // The hardware name ranchu alone is enough to give -200.
        ShadowBuild.setHardware("ranchu");
        assertEquals(-200, DeviceMonitorThread.checkLegalState());
    }

    @Test
    public void sevenWifiPeersMakeTheDeviceIllegalAndTheStoredVerdictIsReadBackAtStart() throws Exception {
        ArrayList<WifiP2pDevice> devices = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            WifiP2pDevice device = new WifiP2pDevice();
            // Each device gets its own address, so seven distinct peers are reported.
            device.deviceAddress = "02:00:00:00:00:0" + i;
            devices.add(device);
        }
        // The listener is an inner class, so it needs a thread instance but not a started thread.
        new DeviceMonitorThread(app).new PeerListChangeListener().onPeersAvailable(new WifiP2pDeviceList(devices));
        assertEquals(-400, DeviceMonitorThread.checkLegalState());

        // Only the in-memory flag is set back; starting a thread reads the stored verdict and
        // returns the state to -400.
        DeviceMonitorThread.legalDeviceFlag = true;
        startAndInterrupt();
        assertEquals(-400, DeviceMonitorThread.checkLegalState());
    }
}
