package com.quarilia.android.webview.demo.util;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Description: 公共进度对话框，转圈并显示提示信息
 */
public class WidgetCommonProgressDialog extends ProgressDialog {

	public WidgetCommonProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	public WidgetCommonProgressDialog(Context context, String message, int theme) {
		super(context, theme);
		setMessage(message);
	}
}
