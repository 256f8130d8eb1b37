// Stand-in for the AWS Android SDK's com.amazonaws.regions.Regions.
package com.amazonaws.regions;

/**
 * Just three regions; the AWS SDK has many.
 */
public enum Regions {
    US_EAST_1("us-east-1"),
    US_WEST_1("us-west-1"),
    EU_WEST_1("eu-west-1");

    private final String mName;

    Regions(String name) {
        mName = name;
    }

    public static Regions fromName(String name) {
        for (Regions region : values()) {
            if (region.mName.equals(name))
                return region;
        }
        throw new IllegalArgumentException("Cannot create enum from " + name + " value!");
    }
}
