// Stand-in for Unity Ads' UnityAdsShowOptions (no options used).
package com.unity3d.ads;

public class UnityAdsShowOptions {
}
