/*
 * Checks that LogUtils and LogRecorder route lines by the JSON config given to
 * LogRecorder.applyConfig. At the default level nothing is logged. Under a level-1 config with
 * network logging, lines go to logcat, the Downloads log file and the log endpoint. After an
 * unparsable config, lines go to logcat only.
 */
package com.misavik.vmatch_player.logging;

import static com.misavik.vmatch_player.TestHost.await;
import static com.misavik.vmatch_player.TestHost.startServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.google.gson.JsonParser;
import com.misavik.vmatch_player.sdkImpl.SdkConfig;
import com.misavik.vmatch_player.sdkImpl.log.LogUtils;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.stream.Collectors;

import stubs.AdServer;

// LogRecorder reads its switches once, when first used, and keeps its level: the test that turns on the log file runs first.
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LogRecorderTest {

    private static String config(AdServer server) {
        // Sets level 1, turns netLogFlag on and points the log endpoint at this test's server.
        return "{\"logConfig\":{\"logLevel\":1,\"netLogFlag\":true,\"logServerUrl\":\"" + server.url("/log") + "\"}}";
    }

    @Test
    public void linesReachLogcatTheLogFileAndTheLogServer() throws Exception {
        AdServer server = startServer();
        // External storage is marked mounted first, so the public Downloads directory can be
        // created for the log file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        SdkConfig.fileLogFlag = true;
        File logFile = new File(downloads, "LogRecorder.txt");

        LogUtils.logTagged("Quiet", "at the default level");
        assertTrue(ShadowLog.getLogsForTag("Quiet").isEmpty());
        // File.length gives 0 for a missing file, so this holds whether or not the file has been
        // created yet.
        assertEquals(0, logFile.length());

        LogRecorder.applyConfig(config(server));
        LogUtils.logTagged("Ad", "shown");
        LogUtils.logMessage("100% loaded");
        await(() -> server.received.size() == 2);
        // Compared as a set because the two posts may arrive in either order. Each body's log
        // field is the tag, a colon and the message; logMessage uses the tag vmatch_player.
        assertEquals(new HashSet<>(Arrays.asList("Ad:shown", "vmatch_player:100% loaded")), server.received.stream()
                .map(r -> JsonParser.parseString(r.body).getAsJsonObject().get("log").getAsString()).collect(Collectors.toSet()));
        assertEquals("100% loaded", ShadowLog.getLogsForTag("vmatch_player").get(0).msg);
        // The file, unlike the posts, keeps the lines in call order.
        assertEquals(Arrays.asList("Ad:shown", "vmatch_player:100% loaded"), Files.readAllLines(logFile.toPath()));
        server.stop();
    }

    @Test
    public void notJsonConfigLeavesNetworkLoggingOffAtLevelZero() throws Exception {
        AdServer server = startServer();
        LogRecorder.applyConfig(config(server));
        // The unparsable config follows a good one, so it must switch network logging back off
        // rather than merely leave it off.
        LogRecorder.applyConfig("not json");
        LogUtils.logTagged("Bad", "config");
        assertEquals("config", ShadowLog.getLogsForTag("Bad").get(0).msg);
        // Waits in real time, so a post sent anyway would have arrived before the empty check.
        Thread.sleep(300);
        assertTrue(server.received.isEmpty());
        server.stop();
    }

    @Test
    public void percentSignInADebugMessageWithNoArgumentsIsWrittenAsItIs() {
        LogRecorder.applyConfig("not json");
        // With no format arguments, the percent sign must not be read as a format specifier.
        LogRecorder.getInstance().debug("Sale", "100%");
        assertEquals("100%", ShadowLog.getLogsForTag("Sale").get(0).msg);
    }
}
