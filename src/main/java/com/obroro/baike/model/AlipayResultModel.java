/*
 * Copies the two values out of the raw map once, in the constructor, so later changes to that map
 * never reach this object, and it has no setters.
 */
package com.obroro.baike.model;

import java.util.Map;

/**
 * The result map of an Alipay payV2 call, read by key: resultStatus ("9000" is paid) and
 * result. A null map or a missing key reads as null.
 */
public class AlipayResultModel {
    private String resultStatus;
    private String result;

    public AlipayResultModel(Map<String, String> rawResult) {
        if (rawResult == null) {
            return;
        }
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
