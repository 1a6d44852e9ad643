/*
 * Pairs the r1_Level string with the r3_Etime expiry in a plain bean.
 */
package com.obroro.baike.model;

import java.io.Serializable;

/**
 * Member level reply payload. Serializable because it is cached in ACache and passed in
 * Intent extras. r3_Etime is the expiry in epoch seconds.
 */
public class MemberLevel implements Serializable {
    private String r1_Level;
    /**
     * Compare with System.currentTimeMillis() / 1000; if that is larger, the level has expired.
     */
    private long r3_Etime;

    public String getR1_Level() {
        return r1_Level;
    }

    public void setR1_Level(String r1_Level) {
        this.r1_Level = r1_Level;
    }

    public long getR3_Etime() {
        return r3_Etime;
    }

    public void setR3_Etime(long r3_Etime) {
        this.r3_Etime = r3_Etime;
    }
}
