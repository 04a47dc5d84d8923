package com.mivorio.dev873048.app1064954;

/**
 * How the audio pages play their tracks.
 */
public enum PlayerType {
    STREAM
}
