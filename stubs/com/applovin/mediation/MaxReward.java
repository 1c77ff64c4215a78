// Stand-in for AppLovin MAX's MaxReward: the game reads nothing of it.
package com.applovin.mediation;

/**
 * Empty here; AppLovin's MaxReward carries a label and an amount.
 */
public class MaxReward {
}
