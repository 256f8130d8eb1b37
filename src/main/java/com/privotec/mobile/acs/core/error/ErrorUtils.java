/*
 * Reads the @Message annotation on an enum constant that implements ErrorMessage, and returns
 * either the whole annotation or just its code.
 */
package com.privotec.mobile.acs.core.error;

import com.privotec.mobile.acs.core.logger.Message;

public class ErrorUtils
{
    public static Message getMessage(ErrorMessage message)
    {
        // The cast requires every ErrorMessage passed here to be an enum constant; any other
        // implementation throws ClassCastException.
        Enum<?> constant = (Enum<?>) message;
        try
        {
            return constant.getDeclaringClass().getField(constant.name()).getAnnotation(Message.class);
        }
        catch (NoSuchFieldException e)
        {
            throw new IllegalStateException(e);
        }
    }
    
    public static String getCode(ErrorMessage message)
    {
        return getMessage(message).code();
    }
}
