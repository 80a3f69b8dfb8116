/*
 * Declares the read side of the config store, which Scenes.ConfigCenter implements with raw
 * strings.
 */
package com.alipay.mobile.common.transport.utils;

import com.alipay.mobile.common.transport.config.TransportConfigureItem;

public final class ConfigAccess {
    private ConfigAccess() {
    }

    public interface ConfigReader {
        String getString(TransportConfigureItem item);
    }
}
