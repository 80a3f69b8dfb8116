package com.alipay.mobile.common.transport.utils;

import android.text.TextUtils;

import com.alipay.mobile.common.transport.config.TransportConfigureItem;

import java.util.Arrays;

/**
 * Eligible domains, read from DTN_HOST_RULES (comma-separated) on each call.
 */
public final class HostRules {
    public static final HostRules DEFAULT = new HostRules();

    private HostRules() {
    }

    /**
     * True when the host's last {@code labels} labels (the whole host if it has fewer) equal one
     * of the domains, ignoring case.
     */
    public boolean matches(String host, int labels) {
        String rules = Scenes.ConfigCenter.getInstance().getString(TransportConfigureItem.DTN_HOST_RULES);
        if (host == null || rules == null) {
            return false;
        }
        String[] parts = host.split("\\.");
        String tail = parts.length <= labels ? host
                : TextUtils.join(".", Arrays.copyOfRange(parts, parts.length - labels, parts.length));
        for (String domain : rules.split(",")) {
            if (domain.trim().equalsIgnoreCase(tail)) {
                return true;
            }
        }
        return false;
    }
}
