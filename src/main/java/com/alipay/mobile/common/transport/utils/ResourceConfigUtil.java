/*
 * Decides, for each resource request, whether it goes through DTN, gets a shadow copy, uses
 * HighAvail or uses the built-in network cache. isDtnAllowed checks the scene's master switch and
 * then calls isDtnEnabled, which runs a fixed chain: block and proxy checks, the primary-scene
 * host rule, prefetch, blacklist, CLONE_TYPE override, failure limits, host/bizCode/bizId rules,
 * and last the third-party rule. Two failure counters, one for the secondary scene and one for the
 * primary ("new version") scene, live in static fields guarded by the class lock. recordDtnOutcome
 * increments them, and the exceeded checks load persisted values once, fetch a limit and clear
 * everything three hours after the last failure.
 */
package com.alipay.mobile.common.transport.utils;

import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.alipay.mobile.common.transport.config.DtnStrategy;
import com.alipay.mobile.common.transport.config.TransportConfigureItem;
import com.alipay.mobile.common.transport.http.TransportHttpRequest;
import com.alipay.mobile.common.transport.http.TransportRequest;
import com.alipay.mobile.framework.MpaasClassInfo;

import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.Header;

/**
 * 资源请求的DTN、shadow、HighAvail及内置缓存相关判断
 */
@MpaasClassInfo(BundleName="android-phone-mobilesdk-transport", ExportJarName="unknown", Level="base-component", Product=":android-phone-mobilesdk-transport")
public class ResourceConfigUtil {
    /**
     * HighAvail失败时间，一小时内不再启用HighAvail。
     */
    public static AtomicLong highAvailFailedTimestamp = new AtomicLong(0L);
    /**
     * Remaining shadow quota. Each request that gets shadow takes one from it, and once it reaches
     * zero it is refilled from the strategy at most once an hour.
     */
    public static int shadowCount = 0;
    /**
     * elapsedRealtime of the last quota refill. 0 means the quota was never queried, so the first
     * request always queries it.
     */
    public static long lastShadowQueryTime = 0L;
    /**
     * Limit for secondary-scene failures, fetched lazily in isDtnFailureExceeded. 0 means not
     * fetched yet, so it is asked for again on the next check.
     */
    public static int dtnFailedLimit = 0;
    public static int dtnFailedCount = 0;
    /**
     * Wall-clock time of the latest secondary-scene failure. 0 means no active failure window, and
     * the exceeded check then returns false.
     */
    public static long lastDtnFailedTime = 0L;
    /**
     * Makes the persisted failure state load only once while the class is loaded. It is set before
     * reading, so a read that throws is not retried.
     */
    public static boolean failedStateLoaded = false;
    /**
     * Set when the count first reaches the limit, so the timestamp and count are persisted only
     * once per failure window. resetDtnFailedState clears it.
     */
    public static boolean dtnFailedMarked = false;
    /**
     * The five fields below mirror the secondary-scene fields for the primary scene. They have
     * their own preference keys and their own cooldown handling.
     */
    public static int newVersionFailedLimit = 0;
    public static int newVersionFailedCount = 0;
    public static long lastNewVersionFailedTime = 0L;
    public static boolean newVersionStateLoaded = false;
    public static boolean newVersionFailedMarked = false;

    public static boolean isHostEligible(TransportHttpRequest request) {
        // Checks the rewritten URL when one is set and the original URL otherwise. The rest of
        // this class picks the host the same way.
        URL urlToCheck = TextUtils.isEmpty(request.getRewrittenUrlString()) ? request.getUrl() : request.getRewrittenUrl();
        return HostRules.DEFAULT.matches(urlToCheck.getHost(), 2);
    }

    /**
     * Plain http requests never match. Any other protocol goes on to the rule checks, and
     * exceptions are logged and give false.
     */
    public static boolean isDtnRuleMatched(Scenes.Scene scene, TransportRequest request) {
        try {
            URL url = request.getUrl();
            if ("http".equalsIgnoreCase(url.getProtocol())) {
                return false;
            }
            if (request instanceof RequestTypes.BizCodeRequest) {
                // A bizCode request is decided by its bizCode header alone. A mismatch returns
                // false here and does not fall through to the bizId rules.
                return DtnStrategy.matchesBizCode(scene, request.getUrl().getHost(), request.getHeader("bizCode"));
            }
            String bizId = request.getParam("bizId");
            
            if (request instanceof CacheRequests.Cacheable && DtnStrategy.matchesCacheRequest(scene, url, bizId)) {
                return true;
            }
            if ((request instanceof SpecialRequests.Special) && DtnStrategy.matchesSpecialRequest(scene, url, bizId)) {
                return true;
            }
            String appId = request.getHeader("AppId");
            // The AppId rule applies only when bizId is exactly "ccdn" and an AppId header is
            // present.
            if (TextUtils.equals("ccdn", bizId) && !TextUtils.isEmpty(appId)) {
                return DtnStrategy.matchesAppId(scene, appId);
            }
        } catch (Throwable t) {
            TransportLog.error("ResourceConfigUtil", "isDtnEnabled error", t);
        }
        return false;
    }
    
    /**
     * Called under the class lock from isDtnFailureExceeded. Only positive stored values replace
     * the in-memory time and count, so non-positive values in the store leave the current counters
     * as they are.
     */
    public static void loadDtnFailedState() {
        if (!failedStateLoaded) {
            failedStateLoaded = true;
            long storedTimestamp = PreferenceStore.getLong(AppContexts.getContext(), "last_dtn_failed_timestamp");
            if (storedTimestamp > 0) {
                lastDtnFailedTime = storedTimestamp;
            }
            int storedCount = PreferenceStore.getInt(AppContexts.getContext(), "total_dtn_failed_count");
            if (storedCount > 0) {
                dtnFailedCount = storedCount;
            }
        }
    }

    public static void recordNewVersionFailure() {
        // When the primary scene does not record failures, nothing is counted and the counters
        // stay as they are.
        if (!DtnStrategy.isFailureRecordEnabled(Scenes.PrimaryScene.get())) {
            return;
        }
        synchronized (ResourceConfigUtil.class) {
            lastNewVersionFailedTime = System.currentTimeMillis();
            newVersionFailedCount++;
            // The count keeps growing in memory, but it is persisted only on the first crossing.
            // For example, with a limit of 3 the third failure writes count 3 and the current
            // time, while the fourth and fifth update memory only.
            if (newVersionFailedCount >= newVersionFailedLimit && !newVersionFailedMarked) {
                newVersionFailedMarked = true;
                PreferenceStore.putLong(AppContexts.getContext(), "last_dtn_new_version_failed_timestamp", lastNewVersionFailedTime);
                PreferenceStore.putInt(AppContexts.getContext(), "total_dtn_new_version_failed_count", newVersionFailedCount);
            }
        }
    }

    /**
     * 判断该请求是否走DTN
     */
    public static boolean isDtnEnabled(Scenes.Scene scene, TransportRequest request, RuleSource.Rule rule) {
        // The order of checks matters. Blocked apps and proxied networks are turned down first,
        // and eligible primary-scene hosts and prefetched requests return true before the
        // blacklist and the failure limits are checked.
        try {
            if (BlockChecker.isAppBlocked(AppContexts.getContext())) {
                return false;
            }
            if (ProxyDetector.hasProxy()) {
                TransportLog.info("ResourceConfigUtil", "url:" + request.getUrlString() + ", have network proxy.");
                return false;
            }
            if ((scene instanceof Scenes.PrimaryScene) 
                    && (request instanceof TransportHttpRequest) 
                    && isHostEligible((TransportHttpRequest) request)) {
                ((TransportHttpRequest) request).setFlag(true);
                return true;
            }
            if ((request instanceof TransportHttpRequest) 
                    && ((TransportHttpRequest) request).isPrefetched()) {
                return true;
            }
            
            // DTN黑名单
            if (DtnStrategy.isInBlacklist(scene, request.getUrl())) {
                TransportLog.info("ResourceConfigUtil", "url:" + request.getUrlString() + ", in dtn blacklist");
                return false;
            }
            
            // CLONE_TYPE overrides the later rules only when the host is a DTN host for this
            // scene. ORIGIN turns DTN off, CLONE forces it on even past the failure limits, and
            // any other value falls through.
            String cloneType = request.getParam("CLONE_TYPE");
            if (!TextUtils.isEmpty(cloneType)) {
                URL urlToCheck = TextUtils.isEmpty(request.getRewrittenUrlString()) ? request.getUrl() : request.getRewrittenUrl();
                if (TextUtils.equals(cloneType, "ORIGIN")
                        && DtnStrategy.isDtnHost(scene, urlToCheck.getHost())) {
                    // 禁用dtn
                    return false;
                } else if (TextUtils.equals(cloneType, "CLONE")
                        && DtnStrategy.isDtnHost(scene, urlToCheck.getHost())) {
                    // 强制dtn
                    return true;
                }
            }
            
            // The secondary scene uses the DTN failure counters. Every other scene, the primary
            // scene included, uses the new-version counters.
            if (scene instanceof Scenes.SecondaryScene) {
                if (isDtnFailureExceeded()) {
                    return false;
                }
            } else if (isNewVersionFailureExceeded()) {
                return false;
            }
            
            // 域名规则+bizcode规则 或者 域名规则+bizId规则
            if (isDtnRuleMatched(scene, request)) {
                return true;
            }

            // Third-party matching is reached only for the primary scene, after all the earlier
            // rules have failed to match.
            if (scene instanceof Scenes.PrimaryScene) {
                // 第三方接入DTN
                return checkDtnThirdParty(scene, request, rule);
            }
            return false;
        } catch (Throwable t) {
            // Any exception in the chain turns DTN off for this request.
            TransportLog.error("ResourceConfigUtil", "isDtnEnabled error", t);
        }
        return false;
    }
    
    /**
     * The primary-scene counterpart of loadDtnFailedState. It reads the new-version keys once, and
     * only positive stored values replace the fields.
     */
    public static void loadNewVersionFailedState() {
        if (!newVersionStateLoaded) {
            newVersionStateLoaded = true;
            long storedTimestamp = PreferenceStore.getLong(AppContexts.getContext(), "last_dtn_new_version_failed_timestamp");
            if (storedTimestamp > 0) {
                lastNewVersionFailedTime = storedTimestamp;
            }
            int storedCount = PreferenceStore.getInt(AppContexts.getContext(), "total_dtn_new_version_failed_count");
            if (storedCount > 0) {
                newVersionFailedCount = storedCount;
            }
        }
    }

    /**
     * 判断该请求是否启用shadow
     */
    public static boolean isShadowEnabled(TransportRequest request) {
        try {
            // Shadow needs a host that is a DTN host in either scene, a GET method, a bizId other
            // than nebula_inapp, and approval from ProxyDetector.
            URL urlToCheck = TextUtils.isEmpty(request.getRewrittenUrlString()) ? request.getUrl() : request.getRewrittenUrl();
            if (!DtnStrategy.isDtnHost(Scenes.SecondaryScene.get(), urlToCheck.getHost()) 
                    && !DtnStrategy.isDtnHost(Scenes.PrimaryScene.get(), urlToCheck.getHost())) {
                return false;
            }
            
            if (!TextUtils.equals(request.getMethod(), "GET")) {
                return false;
            }

            if (TextUtils.equals(request.getParam("bizId"), "nebula_inapp")) {
                return false;
            }
            
            if (!ProxyDetector.isShadowAllowed(AppContexts.getContext())) {
                return false;
            }
            
            // The quota is read and decremented under the class lock, so concurrent requests never
            // take the same unit twice.
            synchronized(ResourceConfigUtil.class) {
                if (shadowCount <= 0) {
                    // 需要更新shadow灰度
                    long currentTime = SystemClock.elapsedRealtime();
                    // elapsedRealtime is monotonic, so wall-clock changes do not shift the hour. If
                    // the strategy returns 0, shadow stays off until the next hour passes.
                    if (lastShadowQueryTime == 0L || currentTime - lastShadowQueryTime > DateUtils.HOUR_IN_MILLIS) {
                        // 限制每1小时最多查询一次
                        shadowCount = DtnStrategy.getShadowCount(Scenes.PrimaryScene.get());
                        lastShadowQueryTime = currentTime;
                    }
                }
                // For example, a strategy value of 5 gives shadow to this request and the next
                // four. After that, requests get false until an hour has passed since the query
                // and a new quota is fetched.
                if (shadowCount > 0) {
                    shadowCount--;
                    TransportLog.info("ResourceConfigUtil", "shadow enabled");
                    return true;
                }
            }
            
        } catch (Throwable t) {
            TransportLog.error("ResourceConfigUtil", "isShadowEnabled error", t);
        }
        return false;
    }

    public static boolean isHighAvailCoolingDown() {
        // A timestamp of 0 means HighAvail has not failed, or its last failure has expired.
        if (highAvailFailedTimestamp.get() == 0L) {
            return false;
        }
        long currentTime = SystemClock.elapsedRealtime();
        // The timestamp is compared with elapsedRealtime, so it has to be on the same clock. Once
        // an hour has passed it is cleared, so later calls return at the first check.
        if (currentTime - highAvailFailedTimestamp.get() >= DateUtils.HOUR_IN_MILLIS) {
            highAvailFailedTimestamp.set(0L);
            return false;
        }
        return true;
    }

    public static boolean isNewVersionFailureExceeded() {
        // The switch is checked once without the lock as a fast path, and again under the lock
        // before the shared counters are touched.
        if (!DtnStrategy.isFailureLimitEnabled(Scenes.PrimaryScene.get())) {
            return false;
        }
        synchronized (ResourceConfigUtil.class) {
            if (DtnStrategy.isFailureLimitEnabled(Scenes.PrimaryScene.get())) {
                loadNewVersionFailedState();
                if (newVersionFailedLimit == 0) {
                    // If the strategy still returns 0, the limit check is skipped for this call
                    // and the limit is fetched again on the next one.
                    newVersionFailedLimit = DtnStrategy.getFailureLimit(Scenes.PrimaryScene.get());
                    if (newVersionFailedLimit == 0) {
                        return false;
                    }
                }
                if (lastNewVersionFailedTime == 0L) {
                    return false;
                }
                long coolDownInterval = 3 * DateUtils.HOUR_IN_MILLIS;
                // Uses wall-clock time, unlike the shadow and HighAvail timers, so a change to the
                // device clock can shorten or lengthen the three hours. For example, with a limit
                // of 3 and a count of 3, a failure one hour ago returns true, while one four hours
                // ago clears the counters and the persisted keys and returns false.
                if (System.currentTimeMillis() - lastNewVersionFailedTime >= coolDownInterval) {// 超过3小时则重置
                    lastNewVersionFailedTime = 0;
                    newVersionFailedCount = 0;
                    resetNewVersionFailedState();
                } else if (newVersionFailedCount >= newVersionFailedLimit) {
                    TransportLog.warn("ResourceConfigUtil", "total dtn NewVersion failed count:"
                            + newVersionFailedCount + ", exceed the limit:" + newVersionFailedLimit + " within " + coolDownInterval);
                    return true;
                }
                
                return false;
            }
        }
        return false;
    }

    /**
     * 获取该请求的dtn key
     */
    public static String getDtnKey(Scenes.Scene scene, TransportRequest request) {
        // bizScope comes from the APP_ID param, or else from the x-mass-tappid header. A value
        // found in the header is stored back as APP_ID so later lookups skip the scan.
        String bizScope = request.getParam("APP_ID");
        if (TextUtils.isEmpty(bizScope)) {
            ArrayList<Header> headers = request.getHeaders();
            if (headers == null) {
                // With no headers there is no key, and null is returned. If the headers exist but
                // none matches, the empty bizScope is still passed to the strategy.
                return null;
            }
            
            for (Header header : headers) {
                if (TextUtils.equals("x-mass-tappid", header.getName())) {
                    bizScope = header.getValue();
                    request.putParam("APP_ID", bizScope);
                    break;
                }
            }
        }
        String bizSubScope = request.getParam("APP_VIEW_TRIGGER");
        return DtnStrategy.getDtnKey(scene, bizScope, (TextUtils.isEmpty(request.getRewrittenUrlString()) ? request.getUrl() : request.getRewrittenUrl()).getHost(), bizSubScope);
    }

    public static void resetDtnFailedState() {
        // Removes only the persisted keys and the mark. isDtnFailureExceeded clears the in-memory
        // time and count itself before it calls this.
        PreferenceStore.remove(AppContexts.getContext(), "last_dtn_failed_timestamp");
        PreferenceStore.remove(AppContexts.getContext(), "total_dtn_failed_count");
        dtnFailedMarked = false;
    }

    public static boolean isHighAvailEnabled(TransportRequest request) {
        try {
            // HighAvail needs an eligible URL, the gray switch on for the current environment, no
            // failure within the last hour, and both the X-Biz-Scope and X-CDN-Safeguard headers.
            if (!HostFilter.isUrlEligible(request.getUrl())) {
                return false;
            }
            ConfigAccess.ConfigReader configCenter = Scenes.ConfigCenter.getInstance();
            String grayValue = configCenter.getString(TransportConfigureItem.HIGH_AVAIL_GRAY_SWITCH);
            if (!GrayChecker.isGray(AppEnv.Env.current(), grayValue)) {
                return false;
            }
            
            if (isHighAvailCoolingDown()) {
                // 一小时内HighAvail失败过
                TransportLog.warn("ResourceConfigUtil", "[isHighAvailEnabled] failed before, timestamp = "
                            + highAvailFailedTimestamp.get());
                return false;
            }
            
            String bizScope = request.getHeader("X-Biz-Scope");
            String subScope = request.getHeader("X-CDN-Safeguard");
            if (TextUtils.isEmpty(bizScope) || TextUtils.isEmpty(subScope)) {
                return false;
            }
            
            // HighAvail decides from bizScope together with the effective URL string, which is the
            // rewritten one when present.
            String url = TextUtils.isEmpty(request.getRewrittenUrlString()) ? request.getUrlString() : request.getRewrittenUrlString();
            if (Scenes.HighAvail.getInstance().isAllowed(bizScope, url)) {
                TransportLog.info("ResourceConfigUtil", "[isHighAvailEnabled] enabled");
                return true;
            }
        } catch (Throwable t) {
            TransportLog.exception("ResourceConfigUtil", "[isHighAvailEnabled] exception", t);
        }
        return false;
    }

    public static void recordDtnFailure() {
        // The secondary-scene counterpart of recordNewVersionFailure. It uses the same rule of
        // persisting only on the first crossing of the limit.
        if (!DtnStrategy.isFailureRecordEnabled(Scenes.SecondaryScene.get())) {
            return;
        }
        synchronized (ResourceConfigUtil.class) {
            lastDtnFailedTime = System.currentTimeMillis();
            dtnFailedCount++;
            if (dtnFailedCount >= dtnFailedLimit && !dtnFailedMarked) {
                dtnFailedMarked = true;
                PreferenceStore.putLong(AppContexts.getContext(), "last_dtn_failed_timestamp", lastDtnFailedTime);
                PreferenceStore.putInt(AppContexts.getContext(), "total_dtn_failed_count", dtnFailedCount);
            }
        }
    }
    
    public static boolean checkDtnThirdParty(Scenes.Scene scene, TransportRequest request, RuleSource.Rule rule) {
        // Finds APP_ID the same way getDtnKey does, but missing headers give false here instead of
        // null.
        String bizScope = request.getParam("APP_ID");
        if (TextUtils.isEmpty(bizScope)) {
            ArrayList<Header> headers = request.getHeaders();
            if (headers == null) {
                return false;
            }
            
            for (Header header : headers) {
                if (TextUtils.equals("x-mass-tappid", header.getName())) {
                    bizScope = header.getValue();
                    request.putParam("APP_ID", bizScope);
                    break;
                }
            }
        }
        String subScope = request.getParam("APP_VIEW_TRIGGER");
        URL urlToCheck = TextUtils.isEmpty(request.getRewrittenUrlString()) ? request.getUrl() : request.getRewrittenUrl();
        boolean match = DtnStrategy.matchesThirdParty(scene, bizScope, urlToCheck.getHost(), subScope, rule);
        if (match) {
            // Matched requests are tagged DTN_THIRD=true so later code can tell third-party DTN
            // apart from the other rules.
            request.putParam("DTN_THIRD", "true");
        }
        return match;
    }

    /**
     * DTN总开关打开且该请求满足DTN条件时返回true
     */
    public static boolean isDtnAllowed(Scenes.Scene scene, TransportRequest request, RuleSource.Rule rule) {
        // The master switch is checked first, so when it is off none of the per-request checks in
        // isDtnEnabled run.
        return DtnStrategy.isDtnSwitchOn(scene) && isDtnEnabled(scene, request, rule);
    }

    public static void resetNewVersionFailedState() {
        // Removes the persisted new-version state and clears the mark. The caller clears the
        // in-memory time and count.
        PreferenceStore.remove(AppContexts.getContext(), "last_dtn_new_version_failed_timestamp");
        PreferenceStore.remove(AppContexts.getContext(), "total_dtn_new_version_failed_count");
        newVersionFailedMarked = false;
    }

    public static void recordDtnOutcome(boolean newVersion, boolean recorded) {
        // An outcome already marked as recorded is skipped, so the same failure is not counted
        // twice. Otherwise newVersion chooses which counter grows.
        if (recorded) {
            return; 
        }
        if (newVersion) {
            recordNewVersionFailure();
        } else {
            recordDtnFailure();
        }
    }

    public static boolean useNwCache(CacheRequests.Cacheable request) {
        try {
            // This check applies only in the background: there the URL must pass HostFilter, while
            // in the foreground any URL gets past it.
            if (!ProcessState.INSTANCE.isForeground() && !HostFilter.isUrlEligible(((TransportRequest) request).getUrl())) {
                return false;
            }
            ConfigAccess.ConfigReader configReader = Scenes.ConfigCenter.getInstance();
            String status = configReader.getString(TransportConfigureItem.NWCACHE_SWITCH);
            if (!TextUtils.equals("T", status)) {
                TransportLog.debug("ResourceConfigUtil", "[useNwCache] switch is off");
                return false;
            }
            String ccdnForceQuery = ((TransportRequest) request).getParam("ccdnForceQuery");
            // ccdnForceQuery=true skips both the conditional-header check and the cache-permission
            // check, so the request can still use the cache.
            if (!TextUtils.equals("true", ccdnForceQuery)) {
                if (((TransportRequest) request).hasHeader("If-None-Match") || ((TransportRequest) request).hasHeader("If-Modified-Since")) {
                    // 源请求已带If-None-Match／If-Modified-Since时不使用内置缓存
                    TransportLog.debug("ResourceConfigUtil", "[useNwCache] origin request has If-None-Match or If-Modified-Since header.");
                    return false;
                }
                // Without cache permission, a use-cache param that parses as true still lets the
                // request through.
                if (!request.isCacheAllowed() && !Boolean.parseBoolean(((TransportRequest) request).getParam("use-cache"))) {
                    TransportLog.debug("ResourceConfigUtil", "[useNwCache] no need to use cache");
                    return false;
                } 
            }
            
            String method = ((TransportRequest) request).getMethod();
            if (!TextUtils.equals("GET", method)) {
                TransportLog.debug("ResourceConfigUtil", "[useNwCache] not GET method");
                return false;
            }
            
            if (!NwCacheConfig.Gray.isEnabled(request)) {
                TransportLog.debug("ResourceConfigUtil", "[useNwCache] gray switch is off");
                return false;
            }
            
            if (NwCacheConfig.Gray.getService() == null) {
                TransportLog.warn("ResourceConfigUtil", "[useNwCache] no NwCacheService instance");
                return false;
            }
            
            // Marks the request for the built-in cache and clears any earlier cache-hit flag, so
            // the hit state starts false for this attempt.
            request.setNwCache(true);
            ((TransportRequest) request).setCacheHit(false);
            TransportLog.info("ResourceConfigUtil", "[useNwCache] OK");
            return true;
        } catch (Throwable t) {
            TransportLog.exception("ResourceConfigUtil", "[useNwCache] exception", t);
        }
        return false;
    }
    
    public static boolean isDtnFailureExceeded() {
        // The secondary-scene counterpart of isNewVersionFailureExceeded. It checks the switch
        // twice, fetches the limit lazily, and resets after three hours of wall-clock time.
        if (!DtnStrategy.isFailureLimitEnabled(Scenes.SecondaryScene.get())) {
            return false;
        }
        synchronized (ResourceConfigUtil.class) {
            if (DtnStrategy.isFailureLimitEnabled(Scenes.SecondaryScene.get())) {
                loadDtnFailedState();
                if (dtnFailedLimit == 0) {
                    dtnFailedLimit = DtnStrategy.getFailureLimit(Scenes.SecondaryScene.get());
                    if (dtnFailedLimit == 0) {
                        return false;
                    }
                }
                if (lastDtnFailedTime == 0L) {
                    return false;
                }
                long coolDownInterval = 3 * DateUtils.HOUR_IN_MILLIS;
                // For example, with a limit of 5, six failures within the last hour make DTN off
                // for this scene. Once three hours have passed since the latest failure, the
                // counters and persisted keys are cleared.
                if (System.currentTimeMillis() - lastDtnFailedTime >= coolDownInterval) {// 超过3小时则重置
                    lastDtnFailedTime = 0;
                    dtnFailedCount = 0;
                    resetDtnFailedState();
                } else if (dtnFailedCount >= dtnFailedLimit) {
                    TransportLog.warn("ResourceConfigUtil", "total dtn failed count:"
                            + dtnFailedCount + ", exceed the limit:" + dtnFailedLimit + " within " + coolDownInterval);
                    return true;
                }
                return false;
            }
        }
        return false;
    }
}
