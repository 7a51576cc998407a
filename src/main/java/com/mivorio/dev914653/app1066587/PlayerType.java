/*
 * Single-value enum of player modes, read back from preferences by name.
 */
package com.mivorio.dev914653.app1066587;

/**
 * How the player gets its audio: STREAM plays tracks from where they lie.
 */
public enum PlayerType {
    STREAM
}
