package com.quarilia.android.webview.demo.util;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

/**
 * Description: 简单的 HTTP 客户端，以 UTF-8 表单提交参数并返回应答内容
 */
public class SimpleClient {

	private static final int TIMEOUT = 5 * 1000;
	private static SimpleClient mInstance;

	public static synchronized SimpleClient getInstance() {
		if (mInstance == null) {
			mInstance = new SimpleClient();
		}
		return mInstance;
	}

	/**
	 * @throws ExceptionThrow 网络异常：超时、连接失败或应答状态不是 200
	 */
	public static String doPost(String url, Map<String, String> params) throws ExceptionThrow {
		HttpClient httpClient = new DefaultHttpClient();
		httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, TIMEOUT);
		httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, TIMEOUT);
		try {
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			for (Map.Entry<String, String> param : params.entrySet()) {
				pairs.add(new BasicNameValuePair(param.getKey(), param.getValue()));
			}
			HttpPost post = new HttpPost(url);
			post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
			HttpResponse httpResponse = httpClient.execute(post);
			if (HttpStatus.SC_OK != httpResponse.getStatusLine().getStatusCode()) {
				throw new ExceptionThrow(ExceptionThrow.EXCE_TYPE_NETWORK, ExceptionThrow.MSG_CONNECT_ERROR);
			}
			return EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
		} catch (ConnectTimeoutException e) {
			throw new ExceptionThrow(ExceptionThrow.EXCE_TYPE_NETWORK, ExceptionThrow.MSG_TIMEOUT_ERROR);
		} catch (SocketTimeoutException e) {
			throw new ExceptionThrow(ExceptionThrow.EXCE_TYPE_NETWORK, ExceptionThrow.MSG_SOCKET__ERROR);
		} catch (IOException e) {
			throw new ExceptionThrow(ExceptionThrow.EXCE_TYPE_NETWORK, ExceptionThrow.MSG_CONNECT_ERROR);
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}
}
