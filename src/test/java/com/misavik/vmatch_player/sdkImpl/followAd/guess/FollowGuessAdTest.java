/*
 * Plays a guess ad, given as JSON, through AdHost's show(), using the activity, parent, screen and
 * server that AdHost supplies. The options are drawn as text rows with an image highlight, and
 * DPAD keys move the highlight. ENTER reports the chosen option and, on the end screen, opens the
 * jump link; BACK closes the ad. AppPlayConfig.followReportEnabled chooses /follow over /statistic
 * for the report.
 */
package com.misavik.vmatch_player.sdkImpl.followAd.guess;

import static com.misavik.vmatch_player.TestHost.highlighted;
import static com.misavik.vmatch_player.TestHost.idleFor;
import static com.misavik.vmatch_player.TestHost.images;
import static com.misavik.vmatch_player.TestHost.png;
import static com.misavik.vmatch_player.TestHost.press;
import static com.misavik.vmatch_player.TestHost.received;
import static com.misavik.vmatch_player.TestHost.size;
import static com.misavik.vmatch_player.TestHost.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import com.misavik.vmatch_player.AdHost;
import com.misavik.vmatch_player.sdkImpl.config.AppPlayConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import stubs.AdServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp")
public class FollowGuessAdTest extends AdHost {
    /**
     * Collects the positions the ad hands to its first callback when shown.
     */
    private final List<String> shown = new ArrayList<>();
    private FollowGuessAd ad;

    @Before
    public void setUp() throws Exception {
        ad = new FollowGuessAd(activity, parent, tvScreen, shown::add, () -> { });
        // The head and end pictures are written at the sizes the JSON gives, so the picture on
        // screen can be told by its size.
        show(ad, "{'data':{'ad_id':'a1','adv_id':'v1','mat_id':'m1','title':'Who scores next?',"
                + "'position':'right-bottom','background_type':'image/png','time':30,"
                + "'QA_list':[{'question':'Who?','options':['Home','Away','Nobody'],'answer':1}],"
                + "'headData':{'size':'430,160','background_type':'image/png','backgroundLocal':['" + png(activity, "head.png", 430, 160) + "'],'time':30},"
                + "'finallyData':{'title':'Thanks!','size':'300,100','background_type':'image/png','backgroundLocal':['" + png(activity, "end.png", 300, 100) + "'],'time':30},"
                + "'jump_link':{'db_link':'vmatch://shop/1','shop_link':'http://shop.example/1'}}}");
    }

    @Test
    public void guessIsAnsweredReportedAndOpensTheJumpLink() throws Exception {
        assertSame(parent, tvScreen.getParent());
        // texts() follows child order: the title first, then the options in reverse of the JSON
        // order, while the highlight starts on the first option.
        assertEquals(Arrays.asList("Who scores next?", "Nobody", "Away", "Home"), texts(overlay()));
        assertEquals("Home", highlighted(overlay()));
        assertEquals(Arrays.asList("right-bottom"), shown);

        press(ad, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("Away", highlighted(overlay()));
        press(ad, KeyEvent.KEYCODE_ENTER);
        AdServer.Received report = received(server, "/statistic");
        // The report is a form with exactly these five fields, and data carries the chosen
        // option's text.
        assertEquals(new TreeSet<>(Arrays.asList("app_id", "data", "sign", "time_stamp", "version")), new TreeSet<>(report.form.keySet()));
        assertTrue(report.form.get("data"), report.form.get("data").contains("\"answer\":\"Away\""));

        // One second after the answer, the end screen shows its title and the 300x100 picture.
        idleFor(1000);
        assertTrue(texts(overlay()).contains("Thanks!"));
        assertEquals("300x100", size(images(overlay()).get(0)));
        // ENTER on the end screen starts an ACTION_VIEW intent for db_link and detaches the screen
        // from its parent.
        press(ad, KeyEvent.KEYCODE_ENTER);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("vmatch://shop/1", intent.getDataString());
        assertNull(tvScreen.getParent());
    }

    @Test
    public void withFollowReportTheGuessGoesToFollowAsPlayGuess() throws Exception {
        AppPlayConfig.followReportEnabled = true;
        // ENTER without moving answers the first option, Home.
        press(ad, KeyEvent.KEYCODE_ENTER);
        String body = received(server, "/follow").body;
        assertTrue(body, body.contains("\"action\":\"PlayGuess\"") && body.contains("answer") && body.contains("Home"));
        // With follow reporting on, nothing is sent to /statistic.
        assertTrue(server.received.stream().noneMatch(r -> r.path.equals("/statistic")));
    }

    @Test
    public void highlightStopsAtBothEndsAndBackCloses() {
        // UP on the first option keeps the highlight there.
        press(ad, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("Home", highlighted(overlay()));
        // Three DOWN presses over three options can move only twice, so the highlight stops on the
        // last one.
        for (int i = 0; i < 3; i++) {
            press(ad, KeyEvent.KEYCODE_DPAD_DOWN);
        }
        assertEquals("Nobody", highlighted(overlay()));
        press(ad, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("Away", highlighted(overlay()));

        // BACK is reported as handled and removes the screen from its parent.
        assertTrue(ad.handleKeyEvent(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertNull(tvScreen.getParent());
    }
}
