/*
 * Stand-in for the ad SDK's settings (not rebuilt here): the ad placements the pages ask for.
 */
package com.mivorio.dev873048.app1064954;

public class AdSettings {
    public enum AdPlacement {
        CONTENT
    }
}
