package com.obmerex.emp.util;

import com.obmerex.emp.data.InvalidArgumentException;
import com.obmerex.emp.log.EMPLog;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Node;

/**
 * 提供处理byte数组的方法.
 */
public class EMPUtils {
	
	/** The Constant GET_BEANDESC_METHOD. */
	private final static String[] GET_BEANDESC_METHOD = { "getBeanDesc",
			"getFullName", "getId", "getName" };

	/**
	 * 在一个byte数组中查找子数组.
	 *
	 * @param src 字节数组
	 * @param dst 要查找的目标子数组
	 * @param offset 偏移量
	 * @return 子数组的开始index,如果没有找到则返回-1.
	 */
	public static int findSubArray(byte[] src, byte[] dst, int offset) {
		// The loop stops once fewer than dst.length bytes remain after offset+i. For example, src
		// length 10, dst length 3 and offset 2 test start positions 2 through 7. An empty dst
		// matches at offset itself whenever offset <= src.length.
		for (int i = 0; offset + i <= src.length - dst.length; i++) {
			if (isEqual(src, offset + i, dst)) {
				return offset + i;
			}
		}
		return -1;
	}

	/**
	 * 比较两个byte数组是否相同.
	 *
	 * @param src 源数组
	 * @param off 偏移量
	 * @param dst 目标数组
	 * @return true, 如果两个数组相同.
	 */
	public static boolean isEqual(byte[] src, int off, byte[] dst) {
		// There is no bounds check, so the caller must keep off + dst.length <= src.length,
		// otherwise ArrayIndexOutOfBoundsException is thrown. An empty dst always returns true.
		for (int i = 0; i < dst.length; i++) {
			if (src[off + i] != dst[i])
				return false;
		}
		return true;
	}

	/**
	 * 检查对象中是否有not null的参数没有指定.
	 *
	 * @param bean 包含此参数的BEAN
	 * @param paramName 参数的名字
	 * @param param 参数的值
	 * @throws InvalidArgumentException 如果参数为空
	 */
	public static void checkParamNull(Object bean, String paramName,
			Object param) throws InvalidArgumentException {
		boolean error = false;
		// A String counts as missing when it is blank after trim; any other type counts as missing
		// only when null.
		if (param instanceof String) {
			if (param == null || ((String) param).trim().length() == 0)
				error = true;
		} else if (param == null)
			error = true;
		if (error) {
			Method method;
			String name = null;
			// Each descriptive getter is tried in order and the first non-null result wins. Absent
			// or failing getters, and ones returning non-Strings, are skipped. If none succeeds,
			// name stays null and appears as "null" in the message.
			for (int i = 0; i < GET_BEANDESC_METHOD.length; i++) {
				try {
					method = bean.getClass().getMethod(
							GET_BEANDESC_METHOD[i], null);
					name = (String) method.invoke(bean, null);
				} catch (Exception e) {
				}
				if (name != null) {
					// Tabs and line breaks are stripped so the bean name stays on one log line.
					name = name.replaceAll("\t", "");
					name = name.replaceAll("\n", "");
					name = name.replaceAll("\r", "");
					break;
				}
			}
			// This category is kept only when getEmpCategory is absent or its call fails.
			String logCategory = "unAssigned";
			try {
				method = bean.getClass().getMethod(
						"getEmpCategory", null);
				logCategory = (String) method.invoke(bean, null);
			} catch (Exception e) {
			}
			String message = new StringBuilder("Parameter [").append(paramName)
					.append("] should not be null or empty for ")
					.append("[").append(bean.getClass().getName()).append(" : ")
					.append(name).append("]!").toString();
			EMPLog.log(logCategory, EMPLog.ERROR, 0, message);
			throw new InvalidArgumentException(message);
		}
	}
	
	/**
	 * 获得XML元素的name.
	 *
	 * @param aNode
	 * @param defaultName  defaultName
	 * @return nodeName
	 */
	public static String getNodeName(Node aNode,String defaultName){
		if(aNode==null){
			return null;
		}
		// An "id" attribute wins over "name". A node with neither takes the nearest ancestor's id
		// or name, and defaultName is returned only when the walk reaches the top.
		if(aNode.getAttributes()!=null && aNode.getAttributes().getNamedItem("id")!=null){
			return aNode.getAttributes().getNamedItem("id").getNodeValue();
		}else if(aNode.getAttributes()!=null && aNode.getAttributes().getNamedItem("name")!=null){
			return aNode.getAttributes().getNamedItem("name").getNodeValue();
		}else{
			if(aNode.getParentNode()!=null){
				return getNodeName(aNode.getParentNode(),defaultName);
			}else{
				return defaultName;
			}
		}
	}
	
	/**
	 * 共用getXMLAttribute方法 主要判定输入的attrName attrValue合法性.
	 *
	 * @param attrName the attr name
	 * @param attrValue the attr value
	 * @return the xML attribute
	 */
	public static String getXMLAttribute(String attrName, String attrValue) {
		// Returns "" when the name is null or the value is null or blank, so callers can append
		// the result unconditionally.
		String result = "";
		if (attrName != null && attrValue != null
				&& attrValue.trim().length() != 0) {
			result = new StringBuilder(" ").append(attrName).append("=\"")
					.append(attrValue).append("\"").toString();
		}
		return result;
	}
	
	/**
	 * 对hashtable,进行克隆.
	 * hashtable里头的所有对象必须实现可克隆接口
	 *
	 * @param srcTable the src table
	 * @return the hashtable
	 * @throws CloneNotSupportedException the clone not supported exception
	 */
	public static Hashtable cloneHashtable(Object srcTable) throws CloneNotSupportedException 
	{
		if(srcTable==null)
			return null;
		
		// Any input that is not a Hashtable throws ClassCastException here. Both keys and values
		// go through cloneObject.
		Hashtable src=(Hashtable)srcTable;
		Hashtable cloned=new Hashtable(src.size());
		for (Enumeration keys = src.keys(); keys.hasMoreElements();) 
		{
		   Object key = keys.nextElement();
		   Object value = src.get(key);
		   Object clonedKey=cloneObject(key);
		   Object clonedValue=cloneObject(value);
		   cloned.put(clonedKey,clonedValue);
		}
		return cloned;
	}
	
	/**
	 * 对值进行克隆.
	 * 对象必须实现可克隆接口
	 *
	 * @param value the value
	 * @return the object
	 * @throws CloneNotSupportedException the clone not supported exception
	 */
	public static Object cloneObject(Object value) throws CloneNotSupportedException 
	{
		if (value == null)
			return null;

		// Strings and Numbers are returned as the same instance, not copied.
		if (value instanceof String | value instanceof Number)
			return (value);

		// Any object array is copied element by element, and the failed cast for other types falls
		// through to the checks below. The copy is always an Object[], so a String[] comes back as
		// Object[].
		try {
			Object[] tmp = (Object[]) value;
			return (cloneArray(value));
		} catch (Exception e) {
		}

		// Subclasses are rebuilt as their base type: a Stack comes back as a Vector, and a
		// Properties as a plain Hashtable.
		if (value instanceof Vector)
			return (cloneVector(value));

		if (value instanceof Hashtable)
			return (cloneHashtable(value));

		if (value instanceof ArrayList)
			return (cloneArrayList(value));
		
		if (value instanceof HashMap)
			return(cloneHashMap(value));
		
		if (value instanceof HashSet)
			return(cloneHashSet(value));
		
		// As a last resort, a public no-argument clone() is called through reflection. getMethod
		// finds only public methods, so a class relying on the protected Object.clone ends up here
		// as CloneNotSupportedException.
		try {
			Class[] emptyTypes = new Class[]{};
			Object[] emptyArgs = new Object[]{};
			Method cloneMethodForValue = value.getClass().getMethod("clone",
					emptyTypes);
			Object result = cloneMethodForValue.invoke(value, emptyArgs);
			return (result);
		} catch (Exception e) {
			throw new CloneNotSupportedException("Unable to clone Object: "
					+ value+",Exception:"+ e.getMessage());
		}
	}

	/**
	 * 克隆Array.
	 *
	 * @param value the value
	 * @return the object
	 * @throws CloneNotSupportedException the clone not supported exception
	 */
	public static Object cloneArray(Object value)
			throws CloneNotSupportedException 
	{
		if (value == null)
			return null;

		Object[] clonedValue = null;

		Object[] nowValue = (Object[]) value;
		if (nowValue != null) 
		{
			clonedValue = new Object[nowValue.length];
			for (int i = 0; i < nowValue.length; i++) 
			{
				clonedValue[i] = cloneObject(nowValue[i]);
			}
			return (clonedValue);
		}
		return (clonedValue);
	}

	/**
	 * 克隆ArrayList.
	 *
	 * @param value the value
	 * @return the object
	 * @throws CloneNotSupportedException the clone not supported exception
	 */
	public static Object cloneArrayList(Object value)
			throws CloneNotSupportedException 
	{
		if (value == null)
			return null;

		ArrayList clonedArrayList = null;

		ArrayList nowValue = (ArrayList) value;
		if (nowValue != null) 
		{
			clonedArrayList = new ArrayList(nowValue.size());
			for (int i = 0; i < nowValue.size(); i++) 
				clonedArrayList.add(i, cloneObject(nowValue.get(i)));
			return (clonedArrayList);
		}
		return (clonedArrayList);
	}

	/**
	 * 克隆Vector.
	 *
	 * @param value the value
	 * @return the object
	 * @throws CloneNotSupportedException the clone not supported exception
	 */
	public static Object cloneVector(Object value)
			throws CloneNotSupportedException 
	{
		if (value == null)
			return null;
	
		Vector clonedVector = null;
		
		Vector nowValue = (Vector) value;
		if (nowValue != null)
		{ 
			clonedVector = new Vector(nowValue.size());
			for (int i = 0; i < nowValue.size(); i++)
				clonedVector.add(i, cloneObject(nowValue.elementAt(i)));
			return(clonedVector);
		}
		return (clonedVector);
	}
	
	/**
	 * 克隆HashMap.
	 *
	 * @param value the value
	 * @return cloned hashmap
	 * @throws CloneNotSupportedException the clone not supported exception
	 */
	public static Object cloneHashMap(Object value)
		throws CloneNotSupportedException 
	{
		if (value == null)
			return null;
	
		HashMap nowValue=(HashMap)value;
		HashMap clonedMap=new HashMap(nowValue.size());
		Iterator it=nowValue.keySet().iterator();
		while(it.hasNext()){
			Object key=it.next();
			// Only values are cloned here; keys are reused as they are, unlike in cloneHashtable.
			Object cloneValue=nowValue.get(key);
			clonedMap.put(key, cloneObject(cloneValue));
		}
		return clonedMap;
	}
	/**
	 * 克隆HashSet.
	 *
	 * @param value the value
	 * @return cloned hashset
	 * @throws CloneNotSupportedException the clone not supported exception
	 */
	public static Object cloneHashSet(Object value)
		throws CloneNotSupportedException 
	{
		if (value == null)
			return null;
		
		HashSet nowSet=(HashSet)value;
		HashSet clonedSet=new HashSet(nowSet.size());
		Object[] array=nowSet.toArray();
		for(int i=0;i<array.length;i++){
			// If cloned elements turn out equal, they collapse into one entry of the set.
			clonedSet.add(cloneObject(array[i]));
		}
		return clonedSet;
	}
	
	/**
	 * 获得操作系统时间.
	 * 使用方法可参见SimpleDateFormat的说明

	 *
	 * @return the system time
	 */
	public static String getSystemTime(String format)
	{
	    // An invalid pattern throws IllegalArgumentException.
	    SimpleDateFormat dateFmt1 = new SimpleDateFormat(format);
		Calendar c1 = Calendar.getInstance();
		return (dateFmt1.format(c1.getTime()));
	}
	
	/**
	 * 返回字符串的一部分,产生的字符串包含字符串中的索引起点为index的字符.

	 *
	 * @param src 
	 * @param beginIndex 
	 * @return String 
	 * @throws IndexOutOfBoundsException the index out of bounds exception
	 */
	public static String substring(String src,int beginIndex)
									throws IndexOutOfBoundsException{
		// A null src is returned unchanged.
		if(src==null)
			return src;
			
		return substring(src,beginIndex,src.length());				
	}
	
	/**
	 * 返回字符串的一部分,产生的字符串包含字符串中的索引起点为beginIndex的字符,
	 * 在字符串中结束于索引endIndex-1的字符.因此,子串的长度为endIndex-beginIndex.
	 *
	 * @param src the src
	 * @param beginIndex the begin index
	 * @param endIndex the end index
	 * @return String 
	 * @throws IndexOutOfBoundsException the index out of bounds exception
	 */
	public static String substring
					(String src,int beginIndex,int endIndex)
												throws IndexOutOfBoundsException{
		if(src==null)
			return src;
			
		// endIndex is not checked against the length here; an endIndex past the end fails in
		// System.arraycopy instead.
		if(beginIndex<0 || beginIndex>src.length() 
		   	|| beginIndex>endIndex)
		{
			throw new StringIndexOutOfBoundsException("String index out of range:"
													   +beginIndex);
		}
		
		// Offsets and length apply to the characters of src. For example, beginIndex 2 and
		// endIndex 5 copy 3 characters.
		int len=endIndex-beginIndex;
		char[] b=new char[len];
		System.arraycopy(src.toCharArray(),beginIndex, b, 0, len);
		return new String(b);
	}
	
	/**
	 * 返回字符串的一部分,产生的字符串包含字符串中的索引起点为beginIndex的字符,
	 * 在字符串中结束于索引endIndex-1的字符.因此,子串的长度为endIndex-beginIndex.

	 *
	 * @param src the src
	 * @param beginIndex the begin index
	 * @param endIndex the end index
	 * @return String 
	 * @throws IndexOutOfBoundsException the index out of bounds exception
	 */
	public static String substring(StringBuffer src,int beginIndex,int endIndex)
		throws IndexOutOfBoundsException{
		 return substring(new String(src),beginIndex,endIndex);
	}
	
	/**
	 * 返回字符串的一部分,产生的字符串包含字符串中的索引起点为index的字符.
	 *
	 * @param src the src
	 * @param beginIndex the begin index
	 * @return String 
	 * @throws IndexOutOfBoundsException the index out of bounds exception
	 */
	public static String substring(StringBuffer src,int beginIndex)
		throws IndexOutOfBoundsException{
		return substring(new String(src),beginIndex);
	}
	
}
