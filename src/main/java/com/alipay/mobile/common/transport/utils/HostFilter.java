/*
 * Judges a URL eligible when its host's last two labels equal a domain in DTN_HOST_RULES.
 */
package com.alipay.mobile.common.transport.utils;

import java.net.URL;

public final class HostFilter {
    private HostFilter() {
    }

    public static boolean isUrlEligible(URL url) {
        return HostRules.DEFAULT.matches(url.getHost(), 2);
    }
}
