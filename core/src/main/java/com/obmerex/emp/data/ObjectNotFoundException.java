/*
 * A plain EMPException subclass; its type alone distinguishes it, and the message is optional.
 */
package com.obmerex.emp.data;

import com.obmerex.emp.core.EMPException;

/**
 * 查找数据元素失败异常
 *
 */
public class ObjectNotFoundException extends EMPException {
	
	public ObjectNotFoundException(){
		super();
	}
	
	public ObjectNotFoundException(String message){
		super(message);
	}

}
