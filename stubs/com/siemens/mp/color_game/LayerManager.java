/*
 * Stand-in for the Siemens phone API (com.siemens.mp.color_game), served by no registry.
 * Hands on to MicroEmulator's javax.microedition.lcdui.game.LayerManager.
 */
package com.siemens.mp.color_game;

public class LayerManager extends javax.microedition.lcdui.game.LayerManager {
}
