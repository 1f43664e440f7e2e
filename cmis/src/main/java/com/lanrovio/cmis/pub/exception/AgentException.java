/*
 * Exception for the agent layer, built on ComponentException; each constructor forwards to the
 * matching parent constructor, and those given text also pass it to setShowMessage.
 */
package com.lanrovio.cmis.pub.exception;

/**
 * 代理层异常
 */
public class AgentException extends ComponentException{
    private static final long serialVersionUID = -3976526164455463435L;

    public AgentException()
    {
        super();
    }

    /**
     * @param msg
     */
    public AgentException(String msg)
    {
        super(msg);
        super.setShowMessage(msg);
    }

    /**
     * @param key
     * @param message
     */
    public AgentException(String key, String message)
    {
        // With a key, the second argument, not the key, goes to setShowMessage.
        super(key,message);
        super.setShowMessage(message);
    }
    
    /**
     * @param msg
     * @param cause
     */
    public AgentException(String msg, Throwable cause)
    {
        super(msg, cause);
        super.setShowMessage(msg);
    }
    
    /**
     * @param key
     * @param message
     * @param cause
     */
    public AgentException(String key, String message, Throwable cause)
    {
        super(key, message,cause);
        super.setShowMessage(message);
    }

    /**
     * @param cause
     */
    public AgentException(Throwable cause)
    {
        // Only the cause is passed, so no text reaches setShowMessage here.
        super(cause);
    }
    
}
