package com.misavik.vmatch_player.sdkImpl.followAd;

import static com.misavik.vmatch_player.TestHost.activity;
import static com.misavik.vmatch_player.TestHost.idleFor;
import static com.misavik.vmatch_player.TestHost.png;
import static com.misavik.vmatch_player.TestHost.size;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ImageView;

import com.misavik.vmatch_player.sdk.callback.FollowCallBack;
import com.misavik.vmatch_player.sdkImpl.adPlayer.PicAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FollowLayoutTest {
    private int finished = 0;
    private final FollowCallBack callBack = () -> finished++;

    @Test
    public void onePngShowsAsStartedPicAdWithThatPicture() throws Exception {
        Activity activity = activity();
        TvScreenLayout tvScreen = new TvScreenLayout(activity);
        activity.setContentView(tvScreen);
        FollowLayout layout = new FollowLayout(activity, new ArrayList<>(Arrays.asList(png(activity, "a.png", 40, 30))),
                "image/png", "200,100", 1000, 1, false, callBack);

        assertTrue(tvScreen.show(layout, "middle", 0, 0, 0, 0));

        assertSame(tvScreen, layout.getParent());
        PicAd picAd = (PicAd) layout.getChildAt(0);
        assertEquals("40x30", size((ImageView) picAd.getChildAt(0)));
        idleFor(1000);
        assertEquals(1, finished);
    }
}
