/*
 * Contract for messages that render given values into text and expose a code.
 */
package com.privotec.mobile.acs.core.error;

public interface ErrorMessage
{
    void print(Object... values);
    
    String format(Object... values);
    
    String getCode();
}
