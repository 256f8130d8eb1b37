package com.privotec.publishingsdk.services;

/**
 * Implemented on the native side. Every method takes a location name except isReady and
 * getProperties.
 */
public interface NativeCampaign {

    // is native campaign data ready, 'campaign' is the specific field in the JSON properties,
    // for example: “showInterstitial&interstitialOfferID...”
    public boolean isReady(String campaign);

    // 'showLocation' function is called by native mgr and the native part is responsible for displaying the campaign
    public boolean showLocation(String locationName, float x, float y, float width, float hight, float alpha);

    // 'hideLocation' function is called by native mgr and the native part is responsible for removing the campaign
    public boolean hideLocation(String locationName);

    // This will return native campaign data in JSON format
    // for example: { “SDKCampaignID”: “100”, “campaignID”: “300”, “SDKLocationID”: “50” }
    public String getProperties(String propName);

    // The method will be called when the campaign is shown and passes the SDKLocationID
    public void onShown(String locationName, String mopubID);
    // The method will be called when the native campaign is hidden
    public void onHidden(String locationName);
    // The method will be called when the native campaign is being clicked by user
    public void onClicked(String locationName);
}
