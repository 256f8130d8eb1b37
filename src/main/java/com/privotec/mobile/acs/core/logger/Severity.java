/*
 * Maps each logging severity to an Android log priority. isEnabled asks Log.isLoggable whether the
 * tag is loggable at that priority. print writes the message and an optional throwable through the
 * matching Log method, so a caller can check and then print with the same constant.
 */
package com.privotec.mobile.acs.core.logger;

import android.util.Log;

public enum Severity
{
    ERROR
    {
        @Override
        public boolean isEnabled(String tag)
        {
            return Log.isLoggable(tag, Log.ERROR);
        }
        
        @Override
        public void print(String tag, String message, Throwable throwable)
        {
            Log.e(tag, message, throwable);
        }
    },
    WARNING
    {
        @Override
        public boolean isEnabled(String tag)
        {
            return Log.isLoggable(tag, Log.WARN);
        }
        
        @Override
        public void print(String tag, String message, Throwable throwable)
        {
            Log.w(tag, message, throwable);
        }
    },
    INFO
    {
        @Override
        public boolean isEnabled(String tag)
        {
            return Log.isLoggable(tag, Log.INFO);
        }
        
        @Override
        public void print(String tag, String message, Throwable throwable)
        {
            Log.i(tag, message, throwable);
        }
    },
    /**
     * TRACE uses Android's VERBOSE priority and Log.v.
     */
    TRACE
    {
        @Override
        public boolean isEnabled(String tag)
        {
            return Log.isLoggable(tag, Log.VERBOSE);
        }
        
        @Override
        public void print(String tag, String message, Throwable throwable)
        {
            Log.v(tag, message, throwable);
        }
    },
    /**
     * The constants are not in priority order: DEBUG is declared last, yet Android ranks VERBOSE
     * below DEBUG, so ordinal order says nothing about verbosity.
     */
    DEBUG
    {
        @Override
        public boolean isEnabled(String tag)
        {
            // With Android's default INFO level for a tag, this check and the TRACE check return
            // false unless the tag's level is lowered, for example through a log.tag system
            // property.
            return Log.isLoggable(tag, Log.DEBUG);
        }
        
        @Override
        public void print(String tag, String message, Throwable throwable)
        {
            Log.d(tag, message, throwable);
        }
    };
    
    public abstract boolean isEnabled(String tag);
    
    public abstract void print(String tag, String message, Throwable throwable);
}
