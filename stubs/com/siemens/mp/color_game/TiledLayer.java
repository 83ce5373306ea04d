/*
 * Stand-in for the Siemens phone API (com.siemens.mp.color_game), served by no registry.
 * Hands on to MicroEmulator's javax.microedition.lcdui.game.TiledLayer.
 */
package com.siemens.mp.color_game;

import javax.microedition.lcdui.Image;

public class TiledLayer extends javax.microedition.lcdui.game.TiledLayer {

    public TiledLayer(int columns, int rows, Image image, int tileWidth, int tileHeight) {
        super(columns, rows, image, tileWidth, tileHeight);
    }
}
