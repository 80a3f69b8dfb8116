/*
 * Groups the in-memory config store with the scene objects that point into it. ConfigCenter is one
 * shared map from config item to raw string, backed by ConcurrentHashMap so config sync and
 * request threads can write and read together, and getJson reparses the string on each call. Each
 * Scene only names its config item, the primary scene reading DTN_NEW_CONFIG and the secondary
 * DTN_CONFIG, and HighAvail checks URL prefixes from HIGH_AVAIL_CONFIG.
 */
package com.alipay.mobile.common.transport.utils;

import com.alipay.mobile.common.transport.config.TransportConfigureItem;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Scenes {
    private Scenes() {
    }

    /**
     * The in-memory config store that the app, or its config sync, fills.
     */
    public static class ConfigCenter implements ConfigAccess.ConfigReader {
        private static final ConfigCenter INSTANCE = new ConfigCenter();
        /**
         * ConcurrentHashMap refuses null values, which is why setString removes the key instead of
         * storing null.
         */
        private final Map<TransportConfigureItem, String> values = new ConcurrentHashMap<TransportConfigureItem, String>();

        public static ConfigCenter getInstance() {
            return INSTANCE;
        }

        /**
         * A null value unsets the item.
         */
        public void setString(TransportConfigureItem item, String value) {
            if (value == null) {
                values.remove(item);
            } else {
                values.put(item, value);
            }
        }

        @Override
        public String getString(TransportConfigureItem item) {
            // An unset item gives null, which callers such as GrayChecker and HostRules treat as
            // off.
            return values.get(item);
        }

        /**
         * The item read as a JSON object; unset or not valid JSON gives {}.
         */
        public JSONObject getJson(TransportConfigureItem item) {
            String value = getString(item);
            if (value != null) {
                try {
                    // Returns a new object on every call, so a caller changing it does not alter
                    // the stored string; a JSON array string also fails here and falls through to
                    // {}.
                    return new JSONObject(value);
                } catch (JSONException e) {
                    TransportLog.warn("Scenes", "config " + item + " is not a JSON object");
                }
            }
            return new JSONObject();
        }
    }

    /**
     * A DTN scene, holding the config item that its strategy is read from.
     */
    public static class Scene {
        private final TransportConfigureItem configItem;

        /**
         * Protected, so scenes exist only as the subclasses below, each a single eagerly made
         * instance.
         */
        protected Scene(TransportConfigureItem configItem) {
            this.configItem = configItem;
        }

        public TransportConfigureItem getConfigItem() {
            return configItem;
        }
    }

    /**
     * The new-version DTN scene.
     */
    public static class PrimaryScene extends Scene {
        private static final PrimaryScene INSTANCE = new PrimaryScene();

        private PrimaryScene() {
            super(TransportConfigureItem.DTN_NEW_CONFIG);
        }

        public static PrimaryScene get() {
            return INSTANCE;
        }
    }

    public static class SecondaryScene extends Scene {
        private static final SecondaryScene INSTANCE = new SecondaryScene();

        private SecondaryScene() {
            super(TransportConfigureItem.DTN_CONFIG);
        }

        public static SecondaryScene get() {
            return INSTANCE;
        }
    }

    public static class HighAvail {
        private static final HighAvail INSTANCE = new HighAvail();

        public static HighAvail getInstance() {
            return INSTANCE;
        }

        /**
         * True when the URL starts with a prefix that HIGH_AVAIL_CONFIG lists for the biz scope.
         */
        public boolean isAllowed(String bizScope, String url) {
            // An unset item or a scope with no array gives null prefixes, and so false.
            JSONArray prefixes = ConfigCenter.getInstance().getJson(TransportConfigureItem.HIGH_AVAIL_CONFIG)
                    .optJSONArray(bizScope);
            if (prefixes != null) {
                for (int i = 0; i < prefixes.length(); i++) {
                    // The prefix is compared case-sensitively with the full URL text, so scheme
                    // and host must be written exactly as the URL has them.
                    if (url.startsWith(prefixes.optString(i))) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
