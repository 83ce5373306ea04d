/*
 * Stand-in for the Siemens phone API (com.siemens.mp.color_game), served by no registry.
 * The layer calls that the game makes through a cast; the Sprite and TiledLayer stand-ins get
 * them from MicroEmulator's javax.microedition.lcdui.game classes.
 */
package com.siemens.mp.color_game;

public interface Layer {

    void setPosition(int x, int y);

    void setVisible(boolean visible);

    int getX();

    int getY();
}
