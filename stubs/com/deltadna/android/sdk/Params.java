// Stand-in for the DeltaDNA SDK's Params (event or engagement parameters).
package com.deltadna.android.sdk;

import org.json.JSONObject;

public class Params {
    final JSONObject json;

    public Params(JSONObject json) {
        this.json = json;
    }
}
