package com.alipay.mobile.common.transport.http;

import com.alipay.mobile.common.transport.utils.CacheRequests;

/**
 * An HTTP request that may go through DTN and the built-in network cache.
 */
public class TransportHttpRequest extends TransportRequest implements CacheRequests.Cacheable {
    /**
     * Marks the request as one that goes through DTN.
     */
    private boolean flag;
    private boolean prefetched;
    private boolean cacheAllowed;
    private boolean nwCache;

    public TransportHttpRequest(String urlString) {
        super(urlString);
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public boolean isPrefetched() {
        return prefetched;
    }

    public void setPrefetched(boolean prefetched) {
        this.prefetched = prefetched;
    }

    @Override
    public boolean isCacheAllowed() {
        return cacheAllowed;
    }

    public void setCacheAllowed(boolean cacheAllowed) {
        this.cacheAllowed = cacheAllowed;
    }

    public boolean isNwCache() {
        return nwCache;
    }

    @Override
    public void setNwCache(boolean nwCache) {
        this.nwCache = nwCache;
    }
}
