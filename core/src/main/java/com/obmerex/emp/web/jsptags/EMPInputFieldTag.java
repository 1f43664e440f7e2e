/*
 * Renders one form input element for a JSP custom tag, choosing among three markup dialects by the
 * client type taken from an enclosing form tag. setParent runs before doStartTag and captures that
 * form and its client type. doStartTag then builds the element, picks its value from a request
 * parameter, a data field, a second data field or the tag's own value attribute, and writes it to
 * the page. Inside a form it also registers the field with the form as hidden, input, required or
 * validated. Typed fields get an onblur handler whose function text comes from parseScriptStr,
 * which fills "$name;" placeholders from the data type by reflection.
 */
package com.obmerex.emp.web.jsptags;

import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.datatype.EMPDataType;
import com.obmerex.emp.datatype.EMPDataTypeDef;
import com.obmerex.emp.log.EMPLog;

import java.lang.reflect.Method;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.Tag;

/**
 * Handles a <code><emp:input></code> tag in a JSP. for create HTML input
 * field,the label of the field is got from resource file by name of datafield
 * of the jsp page.
 * 
 * 
 */

public class EMPInputFieldTag extends EMPTagSupport {
	/**
	 * Data field that supplies the input's value and its name attribute; when null, the inherited
	 * name is used for the name instead.
	 */
	private String dataName;
	private String valueDataName;
	private String valueRequestName;
	private String pattern;
	private String type = "text";
	private String dataType;
	private boolean required = false;
	private int size = 10;
	/**
	 * Default value; a leading "$" makes it the name of a data field to read, and for button types
	 * a leading "@" makes it a resource key.
	 */
	private String value;
	
	/**
	 * Set only when the direct parent is an EMPFormTag; when null, every form registration below
	 * is skipped.
	 */
	private EMPFormTag form;
	
	/**
	 * constructs a new InputFieldTag instance.
	 */
	public EMPInputFieldTag() {
	}

	public void setParent( Tag tag ){
		super.setParent( tag );
		// Both fields are cleared first so a reused tag instance does not keep a form from an
		// earlier parent.
		form = null;
		cltType = null;
		if( tag instanceof EMPFormTag ){
			form = ( EMPFormTag ) tag;
			cltType = form.getCltType();
		}
	}
	/**
	 * Produce the starting tag content.
	 * 
	 * @exception JspException
	 *                if a JSP exception has occurred
	 */
	public int doStartTag() throws JspException {
		try {
			String dftValue = value;
			// For example, value "$custName" becomes the result of getDataValue("custName").
			if( dftValue != null && dftValue.startsWith( "$" )  ){
				dftValue = getDataValue( dftValue.substring(1) );
			}
			
			JspWriter out = pageContext.getOut();

			getPattern();
			StringBuffer buffer;
			String name = dataName;
			if( name == null ) name = this.name;
			
			// A "wml" client without an enclosing form falls through to the default markup branch.
			if( "wml".equals(cltType) && form != null ){
				// Hidden fields are handed to the form and nothing is written here; the early
				// return skips the write at the end.
				if ("hidden".equals(type)) {
					form.addHiddenField( name ,dftValue);
					return EVAL_BODY_INCLUDE;
				}else{
					form.addInputField( name );
				}
				if( name != null ){
					buffer = new StringBuffer("<input name=\"");
					buffer.append(name);
					buffer.append("\" size =\"");
					buffer.append(size);
				}else{
					buffer = new StringBuffer("<input size=\"");
					buffer.append(size);
				}
				buffer.append("\" type=\"");
				buffer.append(type);
				buffer.append("\"");

				// Button types show only the default value, resolving "@" keys through resources,
				// never data fields.
				if ( "submit".equals(type) || "reset".equals(type)|| "button".equals(type)) {
					String value = dftValue;
					if( dftValue != null && dftValue.startsWith("@") ){
						value = super.getResourceValue( dftValue );
					}
					if( value != null){
						buffer.append(" value=\"");
						buffer.append( super.XMLencode(value) );
						buffer.append("\" ");
					}
				}
				else if (!"password".equals(type)) {
					// The lookup order here is dataName, then valueDataName, then the default; an
					// empty result emits no value attribute, and only this branch applies
					// formatValue.
					String value = getDataValue(dataName);
					if( value == null && valueDataName != null ){
						value = getDataValue( valueDataName );
					}
					if( value == null ){
						value = dftValue;
					}
					if (value != null && value.length() > 0){
						value = formatValue( value, dataType );
						buffer.append(" value=\"");
						buffer.append( super.XMLencode(value) );
						buffer.append("\" ");
					}
				}
				buffer.append("/>");
				
			}else if( "kjava".equals(cltType) ){
				// Here the size becomes maxLen, and nothing is registered with the form.
				if( name != null ){
					buffer = new StringBuffer("<text name=\"");
					buffer.append(name);
					buffer.append("\"  maxLen=\"");
					buffer.append(size);
				}else{
					buffer = new StringBuffer("<text maxLen=\"");
					buffer.append(size);
				}
				buffer.append("\" ");
				buffer.append("type=\"");
				buffer.append(type);
				buffer.append("\" ");
				if (!"password".equals(type)) {
					String value = null ;
					if( dataName != null ){
						value = getDataValue(dataName);
					}
					if( value == null && valueDataName != null  ){
						value = getDataValue( valueDataName );
					}
					if( value == null  ){
						value = dftValue;
					}
					if (value != null && value.length() > 0){
						buffer.append(" value=\"");
						buffer.append( super.XMLencode(value) );
						buffer.append("\" ");
					}
				}
				buffer.append("/>");
				
			}else {
				if( name != null ){
					buffer = new StringBuffer("<input name=\"");
					buffer.append(name);
					buffer.append("\" id=\"");
					buffer.append(name);
					buffer.append("\" size =\"");
					buffer.append(size);
				}else{
					// Without any name, the element is written with an uppercase INPUT and carries
					// no name or id.
					buffer = new StringBuffer("<INPUT size=\"");
					buffer.append(size);
				}
				buffer.append("\" ");
				buffer.append("TYPE=\"");
				buffer.append(type);
				buffer.append("\" ");
				
				if ( "submit".equals(type) || "reset".equals(type)|| "button".equals(type)) {
					// This reads the raw value attribute rather than dftValue, so a "$" value is
					// not resolved here, and the resolved resource text is stored back into the
					// field.
					if( this.value != null && this.value.startsWith("@") ){
						this.value = super.getResourceValue( this.value );
					}
					if( this.value != null){
						buffer.append(" value=\"");
						buffer.append( super.XMLencode( this.value ) );
						buffer.append("\" ");
					}
				}
				else if(!"password".equals(type) ) {
					String value = null;
					// A request parameter takes precedence: when valueRequestName is set, dataName
					// is not consulted at all.
					if( valueRequestName != null ){
						value = getRequestValue( valueRequestName );
					}else if( dataName != null ){
						value = getDataValue(dataName);
					}
					if( value == null && valueDataName != null ){
						value = getDataValue( valueDataName );
					}
					if( value == null ){
						value = dftValue;
					}
					
					
					// The literal text "null", in any letter case, is suppressed, but an empty
					// string still yields value="".
					if (value != null && !"null".equalsIgnoreCase(value)){
						buffer.append(" value=\"");
						buffer.append( super.XMLencode(value) );
						buffer.append("\" ");
					}
				}

				if( required && form != null ){
					// name can be null here when neither dataName nor the inherited name is set.
					form.addRequiredField( name );
				}
				
				if( dataType != null ){
					EMPDataType empDataType = getDataType( dataType );
					// An unknown data type yields null, in which case no validation script or
					// handler is added.
					if( empDataType != null ){
						EMPDataTypeDef typeDef = empDataType.getDataTypeDef();
						if( typeDef.getValidateJS() != null && form != null ){
							form.addValidateScript( name , empDataType );
						}
						
						typeDef.getInputJS();
						if( typeDef.getConvertorJS() != null ){
							String functionName = getFunctionStr(empDataType,typeDef.getConvertorJS().getFunction() );
							// Single quotes are escaped because the function text sits inside a
							// single-quoted argument within a double-quoted attribute.
							functionName = functionName.replaceAll( "'", "&#39;" );
							buffer.append(" onblur=\"this.value=EMP.type.Base.display(this.value,'");
							buffer.append(functionName);
							buffer.append("')\" ");
						}
					}
				}
				if( customAttr != null ){
					// Extra attributes are appended as given, just before the element is closed.
					buffer.append( customAttr );
				}
				buffer.append("/>");
			}
			out.write(buffer.toString());
		} catch (Exception e) {
			// Any failure is logged and leaves the element unwritten, yet the tag still returns
			// EVAL_BODY_INCLUDE so its body is processed.
			EMPLog.log(EMPConstance.EMP_TAGLIB, EMPLog.ERROR, 0, "Failed to out put InputFieldTag: ", e);
		}
		return EVAL_BODY_INCLUDE;
	}
	
	/**
	 *  get the name of data field
	 * @return Returns the dataName.
	 */
	public String getDataName() {
		return dataName;
	}

	/**
	 * @param dataName
	 *            The dataName to set.
	 */
	public void setDataName(String dataName) {
		this.dataName = dataName;
	}

	/**
	 * @return Returns the pattern.
	 */
	public String getPattern() {
		return pattern;
	}

	/**
	 * @param pattern
	 *            The pattern to set.
	 */
	public void setPattern(String pattern) {
		this.pattern = pattern;
	}
	
	

	public int getSize() {
		return size;
	}

	/**
	 * @param width
	 *            The size to set.
	 */
	public void setSize(int width) {
		this.size = width;
	}

	/**
	 * @return Returns the type.
	 */
	public String getType() {
		return type;
	}

	/**
	 * @param type
	 *            The type to set.
	 */
	public void setType(String type) {
		this.type = type;
	}
	
	/**
	 * @return Returns the valueDataName.
	 */
	public String getValueDataName() {
		return valueDataName;
	}
	/**
	 * @param valueDataName The valueDataName to set.
	 */
	public void setValueDataName(String valueDataName) {
		this.valueDataName = valueDataName;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	
	/**
	 * Copies only id, name and dataName; every other attribute of the copy keeps its default.
	 */
	public Object clone(){
		EMPInputFieldTag tag = new EMPInputFieldTag();
		tag.id=id;
		tag.name=name;
		tag.dataName = dataName;
		return tag;
	}

	/**
	 * @return Returns the dataType.
	 */
	public String getDataType() {
		return dataType;
	}

	/**
	 * @param dataType The dataType to set.
	 */
	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	/**
	 * @return Returns the required.
	 */
	public boolean isRequired() {
		return required;
	}

	/**
	 * @param required The required to set.
	 */
	public void setRequired(boolean required) {
		this.required = required;
	}
	
	/**
	 * Without any '$' the function text is returned unchanged; otherwise the field label is looked
	 * up as a resource keyed by the tag's name, not by dataName.
	 */
	private String getFunctionStr(EMPDataType dataType,String func){
		if(func.indexOf('$') == -1 ){
			return func;
		}
		String fieldLabel = getResourceValue( name );
		String result = parseScriptStr( func , dataType , fieldLabel );
		return result;
	}	
	
	/**
	 * Replaces each "$param;" segment: the text before it is copied, then "fieldName" becomes the
	 * label and any other name becomes the result of the matching getter on the data type. For
	 * example, "chk($maxLength;,'$fieldName;')" with label "Age" and getMaxLength() returning 10
	 * yields "chk(10,'Age')". A '$' with no later ';' ends the scan and is kept as written.
	 */
	private String parseScriptStr(String srcStr,EMPDataType dataType,String fieldLabel){
		int idx = 0;
		StringBuffer dstStr = new StringBuffer();
		String tmp = srcStr;
		while( true ){
			idx = tmp.indexOf('$');
			int idx2 = tmp.indexOf(';',idx);
			if( idx == -1 || idx2 == -1 ){
				break;
			}
			String paramName = tmp.substring( idx+1 , idx2);
			if(paramName.equals("fieldName")){
				dstStr.append(tmp.substring( 0, idx ));
				dstStr.append(fieldLabel);
			}
			else{
				try{
					dstStr.append( tmp.substring( 0, idx ) );
					// "maxLength" becomes "getMaxLength"; an empty name ("$;") makes substring
					// throw, so that placeholder is dropped.
					String methodName = new StringBuilder().append("get").append(paramName.substring( 0,1 ).toUpperCase())
					.append( paramName.substring(1) ).toString(); 
					Class clazz = dataType.getClass();
					Method method = clazz.getMethod( methodName , null);
					Object valueObj = method.invoke(dataType,null);
					String value = valueObj.toString();
					dstStr.append( value );
				}catch( Exception e ){
					
				}
			}
			// Scanning continues after the ';' that closed this placeholder.
			tmp = tmp.substring( idx2+1 );
		}
		dstStr.append(tmp);
		return dstStr.toString();
	}

	/**
	 * @return Returns the valueRequestName.
	 */
	public String getValueRequestName() {
		return valueRequestName;
	}
	/**
	 * @param valueRequestName The valueRequestName to set.
	 */
	public void setValueRequestName(String valueRequestName) {
		this.valueRequestName = valueRequestName;
	}
}
