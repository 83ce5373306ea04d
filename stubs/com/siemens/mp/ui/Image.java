/*
 * Stand-in for the Siemens phone API (com.siemens.mp.ui), served by no registry.
 * Mirrors an image's pixels in place: MIDP cannot write into an immutable image, so the
 * mirrored pixels replace the AWT picture inside MicroEmulator's image object.
 */
package com.siemens.mp.ui;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

public class Image {

    public static void mirrorImageHorizontally(javax.microedition.lcdui.Image image) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        BufferedImage mirrored = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                mirrored.setRGB(w - 1 - x, y, rgb[y * w + x]);
            }
        }
        try {
            Field[] fields = image.getClass().getDeclaredFields();
            for (int i = 0; i < fields.length; i++) {
                if (fields[i].getType() == java.awt.Image.class) {
                    fields[i].setAccessible(true);
                    fields[i].set(image, mirrored);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e.toString());
        }
    }
}
