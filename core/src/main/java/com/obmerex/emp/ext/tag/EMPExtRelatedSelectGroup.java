/*
 * Collects related selects and hands them to the page object registry. doStartTag empties the
 * select list, and the child select tags add their ids while the body runs. doEndTag builds a map
 * of id, final url, needCache and a copy of the select ids, then passes it to the EMP_PAGE_OBJECTS
 * request attribute.
 */
package com.obmerex.emp.ext.tag;

import com.obmerex.emp.ext.tag.page.EMPExtPageObjects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.jsp.JspException;

/**
 * 关联下拉的组标签，其下必须包含若干个关联下拉标签。
 * 
 * 
 */
public class EMPExtRelatedSelectGroup extends EMPExtTagSupport{

    private static final long serialVersionUID = 1L;

    protected String url = null;
    protected String reqParams;
    
    /**
     * This is kept as a string and is put into the map unchanged.
     */
    protected String needCache = "true";
    
    List selects = new ArrayList();


    public void addLinkSelect(String selectName) {
        selects.add(selectName);
    }

    public int doStartTag() throws JspException {
        // Ids left over from an earlier use of the same instance are dropped before the children
        // add theirs.
        selects.clear();
        return EVAL_BODY_INCLUDE;
    }

    public int doEndTag() throws JspException {
        HashMap map = new HashMap();
        map.put("id", id);
        // The local copy keeps the url attribute unchanged, so reqParams is not added twice if the
        // tag is rendered again. When reqParams is set, url must be non-null. For example,
        // "a.do?x=1" with "y=2" becomes "a.do?x=1&y=2", and "a.do" with "y=2" becomes "a.do?y=2".
        String url = this.url;
        if (reqParams != null) {
			if (url.indexOf('?') != -1)
				url = url + "&" + reqParams;
			else
				url = url + "?" + reqParams;
		}
		url = parsePamaterStr(url);
		url = getGetURL(url);
        map.put("url", url);
        map.put("needCache", needCache);
        // Copying the list means the clear in the next doStartTag cannot empty the list already
        // handed over.
        map.put("selects", new ArrayList(selects));
        EMPExtPageObjects pageObjs = (EMPExtPageObjects) pageContext.getRequest().getAttribute("EMP_PAGE_OBJECTS");
        // When the request has no page objects attribute, the group is not recorded anywhere.
        if(pageObjs!=null)
        	pageObjs.addRelatedSelectGroups(map);
        return SKIP_BODY;
    }


    public String getNeedCache(){
        return needCache;
    }


    public void setNeedCache(String needCache){
        this.needCache = needCache;
    }


    public String getUrl(){
        return url;
    }


    public void setUrl(String url){
        this.url = url;
    }

	/**
	 * @return the reqParams
	 */
	public String getReqParams() {
		return reqParams;
	}

	/**
	 * @param reqParams the reqParams to set
	 */
	public void setReqParams(String reqParams) {
		this.reqParams = reqParams;
	}

}
