/*
 * Stores the Application instance statically during onCreate, so getInstance returns null until
 * then.
 */
package com.quarilia.android.webview.demo;

import android.app.Application;

public class ATradeApp extends Application {
	private static ATradeApp mAppInstance;
	@Override
	public void onCreate() {
		super.onCreate();
		mAppInstance = this;
	}
	public static ATradeApp getInstance() {
		return mAppInstance;
	}
}
