// Stand-in for the Chartboost SDK click error (com.chartboost.sdk.events.ClickError).
package com.chartboost.sdk.events;

public class ClickError {
    public enum Code { INTERNAL }

    private Code code;

    public Code getCode() { return code; }
}
