/*
 * Answers DTN policy questions for a scene by reading the scene's strategy JSON from
 * Scenes.ConfigCenter again on every call, so a config change takes effect on the next query.
 * Switches and numbers come through optBoolean and optInt, which give false and 0 for absent keys.
 * Host, biz and app checks use isListed, an exact string match, while the blacklist is a prefix
 * match on the whole URL. The match methods pair the host list with a second list that depends on
 * the request kind, and getDtnKey builds a routing key only for listed hosts.
 */
package com.alipay.mobile.common.transport.config;

import com.alipay.mobile.common.transport.utils.RuleSource;
import com.alipay.mobile.common.transport.utils.Scenes;

import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads a DTN scene's strategy, the JSON object stored under the scene's config item. An unset or
 * invalid strategy counts as {}, so every switch is off and no list holds anything.
 */
public final class DtnStrategy {
    private DtnStrategy() {
    }

    /**
     * Each public method calls this once, so methods that test two lists read both from one parse;
     * two separate public calls may see different config if it changes in between.
     */
    private static JSONObject strategy(Scenes.Scene scene) {
        return Scenes.ConfigCenter.getInstance().getJson(scene.getConfigItem());
    }

    /**
     * Exact, case-sensitive comparison against each entry read with optString, so a non-string
     * entry is compared as its text, e.g. the number 5 matches "5". A missing key, a non-array
     * value or a null value gives false.
     */
    private static boolean isListed(JSONObject strategy, String key, String value) {
        JSONArray values = strategy.optJSONArray(key);
        if (values == null || value == null) {
            return false;
        }
        for (int i = 0; i < values.length(); i++) {
            if (value.equals(values.optString(i))) {
                return true;
            }
        }
        return false;
    }

    public static boolean isDtnSwitchOn(Scenes.Scene scene) {
        return strategy(scene).optBoolean("switch");
    }

    /**
     * The comparison is case-sensitive, unlike HostRules, so a host must be listed in the case the
     * URL gives it.
     */
    public static boolean isDtnHost(Scenes.Scene scene, String host) {
        return isListed(strategy(scene), "hosts", host);
    }

    public static boolean isInBlacklist(Scenes.Scene scene, URL url) {
        JSONArray prefixes = strategy(scene).optJSONArray("blacklist");
        if (prefixes != null) {
            for (int i = 0; i < prefixes.length(); i++) {
                // The test uses the URL's full text, so scheme and case must match the prefix as
                // written, e.g. a prefix starting with https does not match the http form of the
                // same address.
                if (url.toString().startsWith(prefixes.optString(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    public static int getShadowCount(Scenes.Scene scene) {
        // 0 when the key is absent or is not a number.
        return strategy(scene).optInt("shadowCount");
    }

    public static boolean isFailureLimitEnabled(Scenes.Scene scene) {
        return strategy(scene).optBoolean("failLimitOn");
    }

    public static int getFailureLimit(Scenes.Scene scene) {
        // 0 when absent, which leaves the limit to whatever the caller does with 0.
        return strategy(scene).optInt("failLimit");
    }

    public static boolean isFailureRecordEnabled(Scenes.Scene scene) {
        return strategy(scene).optBoolean("failRecordOn");
    }

    public static boolean matchesBizCode(Scenes.Scene scene, String host, String bizCode) {
        JSONObject strategy = strategy(scene);
        // Both lists must hold their value; a null bizCode fails even for a listed host.
        return isListed(strategy, "hosts", host) && isListed(strategy, "bizCodes", bizCode);
    }

    public static boolean matchesCacheRequest(Scenes.Scene scene, URL url, String bizId) {
        JSONObject strategy = strategy(scene);
        // The host comes from the URL itself, so a URL whose host is cased differently from the
        // list fails.
        return isListed(strategy, "hosts", url.getHost()) && isListed(strategy, "cacheBizIds", bizId);
    }

    public static boolean matchesSpecialRequest(Scenes.Scene scene, URL url, String bizId) {
        JSONObject strategy = strategy(scene);
        return isListed(strategy, "hosts", url.getHost()) && isListed(strategy, "specialBizIds", bizId);
    }

    public static boolean matchesAppId(Scenes.Scene scene, String appId) {
        return isListed(strategy(scene), "appIds", appId);
    }

    public static boolean matchesThirdParty(Scenes.Scene scene, String bizScope, String host, String subScope,
                                            RuleSource.Rule rule) {
        // Short-circuits, so with thirdParty off or no rule given, rule.matches is never called.
        return strategy(scene).optBoolean("thirdParty") && rule != null && rule.matches(bizScope, host, subScope);
    }

    /**
     * host|bizScope|subScope for a DTN host of the scene, a null part written as empty; null for
     * any other host.
     */
    public static String getDtnKey(Scenes.Scene scene, String bizScope, String host, String subScope) {
        // Example: for a listed host "h" with bizScope null and subScope "v", the key is "h||v".
        if (!isDtnHost(scene, host)) {
            return null;
        }
        return host + "|" + (bizScope == null ? "" : bizScope) + "|" + (subScope == null ? "" : subScope);
    }
}
