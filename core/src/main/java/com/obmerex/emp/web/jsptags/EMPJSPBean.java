/*
 * Turns attributes set on the held servlet request (resource map, locale, session manager, portlet
 * response, data context, data-type map) into localized labels, URLs, data values and formatted
 * strings for JSP code. URL building has a portlet path, taken when a portlet RenderResponse
 * attribute is present, and a servlet path through getURL, which prefers a SessionManager over the
 * container's encodeURL. Most failed lookups fall back to the input or null, logging at DEBUG;
 * getDataElement throws instead. XMLDecode and replaceAll work on strings alone.
 */
package com.obmerex.emp.web.jsptags;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.data.DataElement;
import com.obmerex.emp.datatype.EMPDataType;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.session.SessionManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.portlet.PortletURL;
import javax.portlet.RenderResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EMPJSPBean {
	/**
	 * Read by every other method; after the no-arg constructor, initialize must run first or each
	 * lookup dereferences null.
	 */
	private HttpServletRequest request;
	private HttpServletResponse response;

	public EMPJSPBean() {

	}

	public EMPJSPBean(HttpServletRequest request, HttpServletResponse response) {
		this.request = request;
		this.response = response;
	}

	/**
	 * 初始化JSPBean,用于在程序内部的JSPBean的初始化
	 */
	public void initialize(HttpServletRequest request,
			HttpServletResponse response) {
		this.request = request;
		this.response = response;
	}

	/**
	 * 通过servlet request中的资源定义取得资源值
	 */
	public String getResourceValue(String resId) {
		if (resId == null)
			return resId;
		// A leading '@' is dropped, so "@title" and "title" look up the same entry.
		if (resId.length() > 0 && resId.charAt(0) == '@')
			resId = resId.substring(1);
		// 如果在request中传入ResourceBean,则使用
		HashMap resources = (HashMap) request
				.getAttribute(EMPConstance.ATTR_RESOURCE);
		if (resources == null) {
			System.out.println("External Resource  not initialized!");
			return resId;
		}
		// The key passed to ResourceDefine is the full Locale.toString form, e.g. "zh_CN" or
		// "en_US", not just the language code.
		String language = getLanguage();
		ResourceDefine res = (ResourceDefine) resources.get(resId);
		// Every fallback returns the key after '@' removal, so a missing translation shows the key
		// itself on the page.
		if (res == null)
			return resId;
		String value = res.getResource(language);
		if (value == null) {
			System.out.println("External Resource  for [" + resId
					+ "] language [" + language + "] not found!");
			value = resId;
		}
		return value;		
	}

	/**
	 * 通过servlet request中的Locale取得语言,未设置时使用默认Locale
	 * 
	 */
	public String getLanguage() {
		String language = null;
		Locale locale = (Locale) request.getAttribute(EMPConstance.ATTR_LOCALE);
		if (locale == null) {
			locale = Locale.getDefault();
		}
		language = locale.toString();
		return language;
	}

	/**
	 * 获取context path,该路径下是web目录
	 * 
	 */
	public String getContextPath() {
		String retURL = request.getContextPath() + "/";
		return retURL;
	}

	/**
	 * 获取当前Div Id
	 * 
	 */
	public String getContentDivId() {
		return (String) request.getAttribute(EMPConstance.ATTR_CONTENT_DIVID);
	}

	/**
	 * get the file access url
	 * 
	 * @param srcURL
	 * @return
	 */
	public String getFileURL(String srcURL) {
		// No encoding is applied: "img/a.png" under context "/app" becomes "/app/img/a.png" with
		// no session id, unlike getURL.
		String retURL = request.getContextPath() + "/" + srcURL;
		return retURL;

	}

	public String getURL(String srcURL, String method) {
		SessionManager sessionManager = (SessionManager) request
				.getAttribute(EMPConstance.ATTR_SESSION_MGR);
		// When a SessionManager is present it alone encodes the path and response.encodeURL is
		// skipped; either way the context path and "/" are prefixed.
		if (sessionManager != null) {
			String retURL = request.getContextPath()
					+ "/"
					+ sessionManager.encodeURL(request, response,
							srcURL, method);
			return retURL;
		}
		String retURL = request.getContextPath() + "/" + response.encodeURL(srcURL);
		return retURL;
	}

	/**
	 * @param srcURL
	 * @return 提交用的URL,portlet环境下为action URL
	 */
	public String getPostURL(String srcURL) {
		Object resObj = request.getAttribute(EMPConstance.ATTR_PORTLET_RESPONSE);
		if(resObj!=null){
			RenderResponse pRes = (RenderResponse)resObj;
			// In a portlet the target path travels as the "action" parameter of a new action URL
			// rather than in the URL path.
			PortletURL aUrl = pRes.createActionURL();
			aUrl.setParameter("action", srcURL);
			return(aUrl.toString());
		}
		else
			return getURL(srcURL, "POST");
	}
	
	/**
	 * @param srcURL
	 * @return GET方式访问的URL
	 */
	protected String getGetURL(String srcURL){
		Object resObj = request.getAttribute(EMPConstance.ATTR_PORTLET_RESPONSE);
		if(resObj!=null){
			RenderResponse pRes = (RenderResponse)resObj;
			// The SessionManager is not consulted on the portlet path.
			return(pRes.encodeURL(request.getContextPath() + "/" + srcURL));
		}
		else
			return(getURL(srcURL, "GET"));	
	}
	
	public String getAppendPostField(String targetClient) {
		SessionManager sessionManager = (SessionManager) request
				.getAttribute(EMPConstance.ATTR_SESSION_MGR);
		if (sessionManager != null) {
			return sessionManager.getAppendPostField(request, targetClient);
		}
		return "";
	}

	public String getDataValue(String dataName) {
		try {
			Context context = (Context) request
					.getAttribute(EMPConstance.ATTR_CONTEXT);
			if (context == null)
				return null;

			// Any exception, including a stored value that is not a String, is caught below,
			// logged at DEBUG and turned into null.
			return (String) context.getDataValue(dataName);
		} catch (Exception e) {
			EMPLog.log(EMPConstance.EMP_MVC, EMPLog.DEBUG, 0,
					"Failed to get dataValue for " + dataName, e);
			return null;
		}
	}

	public DataElement getDataElement(String dataName) throws Exception {
		Context context = (Context) request
				.getAttribute(EMPConstance.ATTR_CONTEXT);
		if (context != null)
			return context.getDataElement(dataName);

		throw new EMPException(EMPConstance.ATTR_CONTEXT
				+ " attribute not set!");
	}

	/**
	 * @param value
	 * @param type
	 * @return
	 */
	public String formatValue(String value, String type) {
		try {
			Map dataTypeDefMap = (Map) request
					.getAttribute(EMPConstance.ATTR_DATA_TYPE);
			
			// A missing map attribute or type entry raises an exception that the catch turns into
			// the unformatted value.
			EMPDataType dataType = (EMPDataType) dataTypeDefMap.get(type);
			return dataType.getStringValue(value,null);
		} catch (Exception e) {
			EMPLog
					.log(EMPConstance.EMP_TAGLIB, EMPLog.DEBUG, 0,
							"failed to conver data value [" + value
									+ "] to type [" + type + "]", e);
			return value;
		}
	}

	public EMPDataType getDataType(String type) {
		try {
			Map dataTypeDefMap = (Map) request
					.getAttribute(EMPConstance.ATTR_DATA_TYPE);
			EMPDataType dataType = (EMPDataType) dataTypeDefMap.get(type);
			return dataType;
		} catch (Exception e) {
			EMPLog.log(EMPConstance.EMP_TAGLIB, EMPLog.DEBUG, 0,
					"failed to get data Type [" + type + "]", e);
			return null;
		}
	}

	/**
	 * Transfer the XML string and XML comment character into normal string.
	 * 
	 * @param src
	 *            XML String, the text between XML tags.
	 * @return Normal string.
	 */
	protected String XMLDecode(String src) {
		if(src.indexOf('&') == -1)		//从耗时的角度考虑,先简单地做个判定，排除无变化的字符串
			return src;
			
		String dst;
		// Only these four entities are decoded; any other '&' sequence, such as a numeric
		// character reference, is left unchanged.
		dst = replaceAll(src, "&gt;", ">");
		dst = replaceAll(dst, "&lt;", "<");
		dst = replaceAll(dst, "&quot;", "\"");
		// Unescape &amp; last, so "&amp;lt;" ends as "&lt;" and not "<", which would happen if
		// &amp; were replaced first.
		dst = replaceAll(dst, "&amp;", "&");
		return dst;
	}

	protected String replaceAll(String src, String regx, String replacement) {
		String dst = src;
		int len = regx.length();
		// 从上次替换之后继续查找,避免替换串中含有被替换串时重复替换
		int from = 0;

		while (true) {
			// Matching is literal via indexOf, not a regular expression: "&gt;" in "a&gt;b" is
			// found at 1, giving "a>b".
			int idx = dst.indexOf(regx, from);
			if (idx == -1)
				return dst;
			dst = dst.substring(0, idx) + replacement
					+ dst.substring(idx + len);
			// Resume after the inserted text, so a replacement that contains the pattern is not
			// matched again. "a&b" with "&" to "&amp;" sets from to 6, past the new entity.
			from = idx + replacement.length();
		}
	}

}
