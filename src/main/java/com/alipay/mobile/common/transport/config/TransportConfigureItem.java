package com.alipay.mobile.common.transport.config;

/**
 * Keys of the values that the app, or its config sync, puts into Scenes.ConfigCenter.
 */
public enum TransportConfigureItem {
    /** JSON strategy of the secondary DTN scene. */
    DTN_CONFIG,
    /** JSON strategy of the primary (new-version) DTN scene. */
    DTN_NEW_CONFIG,
    /** Comma-separated domains whose hosts are eligible. */
    DTN_HOST_RULES,
    /** Whole percentage of devices that get HighAvail. */
    HIGH_AVAIL_GRAY_SWITCH,
    /** JSON object from biz scope to an array of URL prefixes. */
    HIGH_AVAIL_CONFIG,
    /** "T" turns the built-in network cache on. */
    NWCACHE_SWITCH,
    /** Whole percentage of devices that get the built-in network cache. */
    NWCACHE_GRAY
}
