package com.tencent.mm.sdk.modelpay;

/** Stand-in for the WeChat SDK's pay request (a billing service, not rebuilt): its fields and their check. */
public class PayReq {

    public String appId;
    public String partnerId;
    public String prepayId;
    public String packageValue;
    public String nonceStr;
    public String timeStamp;
    public String sign;

    public boolean checkArgs() {
        for (String field : new String[]{appId, partnerId, prepayId, packageValue, nonceStr, timeStamp, sign}) {
            if (field == null || field.length() == 0) {
                return false;
            }
        }
        return true;
    }
}
