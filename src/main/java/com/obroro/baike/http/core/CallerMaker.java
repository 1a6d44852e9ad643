/*
 * Builds okhttp Call objects, either a POST with a JSON body or a GET, and lets a process-wide
 * registry of IMaker handlers take over creating the call for chosen urls. The static make and
 * makeGet read the registry held by the singleton from getInstance. putMaker and removeMaker
 * change that same map through the instance. When no handler is registered for the url, the call
 * goes straight to the client, which builds a plain request with only the url and, for POST, the
 * body.
 */
package com.obroro.baike.http.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class CallerMaker {

    final static boolean showLog = false;

    /**
     * Handler registered for one url key; it gets the same arguments as the static methods and
     * must return a ready Call.
     */
    public interface IMaker {
        Call make(OkHttpClient client, MediaType JSON, String url, String jsonString);
        Call makeGet(OkHttpClient client, String url);
    }

    /**
     * Stays null until the first putMaker. Keys are matched against the whole url string, so "a/b"
     * and "a/b/" are different entries.
     */
    private HashMap<String, IMaker> makerHashMap;

    private static CallerMaker callerMaker;

    // 按url查找已注册的IMaker创建请求，没有则直接用okhttp创建POST请求
    public static Call make(OkHttpClient client, MediaType JSON, String url, String jsonString) {

        HashMap<String, IMaker> makerHashMap = getInstance().makerHashMap;

        // The null and empty checks only guard the lookup; containsKey decides whether a handler
        // is used.
        if (makerHashMap != null && !makerHashMap.isEmpty() && makerHashMap.containsKey(url)) {
            return makerHashMap.get(url).make(client, JSON, url, jsonString);
        }
        return client.newCall(new Request.Builder().url(url).post(RequestBody.create(JSON, jsonString)).build());
    }

    public static Call makeGet(OkHttpClient client, String url){

        HashMap<String, IMaker> makerHashMap = getInstance().makerHashMap;
        if (makerHashMap != null && !makerHashMap.isEmpty() && makerHashMap.containsKey(url)) {
            return makerHashMap.get(url).makeGet(client, url);
        }

        return client.newCall(new Request.Builder()
                .url(url).get().build());
    }

    // 取单例
    public static CallerMaker getInstance() {
        if( callerMaker == null ){
            callerMaker = new CallerMaker();
        }
        return callerMaker;
    }


    /**
     * Adds or replaces the handler for k, creating the map on first use. The return is true
     * whenever put succeeds, since the key is then present.
     */
    public boolean putMaker(String k, IMaker v) {
        if (makerHashMap == null) {
            makerHashMap = new HashMap<>();
        }
        makerHashMap.put(k, v);
        return makerHashMap.containsKey(k);
    }

    /**
     * Returns true only if k was registered before the call.
     */
    public boolean removeMaker(String k) {
        if (makerHashMap == null) {
            return false;
        } else {
            if (makerHashMap.containsKey(k)) {
                makerHashMap.remove(k);
                return true;
            }
        }
        return false;
    }

    /**
     * Removes every key whose handler equals maker, so one handler registered under several urls
     * leaves all of them. Keys are collected first because removing while iterating entrySet would
     * throw ConcurrentModificationException.
     */
    public boolean removeMaker(IMaker maker) {

        if (makerHashMap == null) {
            return false;
        } else {
            if (makerHashMap.containsValue(maker)) {
                List<String> list = new ArrayList<>();
                for (Map.Entry entry : makerHashMap.entrySet()) {
                    if (entry.getValue().equals(maker)) {
                        list.add((String) entry.getKey());
                    }
                }
                for (String key : list) {
                    makerHashMap.remove(key);
                }
                return true;
            }
        }
        return false;
    }

}
