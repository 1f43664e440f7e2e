/*
 * Tells json-lib to use JSON null as the default value for every class it asks about.
 */
package com.lanrovio.cmis.pub.json;

import net.sf.json.JSONNull;
import net.sf.json.processors.DefaultValueProcessor;

public class ObjectDefaultVProcessor implements DefaultValueProcessor {
	@SuppressWarnings("rawtypes")
	public Object getDefaultValue(Class clazz) {
		return JSONNull.getInstance();
	}
}
