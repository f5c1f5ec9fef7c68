/*
 * Runs PauseAd against AdHost's in-process server on a 1920 by 1080 dp screen and records every
 * PauseCallBack result as a string, so each test compares the whole sequence of codes in order. A
 * successful request reports 1 and then 3, saves the picture under the files directory and adds a
 * view after the host's own. Calling close then removes that view and reports 4. A refused app id,
 * or a download that is not a picture, ends in a failure event.
 */
package com.misavik.vmatch_player.sdkImpl.pauseAd;

import static com.misavik.vmatch_player.TestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.misavik.vmatch_player.AdHost;
import com.misavik.vmatch_player.sdk.callback.PauseCallBack;
import com.misavik.vmatch_player.sdkImpl.SdkConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp")
public class PauseAdTest extends AdHost {
    /**
     * Filled by the callback in call order. Failures keep their message so that refusal text can
     * be asserted as well.
     */
    private final List<String> events = new ArrayList<>();
    private final PauseCallBack callback = new PauseCallBack() {
        @Override
        public void onSuccess(int code, String msg) {
            events.add("success " + code);
        }

        @Override
        public void onFailure(int code, String msg) {
            events.add("failure " + code + " " + msg);
        }
    };

    @Test
    public void pictureIsDownloadedShownStretchedAtItsLocationAndClosed() throws Exception {
        // A view of the host's own goes in first, so the ad's view lands at index 1 and the test
        // can check that close removes only the ad's view.
        View player = new View(activity);
        parent.addView(player);
        PauseAd pauseAd = new PauseAd(activity).setContainer(parent);
        pauseAd.request(callback);
        // The test waits for code 3 because it is the last event a successful request gives. The
        // next line then checks that nothing else came with it.
        await(() -> events.contains("success 3"));

        assertEquals(Arrays.asList("success 1", "success 3"), events);
        assertTrue(new File(activity.getFilesDir(), "VMatchSdk/PauseAd/adFile.png").isFile());
        // The picture view sits two groups deep under the ad's view: parent child 1, then its
        // child 0, then that child's child 0.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
                ((ViewGroup) ((ViewGroup) parent.getChildAt(1)).getChildAt(0)).getChildAt(0).getLayoutParams();
        // The test expects 1200 by 900, centred on both axes, for the location the server sends on
        // this screen size.
        assertEquals(1200, params.width);
        assertEquals(900, params.height);
        assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.CENTER_HORIZONTAL]);
        assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.CENTER_VERTICAL]);

        pauseAd.close();
        assertEquals(1, parent.getChildCount());
        assertSame("the host's own view stays", player, parent.getChildAt(0));
        assertEquals("success 4", events.get(2));
    }

    @Test
    public void unknownAppIdGetsThePlainRefusal() throws Exception {
        // The server checks app_id before encrypting, so a mismatch gets its plain 401 JSON. The
        // expected event shows the library passing that status and msg on to onFailure.
        SdkConfig.appId = "someone-else";
        new PauseAd(activity).setContainer(parent).request(callback);
        await(() -> !events.isEmpty());
        // Exactly one event is expected: no success 1 comes before a refusal.
        assertEquals(Arrays.asList("failure 401 unknown app_id"), events);
    }

    @Test
    public void downloadThatIsNoPictureFailsWithSixAndShowsNothing() throws Exception {
        // The server serves a text file as the picture, so the download arrives but is not a
        // picture.
        server.pauseFile = "pom.xml";
        new PauseAd(activity).setContainer(parent).request(callback);
        await(() -> events.size() == 2);
        // Only the code 6 prefix is pinned. The message after it is left free.
        assertEquals("failure 6", events.get(1).substring(0, 9));
        // No host view was added in this test, so zero children means the ad added no view.
        assertEquals(0, parent.getChildCount());
    }
}
