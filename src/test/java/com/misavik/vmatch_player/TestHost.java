/*
 * Shared helpers for the Robolectric tests. startServer brings up the test AdServer and points the
 * library's static id, key and endpoint fields at it; the other methods build an activity, write
 * PNG files, drive the paused main looper and read overlay views. Tests call startServer before
 * anything that sends requests, then use await or received to pump the main looper until answers
 * arrive. They use press, texts, images and highlighted to act on an ad and inspect what it draws.
 */
package com.misavik.vmatch_player;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.misavik.vmatch_player.sdkImpl.SdkConfig;
import com.misavik.vmatch_player.sdkImpl.config.ApiUrls;
import com.misavik.vmatch_player.sdkImpl.followAd.FollowAdBase;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.AdServer;

/** What the tests and the example share: the host's part (activity, settings, pictures) and a few looks at the views. */
public final class TestHost {
    public static final String APP_ID = "test-app";
    public static final String APP_KEY = "0123456789abcdef";

    private TestHost() {
    }

    /** Starts the stand-in server and points the library at it, as a host's settings would. */
    public static AdServer startServer() throws Exception {
        // The same id and key go to the server and to SdkConfig, so both ends work from one pair.
        AdServer server = AdServer.start(0, APP_ID, APP_KEY);
        SdkConfig.appId = APP_ID;
        SdkConfig.appKey = APP_KEY;
        // These are static fields, so every request the library builds from then on goes to the
        // returned server.
        ApiUrls.statisticUrl = server.url("/statistic");
        ApiUrls.LUCKY_DRAW_URL = server.url("/luckyDraw");
        ApiUrls.PAUSE_AD_URL = server.url("/pause");
        ApiUrls.followReportUrl = server.url("/follow");
        return server;
    }

    public static Activity activity() {
        // setup() takes the activity through create, start and resume, so it can take a content
        // view at once.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Writes a solid PNG of the given size into the app's files and gives its path. */
    public static String png(Activity activity, String name, int width, int height) throws Exception {
        // Any file of the same name is overwritten. Every pixel of a new ARGB_8888 bitmap is zero,
        // so only the width and height tell files apart, and size() reads exactly those back.
        File file = new File(activity.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // try-with-resources closes the stream before the path is returned, so the whole PNG is on
        // disk when a reader opens it.
        return file.getAbsolutePath();
    }

    public static void idleFor(long millis) {
        // Moves the paused main looper's clock forward by millis and runs every task due in that
        // span; idleFor(0) runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds (answers from OkHttp arrive there). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 400 rounds with a 25 ms sleep give other threads about ten seconds of real time.
        // Each round runs the main-looper tasks due now, without moving its clock, and then tests
        // the condition.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(25);
        }
        // fail throws AssertionError, so a wait for something that never comes stops here instead
        // of hanging.
        fail("timed out");
    }

    /** Waits for the stand-in to get a request on path. */
    public static AdServer.Received received(AdServer server, String path) throws InterruptedException {
        await(() -> server.received.stream().anyMatch(r -> r.path.equals(path)));
        // The await above guarantees a match, so get() cannot fail. When several requests share
        // the path, the earliest in the list is returned.
        return server.received.stream().filter(r -> r.path.equals(path)).findFirst().get();
    }

    public static void press(FollowAdBase ad, int keyCode) {
        // Only an ACTION_DOWN event is sent, straight to the ad's handler. Idling afterwards runs
        // the UI work the key posted, so callers can check the views at once.
        ad.handleKeyEvent(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** "w x h" of the picture an ImageView shows. */
    public static String size(ImageView imageView) {
        // Throws ClassCastException unless the drawable is a BitmapDrawable.
        Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    public static List<String> texts(ViewGroup group) {
        List<String> texts = new ArrayList<>();
        // Only direct children are visited, in child order, so the list follows the order the
        // views were added; subclasses of TextView count too.
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof TextView) {
                texts.add(((TextView) group.getChildAt(i)).getText().toString());
            }
        }
        return texts;
    }

    /** The direct ImageView children of an overlay (the highlight, a result picture). */
    public static List<ImageView> images(ViewGroup group) {
        List<ImageView> images = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof ImageView) {
                images.add((ImageView) group.getChildAt(i));
            }
        }
        return images;
    }

    /** The option row nearest to the highlight (the last image added): both are placed by their bottom margin. */
    public static String highlighted(ViewGroup overlay) {
        List<ImageView> images = images(overlay);
        // The last ImageView child is taken as the highlight; an overlay with no ImageView makes
        // get(-1) throw.
        int highlight = bottomMargin(images.get(images.size() - 1));
        String nearest = null;
        int best = Integer.MAX_VALUE;
        for (int i = 0; i < overlay.getChildCount(); i++) {
            View child = overlay.getChildAt(i);
            // The strict less-than keeps the first of equally near rows. With the highlight at 100
            // and rows at 90 and 110, the row added first wins. With no TextView children the
            // method returns null.
            if (child instanceof TextView && Math.abs(bottomMargin(child) - highlight) < best) {
                best = Math.abs(bottomMargin(child) - highlight);
                nearest = ((TextView) child).getText().toString();
            }
        }
        return nearest;
    }

    private static int bottomMargin(View view) {
        // Every view passed here must carry RelativeLayout params, or the cast throws.
        return ((RelativeLayout.LayoutParams) view.getLayoutParams()).bottomMargin;
    }
}
