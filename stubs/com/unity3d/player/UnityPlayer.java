// Stand-in for the Unity engine's UnityPlayer (the engine is not rebuilt): UnitySendMessage delivers a message to the
// game's C# side; here it prints the message and keeps it in `messages` for the example and the tests to read.
package com.unity3d.player;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {
    public static Activity currentActivity;
    public static final List<String> messages = new CopyOnWriteArrayList<>();

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        String line = gameObject + "." + methodName + "(" + message + ")";
        System.out.println("Unity <- " + line);
        messages.add(line);
    }
}
