/*
 * Exception that extends CMISException directly rather than ComponentException, so catch blocks
 * for ComponentException do not receive it.
 */
package com.lanrovio.cmis.pub.exception;

import com.lanrovio.cmis.base.CMISException;

public class AsynException extends CMISException{

    public AsynException()
    {
        super();
    }


    /**
     * @param msg
     */
    public AsynException(String msg)
    {
        super(msg);
        super.setShowMessage(msg);
    }

    /**
     * @param key
     * @param message
     */
    public AsynException(String key, String message)
    {
        // Keyed form: key and message go to CMISException, and only message is passed to
        // setShowMessage.
        super(key,message);
        super.setShowMessage(message);
    }

    /**
     * @param msg
     * @param cause
     */
    public AsynException(String msg, Throwable cause)
    {
        super(msg, cause);
        super.setShowMessage(msg);
    }

    /**
     * @param key
     * @param message
     * @param cause
     */
    public AsynException(String key, String message, Throwable cause)
    {
        // Same pairing with a cause appended, which is forwarded for chaining.
        super(key, message,cause);
        super.setShowMessage(message);
    }

    /**
     * @param cause
     */
    public AsynException(Throwable cause)
    {
        // No text is supplied here, so setShowMessage is not called.
        super(cause);
    }

}
