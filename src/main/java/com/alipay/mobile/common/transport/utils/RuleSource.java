package com.alipay.mobile.common.transport.utils;

import android.text.TextUtils;

public final class RuleSource {
    private RuleSource() {
    }

    /**
     * A third-party DTN access rule that the caller gives: an app id, a host and an optional sub
     * scope (the view trigger).
     */
    public static class Rule {
        private final String appId;
        private final String host;
        private final String subScope;

        public Rule(String appId, String host, String subScope) {
            this.appId = appId;
            this.host = host;
            this.subScope = subScope;
        }

        public boolean matches(String bizScope, String host, String subScope) {
            return appId.equals(bizScope) && this.host.equalsIgnoreCase(host)
                    && (TextUtils.isEmpty(this.subScope) || this.subScope.equals(subScope));
        }
    }
}
