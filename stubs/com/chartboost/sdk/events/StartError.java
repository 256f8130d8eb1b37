// Stand-in for the Chartboost SDK type com.chartboost.sdk.events.StartError (used as a type only).
package com.chartboost.sdk.events;

public class StartError {
}
