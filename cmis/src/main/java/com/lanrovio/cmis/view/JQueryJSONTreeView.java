/*
 * Serializes the context value behind the output entry named "rows" into JSON text and writes it
 * to the response as UTF-8. render picks the output collection (configured, or the context root),
 * finds keys equal to "rows" ignoring case whose element is a DataField, resolves that name
 * against the context and hands the field to getDataFieldJson, which appends into one shared
 * StringBuffer. Failures are logged only; no error status is sent.
 */
package com.lanrovio.cmis.view;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.data.DataElement;
import com.obmerex.emp.data.DataField;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.web.servlet.view.AbstractView;
import com.lanrovio.cmis.pub.CMISDomain;
import com.lanrovio.cmis.util.CMISJSONUtil;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JQueryJSONTreeView extends AbstractView {
	private KeyedCollection output;

	public void render(Map model, HttpServletRequest request,
			HttpServletResponse response, String jspRootPath) {
		try {
			Context context = (Context) model.get(EMPConstance.ATTR_CONTEXT);

			KeyedCollection outputKColl = output;

			if (outputKColl == null) {
				outputKColl = (KeyedCollection) context.getDataElement();
			}

			StringBuffer buffer = new StringBuffer();

			Object[] dataNames = outputKColl.keySet().toArray();

			String dataName = "";
			DataElement dataElement = null;
			for (int i = 0; i < dataNames.length; i++) {
				dataName = dataNames[i].toString();
				// Several keys matching "rows" in different cases would each append to the same
				// buffer with no separator between them.
				if ("rows".equalsIgnoreCase(dataName)) {
					dataElement = outputKColl.getDataElement(dataName);
					if (dataElement instanceof DataField) {
						DataField field = (DataField) context
								.getDataElement(dataElement.getName());
						getDataFieldJson(field, buffer);
					}
				}
			}
			System.out.println(buffer.toString());
			response.addHeader("Cache-Control", "no-cache");

			// No content type is set here; the client receives the raw UTF-8 bytes with only the
			// no-cache header.
			response.getOutputStream().write(
					buffer.toString().getBytes("UTF-8"));

		} catch (Exception e) {
			EMPLog.log(EMPConstance.EMP_MVC, EMPLog.ERROR, 0,
					"Failed to return the jsonView!", e);
		}

	}

	/**
	 * Every scalar becomes a JSON string, so 12 becomes "12" and true becomes "true"; a null value
	 * gives "", and a value that is neither basic, List nor CMISDomain appends nothing.
	 */
	public void getDataFieldJson(DataField field, StringBuffer buffer)
			throws Exception {
		Object value = field.getValue();
		String className = "";
		if (value != null) {
			className = value.getClass().getName();
			if (isBasicDataType(className)) {
				buffer.append("\"" + CMISJSONUtil.normalizeString(value.toString())
						+ "\"");
			} else if (value instanceof List) {
				List objectList = (List) value;
				buffer.append("[");
				if (objectList != null && objectList.size() > 0) {
					for (int i = 0; i < objectList.size(); i++) {
						Object dataField = objectList.get(i);
						// Non-CMISDomain elements are skipped, and a comma is written only when
						// the last char is not the opening bracket, so [A, "x", B] becomes
						// [{...},{...}].
						if (dataField instanceof CMISDomain) {
							if (buffer.charAt(buffer.length() - 1) != '[') {
								buffer.append(",");
							}
							buffer.append("{");
							CMISDomain dd = (CMISDomain) dataField;
							Object[] names = dd.getDataMap().keySet().toArray();
							for (int k = 0; k < names.length; k++) {
								String name = names[k].toString();
								Object fieldValue = dd.getDataMap().get(name);
								// Keys are written as they are while values pass through
								// CMISJSONUtil.normalizeString; a null field value becomes an
								// empty string.
								buffer.append("\"" + name + "\":");
								if (fieldValue != null) {
									buffer.append("\""
											+ CMISJSONUtil
													.normalizeString(fieldValue
															.toString()) + "\"");
								} else {
									buffer.append("\"\"");
								}
								if (k < names.length - 1) {
									buffer.append(",");
								}
							}
							buffer.append("}");
						}
					}
				}
				buffer.append("]");
			} else if (value instanceof CMISDomain) {
				buffer.append("{");
				CMISDomain dd = (CMISDomain) value;
				Object[] names = dd.getDataMap().keySet().toArray();
				for (int k = 0; k < names.length; k++) {
					String name = names[k].toString();
					Object fieldValue = dd.getDataMap().get(name);
					buffer.append("\"" + name + "\":");
					if (fieldValue != null) {
						buffer.append("\""
								+ CMISJSONUtil.normalizeString(fieldValue.toString())
								+ "\"");
					} else {
						buffer.append("\"\"");
					}
					if (k < names.length - 1) {
						buffer.append(",");
					}
				}
				buffer.append("}");
			}
		} else {
			buffer.append("\"\"");
		}
	}

	/**
	 * Matches exact class names, so subclasses and types such as Long or Date are not treated as
	 * scalars.
	 */
	private static boolean isBasicDataType(String Classname) {
		if (Classname.equals("java.lang.Double")
				|| Classname.equals("java.lang.Integer")
				|| Classname.equals("java.lang.Float")
				|| Classname.equals("java.lang.String")
				|| Classname.equals("java.math.BigDecimal")
				|| Classname.equals("java.lang.Boolean")) {
			return true;
		} else {
			return false;
		}
	}

	public KeyedCollection getOutput() {
		return output;
	}

	public void setOutput(KeyedCollection output) {
		this.output = output;
	}

}
