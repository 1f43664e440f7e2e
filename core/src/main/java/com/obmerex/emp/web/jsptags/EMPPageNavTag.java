/*
 * Computes the inclusive index range of the records on the requested page and publishes it as
 * request attributes named by beginParam and endParam. The record count is the size of the
 * IndexedCollection named iCollName, which is also written back into the context under
 * recordSizeDataName, or else that data value. Any exception is logged at DEBUG and the body still
 * renders, possibly without the attributes.
 */
package com.obmerex.emp.web.jsptags;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.data.IndexedCollection;
import com.obmerex.emp.log.EMPLog;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

/**
 * 分页导航标签:根据记录总数、目标页(从0开始)和每页行数,
 * 计算当前页的起止下标并放入request属性中。
 */
public class EMPPageNavTag extends EMPTagSupport {
    // 从外面传入的参数
    private String recordSizeDataName = "recordSize";
    private String targetPageDataName = "targetPage";
    
    private String beginParam = "_begin";
    private String endParam = "_end";
  
    private String iCollName;
    /**
     * Not defaulted; if never set it is 0, giving begin 0 and end -1.
     */
    private int maxLine;
    
    private int recordSize;
    
    public int doStartTag() throws JspException 
    {
    	try{
    		if(iCollName != null) {
    			IndexedCollection iColl = (IndexedCollection)this.getDataElement(iCollName);
    			recordSize = iColl.size();
    			this.addDataElement(recordSizeDataName, String.valueOf(recordSize));
    		}
    		else {
    			recordSize = 0;
    			String recSizeStr = this.getDataValue(recordSizeDataName);

    			if(recSizeStr != null && recSizeStr.trim().length() > 0 ) {
    				recordSize = Integer.parseInt(recSizeStr);
    			}
    		}
    		
    		// tag的获得页面方式和分页标签不一样，页面是从0开始的
            int targetPage = 0;
			String tstr = this.getDataValue(targetPageDataName);
			if(tstr != null && tstr.length() > 0)
				targetPage = Integer.parseInt(tstr);
            
			// targetPage is zero-based: 23 records, maxLine 10 and targetPage 2 give begin 20 and
			// end 29, capped to 22. With no records end is -1, below begin.
			int begin = targetPage*maxLine;
			int end = begin + maxLine - 1;
			
			if(end >= recordSize)
				end = recordSize - 1;
			
    		this.pageContext.getRequest().setAttribute(beginParam,String.valueOf(begin));
    		this.pageContext.getRequest().setAttribute(endParam,String.valueOf(end));
    	}
    	catch(Exception e)
    	{
    		EMPLog.log(EMPConstance.EMP_TAGLIB, EMPLog.DEBUG, 0, "TaglibError:", e);
    	}
    	return EVAL_BODY_INCLUDE;
        
    }
  
	private void addDataElement(String name,String value) 
	{
		HttpServletRequest req = (HttpServletRequest)this.pageContext.getRequest();		
		Context context = (Context) req.getAttribute(EMPConstance.ATTR_CONTEXT);

		if(context==null)
			return;
		
		// If adding the field throws, the existing value is updated instead; a missing context or
		// a second failure leaves the context unchanged.
		try{
			context.addDataField(name,value);
		}catch(Exception e)
		{
			try {
				context.setDataValue(name,value);
			}catch(Exception ex) {
				//ignore
			}
		}
	}
    public String getBeginParam() {
		return beginParam;
	}

	public void setBeginParam(String beginParam) {
		this.beginParam = beginParam;
	}

	public String getEndParam() {
		return endParam;
	}

	public void setEndParam(String endParamm) {
		this.endParam = endParamm;
	}

	public String getICollName() {
		return iCollName;
	}

	public void setICollName(String collName) {
		iCollName = collName;
	}

	/**
	 * Assigns the same field as setICollName.
	 */
	public void setiCollName(String value){
		this.iCollName = value;
	}
    public int getMaxLine() {
		return maxLine;
	}

	public void setMaxLine(int maxLine) {
		this.maxLine = maxLine;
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
