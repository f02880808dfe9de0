package com.quarilia.android.webview.demo.util;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * Description: json 解析公共类
 */
public class UtilJSON {

	/**
	 * 将 json 对象的第一层键值解析成 map，值均为字符串（嵌套的对象、数组为其 json 文本）
	 * @throws ExceptionThrow 不是 json 对象时
	 */
	public static Map<String, String> parseKeyAndValueToMap(String jsonData) throws ExceptionThrow {
		JSONObject json;
		try {
			json = JSON.parseObject(jsonData);
		} catch (RuntimeException e) {
			json = null;
		}
		if (json == null) {
			throw new ExceptionThrow(ExceptionThrow.EXCE_TYPE_JSONERROR, "非json对象：" + jsonData);
		}
		Map<String, String> map = new HashMap<String, String>();
		for (Map.Entry<String, Object> entry : json.entrySet()) {
			map.put(entry.getKey(), entry.getValue() == null ? null : entry.getValue().toString());
		}
		return map;
	}
}
