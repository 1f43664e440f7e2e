/*
 * An EMPException subtype with only a no-argument and a message constructor, so callers can catch
 * it separately.
 */
package com.obmerex.emp.data;

import com.obmerex.emp.core.EMPException;

/**
 * 含有重复名字的数据元素异常
 *
 */
public class DuplicatedDataNameException extends EMPException {
	public DuplicatedDataNameException(){
		super();
	}
	
	public DuplicatedDataNameException(String message){
		super(message);
	}
}
