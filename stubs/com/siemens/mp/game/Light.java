/*
 * Stand-in for the Siemens phone API (com.siemens.mp.game), served by no registry: the
 * phone's display light, which the emulator does not have.
 */
package com.siemens.mp.game;

public class Light {

    public static void setLightOn() {
    }

    public static void setLightOff() {
    }
}
