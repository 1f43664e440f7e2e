/*
 * Renders the request's data as one JSON object, written as UTF-8 bytes to the response. render
 * picks a keyed collection (the configured output if set, otherwise the context's root data
 * element) and walks its keys. It skips "_ServletRequest" and every element that is not a
 * DataField, and passes each remaining field to getDataFieldJson, which appends "name":value to
 * the shared buffer. Leaf values become quoted strings after CMISJSONUtil.normalizeString, a
 * CMISDomain becomes an object built from its data map, and a List becomes an array of the
 * CMISDomain entries it holds. Any exception is logged and not rethrown.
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

/**
 * @desc 自定义JSON格式输出视图
 * */
public class JSONExtView extends AbstractView {

	/**
	 * Optional collection that supplies the key names to emit; it stays null unless setOutput is
	 * called.
	 */
	private KeyedCollection output;

	// 用于List<CMISDomain>
	@SuppressWarnings({ "rawtypes" })
	public void render(Map model, HttpServletRequest request, HttpServletResponse response, String jspRootPath) {

		try {
			Context context = (Context) model.get(EMPConstance.ATTR_CONTEXT);

			KeyedCollection outputKColl = output;
			// With no configured output, every key of the context's own root collection is
			// emitted.
			if (outputKColl == null) {
				outputKColl = (KeyedCollection) context.getDataElement();
			}

			StringBuffer buffer = new StringBuffer();
			// Keys are copied to an array once, so output order follows the collection's keySet
			// iteration.
			Object[] dataNames = outputKColl.keySet().toArray();
			buffer.append("{");
			String dataName;
			for (int i = 0; i < dataNames.length; ++i) {

				dataName = dataNames[i].toString();
				if ("_ServletRequest".equalsIgnoreCase(dataName)) {
					continue;
				}
				DataElement dataElement = outputKColl.getDataElement(dataName);

				if (dataElement instanceof DataField) {
					// 已有字段时先写分隔符
					if (buffer.length() > 1) {
						buffer.append(",");
					}
					// The field is looked up again in the context by name, so a configured output
					// supplies only the names and the context supplies the values.
					DataField field = (DataField) context.getDataElement(dataElement.getName());
					getDataFieldJson(field, buffer);
				}

			}

			buffer.append("}");
			System.out.println(buffer.toString());

			// The header is added before the body is written.
			response.addHeader("Cache-Control", "no-cache");
			response.getOutputStream().write(buffer.toString().getBytes("UTF-8"));

		} catch (Exception e) {
			EMPLog.log(EMPConstance.EMP_MVC, EMPLog.ERROR, 0, "Failed to return the jsonView!", e);
		}

	}

	@SuppressWarnings({ "rawtypes" })
	public void getDataFieldJson(DataField field, StringBuffer buffer) throws Exception {
		// The name is written as given, followed by a colon, before the value.
		buffer.append(new StringBuilder("\"").append(field.getName()).append("\":").toString());
		Object value = field.getValue();
		// A null value is written as an empty string "" rather than JSON null.
		if (value == null) {
			buffer.append("\"").append("\"");
			return;
		}
		String className = value.getClass().getName();
		// Numbers and booleans are quoted as well; for example, Integer 5 is written as "5".
		if (isBasicDataType(className)) {
			buffer.append(new StringBuilder("\"").append(CMISJSONUtil.normalizeString(value.toString())).append("\"")
					.toString());
		} else {
			if (value instanceof List) {
				List objectList = (List) value;
				buffer.append("[");
				if (objectList != null && objectList.size() > 0) {

					for (int i = 0; i < objectList.size(); ++i) {
						Object dataField = objectList.get(i);
						if (dataField instanceof CMISDomain) {
							// A comma is needed only when an element has already been written
							// after '['. Entries that are not CMISDomain are skipped and add
							// nothing.
							if (buffer.charAt(buffer.length() - 1) != '[') {
								buffer.append(",");
							}
							buffer.append("{");

							CMISDomain dd = (CMISDomain) dataField;
							Object[] names = dd.getDataMap().keySet().toArray();
							for (int k = 0; k < names.length; ++k) {
								String name = names[k].toString();
								Object fieldValue = dd.getDataMap().get(name);
								buffer.append(new StringBuilder("\"").append(name).append("\":").toString());
								if (fieldValue != null) {
									buffer.append(new StringBuilder("\"")
											.append(CMISJSONUtil.normalizeString(fieldValue.toString())).append("\"")
											.toString());
								} else {
									buffer.append("\"").append("\"");
								}

								// Entries are separated by commas, with none after the last; an
								// empty data map yields {}.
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
				for (int k = 0; k < names.length; ++k) {
					String name = names[k].toString();
					Object fieldValue = dd.getDataMap().get(name);
					buffer.append(new StringBuilder("\"").append(name).append("\":").toString());
					if (fieldValue != null) {
						buffer.append(new StringBuilder("\"")
								.append(CMISJSONUtil.normalizeString(fieldValue.toString())).append("\"").toString());
					} else {
						buffer.append("\"").append("\"");
					}

					if (k < names.length - 1) {
						buffer.append(",");
					}
				}
				buffer.append("}");
			} else {
				// Any other type falls back to its quoted toString().
				buffer.append("\"").append(CMISJSONUtil.normalizeString(value.toString())).append("\"");
			}
		}
	}

	/**
	 * Matches exact class names only, so a subclass of BigDecimal reaches the toString fallback
	 * instead.
	 */
	private static boolean isBasicDataType(String Classname) {
		if (Classname.equals("java.lang.Double") || Classname.equals("java.lang.Integer")
				|| Classname.equals("java.lang.Float") || Classname.equals("java.lang.String")
				|| Classname.equals("java.math.BigDecimal") || Classname.equals("java.lang.Boolean")) {
			return true;
		}

		return false;
	}

	public void setOutput(KeyedCollection output) {
		this.output = output;
	}

}
