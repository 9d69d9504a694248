/*
 * Reads the status code out of a raw payment result string. The constructor splits the text on ';'
 * and passes every part that starts with "resultStatus" to getValue, which keeps only the value.
 * Other keys are ignored, and if the key appears twice the last one wins. A null or empty input
 * leaves the status as "".
 */
package com.bramebex.sdk;

import android.text.TextUtils;

/**
 * 支付宝支付结果，原始串形如 resultStatus={9000};memo={...};result={...}
 */
public class PayResult {
    private String resultStatus = "";

    public PayResult(String rawResult) {
        if (TextUtils.isEmpty(rawResult)) {
            return;
        }
        String[] resultParams = rawResult.split(";");
        for (String resultParam : resultParams) {
            if (resultParam.startsWith("resultStatus")) {
                resultStatus = getValue(resultParam, "resultStatus");
            }
        }
    }

    /**
     * 去掉 "key=" 和外层花括号，取出值
     */
    private static String getValue(String content, String key) {
        String prefix = key + "=";
        // The text is cut by the prefix length only. For example, "resultStatus={9000}" loses its
        // first 13 characters, giving "{9000}", and the braces are then stripped to leave "9000".
        // Math.min covers a bare "resultStatus", which gives "".
        String value = content.substring(Math.min(prefix.length(), content.length())).trim();
        if (value.startsWith("{")) {
            value = value.substring(1);
        }
        if (value.endsWith("}")) {
            value = value.substring(0, value.length() - 1);
        }
        return value;
    }

    /**
     * 9000 成功，8000 处理中，6001 用户取消，其他为失败
     */
    public String getResultStatus() {
        return resultStatus;
    }
}
