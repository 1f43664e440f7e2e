/*
 * A JSP tag that writes a link button as an anchor element, unless the user lacks the permission
 * named by menuId and op. The markup gets an id, optional title and tip, and a data-options
 * attribute built with addAttributeToDataOptions plus the addOtherAttribute hook for subclasses.
 * It also gets an onclick handler and the translated text. When no onclick attribute is given, the
 * handler is derived from id as doXxx(this).
 */
package com.obmerex.emp.ext.tag.eui.button;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.ext.tag.eui.MISExtTagSupport;
import com.obmerex.emp.log.EMPLog;
import com.lanrovio.cmis.pub.language.LanguageManager;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

import org.apache.commons.lang.StringUtils;

public class Button extends MISExtTagSupport{
	protected String JqueryClass = "easyui-linkbutton";
	protected boolean isClick = true;// 是否默认被按钮的点击函数

	String id="";
	boolean idFromOp=false;
	boolean disable=false;
	boolean plain=false;
	String text="";
	String iconCls="";
	String iconAlign = "left";
	String op = "";
	String onclick = "";
	String title = "";
	String tip = "";
	String lapseTime = "";
	
	@Override
	public int doStartTag() throws JspException {
		try{
			// 获取用户权限, permission_act_list 中的项为 menuId-op
			try {
				String menuId = this.getDataValue("menuId");
				HttpServletRequest request = (HttpServletRequest) this.pageContext.getRequest();
				Context context = (Context) request.getAttribute(EMPConstance.ATTR_CONTEXT);
				List<String> perList = (List<String>) context.getDataValue("permission_act_list");

				// Permission entries take the form menuId-op, so menuId "M01" with op "add" needs
				// "M01-add", and a blank op skips the check. Any exception here, such as a missing
				// context or list, is only logged at DEBUG and the button is still rendered.
				if (op != null && op.trim().length() > 0) {
					if (!perList.contains(menuId + "-" + op)) {// 无权限的按钮不生成, 直接返回
						return EVAL_BODY_INCLUDE;
					}
				}
			} catch (Exception e) {
				EMPLog.log(EMPConstance.EMP_FLOW, EMPLog.DEBUG, 0, "根据按钮权限来判断是否需要生成按钮出错...", e);
			}
			
			StringBuffer sb = new StringBuffer();
			// An empty id falls back to op. idFromOp records this, so a tag instance used again
			// with a new op takes the new op as its id until setId sets an explicit one.
			if(idFromOp||id==null||id.length()==0){
				id = op;
				idFromOp = true;
			}
			sb.append("<a href=\"javascript:void(0)\" class=\"").append(this.getJqueryClass()).append("\" id=\"").append(id).append("\" ");
			if(!this.getTitle().equals("")){
				sb.append(" title=\"").append(this.getTitle()).append("\"");
			}
			if(!this.getTip().equals("")){
				sb.append(" tip=\"").append(this.getTip()).append("\"");
			}
			
			//处理data-options内容
			StringBuffer dataOptions = new StringBuffer();
			if(getIconCls()!=null)
				addAttributeToDataOptions(dataOptions,"iconCls", getIconCls(), true);
			if(getIconAlign()!=null)
				addAttributeToDataOptions(dataOptions,"iconAlign", getIconAlign(), true);
			// Booleans are always emitted because "false" is not blank, while the empty default
			// iconCls is skipped. The defaults with iconCls "icon-add" give
			// iconCls:'icon-add',iconAlign:'left',disabled:false,plain:false.
			addAttributeToDataOptions(dataOptions,"disabled", isDisable(), false);
			addAttributeToDataOptions(dataOptions,"plain", isPlain(), false);
			
			addOtherAttribute(dataOptions);

			sb.append("data-options=\"").append(getOptions(dataOptions)).append("\" ");

			if (this.isClick()) {
				// A non-empty lapseTime, such as "2000", puts ButtonDefaultClick(this, 2000);
				// before the handler.
				if(StringUtils.isNotEmpty(getLapseTime())){
					sb.append(" onclick=\"ButtonDefaultClick(this, "+ getLapseTime() +");").append(getButtonClickFunc()).append("\" ");
				}else{
					sb.append(" onclick=\"").append(getButtonClickFunc()).append("\" ");
				}
			} else {
				if(StringUtils.isNotEmpty(getLapseTime())){
					writeAttribute(sb,"onclick", "ButtonDefaultClick(this, " + getLapseTime() + ");" + getOnclick());
				}else{
					writeAttribute(sb,"onclick", getOnclick());
				}
			}

			sb.append(">").append(getText()).append(" </a>");

			this.outputContent(sb.toString());
		}catch(Exception e){
			e.printStackTrace();
		}

		return EVAL_BODY_INCLUDE;
	}
	
	public void addOtherAttribute(StringBuffer options){
		
	}
	
	protected String getButtonClickFunc(){
		StringBuffer sb = new StringBuffer();
		// Id "add" gives "doAdd(this)". An empty id makes substring throw, and doStartTag catches
		// that and writes nothing.
		sb.append("do").append(id.substring(0,1).toUpperCase()).append(id.substring(1)).append("(this)");
		return sb.toString();
	}

	public String getJqueryClass() {
		return JqueryClass;
	}

	public boolean isClick() {
		// A non-blank onclick attribute turns off the generated handler, whatever the isClick
		// field holds.
		if(this.getOnclick()!=null&& this.getOnclick().trim().length()>0)
			return false;
		return isClick;
	}

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
		this.idFromOp = false;
	}
	public boolean isDisable() {
		return disable;
	}

	public void setDisable(boolean disable) {
		this.disable = disable;
	}

	public boolean isPlain() {
		return plain;
	}

	public void setPlain(boolean plain) {
		this.plain = plain;
	}

	public String getText() {
		return LanguageManager.translation(this.pageContext, text);
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getIconCls() {
		return iconCls;
	}

	public void setIconCls(String iconCls) {
		this.iconCls = iconCls;
	}

	public String getIconAlign() {
		return iconAlign;
	}

	public void setIconAlign(String iconAlign) {
		this.iconAlign = iconAlign;
	}

	public String getOp() {
		return op;
	}

	public void setOp(String op) {
		this.op = op;
	}

	public String getOnclick() {
		return onclick;
	}

	public void setOnclick(String onclick) {
		this.onclick = onclick;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTip() {
		return tip;
	}

	public void setTip(String tip) {
		this.tip = tip;
	}

	public String getLapseTime() {
		return lapseTime;
	}

	public void setLapseTime(String lapseTime) {
		this.lapseTime = lapseTime;
	}

	
}
