/*
 * Holds one request's data: the original URL text, an optional rewritten URL, the method (GET
 * unless set), headers in the order added and a string param map. URL text is stored unparsed and
 * turned into a java.net.URL only on demand, a malformed string surfacing as
 * IllegalArgumentException instead of a checked exception. Header lookups ignore case and return
 * the first match, so adding a name twice keeps both entries but reads give the earlier one.
 */
package com.alipay.mobile.common.transport.http;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

/**
 * A request for one URL, with its method, headers, params and the URL the caller rewrote it to.
 */
public class TransportRequest {
    private final String urlString;
    /**
     * Null until setRewrittenUrl is called.
     */
    private String rewrittenUrlString;
    private String method = "GET";
    /**
     * Null while the request has no header.
     */
    private ArrayList<Header> headers;
    /**
     * Keys are unique, so putParam with an existing key replaces the earlier value.
     */
    private final Map<String, String> params = new HashMap<String, String>();
    private boolean cacheHit;

    public TransportRequest(String urlString) {
        this.urlString = urlString;
    }

    public String getUrlString() {
        return urlString;
    }

    /**
     * @throws IllegalArgumentException when the URL doesn't parse
     */
    public URL getUrl() {
        return toUrl(urlString);
    }

    public void setRewrittenUrl(String rewrittenUrlString) {
        this.rewrittenUrlString = rewrittenUrlString;
    }

    public String getRewrittenUrlString() {
        return rewrittenUrlString;
    }

    public URL getRewrittenUrl() {
        return toUrl(rewrittenUrlString);
    }

    /**
     * Keeps the MalformedURLException as the cause so callers can see why parsing failed.
     */
    private static URL toUrl(String spec) {
        try {
            return new URL(spec);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("bad url: " + spec, e);
        }
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getMethod() {
        return method;
    }

    public void addHeader(String name, String value) {
        // The list is created on the first addHeader, which is why headers stays null for a
        // request with none.
        if (headers == null) {
            headers = new ArrayList<Header>();
        }
        headers.add(new BasicHeader(name, value));
    }

    /**
     * The first value of the named header, the name compared ignoring case; null when absent.
     */
    public String getHeader(String name) {
        Header header = findHeader(name);
        return header == null ? null : header.getValue();
    }

    public boolean hasHeader(String name) {
        return findHeader(name) != null;
    }

    /**
     * Linear scan in insertion order; the first name that matches ignoring case wins.
     */
    private Header findHeader(String name) {
        if (headers != null) {
            for (Header header : headers) {
                if (header.getName().equalsIgnoreCase(name)) {
                    return header;
                }
            }
        }
        return null;
    }

    public ArrayList<Header> getHeaders() {
        // Returns the field itself, so callers get null before any header is added and see later
        // additions.
        return headers;
    }

    public void putParam(String key, String value) {
        params.put(key, value);
    }

    public String getParam(String key) {
        return params.get(key);
    }

    public void setCacheHit(boolean cacheHit) {
        this.cacheHit = cacheHit;
    }
}
