/*
 * Hosts a WebView showing the configured web URL behind a welcome image that is hidden once a page
 * finishes loading, and at start-up asks a server whether a newer app version exists. Link
 * handling hands payment, newtab and tel links to the system and loads all other URLs in the same
 * WebView. HTML file inputs open the system image picker: the pending WebView callback is kept in
 * a field and answered in onActivityResult. The update check posts the version name from a
 * background task, parses the reply on the UI thread and may show an update dialog.
 */
package com.quarilia.android.webview.demo;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.quarilia.android.webview.demo.util.ExceptionThrow;
import com.quarilia.android.webview.demo.util.SimpleClient;
import com.quarilia.android.webview.demo.util.UtilJSON;
import com.quarilia.android.webview.demo.util.UtilMap;
import com.quarilia.android.webview.demo.widget.WidgetCustomDialogScroll;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class MainActivity extends AppCompatActivity {
	
	private static final String TAG = "MainActivity";
	/**
	 * Covers the WebView until onPageFinished hides it; nothing in this class shows it again.
	 */
	private ImageView mImgWelcome;
	private WebView myWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mImgWelcome = findViewById(R.id.iv_welcome);
		myWebView = findViewById(R.id.webview);
        // setWebViewConfig calls loadUrl last, so every setting is already in place for the first
        // page.
        setWebViewConfig(myWebView, getResources().getString(R.string.web_url));
		// 版本升级提示
		new GetSoftUpdateAsyncTask().execute(BuildConfig.VERSION_NAME);
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void setWebViewConfig(WebView mWebView, String webUrl) {
		WebSettings mWebSettings = mWebView.getSettings();
		// 设置文字渲染方式为常规
		mWebSettings.setTextSize(WebSettings.TextSize.NORMAL);
		// 设置布局算法为单列
		mWebSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		// 下面是通过 WebSettings 具体设置 WebView 的方法: 
		mWebSettings.setJavaScriptEnabled(true);
		
		mWebView.requestFocus();
		// 不支持缩放
		mWebSettings.setSupportZoom(false);
		// 设置默认的编码为 utf-8
		mWebSettings.setDefaultTextEncodingName("utf-8");
		// 设置不缓存
		mWebSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		
		// 开启 DOM storage 功能
		mWebSettings.setDomStorageEnabled(true); 
		mWebSettings.setDatabaseEnabled(true);   // 开启 database storage 功能
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			mWebSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
		
		// shouldOverrideUrlLoading always returns true, so the WebView never navigates by itself;
		// every URL kept in the app is loaded explicitly with view.loadUrl.
		mWebView.setWebViewClient(new WebViewClient() {
			// 页面开始时调用
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}
			
			// 页面初始化加载完成后调用
			public void onPageFinished(WebView view, String url){
				super.onPageFinished(view, url);
				mImgWelcome.setVisibility(View.GONE);
			}
			
			/**
			 * 支付宝、新窗口和电话链接交给系统处理，其余链接在当前 WebView 中加载
			 */
			public boolean shouldOverrideUrlLoading(WebView view, String url){
				if(url.startsWith("alipays:") || url.startsWith("alipay")) {
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch (Exception e) {
						/*
						 * 防止没有安装的情况，尝试按 intent 方式解析后再打开
						 */
						try {
							Uri.parse(url);
							Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
							intent.addCategory(Intent.CATEGORY_BROWSABLE);
							intent.setComponent(null);
							startActivity(intent);
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}
				}else if(url.startsWith("newtab:")) {
					// Drops the 7-character "newtab:" prefix, so "newtab:X" opens X in an external
					// viewer.
					String str = url.substring(7, url.length());
					Intent it = new Intent(Intent.ACTION_VIEW);
					it.setData(Uri.parse(str));
					startActivity(it);
				}else if(url.startsWith("tel:")) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent );
				}else {
					view.loadUrl(url);
				}
				return true;
			}

		});
		// The JavaScript interface exposes this activity's @JavascriptInterface methods, here
		// setSelectImgMax, to page scripts as the global "android" object.
		mWebView.setWebChromeClient(new MyWebChromeClient());
		mWebView.addJavascriptInterface(this, "android");
        mWebView.loadUrl(webUrl);
	}

    /**
     * Bridges HTML file inputs to the system picker: onShowFileChooser stores the array callback
     * and the openFileChooser overloads store the single-URI callback, both answered later by
     * uploadImgFromSysPhotos.
     */
    private class MyWebChromeClient extends WebChromeClient {

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, FileChooserParams fileChooserParams) {
            mValueCallback = valueCallback;
            // Clamps the limit set from the page to at least 1, so 0 or a negative value becomes
            // 1.
            selectImgMax = selectImgMax > 1 ? selectImgMax : 1;
            goToPhotos(selectImgMax);
            // Returning true tells the WebView this client owns the request and will call
            // valueCallback itself.
            return true;
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        	mUploadMessage = uploadMsg;
			// A single-URI callback can carry only one image, so the limit is reset to 1.
			selectImgMax = 1;
			goToPhotos(selectImgMax);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType){
        	openFileChooser(uploadMsg);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        	openFileChooser(uploadMsg);
        }

		// 调用系统相册实现图片选取
		private void goToPhotos(int select_image_max) {
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.addCategory(Intent.CATEGORY_OPENABLE);
			i.setType("image/*");
			// The result comes back to onActivityResult under FILECHOOSER_RESULTCODE; only
			// openable image content is offered.
			startActivityForResult(Intent.createChooser(i, "选择照片"), FILECHOOSER_RESULTCODE);
		}
        
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        } 
        
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }
    }
    
    /**
     * doInBackground posts the tp, ver and data parameters to the update server and turns the
     * reply into a map; onPostExecute inspects that map on the UI thread.
     */
    private class GetSoftUpdateAsyncTask extends AsyncTask<String, Void, Map<String, Object>> {
        @Override
        protected Map<String, Object> doInBackground(String... args) {
        	Map<String, Object> result = new HashMap<String, Object>();
        	Map<String, String> params = new HashMap<String, String>();
        	params.put("tp", "a");
        	// args[0] is the version name passed from onCreate.
        	params.put("ver", args[0]);
            try {
            	if(params == null) {
            		params = new HashMap<String, String>();
            	}
            	params.put("data", "json");
            	SimpleClient.getInstance();
            	String url = "http://"+getResources().getString(R.string.update_ip)+"/admin/controller/upgrade/ajaxGetFile?";
				String responseStr = SimpleClient.doPost(url, params);
				// If jsonPush2Map throws, result keeps the empty map created above, so
				// onPostExecute always receives a non-null map.
				result = jsonPush2Map(responseStr);
				if(result == null) {
					result = new HashMap<String, Object>();
				}
			} catch (ExceptionThrow e) {
				e.printStackTrace();
			}
            return result;
        }
        @Override
        protected void onPostExecute(Map<String, Object> result) {
        	try {
        		// An empty map from a failed request has no "success" key and goes to the failure
        		// log; success must read exactly "true".
        		if(result.containsKey("success") && "true".equals(result.get("success").toString())) {
        			// Any error here or inside updateReturn, such as data that is not a JSON
        			// object or a missing "version" or "file" key, is caught below and only
        			// logged.
        			Map<String, String> resultMap = JSON.parseObject(result.get("data").toString(), new TypeReference<Map<String, String>>(){});
        			Log.e(TAG, "----------"+resultMap.size());
            		if(resultMap.size() > 0) {
            			Log.e(TAG, "----------"+resultMap.toString());
                		// Only remark and force are checked, although updateReturn also reads
                		// version and file.
                		if(resultMap.containsKey("remark") && resultMap.containsKey("force")) {
                			updateReturn(resultMap);
                		}
            		}
        		}else {
        			Log.e(TAG, "请求软件更新失败："+result.toString());
        		}
        	}catch(Exception e) {
        		e.printStackTrace();
        		Log.e(TAG, "解析升级检测结果出错："+e.getMessage());
        	}
            super.onPostExecute(result);
        	
        }
    }

	/**
	 * 选择软件更新
	 */
	protected void updateReturn(final Map<String, String> resultMap) {
		// Fills the custom update layout from the reply: current and new version, a release value
		// cut from the file name, and the remark text, then adds the buttons.
		WidgetCustomDialogScroll.Builder builder = new WidgetCustomDialogScroll.Builder(MainActivity.this);
		// 自定义 UI 页
		LayoutInflater layoutInflater = LayoutInflater.from(MainActivity.this);
		View viewSoftUpdate = layoutInflater.inflate(R.layout.soft_update, null);
		// 当前版本
		TextView tvCurrentVersion = viewSoftUpdate.findViewById(R.id.txtCurrentVersionVal);
		tvCurrentVersion.setText(BuildConfig.VERSION_NAME);
		// 更新版本
		TextView tvNewVersion = viewSoftUpdate.findViewById(R.id.txtNewVersionVal);
		tvNewVersion.setText(resultMap.get("version").toString());
		// 发布日期
		TextView tvReleaseDate = viewSoftUpdate.findViewById(R.id.txtReleaseDateVal);
		String apkPath = resultMap.get("file");
		// Takes the first 8 characters of the file name after the last slash, e.g.
		// "dl/abcdefghij.apk" gives "abcdefgh"; a name shorter than 8 characters throws, which
		// onPostExecute catches.
		String releaseDate = resultMap.get("file").substring(apkPath.lastIndexOf("/")+1).substring(0, 8);
		tvReleaseDate.setText(releaseDate);
		// 新版特性
		TextView tvNewVersionFeature = viewSoftUpdate.findViewById(R.id.txtNewVersionFeatureVal);
		// The remark is converted to half-width, filtered and then rendered as HTML.
		tvNewVersionFeature.setText(Html.fromHtml(StringFilter(ToDBC(resultMap.get("remark").toString()))));
		builder.setContentView(viewSoftUpdate);
		// 设置对话框标题
		builder.setTitle("更新提示");
		// 设置立即升级按钮
		builder.setPositiveButton("立刻升级", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The activity finishes right after the download starts.
				UtilUpdateApp update = new UtilUpdateApp(MainActivity.this, true);
				update.downLoadApk(resultMap.get("file").toString());
				MainActivity.this.finish();
			}
		});
		// Only a force value of exactly "0" adds the later button; any other value leaves
		// upgrading as the only choice.
		if("0".equals(resultMap.get("force").toString())) {// 非强制更新时允许稍后升级
			builder.setNegativeButton("稍后升级", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		}
		builder.create().show();
	}
	
	private String StringFilter(String str) throws PatternSyntaxException {
		// Maps full-width brackets and the full-width exclamation mark to ASCII and removes
		// newlines; replaceAll takes a regex, but none of these characters is special in one.
		String replaced = str.replaceAll("【", "[").replaceAll("】", "]").replaceAll("！", "!").replaceAll("\n", "");// 替换中文标号
		String regEx = "[『』]"; // 清除『』符号
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(replaced);
		// Deletes every 『 and 』 and trims, so "『新』 " becomes "新".
		return m.replaceAll("").trim();
	}

	// 全角字符转半角
	private String ToDBC(String input) {
		char[] c = input.toCharArray();
		for (int i = 0; i < c.length; i++) {
			// 12288 is the full-width space and becomes the ASCII space 32.
			if (c[i] == 12288) {
				c[i] = (char) 32;
				continue;
			}
			// Full-width forms 65281 to 65374 shift down by 65248 to ASCII 33 to 126, e.g.
			// full-width A, 65313, becomes 65.
			if (c[i] > 65280 && c[i] < 65375)
				c[i] = (char) (c[i] - 65248);
		}
		return new String(c);
	}
	
	/**
	 * 按照约定将json信息解析成map<br>
	 * 解析源数据须包含KEY：code、success，结果map中另含data
	 * @throws ExceptionThrow 
	 */
	private Map<String, Object> jsonPush2Map(String jsonData) throws ExceptionThrow{
		Map<String, Object> mapObject = new HashMap<String, Object>();
		Map<String, String> maps = UtilJSON.parseKeyAndValueToMap(jsonData);
		// A reply counts as valid only when it parses to a non-empty map holding both code and
		// success.
		if((!UtilMap.isEmpty(maps)) && maps.containsKey("code") && maps.containsKey("success")) {
			mapObject.putAll(maps);
			// A missing or blank data value is replaced by an empty list, so the result always has
			// a "data" key.
			if(UtilMap.mapContainName(maps,"data") && !"".equals(maps.get("data").toString().trim())) {
				mapObject.put("data", maps.get("data").toString());
			}else {
				mapObject.put("data", new ArrayList<Object>());
			}
		}else {
			Log.e(TAG, "非按约定传递的json数据========>"+jsonData);
			throw new ExceptionThrow(ExceptionThrow.EXCE_TYPE_BLLERROR, ExceptionThrow.MSG_CONNECT_ERROR);
		}
		return mapObject;
	}

    //接收文件选择结果的回调
    private ValueCallback<Uri> mUploadMessage;
    //接收文件选择结果的回调
    private ValueCallback<Uri[]> mValueCallback;
    //限定上传图片的数量
    private int selectImgMax = 1;
    private int photosType = 0;
    
    @Override
	public void onBackPressed() {
		// On the configured start URL, back leaves the activity even when history exists; on any
		// other page it steps back in the WebView.
		if (myWebView.canGoBack()) {
			if(myWebView.getUrl().equals(getResources().getString(R.string.web_url))) {
				super.onBackPressed();
			}else {
				myWebView.goBack();
			}
		}else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only results from the image picker are handled; other request codes are ignored.
		if(requestCode == FILECHOOSER_RESULTCODE) {
			uploadImgFromSysPhotos(resultCode, intent);
		}
	}
    
    /**
     * Request code shared by goToPhotos and onActivityResult to recognise the picker's result.
     */
    public static final int FILECHOOSER_RESULTCODE = 5173;
	private void uploadImgFromSysPhotos(int resultCode, Intent intent) {
        Uri result;
        // The single-URI callback is checked first; a cancelled pick or missing data sends null,
        // and the answered callback is cleared so the next file input can register a new one.
        if (mUploadMessage != null) {
			result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        }else if(mValueCallback != null) {
			result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
			if(result != null) {
				mValueCallback.onReceiveValue(new Uri[]{result});
			}else {
				mValueCallback.onReceiveValue(null);
			}
        	mValueCallback = null;
        }
	}
	
	/**
	 * Called from page JavaScript through the "android" interface, typically before a file input
	 * is used, so that onShowFileChooser reads the new limit.
	 */
	@JavascriptInterface
	public void setSelectImgMax(int selectImgMax, int photosType) {
		this.selectImgMax = selectImgMax;
		this.photosType = photosType;
	}
	
}
