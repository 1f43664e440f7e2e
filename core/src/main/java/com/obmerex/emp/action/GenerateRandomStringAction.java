package com.obmerex.emp.action;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.flow.EMPAction;
import com.obmerex.util.algorithm.RandomStringUtils;

/**
 * 向上下文数据域中填充随机字符串<br/>
 * length: 字符串长度<br/>
 * scope: 取值范围(字符间用|分隔, 0-9:数字, A-Z:大写字母, a-z:小写字母)<br/>
 * delim: 使用java.lang.String.matches时需要去掉的正则表达式，例如："#&lt;>/" 等<br/>
 * dataName: 随机串要存入的数据域名称<br/>
 * 
 * &lt;emp:flow id="DummyFlow"> <br/>
 *    &lt;emp:action id="DummyAction" className="com.obmerex.emp.action.GenerateRandomStringAction">
 *      &lt;emp:param name="dataName" value="ST_CUS_ID"/><br/>
 *      &lt;emp:param name="delim" value="/&lt;>#"/><br/>
 *		&lt;emp:param name="length" value="11"/><br/>
 * 		&lt;emp:param name="scope" value="0-9|A-Z|a-z"/><br/>
 *    &lt;/emp:action><br/>
 *  &lt;/emp:flow><br/><br/>
 */
public class GenerateRandomStringAction extends EMPAction {

	/**
	 * 要存入的数据域名称
	 */
	String dataName = null;

	String delim = null;
	
	String length = null;
	
	String scope = "0-9|A-Z|a-z";
	
	public String execute(Context ctx) throws EMPException {
		try{
			String randomString = RandomStringUtils.random(Integer.parseInt(length), scope, delim);
			ctx.setDataValue(dataName, randomString);
		}catch (Exception e) {
			return "1";
		}
		return "0";
	}


	/**
	 * 设置数据域名称
	 * @param value
	 */
	public void setDataName(String value) {
		dataName = value;
	}

	/**
	 * 设置要去掉的正则表达式
	 * @param value
	 */
	public void setDelim(String value) {
		delim = value;
	}
	
	/**
	 * 设置长度
	 * @param len
	 */
	public void setLength(String len) {
		length = len;
	}
	
	/**
	 * 设置要生成的范围
	 * @param value
	 */
	public void setScope(String value) {
		scope = value;
	}

}
