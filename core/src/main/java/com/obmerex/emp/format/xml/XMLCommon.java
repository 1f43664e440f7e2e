/*
 * Static helpers that scan an XML string with plain index searches rather than a parser.
 * getNextTagName reads the next tag name and skips comments and declarations. findByTagName walks
 * forward from an offset, skipping each whole element until it reaches the wanted name. locateTag
 * combines the two: it treats "*" as whatever tag comes next and returns the resolved name through
 * a StringBuffer. The format classes call locateTag to find where their tag begins.
 */
package com.obmerex.emp.format.xml;

import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.format.EMPFormatException;
import com.obmerex.emp.log.EMPLog;

/**
 * xml格式的通用类, 保存一些XML解析常用的方法.
 */
public class XMLCommon {

	/**
	 * 从字符串中获得下一个标签的标签名.
	 * @param src 待解析的XML串
	 * @param offset 搜索的起始位置
	 * @return 下一个标签的标签名
	 */
	public static String getNextTagName(String src, int offset) {
		boolean isComment = true;
		int myOffset = offset;
		String tagName = new String();
		while (isComment) {
			int tagStart = src.indexOf("<", myOffset);
			int endPos = src.indexOf(">", tagStart);
			int spacePos = src.indexOf(" ", tagStart);
			int selfClosePos = src.indexOf("/>", tagStart);
			// The name ends at whichever of '>', a space or '/>' comes first. Null is returned
			// only when there is no '<' or none of the three terminators follows it.
			if (tagStart == -1 || (endPos == -1 && spacePos == -1 && selfClosePos == -1))
				return null;

			// A missing terminator becomes Integer.MAX_VALUE so Math.min picks the nearest one
			// present. For example, in "<a b='1'>" the space at index 2 wins over '>' and the name
			// is "a".
			if(endPos==-1)endPos = Integer.MAX_VALUE;
			if(spacePos==-1)spacePos = Integer.MAX_VALUE;
			if(selfClosePos==-1)selfClosePos = Integer.MAX_VALUE;
			int minPos = Math.min(endPos, Math.min(spacePos,
					selfClosePos));
			tagName = src.substring(tagStart + 1, minPos).trim();
			// Names starting with "!--" or "?" are comments or declarations, so the search resumes
			// at the terminator and the loop looks for the next '<'.
			if (tagName.startsWith("!--") || tagName.startsWith("?")) {
				myOffset = minPos;
			} else {
				isComment = false;
			}
		}
		return tagName;
	}

	/**
	 * 从指定偏移量开始，跳过指定的标签，获得相应标签的位置
	 * <br>如果要去除的标签中有自闭合标签，如：&lt;tag1/&gt;，那么会正确的跳过这个标签，而不会多跳到&lt;/tag1/&gt;后面去。
	 * @param src 待解析的XML串
	 * @param tagName 标签名
	 * @param offset 搜索的起始位置
	 * @return 标签的位置
	 */
	public static int findByTagName(String src, String tagName, int offset ) {
		int myOffset = offset;
		while(true){
			String nextTagName = XMLCommon.getNextTagName(src, myOffset);
			if(nextTagName==null)return -1;
			// This is where the tag just named starts. It is returned directly on a match, and
			// otherwise used as the start for finding that element's end.
			int startIndex = src.indexOf("<"+nextTagName, myOffset);
			// 如果是自身的话，表示找到，返回其位置
			if(nextTagName.equals(tagName))return startIndex;
			
			int closeIndex = src.indexOf("</"+nextTagName+">", startIndex);
			int selfCloseIndex = src.indexOf(nextTagName + "/>", startIndex);
			
			// With neither a closing tag nor a self-closing end, the element cannot be skipped, so
			// the search fails.
			if(closeIndex==-1&&selfCloseIndex==-1)return -1;
			
			if(closeIndex==-1)closeIndex = Integer.MAX_VALUE;
			if(selfCloseIndex==-1)selfCloseIndex=Integer.MAX_VALUE;
			
			// The offset moves past whichever end comes first: the name plus 2 for '/>', or the
			// name plus 3 for '</name>'. For "<a></a><b>" searching for b, the close of a is at 3,
			// so the offset becomes 3+1+3=7, where <b> starts.
			if(closeIndex>selfCloseIndex){
				myOffset = selfCloseIndex+nextTagName.length()+2;
			}else
				myOffset = closeIndex+nextTagName.length()+3;
		}
	}
	
	/**
	 * 从字符串中获得以&lt;tagName&gt;开始的标签位置.
	 * @param src 待解析的XML串
	 * @param offset 搜索的起始位置
	 * @param tagName 标签名
	 * @param sb 从源字符串中拆解出的实际标签名称
	 * @param formatClass 调用的Format类的class
	 * @return 标签位置
	 * @throws EMPFormatException
	 */
	public static int locateTag(String src, int offset, String tagName,
			StringBuffer sb, Class formatClass) throws EMPFormatException {
		// 保存解析所用的临时变量
		int index;
		String realTagName;
		// 用于错误信息的格式化
		String classFullName = formatClass.getName();
		// The short class name of the caller is used only in the debug messages below.
		String className = classFullName.substring(classFullName
				.lastIndexOf(".") + 1);
		// tagName是否为*的判断
		if ("*".equals(tagName)) {
			// 如果是*的话，就取当前位置之后的第一个标签
			realTagName = getNextTagName(src, offset);
			// 如果得不到第一个标签，则返回-1
			if (realTagName == null) {
				EMPLog.log(EMPConstance.EMP_FORMAT, EMPLog.DEBUG, 0, className
						+ " unformat: Next tag not found! ", null);
				return -1; 
			}
			// For "*" the target is the next tag itself, so the search stops at the first tag
			// after offset.
			index = findByTagName(src,  realTagName, offset);
		} else { // 直接查找tagName
			index = findByTagName(src, tagName, offset);
			// 如果得不到标签的偏移量, 则返回-1
			if (index == -1) {
				EMPLog.log(EMPConstance.EMP_FORMAT, EMPLog.DEBUG, 0, className
						+ " unformat: Tag <" + tagName + "> not found! ", null);
				return -1; 
			}
			realTagName = tagName;
		}
		// The resolved name is appended, not set, so callers pass a fresh buffer. It is left
		// untouched on the -1 returns.
		sb.append(realTagName);
		return index;
	}
	

}
