/*
 * Stand-in for the Siemens phone API (com.siemens.mp.game), served by no registry: the
 * phone's vibrator, which the emulator does not have.
 */
package com.siemens.mp.game;

public class Vibrator {

    public static void triggerVibrator(int duration) {
    }
}
