/*
 * Sets up the app context, config center and cache service the way the app would, then prints
 * ResourceConfigUtil's decisions for two requests: an image GET carrying app, scope and safeguard
 * headers, and a POST to a host outside the host rules. It asserts nothing and only shows the
 * answers for the primary scene.
 */
package com.alipay.mobile.common.transport.utils;

import com.alipay.mobile.common.transport.config.TransportConfigureItem;
import com.alipay.mobile.common.transport.http.TransportHttpRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the app's part under Robolectric and prints what ResourceConfigUtil answers for a few
 * requests. Run it with: mvn -B -q test -Dtest=ResourceConfigExample
 */
@RunWith(RobolectricTestRunner.class)
public class ResourceConfigExample {
    @Test
    public void printDecisions() {
        // Runs first because device checks reach the context through AppContexts.
        AppContexts.setContext(RuntimeEnvironment.getApplication());
        Scenes.ConfigCenter config = Scenes.ConfigCenter.getInstance();
        // Only this domain is listed, so the image host qualifies by its last two labels and the
        // upload host does not.
        config.setString(TransportConfigureItem.DTN_HOST_RULES, "example.com");
        config.setString(TransportConfigureItem.DTN_NEW_CONFIG,
                "{\"switch\":true,\"hosts\":[\"img.example.com\"],\"shadowCount\":1}");
        // A gray of 100 includes every bucket 0-99, so the rollout covers this device whatever its
        // ANDROID_ID.
        config.setString(TransportConfigureItem.HIGH_AVAIL_GRAY_SWITCH, "100");
        config.setString(TransportConfigureItem.HIGH_AVAIL_CONFIG, "{\"biz1\":[\"https://img.example.com/\"]}");
        config.setString(TransportConfigureItem.NWCACHE_SWITCH, "T");
        config.setString(TransportConfigureItem.NWCACHE_GRAY, "100");
        // An empty service is enough; the tests expect useNwCache to stay false until one is
        // registered.
        NwCacheConfig.Gray.setService(new NwCacheConfig.NwCacheService() { });

        TransportHttpRequest image = new TransportHttpRequest("https://img.example.com/logo.png");
        image.addHeader("x-mass-tappid", "app1");
        image.addHeader("X-Biz-Scope", "biz1");
        image.addHeader("X-CDN-Safeguard", "on");
        // Allows the image request to be considered for the network cache; the upload never sets
        // it.
        image.setCacheAllowed(true);
        TransportHttpRequest upload = new TransportHttpRequest("https://api.other.org/upload");
        upload.setMethod("POST");
        // Robolectric's active network is metered mobile data, so no shadow copy is sent.
        print("image", image);
        print("upload", upload);
    }

    private static void print(String name, TransportHttpRequest request) {
        // Every decision uses the primary scene, whose strategy is the DTN_NEW_CONFIG string set
        // above.
        Scenes.Scene scene = Scenes.PrimaryScene.get();
        // The calls run in this order, and the tests show some of them changing state, such as
        // isShadowEnabled spending a quota or useNwCache setting the request's nwCache flag, so a
        // second print of the same request can differ.
        System.out.println(name + " " + request.getUrlString()
                + "\n  isDtnAllowed=" + ResourceConfigUtil.isDtnAllowed(scene, request, null)
                + "\n  getDtnKey=" + ResourceConfigUtil.getDtnKey(scene, request)
                + "\n  isShadowEnabled=" + ResourceConfigUtil.isShadowEnabled(request)
                + "\n  isHighAvailEnabled=" + ResourceConfigUtil.isHighAvailEnabled(request)
                + "\n  useNwCache=" + ResourceConfigUtil.useNwCache(request));
    }
}
