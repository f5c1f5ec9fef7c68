/*
 * Plays a host through one follow guess ad and one pause ad on a 1280x720 screen, printing what it
 * sees at each step. It shows the guess ad, moves the highlight down, confirms with Enter and
 * looks up what the server received on /statistic. It then requests a pause ad into the same root
 * and waits for onSuccess with code 3. Finally it lays the root out at 1280x720 and prints where
 * the picture stands.
 */
package com.misavik.vmatch_player;

import static com.misavik.vmatch_player.TestHost.highlighted;
import static com.misavik.vmatch_player.TestHost.png;
import static com.misavik.vmatch_player.TestHost.press;
import static com.misavik.vmatch_player.TestHost.texts;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.gson.Gson;
import com.misavik.vmatch_player.sdk.callback.PauseCallBack;
import com.misavik.vmatch_player.sdkImpl.bean.FollowGuessBean;
import com.misavik.vmatch_player.sdkImpl.followAd.TvScreenLayout;
import com.misavik.vmatch_player.sdkImpl.followAd.guess.FollowGuessAd;
import com.misavik.vmatch_player.sdkImpl.pauseAd.PauseAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.AdServer;

/** The one example: it plays the host app on a 1280x720 TV. Not a test. Run: mvn -q test -Dtest=Example */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp")
public class Example {

    @Test
    public void run() throws Exception {
        AdServer server = TestHost.startServer();
        Activity activity = TestHost.activity();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        TvScreenLayout tvScreen = new TvScreenLayout(activity);

        // The first lambda prints the position the ad reports; the second does nothing.
        FollowGuessAd ad = new FollowGuessAd(activity, root, tvScreen, position -> System.out.println("guess ad shown at " + position), () -> { });
        // Answer 1 is 1-based, so it marks 'Home', and time 30 becomes 30000 through getTime. Each
        // picture is generated at the size given in its data.
        ad.setAdData(new Gson().fromJson(("{'data':{'ad_id':'1','adv_id':'1','mat_id':'1','title':'Who scores next?','position':'right-bottom',"
                + "'background_type':'image/png','time':30,'QA_list':[{'question':'','options':['Home','Away','Nobody'],'answer':1}],"
                + "'headData':{'size':'430,160','background_type':'image/png','backgroundLocal':['" + png(activity, "head.png", 430, 160) + "']},"
                + "'finallyData':{'title':'Thanks for playing!','size':'300,100','backgroundLocal':['" + png(activity, "end.png", 300, 100) + "']}}}")
                .replace('\'', '"'), FollowGuessBean.class));
        ad.run();
        TestHost.idleFor(0);
        ViewGroup overlay = (ViewGroup) tvScreen.getChildAt(0);
        System.out.println("overlay shows " + texts(overlay) + ", highlight on " + highlighted(overlay));
        press(ad, KeyEvent.KEYCODE_DPAD_DOWN);
        System.out.println("DOWN: highlight on " + highlighted(overlay));
        press(ad, KeyEvent.KEYCODE_ENTER);
        AdServer.Received report = TestHost.received(server, "/statistic");
        System.out.println("ENTER: server got " + report.path + " " + report.form);
        TestHost.idleFor(1000);
        // The overlay is fetched again because the ad may have replaced the first child during
        // that second.
        System.out.println("a second later the overlay shows " + texts((ViewGroup) tvScreen.getChildAt(0)));

        // A one-element array lets the anonymous callback set a flag that the test reads, since
        // captured locals must be effectively final.
        boolean[] shown = {false};
        new PauseAd(activity).setContainer(root).request(new PauseCallBack() {
            @Override
            public void onSuccess(int code, String msg) {
                System.out.println("pause ad: onSuccess(" + code + ", " + msg + ")");
                // |= keeps the flag set once any code 3 arrives, even if other onSuccess calls
                // follow.
                shown[0] |= code == 3;
            }

            @Override
            public void onFailure(int code, String msg) {
                System.out.println("pause ad: onFailure(" + code + ", " + msg + ")");
            }
        });
        TestHost.await(() -> shown[0]);
        // Exact 1280x720 specs followed by layout give every view its final bounds before they are
        // read.
        root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1280, 720);
        // Takes the child added to root last, then goes down through the first child twice.
        View picture = ((ViewGroup) ((ViewGroup) root.getChildAt(root.getChildCount() - 1)).getChildAt(0)).getChildAt(0);
        System.out.println("pause picture (400x300) stands at " + picture.getLeft() + "," + picture.getTop() + " as " + picture.getWidth() + "x" + picture.getHeight());
        server.stop();
    }
}
