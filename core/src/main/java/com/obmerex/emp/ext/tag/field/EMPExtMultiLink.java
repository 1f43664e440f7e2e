package com.obmerex.emp.ext.tag.field;

import com.obmerex.emp.data.KeyedCollection;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.JspException;

/**
 * 页面控件标记，继承于域控件标记<code>EMPExtFieldBase</code>虚类。
 * 多链接域控件标记的定义，即链接/锚标记列表的标记。
 */
public class EMPExtMultiLink extends EMPExtFieldBase
{

	private static final long serialVersionUID = 1L;

	/**
	 * 超链接标记列表
	 */
	protected List links = new ArrayList();

	/**
	 * 默认构造函数
	 */
	public EMPExtMultiLink()
	{
		super();
	}

	/**
	 * 控件标记开始方法，初始化超链接标记列表，其他处理按父类方法处理。
	 */
	public int doStartTag() throws JspException
	{
		super.doStartTag();
		// The list is cleared after the parent's start handling. Links from an earlier use are
		// dropped before the body adds new ones through addLink.
		links.clear();
		return EVAL_BODY_INCLUDE;
	}

	/**
	 * 取控件类型名称，内部方法
	 *
	 * @return String 控件类型名称
	 */
	protected String getType()
	{
		return "MultiLink";
	}

	/**
	 * 生成HTML页面中控件内容部分方法，内部使用。
	 * 从列表中逐个取每个超链接标记，按标记类中方法生成其自身代表的控件。
	 *
	 * @param sb StringBuffer HTML内容串
	 * @param kColl 记录集对象
	 */
	protected void renderInnerHtml(StringBuffer sb, KeyedCollection kColl)
	{
		for (int i = 0; i < links.size(); i++)
		{
			EMPExtLink link = (EMPExtLink) links.get(i);

			//为链接标记设置当前页面上下文。
			link.setPageContext(this.pageContext);
			link.renderInnerHtml(sb, kColl);
		}


	}

	/**
	 * 生成HTML页面中控件其它属性，内部使用。无实际作用。
	 *
	 * @param buffer 生成HTML片断
	 * @param kColl 记录集对象
	 */
	protected void renderOtherAttribute(StringBuffer buffer, KeyedCollection kColl, boolean flat)
	{
	}

	/**
	 * 生成HTML页面中控件內容部分方法，内部使用。
	 * 从列表中逐个取每个超链接标记，按标记类中方法生成其自身代表的控件。
	 *
	 * @param sb StringBuffer HTML内容串
	 * @param kColl 记录集对象
	 */
	protected void renderFlatInnerHtml(StringBuffer sb, KeyedCollection kColl)
	{
		for (int i = 0; i < links.size(); i++)
		{
			EMPExtLink link = (EMPExtLink) links.get(i);
			//为链接标记设置当前页面上下文。
			link.setPageContext(this.pageContext);
			link.renderFlatInnerHtml(sb, kColl);
		}
	}

	/**
	 * 克隆方法，产生与当前标记具有相同属性的新标记（对象）
	 *
	 * @return java.lang.Object 克隆产生的新标记（对象）
	 */
	public Object clone()
	{
		EMPExtMultiLink tag = new EMPExtMultiLink();
		cloneDafaultAttributes(tag);
		// The copy shares the same list object, so links added through either tag appear in both.
		tag.links = links;
		return tag;
	}


	/**
	 * 添加一个链接到链接列表中。
	 *
	 * @param newLink 链接标记
	 */
	public void addLink(EMPExtLink newLink)
	{
		// Links are rendered in the order they were added.
		links.add(newLink);
	}
}
