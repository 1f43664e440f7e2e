/*
 * Tag that renders a step bar from the Step tags nested in its body. doStartTag empties the list,
 * and each child Step adds a copy of itself through addStep while the body runs. doEndTag then
 * builds the whole markup at once: a container div whose data options hold the bar settings plus a
 * steps array, a placeholder list, and one empty div per step. The output depends on the children
 * running before the end tag.
 */
package com.obmerex.emp.ext.tag.eui.extfunction.layout;

import com.obmerex.emp.ext.tag.eui.MISExtTagSupport;

import java.util.Vector;

import javax.servlet.jsp.JspException;

/**
 * 步骤条容器
 *
 */
public class Steps extends MISExtTagSupport {

	private static final long serialVersionUID = 6730490743720397527L;
	protected String cssClass = "easyui-steps";
	protected String id = null;
	protected Vector steps = new Vector();
	protected String onFinish=null;
	protected int step = 0;
	protected String undoneMsg=null;
	protected String confirmMsg=null;
	protected String dataOptions="";
	protected String style = null;

	@Override
	public int doStartTag() throws JspException {
		// Clearing at start keeps steps from an earlier use of this handler out of the new bar.
		steps.clear();
		return EVAL_BODY_INCLUDE;
	}
	
	@Override
	public int doEndTag() throws JspException {
		StringBuffer content = new StringBuffer();
		content.append(" <div ");
		this.writeAttribute(content, "id", getId());
		this.writeAttribute(content, "class", getCssClass());
		this.writeAttribute(content, "style", getStyle());
		// Starts from the raw dataOptions string, then appends the named settings; the two
		// messages are quoted, while onFinish and step are written bare.
		StringBuffer options = new StringBuffer(this.getDataOptions());
		this.addAttributeToDataOptions(options, "onFinish", getOnFinish(), false);
		this.addAttributeToDataOptions(options, "step", getStep(), false);
		this.addAttributeToDataOptions(options, "undoneMsg", getUndoneMsg(), true);
		this.addAttributeToDataOptions(options, "confirmMsg", getConfirmMsg(), true);
		StringBuffer stepsOptions = new StringBuffer();
		// Brackets and commas are placed by index, so two steps give [{…},{…}]. With no steps the
		// buffer stays empty and the steps option gets an empty value.
		for (int i = 0; i < steps.size(); i++) {
			if (i > 0) {
				stepsOptions.append(",");
			} else {
				stepsOptions.append("[");
			}
			Step step = (Step) steps.get(i);
			step.renderStepOptions(stepsOptions);
			if (i == steps.size() - 1) {
				stepsOptions.append("]");
			}
		}
		this.addAttributeToDataOptions(options, "steps", stepsOptions, false);
		content.append(" data-options=\"").append(this.getOptions(options)).append("\">\n");
		content.append("<div class=\"flow-steps-div\"><ul class=\"flow-steps\"></ul></div>\n");
		// Step divs are written in the order the children registered, matching the order of the
		// entries in the steps array.
		for (int i = 0; i < steps.size(); i++) {
			if (i > 0) {
				stepsOptions.append(",");
			}
			Step step = (Step) steps.get(i);
			step.renderStepHtml(content);
		}
		content.append("</div>\n");
		this.outputContent(content.toString());
		return SKIP_BODY;
	}

	public void addStep(Step step) {
		steps.addElement(step);
	}

	public String getCssClass() {
		return cssClass;
	}

	public void setCssClass(String cssClass) {
		this.cssClass = cssClass;
	}

	@Override
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Vector getSteps() {
		return steps;
	}

	public void setSteps(Vector steps) {
		this.steps = steps;
	}

	public String getOnFinish() {
		return onFinish;
	}

	public void setOnFinish(String onFinish) {
		this.onFinish = onFinish;
	}

	public int getStep() {
		return step;
	}

	public void setStep(int step) {
		this.step = step;
	}

	public String getUndoneMsg() {
		return undoneMsg;
	}

	public void setUndoneMsg(String undoneMsg) {
		this.undoneMsg = undoneMsg;
	}

	public String getConfirmMsg() {
		return confirmMsg;
	}

	public void setConfirmMsg(String confirmMsg) {
		this.confirmMsg = confirmMsg;
	}

	public String getDataOptions() {
		return dataOptions;
	}

	public void setDataOptions(String dataOptions) {
		this.dataOptions = dataOptions;
	}

	public String getStyle() {
		return style;
	}

	public void setStyle(String style) {
		this.style = style;
	}
	
}
