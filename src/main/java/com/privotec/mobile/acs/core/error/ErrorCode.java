/*
 * Lists the core message codes as enum constants, each annotated with a code, a message text and
 * optionally a severity. All constants share one LogManager created for this class. print and
 * format pass the constant and the caller's values to that manager, and getCode is resolved by
 * ErrorUtils from the constant.
 */
package com.privotec.mobile.acs.core.error;

import com.privotec.mobile.acs.core.logger.LogManager;
import com.privotec.mobile.acs.core.logger.Message;
import com.privotec.mobile.acs.core.logger.Messages;
import com.privotec.mobile.acs.core.logger.Severity;

@Messages(scope = "PrivoTec::Mobile::Core")
public enum ErrorCode implements ErrorMessage
{
    @Message(code = "00000",
             message = "Success.",
             severity = Severity.INFO)
    Success,
    
    @Message(code = "00001",
             message = "Internal Error. %s.")
    InternalError,
    
    @Message(code = "00002",
             message = "Critical Error. %s.")
    CriticalError,
    
    @Message(code = "00010",
             message = "%s",
             severity = Severity.INFO)
    Info,
    
    @Message(code = "00011",
             message = "%s",
             severity = Severity.INFO)
    Trace,

    @Message(code = "00012",
            message = "%s",
            severity = Severity.DEBUG)
    Debug,

    @Message(code = "000101",
             message = "%s",
             severity = Severity.ERROR)
    AmazonClientException;
    
    /**
     * Created once when the enum class initializes and shared by every constant.
     */
    private final static LogManager MANAGER = new LogManager(ErrorCode.class);
    
    @Override
    public void print(Object... values)
    {
        MANAGER.print(this, null, values);
    }
    
    @Override
    public String format(Object... values)
    {
        return MANAGER.format(this, values);
    }
    
    @Override
    public String getCode()
    {
        return ErrorUtils.getCode(this);
    }
}
