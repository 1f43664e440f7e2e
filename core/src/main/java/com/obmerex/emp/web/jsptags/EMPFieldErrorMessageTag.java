/*
 * Writes the error message stored under EMPConstance.ERROR_MSG_KCOLL plus "." plus dataName, after
 * resolving it as a resource and HTML-escaping it. For the kjava client type it emits a label
 * element. Otherwise it writes the text, wrapped in a span only when CSSClass is non-empty. A
 * missing message or any exception writes nothing further, and the body is always included.
 */
package com.obmerex.emp.web.jsptags;

import com.obmerex.emp.core.EMPConstance;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

/**
 *<p>页面最终输出的错误信息标签
 *
 *        参数： dataName - 错误信息所在数据名称 ，不需要写错误信息集合的前缀
 *
 */
public class EMPFieldErrorMessageTag extends EMPTagSupport {
    private String dataName;
    
    public EMPFieldErrorMessageTag(){
    }
    
    public int doStartTag() throws JspException {
        try{
            JspWriter out = pageContext.getOut();            
           
            String errorMsgName = EMPConstance.ERROR_MSG_KCOLL+ "." + dataName;
            String errorMsg = getDataValue(errorMsgName);
            // With no message nothing is written, not even an empty span.
            if (  errorMsg == null ){
                return EVAL_BODY_INCLUDE;
            }
            
            errorMsg = super.getResourceValue(errorMsg);
            
            // The kjava branch ignores CSSClass and returns before the span logic.
            if ( "kjava".equals(this.cltType)){
                out.write("<label text=\"");
                out.write(escapeMessageText(errorMsg));
                out.write("\"/>");
                return EVAL_BODY_INCLUDE;
            }
            
            if ( CSSClass != null && CSSClass.length() > 0 ){
                out.write("<span class=\"");
                out.write(CSSClass);
                out.write("\">");                
            }
            
            if ( errorMsg !=null){
                out.write(escapeMessageText(errorMsg));                
            }
            if ( CSSClass != null && CSSClass.length() > 0 ){
                out.write("</span>");                                
            }
        }catch(Exception e){
        }
        
        return EVAL_BODY_INCLUDE;
    }
    
    
    public String getDataName() {
        return dataName;
    }
    
    public void setDataName(String dataName) {
        this.dataName = dataName;
    }    

    /**
     * Replaces five characters with entities, so "<b>" becomes "&lt;b&gt;"; s must be non-null.
     */
    private static String escapeMessageText(String s) {
        StringBuffer buf = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': buf.append("&lt;"); break;
                case '>': buf.append("&gt;"); break;
                case '&': buf.append("&amp;"); break;
                case '"': buf.append("&quot;"); break;
                case '\'': buf.append("&#39;"); break;
                default: buf.append(c);
            }
        }
        return buf.toString();
    }
}
