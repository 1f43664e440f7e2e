/*
 * JDBC-specific subtype of AgentException, so handlers catching AgentException or
 * ComponentException also catch it; its constructors mirror the parent's and forward each argument
 * set unchanged.
 */
package com.lanrovio.cmis.pub.exception;

/**
 * 代理层JDBC异常
 *
 */
public class AgentJDBCException extends AgentException
{
    private static final long serialVersionUID = 1L;

    public AgentJDBCException()
    {
        super();
    }

    /**
     * @param msg
     */
    public AgentJDBCException(String msg)
    {
        super(msg);
        super.setShowMessage(msg);
    }

    /**
     * @param key
     * @param message
     */
    public AgentJDBCException(String key, String message)
    {
        // The key is forwarded to the parent, while message is the text passed to setShowMessage.
        super(key,message);
        super.setShowMessage(message);
    }

    /**
     * @param msg
     * @param cause
     */
    public AgentJDBCException(String msg, Throwable cause)
    {
        super(msg, cause);
        super.setShowMessage(msg);
    }

    /**
     * @param key
     * @param message
     * @param cause
     */
    public AgentJDBCException(String key, String message, Throwable cause)
    {
        super(key, message,cause);
        super.setShowMessage(message);
    }

    /**
     * @param cause
     */
    public AgentJDBCException(Throwable cause)
    {
        // Wraps a cause alone; like the no-argument form, it makes no setShowMessage call of its
        // own.
        super(cause);
    }

}
