/*
 * Tests ResourceConfigUtil's DTN, shadow, high-availability, network cache and failure-limit
 * decisions under Robolectric, driving them through the shared config center and Android shadows.
 * Each test starts from unset config and reset static fields, because the config store and those
 * fields are process-wide and would carry over between tests. restartProcess clears only the
 * failure counters' in-memory fields, letting tests check that failure state survives what a new
 * process would lose. Time-based checks move the Robolectric clock with ShadowSystemClock instead
 * of waiting.
 */
package com.alipay.mobile.common.transport.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.text.format.DateUtils;

import com.alipay.mobile.common.transport.config.TransportConfigureItem;
import com.alipay.mobile.common.transport.http.TransportHttpRequest;
import com.alipay.mobile.common.transport.http.TransportRequest;

import java.time.Duration;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class ResourceConfigUtilTest {
    private static final String URL = "https://img.example.com/a.png";
    private final Scenes.Scene primary = Scenes.PrimaryScene.get();
    private final Scenes.Scene secondary = Scenes.SecondaryScene.get();
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        AppContexts.setContext(context);
        // setString with null removes the item, so every config key reads as unset.
        for (TransportConfigureItem item : TransportConfigureItem.values()) {
            set(item, null);
        }
        // No cache service until a test registers one, so useNwCache starts false.
        NwCacheConfig.Gray.setService(null);
        // Zeroed so no test inherits a recent high-availability failure or a partly spent shadow
        // quota.
        ResourceConfigUtil.highAvailFailedTimestamp.set(0L);
        ResourceConfigUtil.shadowCount = 0;
        ResourceConfigUtil.lastShadowQueryTime = 0L;
        // Also clears the failure counters, so each test starts like a fresh process.
        restartProcess();
    }

    /** Clears the failure counters' in-memory state, as a new process starts with. */
    private static void restartProcess() {
        // The dtn fields follow the DTN_CONFIG strategy and the newVersion fields follow
        // DTN_NEW_CONFIG, judging by the two failure tests below.
        ResourceConfigUtil.dtnFailedLimit = 0;
        ResourceConfigUtil.dtnFailedCount = 0;
        ResourceConfigUtil.lastDtnFailedTime = 0L;
        // With the loaded flags false the tests still expect earlier failures to count, so that
        // state must come back from somewhere other than these fields.
        ResourceConfigUtil.failedStateLoaded = false;
        ResourceConfigUtil.dtnFailedMarked = false;
        ResourceConfigUtil.newVersionFailedLimit = 0;
        ResourceConfigUtil.newVersionFailedCount = 0;
        ResourceConfigUtil.lastNewVersionFailedTime = 0L;
        ResourceConfigUtil.newVersionStateLoaded = false;
        ResourceConfigUtil.newVersionFailedMarked = false;
    }

    private static void set(TransportConfigureItem item, String value) {
        Scenes.ConfigCenter.getInstance().setString(item, value);
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * A request known by bizId "ccdn" and its AppId header, which the tests expect to be checked
     * against the strategy's appIds list.
     */
    private static TransportHttpRequest ccdnRequest(String url) {
        TransportHttpRequest request = new TransportHttpRequest(url);
        request.putParam("bizId", "ccdn");
        request.addHeader("AppId", "app1");
        return request;
    }

    @Test
    public void dtnDecisionFollowsSwitchRulesAndOverrides() {
        // No switch key, so optBoolean gives false and the request is denied although host and app
        // are listed.
        String rules = "\"hosts\":[\"img.example.com\"],\"appIds\":[\"app1\"]";
        set(TransportConfigureItem.DTN_CONFIG, "{" + rules + "}");
        assertFalse(ResourceConfigUtil.isDtnAllowed(secondary, ccdnRequest(URL), null));
        set(TransportConfigureItem.DTN_CONFIG, "{\"switch\":true," + rules + "}");
        assertTrue(ResourceConfigUtil.isDtnAllowed(secondary, ccdnRequest(URL), null));
        // The http form of the same address is expected to be denied, with host and app still
        // listed.
        assertFalse(ResourceConfigUtil.isDtnAllowed(secondary, ccdnRequest("http://img.example.com/a.png"), null));

        TransportRequest origin = ccdnRequest(URL);
        origin.putParam("CLONE_TYPE", "ORIGIN");
        // A request marked as the origin of a clone is expected to be denied.
        assertFalse(ResourceConfigUtil.isDtnAllowed(secondary, origin, null));
        TransportRequest clone = new TransportRequest(URL);
        clone.putParam("CLONE_TYPE", "CLONE");
        // A plain request marked CLONE is expected to pass with no bizId or AppId at all.
        assertTrue(ResourceConfigUtil.isDtnAllowed(secondary, clone, null));

        // Any non-empty proxy host makes ProxyDetector.hasProxy true; the finally block clears it
        // so later tests run without a proxy.
        System.setProperty("http.proxyHost", "10.0.0.1");
        try {
            assertFalse(ResourceConfigUtil.isDtnAllowed(secondary, ccdnRequest(URL), null));
        } finally {
            System.clearProperty("http.proxyHost");
        }
        // Data Saver enabled makes BlockChecker.isAppBlocked true, which is expected to deny DTN.
        shadowOf(connectivity()).setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
        assertFalse(ResourceConfigUtil.isDtnAllowed(secondary, ccdnRequest(URL), null));
    }

    @Test
    public void primarySceneShortcutSkipsBlacklistThatStopsOtherRequests() {
        // The blacklist prefix covers the test URL, so a normal request is stopped.
        String strategy = "{\"switch\":true,\"hosts\":[\"img.example.com\"],\"appIds\":[\"app1\"],"
                + "\"blacklist\":[\"https://img.example.com/a\"]}";
        set(TransportConfigureItem.DTN_NEW_CONFIG, strategy);
        assertFalse(ResourceConfigUtil.isDtnAllowed(primary, ccdnRequest(URL), null));
        TransportHttpRequest prefetched = ccdnRequest(URL);
        prefetched.setPrefetched(true);
        // A prefetched request is expected to pass despite the blacklist.
        assertTrue(ResourceConfigUtil.isDtnAllowed(primary, prefetched, null));
        set(TransportConfigureItem.DTN_HOST_RULES, "example.com");
        // Once the host rules list the domain, the primary scene lets the blacklisted URL through
        // as well.
        assertTrue(ResourceConfigUtil.isDtnAllowed(primary, ccdnRequest(URL), null));
    }

    @Test
    public void dtnRuleMatchingTakesEachRequestKindsBranch() {
        set(TransportConfigureItem.DTN_CONFIG, "{\"hosts\":[\"img.example.com\"],\"bizCodes\":[\"code1\"],"
                + "\"cacheBizIds\":[\"cache1\"],\"specialBizIds\":[\"special1\"],\"appIds\":[\"app1\"]}");
        RequestTypes.BizCodeRequest bizCode = new RequestTypes.BizCodeRequest(URL);
        // A BizCodeRequest is matched by its bizCode header against bizCodes together with the
        // host list.
        bizCode.addHeader("bizCode", "code1");
        assertTrue(ResourceConfigUtil.isDtnRuleMatched(secondary, bizCode));
        RequestTypes.BizCodeRequest ccdnBizCode = new RequestTypes.BizCodeRequest(URL);
        ccdnBizCode.putParam("bizId", "ccdn");
        ccdnBizCode.addHeader("AppId", "app1");
        // The ccdn bizId and AppId do not help a BizCodeRequest, which is judged by its bizCode
        // header alone.
        assertFalse(ResourceConfigUtil.isDtnRuleMatched(secondary, ccdnBizCode));

        TransportHttpRequest cacheable = new TransportHttpRequest(URL);
        cacheable.putParam("bizId", "cache1");
        // A TransportHttpRequest's bizId is checked against cacheBizIds.
        assertTrue(ResourceConfigUtil.isDtnRuleMatched(secondary, cacheable));
        SpecialRequests.Special special = new SpecialRequests.Special(URL);
        special.putParam("bizId", "special1");
        assertTrue(ResourceConfigUtil.isDtnRuleMatched(secondary, special));
        TransportRequest plain = new TransportRequest(URL);
        plain.putParam("bizId", "special1");
        // A plain TransportRequest does not match even with a bizId listed for special requests,
        // so the request's class decides which list applies.
        assertFalse(ResourceConfigUtil.isDtnRuleMatched(secondary, plain));
        // Expected to return false instead of throwing, though getUrl throws
        // IllegalArgumentException for this string.
        assertFalse(ResourceConfigUtil.isDtnRuleMatched(secondary, new TransportRequest("not a url")));
    }

    @Test
    public void thirdPartyDtnTakesScopeFromHeaderAndMarksRequest() {
        // The host differs only in case, which Rule.matches ignores; an empty sub scope accepts
        // any trigger.
        RuleSource.Rule rule = new RuleSource.Rule("tapp", "IMG.example.com", "");
        TransportRequest request = new TransportRequest(URL);
        // The biz scope for the third-party check comes from this header.
        request.addHeader("x-mass-tappid", "tapp");
        set(TransportConfigureItem.DTN_NEW_CONFIG, "{\"switch\":true}");
        // Without thirdParty in the strategy the rule is not consulted and the request is denied.
        assertFalse(ResourceConfigUtil.isDtnAllowed(primary, request, rule));
        set(TransportConfigureItem.DTN_NEW_CONFIG, "{\"switch\":true,\"thirdParty\":true}");
        assertTrue(ResourceConfigUtil.isDtnAllowed(primary, request, rule));
        assertEquals("tapp", request.getParam("APP_ID"));
        // On success the request is expected to carry APP_ID and DTN_THIRD params.
        assertEquals("true", request.getParam("DTN_THIRD"));

        // No header and no APP_ID param gives no scope, so the rule cannot match.
        assertFalse(ResourceConfigUtil.checkDtnThirdParty(primary, new TransportRequest(URL), rule));
        TransportRequest otherTrigger = new TransportRequest(URL);
        otherTrigger.putParam("APP_ID", "tapp");
        otherTrigger.putParam("APP_VIEW_TRIGGER", "other");
        // The rule wants trigger view1 but the request names another, so it fails and no DTN_THIRD
        // param is set.
        assertFalse(ResourceConfigUtil.checkDtnThirdParty(primary, otherTrigger,
                new RuleSource.Rule("tapp", "img.example.com", "view1")));
        assertNull(otherTrigger.getParam("DTN_THIRD"));
    }

    @Test
    public void dtnKeyJoinsRewrittenHostScopeAndTrigger() {
        set(TransportConfigureItem.DTN_NEW_CONFIG, "{\"hosts\":[\"cdn.example.com\"]}");
        TransportRequest request = new TransportRequest("https://origin.example.com/a.png");
        request.setRewrittenUrl("https://cdn.example.com/a.png");
        // Expected null while no x-mass-tappid header gives a scope, even though the rewritten
        // host is listed.
        assertNull(ResourceConfigUtil.getDtnKey(primary, request));
        request.addHeader("x-mass-tappid", "tapp");
        request.putParam("APP_VIEW_TRIGGER", "view1");
        // The key joins the rewritten URL's host, the header's scope and the APP_VIEW_TRIGGER
        // param.
        assertEquals("cdn.example.com|tapp|view1", ResourceConfigUtil.getDtnKey(primary, request));
        // Without a rewritten URL, and with the original host not listed, the key is null.
        assertNull(ResourceConfigUtil.getDtnKey(primary, new TransportRequest("https://origin.example.com/a.png")));
    }

    @Test
    public void shadowQuotaIsSpentThenRefetchedAfterAnHour() {
        // Wi-Fi is not metered, so ProxyDetector.isShadowAllowed passes.
        shadowOf(connectivity()).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        set(TransportConfigureItem.DTN_NEW_CONFIG, "{\"hosts\":[\"img.example.com\"],\"shadowCount\":2}");
        TransportRequest post = new TransportRequest(URL);
        post.setMethod("POST");
        // A POST is expected never to get a shadow copy, and it must not spend the quota.
        assertFalse(ResourceConfigUtil.isShadowEnabled(post));
        assertTrue(ResourceConfigUtil.isShadowEnabled(new TransportRequest(URL)));
        assertTrue(ResourceConfigUtil.isShadowEnabled(new TransportRequest(URL)));
        // The quota of 2 is used by the two GETs before, so the third is refused.
        assertFalse(ResourceConfigUtil.isShadowEnabled(new TransportRequest(URL)));
        ShadowSystemClock.advanceBy(Duration.ofMinutes(61));
        // After 61 minutes the quota is read from the strategy again and shadowing resumes.
        assertTrue(ResourceConfigUtil.isShadowEnabled(new TransportRequest(URL)));

        ResourceConfigUtil.shadowCount = 5;
        shadowOf(connectivity()).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // Even with quota left, a metered mobile network refuses the shadow copy.
        assertFalse(ResourceConfigUtil.isShadowEnabled(new TransportRequest(URL)));
    }

    @Test
    public void highAvailNeedsGrayScopesAndAnHourAfterAFailure() {
        set(TransportConfigureItem.DTN_HOST_RULES, "example.com");
        set(TransportConfigureItem.HIGH_AVAIL_GRAY_SWITCH, "100");
        set(TransportConfigureItem.HIGH_AVAIL_CONFIG, "{\"biz1\":[\"https://img.example.com/\"]}");
        TransportRequest request = new TransportRequest(URL);
        request.addHeader("X-Biz-Scope", "biz1");
        // The scope header and prefix alone are not enough; the safeguard header is also expected.
        assertFalse(ResourceConfigUtil.isHighAvailEnabled(request));
        request.addHeader("X-CDN-Safeguard", "on");
        assertTrue(ResourceConfigUtil.isHighAvailEnabled(request));

        ResourceConfigUtil.highAvailFailedTimestamp.set(SystemClock.elapsedRealtime());
        // A failure stamped now blocks high availability.
        assertFalse(ResourceConfigUtil.isHighAvailEnabled(request));
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        // Exactly one hour after the failure it is allowed again, so a gap equal to an hour counts
        // as elapsed.
        assertTrue(ResourceConfigUtil.isHighAvailEnabled(request));
        set(TransportConfigureItem.HIGH_AVAIL_CONFIG, "{\"biz1\":[\"https://cdn.example.com/\"]}");
        // The prefix now names another host, so the URL no longer matches.
        assertFalse(ResourceConfigUtil.isHighAvailEnabled(request));
    }

    @Test
    public void nwCacheNeedsSwitchGrayServiceAndAnUnconditionalGet() {
        set(TransportConfigureItem.NWCACHE_SWITCH, "T");
        set(TransportConfigureItem.NWCACHE_GRAY, "100");
        TransportHttpRequest request = new TransportHttpRequest(URL);
        request.setCacheAllowed(true);
        // Switch and gray are on, but with no cache service registered the answer is false.
        assertFalse(ResourceConfigUtil.useNwCache(request));
        NwCacheConfig.Gray.setService(new NwCacheConfig.NwCacheService() { });
        assertTrue(ResourceConfigUtil.useNwCache(request));
        // A positive answer also sets the request's nwCache flag.
        assertTrue(request.isNwCache());

        request.addHeader("if-none-match", "\"v1\"");
        // A conditional header such as if-none-match turns the cache off.
        assertFalse(ResourceConfigUtil.useNwCache(request));
        request.putParam("ccdnForceQuery", "true");
        // The ccdnForceQuery param brings it back despite the conditional header.
        assertTrue(ResourceConfigUtil.useNwCache(request));
        request.setMethod("POST");
        // Only GET is served from the cache.
        assertFalse(ResourceConfigUtil.useNwCache(request));

        TransportHttpRequest byParam = new TransportHttpRequest(URL);
        byParam.putParam("use-cache", "TRUE");
        // The use-cache param in upper case enables the cache without setCacheAllowed.
        assertTrue(ResourceConfigUtil.useNwCache(byParam));
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo();
        background.pid = android.os.Process.myPid();
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(background));
        // A cached, that is background, process is refused.
        assertFalse(ResourceConfigUtil.useNwCache(byParam));
        set(TransportConfigureItem.DTN_HOST_RULES, "example.com");
        // Once the host rules list the domain, the background request is allowed.
        assertTrue(ResourceConfigUtil.useNwCache(byParam));
    }

    @Test
    public void dtnFailuresOutliveRestartAndResetAfterThreeHours() {
        set(TransportConfigureItem.DTN_CONFIG, "{\"failLimitOn\":true,\"failLimit\":2,\"failRecordOn\":true}");
        assertFalse(ResourceConfigUtil.isDtnFailureExceeded());
        // The first argument chooses the counter: false for DTN, true for the new-version one, as
        // the next test shows.
        ResourceConfigUtil.recordDtnOutcome(false, false);
        ResourceConfigUtil.recordDtnOutcome(false, true);
        assertFalse(ResourceConfigUtil.isDtnFailureExceeded());
        ResourceConfigUtil.recordDtnOutcome(false, false);
        // With a limit of 2, the check flips to exceeded only after the third recorded outcome.
        assertTrue(ResourceConfigUtil.isDtnFailureExceeded());

        restartProcess();
        // The exceeded state outlives the cleared in-memory fields.
        assertTrue(ResourceConfigUtil.isDtnFailureExceeded());
        ResourceConfigUtil.lastDtnFailedTime -= 3 * DateUtils.HOUR_IN_MILLIS;
        // Moving the last failure three hours back ends the exceeded state.
        assertFalse(ResourceConfigUtil.isDtnFailureExceeded());
        restartProcess();
        // Still clear after another restart, so the reset itself is kept.
        assertFalse(ResourceConfigUtil.isDtnFailureExceeded());
    }

    @Test
    public void newVersionFailuresOutliveRestartAndResetAfterThreeHours() {
        set(TransportConfigureItem.DTN_NEW_CONFIG, "{\"failLimitOn\":true,\"failLimit\":1,\"failRecordOn\":true}");
        ResourceConfigUtil.recordDtnOutcome(true, false);
        // With a limit of 1 a single new-version failure is enough.
        assertTrue(ResourceConfigUtil.isNewVersionFailureExceeded());
        restartProcess();
        assertTrue(ResourceConfigUtil.isNewVersionFailureExceeded());
        ResourceConfigUtil.lastNewVersionFailedTime -= 3 * DateUtils.HOUR_IN_MILLIS;
        // The same three-hour reset applies to the new-version counter.
        assertFalse(ResourceConfigUtil.isNewVersionFailureExceeded());
        restartProcess();
        assertFalse(ResourceConfigUtil.isNewVersionFailureExceeded());
    }
}
