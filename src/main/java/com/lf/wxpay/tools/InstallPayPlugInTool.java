/*
 * Starts a payment through a separate payment app named in a PayConfigBean. If that package is
 * installed, `pay` launches its activity with the order as JSON. Otherwise it looks for a bundled
 * APK under the assets folder "plugln", copies it to the public Downloads folder and hands it to
 * the installer. When no APK is bundled, it downloads one from the config's URL. One shared
 * instance holds the application context and the PayBean given to `setBean`, which `pay` needs;
 * installing never starts a payment, so a later `installPayPlugIn` call must find the app
 * installed.
 */
package com.lf.wxpay.tools;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.lf.controler.tools.ApkUtil;
import com.lf.controler.tools.MyEncryption;
import com.lf.controler.tools.SoftwareData;
import com.lf.controler.tools.download.ApkDownloadManager;
import com.lf.controler.tools.download.DownloadTask;
import com.lf.controler.tools.download.MultiFunDownload;
import com.lf.pay.Constant;
import com.lf.pay.PayBean;
import com.lf.pay.PayConfigLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class InstallPayPlugInTool{
	/**
	 * Created on the first `getInstance` call; later calls ignore their context argument.
	 */
	private static InstallPayPlugInTool mInstallPayPlugInTool;
	private Context mContext;
	private PayBean bean;
	private InstallPayPlugInTool(Context context){
		// Keeps the application context so the long-lived instance does not hold on to an
		// activity.
		this.mContext = context.getApplicationContext();
	}
	public static  InstallPayPlugInTool getInstance(Context context){
		if(mInstallPayPlugInTool == null){
			mInstallPayPlugInTool = new InstallPayPlugInTool(context);
		}
		return mInstallPayPlugInTool;
	}
	
	
	
	
	public void installPayPlugIn(PayConfigLoader.PayConfigBean mPayConfigBean){
		//手机已经安装,支付
		if(isAppInstalled(mContext, mPayConfigBean.package_name)){//已经安装过了支付插件
			pay(mPayConfigBean);
		}else{
			//手机没有指定的支付应用
			boolean apk_in_assets = false;
			//查询本地是否有对应应用的资源
			String apk_name = "";
			try {
				// Maps the payment app's package name to an asset file name; null or empty means
				// no bundled copy exists.
				apk_name= Constant.packageMap.get(mPayConfigBean.package_name);
				if(apk_name != null && !apk_name.equals("")){
					// Opening the asset only tests that it exists; an IOException here means the
					// APK is not bundled.
					mContext.getAssets().open(("plugln/"+apk_name));
					apk_in_assets = true;
				}else{
					apk_in_assets = false;
				}
			} catch (IOException e1) {
				apk_in_assets = false;
				e1.printStackTrace();
			}
			
			if(apk_in_assets){//有相关资源(安装文件)
				File fileDown = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
				if(!fileDown.exists()){
					fileDown.mkdirs();
				}
				// Target path is Downloads/<apk_name>. An existing file there is installed as it
				// is, without copying it again.
				File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),apk_name);
				//检测是否安装成功
				if(isAppInstalled(mContext,mPayConfigBean.package_name)){
					//已安装,发起支付
					pay(mPayConfigBean);
				}else{//没安装
					if(file.exists()){
						ApkUtil.install(mContext,file.getPath());
					}else{//不存在该文件
						//拷贝
						try {
							// The install runs only after a copy that finished without error; a
							// failed copy just prints the stack trace and installs nothing.
							copyBigDataToSD(mContext ,file.toString(),apk_name);
							//拷贝完成安装
							ApkUtil.install(mContext,file.getPath());
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}else{
				//不存在资源,从网络上下载支付插件
				startDownloadApk(mPayConfigBean);
			}
		}
	}
	
	public final void startDownloadApk(PayConfigLoader.PayConfigBean mPayConfigBean){
		// The file name is the MD5 of down_url plus ".apk", so each URL maps to one fixed path
		// that a finished earlier download can reuse.
		String installFilePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+File.separator+MyEncryption.genMD5(mPayConfigBean.down_url)+".apk";
		if(ApkUtil.isComplete(mContext,installFilePath)){//下载完整
			ApkUtil.install(mContext,installFilePath);
		}else{
			MultiFunDownload download = ApkDownloadManager.getInstance(mContext.getApplicationContext()).create(mPayConfigBean.down_url);
			// No notification and no automatic launch. All of the listener's callbacks are empty,
			// so a finished download is not installed from this class.
			download.setShowNotification(false);
			download.setAutoStartApk(false);
			download.setDownloadListener(mApkDownListener);
			download.start();
		}
	}
	
	private MultiFunDownload.MultiDownloadListener mApkDownListener = new MultiFunDownload.MultiDownloadListener() {
		
		@Override
		public void onStartActivity(DownloadTask task) {
			
		}
		
		@Override
		public void onInstall(DownloadTask task) {
		}
		
		@Override
		public void onDownloadStart(DownloadTask task) {
		}
		
		@Override
		public void onDownloadRefresh(DownloadTask task,int progress) {
		}
		
		@Override
		public void onDownloadPause(DownloadTask task) {
		}
		
		@Override
		public void onDownloadOver(int downFlag, DownloadTask task, InputStream stream) {
		}
	};
	
	
	/**
	 * 开始支付
	 */
	public void pay(PayConfigLoader.PayConfigBean mPayConfigBean){
		// Without a PayBean from `setBean` there is no order to send, and no activity is started.
		if(bean == null){
			return;
		}
		JSONObject json = new JSONObject();
		try {
			json.put("user_id", Constant.user_id);
			json.put("appkey", Constant.APP_KEY);
			json.put("subject", bean.getSubject());
			json.put("body", bean.getBody());
			json.put("price", bean.getPrice());
			json.put("orderId", bean.getOrderId());
			json.put("goodsId", bean.getGoodsId());
			json.put("package_name", mContext.getPackageName());
			//增加渠道标识
			String market = SoftwareData.getMetaData("UMENG_CHANNEL", mContext);
			// A missing or empty channel entry is sent as an empty "market" string.
			if(market==null||"".equals(market)){
				market = "";
				json.put("market", market);
			}else{
				json.put("market", market);
			}
			json.put("version", SoftwareData.getAppliactionVersion(mContext));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The package name serves as the intent action, and the explicit component pins the
		// activity. FLAG_ACTIVITY_NEW_TASK is needed because the intent is started from the
		// application context, not from an activity.
		Intent intent = new Intent(mPayConfigBean.package_name);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ComponentName component=new ComponentName(mPayConfigBean.package_name , mPayConfigBean.activity_name);
		intent.setComponent(component);
		// If a `put` threw JSONException, the JSON holds only the fields added before it, and the
		// activity is still started.
		intent.putExtra("pay_info", json.toString());
		mContext.startActivity(intent);
	}
	
	/**
	 * 拷贝大文件到sd卡
	 * @param mContext Context
	 * @param strOutFileName String
	 * @param apk_name String
	 * @throws IOException
	 */
	public void copyBigDataToSD(Context mContext, String strOutFileName ,String apk_name) throws IOException 
	 { 
	 OutputStream myOutput = new FileOutputStream(strOutFileName); 
	 InputStream myInput = mContext.getAssets().open(("plugln/"+apk_name)); 
	 byte[] buffer = new byte[4096]; 
	 // `read` returns -1 at end of stream, so the loop ends at the first count that is not
	 // positive.
	 int length = myInput.read(buffer); 
	 while(length > 0) 
	 { 
	  myOutput.write(buffer, 0, length); 
	  length = myInput.read(buffer); 
	 } 
	 myOutput.flush(); 
	 myInput.close(); 
	 myOutput.close(); 
	 } 
	
	public boolean isAppInstalled(Context context, String pkn) {
	    PackageManager pm = context.getPackageManager();
	    boolean installed = false;
	    try {
	        // NameNotFoundException is the only sign that the package is absent; the PackageInfo
	        // itself is not used.
	        pm.getPackageInfo(pkn, PackageManager.GET_ACTIVITIES);
	        installed = true;
	    } catch(PackageManager.NameNotFoundException e) {
	        installed = false;
	    }
	    return installed;
	}

	public PayBean getBean() {
		return bean;
	}

	public void setBean(PayBean bean) {
		this.bean = bean;
	}

	public interface InstallListener {
		public void installSuccess();
		public void installFail();
	}
}
