/*
 * Maps task XML element names to fully qualified class names for GeneralComponentParser. TaskGroup
 * and TaskModel both map to TaskGroup, RelativeTask and relatedTask both map to RelativeTask, and
 * TaskInfo, helpItem and advert map to their own classes.
 */
package com.obmerex.emp.web.taskInfo;

import com.obmerex.emp.component.factory.ComponentFactory;
import com.obmerex.emp.component.xml.GeneralComponentParser;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.log.EMPLog;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class TaskInfoParser extends GeneralComponentParser {

	public TaskInfoParser() {

	}

	public TaskInfoParser(ComponentFactory componentFactory) {
		super(componentFactory);
	}

	/* (non-Javadoc)
	 * @see com.obmerex.emp.component.xml.GeneralComponentParser#getClassName(org.w3c.dom.Document, org.w3c.dom.Node)
	 */
	public String getClassName(Document document, Node node) {
		// Matching is case-sensitive, so RelatedTask matches none of these names.
		String nodeName = node.getNodeName();
		if ("TaskGroup".equals(nodeName)||"TaskModel".equals(nodeName)) {
			return "com.obmerex.emp.web.taskInfo.TaskGroup";
		}
		if ("TaskInfo".equals(nodeName)) {
			return "com.obmerex.emp.web.taskInfo.TaskInfo";
		}
		if ("RelativeTask".equals(nodeName)) {
			return "com.obmerex.emp.web.taskInfo.RelativeTask";
		}
		if ("relatedTask".equals(nodeName)) {
			return "com.obmerex.emp.web.taskInfo.RelativeTask";
		}
		if ("helpItem".equals(nodeName)) {
			return "com.obmerex.emp.web.taskInfo.HelpItem";
		}
		if ("advert".equals(nodeName)) {
			return "com.obmerex.emp.web.taskInfo.AdvertInfo";
		}

		// An unknown element is logged and yields null rather than an exception.
		EMPLog.log(EMPConstance.EMP_CORE, EMPLog.ERROR, 0,
				"Unknow Element named [" + nodeName
						+ "] in parsing TaskInfo!", null);
		return null;
	}

}
