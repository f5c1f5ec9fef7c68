/*
 * Plays a lucky-draw wheel ad through AdHost. ENTER starts a highlight that steps across the wheel
 * on a timer and asks the server for a prize. The prize picture then replaces the wheel overlay
 * and the stepping stops; a second ENTER opens the jump link and leaves nothing scheduled. With
 * follow reporting on, the draw goes to /follow and the prize arrives later through
 * handleResultJson.
 */
package com.misavik.vmatch_player.sdkImpl.followAd.luckydraw;

import static com.misavik.vmatch_player.TestHost.await;
import static com.misavik.vmatch_player.TestHost.idleFor;
import static com.misavik.vmatch_player.TestHost.images;
import static com.misavik.vmatch_player.TestHost.png;
import static com.misavik.vmatch_player.TestHost.press;
import static com.misavik.vmatch_player.TestHost.received;
import static com.misavik.vmatch_player.TestHost.size;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.gson.JsonParser;
import com.misavik.vmatch_player.AdHost;
import com.misavik.vmatch_player.sdkImpl.config.AppPlayConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp")
public class LuckyDrawAdTest extends AdHost {
    private LuckyDrawAd ad;
    private View wheel;

    @Before
    public void setUp() throws Exception {
        ad = new LuckyDrawAd(activity, parent, tvScreen, position -> { }, () -> { });
        // Four prize pictures from AdHost's pngs helper, told apart by height: the tests expect
        // 100x10 for the server's prize 1 and 100x12 for pushed id 2.
        String prizes = pngs("prize", 4, 100, 10);
        show(ad, "{'data':{'ad_id':'a1','adv_id':'v1','mat_id':'m1','position':'middle','size':'422,460',"
                + "'background_type':'image/png','backgroundLocal':['" + png(activity, "wheel.png", 422, 460) + "'],'time':30,"
                + "'finallyData':{'background_type':'image/png','backgroundLocal':['" + prizes + "'],'time':30},"
                + "'jump_link':{'db_link':'vmatch://prize','shop_link':''}}}");
        // Kept so later checks can see whether the screen still shows this same overlay.
        wheel = overlay();
    }

    private String highlight() {
        // The highlight is the wheel's first ImageView, and its place is read from its left and
        // top margins.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) images((ViewGroup) wheel).get(0).getLayoutParams();
        return params.leftMargin + "," + params.topMargin;
    }

    private String shownPrize() {
        return size((ImageView) ((ViewGroup) overlay().getChildAt(0)).getChildAt(0));
    }

    @Test
    public void drawSpinsShowsTheServersPrizeAndOpensTheJumpLink() throws Exception {
        assertSame(parent, tvScreen.getParent());
        assertEquals("23,149", highlight());

        server.prizeCount = 1;
        press(ad, KeyEvent.KEYCODE_ENTER);
        // ENTER moves the highlight 128 pixels right at once, from 23 to 151, and every 300 ms it
        // moves another 128.
        assertEquals("151,149", highlight());
        idleFor(300);
        assertEquals("279,149", highlight());
        assertTrue(received(server, "/luckyDraw").form.containsKey("sign"));
        // Each round advances the clock 300 ms and lets the prize answer arrive, until the wheel
        // overlay is replaced.
        await(() -> {
            idleFor(300);
            return tvScreen.getChildAt(0) != wheel;
        });
        assertEquals("100x10", shownPrize());
        String stopped = highlight();
        // 900 ms is three steps' worth, so a wheel that had not stopped would have moved.
        idleFor(900);
        assertEquals("the wheel stops flashing once the prize shows", stopped, highlight());

        press(ad, KeyEvent.KEYCODE_ENTER);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("vmatch://prize", intent.getDataString());
        assertNull(tvScreen.getParent());
        // Duration.ZERO means the main looper has nothing queued, so closing cancelled every timer
        // the draw started.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void pushedPrizeShowsFiveSecondsLaterAndOneOutOfRangeChangesNothing() throws Exception {
        AppPlayConfig.followReportEnabled = true;
        press(ad, KeyEvent.KEYCODE_ENTER);
        assertTrue(received(server, "/follow").body.contains("\"action\":\"LuckyDraw\""));

        // Id 4 is accepted but, as the test name says, is out of range: six seconds later the
        // wheel is still on screen.
        assertTrue(ad.handleResultJson(JsonParser.parseString("{\"id\":4}").getAsJsonObject()));
        idleFor(6000);
        assertSame(wheel, tvScreen.getChildAt(0));

        ad.handleResultJson(JsonParser.parseString("{\"id\":2}").getAsJsonObject());
        // A valid id shows its prize exactly 5000 ms after it is pushed: not at 4999 ms, but one
        // millisecond later.
        idleFor(4999);
        assertSame(wheel, tvScreen.getChildAt(0));
        idleFor(1);
        assertEquals("100x12", shownPrize());
    }
}
