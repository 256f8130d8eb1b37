/*
 * Formats and prints messages for enum constants that carry @Message. Output is tagged with the
 * scope from the enum class's @Messages annotation and is printed only when the message's severity
 * is enabled for that tag.
 */
package com.privotec.mobile.acs.core.logger;

import com.privotec.mobile.acs.core.error.ErrorMessage;
import com.privotec.mobile.acs.core.error.ErrorUtils;

public class LogManager
{
    private final String tag;
    
    public LogManager(Class<?> enumClass)
    {
        // The class passed in must carry @Messages; otherwise getAnnotation returns null and the
        // constructor throws.
        this.tag = enumClass.getAnnotation(Messages.class).scope();
    }
    
    public String format(ErrorMessage msg, Object... values)
    {
        // The annotation's message is a String.format pattern whose placeholders are filled from
        // values in order; for example, "Missing %s" with "file" gives "Missing file".
        return String.format(ErrorUtils.getMessage(msg).message(), values);
    }
    
    public void print(ErrorMessage msg, Throwable t, Object... values)
    {
        Severity severity = ErrorUtils.getMessage(msg).severity();
        if (severity.isEnabled(tag))
        {
            severity.print(tag, format(msg, values), t);
        }
    }
}
