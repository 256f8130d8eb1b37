// Stand-in for the Chartboost SDK type com.chartboost.sdk.events.ImpressionEvent (used as a type only).
package com.chartboost.sdk.events;

public class ImpressionEvent {
}
