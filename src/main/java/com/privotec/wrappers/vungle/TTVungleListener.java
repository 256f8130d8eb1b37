/*
 * Callbacks through which VungleWrapper relays the Vungle SDK's init, load and playback events to
 * each registered listener, mostly tagged with the placement id concerned.
 */
package com.privotec.wrappers.vungle;

public interface TTVungleListener {
    void onSuccess();
    void onError(Throwable throwable);
    void onAutoCacheAdAvailable(String placementId);
    void onAdLoad(String placementId);
    void onLoadedError(String placementId, Throwable throwable);
    void onAdStart(String placementId);
    void onAdEnd(String placementId, boolean completed, boolean isCTAClicked);
    void onShownError(String placementId, Throwable throwable);
}
