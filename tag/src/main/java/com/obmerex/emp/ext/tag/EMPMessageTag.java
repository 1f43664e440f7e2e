/*
 * Writes a script block that defines the JavaScript array SMsgConfig from CMISMessageLoader's
 * message configuration pool. Only messages whose code is in the codes list, or whose type is in
 * the types list, are kept. Each kept entry carries its code, level, isneed flag and a
 * description, translated for the current page and passed through escapeJsString. Entries come out
 * in the map's iteration order.
 */
package com.obmerex.emp.ext.tag;

import com.obmerex.emp.web.jsptags.EMPTagSupport;
import com.lanrovio.cmis.pub.language.LanguageManager;
import com.lanrovio.cmis.pub.msg.CMISMessage;
import com.lanrovio.cmis.pub.msg.CMISMessageLoader;
import com.lanrovio.cmis.pub.msg.domain.SMsg;

import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

public class EMPMessageTag extends EMPTagSupport {

	private static final long serialVersionUID = 252178964807096291L;

	private String codes = "";
	private String types = "";

	public int doStartTag() throws JspException {
		try {
			JspWriter out = pageContext.getOut();
			StringBuffer script = new StringBuffer("<script>\n var SMsgConfig=[");

			HashMap<String, SMsg> msgcfg = CMISMessageLoader.getMessageCfgPool();
			boolean firstrec = true;
			for (Iterator<String> itr = msgcfg.keySet().iterator(); itr.hasNext();) {
				String key = itr.next();
				SMsg _smsg = msgcfg.get(key);
				String _code = _smsg.getMsgCde();
				String _type = _smsg.getMsgTyp();
				boolean selected = false;

				// Both lists are comma separated and matched as whole items by wrapping each side
				// in commas: codes "E01,E02" becomes ",E01,E02,", which contains ",E02," but not
				// ",E0,". The type is only checked when the code does not match.
				if (codes != null && _code != null && ("," + codes + ",").indexOf("," + _code + ",") >= 0) {
					selected = true;
				} else if (types != null && _type != null && ("," + types + ",").indexOf("," + _type + ",") >= 0) {
					selected = true;
				}
				if (selected) {
					String msg = _smsg.getMsgDesc().trim();
					String level = _smsg.getMsgLevel();
					boolean isneed = CMISMessage.isNeed(_smsg);
					if (!firstrec) {
						script.append(",");
					} else {
						firstrec = false;
					}

					// 增加多语言转换
					String localMsg = LanguageManager.translation(pageContext, msg);

					script.append("{code:'").append(_code).append("',level:'").append(level).append("',isneed:'").append(isneed)
							.append("',desc:'").append(escapeJsString(localMsg) + "'").append("}");
				}
			}
			script.append("];\n</script>");
			// Nothing is written until the loop ends, so an exception in any entry, such as a null
			// description reaching trim, drops the whole script, and the tag body is still
			// evaluated.
			out.write(script.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return EVAL_BODY_INCLUDE;
	}

	public String getCodes() {
		return codes;
	}

	public void setCodes(String codes) {
		this.codes = codes;
	}

	public String getTypes() {
		return types;
	}

	public void setTypes(String types) {
		this.types = types;
	}

}
