package com.quarilia.android.webview.demo.util;

import java.util.Map;

/**
 * Description: map 公共类
 */
public class UtilMap {

	public static boolean isEmpty(Map<?, ?> map) {
		return map == null || map.isEmpty();
	}

	/** map 中含有该键且其值不为 null */
	public static boolean mapContainName(Map<?, ?> map, String name) {
		return !isEmpty(map) && map.get(name) != null;
	}
}
