/*
 * Opens ad links by URI, trying one link and then its fallback.
 */
package com.misavik.vmatch_player.sdkImpl.link;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

/**
 * 打开广告落地页：优先 dbLink，为空或无应用处理时用 shopLink
 */
public class AdLinkOpener {

    public static void open(Context context, String dbLink, String shopLink) {
        if (!TextUtils.isEmpty(dbLink) && view(context, dbLink)) {
            return;
        }
        if (!TextUtils.isEmpty(shopLink)) {
            view(context, shopLink);
        }
    }

    private static boolean view(Context context, String link) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            // NEW_TASK lets a context that is not an Activity start the view.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
    }
}
