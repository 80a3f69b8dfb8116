package com.alipay.mobile.common.transport.utils;

import com.alipay.mobile.common.transport.http.TransportHttpRequest;

public final class SpecialRequests {
    private SpecialRequests() {
    }

    /**
     * A special resource request, matched against the strategy's "specialBizIds".
     */
    public static class Special extends TransportHttpRequest {
        public Special(String urlString) {
            super(urlString);
        }
    }
}
