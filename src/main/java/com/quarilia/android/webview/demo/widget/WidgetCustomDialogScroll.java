package com.quarilia.android.webview.demo.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.quarilia.android.webview.demo.R;

/**
 * Description: 自定义对话框，内容放在可滚动区域中；未设置取消按钮时只显示确定按钮
 */
public class WidgetCustomDialogScroll extends Dialog {

	public WidgetCustomDialogScroll(Context context) {
		super(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
	}

	public static class Builder {
		private Context context;
		private String title;
		private View contentView;
		private String positiveButtonText;
		private String negativeButtonText;
		private DialogInterface.OnClickListener positiveButtonClickListener;
		private DialogInterface.OnClickListener negativeButtonClickListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setContentView(View contentView) {
			this.contentView = contentView;
			return this;
		}

		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			this.positiveButtonText = text;
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
			this.negativeButtonText = text;
			this.negativeButtonClickListener = listener;
			return this;
		}

		public WidgetCustomDialogScroll create() {
			WidgetCustomDialogScroll dialog = new WidgetCustomDialogScroll(context);
			View layout = LayoutInflater.from(context).inflate(R.layout.widget_custom_dialog_scroll, null);
			((TextView) layout.findViewById(R.id.dialog_title)).setText(title);
			((ViewGroup) layout.findViewById(R.id.dialog_content)).addView(contentView);
			setButton(dialog, layout.findViewById(R.id.dialog_positive), positiveButtonText,
					positiveButtonClickListener, DialogInterface.BUTTON_POSITIVE);
			setButton(dialog, layout.findViewById(R.id.dialog_negative), negativeButtonText,
					negativeButtonClickListener, DialogInterface.BUTTON_NEGATIVE);
			dialog.setContentView(layout);
			return dialog;
		}

		private void setButton(final Dialog dialog, Button button, String text,
				final DialogInterface.OnClickListener listener, final int which) {
			if (text == null) {
				button.setVisibility(View.GONE);
				return;
			}
			button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onClick(dialog, which);
				}
			});
		}
	}
}
