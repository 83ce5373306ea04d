/*
 * Stand-in for the Siemens phone API (com.siemens.mp.media), served by no registry.
 * Plays the resource at a path through MicroEmulator's javax.microedition.media.
 */
package com.siemens.mp.media;

import java.io.IOException;

import javax.microedition.media.MediaException;

public class Manager {

    public static Player createPlayer(String path) throws IOException, MediaException {
        String type = path.endsWith(".mid") ? "audio/midi" : "audio/x-wav";
        return new Player(javax.microedition.media.Manager.createPlayer(
                Manager.class.getResourceAsStream(path), type));
    }
}
