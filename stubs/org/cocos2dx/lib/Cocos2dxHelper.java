// Stand-in for the cocos2d-x engine's (forked) Cocos2dxHelper: sound effects are only logged.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxHelper {
    /**
     * Only logs; cocos2d-x plays the effect.
     */
    public static void playEffectWithPitch(String path, float pitch, float pan, float gain, int loop) {
        Log.d("Cocos2dxHelper", "playEffectWithPitch " + path);
    }
}
