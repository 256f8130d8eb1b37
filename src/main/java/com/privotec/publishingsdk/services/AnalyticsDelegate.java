/*
 * Callback delivering engagement results for a decision point, with JSON parameters.
 */
package com.privotec.publishingsdk.services;

import org.json.JSONObject;

public interface AnalyticsDelegate {
    void onRequestEngagementComplete(String decisionPoint, JSONObject params);
}
