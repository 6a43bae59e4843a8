/*
 * Asks the server for the state of one order, keyed by out_trade_no, through NetLoader.
 * `checkOrder` supplies the parameters and `initDownloadTask` builds the request. `parse` returns
 * null without reading the response.
 */
package com.lf.wxpay.tools;

import android.content.Context;

import com.lf.controler.tools.download.DownloadCheckTask;
import com.lf.controler.tools.download.helper.NetLoader;
import com.tencent.mm.sdk.modelpay.PayReq;

import java.util.HashMap;

public class WxCheckOrderUtil extends NetLoader {
	private PayReq request;

	public WxCheckOrderUtil(Context context) {
		super(context);
	}

	public void checkOrder(String orderId){
		HashMap<String,String> map = new HashMap<>();
		map.put("out_trade_no",orderId);
		loadWithParams(map);
	}

	@Override
	public String parse(String jsonStr, Object... params) {
		return null;
	}

	@Override
	public DownloadCheckTask initDownloadTask() {
		DownloadCheckTask task = new DownloadCheckTask();
		task.mIsSimple = true;
		task.mUrl = "http://pay.example/pay/wxAlipayGetByOrder.json";
		// The current millisecond time makes the tag and id different for each task created.
		task.mTag = "loadMsg" + System.currentTimeMillis();
		task.mId = "loadMsg" + System.currentTimeMillis();
		// sys_time carries the client clock in milliseconds as a decimal string.
		task.addParams("sys_time", System.currentTimeMillis()+"");

		return task;
	}
}
