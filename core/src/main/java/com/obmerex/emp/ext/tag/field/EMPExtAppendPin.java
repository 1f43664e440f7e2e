/*
 * Renders a dynamic password field: the inherited text input followed by an img whose src asks for
 * a code image. The image url is imgSrc plus the code length, passed through getGetURL, with width
 * and height added afterwards when they are set. codeLength is also written as an attribute of the
 * field. clone builds a new instance and copies the default, text and pin settings one field at a
 * time.
 */
package com.obmerex.emp.ext.tag.field;

import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.emp.session.Session;
import com.obmerex.emp.session.SessionManager;
import com.obmerex.emp.web.dynpassword.DynamicPasswordBean;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 动态口令标签。与普通的输入框类似。该标签会将动态口令输入框与口令图片都显示在页面中。
 * 
 * 
 */
public class EMPExtAppendPin extends EMPExtText{
	private static final long serialVersionUID = 1L;

	protected int codeLength = 4;
    
    protected String altStr = "append PIN";

    /**
     * The default action that returns the code image. The length parameter is appended to it with
     * "&", so it must already contain a "?".
     */
    protected String imgSrc = "dynPassword.do?cmd=verifyPin"; //默认读取动态口令的动作
    
    protected String width = null;
    
    protected String height = null;

    protected String cssImageClass = "emp_field_appendpin_image";
    
    public EMPExtAppendPin(){
        super();
        // This replaces the input class set by the superclass constructor. That is why it comes
        // after super().
        cssElementClass = "emp_field_appendpin_input";
    }

    
    protected String getType(){
        return "AppendPin";
    }

    protected void renderInnerHtml(StringBuffer sb, KeyedCollection kColl){
        // The inherited text input is written first, so the image always follows the input in the
        // output.
        super.renderInnerHtml(sb, kColl);
        //获取session
        HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
        HttpServletResponse response = (HttpServletResponse) pageContext.getResponse();
		// The session manager comes from a request attribute. When the attribute is missing, no
		// session is fetched, but the image is still rendered.
		SessionManager sessionManager = (SessionManager) request.getAttribute(EMPConstance.ATTR_SESSION_MGR);
		Session session = null;
		if(sessionManager!= null) {
			session = sessionManager.getSession(request, response, true);
			DynamicPasswordBean dyn = new DynamicPasswordBean();
		}

        sb.append("<img");
        // With the defaults, this gives getGetURL("dynPassword.do?cmd=verifyPin&length=4"). Width
        // and height are added after that call, so getGetURL does not process them; width "80"
        // just adds "&width=80".
        String src = this.getGetURL(imgSrc + "&length=" + codeLength);
        if(width != null){
            src += "&width=" + width;
        }
        if(height != null){
            src += "&height=" + height;
        }
        writeAttribute(sb, "src", src);
        writeAttribute(sb, "alt", altStr);
        writeAttribute(sb, "class", cssImageClass);
        
        sb.append("/>");
    }
    
    protected void renderOtherAttribute(StringBuffer sb, KeyedCollection kColl, boolean flat){
        super.renderOtherAttribute(sb, kColl,flat);
        // codeLength appears in the field attributes as well as in the image url. The two values
        // always match.
        writeAttribute(sb, "codeLength", String.valueOf(codeLength));
    }
    

    public Object clone() {
        EMPExtAppendPin tag = new EMPExtAppendPin();
        // cloneDafaultAttributes copies the shared base settings. The lines below copy the text
        // and pin fields, and any field missing from this list keeps its default in the copy.
        cloneDafaultAttributes(tag);
        tag.maxlength = maxlength;
        tag.minlength = minlength;
        tag.size = size;
        tag.onfocus = onfocus;
        tag.onblur = onblur;
        tag.onchange = onchange;
        tag.onselect = onselect;
        tag.autocomplete = autocomplete;
        tag.codeLength = codeLength;
        tag.altStr = altStr;
        tag.imgSrc = imgSrc;
        tag.cssImageClass = cssImageClass;
        tag.width = width;
        tag.height = height;
        return tag;
    }
    
    public String getAltStr(){
        return altStr;
    }

    public void setAltStr(String altStr){
        this.altStr = altStr;
    }

    public String getImgSrc(){
        return imgSrc;
    }

    public void setImgSrc(String imgSrc){
        this.imgSrc = imgSrc;
    }

	/**
	 * @return the codeLength
	 */
	public int getCodeLength() {
		return codeLength;
	}

	/**
	 * @param codeLength the codeLength to set
	 */
	public void setCodeLength(int codeLength) {
		this.codeLength = codeLength;
	}

	/**
	 * @return the height
	 */
	public String getHeight() {
		return height;
	}

	/**
	 * @param height the height to set
	 */
	public void setHeight(String height) {
		this.height = height;
	}

	/**
	 * @return the width
	 */
	public String getWidth() {
		return width;
	}

	/**
	 * @param width the width to set
	 */
	public void setWidth(String width) {
		this.width = width;
	}


	public String getCssImageClass() {
	    return cssImageClass;
    }


	public void setCssImageClass(String cssImageClass) {
	    this.cssImageClass = cssImageClass;
    }

}
