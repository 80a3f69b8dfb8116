package com.alipay.mobile.common.transport.utils;

import android.content.Context;

/**
 * The application context, which the app sets once at start.
 */
public final class AppContexts {
    private static volatile Context context;

    private AppContexts() {
    }

    public static void setContext(Context appContext) {
        context = appContext.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
