// Stand-in for the Chartboost SDK's log level enum (com.chartboost.sdk.LoggingLevel).
package com.chartboost.sdk;

public enum LoggingLevel { ALL }
