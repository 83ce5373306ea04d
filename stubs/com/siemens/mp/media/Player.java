/*
 * Stand-in for the Siemens phone API (com.siemens.mp.media), served by no registry.
 * Hands on to a javax.microedition.media.Player.
 */
package com.siemens.mp.media;

import javax.microedition.media.MediaException;

public class Player {

    javax.microedition.media.Player player;

    Player(javax.microedition.media.Player player) {
        this.player = player;
    }

    public void realize() throws MediaException {
        player.realize();
    }

    public void prefetch() throws MediaException {
        player.prefetch();
    }

    public void setLoopCount(int count) {
        player.setLoopCount(count);
    }

    public void start() throws MediaException {
        player.start();
    }

    public void stop() throws MediaException {
        player.stop();
    }

    public void close() {
        player.close();
    }

    public long getMediaTime() {
        return player.getMediaTime();
    }
}
