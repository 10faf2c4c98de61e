/*
 * Acts as the game's main activity. It loads the native `cocos2dcpp` library, registers itself as
 * the main activity, runs `AppChannel.init` and starts the payment platform with a fixed SKU list.
 * The payment handler turns each outcome into `AppChannel` native calls and clears
 * `AppChannel.isPaying`. On resume it lays a splash over the game view until
 * `AppChannel.loadGameEnd` calls `toSplashEnd`. Desktop notifications are off while the activity
 * is resumed and back on once it is destroyed.
 */
package com.alvivia.legionmania;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.miderio.engine.MiderioPlatform;
import com.miderio.handler.PaymentHandler;
import com.miderio.legionmania.R;
import com.alvivia.framework.ui.UIUtility;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class StartActivity extends HandlerActivity {
	/**
	 * Static, so the splash is not rebuilt when the activity is recreated in the same process.
	 */
	private static boolean isSplashed = false;
    static{
    	// Loads the library when the class loads, so it is present before any `native` method in
    	// `AppChannel` is called.
    	System.loadLibrary("cocos2dcpp");
    }

    private Activity ctx;
	private FrameLayout contentView;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
 		// Registered before `super.onCreate`, so the main activity is already set while the
 		// superclass and `AppChannel.init` run.
 		UIUtility.setMainActivity(this);
		super.onCreate(savedInstanceState);
		ctx = this;
		AppChannel.init(ctx);
		this.contentView = getFrameLayout();

		List<String> moreSkus = new ArrayList<String>();
		moreSkus.add("legionmania_60gem");
		moreSkus.add("legionmania_165gems");
		moreSkus.add("legionmania_430gems");
		moreSkus.add("legionmania_1350gems");
		moreSkus.add("legionmania_2260gems");
		moreSkus.add("legionmania_4825gems");

		String appKey = "YOUR_BILLING_PUBLIC_KEY";

		// All three end states call `onPayEnd` and clear `isPaying`. Only success forwards `data`
		// and `sign` to native code through `onAndroidPay`.
		MiderioPlatform.getInstance().init(UIUtility.getMainActivity(), appKey, moreSkus, new PaymentHandler() {
			@Override
			public void onPaymentSuccess(String data, String sign) {
				AppChannel.onPayEnd();
				AppChannel.onAndroidPay(data, sign);
				AppChannel.isPaying = false;
			}

			@Override
			public void onPaymentFailed() {
				AppChannel.onPayEnd();
				AppChannel.isPaying = false;
			}

			@Override
			public void onPaymentCanceled() {
				AppChannel.onPayEnd();
				AppChannel.isPaying = false;
			}

			@Override
			public void onDebug(String info) {
				AppChannel.toastShow(info);
			}
		});

		AppChannel.setDebug(false);
 	}

	private RelativeLayout rootView;

	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
        final Cocos2dxGLSurfaceView threeDView = new Cocos2dxGLSurfaceView(this);
        // Arguments are red, green, blue, alpha, depth and stencil bits: RGB565 with no alpha, a
        // 16-bit depth buffer and an 8-bit stencil buffer.
        threeDView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);

        return threeDView;
	}

	private ImageView splashView;
    
	private void initSDK() {
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Built at most once per instance, and only until the splash has ended: a centred logo on
		// a background layout that fills the content view.
		if (!isSplashed && splashView == null) {
			splashView = new ImageView(this);
			splashView.setImageResource(R.drawable.logo);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			rootView = new RelativeLayout(ctx);
			rootView.addView(splashView, params);
			rootView.setBackgroundResource(R.drawable.splash_bk);
			RelativeLayout.LayoutParams rootViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			contentView.addView(rootView, rootViewParams);
		}
		// The native side is told on every resume, and desktop notifications are switched off
		// while the game is in front.
		AppChannel.onResume();
		activeDeskTopNotification(false);
	}
	
	public void toSplashEnd() {
		HandlerActivity.postRunnable(new Runnable() {
			@Override
			public void run() {
				// Setting `isSplashed` after removing the overlay stops later `onResume` calls
				// from adding it again.
				contentView.removeView(rootView);
				isSplashed = true;
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		// ShareSDK is stopped before the superclass tears down; notifications are re-enabled last.
		AppChannel.destroy(this);
		super.onDestroy();
		activeDeskTopNotification(true);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results go to the payment platform first, so its purchase flows receive them before the
		// superclass does.
		MiderioPlatform.getInstance().onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}
	
}
