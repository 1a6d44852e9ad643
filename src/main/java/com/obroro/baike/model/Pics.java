/*
 * Wraps a single url string, null until set; nothing here checks its form.
 */
package com.obroro.baike.model;

/**
 * One launch advert image.
 */
public class Pics {
    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
