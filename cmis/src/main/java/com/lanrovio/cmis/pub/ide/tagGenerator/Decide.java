/*
 * Turns null or blank input into empty text; otherwise returns the value as given, or builds a
 * quoted attribute pair such as name="v" with a trailing space.
 */
package com.lanrovio.cmis.pub.ide.tagGenerator;

public class Decide {
	static Object decideNull(String value) {
		if (value == null || value.trim().length() == 0)
			return "";
		return value;
	}

	static Object decideNull(String attrName, String value) {
		if (value == null
				|| value.trim().length() == 0
				|| attrName == null
				|| attrName.trim().length() == 0)
			return "";
		return attrName + "=\"" + value + "\" ";
	}

}
