/*
 * Runs WeChat Pay in two steps. First, `pay` turns the price into whole hundredths and asks the
 * server through WxPayOrderUtil to create an order. Then `parse` turns the server's reply into a
 * PayReq and sends it to WeChat through the IWXAPI registered in the constructor. A reply that
 * fails the SDK's argument check is reported to PayManager as a failed WeChat payment. One shared
 * instance comes from `getInstance`.
 */
package com.lf.wxpay.tools;

import android.content.Context;

import com.lf.controler.tools.download.DownloadCheckTask;
import com.lf.controler.tools.download.helper.LoadUtils;
import com.lf.controler.tools.download.helper.NetLoader;
import com.lf.pay.Constant;
import com.lf.pay.PayManager;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WxPay {
	public static WxPay mWxPay;

	public static WxPay getInstance(Context context) {
		if (mWxPay == null) {
			mWxPay = new WxPay(context);
		}
		return mWxPay;
	}

	private Context mContext;
	private WxPayOrderUtil mOrderUtil;
	private WxPay(Context context) {
		mContext = context;
		mOrderUtil = new WxPayOrderUtil(context);
		msgApi = WXAPIFactory.createWXAPI(context, null);
		// 将该app注册到微信
		msgApi.registerApp("WX_APP_ID_PLACEHOLDER");
	}

	IWXAPI msgApi;


	/**
	 * 开始支付
	 * @param subject
	 * @param body
	 * @param price
	 *            元
	 * @param orderId
	 * @param goodsId
	 */
	public void pay(String subject, String body, double price, String orderId,
			String goodsId) {
		// Rounding guards against double error. For example, 0.29 * 100 gives 28.999999999999996,
		// which a plain cast would cut to 28; Math.round gives 29.
		int wxprice = (int) Math.round(price * 100);
		IpTool tool = new IpTool();
		// Parameter order shifts here: subject goes in as body, and body goes in as detail.
		mOrderUtil.loadOrder(subject, body, wxprice, tool.getIp(mContext),
				orderId, goodsId);
	}

	public class WxPayOrderUtil extends NetLoader {
		private PayReq request;

		public WxPayOrderUtil(Context context) {
			super(context);
		}

		public void loadOrder(String body, String detail, int price,
				String ip, String orderId, String goodsId) {
			HashMap<String,String> map = new HashMap<>();
			map.put("appKey", Constant.APP_KEY);
			map.put("user_id", Constant.user_id);
			map.put("body", body);
			map.put("detail", detail);
			map.put("total_fee", price+"");
			map.put("spbill_create_ip",ip);
			map.put("goods_id",goodsId);
			map.put("out_trade_no",orderId);
			loadWithParams(map);
		}

		public PayReq getPayReq() {
			return request;
		}

		@Override
		public String parse(String jsonStr, Object... params) {
			// The request is created before parsing, so it is never null. A missing field throws
			// and leaves the later fields unset, and `checkArgs` then rejects the request.
			request = new PayReq();
			try {
				JSONObject json = new JSONObject(jsonStr);

				// "data" holds a JSON string nested inside the reply, so it is parsed a second
				// time.
				json = new JSONObject(json.getString("data"));

				request.appId = json.getString("appid");
				request.partnerId = json.getString("partnerid");
				request.prepayId = json.getString("prepayid");
				request.packageValue = json.getString("package");
				request.nonceStr = json.getString("noncestr");
				request.timeStamp = json.getString("timestamp");
				request.sign = json.getString("sign");

			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (request != null && request.checkArgs()) {
				msgApi.sendReq(request);
			}else{
				//服务器获取异常，非常异常错误
				PayManager.getInstance().paySuccess("", PayManager.PAY_RESULT_FAIL, PayManager.PAY_WXPAY, "服务器数据获取异常");
			}

			// The result is acted on here, by sending or reporting failure, so nothing is returned
			// to the loader.
			return null;
		}

		@Override
		public DownloadCheckTask initDownloadTask() {
			DownloadCheckTask task = new DownloadCheckTask();
			task.mIsSimple = true;
			task.mUrl = "https://pay.example/pay/wxAlipayReturn.json";
			task.addParams("sys_time", System.currentTimeMillis()+"");
			// Adds the loader's common parameters after sys_time.
			LoadUtils.addUniversalParam(getContext(), task);
			return task;
		}

	}
}
