/*
 * Applies a log4j XML configuration read from an input stream to the logger repository.
 */
package com.obmerex.emp.log;

import java.io.InputStream;

import org.apache.log4j.LogManager;
import org.apache.log4j.xml.DOMConfigurator;

public class Log4jDOMConfigurator extends DOMConfigurator {
	
	
	/**
	 * 用给定的输入流配置log4j
	 */
	public static void configure(InputStream inputStream) {  
		DOMConfigurator configurator = new DOMConfigurator();
		// Targets the repository held by LogManager, so the settings apply to loggers obtained
		// through LogManager.
		configurator.doConfigure(inputStream, LogManager.getLoggerRepository());  
    }  

}
