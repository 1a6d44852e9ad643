// Stand-in for Alipay's com.alipay.sdk.app.PayTask (billing; the Alipay SDK is not served).
// There is no Alipay app or server here, so every payment answers unpaid: resultStatus "6001"
// (user cancelled). Only a test's own call to setResultStatus makes it answer otherwise.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    private static volatile String resultStatus = "6001";

    public PayTask(Activity activity) {
    }

    /** For tests only: the status the following payV2 calls answer ("6001" unless set). */
    public static void setResultStatus(String status) {
        resultStatus = status;
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        // orderInfo and showLoading are ignored; Alipay's payV2 sends the signed order for payment
        // and can show a loading view.
        String status = resultStatus;
        Map<String, String> result = new HashMap<String, String>();
        result.put("resultStatus", status);
        result.put("result", "");
        result.put("memo", "6001".equals(status) ? "用户取消" : "");
        return result;
    }
}
