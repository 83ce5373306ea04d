/*
 * Stand-in for the Siemens phone API (com.siemens.mp.m55), served by no registry: the M55's
 * coloured LEDs, which the emulator does not have.
 */
package com.siemens.mp.m55;

public class Ledcontrol {

    public static void playPattern(int pattern) {
    }

    public static void stopPattern() {
    }
}
