/*
 * Base application exception under CMISException, extended by AgentException, CMISDomainException
 * and DaoException; its constructors pass their arguments unchanged to CMISException and, when
 * given text, also pass that text to setShowMessage.
 */
package com.lanrovio.cmis.pub.exception;

import com.lanrovio.cmis.base.CMISException;

/**
 * 核心应用异常
 *
 */
public class ComponentException extends CMISException
{
    private static final long serialVersionUID = -1759207994449934353L;

    public ComponentException()
    {
        super();
    }

    /**
     * @param msg
     */
    public ComponentException(String msg)
    {
        super(msg);
        super.setShowMessage(msg);
    }

    /**
     * @param key
     * @param message
     */
    public ComponentException(String key, String message)
    {
        // The key is forwarded, but only message reaches setShowMessage.
        super(key,message);
        super.setShowMessage(message);
    }

    /**
     * @param msg
     * @param cause
     */
    public ComponentException(String msg, Throwable cause)
    {
        super(msg, cause);
        super.setShowMessage(msg);
    }

    /**
     * @param key
     * @param message
     * @param cause
     */
    public ComponentException(String key, String message, Throwable cause)
    {
        super(key, message,cause);
        super.setShowMessage(message);
    }

    /**
     * @param cause
     */
    public ComponentException(Throwable cause)
    {
        // The cause-only and no-argument constructors leave setShowMessage uncalled.
        super(cause);
    }

}
