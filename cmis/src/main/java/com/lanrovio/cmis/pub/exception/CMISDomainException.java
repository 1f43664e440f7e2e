package com.lanrovio.cmis.pub.exception;

/**
 * CMIS划域异常
 *
 */
public class CMISDomainException extends ComponentException
{
    /**
     * There is no no-argument or cause-only constructor, so every instance is built with message
     * text.
     */
    private static final long serialVersionUID = 1L;


	/**
	 * @param msg
	 */
	public CMISDomainException(String msg)
	{
		// The parent constructor already sets the show message to msg.
		super(msg);
	}
	
	/**
     * @param key
     * @param msg
     */
    public CMISDomainException(String key, String msg)
    {
        super(key, msg);
        super.setShowMessage(msg);
    }
	
    /**
     * @param msg
     * @param cause
     */
    public CMISDomainException(String msg, Throwable cause)
    {
        super(msg, cause);
        super.setShowMessage(msg);
    }
    
    /**
     * @param key
     * @param msg
     * @param cause
     */
    public CMISDomainException(String key, String msg, Throwable cause)
    {
        super(key, msg,cause);
        super.setShowMessage(msg);
    }
	
}
