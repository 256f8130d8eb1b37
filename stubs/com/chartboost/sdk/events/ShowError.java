// Stand-in for the Chartboost SDK show error (com.chartboost.sdk.events.ShowError).
package com.chartboost.sdk.events;

public class ShowError {
    public enum Code { INTERNAL, AD_ALREADY_VISIBLE }

    private Code code;

    public ShowError() { }

    public ShowError(Code code) { this.code = code; }

    public Code getCode() { return code; }
}
