/*
 * Stand-in for the Siemens phone API (com.siemens.mp.color_game), served by no registry.
 * Hands on to MicroEmulator's javax.microedition.lcdui.game.Sprite.
 */
package com.siemens.mp.color_game;

import javax.microedition.lcdui.Image;

public class Sprite extends javax.microedition.lcdui.game.Sprite {

    public Sprite(Image image, int frameWidth, int frameHeight) {
        super(image, frameWidth, frameHeight);
    }

    public Sprite(Sprite sprite) {
        super(sprite);
    }
}
