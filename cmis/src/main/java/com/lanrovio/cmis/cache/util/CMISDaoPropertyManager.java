/*
 * Loads the cmisdao resource bundle once into a static map and answers lookups from it; a missing
 * key yields null.
 */
package com.lanrovio.cmis.cache.util;

import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * 缓存与DAO配置(classpath下cmisdao.properties)：cachedb.dict.enabled, cachedb.host, cachedb.port
 */
public class CMISDaoPropertyManager {

	private static final String FILE_NAME = "cmisdao";

	private static CMISDaoPropertyManager instance = null;

	/**
	 * 属性配置
	 */
	public static Map<String, String> cfgsMap = new HashMap<String, String>();

	/**
	 * Runs once, under getInstance's lock. A missing bundle throws MissingResourceException and
	 * leaves instance null.
	 */
	private CMISDaoPropertyManager() {
		ResourceBundle res = ResourceBundle.getBundle(FILE_NAME);
		for (String key : res.keySet()) {
			cfgsMap.put(key, res.getString(key));
		}
	}

	public static synchronized CMISDaoPropertyManager getInstance() {
		if (instance == null)
			instance = new CMISDaoPropertyManager();
		return instance;
	}

	public String getPropertyValue(String key) {
		return cfgsMap.get(key);
	}
}
