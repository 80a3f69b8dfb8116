/*
 * Tells whether the system's Data Saver setting limits this app's background data.
 */
package com.alipay.mobile.common.transport.utils;

import android.content.Context;
import android.net.ConnectivityManager;

public final class BlockChecker {
    private BlockChecker() {
    }

    /**
     * True when Data Saver restricts this app's background data.
     */
    public static boolean isAppBlocked(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only ENABLED counts, so an app that Data Saver exempts (WHITELISTED) is not blocked.
        return manager.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
    }
}
