// Stand-in for the AWS Android SDK's com.amazonaws.regions.Region.
package com.amazonaws.regions;

public class Region {
    private final Regions mRegions;

    private Region(Regions regions) {
        mRegions = regions;
    }

    public static Region getRegion(Regions regions) {
        return new Region(regions);
    }
}
