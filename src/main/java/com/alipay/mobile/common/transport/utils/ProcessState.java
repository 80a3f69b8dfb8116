/*
 * Reports whether this process is in the foreground by asking ActivityManager for its own memory
 * state.
 */
package com.alipay.mobile.common.transport.utils;

import android.app.ActivityManager;

public enum ProcessState {
    INSTANCE;

    public boolean isForeground() {
        ActivityManager.RunningAppProcessInfo state = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(state);
        // Only IMPORTANCE_FOREGROUND counts; visible or service importance returns false.
        return state.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }
}
