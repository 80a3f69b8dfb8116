package com.alipay.mobile.common.transport.utils;

public final class GrayChecker {
    private GrayChecker() {
    }

    /**
     * True when the env's bucket is below grayValue, a whole percentage 0-100; null, empty or not
     * a number is false.
     */
    public static boolean isGray(AppEnv.Env env, String grayValue) {
        if (grayValue == null) {
            return false;
        }
        try {
            return env.getGrayBucket() < Integer.parseInt(grayValue.trim());
        } catch (NumberFormatException e) {
            TransportLog.warn("GrayChecker", "gray value is not a number: " + grayValue);
            return false;
        }
    }
}
