/*
 * Shares one progress dialog through a static field: each show call builds and shows a new dialog
 * only if none is showing, and dissProgressDialog dismisses it and clears the field.
 */
package com.quarilia.android.webview.demo.util;

import android.content.Context;

import com.quarilia.android.webview.demo.R;

public class UtilDialog {
	private static WidgetCommonProgressDialog mDialog;
	
	public static void showProgressDialog(Context activity){
		if (mDialog == null || !mDialog.isShowing()) {
			mDialog = new WidgetCommonProgressDialog(activity, R.style.CommonProgressDialog);
			mDialog.setCancelable(true);
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.show();
		}
	}
	
	public static void showProgressDialog(Context activity, String message){
		if (mDialog == null || !mDialog.isShowing()) {
			// A null or blank message, such as "  ", uses the constructor without a message.
			if (message == null || message.trim().equals("")) {
				mDialog = new WidgetCommonProgressDialog(activity, R.style.CommonProgressDialog);
			} else {
				mDialog = new WidgetCommonProgressDialog(activity, message, R.style.CommonProgressDialog);
			}
			mDialog.setCancelable(true);
			// Unlike the one-argument variant, touching outside cancels this dialog.
			mDialog.setCanceledOnTouchOutside(true);
			mDialog.show();
		}
	}
	
	public static void dissProgressDialog(){
		// Dismiss drops the reference, so the next show builds a fresh dialog.
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		mDialog = null;
	}

}
