/*
 * Gives each device a fixed gray bucket for percentage rollouts.
 */
package com.alipay.mobile.common.transport.utils;

import android.provider.Settings;
import android.text.TextUtils;

public final class AppEnv {
    private AppEnv() {
    }

    /**
     * The device's environment: its gray bucket, 0-99, taken from its ANDROID_ID.
     */
    public static class Env {
        private final int grayBucket;

        private Env(int grayBucket) {
            this.grayBucket = grayBucket;
        }

        /**
         * Reads the ID on every call, through AppContexts, so setContext must have run first.
         */
        public static Env current() {
            String androidId = Settings.Secure.getString(AppContexts.getContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            // floorMod keeps the bucket in 0-99 even for a negative hashCode, e.g. -7 gives 93; a
            // missing ID puts the device in bucket 0, which any rollout above 0% includes.
            return new Env(TextUtils.isEmpty(androidId) ? 0 : Math.floorMod(androidId.hashCode(), 100));
        }

        public int getGrayBucket() {
            return grayBucket;
        }
    }
}
