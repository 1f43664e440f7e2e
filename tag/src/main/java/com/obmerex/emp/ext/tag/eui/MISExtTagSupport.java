/*
 * Holds shared helpers for data-options tags. It builds the comma-led option text that getOptions
 * later trims, writes CSS size declarations, pulls one handler out of a data-options string, and
 * loads dictionary collections. A dictionary name may carry "?" and a comma list of ennames to
 * keep. The page's data element is tried first; otherwise the general and institution dictionaries
 * from CacheClient are merged according to a union type.
 */
package com.obmerex.emp.ext.tag.eui;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.data.IndexedCollection;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.emp.data.ObjectNotFoundException;
import com.obmerex.emp.ext.tag.EMPExtTagSupport;
import com.obmerex.emp.log.EMPLog;
import com.lanrovio.cmis.cache.CacheClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class MISExtTagSupport extends EMPExtTagSupport {
	
	/**
	 * 将属性加入dataOptions dataOptions表达式 如{name:'aName',age:'18'}
	 * 
	 * @param dataOptions
	 * @param name
	 * @param value
	 * @param isStr
	 */
	public void addAttributeToDataOptions(StringBuffer dataOptions, String name, Object value, boolean isStr) {
		// Null or blank values add nothing. Each entry starts with a comma: name "plain" with
		// value true and isStr false gives ",plain:true", and "iconCls" with "icon-add" and isStr
		// true gives ",iconCls:'icon-add'".
		if (value == null) {
			return;
		}
		String valueStr = value.toString();
		if (valueStr == null || valueStr.trim().length() <= 0) {
			return;
		}
		if (isStr) {
			dataOptions.append(",").append(name).append(":'").append(valueStr).append("'");
		} else {
			dataOptions.append(",").append(name).append(":").append(valueStr);
		}
	}

	/**
	 * One CSS size declaration. px is appended when the value ends in a digit, so width "300" gives
	 * "width:300px;" while "200px" and "100%" stay as given. An empty value gives "".
	 */
	protected String cssSize(String name, String value) {
		if (value.equals(""))
			return "";
		return name + ":" + value + (Character.isDigit(value.charAt(value.length() - 1)) ? "px" : "") + ";";
	}

	/**
	 * 将options复制到data-options内容中
	 * 
	 * @param options
	 * @return
	 */
	public String getOptions(StringBuffer options) {
		// Removes the single leading comma left by addAttributeToDataOptions, so ",a:1,b:'x'"
		// becomes "a:1,b:'x'".
		if (options != null && options.toString().startsWith(",")) {
			return options.toString().substring(1);
		} else {
			return options.toString();
		}
	}

	@Override
	protected String encodeUrl(String url) {
		// Null or empty URLs are returned unchanged; others go through parsePamaterStr and then
		// getGetURL, in that order.
		if (url != null && url.length() > 0) {
			url = parsePamaterStr(url);
			url = getGetURL(url);
		}
		return url;
	}

	/**
	 * 根据事件函数名称获取对应的事件处理函数JS
	 * 
	 * @param dataOptions
	 * @param eventName
	 * 
	 * @return
	 */
	public String getDataOptionsByEventName(String dataOptions, String eventName) {
		if (dataOptions == null) {
			return null;
		}

		// This is a plain split on commas and colons. For "onClick:save,onSelect:pick" and the
		// name "onSelect" the result is "pick". A value that itself holds a comma or colon is cut
		// there, and the first matching piece wins.
		String[] dos = dataOptions.split(",");
		for (int i = 0; i < dos.length; i++) {
			String tmpEN = dos[i];
			if (tmpEN != null && tmpEN.startsWith(eventName + ":")) {
				return tmpEN.split(":")[1];
			}
		}

		return null;
	}

	/**
	 * 
	 * 根据字典名称和机构代码类型 获取字典数据集
	 * 
	 * @param dictname
	 * @param unionType
	 *            common:通用字典 , instu:金融结构字典 ，and:交集，or,并集(去重)
	 * @return
	 */
	protected IndexedCollection getDictMapCollectionByInstuCde(String dictname, String unionType) {
		IndexedCollection iColl = null;
		boolean isFilter = false;
		String filterStr = null;
		// The "?" separates the name from an enname filter, so "status?1,3" looks up "status" and
		// keeps entries 1 and 3.
		if (dictname != null && dictname.indexOf("?") != -1) {
			isFilter = true;
			filterStr = dictname.substring(dictname.indexOf("?") + 1);
			dictname = dictname.substring(0, dictname.indexOf("?"));
		}
		try {
			iColl = (IndexedCollection) this.getDataElement(dictname);
		} catch (Exception e) {

		}

		if (iColl == null) {
			try {
				HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
				Context context = (Context) request.getAttribute(EMPConstance.ATTR_CONTEXT);
				iColl = getDictICollByInstu(context, dictname, unionType);
			} catch (Exception e) {

			}
		}
		

		// If filtering throws, for instance because both lookups left iColl null, the unfiltered
		// value is returned, and that value may be null.
		try {
			if (isFilter) {
				iColl = filterCollection(iColl, filterStr);
			}
			return iColl;
		} catch (Exception e) {
			return iColl;
		}
	}

	/**
	 * 根据字典名称和机构代码类型 获取字典数据集
	 * 
	 * @param context
	 * @param dictname
	 * @param unionType
	 *            common:通用字典 , instu:金融结构字典 ，and:交集，or,并集(去重)
	 * @return
	 */
	protected IndexedCollection getDictICollByInstu(Context context, String dictname, String unionType) {
		String instuCde = "";
		IndexedCollection iColl = new IndexedCollection();
		iColl.setName(dictname);

		if (dictname == null || "".equals(dictname.trim())) {
			return iColl;
		}

		IndexedCollection commonIColl = null;
		IndexedCollection instuIColl = null;

		try {
			// If instuCde cannot be read, the failure is only logged and instuCde keeps its
			// initial value.
			instuCde = (String) context.getDataValue("instuCde");
		} catch (Exception e) {
			EMPLog.log(EMPConstance.EMP_MVC, EMPLog.INFO, 0, "金融机构代码不存在!-" + dictname, e);
		}

		// 获取通用字典
		try {
			commonIColl = CacheClient.getDictByType(context, dictname);
		} catch (ObjectNotFoundException e) {

		} catch (Exception e) {
			EMPLog.log(EMPConstance.EMP_MVC, EMPLog.ERROR, 0, "获取字典项异常!", e);
		} finally {
			// A missing dictionary is not an error: ObjectNotFoundException is ignored and the
			// finally block substitutes an empty collection named after the dictionary, so the
			// merge below gets no null.
			if (commonIColl == null) {
				commonIColl = new IndexedCollection();
				commonIColl.setName(dictname);
			}
		}

		// 获取金融结构字典
		try {
			// The institution dictionary is looked up as dictname@instuCde, and only when instuCde
			// is non-null and unionType is not "common".
			if(instuCde != null && !"common".equals(unionType)){
				instuIColl = CacheClient.getDictByType(context, dictname + "@" + instuCde);
			}
			else{
				instuIColl = new IndexedCollection();
				instuIColl.setName(dictname);
			}
		} catch (ObjectNotFoundException e) {

		} catch (Exception e) {
			EMPLog.log(EMPConstance.EMP_MVC, EMPLog.ERROR, 0, "获取金融结构字典项异常!", e);
		} finally {
			if (instuIColl == null) {
				instuIColl = new IndexedCollection();
				instuIColl.setName(dictname);
			}
		}

		if (unionType == null) {
			unionType = "";
		}

		// Take general entries A, B, C and institution entries B, D. "common" gives A, B, C;
		// "instu" gives B, D; "and" gives B; any other value, null included, gives B, D, A, C.
		if ("common".equals(unionType)) {
			iColl.addAll(commonIColl);
		} else if ("instu".equals(unionType)) {
			iColl.addAll(instuIColl);
		} else if ("and".equals(unionType)) {// 交集
			List<String> commonKeyList = new ArrayList<String>();
			List<String> instuKeyList = new ArrayList<String>();
			KeyedCollection kColl = null;
			for (int i = 0; i < commonIColl.size(); i++) {
				kColl = (KeyedCollection) commonIColl.getElementAt(i);
				commonKeyList.add(kColl.getName());
			}

			for (int i = 0; i < instuIColl.size(); i++) {
				kColl = (KeyedCollection) instuIColl.getElementAt(i);
				instuKeyList.add(kColl.getName());
			}

			for (String key : commonKeyList) {
				if (instuKeyList.contains(key)) {
					// Entries are matched by element name but taken from the institution
					// dictionary, in the order of the general one.
					iColl.add(instuIColl.get(instuKeyList.indexOf(key)));
				}
			}

		} else {// 并集 以金融结构为主
			List<String> commonKeyList = new ArrayList<String>();
			List<String> instuKeyList = new ArrayList<String>();
			KeyedCollection kColl = null;
			
			// The union takes every institution entry first, then only the general entries whose
			// name the institution dictionary lacks, so the institution entry wins on a shared
			// name.
			iColl.addAll(instuIColl);
			for (int i = 0; i < commonIColl.size(); i++) {
				kColl = (KeyedCollection) commonIColl.getElementAt(i);
				commonKeyList.add(kColl.getName());
			}

			for (int i = 0; i < instuIColl.size(); i++) {
				kColl = (KeyedCollection) instuIColl.getElementAt(i);
				instuKeyList.add(kColl.getName());
			}

			for (int i = 0; i < commonKeyList.size(); i++) {
				if (!instuKeyList.contains(commonKeyList.get(i))) {
					iColl.add(commonIColl.get(i));
				}
			}
		}

		return iColl;
	}

	/**
	 * The entries of a dictionary whose enname is in the comma list filterStr ("dict?1,3").
	 */
	protected IndexedCollection filterCollection(IndexedCollection iColl, String filterStr) throws Exception {
		// Keys are compared exactly as split, so "1, 3" keeps entry "1" but not "3", because of
		// the space.
		List<String> keys = Arrays.asList(filterStr.split(","));
		IndexedCollection filtered = new IndexedCollection();
		filtered.setName(iColl.getName());
		for (int i = 0; i < iColl.size(); i++) {
			KeyedCollection kColl = (KeyedCollection) iColl.getElementAt(i);
			if (keys.contains(String.valueOf(kColl.getDataValue(ATTR_ENNAME))))
				filtered.add(kColl);
		}
		return filtered;
	}
}
