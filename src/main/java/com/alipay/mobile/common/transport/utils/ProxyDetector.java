package com.alipay.mobile.common.transport.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.text.TextUtils;

public final class ProxyDetector {
    private ProxyDetector() {
    }

    public static boolean hasProxy() {
        return !TextUtils.isEmpty(System.getProperty("http.proxyHost"));
    }

    /**
     * Shadow copies go out only with no proxy and on a network that is not metered.
     */
    public static boolean isShadowAllowed(Context context) {
        if (hasProxy()) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return !manager.isActiveNetworkMetered();
    }
}
