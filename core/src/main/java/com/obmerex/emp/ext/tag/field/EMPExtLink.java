package com.obmerex.emp.ext.tag.field;

import com.obmerex.emp.data.KeyedCollection;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

/**
 * 页面控件标记，继承于域控件标记<code>EMPExtFieldBase</code>虚类。
 * 链接域控件标记的定义，即链接/锚标记。
 */
public class EMPExtLink extends EMPExtFieldBase
{

	private static final long serialVersionUID = 1L;

	/**
	 * 链接控件执行的操作
	 */
	protected String operation = null;

	/**
	 * 链接控件点击后的动作（页面跳转）
	 */
	protected String href = null;

	/**
	 * 链接控件点击后的动作参数
	 */
	protected String reqParams;
	
	/**
	 * 链接打开网页打开方式
	 */
	protected String target = null;

	/**
	 * 链接显示名称
	 */
	protected String opName = null;
	
	/**
	 * 是否采取区域信息
	 */
	protected boolean needLocale = false;
	
	/**
	 * 链接内容显示的图标的文件名。
	 */
	protected String imageFile;

	/** 图片标签样式 */
	protected String cssImageClass = "emp_field_link_image";

	/**
	 * 默认构造函数
	 */
	public EMPExtLink()
	{
		super();
	}

	/**
	 * 处理标记开始方法，如父标记是多链接控件（EMPExtMultiLink），则将自身（标记）加入父标记链接列表中，使父标记负责生成自身内容，否则按父类方法处理。
	 *
	 * @return int
	 * @exception JspException jsp运行页面异常。
	 */
	public int doStartTag() throws JspException
	{
		// When flat is not set, it defaults to true.
		if (flat == null)
		{
			flat = new Boolean(true);
		}
		// Inside a multi-link, a copy is handed to the parent, which renders it later. SKIP_BODY
		// means nothing is output here.
		if (parent instanceof EMPExtMultiLink)
		{
			((EMPExtMultiLink) parent).addLink((EMPExtLink) this.clone());
			return SKIP_BODY;
		}
		else
		{
			return super.doStartTag();
		}
	}

	/**
	 * 取控件类型名称，内部方法
	 *
	 * @return String 控件类型名称
	 */
	protected String getType()
	{
		return "Link";
	}

	/**
	 * 生成HTML页面中控件内容部分方法，内部使用
	 *
	 * @param sb StringBuffer HTML内容串
	 * @param kColl 记录集对象
	 */
	protected void renderInnerHtml(StringBuffer sb, KeyedCollection kColl)
	{
		sb.append("<a");

		if (cssElementClass != null && cssElementClass.length() > 0)
		{ // 用自己定义的css样式
			writeAttribute(sb, "class", cssElementClass);
		}
		else
		{ // 用公用的url样式
			writeAttribute(sb, "class", "emp_field_link_a");
		}

		if (href != null)
		{
			String url = href;
			// reqParams is joined with "&" when href already has a query. For example, "a.do?x=1"
			// with "y=2" becomes "a.do?x=1&y=2".
			if (reqParams != null)
			{
				if (url.indexOf('?') != -1)
				{ // 已经有参数了，将参数连接起来
					url += "&" + reqParams;
				}
				else
				{
					url += "?" + reqParams;
				}
			}
			url = parsePamaterStr(url);
			url = getGetURL(url);
			writeAttribute(sb, "href", url);
		}
		else
		{
			// Without href, the link points to "#" plus the operation. The operation attribute is
			// written only in this case, in renderOtherAttribute.
			writeAttribute(sb, "href", "#" + operation);
		}
		addDefaultAttributes(sb, kColl);
		writeAttribute(sb, "target", target);
		sb.append(">");

		// The local value shadows the field. When no opName is set, the field value from kColl is
		// used.
		String opName = this.opName;
		if (opName == null)
			opName = getValue(kColl);

		if (imageFile != null)
		{
			sb.append("<img");

			String imageFile = getFileURL( this.imageFile );
			if( needLocale )
			{
				// The language is inserted before the last '.' in the file name. For example,
				// "images/ok.gif" with "en" becomes "images/ok_en.gif". If the file name has no dot, the
				// URL is unchanged.
				int idx = imageFile.lastIndexOf( "." );
				if( idx > imageFile.lastIndexOf( "/" ) )
				{
					String language = getLanguage();
					imageFile = imageFile.substring( 0, idx ) + "_" + language + imageFile.substring( idx );
				} 
			}
			writeAttribute(sb, "src", imageFile );
			writeAttribute(sb, "alt", opName);
			writeAttribute(sb, "class", cssImageClass);
			sb.append("/>");
		}
		else
		{  //采用文字作为链接。
			// Text from the opName attribute is appended as given. Only the value taken from kColl
			// is escaped.
			if (this.opName != null)
			{
				sb.append(opName);
			}
			else
			{
				sb.append(escapeHtmlText(opName));
			}
		}

		sb.append("</a>");

	}

	/**
	 * 将文本转换为HTML文本内容（转义特殊字符）。
	 *
	 * @param text 文本
	 * @return String 转义后的文本
	 */
	private static String escapeHtmlText(String text)
	{
		// A null input returns null.
		if (text == null)
		{
			return null;
		}
		StringBuffer out = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '&': out.append("&amp;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * 生成HTML页面中控件其它属性，内部使用。
	 *
	 * @param buffer 生成HTML片断
	 * @param kColl 记录集对象
	 */
	protected void renderOtherAttribute(StringBuffer buffer, KeyedCollection kColl, boolean flat)
	{
		if (href == null)
		{
			writeAttribute(buffer, "operation", operation);
		}
		writeAttribute(buffer, "target", target);
		writeAttribute(buffer, "opName", opName);
	}

	/**
	 * 生成HTML页面中控件內容部分方法，内部使用
	 *
	 * @param sb StringBuffer HTML内容串
	 * @param kColl 记录集对象
	 */
	protected void renderFlatInnerHtml(StringBuffer sb, KeyedCollection kColl)
	{
		// Flat rendering produces the same markup as normal rendering.
		renderInnerHtml(sb, kColl);
	}

	/**
	 * 克隆方法，产生与当前标记具有相同属性的新标记（对象）
	 *
	 * @return java.lang.Object 克隆产生的新标记（对象）
	 */
	public Object clone()
	{
		EMPExtLink tag = new EMPExtLink();
		cloneDafaultAttributes(tag);
		tag.operation = operation;
		tag.href = href;
		tag.target = target;
		tag.opName = opName;
		tag.reqParams = reqParams;
		tag.imageFile = imageFile;
		tag.needLocale = needLocale;
		tag.cssImageClass = cssImageClass;

		return tag;
	}

	/**
	 * 取属性值
	 *
	 * @return String 属性值
	 */
	public String getOperation()
	{
		return operation;
	}

	/**
	 * 设置属性值
	 *
	 * @param operation String 属性值
	 */
	public void setOperation(String operation)
	{
		this.operation = operation;
	}

	/**
	 * 取属性值
	 *
	 * @return String 属性值
	 */
	public String getHref()
	{
		return href;
	}

	/**
	 * 设置属性值
	 *
	 * @param href String 属性值
	 */
	public void setHref(String href)
	{
		this.href = href;
	}

	/**
	 * 取属性值
	 *
	 * @return String 属性值
	 */
	public String getTarget()
	{
		return target;
	}

	/**
	 * 设置属性值
	 *
	 * @param target String 属性值
	 */
	public void setTarget(String target)
	{
		this.target = target;
	}

	/**
	 * 取属性值
	 *
	 * @return String 属性值
	 */
	public String getOpName()
	{
		return opName;
	}

	/**
	 * 设置属性值
	 *
	 * @param opName String 属性值
	 */
	public void setOpName(String opName)
	{
		this.opName = opName;
	}

	/**
	 * 设置父标记
	 *
	 * @param newParent 父标记
	 */
	public void setParent(Tag newParent)
	{
		// doStartTag checks this parent to decide whether to hand itself to an EMPExtMultiLink.
		parent = newParent;
	}

	/**
	 * 获得属性值
	 *
	 * @return String
	 */
	public String getReqParams()
	{
		return reqParams;
	}

	/**
	 * 设置属性值
	 *
	 * @param reqParams String
	 */
	public void setReqParams(String reqParams)
	{
		this.reqParams = reqParams;
	}
	/**
	 * @see #imageFile
	 * @return 属性值
	 */
	public String getImageFile()
	{
		return imageFile;
	}

	/**
	 * @see #imageFile
	 * @param imageFile 属性值
	 */
	public void setImageFile(String imageFile)
	{
		this.imageFile = imageFile;
	}
	/**
	 * @see #needLocale
	 * @return 属性值
	 */
	public boolean isNeedLocale()
	{
		return needLocale;
	}
	/**
	 * @see #needLocale
	 * @param needLocale 属性值
	 */
	public void setNeedLocale(boolean needLocale)
	{
		this.needLocale = needLocale;
	}
	/**
	 * @see #cssImageClass
	 * @return 属性值
	 */
	public String getCssImageClass()
	{
		return cssImageClass;
	}
	/**
	 * @see #cssImageClass
	 * @param cssImageClass 属性值
	 */
	public void setCssImageClass(String cssImageClass)
	{
		this.cssImageClass = cssImageClass;
	}
}
