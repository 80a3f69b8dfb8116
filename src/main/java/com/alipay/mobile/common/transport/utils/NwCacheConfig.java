/*
 * Holds the network cache's rollout check and the app-registered cache service in one static slot,
 * volatile so a service set on one thread is seen by readers on others.
 */
package com.alipay.mobile.common.transport.utils;

import com.alipay.mobile.common.transport.config.TransportConfigureItem;

public final class NwCacheConfig {
    private NwCacheConfig() {
    }

    /**
     * Implemented by the app's network cache.
     */
    public interface NwCacheService {
    }

    public static final class Gray {
        private static volatile NwCacheService service;

        private Gray() {
        }

        public static boolean isEnabled(CacheRequests.Cacheable request) {
            // Ignores the request and decides by NWCACHE_GRAY and this device's bucket alone, e.g.
            // a gray of 100 covers every bucket 0-99.
            return GrayChecker.isGray(AppEnv.Env.current(),
                    Scenes.ConfigCenter.getInstance().getString(TransportConfigureItem.NWCACHE_GRAY));
        }

        public static void setService(NwCacheService nwCacheService) {
            service = nwCacheService;
        }

        /**
         * Null until the app registers its network cache.
         */
        public static NwCacheService getService() {
            return service;
        }
    }
}
