// Stand-in for AppLovin MAX's MaxError: the game reads nothing of it.
package com.applovin.mediation;

/**
 * Empty here; AppLovin's MaxError carries a code and a message.
 */
public class MaxError {
}
