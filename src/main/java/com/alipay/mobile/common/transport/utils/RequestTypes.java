package com.alipay.mobile.common.transport.utils;

import com.alipay.mobile.common.transport.http.TransportHttpRequest;

public final class RequestTypes {
    private RequestTypes() {
    }

    /**
     * A request that DTN routes by its bizCode header alone.
     */
    public static class BizCodeRequest extends TransportHttpRequest {
        public BizCodeRequest(String urlString) {
            super(urlString);
        }
    }
}
