/*
 * Holds the texts of one resource id in a map keyed by language; adding a language again replaces
 * its earlier text, and looking up an undefined language gives null.
 */
package com.obmerex.emp.web.jsptags;

import java.util.HashMap;
import java.util.Map;

/**
 * 外部资源(多语言文本)：一个资源id对应各语言(Locale.toString形式，如zh_CN)的文本
 */
public class ResourceDefine {

	private String resourceId;

	private Map resources = new HashMap();

	public String getResourceId() {
		return resourceId;
	}

	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}

	public void addResource(String language, String value) {
		resources.put(language, value);
	}

	/**
	 * @return 该语言的文本，未定义时返回null
	 */
	public String getResource(String language) {
		return (String) resources.get(language);
	}
}
