/*
 * Builds an XML-style text from one or more IndexedCollections whose names are listed in
 * xmlDataSetName separated by |, and stores it in responseTextFieldName. Each collection becomes
 * an element named by its getName(), holding one line per record from KeyedCollection.toString();
 * returns "-1" on any exception, else "0".
 */
package com.obmerex.emp.action;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.data.IndexedCollection;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.emp.flow.EMPAction;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * 生成XML返回格式
 */
public class GenXMLRetPackAction extends EMPAction {
    /**
     * 数据集合名称，IndexedCollection名
     */
	String xmlDataSetName = null;
	/**
	 * 设置返回信息保存数据域名 
	 */
	String responseTextFieldName = null;
	
	/**
	 * @See com.obmerex.emp.flow.EMPAction#execute(Context)
	 */
	public String execute(Context context) throws EMPException
	{
		int i = 0;
		int j = 0;
		String responseText = null;
		String xmlICollName = null;
		Vector xmlDataSetVec = new Vector();
		IndexedCollection xmlICollObj =  null;
		KeyedCollection xmlKCollObj =  null;
		StringTokenizer st = null;

		try {

			if(xmlDataSetName == null ||
			   xmlDataSetName.trim().length() == 0 ||
			   responseTextFieldName == null ||
			   responseTextFieldName.trim().length() == 0)
			{
				throw new Exception("Configuration Error!");
			}	
			
			// StringTokenizer skips empty tokens, so "A||B" names the same two collections as
			// "A|B".
			st = new StringTokenizer(xmlDataSetName,"|");

			//依次将每个IndexedCollection数据对象取出，方的vector
			while ( st.hasMoreTokens() ) {
				xmlICollName = st.nextToken();
				xmlICollObj = (IndexedCollection)context.getDataElement(xmlICollName);
				xmlDataSetVec.add(xmlICollObj);
				}

			// For "A|B" with A holding two records, the result is an XMLRetPack element wrapping
			// an A element with both record lines and an empty B element, each tag and record on
			// its own line.
			responseText = "<XMLRetPack>\n";

			//所有返回信息数据域，根据其定义名称生成XML返回格式字符串
			for (i=0; i<xmlDataSetVec.size(); i++) 
			{
				xmlICollObj = (IndexedCollection)xmlDataSetVec.get(i);
				
				//返回XML域名称
				responseText += "<" + xmlICollObj.getName() + ">\n";
				for (j=0; j<xmlICollObj.size(); j++) 
				{
					xmlKCollObj = (KeyedCollection)xmlICollObj.getElementAt(j);
					//返回XML域内容
					responseText += xmlKCollObj.toString();
					responseText += "\n";
				}
				responseText += "</" + xmlICollObj.getName() + ">\n";
			}
			responseText += "</XMLRetPack>";

			//设置返回XML格式字符串
			context.setDataValue(responseTextFieldName, responseText);
		}
		catch (Exception e)
		{
			return "-1";
		}
	    return "0";
	}

	/**
	 * 设置域名名称列表
	 */
	public void setXmlDataSetName(String name)
	{
		xmlDataSetName = name;
	}
	
	/**
	 * 设置返回信息保存数据域名 
	 */	
	public void setResponseTextFieldName(String name)
	{
		responseTextFieldName = name;
	}
}
