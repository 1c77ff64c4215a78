// Stand-in for AppLovin MAX's MaxAd: only what the game reads of a shown ad.
package com.applovin.mediation;

public class MaxAd {
    private final double revenue;

    public MaxAd(double revenue) {
        this.revenue = revenue;
    }

    /** What the ad earned, in US dollars. */
    public double getRevenue() {
        return revenue;
    }
}
