/*
 * Web view callbacks: play a sound by path, and start animation ended.
 */
package com.privotec.publishingsdk.services;

public interface WebViewDelegate {
    void onPlaySound(String soundName);
    void onStartAnimationEnded();
}
