/*
 * Adds nothing to EMPException beyond its own type, with optional message text, for distinct catch
 * handling.
 */
package com.obmerex.emp.data;

import com.obmerex.emp.core.EMPException;

/**
 * 使用参数错误异常
 *
 */
public class InvalidArgumentException extends EMPException {

	public InvalidArgumentException(){
		super();
	}
	
	public InvalidArgumentException(String message){
		super(message);
	}
}
