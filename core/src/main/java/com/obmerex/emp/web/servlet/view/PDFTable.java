/*
 * getContent turns each row of the indexed collection into a String array, taking the values of
 * the listed fields in order. The titles come from headers, or from the field names when headers
 * is unset, resolved through EMPJSPBean. It returns the "table" map that PDFCreater renders.
 */
package com.obmerex.emp.web.servlet.view;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.data.IndexedCollection;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.emp.web.jsptags.EMPJSPBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

/**
 * A table of the PDF over the rows of the iColl iCollName: one column per entry of the
 * ";"-list fields, headed by the matching entry of headers ("@id" is a resource).
 */
public class PDFTable implements PDFContentCreater {

	private String iCollName;

	private String fields;

	private String headers;

	public HashMap getContent(Context context, HttpServletRequest request) throws Exception {
		String[] names = split(fields);
		// Without headers the field names serve as titles; for example, fields "name;amount" gives
		// titles "name" and "amount" before resource lookup.
		String[] titles = split(headers == null ? fields : headers);
		EMPJSPBean bean = new EMPJSPBean(request, null);
		// Each title goes through getResourceValue, so "@id" entries become resource text.
		for (int i = 0; i < titles.length; i++)
			titles[i] = bean.getResourceValue(titles[i]);

		IndexedCollection iColl = (IndexedCollection) context.getDataElement(iCollName);
		ArrayList rows = new ArrayList();
		for (int i = 0; i < iColl.size(); i++) {
			KeyedCollection kColl = (KeyedCollection) iColl.getElementAt(i);
			String[] row = new String[names.length];
			for (int k = 0; k < names.length; k++) {
				Object value = kColl.getDataValue(names[k]);
				// Null values become empty cells, so every row keeps names.length cells.
				row[k] = value == null ? "" : value.toString();
			}
			rows.add(row);
		}
		HashMap content = new HashMap();
		content.put("type", "table");
		content.put("headers", titles);
		content.put("rows", rows);
		return content;
	}

	/**
	 * StringTokenizer skips empty tokens, so "a;;b" yields two items, not three.
	 */
	private static String[] split(String list) {
		StringTokenizer tokenizer = new StringTokenizer(list, ";");
		String[] items = new String[tokenizer.countTokens()];
		for (int i = 0; i < items.length; i++)
			items[i] = tokenizer.nextToken();
		return items;
	}

	public String getICollName() {
		return iCollName;
	}

	public void setICollName(String collName) {
		iCollName = collName;
	}

	public String getFields() {
		return fields;
	}

	public void setFields(String fields) {
		this.fields = fields;
	}

	public String getHeaders() {
		return headers;
	}

	public void setHeaders(String headers) {
		this.headers = headers;
	}
}
