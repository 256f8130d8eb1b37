// Stand-in for the Singular SDK (install attribution, not rebuilt): keeps the key, secret, events and revenues it is sent.
package com.singular.sdk;

import android.content.Context;

import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Singular {
    public static String apiKey;
    public static String secret;
    /** The events sent, as "name {args}", and the revenues, as "currency amount". */
    public static final List<String> events = new CopyOnWriteArrayList<>();
    public static final List<String> revenues = new CopyOnWriteArrayList<>();

    public static void init(Context context, String key, String secretKey) {
        apiKey = key;
        secret = secretKey;
    }

    public static void event(String name, JSONObject args) {
        events.add(args == null ? name : name + " " + args);
    }

    public static void revenue(String currency, String amount) {
        revenues.add(currency + " " + amount);
    }
}
