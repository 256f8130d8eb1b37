// Stand-in for the DeltaDNA SDK's ClientInfo helper.
package com.deltadna.android.sdk.helpers;

import java.util.Locale;

public class ClientInfo {
    public static String locale() {
        return Locale.getDefault().toString();
    }
}
