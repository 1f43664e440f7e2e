/*
 * Renders an HTML select element whose options come either from a list of keyed records in the
 * data model (optionSrc "0") or from a semicolon-separated item string (optionSrc "1"). The option
 * whose value equals the current data value is marked selected. When the tag sits directly inside
 * an EMPFormTag, setParent records that form and its client type, which doStartTag then uses to
 * register the field and to suppress selection for "wml". All markup is built in one buffer and
 * written at the end, so a failure part-way writes nothing and is only logged.
 */
package com.obmerex.emp.web.jsptags;

import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.data.IndexedCollection;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.emp.log.EMPLog;

import java.util.StringTokenizer;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.Tag;

public class EMPComboboxTag extends EMPTagSupport {

	private String dataName;
	private String dataTypeName;
	private String optionSrc;
	private String iCollName;
	private String valueName;
	private String descName;
	private boolean languageResouce;
	private String itemStr;
	private String value;
	
    private int size=0;    
    private boolean multiple = false;

	private String formName;
	private EMPFormTag form;

    /**
     * Form and client type are cleared on every call so that a reused tag instance does not keep a
     * previous parent's form; only a direct EMPFormTag parent is recognised.
     */
    public void setParent(Tag tag){
        super.setParent(tag);
        this.form = null;
        cltType = null;
        if(tag instanceof EMPFormTag){
            this.form = (EMPFormTag) tag;
            cltType = form.getCltType(); 
        }
        
    }
    
	public int doStartTag() throws JspException {
		
		try {
			String selName = getDataName();
			if(selName==null) 
				selName = getName();
                
            // The model value wins; the tag's own value attribute is used only when the model
            // yields null, e.g. model null and value="02" selects the option with value "02".
            String value = getDataValue(selName);			
			if (value == null){
                value=this.value;
            }
            
            if("wml".equals(cltType)&&(form!=null)){
              form.addInputField(selName);  
            }

			JspWriter out = pageContext.getOut();
			 
			String language = getLanguage();
		    
		    StringBuffer  buffer=new StringBuffer();
			buffer.append("<select name=\"").append(selName).append("\" id=\"").append(selName)
				  .append("\" ");
			
			if (this.CSSClass!=null){
				buffer.append("class=\"").append(this.CSSClass)
					.append("\" ");
		    }

			if (value!=null)
		       buffer.append("value=\"").append(encodeHtml(value)).append("\" ");
			
			if (size>1)
				buffer.append("size=\"").append(size).append("\" ");
			
			if (multiple)
				buffer.append("multiple=\"true\" ");
		
		
            if(customAttr!=null) buffer.append(customAttr);     
			buffer.append(">\n");
            
            
			// Any optionSrc other than "0" or "1", including null, produces an empty select.
			if ("0".equals(this.optionSrc)){ //ICollection
		    	if ((this.iCollName != null)&&(this.iCollName.length()>0)){
				    // Without descName the label is read from the value field, so the label equals
				    // the value; the assignment changes the field, so it persists if the instance
				    // is reused.
				    if (this.descName==null)
				    	this.descName = this.valueName;
				   

				    IndexedCollection iColl = (IndexedCollection)getDataElement(this.iCollName);
				    
				    for (int i=0; i<iColl.size(); i++){
                        KeyedCollection kColl = (KeyedCollection)iColl.getElementAt(i);
						String label = null;
						String selValue = null;					
						//localized label key: descName + "_" + language (eg: count_zh_CN)
						if (languageResouce){
							// A missing localized key may throw or return null; both end in the
							// plain descName lookup below.
							try {
								label = (String)kColl.getDataValue(descName+"_"+language); 
							}
							catch (Exception e) {
								//nothing
							}	
						}
						if (label==null){
							label = (String)kColl.getDataValue(descName);
						}	
						// toString requires the value field to be present and non-null in every
						// record; otherwise the exception aborts the whole tag.
						selValue=kColl.getDataValue(this.valueName).toString();
						buffer.append("<option value=\"").append(encodeHtml(selValue)).append("\" ");
                        
                        //wml output does not mark the selected option
                        if (!"wml".equals(cltType)&&(value!=null)&&(value.equals(selValue)))
              			   buffer.append("selected");
                    
                     buffer.append(">");
                    // dataTypeName, also settable as pattern, formats the label before it is
                    // escaped.
                    if(this.dataTypeName!=null)
                     	buffer.append(encodeHtml(this.formatValue(label,this.dataTypeName)));
                    else 
                       	buffer.append(encodeHtml(label)); 
            		buffer.append("</option>");
			        } //for (int i=0; i<iColl.size(); i++)
		        }		
			}
			else if("1".equals(this.optionSrc)){
				if (this.itemStr != null){
					// Items look like "1=Yes;2=No": each is split at its first '=', giving value
					// "1" and the resource text for "Yes" as the label. StringTokenizer skips
					// empty items, so ";;" adds no option.
					StringTokenizer token = new StringTokenizer(this.itemStr, ";");
					while(token.hasMoreElements()){
			 			String selValue = token.nextToken();
						String display = null; 
						int idx=selValue.indexOf('=');
						if(idx==-1) //no "=": the item is both value and label
			 				display = super.getResourceValue(selValue);
						else{
							display= super.getResourceValue(selValue.substring(idx+1));
							selValue=selValue.substring(0,idx);
						}
						buffer.append("<option value=\"").append(encodeHtml(selValue)).append("\" ");
				       
						if (!"wml".equals(cltType)&&(value!=null)&&(value.equals(selValue)))
			 				buffer.append("selected");
				        
						buffer.append(">");
						buffer.append(display);
				        buffer.append("</option>");			
					}			
				}
			}
			// Output is written only after the select is closed, so an exception above leaves the
			// page without any partial tag.
			buffer.append("</select>");
            out.write(buffer.toString());
		}
		catch (Exception e) {
            EMPLog.log(EMPConstance.EMP_MVC, EMPLog.ERROR, 0, "Failed to reader comboboxTag:", e);
		}		
		// The body is evaluated whether or not rendering succeeded.
		return EVAL_BODY_INCLUDE;
	}
	
	/**
	 * Escapes the five HTML-special characters. For example, a<"b' becomes a&lt;&quot;b&#39;. A
	 * null argument becomes the text "null" through String.valueOf.
	 */
	private static String encodeHtml(Object obj) {
		String s = String.valueOf(obj);
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
    public String getDataName() {
        return dataName;
    }
    public void setDataName(String dataName) {
        this.dataName = dataName;
    }   
    
    public void setDataTypeName(String value){
        dataTypeName=value;
    }
    
    public String getDataTypeName() {
        return dataTypeName;
    }
    
    /**
     * pattern and dataTypeName are two names for one field; whichever setter runs last wins.
     */
    public String getPattern(){
        return dataTypeName;
    }
    
    public void setPattern(String pattern){
        dataTypeName=pattern;
    }
    
    public String getDescName() {

        return descName;

    }

    public void setDescName(String descName){
        this.descName=descName;
    }

    public String getICollName() {

        return iCollName;
    }
    /**
     * Both setiCollName and setCollName set iCollName.
     */
    public void setiCollName(String collName){
        iCollName=collName;    
    }
    public void setCollName(String value){
        iCollName=value;
    }

    public String getItemStr() {
        return itemStr;
    }

    public void setItemStr(String itemStr){
        this.itemStr=itemStr;
    }

    public String getFormName() {
        return formName;
    }


    public void setFormName(String formName) {
        this.formName = formName;
    }

    public String getOptionSrc() {
        return optionSrc;
    }

    public void setOptionSrc(String optionSrc) {
        this.optionSrc = optionSrc;
    }
    public String getValueName() {
        return valueName;
    }

    public void setValueName(String valueName) {
        this.valueName = valueName;
    }

    public boolean isLanguageResouce() {
        return languageResouce;
    }

    public void setLanguageResouce(boolean languageResouce) {
        this.languageResouce = languageResouce;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isMultiple() {
        return multiple;
    }

    public void setMultiple(boolean multiple) {
        this.multiple = multiple;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
