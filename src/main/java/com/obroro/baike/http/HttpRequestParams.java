/*
 * Request parameters as a TreeMap, so keys iterate in sorted order, which fixes the order of both
 * the query string and the signed string in Http.
 */
package com.obroro.baike.http;

import java.util.Map;
import java.util.TreeMap;

public final class HttpRequestParams extends TreeMap<String, Object>
        implements Map<String, Object> {

    private static final long serialVersionUID = -4044035001627388074L;

    public HttpRequestParams() {
        super();
    }

}
