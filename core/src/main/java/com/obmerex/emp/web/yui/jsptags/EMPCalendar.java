/*
 * Renders a date picker: doStartTag writes optional HTML markup and then a script block that
 * builds an EMP.widget.EMPCalendar object and configures it, all through the page's JspWriter.
 * Every element id comes from one base id, so the button, the popup div and the script variable
 * match up; for id "start" they are empCalendar_start_button, empCalendar_start_div and
 * empCalendar_start. In popup mode the tag writes its own button and hidden div; in any other mode
 * it attaches to an existing div named by divId. The tag has no body, and the setters must fill
 * its fields before doStartTag runs.
 */
package com.obmerex.emp.web.yui.jsptags;

import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.web.jsptags.EMPTagSupport;

import java.io.IOException;
import java.util.Calendar;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

public class EMPCalendar extends EMPTagSupport {
    private String id;
    /**
     * Only the exact value "popup" selects popup mode; any other value, including null, is handled
     * as fixed mode and requires divId.
     */
    private String type = "popup";
    /**
     * Only "threeInput" makes doStartTag pass the three field names held in inputYear, inputMonth
     * and inputDay to the script; any other value sends an empty options object.
     */
    private String inputType = "threeInput";
    private String divId;
    private boolean autoClose = true;
    private String title = "Choose a date:";
    private String inputYear = "year";
    private String inputMonth = "month";
    private String inputDay = "day";

    /*
     * (non-Javadoc)
     * 
     * @see javax.servlet.jsp.tagext.TagSupport#doStartTag()
     */
    public int doStartTag() throws JspException {
        JspWriter out = pageContext.getOut();
        StringBuffer sb = new StringBuffer();
        // A missing id is replaced with "auto" plus the current time in milliseconds. It is kept
        // in a local, so a later doStartTag on the same instance generates its own id.
        String id = this.id;
        if (id == null) {
            id = new StringBuilder("auto").append(
                    Calendar.getInstance().getTimeInMillis()).toString();
        }
        String buttonId = new StringBuilder("empCalendar_").append(id).append(
                "_button").toString();
        String divId = null;
        // Popup mode always gets a generated div, so the null check below can only fail in fixed
        // mode when no divId was set.
        if ("popup".equals(type)) {
            divId = new StringBuilder("empCalendar_").append(id).append("_div")
                    .toString();
        }
        else
            divId = this.divId;
        if (divId == null) {
            EMPLog
                    .log(EMPConstance.EMP_TAGLIB, EMPLog.ERROR, 0,
                            "EMPCalendar: [divId] should not be null when [type] is [fixed]!");
            // In that case nothing is written, so the page gets neither markup nor script for this
            // calendar.
            return SKIP_BODY;
        }
        String objectId = new StringBuilder("empCalendar_").append(id)
                .toString();
        String inputData = "";
        // With the defaults this yields year:"year",month:"month",day:"day", which becomes the
        // body of the third constructor argument; otherwise that argument is {}.
        if ("threeInput".equals(inputType)) {
            inputData = new StringBuilder("year:\"")
                    .append(inputYear)
                    .append("\",month:\"")
                    .append(inputMonth)
                    .append("\",day:\"")
                    .append(inputDay)
                    .append("\"").toString();
        }

        // calendar html element
        if ("popup".equals(type)) {
            // The wrapper is relatively positioned, so the hidden div inside it, absolutely placed
            // at left 0 and top 0, is placed against the wrapper that also holds the button.
            sb.append("<div style=\"display:inline;position:relative; \">\n");
            // The onclick returns false, so clicking the button does not submit an enclosing form.
            sb
                    .append(
                            new StringBuilder("<button id=\"").append(buttonId)
                                    .append(
                                            "\" style=\"width:25px\" onclick=\"return false\">>></button>\n")
                                    .toString());
            sb
                    .append(
                            new StringBuilder("<div id=\"").append(divId)
                                    .append(
                                            "\" style=\"overflow:visible;display:none; position:absolute; left:0px; top:0px;\"></div>\n")
                                    .toString());
            sb.append("</div>\n");
        }

        // calendar script element
        sb.append("<script>\n");
        // The calls run in order: construct, set the div, set the popup-only button and
        // auto-close, set the title, then render, so every setting is in place before render.
        sb.append(new StringBuilder("var ").append(objectId)
                .append(" = new EMP.widget.EMPCalendar(\"").append(id).append(
                        "\",\"").append(inputType).append("\",{").append(
                        inputData).append("});\n").toString());
        sb.append(new StringBuilder(objectId).append(".setDiv(\"").append(
                divId).append("\");\n").toString());
        if ("popup".equals(type)) {
            sb.append(new StringBuilder(objectId).append(".setButtonId(\"")
                    .append(buttonId).append("\");\n").toString());
            sb.append(new StringBuilder(objectId).append(".setAutoClose(")
                    .append(autoClose).append(");\n").toString());
        }
        sb.append(new StringBuilder(objectId).append(".setTitle(\"").append(
                title).append("\");\n").toString());
        sb.append(new StringBuilder(objectId).append(".render();\n").toString());
        sb.append("</script>");
        // A write failure is logged and swallowed, so the page goes on rendering without the
        // calendar instead of failing with a JspException.
        try {
            out.write(sb.toString());
        } catch (IOException e) {
            EMPLog.log(EMPConstance.EMP_TAGLIB, EMPLog.ERROR, 0,
                    "EMPCalendar: Output HTML via JSP Writer error!", e);
        }
        return SKIP_BODY;
    }

    public int doEndTag() throws JspException {
        return SKIP_BODY;
    }

    /**
     * @param autoClose
     *            the autoClose to set
     */
    public void setAutoClose(boolean autoClose) {
        this.autoClose = autoClose;
    }

    /**
     * @param id
     *            the id to set
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * @param inputDay
     *            the inputDay to set
     */
    public void setInputDay(String inputDay) {
        this.inputDay = inputDay;
    }

    /**
     * @param inputMonth
     *            the inputMonth to set
     */
    public void setInputMonth(String inputMonth) {
        this.inputMonth = inputMonth;
    }

    /**
     * @param inputType
     *            the inputType to set
     */
    public void setInputType(String inputType) {
        this.inputType = inputType;
    }

    /**
     * @param inputYear
     *            the inputYear to set
     */
    public void setInputYear(String inputYear) {
        this.inputYear = inputYear;
    }

    /**
     * @param title
     *            the title to set
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * @param type
     *            the type to set
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * @param divId
     *            the divId to set
     */
    public void setDivId(String divId) {
        this.divId = divId;
    }

}
