/*
 * Stand-in for the Siemens phone API (com.siemens.mp.color_game), served by no registry.
 * Hands on to MicroEmulator's javax.microedition.lcdui.game.GameCanvas.
 */
package com.siemens.mp.color_game;

public abstract class GameCanvas extends javax.microedition.lcdui.game.GameCanvas {

    protected GameCanvas(boolean suppressKeyEvents) {
        super(suppressKeyEvents);
    }
}
