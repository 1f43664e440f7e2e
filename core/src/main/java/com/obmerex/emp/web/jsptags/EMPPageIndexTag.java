/*
 * Writes a pager for paged query results as one block of HTML or WML links. doStartTag reads the
 * record count and the zero-based current page from the data context, derives the page count from
 * maxLine, and builds a base URL from action plus the values of the first five dataNames. addURL
 * appends the target page number, passes the URL through getGetURL and emits the anchor, while
 * parsePageLabel fills placeholders in the summary label. recordSize, currentPage and the page
 * bounds are fields, so a blank data value leaves the previous value in place.
 */
package com.obmerex.emp.web.jsptags;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.Tag;

public class EMPPageIndexTag extends EMPTagSupport {
	/**
	 * Order matters: every entry but the last is copied into the base URL, and the last names the
	 * page parameter appended by addURL, so that name comes from here, not from
	 * targetPageDataName.
	 */
	String dataNames[] = new String[] { "firstKey", "lastKey", "pageMode",
			"recordSize", "currentPage", "targetPage" };
	String jumpPageLabel = null;
	String enquiryPageLabel = null;
	String previousLabel = "<<", nextLabel = ">>", toFirstLabel = "|<",
			toLastLabel = ">|";
	
    // 从外面传入的参数
    private String recordSizeDataName = "recordSize";
    private String targetPageDataName = "targetPage";
	
	// 总共的记录数
	int recordSize = 0;
	/**
	 * Records per page, the divisor for totalPage; maxPageNum below is how many page numbers one
	 * window shows.
	 */
	int maxLine = 1;
	int totalPage = 1;
    int currentPage = 0, maxPageNum = 5, startPage = 1, endPage = 1;
	private EMPFormTag form;

	private String action = null;

    /**
     * 父标签为表单时取得其客户端类型
     */
	public void setParent(Tag tag) {
		// Only a form parent supplies the client type. Other parents leave cltType and form null.
		super.setParent(tag);
		form = null;
		this.cltType = null;
		if (tag instanceof EMPFormTag)
		{
			form = (EMPFormTag) tag;
			this.cltType = form.getCltType();
		}
	}

	/*
	 * 输出翻页导航链接
	 */
	public int doStartTag() throws JspException {
		JspWriter out = pageContext.getOut();
		StringBuffer buffer = new StringBuffer();
		// These locals shadow the label fields: the fields keep the configured keys, the locals
		// hold the resolved text for this render.
		String url, enquiryPageLabel = null;

		// 取得各Label的资源值
		String previousLabel = getResourceValue(this.previousLabel);
		String nextLabel = getResourceValue(this.nextLabel);
		String toFirstLabel = getResourceValue(this.toFirstLabel);
		String toLastLabel = getResourceValue(this.toLastLabel);

		// 从查询表单中获取recordSize
		try {
			// Only IOException is caught below, so a non-numeric count or page value leaves
			// doStartTag as a NumberFormatException.
			String sizeStr = getDataValue(recordSizeDataName);
			if (sizeStr != null && sizeStr.trim().length() != 0) {
				recordSize = Integer.parseInt(sizeStr);
			}

			String targetPageStr = getDataValue(targetPageDataName);
			if (targetPageStr != null && targetPageStr.trim().length() != 0) {
				currentPage = Integer.parseInt(targetPageStr);
			}

			// 计算总页数
			totalPage = recordSize / maxLine;
			if (recordSize > totalPage * maxLine)
				totalPage++;

			// 解析页码提示信息
			enquiryPageLabel = parsePageLabel(getResourceValue(this.enquiryPageLabel));
			
			// url 的值是当前action的网址
			url = this.action;
			
			// 建立翻页的URL模版
			for(int i= 0; i<dataNames.length -1;i++){
				if(url.indexOf('?') == -1)
				    url += "?"+ dataNames[i]+"="+encodeParam(this.getDataValue(dataNames[i]));
				else
			        url += "&"+ dataNames[i]+"="+encodeParam(this.getDataValue(dataNames[i]));
			}

			// 初始化各类URL连接,并插入字符串
			if (currentPage > 0) {
				addURL(buffer, url, toFirstLabel, 0);
				addURL(buffer, url, previousLabel, currentPage - 1);
			} else {
				buffer.append(toFirstLabel);
				buffer.append("&nbsp;");
				buffer.append(previousLabel);
				buffer.append("&nbsp;");
			}

			/**
			 * calculate the start page.
			 */
			startPage = currentPage / maxPageNum * maxPageNum + 1;
			startPage = startPage == 0 ? 1 : startPage;
			endPage = startPage + maxPageNum - 1;
			if (endPage > totalPage)
				endPage = totalPage;
			for (int i = startPage; i <= endPage; i++) {
				// Numbers shown are one-based while link targets stay zero-based, so the current
				// page appears as currentPage + 1 without a link.
				if (i == currentPage + 1)
					buffer.append(String.valueOf(i));
				else
					addURL(buffer, url, String.valueOf(i), i - 1);
				buffer.append("&nbsp;");
			}

			// With zero pages the number loop runs from 1 to 0 and draws nothing, and currentPage
			// 0 is not below -1, so next and last stay plain text.
			if (currentPage < totalPage - 1) {
				addURL(buffer, url, nextLabel, currentPage + 1);
				addURL(buffer, url, toLastLabel, totalPage - 1);
			} else {
				buffer.append(nextLabel);
				buffer.append("&nbsp;");
				buffer.append(toLastLabel);
				buffer.append("&nbsp;");
			}
			buffer.append(enquiryPageLabel);
			out.write(buffer.toString());
		} catch (IOException e) {
			// do nothing
		}

		return EVAL_BODY_INCLUDE;
	}

	private String encodeParam(String value) {
		try {
			// String.valueOf turns a null data value into the text "null", which is then sent as
			// the parameter value.
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e.getMessage());
		}
	}

	/**
	 * add a component to generate a slide page link
	 * 
	 * @param buffer
	 * @param url
	 * @param label
	 * @param targetPage
	 */
	private void addURL(StringBuffer buffer, String url, String label,
			int targetPage) {
        int idx = dataNames.length - 1;
        
        String aurl;
        if(url.indexOf('?') == -1)
            aurl = url + "?"+ dataNames[idx]+"="+targetPage;
        else
            aurl = url + "&"+ dataNames[idx]+"="+targetPage;
		
		aurl = super.getGetURL(aurl);
		buffer.append("<a href=\"");
        // WML is XML, so '&' in the href is written as &amp;. replaceAll skips past each inserted
        // entity.
        if("wml".equals(cltType))
            buffer.append(replaceAll(aurl, "&", "&amp;"));
        else
            buffer.append(aurl);
		// Non-WML output gets a clickHref onClick handler; WML anchors carry only the href.
		if (!"wml".equals(cltType))
			buffer.append("\" onClick=\"return clickHref(this);\" ");
		else
			buffer.append("\" ");
		
		if(CSSClass!=null){
			buffer.append("class=\"");
			buffer.append(CSSClass);
			buffer.append("\"");
		}
		buffer.append(">");
		buffer.append(label);
		buffer.append("</a>&nbsp;\n");
	}

	/**
	 * parse the "#[PARA];" string, and make the corresponding replacement.
	 * 
	 * @param src
	 *            the input text
	 * @return the converted text.
	 */
	private String parsePageLabel(String src) {
		String enquiryPageLabel = src;
		if (enquiryPageLabel == null || enquiryPageLabel.trim().length() == 0)
			return enquiryPageLabel;
		// "#currentPage;"
		enquiryPageLabel = parsePageLabel(enquiryPageLabel, "currentPage",
				String.valueOf(currentPage + 1));
		// "#totalPage;"
		enquiryPageLabel = parsePageLabel(enquiryPageLabel, "totalPage",
				String.valueOf(totalPage));
		// "#recordSize;"
		enquiryPageLabel = parsePageLabel(enquiryPageLabel, "recordSize",
				String.valueOf(recordSize));
		// "#maxLine;"
		enquiryPageLabel = parsePageLabel(enquiryPageLabel, "maxLine",
				String.valueOf(maxLine));
		return enquiryPageLabel;
	}

	/**
	 * Replaces only the first "#sign;" occurrence; the +2 skips the '#' and ';'. "Page
	 * #currentPage; of #totalPage;" with currentPage 0 and totalPage 3 becomes "Page 1 of 3".
	 */
	private String parsePageLabel(String text, String sign, String value) {
		int idx = text.indexOf("#" + sign + ";");
		if (idx < 0)
			return text;

		String frontStr = text.substring(0, idx);
		String behindStr = text.substring(idx + sign.length() + 2);
		return frontStr + value + behindStr;
	}

	/**
	 * @param maxPageIdxNum
	 *            要设置的 maxPageNum
	 */
	public void setMaxPageNum(String maxPageIdxNum) {
		// Parsed with Integer.parseInt, so a non-numeric attribute value throws
		// NumberFormatException when the tag is set up.
		this.maxPageNum = Integer.parseInt(maxPageIdxNum);
	}

	/**
	 * @param enquiryPageLabel
	 *            要设置的 enquiryPageLabel
	 */
	public void setEnquiryPageLabel(String enquiryPageLabel) {
		this.enquiryPageLabel = enquiryPageLabel;
	}

	/**
	 * @param jumpPageLabel
	 *            要设置的 jumpPageLabel
	 */
	public void setJumpPageLabel(String jumpPageLabel) {
		this.jumpPageLabel = jumpPageLabel;
	}

	/**
	 * @param line
	 *            要设置的 maxLine
	 */
	public void setMaxLine(String line) {
		this.maxLine = Integer.parseInt(line);
	}


	/**
	 * @return Returns the action.
	 */
	public String getAction() {
		return action;
	}
	/**
	 * @param action The action to set.
	 */
	public void setAction(String action) {
		this.action = action;
	}

	/**
	 * @return 返回 nextLabel。
	 */
	public String getNextLabel() {
		return nextLabel;
	}
	/**
	 * @param nextLabel 要设置的 nextLabel。
	 */
	public void setNextLabel(String nextLabel) {
		this.nextLabel = nextLabel;
	}
	/**
	 * @return 返回 previousLabel。
	 */
	public String getPreviousLabel() {
		return previousLabel;
	}
	/**
	 * @param previousLabel 要设置的 previousLabel。
	 */
	public void setPreviousLabel(String previousLabel) {
		this.previousLabel = previousLabel;
	}
	/**
	 * @return 返回 toFirstLabel。
	 */
	public String getToFirstLabel() {
		return toFirstLabel;
	}
	/**
	 * @param toFirstLabel 要设置的 toFirstLabel。
	 */
	public void setToFirstLabel(String toFirstLabel) {
		this.toFirstLabel = toFirstLabel;
	}
	/**
	 * @return 返回 toLastLabel。
	 */
	public String getToLastLabel() {
		return toLastLabel;
	}
	/**
	 * @param toLastLabel 要设置的 toLastLabel。
	 */
	public void setToLastLabel(String toLastLabel) {
		this.toLastLabel = toLastLabel;
	}

    public String getRecordSizeDataName() {
        return recordSizeDataName;
    }

    public void setRecordSizeDataName(String recordSizeDataName) {
        this.recordSizeDataName = recordSizeDataName;
    }

    public String getTargetPageDataName() {
        return targetPageDataName;
    }

    public void setTargetPageDataName(String targetPageDataName) {
        this.targetPageDataName = targetPageDataName;
    }
}
