/*
 * Carries an integer error category and a message through a Throwable, so callers can branch on
 * the category codes defined below and show the matching text.
 */
package com.quarilia.android.webview.demo.util;

/**
 * Description: 异常处理公共类
 */
public class ExceptionThrow extends Throwable {

	private static final long serialVersionUID = 1L;
	
	private int exce_type;
	/**
	 * Kept apart from Throwable's own detail message, which the constructor never sets; getMessage
	 * reads this field instead.
	 */
	private String message;

	/** 网络异常 **/
	public static int EXCE_TYPE_NETWORK = 9001;
	/** 程序异常 **/
	public static int EXCE_TYPE_APPERROR = 9002;
	/** 业务异常 **/
	public static int EXCE_TYPE_BLLERROR = 9003;
	/** json异常 **/
	public static int EXCE_TYPE_JSONERROR = 9004;
	/** 未知异常 **/
	public static int EXCE_TYPE_UNKNOWN = 9005;

	/** 网络异常—服务器连接超时 **/
	public static String MSG_TIMEOUT_ERROR = "服务器连接超时，请稍后重试！";
	/** 服务器繁忙 **/
	public static String MSG_CONNECT_ERROR = "服务端比较繁忙，请稍后重试！";
	/** Socket连接超时 **/
	public static String MSG_SOCKET__ERROR = "Socket连接超时，请稍后重试！";
	/** 内存溢出 **/
	public static String MSG_OUT_OF_MEMORY_ERROR = "内存溢出异常，请重新启动程序";

	/**
	 * @param EXCE_TYPE
	 *            异常类型
	 * @param msg
	 *            异常信息
	 */
	public ExceptionThrow(int EXCE_TYPE, String msg){
		setExce_type(EXCE_TYPE);
		setMessage(msg);
	}

	public void setMessage(String msg) {
		this.message = msg;
	}

	/**
	 * Overridden so getMessage, and Throwable's toString through getLocalizedMessage, report the
	 * field set here.
	 */
	@Override
	public String getMessage() {
		return message;
	}

	public int getExce_type() {
		return exce_type;
	}

	public void setExce_type(int exce_type) {
		this.exce_type = exce_type;
	}
}
