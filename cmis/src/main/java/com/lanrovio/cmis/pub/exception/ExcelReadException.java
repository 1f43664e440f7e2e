/*
 * Exception for failures while reading Excel input, extending CMISException and carrying an extra
 * params string besides the key and message.
 */
package com.lanrovio.cmis.pub.exception;

import com.lanrovio.cmis.base.CMISException;

/**
 * Excel读取出错
 *
 */
public class ExcelReadException extends CMISException
{
	
	//参数
	private String params = "";
	private static final long serialVersionUID = -8545868960653195975L;

    public ExcelReadException()
    {
        super();
    }

    /**
     * @param msg
     */
    public ExcelReadException(String msg)
    {
        super(msg);
        super.setShowMessage(msg);
    }

    /**
     * @param key
     * @param message
     */
    public ExcelReadException(String key, String message)
    {
        super(key,message);
        super.setShowMessage(message);
    }
    
    /**
     * @param key
     * @param params
     * @param message
     */
    public ExcelReadException(String key, String params, String message)
    {
        // Argument order is key, params, message; params is stored after the parent setup, and
        // message, not params, goes to setShowMessage.
        super(key,message);
        super.setShowMessage(message);
        this.params = params;
    }


	/**
	 * Returns the empty string unless params was set by the three-argument constructor or by
	 * setParams.
	 */
	public String getParams() {
		return params;
	}


	public void setParams(String params) {
		this.params = params;
	}

}
