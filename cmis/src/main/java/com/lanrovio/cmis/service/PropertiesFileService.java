/*
 * Moves string key-value pairs between a properties file and a plain Map. loadPropertyFile parses
 * a file into a new HashMap, and savePropertyFile copies a map into Properties and writes it over
 * the named file. Each method opens and closes its own stream, so the calls need no particular
 * order.
 */
package com.lanrovio.cmis.service;

import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.service.EMPService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class PropertiesFileService extends EMPService{
	/**
	 * 读Properties文件
	 * @param fileName
	 * @return
	 * @throws EMPException
	 */
	public Map loadPropertyFile(String fileName) throws EMPException{
		// Any failure, including a missing file, reaches the caller as an EMPException wrapping
		// the cause; an error on close is ignored.
		Properties properties = new Properties();
		FileInputStream in = null;
		Map map = new HashMap();
		try {
			in = new FileInputStream(fileName);
			properties.load(in);
			//循环Properties文件，将值放入到map中
			Enumeration paramNames = properties.keys();
			while (paramNames.hasMoreElements()) {
				// Keys arrive in hash order, not file order, and a key repeated in the file keeps
				// only its last value.
				String paramName = (String)paramNames.nextElement();
				String paramValue = properties.getProperty(paramName);
				map.put(paramName, paramValue);
			}
			
		}catch (FileNotFoundException e1) {
			throw new EMPException(e1);
		}catch (Exception e) {
			throw new EMPException(e);
		}finally{
			if(in!=null){
				try {
					in.close();
				} catch (IOException e) {}
			}
		}
		return map;
	}
	
	/**
	 * 写Properties文件
	 * @param map
	 * @param fileName
	 * @throws EMPException
	 */
	public void savePropertyFile(Map map, String fileName) throws EMPException{
		Properties properties = new Properties();
		FileOutputStream out = null;
		try {
			//循环map，将值放入到Properties文件中
			Object[] dataNames = map.keySet().toArray();
			for (int i = 0; i < dataNames.length; i++) {
				String dataName = (String)dataNames[i];
				// Every key and value must be a String. Another type fails the cast and a null
				// value fails setProperty, and either error is wrapped in EMPException before the
				// file is opened.
				String dataValue = (String)map.get(dataName);
				properties.setProperty(dataName, dataValue);
			}
			//判断文件不存在则新建，并写入内容
			File file = new File(fileName);
			if(!file.exists()) file.createNewFile();
			// Opening the stream truncates an existing file, so keys absent from the map are lost;
			// store adds only a date comment line because the title is null.
			out = new FileOutputStream(fileName);
			properties.store(out, null);
		} catch (Exception e) {
			throw new EMPException(e);
		}finally{
			if(out!=null){
				try {
					out.close();
				} catch (IOException e) {}
			}
		}
	}
}
