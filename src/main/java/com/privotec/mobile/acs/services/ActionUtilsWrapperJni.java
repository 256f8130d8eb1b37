/*
 * Declares instance methods whose bodies are implemented in native code through JNI. Each call
 * needs a loaded native library that supplies the matching symbol; otherwise it throws
 * UnsatisfiedLinkError.
 */
package com.privotec.mobile.acs.services;

public class ActionUtilsWrapperJni
{
  public native void startBookshelf();

  public native void newPurchase(String productId);

  public native void inAppPurchaseRefund();

  public native void inAppPurchaseUpdate(String productId, String firstValue, String secondValue, boolean flag);

  public native void inAppPurchaseComplete(String productId, int result);

  public native void notifyInAppPurchaseSuccessSpecific(String productId);

  public native void notifyInAppPurchaseSuccessGeneral();

  public native void backButtonPressed();

  public native void showExitDialog();

  public native void hideExitDialog();

  /**
   * getVar and setVar exchange a single float per name with the native side.
   */
  public native float getVar(String name);

  public native void setVar(String name, float value);

  public native void scaleScene();

  public native void scaleSceneToFullScreen();

  public native boolean displayGateBeforeRateUs(String source);

  public native int getSceneIndex();

  public native void onAppshelfStartAnimationEnded();

  public native void notifyCameraTookPicture();
  
  public native void finishedPlayingSound(String soundName, String monetizationType);
}
