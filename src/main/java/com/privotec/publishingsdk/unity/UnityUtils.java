/*
 * Delivers the delegates' messages to one Unity game object through UnityPlayer.UnitySendMessage.
 * Until registerPsdkEventSystemGameObjectListener names that object, messages are queued in
 * arrival order. Registering flushes the queue, and later messages go out directly. Calls on the
 * main thread deliver at once; calls from other threads are posted through the Unity activity.
 */
package com.privotec.publishingsdk.unity;

import android.app.Activity;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class UnityUtils {

    private static final String TAG = "UnityUtils";


    /**
     * Filled from UnityPlayer.currentActivity on the first send made off the main thread, unless
     * it was set beforehand.
     */
    public static Activity _mainActivity;
    private static String _unityGameObjectListnerName = null;
    /**
     * Created on the first send. It holds (method name, payload) pairs while no listener is
     * registered.
     */
    private static List<Pair<String, String>> _waitingMsgs = null;

    // Messages are queued until a listener game object is registered; a null funcName flushes the queue.
    public static synchronized void psdkUnitySendMessage(String funcName, String msg) {
        if (_waitingMsgs == null) {
            _waitingMsgs = new ArrayList<>();
        }

        if (_unityGameObjectListnerName == null) {
            if (funcName != null) {
                // A null funcName with no listener adds nothing, so a flush request made before
                // registration does nothing.
                _waitingMsgs.add(new Pair(funcName, msg));
            }

            return;
        }
        else if (funcName == null) {
            // The flush runs under the class lock, so a concurrent send cannot slip in ahead of
            // the queued messages and change their order.
            for (Pair<String, String> stringStringPair : _waitingMsgs) {
                psdkUnitySendMessage(_unityGameObjectListnerName, stringStringPair.first, stringStringPair.second);
            }
            _waitingMsgs.clear();
        }

        if (funcName != null) {
            // Once a listener is set, a normal send skips the queue. A flush call, whose funcName
            // is null, sends nothing extra.
            psdkUnitySendMessage(_unityGameObjectListnerName, funcName, msg);
        }
    }

    static public void psdkUnitySendMessage(final String gameObject, final String methodName, final String message) {
        // On the main thread, UnitySendMessage is called directly and synchronously.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            UnityPlayer.UnitySendMessage(gameObject, methodName, message);
            return;
        }

        if (_mainActivity == null) {
            try {
                // Reflection reads the static currentActivity field, which is why get receives
                // null. If the class or field cannot be found or read, the error is logged and the
                // message is dropped.
                Class<?> upc = Class.forName("com.unity3d.player.UnityPlayer");
                Field activityField = upc.getField("currentActivity");
                _mainActivity = (Activity) activityField.get(null);
            } catch (IllegalAccessException e) {
                Log.e(TAG, e.toString());
                return;
            } catch (NoSuchFieldException e) {
                Log.e(TAG, e.toString());
                return;
            } catch (ClassNotFoundException e) {
                Log.e(TAG, e.toString());
                return;
            }
        }

        // The field itself may still hold null. In that case the message is dropped, not queued.
        if (_mainActivity == null) {
            Log.e(TAG, "main activity is null !");
            return;
        }

        Runnable rnb = new Runnable(){
            public void run() {
                UnityPlayer.UnitySendMessage(gameObject, methodName, message);
            }
        };

        // runOnUiThread posts the call, so a send from another thread reaches Unity after this
        // method returns.
        _mainActivity.runOnUiThread(rnb);
    }

    public static synchronized void registerPsdkEventSystemGameObjectListener(String gameObjectName) {
        // A null name keeps messages queued. The null-funcName call that follows flushes the queue
        // to the newly named listener.
        _unityGameObjectListnerName = gameObjectName;
        UnityUtils.psdkUnitySendMessage(null, null);
    }

    static public void blockTouches(final boolean isBlockTouches) {
        // true sends BlockTouches and false sends UnblockTouches, both with an empty payload.
        if (isBlockTouches){
            UnityUtils.psdkUnitySendMessage("BlockTouches", "");
        }
        else{
            UnityUtils.psdkUnitySendMessage("UnblockTouches", "");
        }
    }
}
