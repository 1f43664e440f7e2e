/*
 * Serializable holder of row values. putData adds entries and overwrites any with the same key,
 * and getDataMap returns the live map.
 */
package com.lanrovio.cmis.pub;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 通用领域对象：小写列名 -> 值
 */
public class CMISDomain implements Serializable {

	private static final long serialVersionUID = 1L;

	private Map dataMap = new HashMap();

	public Map getDataMap() {
		return dataMap;
	}

	public void putData(Map data) {
		dataMap.putAll(data);
	}
}
