/*
 * Drives FollowLayout inside TvScreenLayout. The material type and path list decide which player
 * becomes the layout's first child, and show() attaches the layout with its size, position rules
 * and margins. The callback counts how often a player finishes, timed on the paused main-looper
 * clock. The tests also check that replacing or hiding a layout stops its player, that the screen
 * passes keys to its layout, and that release empties the player.
 */
package com.misavik.vmatch_player.sdkImpl.followAd;

import static com.misavik.vmatch_player.TestHost.activity;
import static com.misavik.vmatch_player.TestHost.idleFor;
import static com.misavik.vmatch_player.TestHost.png;
import static com.misavik.vmatch_player.TestHost.size;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.misavik.vmatch_player.sdk.callback.FollowCallBack;
import com.misavik.vmatch_player.sdkImpl.adPlayer.GifAd;
import com.misavik.vmatch_player.sdkImpl.adPlayer.H5Ad;
import com.misavik.vmatch_player.sdkImpl.adPlayer.PicAd;
import com.misavik.vmatch_player.sdkImpl.adPlayer.SequenceFrameAd;
import com.misavik.vmatch_player.sdkImpl.widget.GifView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.stream.IntStream;

@RunWith(RobolectricTestRunner.class)
public class FollowLayoutTest {
    /**
     * JUnit builds a fresh instance for each test, so this count starts at zero every time; the
     * callback below is the only thing that raises it.
     */
    private int finished = 0;
    private final FollowCallBack callBack = () -> finished++;

    @Test
    public void onePngShowsAsStartedPicAdWithThatPicture() throws Exception {
        Activity activity = activity();
        TvScreenLayout tvScreen = new TvScreenLayout(activity);
        activity.setContentView(tvScreen);
        FollowLayout layout = new FollowLayout(activity, new ArrayList<>(Arrays.asList(png(activity, "a.png", 40, 30))),
                "image/png", "200,100", 1000, 1, false, callBack);

        // show() returns true and makes the screen the layout's parent.
        assertTrue(tvScreen.show(layout, "middle", 0, 0, 0, 0));

        assertSame(tvScreen, layout.getParent());
        PicAd picAd = (PicAd) layout.getChildAt(0);
        assertEquals("40x30", size((ImageView) picAd.getChildAt(0)));
        // One picture shown for 1000 ms finishes exactly once after that time.
        idleFor(1000);
        assertEquals(1, finished);
    }

    @Test
    public void gifAndH5PlayAndTheScreenReplacesHidesPassesKeysAndReleases() throws Exception {
        Activity activity = activity();
        TvScreenLayout tvScreen = new TvScreenLayout(activity);
        activity.setContentView(tvScreen);
        File gif = new File(activity.getFilesDir(), "a.gif");
        // Only the six-byte GIF header is written; the check below needs just the chosen view
        // type, not a decodable animation.
        Files.write(gif.toPath(), "GIF89a".getBytes());
        FollowLayout gifLayout = new FollowLayout(activity, new ArrayList<>(Arrays.asList(gif.getPath())), "image/gif", "200,100", 1000, 1, false, callBack);
        tvScreen.show(gifLayout, "left", 0, 0, 0, 0);
        assertTrue(((GifAd) gifLayout.getChildAt(0)).getChildAt(0) instanceof GifView);

        // An array, so the anonymous subclass can record the key it was handed.
        int[] keys = {0};
        FollowLayout h5Layout = new FollowLayout(activity, new ArrayList<>(Arrays.asList("file:///sdcard/ad.html")), "h5", "200,100", 1000, 1, false, callBack) {
            @Override
            public boolean onKeyDown(int keyCode, KeyEvent event) {
                keys[0] = keyCode;
                return true;
            }
        };
        // The gif has run 500 of its 1000 ms when the h5 layout replaces it.
        idleFor(500);
        tvScreen.show(h5Layout, "right", 0, 0, 0, 0);
        assertNull(gifLayout.getParent());
        H5Ad h5Ad = (H5Ad) h5Layout.getChildAt(0);
        assertEquals("file:///sdcard/ad.html", shadowOf((WebView) h5Ad.getChildAt(0)).getLastLoadedUrl());
        // The clock is now at 1100 ms, past the gif's end, so a gif player still running would
        // have called back.
        idleFor(600);
        assertEquals("the replaced gif player was stopped", 0, finished);

        tvScreen.hide();
        // The h5 layout started at 500 ms with 1000 ms to run; at 2100 ms, a player that hide()
        // had not stopped would have finished.
        idleFor(1000);
        assertEquals("the hidden h5 player was stopped", 0, finished);
        // Even after hide(), the screen hands the key to the h5 layout and reports it handled.
        assertTrue(tvScreen.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
        assertEquals(KeyEvent.KEYCODE_DPAD_UP, keys[0]);
        assertTrue(h5Layout.release());
        assertEquals(0, h5Ad.getChildCount());
    }

    @Test
    public void namedPositionsGiveTheirRulesXyGivesMarginsAndNoPositionKeepsTheAdsOwn() throws Exception {
        Activity activity = activity();
        TvScreenLayout tvScreen = new TvScreenLayout(activity);
        String png = png(activity, "a.png", 4, 4);
        // Each case is shown with margins 1, 2, 3, 4. Expected rules are the set rule indices in
        // ascending order, which is why right-top lists ALIGN_PARENT_TOP before
        // ALIGN_PARENT_RIGHT. The empty case comes twice, the second time after every named one,
        // so rules or margins left over from earlier shows on the same screen would fail it.
        Object[][] cases = {
                {"", new int[]{}},
                {"left", new int[]{RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.CENTER_VERTICAL}},
                {"right", new int[]{RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.CENTER_VERTICAL}},
                {"middle", new int[]{RelativeLayout.CENTER_IN_PARENT}},
                {"bottom", new int[]{RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.CENTER_HORIZONTAL}},
                {"top", new int[]{RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.CENTER_HORIZONTAL}},
                {"left-top", new int[]{RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.ALIGN_PARENT_TOP}},
                {"left-bottom", new int[]{RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.ALIGN_PARENT_BOTTOM}},
                {"right-top", new int[]{RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.ALIGN_PARENT_RIGHT}},
                {"right-bottom", new int[]{RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.ALIGN_PARENT_BOTTOM}},
                {"", new int[]{}},
                {"30,40", new int[]{}},
        };
        for (Object[] c : cases) {
            FollowLayout layout = new FollowLayout(activity, new ArrayList<>(Arrays.asList(png)), "image/png", "200,100", 1000, 1, true, callBack);
            assertTrue((String) c[0], tvScreen.show(layout, (String) c[0], 1, 2, 3, 4));
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout.getLayoutParams();
            assertEquals(200, params.width);
            assertEquals(100, params.height);
            int[] rules = params.getRules();
            // RelativeLayout keeps one slot per rule verb, and a nonzero slot means that rule is
            // set.
            assertArrayEquals((String) c[0], (int[]) c[1], IntStream.range(0, rules.length).filter(i -> rules[i] != 0).toArray());
            int[] margins = {params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin};
            // An empty position gives all-zero margins. "30,40" puts x and y in the left and top
            // margins, while right and bottom keep 3 and 4. A named position takes all four
            // margins as given.
            assertArrayEquals((String) c[0], "".equals(c[0]) ? new int[4] : "30,40".equals(c[0]) ? new int[]{30, 40, 3, 4} : new int[]{1, 2, 3, 4}, margins);
        }
    }

    @Test
    public void sequenceThatDoesNotLoopStepsEachDurationAndFinishesAfterItsRounds() throws Exception {
        Activity activity = activity();
        TvScreenLayout tvScreen = new TvScreenLayout(activity);
        // The frames are 10, 20 and 30 pixels square, so the frame on screen is known by its size.
        // At 500 ms per frame over 2 rounds, the whole run takes 3000 ms.
        FollowLayout layout = new FollowLayout(activity, new ArrayList<>(Arrays.asList(png(activity, "1.png", 10, 10),
                png(activity, "2.png", 20, 20), png(activity, "3.png", 30, 30))), "image/png", "200,100", 500, 2, false, callBack);
        tvScreen.show(layout, "middle", 0, 0, 0, 0);
        ImageView frame = (ImageView) ((SequenceFrameAd) layout.getChildAt(0)).getChildAt(0);

        assertEquals("10x10", size(frame));
        idleFor(500);
        assertEquals("20x20", size(frame));
        idleFor(500);
        assertEquals("30x30", size(frame));
        idleFor(500);
        // At 1500 ms the second round starts again from the first frame.
        assertEquals("10x10", size(frame));
        idleFor(1000);
        // At 2500 ms the last frame of round two is up, so nothing has finished yet.
        assertEquals(0, finished);
        idleFor(500);
        // At 3000 ms both rounds are done and the callback fires once; the next 3000 ms show that
        // playback never restarts.
        assertEquals(1, finished);
        idleFor(3000);
        assertEquals(1, finished);
    }
}
