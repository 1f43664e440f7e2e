/*
 * Renders a password field followed by a hidden soft-keyboard block: an image whose URL carries
 * the keyboard size, an optional type and a per-render serial number, then an HTML image map whose
 * rectangles call JavaScript on the field's keyboard object. A keyboardType of exactly "FULL"
 * selects the four-row full layout; any other value, null included, selects the numeric layout.
 * When encodeKey is set and the request holds a session manager, an int array from
 * DynamicPasswordBean sized to the layout's character-key count is stored in the session during
 * the same render. clone copies the configuration onto a fresh tag.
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
 * 页面控件标记，继承于密码控件标记<code>EMPExtPassword</code>。
 * 动态密码控件标记，是对页面（jsp）标记的定义，即带软键盘的密码文本框的标记。
 */
public class EMPExtDynPassword extends EMPExtPassword
{

	private static final long serialVersionUID = 1L;	

	/**
	 * 键盘宽度
	 */
	protected int keyBoardWidth = 400;
	
	/** 键盘高度 */
	protected int keyBoardHeight = 120;
	
	/** 键盘类型（数字键盘或全键盘） */
	protected String keyboardType;
	
	/** 键盘标题 */
	protected String keyBoardTitle = "EMP Soft keyboard";
	
	/** 是否加密按钮值 */
	protected boolean encodeKey = false;
	
	/** 图片控件的路径 */
	protected String imgSrc = "dynPassword.do";
	
	/**
	 * Static, so one counter is shared by every instance on every request; it is read and
	 * incremented only under the class lock in renderInnerHtml, and as a Java int it wraps to
	 * negative after Integer.MAX_VALUE.
	 */
	protected static int serial = 0;

	/**
	 * 默认构造函数
	 */
	public EMPExtDynPassword()
	{
		super();
		// Assigned after super() so this class's style replaces whatever the parent constructor
		// set.
		cssElementClass = "emp_field_dynpassword_input";
	}

	/**
	 * 取控件类型名称，内部方法
	 *
	 * @return String 控件类型名称
	 */
	protected String getType()
	{
		return "DynPassword";
	}

	/**
	 * 生成HTML页面中控件内容部分方法，内部使用
	 *
	 * @param sb StringBuffer HTML内容串
	 * @param kColl 记录集对象
	 */
	protected void renderInnerHtml(StringBuffer sb, KeyedCollection kColl)
	{
		// The parent's field markup is written first; the keyboard block is appended after it.
		super.renderInnerHtml(sb, kColl);

		int serialNum;
		// Locks on the class rather than the instance because the counter is static and tags on
		// concurrent requests would otherwise race on it.
		synchronized (EMPExtDynPassword.class)
		{
			serialNum = serial++;
		}
		// With defaults (width 400, height 120, type null) and serial 5 this builds
		// "dynPassword.do?width=400&height=120&sn=5" before the two helper calls process it.
		String url = imgSrc;
		url += "?width=" + String.valueOf(keyBoardWidth);
		url += "&height=" + String.valueOf(keyBoardHeight);
		if (keyboardType != null)
		{
			url += "&type=" + keyboardType;
		}
		url += "&sn=" + String.valueOf(serialNum);
		url = getGetURL(url);
		url = parsePamaterStr(url);
		
		sb.append("<div id='empSoftKeyboard' style='display:none'>\n");
		sb.append("<img");
		writeAttribute(sb, "src", url);
		writeAttribute(sb, "id", "EMPKeyBoardImg");
		writeAttribute(sb, "name", "EMPKeyBoardImg");
		writeAttribute(sb, "alt", keyBoardTitle);
		writeAttribute(sb, "usemap", "#EMPMap");
		sb.append("/>");
		
		// Literal first, so a null type falls to the numeric map without a NullPointerException;
		// the match is case-sensitive.
		if("FULL".equals(keyboardType))
		{
			// Both map writers also close the div opened above, so the block is only well-formed
			// after one of them runs.
			outFullKeyboardMap(sb, url);
		}
		else
		{
			outNumKeyboardMap(sb);
		}
		
		if (encodeKey)
		{
			HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();
			HttpServletResponse response = (HttpServletResponse)pageContext.getResponse();

			SessionManager sessionManager = (SessionManager)request.getAttribute(EMPConstance.ATTR_SESSION_MGR);
			// Without a session manager nothing is stored and no error is raised.
			if (sessionManager != null)
			{
				// Looks up an existing session first and creates one only when none exists.
				Session session = sessionManager.getSession(request, response, false);
				if (session == null)
				{
					session = sessionManager.getSession(request, response, true);
				}

				// 获取键盘组合次序
				DynamicPasswordBean bean = new DynamicPasswordBean();
				int len;
				if("FULL".equals(keyboardType))
				{
					// 47 equals the character keys in the full map: 13 + 13 + 11 + 10, indexed 0
					// to 46.
					len = 47;
				}
				else
				{
					// 10 equals the numeric map's character keys: 4 + 4 + 2, indexed 0 to 9.
					len = 10;
				}
				int[] keyboardSerial = bean.generateRadomSerial(len);
				// Stored under one fixed attribute name, so each render replaces the previous
				// array.
				session.setAttribute(EMPConstance.ATTR_DYN_PASS_ORDER, keyboardSerial);
			}
		}
	}

	/**
	 * 生成HTML页面中控件其它属性，内部使用。
	 *
	 * @param sb 生成HTML片断
	 * @param kColl 记录集对象
	 */
	protected void renderOtherAttribute(StringBuffer sb, KeyedCollection kColl, boolean flat)
	{
		// Only title, height and width are added; type, encodeKey and imgSrc travel through the
		// image URL or stay server-side.
		super.renderOtherAttribute(sb, kColl, flat);
		writeAttribute(sb, "keyBoardTitle", keyBoardTitle);
		writeAttribute(sb, "keyBoardHeight", String.valueOf(keyBoardHeight));
		writeAttribute(sb, "keyBoardWidth", String.valueOf(keyBoardWidth));

	}

	/**
	 * 克隆方法，产生与当前标记具有相同属性的新标记（对象）
	 *
	 * @return java.lang.Object 克隆产生的新标记（对象）
	 */
	public Object clone()
	{
		EMPExtDynPassword tag = new EMPExtDynPassword();
		cloneDafaultAttributes(tag);
		tag.maxlength = maxlength;
		tag.minlength = minlength;
		tag.size = size;
		tag.onfocus = onfocus;
		tag.onblur = onblur;
		tag.onchange = onchange;
		tag.onselect = onselect;
		tag.autocomplete = autocomplete;
		tag.keyBoardWidth = keyBoardWidth;
		tag.keyBoardHeight = keyBoardHeight;
		tag.keyboardType = keyboardType;
		tag.keyBoardTitle = keyBoardTitle;
		tag.encodeKey = encodeKey;
		tag.imgSrc = imgSrc;

		return tag;
	}
	/**
	 * 根据全键盘图片的大小，定义其区域及各区域的点击处理，输出一个MAP。
	 */
	protected void outFullKeyboardMap(StringBuffer sb, String url) 
	{
		sb.append("\n<map name=\"EMPMap\">\n");
		
		int space = 2;
		// With width 400 and height 120: keyWidth = 400/15 - 2 = 24, keyHeight = 120/4 - 2 = 28,
		// so each key occupies a 26-pixel pitch.
		int keyWidth = keyBoardWidth / 15 - space;//全键盘每行按15个键位宽度划分
		int keyHeight = keyBoardHeight / 4 - space;//一共有4行键位

		int x0 = 1;
		int y0 = 1;
		int keyIdx = 0;
		String coords = "";
		String keyBoardName = id + "._obj.keyBoard";
		String setKeyValueFun = keyBoardName + ".setKeyValue(";
		
		//顶行键位
		for(int i=0 ; i<13 ; i ++)
		{
			// Key i spans x from 1 + 26i to that plus 24; for i = 0 the coords are "1,1,25,29".
			coords	= 	x0 + i * (keyWidth+space) + "," + 
						y0 + "," +
						( x0 + i * (keyWidth+space) + keyWidth ) + "," +
						(y0 + keyHeight);
			
			sb.append("\n<area shape=\"rect\" coords=\"");
			sb.append(coords);
			sb.append("\" href=\"#\" onClick=\"return ");
			sb.append(setKeyValueFun);
			sb.append( String.valueOf(keyIdx) );
			sb.append(");\"/>");
			
			keyIdx ++;
		}
		//backspace
		coords	= 	x0 + 13 * (keyWidth+space) + "," + 
				y0 + "," +
				( x0 + 13 * (keyWidth+space) + (keyWidth+space)*2 ) + "," +
				(y0 + keyHeight);		
		// Backspace takes two pitches after the 13th key: with defaults x runs from 339 to 391.
		sb.append("\n<area shape=\"rect\" coords=\"");
		sb.append(coords);
		sb.append("\" href=\"#\" onClick=\"");
		sb.append(keyBoardName);
		sb.append(".backspace()\"/>");
		
		//第二行键位
		x0 = 1 + keyWidth/2;
		// Second row is shifted half a key right (x0 = 13 with defaults) and moved down one key
		// plus the gap (y0 = 31); indexes continue from 13.
		y0 = y0 + keyHeight + space;
		for(int i=0 ; i<13 ; i ++)
		{
			coords	= 	x0 + i * (keyWidth+space) + "," + 
						y0 + "," +
						( x0 + i * (keyWidth+space) + keyWidth ) + "," +
						(y0 + keyHeight);
			
			sb.append("\n<area shape=\"rect\" coords=\"");
			sb.append(coords);
			sb.append("\" href=\"#\" onClick=\" return ");
			sb.append(setKeyValueFun);
			sb.append( String.valueOf(keyIdx) );
			sb.append(");\"/>");
			
			keyIdx ++;
		}
		
		//第三行键位
		x0 = 1 + keyWidth;
		// Third row is shifted a whole key right (x0 = 25) at y0 = 61, holding indexes 26 to 36.
		y0 = y0 + keyHeight + space;
		for(int i=0 ; i<11 ; i ++)
		{
			coords	= 	x0 + i * (keyWidth+space) + "," + 
						y0 + "," +
						( x0 + i * (keyWidth+space) + keyWidth ) + "," +
						(y0 + keyHeight);
			
			sb.append("\n<area shape=\"rect\" coords=\"");
			sb.append(coords);
			sb.append("\" href=\"#\" onClick=\"return ");
			sb.append(setKeyValueFun);
			sb.append( String.valueOf(keyIdx) );
			sb.append(");\">");
			
			keyIdx ++;
		}
		//capLock
		coords	= 	x0 + 11 * (keyWidth+space) + "," + 
				y0 + "," +
				( x0 + 11 * (keyWidth+space) + (keyWidth+space)*3 ) + "," +
				(y0 + keyHeight);		
		// Caps lock spans three pitches and hands the script both the plain image URL and the same
		// URL with capsLock=true, so it can swap the keyboard image.
		sb.append("\n<area shape=\"rect\" coords=\"");
		sb.append(coords);

		sb.append("\" href=\"#\" onClick=\"");
		sb.append(keyBoardName);
		sb.append(".setCapsLock('");
		sb.append(url);
		sb.append("', '");
		sb.append(url + "&capsLock=true");
		sb.append("')\"/>");
		
		//第四行键位
		x0 = 1 + keyWidth + keyWidth/2;
		// Fourth row starts at x0 = 1 + 24 + 12 = 37 and y0 = 91, holding indexes 37 to 46.
		y0 = y0 + keyHeight + space;
		for(int i=0 ; i<10 ; i ++)
		{
			coords	= 	x0 + i * (keyWidth+space) + "," + 
						y0 + "," +
						( x0 + i * (keyWidth+space) + keyWidth ) + "," +
						(y0 + keyHeight);
			
			sb.append("\n<area shape=\"rect\" coords=\"");
			sb.append(coords);
			sb.append("\" href=\"#\" onClick=\"return ");
			sb.append(setKeyValueFun);
			sb.append( String.valueOf(keyIdx) );
			sb.append(");\">");
			
			keyIdx ++;
		}
		//closeKeyboard
		coords	= 	x0 + 10 * (keyWidth+space) + "," + 
				y0 + "," +
				( x0 + 10 * (keyWidth+space) + (keyWidth+space)*3 + keyWidth/2 ) + "," +
				(y0 + keyHeight);		
		// Close spans three and a half pitches after the tenth key of the last row.
		sb.append("\n<area shape=\"rect\" coords=\"");
		sb.append(coords);
		sb.append("\" href=\"#\" onClick=\"");
		sb.append(keyBoardName);
		sb.append(".closeKeyboard()\"/>");
		
		// Closes the map and the div opened in renderInnerHtml.
		sb.append("</map>\n");
		sb.append("</div>");
	}
	
	/**
	 * 根据数字键盘图片的大小，定义其区域及各区域的点击处理，输出一个MAP。
	 */
	private void outNumKeyboardMap(StringBuffer sb) 
	{
		// The script object name comes from the inherited id; numeric keys call setNumKeyValue
		// rather than setKeyValue.
		String keyBoardName = id + "._obj.keyBoard";
		String setKeyValueFun = keyBoardName + ".setNumKeyValue(";
		
		sb.append("\n<map name=\"EMPMap\">\n");
		
		int space = 2;
		// With defaults: keyWidth = 400/4 - 2 = 98 and keyHeight = 120/3 - 2 = 38, a 100-pixel
		// pitch across three rows.
		int keyWidth = keyBoardWidth / 4 - space;
		int keyHeight = keyBoardHeight / 3 -space;
		int x0 = 1;
		int y0 = 1;
		int keyIdx = 0;
		String coords = "";
		for(int i=0 ; i<4 ; i ++)
		{
			coords	= 	x0 + i * (keyWidth+space) + "," + 
						y0 + "," +
						( x0 + i * (keyWidth+space) + keyWidth ) + "," +
						(y0 + keyHeight);
			
			sb.append("\n<area shape=\"rect\" coords=\"");
			sb.append(coords);
			sb.append("\" href=\"#\" onClick=\"return ");
			sb.append(setKeyValueFun);
			sb.append( String.valueOf(keyIdx) );
			sb.append(");\"/>");
			
			keyIdx ++;
		}
		x0 =1;
		// Each new row resets x to the left edge and drops one key height plus the gap.
		y0 = y0 + keyHeight + space;
		for(int i=0 ; i<4 ; i ++)
		{
			coords	= 	x0 + i * (keyWidth+space) + "," + 
						y0 + "," +
						( x0 + i * (keyWidth+space) + keyWidth ) + "," +
						(y0 + keyHeight);
			
			sb.append("\n<area shape=\"rect\" coords=\"");
			sb.append(coords);
			sb.append("\" href=\"#\" onClick=\"return ");
			sb.append(setKeyValueFun);
			sb.append( String.valueOf(keyIdx) );
			sb.append(");\"/>");
			
			keyIdx ++;
		}
		x0 =1;
		y0 = y0 + keyHeight + space;
		for(int i=0 ; i<2 ; i ++)
		{
			coords	= 	x0 + i * (keyWidth+space) + "," + 
						y0 + "," +
						( x0 + i * (keyWidth+space) + keyWidth ) + "," +
						(y0 + keyHeight);
			
			sb.append("\n<area shape=\"rect\" coords=\"");
			sb.append(coords);
			sb.append("\" href=\"#\" onClick=\"return ");
			sb.append(setKeyValueFun);
			sb.append( String.valueOf(keyIdx) );
			sb.append(");\">");
			
			keyIdx ++;
		}
		//backspace
		coords	= 	x0 + 2 * (keyWidth+space) + "," + 
				y0 + "," +
				( x0 + 3 * (keyWidth+space)) + "," +
				(y0 + keyHeight);		
		sb.append("\n<area shape=\"rect\" coords=\"");
		sb.append(coords);
		sb.append("\" href=\"#\" onClick=\"");
		sb.append(keyBoardName);
		sb.append(".backspace()\"/>");
		//closeKeyboard
		coords	= 	x0 + 3 * (keyWidth+space) + "," + 
				y0 + "," +
				( x0 + 4 * (keyWidth+space) ) + "," +
				(y0 + keyHeight);		
		// Close fills the fourth slot, x from 301 to 401, flush with the row's right edge.
		sb.append("\n<area shape=\"rect\" coords=\"");
		sb.append(coords);
		sb.append("\" href=\"#\" onClick=\"");
		sb.append(keyBoardName);
		sb.append(".closeKeyboard()\"/>");
		
		sb.append("</map>\n");
		sb.append("</div>");
	}

	public boolean isEncodeKey()
	{
		return encodeKey;
	}

	public void setEncodeKey(boolean encodeKey)
	{
		this.encodeKey = encodeKey;
	}

	public String getImgSrc()
	{
		return imgSrc;
	}

	public void setImgSrc(String imgSrc)
	{
		this.imgSrc = imgSrc;
	}

	public int getKeyBoardHeight()
	{
		return keyBoardHeight;
	}

	public void setKeyBoardHeight(int keyBoardHeight)
	{
		this.keyBoardHeight = keyBoardHeight;
	}

	public String getKeyBoardTitle()
	{
		return keyBoardTitle;
	}

	public void setKeyBoardTitle(String keyBoardTitle)
	{
		this.keyBoardTitle = keyBoardTitle;
	}
	
	public String getKeyboardType()
	{
		return keyboardType;
	}

	public void setKeyboardType(String keyboardType)
	{
		this.keyboardType = keyboardType;
	}

	public int getKeyBoardWidth()
	{
		return keyBoardWidth;
	}

	/**
	 * Not range-checked; a width under 30 makes full-layout keys zero or negative in width (30/15
	 * - 2 = 0).
	 */
	public void setKeyBoardWidth(int keyBoardWidth)
	{
		this.keyBoardWidth = keyBoardWidth;
	}

}
