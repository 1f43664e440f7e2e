package com.obmerex.emp.ext.tag.page;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * What the Ext tags of one page register (request attribute EMP_PAGE_OBJECTS, created by
 * EMPExtPage): data tables by iColl name, related select groups, and related tabs as
 * "group.tab". EMPExtPage writes them out as the page's object definitions.
 */
public class EMPExtPageObjects {

	public static final String PARAM_NAME = "EMP_PAGE_OBJECTS";

	private List dataTables = new ArrayList();

	private List relatedSelectGroups = new ArrayList();

	private List relatedTabs = new ArrayList();

	public void addDataTable(String icollName) {
		dataTables.add(icollName);
	}

	public void addRelatedSelectGroups(Map group) {
		relatedSelectGroups.add(group);
	}

	public void addRelatedTabs(String tab) {
		relatedTabs.add(tab);
	}

	/**
	 * The definitions as the members of a script object: dataTables:[...],relatedSelectGroups:[...],relatedTabs:[...]
	 */
	public String getJsonDefine() {
		StringBuffer sb = new StringBuffer();
		sb.append("dataTables:");
		toJson(sb, dataTables);
		sb.append(",relatedSelectGroups:");
		toJson(sb, relatedSelectGroups);
		sb.append(",relatedTabs:");
		toJson(sb, relatedTabs);
		return sb.toString();
	}

	private static void toJson(StringBuffer sb, Object value) {
		if (value == null) {
			sb.append("null");
		} else if (value instanceof Map) {
			sb.append('{');
			Iterator it = ((Map) value).entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry) it.next();
				sb.append(entry.getKey()).append(':');
				toJson(sb, entry.getValue());
				if (it.hasNext())
					sb.append(',');
			}
			sb.append('}');
		} else if (value instanceof Collection) {
			sb.append('[');
			Iterator it = ((Collection) value).iterator();
			while (it.hasNext()) {
				toJson(sb, it.next());
				if (it.hasNext())
					sb.append(',');
			}
			sb.append(']');
		} else {
			String s = String.valueOf(value);
			sb.append('\'');
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&' || c < 0x20)
					sb.append(String.format("\\u%04x", (int) c));
				else
					sb.append(c);
			}
			sb.append('\'');
		}
	}
}
