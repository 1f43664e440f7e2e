/*
 * Renders a JSP form tag that gives each form a number, then writes either an HTML form with
 * generated client-side validation script or a WML anchor whose go element posts the collected
 * fields. doStartTag takes a new number from a shared counter and writes the form opening. It also
 * records which submit call to make and any custom onsubmit expression. Nested tags then feed
 * input, hidden, required and validated fields and extra script functions through the add methods.
 * doEndTag closes the form, emits the script through doScriptOut and clears the per-form lists.
 * parseScriptStr fills $name; placeholders from the field label or from data type getters.
 */
package com.obmerex.emp.web.jsptags;

import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.datatype.EMPDataType;
import com.obmerex.emp.log.EMPLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

/**
 * 这个标签表示一个EMP3表单，由它提交的数据将提交给EMP3 action servlet进行处理
 *
 */
public class EMPSerNoFormTag extends EMPFormTag {

	private String target;
	private String action;
	private String actionName;
	private String contentDivId = null;
    private String method;
    private String enctype;
    private boolean isLayoutContent;
    /**
     * Counter shared by every instance of the tag and guarded by synObj, so form numbers are
     * distinct across concurrent requests until it wraps.
     */
    private static int formId = 0;
    private static Object synObj = new Object() ;
    /**
     * The number this instance took in doStartTag; it is appended to name in the form name,
     * submitForm and validateForm_ so the markup and script of one form refer to each other.
     */
    private int formIdValue;
    private StringBuffer scriptBuffer;
	/**
	 * Process the start tag.
	 *
	 * @exception JspException if a JSP exception has occurred
	 */
	public int doStartTag() throws JspException {
		//生成表单名字
		synchronized( synObj ){
			// The increment and capture happen under one lock so two threads never read the same
			// value. When the counter reaches 100001, this form keeps 100001 and the counter
			// resets to 0, so the next form gets 1.
			formId++;
			this.formIdValue = formId;
			if( formId > 100000 )
				formId = 0;
		}
		
		// A local copy keeps the field holding the raw attribute while the value passed through
		// the inherited parsePamaterStr is used for this rendering.
		String contentDivId = this.contentDivId;
		contentDivId = super.parsePamaterStr(contentDivId);
	    try {
	        if ("wml".equals(cltType)) {
	        	// For WML no markup is written here; fresh collections are created for nested tags
	        	// to fill, and doEndTag reads them.
	        	inputFields = new Vector();
	        	hiddenFields = new Hashtable() ;
	            return EVAL_BODY_INCLUDE;
	        }    
	
	        JspWriter out = pageContext.getOut();
	        StringBuffer buffer = new StringBuffer();
	        buffer.append("<form name=\"");
	        buffer.append( name + formIdValue );	                
	        buffer.append("\"");
	        // The default is stored in the field, so getMethod returns "post" afterwards.
	        if (method == null)
	            method = "post";
	        buffer.append(" method=\"");
	        buffer.append(method);
	        buffer.append("\" ");
	        
	        if (enctype != null) {
	            buffer.append(" enctype=\"");
	            buffer.append(enctype);
	            buffer.append("\" ");
	        }
	
	        if (target != null) {
	            buffer.append(" target=\"");
	            buffer.append(target);
	            buffer.append("\" ");
	        }
	        
	        boolean needScript = false;
            // The onsubmit attribute is written for every HTML form; it returns the result of
            // submitForm<name><n>, which doScriptOut defines at end tag, so that function decides
            // whether the browser submits.
            if( needScript || true ){
            	buffer.append(" onsubmit=\"return submitForm" );
            	buffer.append( name+formIdValue );
            	buffer.append("(this);\" ");
            }
            
            // Picks the JavaScript call the generated submit function will make; formObj is that
            // function's parameter name.
            if( contentDivId != null )
            	empSubmitFormFunc = "submitTheForm(formObj, '" + contentDivId + "')";
            else
            	empSubmitFormFunc = "submitFormToWorkingArea( formObj )";
            // Reset so a custom handler from an earlier use of this instance does not carry over.
            customSubmitFunc = null;
            
	        // Custom attributes with no onsubmit in them are copied unchanged.
	        if (customAttr != null && customAttr.indexOf( "onsubmit" ) == -1){
	        	buffer.append( customAttr );
	        }else if( customAttr != null ){
	        	//取出自定义的onsubmit脚本，在提交函数中调用，并从属性中去掉onsubmit
	        	int onsubmitIdx = customAttr.indexOf( "onsubmit=" );
	        	// Example: for ` onsubmit="return check(this)"`, idx1 and idx2 are the two quotes,
	        	// so submitFunction becomes "check(formObj)" after the replace and the strip
	        	// below.
	        	int idx1 = customAttr.indexOf( '"', onsubmitIdx );
	        	int idx2 = customAttr.indexOf( '"', idx1 + 1 );
	        	int idx3 = customAttr.indexOf( ":", idx1 );
	        	// A colon inside the quoted value, as in "javascript:check(this)", moves the start
	        	// past the colon.
	        	if( idx3 != -1 && idx3 < idx2 )
	        		idx1 = idx3;
	        	String submitFunction = customAttr.substring( idx1 + 1, idx2 );
	        	submitFunction = submitFunction.replaceAll( "this", "formObj" );
	        	// Skips "return" plus one following space (7 characters), leaving the bare
	        	// expression.
	        	int idx = submitFunction.indexOf( "return" );
	        	if( idx != -1 )
	        		submitFunction = submitFunction.substring( idx + 7 );
	        	customSubmitFunc = submitFunction;
	        	try{
	        		// Rebuilds the attributes from the text before onsubmit= and after its closing
	        		// quote, so the handler runs only inside the generated submit function; the
	        		// prefix is kept only when onsubmit starts after position 2.
	        		if( onsubmitIdx > 2 )
	        			buffer.append( customAttr.substring( 0, onsubmitIdx ) );
	        		if( idx2 + 1 < customAttr.length() )
	        			buffer.append( customAttr.substring( idx2 + 1 ) );
	        	}catch( Exception e ){
	        	}
	        }
	
	        if (action != null) {
	        	
	            buffer.append(" action=\"");
                buffer.append(getPostURL(action));
                buffer.append("\">\n");
	
	        } else {
	        	//如果action为null,则使用当前页面的请求值填写action = [action].do
	        	HttpServletRequest request = (HttpServletRequest)pageContext.getRequest() ;
	        	// With no action attribute, the URL is "<actionId>.do", taking the id from the
	        	// request attribute and passing it through the inherited getPostURL.
	        	String actionId = (String)request.getAttribute( EMPConstance.ATTR_ACTIONID );
	        	buffer.append(" action=\"");
                buffer.append(getPostURL(actionId+".do"));
	            buffer.append("\">\n");
	        }
	        
	        out.write(buffer.toString());
	
	    } catch (Exception e) {
	        // A failure is only logged; the tag still returns EVAL_BODY_INCLUDE, so the body is
	        // rendered.
	        EMPLog.log(EMPConstance.EMP_MVC, EMPLog.ERROR, 0, "Failed to out put FormTag: ", e);
	    }
	    
	    return EVAL_BODY_INCLUDE;
	}
	
	/**
	 * Set in doStartTag and read by doScriptOut when the end tag builds the submit function.
	 */
	private String customSubmitFunc;
    private String empSubmitFormFunc;
	
	/**
	 * Process the end tag.
	 *
	 * @exception JspException if a JSP exception has occurred
	 */
	public int doEndTag() throws JspException {
		try {

			HttpServletRequest request = (HttpServletRequest)pageContext.getRequest() ;
			Integer dpId = null;
			try {
				// The lookup is wrapped so that a value of another type leaves dpId null, and then
				// no dpId field is written.
				dpId = (Integer)request.getAttribute( EMPConstance.ATTR_DPID );
			} catch (Exception e) {
			}
			
	        if ("wml".equals(cltType)) {
	            JspWriter out = pageContext.getOut();
	            StringBuffer buffer = new StringBuffer();
	            
	            // The anchor label comes from the resource for actionName, or from the form name
	            // with a "Submit:" prefix.
	            if( actionName == null ){           	
	            	buffer.append("\n<br/><anchor>Submit:");
	            	buffer.append(super.getResourceValue(name));
	            }else{
	            	buffer.append("\n<br/><anchor>");
	            	buffer.append(super.getResourceValue(actionName));
	            }
	            
	            buffer.append("<go href=\"");
	            // Uses the same action resolution as the HTML branch of doStartTag.
	            buffer.append(getPostURL(action != null ? action : (String)request.getAttribute( EMPConstance.ATTR_ACTIONID ) + ".do"));
	            buffer.append("\" method=\"post\">\n");
	            
	            //每个输入域以postfield方式提交
	            for (int i=0; i<inputFields.size(); i++) {
	            	// The value is the WML variable reference $(name), so the device posts
	            	// whatever the user entered in that field.
	            	buffer.append("\n\t<postfield name=\"");
	            	String dataName = (String)inputFields.get(i);
	            	buffer.append(dataName);
	            	buffer.append("\" value=\"$(");
	            	buffer.append(dataName);
	            	buffer.append(")\"/>\n");
	            }
	            
	            // Hidden fields are posted with the fixed values given to addHiddenField.
	            Object[] keys = hiddenFields.keySet().toArray();
	            for (int i=0; i<keys.length; i++) {
	            	String key = (String)keys[i];
	            	String value = (String)hiddenFields.get(key); 
	            	buffer.append("\n\t<postfield name=\"");
	            	buffer.append(key);
	            	buffer.append("\" value=\"");
	            	buffer.append(value);
	            	buffer.append("\"/>\n"); 
	            }
	            
	            // The dpId request attribute travels with the submission in both branches: as a
	            // postfield here and as a hidden input for HTML.
	            if (dpId != null) {
	            	buffer.append("\n\t<postfield name=\"");
	            	buffer.append(EMPConstance.ATTR_DPID);
	            	buffer.append("\" value=\"" + dpId + "\"/>\n"); 
	            }
	            
	            buffer.append(super.getAppendPostField("WML"));
	            
	            buffer.append("</go></anchor>\n");
	            out.write(buffer.toString());
				
				
			} else {
				JspWriter out = pageContext.getOut();
				
				if (dpId != null) {
					out.write("\n\t<input type=\"hidden\" name=\"");
					out.write(EMPConstance.ATTR_DPID);
					out.write("\" value=\"" + dpId + "\"/>\n");
				}
				
				out.write(super.getAppendPostField("HTML"));
				
				out.write("</form>\n");
			}
	        
	        // Script is written only when cltType is null, so WML and any other named client type
	        // get no validation script.
	        if( cltType == null ){
	        	doScriptOut();
	        }
			
			// Cleared so a reused tag instance does not carry this form's rules and functions into
			// the next form.
			validateFields.clear();
			requiredFields.clear();
			functions.clear();
		} catch (Exception e) {
		}
		
		return SKIP_BODY;
	}

	public String getTarget() {
		return target;
	}
	
	public void setTarget(String target) {
		this.target = target;
	}
	
	
    public String getMethod() {
        return method;
    }

    public void setMethod(String string) {
        method = string;
    }
    
    

    public boolean isLayoutContent() {
        return isLayoutContent;
    }

    /**
     * Both setters write the same flag, so either attribute spelling sets it.
     */
    public void setIsLayoutContent(boolean value) {
        isLayoutContent = value;
    }
    
    
    
    public void setLayoutContent(boolean isLayoutContent) {
    	this.isLayoutContent = isLayoutContent;
    }

    public void setContentDivId( String contentDivId ){
    	this.contentDivId = contentDivId;
    }
    
	/**
	 * @see com.obmerex.emp.web.jsptags.EMPTagSupport#getContentDivId()
	 */
	public String getContentDivId() {
		return contentDivId;
	}
	
	
	/**
	 * Filled by nested tags and read only by the WML branch of doEndTag.
	 */
	private List inputFields = new ArrayList() ;
	public void addInputField( String fieldName ){
		inputFields.add( fieldName ) ;
	}
	
	private Map hiddenFields = new HashMap();
	public void addHiddenField( String fieldName, String value ){
		hiddenFields.put( fieldName, value );
	}
	
    public String getAction() {
        return action;
    }

    public void setAction( String string ) {
        action = string;
    }
    
    public void setEnctype( String enctype ){
    	this.enctype = enctype;
    }
    

    
    /**
     * Each entry becomes one check in validateForm_, run in the order it was added.
     */
    List validateFields = new ArrayList() ;
	public void addValidateScript( String fieldName, EMPDataType dataType ){
		ValidateInfo validateInfo = new ValidateInfo( fieldName, dataType );
		validateFields.add( validateInfo );
	}
	
	List requiredFields = new ArrayList();
	public void addRequiredField( String fieldName ){
		requiredFields.add( fieldName );
	}
	
	
	/**
	 * 检查表单提交前的检查脚本，开始校验的格式如下
	 * <script type="text/JavaScript" language="JavaScript" >
	 * function submitFormEMPForm(formObj)
	 * try{
	 * 		var retValue = validateForm_EMPForm(formObj);
	 * 		if( !retValue )
	 * 			return retValue;
	 * 	}catch( e ){
	 * 		alert( 'failed to validate form!' + e );
	 * }
	 */
	private void doScriptOut(){
		// The generated submitForm function first runs validateForm_, then any custom onsubmit
		// expression, then the chosen submit call; any of these stages can stop the submission.
		StringBuffer buffer = new StringBuffer("<script type=\"text/JavaScript\" language=\"JavaScript\" >\r\n\n");
		buffer.append("function submitForm");
		buffer.append( name + formIdValue );
		buffer.append("(formObj)\r\n{\r\n");
		
		//先调用校验脚本
		buffer.append("try{");
		buffer.append("var retValue = validateForm_");
		buffer.append( name + formIdValue );
		buffer.append("(formObj);\r\n");
		buffer.append("if( !retValue )\r\n\treturn retValue;\r\n");
		buffer.append("}catch(e){alert('failed to validate form!' + e);}");

		// The custom expression runs after validation passes; a falsy result returns it and stops
		// the submission.
		if( customSubmitFunc != null ){
			buffer.append("\r\n var custRet = ");
			buffer.append( customSubmitFunc );
			buffer.append( ";\r\n" );
			buffer.append("if( !custRet )\r\n\treturn custRet;\r\n");
		}
		
		//在调用提交函数，
		if( empSubmitFormFunc != null ){
			buffer.append("\r\n");	
			buffer.append("try{");
			buffer.append( empSubmitFormFunc );
			buffer.append(";\r\n");
			buffer.append("}catch(e){ formObj.submit();}");
			buffer.append("return false;\r\n}\r\n");
		}else{
			//没有提交函数时返回true，由浏览器提交表单
			buffer.append("return true;\r\n}\r\n");
		}
		
		//开始校验域
		buffer.append("function validateForm_");
		buffer.append( name + formIdValue );
		buffer.append("(formObj)\r\n{\r\n");
		buffer.append("var curField;\r\n");
		// Each required field gets a check in turn: an empty value alerts, focuses the field and
		// returns false, so the first empty field stops validation.
		for( int i=0; i<requiredFields.size(); i++ ){
			String fieldName = (String)requiredFields.get( i );
			String fieldLabel = this.getResourceValue( fieldName );
			buffer.append("curField = formObj.");
			buffer.append( fieldName );
			buffer.append( ";\n" );
			buffer.append("if( curField.value == '' ){\r\n\t");
			String reqErrorInfo = this.getResourceValue("requiredErrorInfo");
			// A lookup that returns the key itself is treated as having no localized text, and the
			// built-in message is used.
			if( "requiredErrorInfo".equals( reqErrorInfo ) )
				buffer.append( "alert('Field " + fieldLabel + " are required!');\r\n" );
			else{
				// Example: "Please fill $fieldName;" with the label "Amount" gives alert('Please
				// fill Amount').
				int idx = reqErrorInfo.indexOf( "$" + "fieldName;" );
				if( idx != -1 ){
					buffer.append("alert('");
					buffer.append( reqErrorInfo.substring(0, idx ) );
					buffer.append( fieldLabel );
					buffer.append( reqErrorInfo.substring( idx + "$fieldName;".length() ) );
					buffer.append("');\r\n");
				}else
					buffer.append("alert('" + reqErrorInfo + "');\r\n" );
			}
			buffer.append( " curField.focus();\r\n" );
			buffer.append("return false;\r\n}\r\n");
		}
		
		//先输入国际化的值，如果获取不到，再获取缺省值
		String rangeErrorInfo = this.getResourceValue("rangeErrorInfo");
		String formatErrorInfo = this.getResourceValue("formatErrorInfo"); 
		
		// The built-in texts are used only when no localized text exists; a data type's own
		// messages take precedence over both.
		if( "rangeErrorInfo".equals( rangeErrorInfo ) )
			rangeErrorInfo = "please input [$fieldName;] between [$max;] and [$min;]!";

	    if("formatErrorInfo".equals( formatErrorInfo ) )
	        formatErrorInfo = "input field [$fieldName;] format error,the right format as: [$format;]!";
	    
	    	
	    buffer.append("var formatErrorMsg, rangeErrorMsg, msg;\r\n"); 
	    for( int i=0; i<validateFields.size(); i++ ){
	    	ValidateInfo validateInfo = (ValidateInfo)validateFields.get( i );
	    	
	    	String fieldName = validateInfo.fieldName;
	    	String functionName = validateInfo.functionName;
	    	String fieldLabel = this.getResourceValue( fieldName );
			
	    	// A data type's own range message replaces the shared text when it is not null; the
	    	// format message below works the same way.
	    	String rEMsg = validateInfo.dataType.getRangeErrorMsg();
	    	if( rEMsg == null )
	    	    rEMsg = rangeErrorInfo;
	    	
	    	String fEMsg = validateInfo.dataType.getFormatErrorMsg();
	    	if( fEMsg == null )
	    	    fEMsg = formatErrorInfo;
	    	
	    	buffer.append("curField = formObj.");
	    	buffer.append( fieldName );
	    	buffer.append( ";\n" );
	    	
	    	String rangeErrorStr = parseScriptStr( rEMsg, validateInfo.dataType, fieldLabel );
	    	String formatErrorStr = parseScriptStr( fEMsg, validateInfo.dataType, fieldLabel );
	    	// The validation expression may hold placeholders too, such as $max;, which are filled
	    	// from the data type before it is written.
	    	functionName = parseScriptStr( functionName, validateInfo.dataType, fieldLabel );
	    	
	    	buffer.append("formatErrorMsg='");
	    	buffer.append( formatErrorStr );
	    	buffer.append("';\r\n");
	    	buffer.append("rangeErrorMsg='");
	    	buffer.append( rangeErrorStr );
	    	buffer.append("';\r\n");
	    	buffer.append("msg=");
	    	buffer.append( functionName );
	    	buffer.append( ";\r\n");
	    	
	    	// The expression yields a message; any non-empty message alerts, focuses the field and
	    	// fails validation.
	    	buffer.append("if( msg != '')\r\n{\r\n\talert(msg);\r\n");
	    	buffer.append(" curField.focus();\r\n");
	    	buffer.append("\treturn false;\r\n}\r\n");
	    }  
	    
	    buffer.append(" return true;\n}\r\n");
	    
	    // Extra functions are written after validateForm_, one per key; HashMap gives no order
	    // among them.
	    Object[] funcs = functions.values().toArray();
	    for( int i=0; i<funcs.length; i++  )
	        buffer.append((String)funcs[i]);

	    buffer.append("\r\n</script>\r\n" );
	    
	    // Failures writing the script are ignored.
	    try {
	    	JspWriter out = pageContext.getOut();
	    	out.write( buffer.toString() );
	    }catch( Exception exp ) {
	    }
	}
	
	
	/**
	 * 处理脚本中的变量值 $MaxLength;
	 * @param srcStr 原始字符串
	 * @param dataType 数据类型定义（有数据范围及格式等信息）
	 * @param fieldLabel 字段的显示标签
	 * @return 格式化后的信息
	 */
	private String  parseScriptStr( String srcStr, EMPDataType dataType, String fieldLabel ){
	    int idx = 0, idx2 = 0;
	    StringBuffer dstStr = new StringBuffer();
	    String tmp = srcStr;
	    while( true ){
	        // Finds the next $ and the first ; after it, which together mark one placeholder.
	        idx = tmp.indexOf( '$' );
	        idx2 = tmp.indexOf( ';', idx );
	        // When there is no $, or a $ has no ; after it, the rest is copied unchanged by the
	        // append after the loop.
	        if( idx == -1 || idx2 == -1 )
	            break;
	        String paramName = tmp.substring( idx+1, idx2 );
	        if( paramName.equals( "fieldName" ) ){
	            dstStr.append( tmp.substring(0,idx) );
	            dstStr.append( fieldLabel );
	        }else{
	            try{
		            dstStr.append( tmp.substring(0,idx) );
		            // Builds a getter name from the placeholder; "max" becomes getMax.
		            String methodName = "get" + paramName.substring( 0, 1 ).toUpperCase() 
		                	+ paramName.substring( 1 );
		            Class aClass = dataType.getClass();
		            // Null parameter types select a getter that takes no arguments.
		            Method method = aClass.getMethod( methodName, null );
		            Object valueObj = method.invoke( dataType, null );
		            String value = valueObj.toString();
		            dstStr.append( value );
		        }catch( Exception e ){
		        	System.out.println( e );
		        }
	        }
	          
	        // Continues after the semicolon, so several placeholders in one string are each
	        // replaced.
	        tmp = tmp.substring( idx2 + 1 );
	    }
	    
	    dstStr.append( tmp );
	    return dstStr.toString();
	}
	
	Map functions = new HashMap();
	/**
	 * A second script with the same function name replaces the first, so each function is written
	 * once.
	 */
	public void appendScript( String function, String script ){
	    functions.put( function, script );
	}
	private class ValidateInfo{
		String fieldName;
		String functionName;
		EMPDataType dataType;
		public ValidateInfo( String fieldName, EMPDataType dataType ){
			this.fieldName = fieldName;
			// The validation expression comes from the data type's definition and is stored
			// unfilled; doScriptOut fills it through parseScriptStr.
			this.functionName = dataType.getDataTypeDef().getValidateJS().getFunction();
			this.dataType = dataType;
		}
	}
	/**
	 * @return the actionName
	 */
	public String getActionName() {
		return actionName;
	}
	/**
	 * @param actionName the actionName to set
	 */
	public void setActionName(String actionName) {
		this.actionName = actionName;
	}
}
