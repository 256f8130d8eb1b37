// Stand-in for the Chartboost SDK type com.chartboost.sdk.events.ClickEvent (used as a type only).
package com.chartboost.sdk.events;

public class ClickEvent {
}
