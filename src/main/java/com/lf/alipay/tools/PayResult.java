/*
 * Splits a raw pay result of the form resultStatus={..};memo={..};result={..} into key and value
 * pairs and keeps only the resultStatus and result values. Any other key, such as memo, is
 * dropped, and a null input leaves both fields null.
 */
package com.lf.alipay.tools;

/** The result of PayTask.pay: resultStatus={..};memo={..};result={..} */
public class PayResult {

    private String resultStatus;
    private String result;

    public PayResult(String rawResult) {
        if (rawResult == null) {
            return;
        }
        // Splitting on "};" removes every closing brace except the last one, which the endsWith
        // check strips instead. For example, "resultStatus={9000};memo={}" gives the key
        // resultStatus with the value 9000.
        for (String part : rawResult.split("\\};")) {
            int start = part.indexOf("={");
            if (start < 0) {
                continue;
            }
            String value = part.substring(start + 2);
            if (value.endsWith("}")) {
                value = value.substring(0, value.length() - 1);
            }
            String key = part.substring(0, start);
            if (key.equals("resultStatus")) {
                resultStatus = value;
            } else if (key.equals("result")) {
                result = value;
            }
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
