package com.quarilia.android.webview.demo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quarilia.android.webview.demo.util.UtilDialog;
import com.quarilia.android.webview.demo.util.WidgetCommonProgressDialog;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** The page's jobs, through MainActivity as the app starts it (no update server runs here). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private MainActivity activity;
	private WebView webView;
	private String webUrl;

	@Before
	public void start() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		webView = activity.findViewById(R.id.webview);
		webUrl = activity.getString(R.string.web_url);
	}

	@Test
	public void startLoadsTheSiteUnderTheWelcomeImageUntilThePageFinishes() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof ATradeApp);
		assertEquals(webUrl, shadowOf(webView).getLastLoadedUrl());
		WebSettings settings = webView.getSettings();
		assertTrue(settings.getJavaScriptEnabled());
		assertTrue(settings.getDomStorageEnabled());
		assertFalse(settings.supportZoom());
		assertEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());
		assertEquals("utf-8", settings.getDefaultTextEncodingName());
		View welcome = activity.findViewById(R.id.iv_welcome);
		assertEquals(View.VISIBLE, welcome.getVisibility());

		shadowOf(webView).getWebViewClient().onPageFinished(webView, webUrl);
		assertEquals(View.GONE, welcome.getVisibility());
	}

	@Test
	public void linksGoToTheSystemOrLoadInTheSameWebView() {
		WebViewClient client = shadowOf(webView).getWebViewClient();
		ShadowActivity shadow = shadowOf(activity);
		String[][] toSystem = {
			{"newtab:http://127.0.0.1/x", "http://127.0.0.1/x"},
			{"tel:10086", "tel:10086"},
			{"alipays://platformapi/startapp", "alipays://platformapi/startapp"},
		};
		for (String[] link : toSystem) {
			assertTrue(client.shouldOverrideUrlLoading(webView, link[0]));
			Intent intent = shadow.getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals(Uri.parse(link[1]), intent.getData());
		}
		assertTrue(client.shouldOverrideUrlLoading(webView, "http://127.0.0.1:18080/list"));
		assertEquals("http://127.0.0.1:18080/list", shadowOf(webView).getLastLoadedUrl());
		assertNull(shadow.getNextStartedActivity());
	}

	@Test
	public void photoPickerHandsThePickedUriOrNullToThePage() {
		final List<Uri[]> received = new ArrayList<Uri[]>();
		ValueCallback<Uri[]> page = new ValueCallback<Uri[]>() {
			@Override
			public void onReceiveValue(Uri[] value) {
				received.add(value);
			}
		};
		ShadowActivity shadow = shadowOf(activity);
		Uri photo = Uri.parse("content://media/external/images/media/7");

		assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, page, null));
		ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
		assertEquals(MainActivity.FILECHOOSER_RESULTCODE, chooser.requestCode);
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		Intent picker = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		assertEquals("image/*", picker.getType());
		shadow.receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(photo));

		shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, page, null);
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

		assertEquals(2, received.size());
		assertArrayEquals(new Uri[] {photo}, received.get(0));
		assertNull(received.get(1));
	}

	@Test
	public void thePageReachesSetSelectImgMaxAsAndroid() {
		assertSame(activity, shadowOf(webView).getJavascriptInterface("android"));
	}

	@Test
	public void backStepsBackInTheWebViewAndLeavesAtTheStartPageOrWithoutHistory() {
		ShadowWebView page = shadowOf(webView);
		page.pushEntryToHistory(webUrl);
		page.pushEntryToHistory("http://127.0.0.1:18080/list");
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		assertEquals(webUrl, webView.getUrl());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());

		shadowOf(activity).resetIsFinishing();
		page.pushEntryToHistory("http://127.0.0.1:18080/list");
		page.pushEntryToHistory(webUrl);
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void progressDialogIsSharedUntilDismissed() {
		UtilDialog.showProgressDialog(activity);
		Dialog first = ShadowDialog.getLatestDialog();
		assertTrue(first instanceof WidgetCommonProgressDialog);
		assertTrue(first.isShowing());
		UtilDialog.showProgressDialog(activity, "加载中");
		assertSame(first, ShadowDialog.getLatestDialog());
		UtilDialog.dissProgressDialog();
		assertFalse(first.isShowing());

		UtilDialog.showProgressDialog(activity, "加载中");
		WidgetCommonProgressDialog second = (WidgetCommonProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(second.isShowing());
		assertEquals("加载中", shadowOf(second).getMessage());
		UtilDialog.dissProgressDialog();
		assertFalse(second.isShowing());
	}
}
