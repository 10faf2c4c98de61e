/*
 * Serves as the static bridge between the game's native code and Android. The `native` methods
 * report payment, login, logout and resume events into the native side. The plain static methods
 * keep session state, answer device and locale queries, and push payment and toast work onto the
 * main thread through `HandlerActivity.postRunnable`. `init` must run first, because it fills
 * `appId` and `versionName` from the package and starts ShareSDK; `destroy` stops ShareSDK again.
 */
package com.alvivia.legionmania;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import cn.sharesdk.ShareSDKUtils;
import cn.sharesdk.framework.ShareSDK;

import com.miderio.engine.MiderioPlatform;
import com.alvivia.framework.ui.UIUtility;
import com.alvivia.legionmania.payments.PaymentManager;
import com.alvivia.legionmania.payments.PaymentProcessor;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@SuppressLint({ "DefaultLocale", "NewApi" })
public class AppChannel {
    public static String uid = null; // 用户ID
    public static String ip = null;
    public static int notifyInternal = 600; // 通知服务的间隔时间
    public static int channelId; // 渠道ID
    public static String otherInfo = "";
    public static String channelKey = ""; // 推广ID
    public static boolean isLogined = false; // 第三方平台账号是否已登录
    public static int channelLoginType = 0; // 是否自动登录到第三方平台账号

    // Set by `pay()` to the `money` argument of the latest payment request, before the processor
    // is created.
    public static float payMoney = 0.0f; // 购买物品价格

    // Cleared by the payment handler in `StartActivity` after success, failure or cancel.
    public static boolean isPaying = false; // 是否正在支付

    // Both stay null until `init` reads them from the package manager.
    public static String versionName; // 应用版本
    public static String appId; // 应用渠道

    // Keeps the session values only in these static fields, then calls `startAndDoLeakage` on the
    // platform singleton.
    public static void setContextParms(String _uid, String _ip, int _channelId, int _notifyInternal) {
        uid = _uid;
        ip = _ip;
        channelId = _channelId;
        notifyInternal = _notifyInternal;
    	MiderioPlatform.getInstance().startAndDoLeakage();
    }

    public static String getChannelKey() {
        return "";
    }

    public static String getOtherInfo() {
        return "";
    }

    public static boolean isLogined(int type) {
    	return false;
    }

    /**
     * 获取客户端语言
     */
    public static String getClientLan() {
        // Only the country codes "cn" and "tw" are recognised; any other country, including an
        // empty one, falls back to "en". Example: default locale zh_TW gives country "TW",
        // lowercased to "tw", which returns "tw".
        String ret = "en";
        Map<String, String> lanMap = new HashMap<String, String>();
        lanMap.put("cn", "cn");
        lanMap.put("tw", "tw");

        String country = Locale.getDefault().getCountry();
        country = country.toLowerCase(Locale.getDefault());
        if (lanMap.containsKey(country)) {
            ret = lanMap.get(country);
        }
        return ret;
    }

    /**
     * 获取应用渠道
     */

    public static String getChannelName() {
        return "miderio";
    }

    /**
     * 获取设备类型
     */
    public static String getDeviceType() {
        return Build.MODEL;
    }

    /**
     * 获取唯一设备ID
     */
    public static long getDeviceIDInt64() {
        long ret = 123456;
        try {
            // Any failure here falls to the catch: missing phone permission, a null id
            // (`Long.valueOf` throws `NumberFormatException`), or an id that is not a decimal
            // number.
            TelephonyManager telephonyMgr = (TelephonyManager) UIUtility.getMainActivity().getSystemService(Context.TELEPHONY_SERVICE);
            String imei = telephonyMgr.getDeviceId();
            ret = Long.valueOf(imei);
        } catch (Exception e) {
            // The Android ID is read as hex, and `longValue` keeps only the low 64 bits. Example:
            // "ffffffffffffffff" becomes -1. An exception thrown in this block leaves the method.
            String androidId = Settings.Secure.getString(UIUtility.getMainActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
            ret = new BigInteger(androidId, 16).longValue();
        }
        return ret;
    }

    /**
     * 获取操作系统版本，android|pc，例如 android 4.0
     */
    public static String getDeviceOSVersion() {
        return "android " + Build.VERSION.RELEASE;
    }

    /**
     * 初始化游戏组合
     */
    public static void initGameComb(int type) {

    }

    /**
     * 游戏进入后玩家角色创建事件
     **/
    public static void createRoleEvent() {

    }

    /**
     * 买道具事件
     **/
    public static void payEvent(float money) {

    }

    public static void setDebug(boolean isDebug) {

    }


	// Records the price, then looks up and shows the processor on the main thread. `option`
	// selects the processor via `PaymentManager`; if no processor matches, nothing happens. The
	// main activity must be a `HandlerActivity`.
	public static void pay(final String option,
			final String cbUrl,
			final String key, 
			final String productName,
			final String description,
			final int count,
			final float money,
			final float money2, 
			final float originalPrice) {
		payMoney = money;
		HandlerActivity.postRunnable(new Runnable() {
			@Override
			public void run() {
				PaymentProcessor processor = PaymentManager.getInstance().createPayProcessor(option);
				if (processor != null) {
					processor.show((HandlerActivity)UIUtility.getMainActivity(), cbUrl, key, productName, description, count, money, money2, originalPrice);
				}					
			}});
	}
	
	// Passes the purchase data and signature to native code; `StartActivity` calls it only on
	// payment success.
	public static native void onAndroidPay(String productId, String orderInfo);

	public static native void onCreateAndroidPay(String orderId, String productId);
	
	/**
	 * 开始支付
	 */
	public static native void onPayStart();
	/**
	 * 支付结束
	 */
	public static native void onPayEnd();
	/**
	 * 取消登录
	 */
	public static native void onLoginCancel();

	public static native void onResume();

	// Removes the finished order from the platform on the main thread.
	public static void onAndroidPaySuccess(final String orderId){
		HandlerActivity.postRunnable(new Runnable() {
			@Override
			public void run() {
				MiderioPlatform.getInstance().removePurchase(orderId);
			}});		
	}
	
	/**
	 * 退出账号结束
	 */
	public static native void onLogoutEnd();

	public static native void onLoginEnd(String unionId, String uid, String username);

	// Toasts need a thread with a Looper, so both overloads post to the main thread. This one
	// shows literal text; the int overload shows a string resource id.
	public static void toastShow(final String str) {
		HandlerActivity.postRunnable(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(UIUtility.getMainActivity(), str, Toast.LENGTH_SHORT).show();
			}});				
	}
	
	public static void toastShow(final int id) {
		HandlerActivity.postRunnable(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(UIUtility.getMainActivity(), id, Toast.LENGTH_SHORT).show();
			}});
	}

	/**
	 * 自动登陆
	 * 
	 */
	public static void login(int type) {
		HandlerActivity.postRunnable(new Runnable() {
			@Override
			public void run() {
			}
		}, 200);

	}

    /**
     * 退出账号
     */
    public static void logout() {

    }

    // Turns desktop notifications back on when the game exits; `StartActivity.onResume` turns them
    // off.
    public static void gameExit() {
    	((HandlerActivity)UIUtility.getMainActivity()).activeDeskTopNotification(true);
    }

    public static void pauseUI() {

    }

    public static void showUI() {
    }

	public static void hideUI() {
	}
	
	// ShareSDK is prepared before it is initialised. The application must declare meta-data,
	// because only `NameNotFoundException` is caught and a null `metaData` would throw out of
	// `init`.
	public static void init(Context context) {
		ShareSDKUtils.prepare();
		ShareSDK.initSDK(context);

		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			appId = appInfo.metaData.getString("UMENG_CHANNEL");
			PackageInfo pi = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			versionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	// Called from `StartActivity.onDestroy` to pair with the `initSDK` call in `init`.
	public static void destroy(Context context) {
		ShareSDK.stopSDK(context);
	}

	// Requires the main activity to be a `StartActivity`; it asks that activity to remove its
	// splash overlay.
	public static void loadGameEnd() {
		StartActivity activity = (StartActivity)UIUtility.getMainActivity();
		activity.toSplashEnd();
	}
}
