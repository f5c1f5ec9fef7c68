/*
 * Plays a two-question quiz ad through AdHost. Each question shows a counter, the question and its
 * options under an image highlight, and ENTER answers and moves on. After the last answer, the
 * number of right answers is reported and picks the result picture. With follow reporting on, the
 * answers go to /follow and the picture comes later from an id pushed through handleResultJson.
 */
package com.misavik.vmatch_player.sdkImpl.followAd.question;

import static com.misavik.vmatch_player.TestHost.await;
import static com.misavik.vmatch_player.TestHost.highlighted;
import static com.misavik.vmatch_player.TestHost.idleFor;
import static com.misavik.vmatch_player.TestHost.images;
import static com.misavik.vmatch_player.TestHost.png;
import static com.misavik.vmatch_player.TestHost.press;
import static com.misavik.vmatch_player.TestHost.received;
import static com.misavik.vmatch_player.TestHost.size;
import static com.misavik.vmatch_player.TestHost.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;

import com.google.gson.JsonParser;
import com.misavik.vmatch_player.AdHost;
import com.misavik.vmatch_player.sdkImpl.config.AppPlayConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import stubs.AdServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp")
public class FollowQuestionAdTest extends AdHost {
    private FollowQuestionAd ad;

    @Before
    public void setUp() throws Exception {
        ad = new FollowQuestionAd(activity, parent, tvScreen, position -> { }, () -> { });
        // Three result pictures from AdHost's pngs helper, told apart by height: the test expects
        // 300x101 for one right answer and 300x102 for pushed id 2.
        String results = pngs("result", 3, 300, 100);
        show(ad, "{'data':{'ad_id':'a1','adv_id':'v1','mat_id':'m1','position':'left','background_type':'image/png','time':30,"
                + "'QA_list':[{'question':'Q1?','options':['A1','B1','C1'],'answer':2},{'question':'Q2?','options':['A2','B2'],'answer':1}],"
                + "'headData':{'size':'430,160','background_type':'image/png','backgroundLocal':['" + png(activity, "head.png", 430, 160) + "'],'time':30},"
                + "'finallyData':{'size':'300,100','background_type':'image/png','backgroundLocal':['" + results + "'],'time':30},"
                + "'jump_link':{'db_link':'vmatch://quiz','shop_link':''}}}");
    }

    @Test
    public void oneRightAndOneWrongAnswerShowResultPictureOne() throws Exception {
        // The counter, the question, then the options in reverse of the JSON order; the highlight
        // starts on the first option.
        assertEquals(Arrays.asList("1/2", "Q1?", "C1", "B1", "A1"), texts(overlay()));
        assertEquals("A1", highlighted(overlay()));

        // B1 is option 1, not Q1's answer 2, so this answer is wrong.
        press(ad, KeyEvent.KEYCODE_DPAD_DOWN);
        press(ad, KeyEvent.KEYCODE_ENTER);
        assertEquals(Arrays.asList("2/2", "Q2?", "B2", "A2"), texts(overlay()));
        assertEquals("A2", highlighted(overlay()));
        // B2 is option 1, which is Q2's answer, so this one is right and the total is 1.
        press(ad, KeyEvent.KEYCODE_DPAD_DOWN);
        press(ad, KeyEvent.KEYCODE_ENTER);

        AdServer.Received report = received(server, "/statistic");
        assertTrue(report.form.containsKey("sign") && report.form.get("data").contains("\"right\":\"1\""));
        // Advances 200 ms a round until the text rows are gone and the result picture has taken
        // over the overlay.
        await(() -> {
            idleFor(200);
            return texts(overlay()).isEmpty();
        });
        assertEquals("300x101", size(images(overlay()).get(0)));

        // ENTER on the result opens db_link and detaches the screen.
        press(ad, KeyEvent.KEYCODE_ENTER);
        assertEquals("vmatch://quiz", shadowOf(activity).getNextStartedActivity().getDataString());
        assertNull(tvScreen.getParent());
    }

    @Test
    public void pushedIdShowsItsPictureAndOneOutOfRangeShowsNothing() throws Exception {
        AppPlayConfig.followReportEnabled = true;
        // Both answers are the first options, A1 and A2.
        press(ad, KeyEvent.KEYCODE_ENTER);
        press(ad, KeyEvent.KEYCODE_ENTER);
        String body = received(server, "/follow").body;
        assertTrue(body, body.contains("\"action\":\"Question\"") && body.contains("right"));

        // Id 3 is past the three pictures, so two seconds later the quiz texts are still up.
        ad.handleResultJson(JsonParser.parseString("{\"id\":3}").getAsJsonObject());
        idleFor(2000);
        assertFalse(texts(overlay()).isEmpty());

        // Id 2 shows its picture within a second.
        ad.handleResultJson(JsonParser.parseString("{\"id\":2}").getAsJsonObject());
        idleFor(1000);
        assertEquals("300x102", size(images(overlay()).get(0)));
    }
}
