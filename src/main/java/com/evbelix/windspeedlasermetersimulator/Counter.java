/*
 * Static fields holding the velocity, unit index, interstitial counter and two flags, kept across
 * activity restarts.
 */
package com.evbelix.windspeedlasermetersimulator;

public class Counter {
    public static float velocity = 0;
    public static int unit = 0;
    public static int counter = 0;
    public static boolean adNotAgain = false;
    public static boolean fromFrame = false;
}
