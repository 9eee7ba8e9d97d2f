/*
 * Stand-in for Alipay's SDK (com.alipay.sdk.app.PayTask), because no package registry serves it.
 * Written from the app's calls alone. There is no payment service behind it: a payment never
 * completes. A blank order answers 4000 (order error); any other answers 6001 (cancelled, unpaid).
 */
package com.alipay.sdk.app;

import android.app.Activity;
import java.util.HashMap;
import java.util.Map;

public class PayTask {
    public PayTask(Activity activity) {
    }

    /** Answers resultStatus, memo and result, as the SDK does; never a paid status. */
    public synchronized Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        Map<String, String> answer = new HashMap<>();
        answer.put("result", "");
        if (orderInfo == null || orderInfo.trim().isEmpty()) {
            answer.put("resultStatus", "4000");
            answer.put("memo", "订单参数错误");
        } else {
            answer.put("resultStatus", "6001");
            answer.put("memo", "未支付：本机没有支付服务（" + EnvUtils.env() + "）");
        }
        return answer;
    }
}
