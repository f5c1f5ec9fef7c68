/*
 * JUnit base for ad tests that rebuilds the host around each test and offers helpers to feed an ad
 * its JSON and read its views.
 */
package com.misavik.vmatch_player;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.gson.Gson;
import com.misavik.vmatch_player.sdkImpl.bean.FollowGuessBean;
import com.misavik.vmatch_player.sdkImpl.config.AppPlayConfig;
import com.misavik.vmatch_player.sdkImpl.followAd.FollowAdBase;
import com.misavik.vmatch_player.sdkImpl.followAd.TvScreenLayout;

import org.junit.After;
import org.junit.Before;

import java.util.ArrayList;
import java.util.List;

import stubs.AdServer;

/** The host app's part in the ad tests: the stand-in server, an activity whose content is the parent view, a TV screen. */
public abstract class AdHost {
    protected AdServer server;
    protected Activity activity;
    protected FrameLayout parent;
    protected TvScreenLayout tvScreen;

    @Before
    public void startHost() throws Exception {
        server = TestHost.startServer();
        activity = TestHost.activity();
        parent = new FrameLayout(activity);
        activity.setContentView(parent);
        tvScreen = new TvScreenLayout(activity);
    }

    @After
    public void stopHost() {
        // Reset before the server stops, so a test that turned reporting on cannot leak the static
        // flag into the next test.
        AppPlayConfig.followReportEnabled = false;
        server.stop();
    }

    protected ViewGroup overlay() {
        // Valid only after the ad has added its view as the screen's first child; before that
        // getChildAt returns null.
        return (ViewGroup) tvScreen.getChildAt(0);
    }

    /** count solid pictures, the i-th of width x (height + i), as the items of a JSON list written with '. */
    protected String pngs(String name, int count, int width, int height) throws Exception {
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            paths.add(TestHost.png(activity, name + i + ".png", width, height + i));
        }
        // Joining with "','" lets the caller wrap the result in one pair of quotes, so paths p0
        // and p1 become ['p0','p1'].
        return String.join("','", paths);
    }

    /** Hands the ad its data (JSON written with ' for ") and runs it, as a host does. */
    protected void show(FollowAdBase ad, String json) {
        // Every ' becomes ", so values in the JSON cannot contain an apostrophe.
        ad.setAdData(new Gson().fromJson(json.replace('\'', '"'), FollowGuessBean.class));
        ad.run();
        TestHost.idleFor(0);
    }
}
