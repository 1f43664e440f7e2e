/*
 * Renders a password input that is filled in through a soft keyboard image served from imgSrc.
 * doStartTag writes the input, then a hidden div holding the keyboard image. Its URL carries
 * width, height, optional type and a serial number. After the image come a client-side image map
 * from outFullKeyboardMap or outNumKeyboardMap, an escaped error message, and the script from
 * doScriptOut that defines showKeyboard(). When encodeKey is set, a random key order is first
 * stored in the session under EMPConstance.ATTR_DYN_PASS_ORDER. Its length is 47 for the FULL
 * layout and 10 otherwise, matching the key indices each map emits.
 */
package com.obmerex.emp.web.jsptags;

import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.session.Session;
import com.obmerex.emp.session.SessionManager;
import com.obmerex.emp.web.dynpassword.DynamicPasswordBean;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.Tag;

public class EMPDynPasswordFieldTag extends EMPTagSupport {
/**
 * Name used for the input's name and id, and as the widget's passwordField; when null, doStartTag
 * and doScriptOut fall back to the inherited name.
 */
private String dataName;
    
    /*对应于后台保存值的数据名称 */
    private String valueDataName;    
    /**
     * Pixel size sent in the image URL and divided into key cells by both image maps; doScriptOut
     * also enlarges it for the popup size.
     */
    private int keyBoardWidth = 400;
    private int keyBoardHeight  = 120;
    
    /**
     * "FULL" selects the 47-key layout and map; any other value, null included, selects the 10-key
     * numeric layout. A non-null value is also sent as the image's type parameter.
     */
    private String keyboardType;
    
    
    private String keyBoardTitle = "EMP Soft keyboard";
    /*是否是必须的*/
    private boolean required = true;    
    private int size = 10;
    
    private int maxLength = 10;    

    /**
     * When true, doStartTag stores a fresh random key order in the session before writing any
     * markup.
     */
    private boolean encodeKey ;
    
    /*所在的form标签对象*/
    private EMPFormTag form;

    /*密码框的Next字段*/
    private String nextFieldName;
    
    /**
     * <p>控制软键盘显示的复选框ID，只有该复选框选中时才显示软键盘
     */
    private String choiceFieldName;
    
    
    
    /**
     * Base image URL; doStartTag appends width, height, optional type and sn query parameters to
     * it.
     */
    private String imgSrc ="dynPassword.do";  
	/**
	 * Class-wide counter shared by every instance and advanced under the class lock, so each
	 * rendered image URL gets its own sn value. Inside the encodeKey block of doStartTag, the
	 * local int[] named serial hides this field.
	 */
	private static int serial = 0;
	

	/**
	 * Only an enclosing EMPFormTag is recorded; with any other parent, form is null
	 * and required-field registration is skipped.
	 */
	public void setParent(Tag parent) {
        super.setParent(parent);
        this.form = null;
        if ( parent instanceof EMPFormTag){
            this.form = (EMPFormTag)parent;
        }        
    }
    
    public int doStartTag() throws JspException {
    	String remoteImgURL = this.imgSrc  ;
		try{
						
            JspWriter out = pageContext.getOut();
            String name = dataName;
            if ( dataName == null ){
                name = this.name;
            }           
            
            
            // The session is looked up without creating it, and created only when absent. If the
            // request carries no SessionManager attribute, no key order is stored and rendering
            // continues.
            if (this.encodeKey) {
            	HttpServletRequest httpReq = (HttpServletRequest) pageContext.getRequest();
                HttpServletResponse httpRes = (HttpServletResponse)pageContext.getResponse();
                SessionManager sessMgr = (SessionManager)httpReq.getAttribute(EMPConstance.ATTR_SESSION_MGR);
                if (sessMgr != null) {
                    Session session = sessMgr.getSession(httpReq,httpRes,false);
                    if ( session == null){
                        session = sessMgr.getSession(httpReq,httpRes,true);
                    }
                    DynamicPasswordBean dpb = new DynamicPasswordBean();
                    int[] serial;
                    // The order length must equal the number of key indices the chosen map emits:
                    // 0 to 46 for FULL, 0 to 9 otherwise.
                    if ("FULL".equals(keyboardType)) {
                        serial = dpb.generateRadomSerial(47);
                    } else {
                        serial = dpb.generateRadomSerial(10);
                    }
                    session.setAttribute(EMPConstance.ATTR_DYN_PASS_ORDER, serial);
                }
            }
            
            // The resolved name prefers dataName; without any name the input gets neither a name
            // nor an id attribute.
            if ( name != null){
                out.write("<input name=\"");
                out.write(name);
                out.write("\" id =\"");
                out.write(name);
                out.write("\" size =\"");
                out.write(String.valueOf(this.size));
                out.write("\" maxlength=\"");
                out.write(String.valueOf(this.maxLength));
                
            }else{
                out.write("<INPUT size=\"");
                out.write(String.valueOf(this.size));
                out.write("\" maxlength=\"");
                out.write(String.valueOf(this.maxLength));             
            }
            // Closes the maxlength value in both branches, so the shared attributes that follow
            // are valid either way.
            out.write("\" ");
            
            String keyBoardName = this.name + "KeyBoard";
            
            String showKeyboardStr = keyBoardName + ".showKeyboard();";
            
            // Calls the page-level showKeyboard() that doScriptOut writes after this markup.
            out.write("TYPE=\"PASSWORD\" onfocus=\"showKeyboard();\" ");
            
            /* 必须输入属性 */
            if ( required && form != null){
                form.addRequiredField(name);
            }
            
            //write custom properity            
            if ( customAttr !=null){
                out.write(customAttr);
            }
            
            out.write("/>");
            
            
            // The div id is fixed and is the bodyDiv that doScriptOut hands to the widget; the
            // image's usemap likewise points at the fixed map name EMPMap.
            out.write("<div  id=\"empSoftKeyboard\" style=\"display:none\">\n");
            out.write("<img src=\"");
            
            // With the defaults this gives dynPassword.do?width=400&height=120, then &type=FULL
            // when a type is set, then &sn=N.
            remoteImgURL += "?width=" + String.valueOf(this.keyBoardWidth) + "&height=" +  String.valueOf(this.keyBoardHeight);
            
            if (this.keyboardType != null) {
                remoteImgURL += "&type=" + this.keyboardType;
            }
			
			// The lock guards the shared static counter across concurrent requests, so the
			// post-increment hands out each value once.
			synchronized (EMPDynPasswordFieldTag.class) {
				remoteImgURL += "&sn="+(serial++);
			}
            
            // The base class's getGetURL wraps the URL before it is written. The full map also
            // receives the URL including sn, so its caps-lock URLs refer to the same image.
            out.write(super.getGetURL(remoteImgURL));   
            out.write("\" id=\"EMPKeyBoardImg\" name=\"EMPKeyBoardImg\" alt=\"EMP soft Keyboard\" usemap=\"#EMPMap\"");            
            out.write("/>");
            
            if ("FULL".equals(this.keyboardType)) {
                outFullKeyboardMap(out,remoteImgURL);
            } else {
                outNumKeyboardMap(out);
            }
            
            // The lookup key is built from this.name, not dataName. An empty or missing message
            // writes nothing; otherwise it is resolved as a resource and escaped.
            String errorMsgName = EMPConstance.ERROR_MSG_KCOLL + "." + this.name;
            String errorMsg = getDataValue(errorMsgName);            
            if ( errorMsg != null && errorMsg.length() > 0){
                errorMsg = super.getResourceValue(errorMsg);
                out.write("<span class=\"error\">");
                out.write(escapeMessageText(errorMsg));
                out.write("</span>");                
            }
            
            doScriptOut();
            
        }catch(Exception e){
            // Any exception is logged and swallowed, and markup already written stays on the page.
            EMPLog.log( EMPConstance.EMP_TAGLIB, EMPLog.ERROR, 0 , "Failed to reader password tag:",e);
        }       
        
        
        return EVAL_BODY_INCLUDE;
    }
    

    /**
	 * 输出全键盘图片的热区映射
	 */
	private void outFullKeyboardMap(JspWriter out, String remoteImgURL) throws IOException {
		
		// Keys come from a grid 15 cells wide and 4 rows high with a 2 px gap. With the defaults,
		// keyWidth = 400/15-2 = 24 and keyHeight = 120/4-2 = 28, so keys step 26 px across and 30
		// px down. Rows hold 13, 13, 11 and 10 character keys, numbered 0 to 46 in order, each
		// passing its index to setKeyValue.
		StringBuffer buf = new StringBuffer();
        buf.append("\n<map name=\"EMPMap\">\n");            
        
        int space = 2;
        
        int keyWidth = this.keyBoardWidth / 15 - space;
        int width = 15 * (keyWidth + space)+2;
        
        int keyHeight = keyBoardHeight / 4 - space;
        int height = 4 * (keyHeight + space)+2;
        
        int x0 = 1;
        int y0 = 1;
        
        /* 1. */
        int keyIdx = 0;
        String coords = "";
        
        String keyBoardName = this.name + "KeyBoard";
        String setKeyValueFun =  keyBoardName + ".setKeyValue(";
        
        // Row 1 with the defaults: key 0 covers 1,1,25,29, and key 12 starts at 1+12*26 = 313.
        for ( int i=0; i< 13; i ++){
            coords = String.valueOf(x0+i*(keyWidth+space)) + ","
                     + String.valueOf(y0) + ","
                     +  String.valueOf(x0+i*(keyWidth+space) + keyWidth) + ","
                     +  String.valueOf(y0 +keyHeight); 
            
            buf.append("\n<area shape=\"rect\" coords=\"");                    
            buf.append(coords);
            buf.append("\" href=\"#\" onClick=\"return ");
            buf.append(setKeyValueFun);
            buf.append(String.valueOf(keyIdx));            
            buf.append(");\"/>");            
            keyIdx++;            
        }
        
        /* back space */
        
        coords = String.valueOf(x0+13*(keyWidth+space)) + ","
        + String.valueOf(y0) + ","
        +  String.valueOf(x0+13*(keyWidth+space) + (keyWidth+space)*2) + ","
        +  String.valueOf(y0 +keyHeight); 
        
        // Backspace spans two key steps after the 13th key: x 339 to 391 with the defaults.
        buf.append("\n<area shape=\"rect\" coords=\"");
        buf.append(coords);
        buf.append("\" href=\"#\" onClick=\"");
        buf.append(keyBoardName);
        buf.append(".backspace()\"/>");
        
        /* 2. */
        x0 = 1 + keyWidth/2;
        // Row 2 is shifted half a key right (x0 = 13) and one step down (y0 = 31); it carries
        // indices 13 to 25.
        y0 = y0+ keyHeight + space;
        for ( int i=0; i< 13; i ++){
            coords = String.valueOf(x0+i*(keyWidth+space)) + ","
                     + String.valueOf(y0) + ","
                     +  String.valueOf(x0+i*(keyWidth+space) + keyWidth) + ","
                     +  String.valueOf(y0 +keyHeight); 
            
            buf.append("\n<area shape=\"rect\" coords=\"");                    
            buf.append(coords);
            buf.append("\" href=\"#\" onClick=\" return ");
            buf.append(setKeyValueFun);
            buf.append(String.valueOf(keyIdx));            
            buf.append(");\"/>");            
            keyIdx++;            
        }
        
        /* 3. */
        x0 = 1 + keyWidth;
        // Row 3 starts a full key in (x0 = 25, y0 = 61) and carries indices 26 to 36.
        y0 = y0+ keyHeight + space;
        
        for ( int i=0; i< 11; i ++){
            coords = String.valueOf(x0+i*(keyWidth+space)) + ","
                     + String.valueOf(y0) + ","
                     +  String.valueOf(x0+i*(keyWidth+space) + keyWidth) + ","
                     +  String.valueOf(y0 +keyHeight); 
            
            buf.append("\n<area shape=\"rect\" coords=\"");                    
            buf.append(coords);
            buf.append("\" href=\"#\" onClick=\"return ");
            buf.append(setKeyValueFun);
            buf.append(String.valueOf(keyIdx));            
            buf.append(");\">");            
            keyIdx++;            
        }
        
        //caps lock
        coords = String.valueOf(x0+11*(keyWidth+space)) + ","
        + String.valueOf(y0) + ","
        +  String.valueOf(x0+11*(keyWidth+space) + (keyWidth+space)*3) + ","
        +  String.valueOf(y0 +keyHeight); 
        
        // Caps lock spans three steps after the 11th key, x 311 to 389 with the defaults. It hands
        // setCapsLock both the plain image URL and the same URL with capsLock=true.
        buf.append("\n<area shape=\"rect\" coords=\"");
        buf.append(coords);
        buf.append("\" href=\"#\" onClick=\"");
        buf.append(keyBoardName);
        buf.append(".setCapsLock('");
        buf.append(super.getGetURL(remoteImgURL));
        buf.append("', '");
        buf.append(super.getGetURL(remoteImgURL+"&capsLock=true"));
        buf.append("')\"/>");
        /* 4. */
        x0 = 1 + keyWidth  + keyWidth /2;
        // Row 4 starts one and a half keys in (x0 = 37, y0 = 91) and carries indices 37 to 46, the
        // last of the 47.
        y0 = y0+ keyHeight + space;
        
        for ( int i=0; i< 10; i ++){
            coords = String.valueOf(x0+i*(keyWidth+space)) + ","
                     + String.valueOf(y0) + ","
                     +  String.valueOf(x0+i*(keyWidth+space) + keyWidth) + ","
                     +  String.valueOf(y0 +keyHeight); 
            
            buf.append("\n<area shape=\"rect\" coords=\"");                    
            buf.append(coords);
            buf.append("\" href=\"#\" onClick=\"return ");
            buf.append(setKeyValueFun);
            buf.append(String.valueOf(keyIdx));            
            buf.append(");\">");            
            keyIdx++;            
        }
        /* 5.close key 关闭按钮*/
        
        coords = String.valueOf(x0+10*(keyWidth+space)) + ","
        + String.valueOf(y0) + ","
        +  String.valueOf(x0+10*(keyWidth+space) + (keyWidth+space)*3 +keyWidth/2) + ","
        +  String.valueOf(y0 +keyHeight); 
        
        // Close spans three and a half steps after the tenth key: x 297 to 387 with the defaults.
        buf.append("\n<area shape=\"rect\" coords=\"");
        buf.append(coords);
        buf.append("\" href=\"#\" onClick=\"");
        
        buf.append(keyBoardName);
        buf.append(".closeKeyboard()\"/>");
           
        buf.append("</map>\n");
        // Closes the div opened in doStartTag, so this method must run only after that div has
        // been written.
        buf.append("</div>");
        
        out.write(buf.toString());
	}

	  /**
	   * Keys come from a grid 4 cells wide and 3 rows high with a 2 px gap; the defaults give
	   * keyWidth 98 and keyHeight 38. Rows of 4, 4 and 2 digit keys pass indices 0 to 9 to
	   * setNumKeyValue. Backspace and close fill the last two cells of row 3. Unlike the full map,
	   * this writes straight to out without buffering.
	   */
	  private void outNumKeyboardMap(JspWriter out) throws IOException {
		  
		  String keyBoardName = this.name + "KeyBoard";
	        String setKeyValueFun =  keyBoardName + ".setNumKeyValue(";
		  
		  out.write("\n<map name=\"EMPMap\">\n");
		  int space = 2;
	        int keyWidth = this.keyBoardWidth / 4 - space;
	        int keyHeight = this.keyBoardHeight / 3 - space;
	        
	        /* 1. */
	        int x0 = 1;
	        int y0 = 1;
	        int keyIdx = 0;
	        String coords = "";
	        
	        for ( int i=0; i< 4; i ++){
	            coords = String.valueOf(x0+i*(keyWidth+space)) + ","
	                     + String.valueOf(y0) + ","
	                     +  String.valueOf(x0+i*(keyWidth+space) + keyWidth) + ","
	                     +  String.valueOf(y0 +keyHeight); 
	            
	            out.write("\n<area shape=\"rect\" coords=\"");                    
	            out.write(coords);
	            out.write("\" href=\"#\" onClick=\"return ");
	            out.write(setKeyValueFun);
	            out.write(String.valueOf(keyIdx));            
	            out.write(");\"/>");            
	            keyIdx++;            
	        }
	        x0 = 1;
	        // Second row: y0 = 1+38+2 = 41 with the defaults.
	        y0 = y0 + keyHeight + space;
	        
	        for ( int i=0; i< 4; i ++){
	            coords = String.valueOf(x0+i*(keyWidth+space)) + ","
	                     + String.valueOf(y0) + ","
	                     +  String.valueOf(x0+i*(keyWidth+space) + keyWidth) + ","
	                     +  String.valueOf(y0 +keyHeight); 
	            
	            out.write("\n<area shape=\"rect\" coords=\"");                    
	            out.write(coords);
	            out.write("\" href=\"#\" onClick=\"return ");
	            out.write(setKeyValueFun);
	            out.write(String.valueOf(keyIdx));            
	            out.write(");\"/>");            
	            keyIdx++;            
	        }
	        x0 = 1;
	        
	        /* 3. */
	        y0 = y0 + keyHeight + space;
	          
	        
	        // Third row at y0 = 81 holds only two digit cells, indices 8 and 9.
	        for ( int i=0; i< 2; i ++){
	            coords = String.valueOf(x0+i*(keyWidth+space)) + ","
	                     + String.valueOf(y0) + ","
	                     +  String.valueOf(x0+i*(keyWidth+space) + keyWidth) + ","
	                     +  String.valueOf(y0 +keyHeight); 
	            
	            out.write("\n<area shape=\"rect\" coords=\"");                    
	            out.write(coords);
	            out.write("\" href=\"#\" onClick=\"return ");
	            out.write(setKeyValueFun);
	            out.write(String.valueOf(keyIdx));            
	            out.write(");\">");            
	            keyIdx++;            
	        }
	        
	        //back space
	        coords = String.valueOf(x0+2*(keyWidth+space)) + ","
	        + String.valueOf(y0) + ","
	        +  String.valueOf(x0+3*(keyWidth+space)) + ","
	        +  String.valueOf(y0 +keyHeight); 
	        
	        // Backspace takes the third cell, x 201 to 301 with the defaults. Its right edge is
	        // the next cell's start rather than start plus keyWidth.
	        out.write("\n<area shape=\"rect\" coords=\"");
	        out.write(coords);
	        out.write("\" href=\"#\" onClick=\"");
	        out.write(keyBoardName);
	        out.write(".backspace()\"/>");
	        
	        coords = String.valueOf(x0+3*(keyWidth+space)) + ","
	        + String.valueOf(y0) + ","
	        +  String.valueOf(x0+4*(keyWidth+space)) + ","
	        +  String.valueOf(y0 +keyHeight); 
	        
	        // Close takes the fourth cell, x 301 to 401 with the defaults.
	        out.write("\n<area shape=\"rect\" coords=\"");
	        out.write(coords);
	        out.write("\" href=\"#\" onClick=\"");
	        out.write(keyBoardName);
	        out.write(".closeKeyboard()\"/>");
	           
	        out.write("</map>\n");
	        // Closes the div opened in doStartTag.
	        out.write("</div>");
	    }				
    
    /**
     * @return Returns the dataName.
     */
    public String getDataName() {
        return dataName;
    }
    
    /**
     * @param dataName The dataName to set.
     */
    public void setDataName(String dataName) {
        this.dataName = dataName;
    }
    
    public int getSize() {
        return size;
    }

    public void setSize(int width) {
        this.size = width;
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

    
    /**
     * Writes a deferred script with a global variable named from this.name plus "KeyBoard" and a
     * global showKeyboard(). On its first call, showKeyboard() creates the EMP.widget.SoftKeyboard
     * and reuses it afterwards. Write failures are ignored.
     */
    private void doScriptOut() {
        StringBuffer buffer = new StringBuffer("<script language=\"JavaScript\" defer >\r\n");

        buffer.append("\nvar ");
        buffer.append(this.name);
        buffer.append("KeyBoard = null;\n");
        buffer.append("function showKeyboard(){\n");
        // 支持软键盘的选择
        if (choiceFieldName != null) {
			
        	buffer.append("var choiceField =  document.getElementById('");
        	buffer.append(choiceFieldName);
        	buffer.append("');\n");
        	buffer.append("if( !choiceField.checked ) return;\n");
		}
        
        
        buffer.append("if( ");
        buffer.append(this.name);
        buffer.append("KeyBoard == null )");
        buffer.append(this.name);
        buffer.append("KeyBoard = new EMP.widget.SoftKeyboard(");
        
        // The popup is 5 px wider and 25 px taller than the image: 405px by 145px with the
        // defaults.
        String widthStr = (this.keyBoardWidth+5)+"px";
        String heightStr = (this.keyBoardHeight+25)+"px";
        
        buffer.append("{width:'");
        buffer.append(widthStr);
        buffer.append("', height:'");
        buffer.append(heightStr);
        buffer.append("', passwordField:'");
        // Targets the same element id that doStartTag wrote: dataName if set, else name.
        buffer.append(dataName != null ? dataName : this.name);
        buffer.append("', nextField:'");
        buffer.append(this.nextFieldName);
        buffer.append("', bodyDiv:'");
        // Matches the fixed div id written in doStartTag.
        buffer.append("empSoftKeyboard'}");
        buffer.append(");\r\n");
        buffer.append(this.name);
        buffer.append("KeyBoard.showKeyboard();");
        buffer.append("}");
        buffer.append("\r\n</script>\r\n");
       
        JspWriter out;
        try {
            out = pageContext.getOut();
            out.write(buffer.toString());    
        } catch (Exception e) {
        }
        
       
    }
    
    /**
     * Only id, name and dataName are copied; every other attribute keeps its field default in the
     * copy, and form stays null until setParent runs.
     */
    public Object clone(){
        EMPDynPasswordFieldTag obj = new EMPDynPasswordFieldTag();
        obj.id = this.id;
        obj.name = this.name;
        obj.dataName = this.dataName;
        return obj;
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
    
    public int getKeyBoardHeight() {
        return keyBoardHeight;
    }

    public void setKeyBoardHeight(int keyBoardHeight) {
        this.keyBoardHeight = keyBoardHeight;
    }

    public int getKeyBoardWidth() {
        return keyBoardWidth;
    }

    public void setKeyBoardWidth(int keyBoardWidth) {
        this.keyBoardWidth = keyBoardWidth;
    }

    public String getKeyBoardTitle() {
        return keyBoardTitle;
    }

    public void setKeyBoardTitle(String keyBoardTitle) {
        this.keyBoardTitle = keyBoardTitle;
    }

    /**
     * @return Returns the nextFieldName.
     */
    public String getNextFieldName() {
        return nextFieldName;
    }
    /**
     * @param nextFieldName The nextFieldName to set.
     */
    public void setNextFieldName(String nextFieldName) {
        this.nextFieldName = nextFieldName;
    }

    public String getKeyboardType() {
        return keyboardType;
    }

    public void setKeyboardType(String keyboardType) {
        this.keyboardType = keyboardType;
    }

    public boolean isEncodeKey() {
        return encodeKey;
    }

    public void setEncodeKey(boolean encodeKey) {
        this.encodeKey = encodeKey;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public String getImgSrc() {
        return imgSrc;
    }

    public void setImgSrc(String imgSrc) {
        this.imgSrc = imgSrc;
    }

    public String getChoiceFieldName() {
        return choiceFieldName;
    }

    public void setChoiceFieldName(String choiceFieldName) {
        this.choiceFieldName = choiceFieldName;
    }

    /**
     * Replaces the five HTML-special characters with entities, so "a<b & 'c'" becomes "a&lt;b
     * &amp; &#39;c&#39;". s must be non-null.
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
