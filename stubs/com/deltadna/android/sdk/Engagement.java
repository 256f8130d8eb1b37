// Stand-in for the DeltaDNA SDK's Engagement (a decision-point request and, once answered, the engage server's JSON).
package com.deltadna.android.sdk;

import org.json.JSONObject;

public class Engagement {
    final String decisionPoint;
    final String flavour;
    final JSONObject params;
    JSONObject json;

    public Engagement(String decisionPoint, String flavour) {
        this(decisionPoint, flavour, new Params(new JSONObject()));
    }

    public Engagement(String decisionPoint, String flavour, Params params) {
        this.decisionPoint = decisionPoint;
        this.flavour = flavour;
        this.params = params.json;
    }

    public JSONObject getJson() {
        return json;
    }
}
