package com.alipay.mobile.common.transport.utils;

public final class CacheRequests {
    private CacheRequests() {
    }

    /**
     * A request that the built-in network cache may serve.
     */
    public interface Cacheable {
        boolean isCacheAllowed();

        void setNwCache(boolean nwCache);
    }
}
