/*
 * Serves as the abstract base for the game's event screens. Each screen holds its own record table
 * (names, values, count), per-player scores and lazily loaded images. It also drives a horizontal
 * text ticker that steps through total localized texts starting at offset. update advances timers
 * and the scroll once per frame. paint then draws whichever is active, in priority order: the
 * blinking key-press warning, the ticker, or a blinking bonus banner.
 */
package app.battle;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.BaseMidlet;

public abstract class ScrollingPanel {
    
    public abstract int getTextIndex();
    
    public abstract String getIconName();
    
    public boolean isInteractive() {
        return true;
    }
    
    public String getCurrentText() {
        return app.getText(getTextIndex());
    }
    
    public String getNextText() {
        return app.getText(getTextIndex() + 1);
    }
    
    public Image getDefaultIcon() {
        if (defaultIcon == null) {
            // loadImageFile returns null on failure, so a missing image is retried on every call.
            defaultIcon = app.loadImageFile("/" + getIconName() + "_00.png");
        }
        return defaultIcon;
    }
    
    /**
     * With load false, the caller only gets an already cached image and nothing is loaded.
     */
    public synchronized Image getPicture(boolean load) {
        if (picture == null && load) {
            picture = app.loadImageFile("/" + getIconName() + "_01.png");
        }
        return picture;
    }
    
    public synchronized Image getResultBackground(boolean load) {
        if (resultBackground == null && load) {
            resultBackground = loadImage(2);
        }
        return resultBackground;
    }
    
    public Image loadImage(int id) {
        return app.createImageFromBytes(id);
    }
    
    public byte[] readResource(int id) {
        return BaseMidlet.getResourceBytes(id);
    }
    
    /**
     * index is set one below idx because advance increments first, so entry idx is the one
     * rendered.
     */
    void setIndex(int idx) {
        index = idx - 1;
        advance();
    }
    
    void advance() {
        index++;
        if (index < total) {
            frames = canvas.renderText(app.getText(offset + index), canvas.smallFont, 16776960, 16711680);
            scroll = 0;
            // Starting from the screen width lets the text enter from one edge and leave fully
            // past the other. For example, width 176 with frames of 100 and 60 gives 336.
            textWidth = canvas.getWidth();
            for (int i = 0; i < frames.length; i++) {
                textWidth += frames[i].getWidth();
            }
            pause = 0;
            looping = false;
        }
        else {
            // Once index reaches total, the ticker stops drawing.
            frames = null;
        }
    }
    
    void showBanner(Image img) {
        bannerTimer = 2000;
        banner = img;
    }
    
    void update(int delta) {
        cooldown -= delta;
        bannerTimer -= delta;
        // Scroll advances 2 per call only in practice mode. After it passes textWidth the text is
        // hidden, but scroll keeps growing. The ticker then moves to the next entry if looping is
        // set and the banner has expired. Past 500, setIndex(index) re-renders the current entry
        // with scroll reset.
        if (canvas.practiceMode && index < total && (scroll += 2) >= textWidth) {
            frames = null;
            if (looping && bannerTimer <= 0) {
                advance();
            }
            if (scroll > 500) {
                setIndex(index);
            }
        }
        // The warning ends only after cooldown has run out and a key appears in the key history.
        if (warning && cooldown <= 0 && canvas.keyHistoryAt(0) != 0) {
            warning = false;
            canvas.stopLed();
            if (canvas.practiceMode) {
                setIndex(0);
            }
        }
    }
    
    void paint(Graphics g) {
        int cw = canvas.getWidth();
        int ch = canvas.getHeight();
        if (warning) {
            // Blinks by showing only during alternate 200-unit periods of frameDelta.
            if (canvas.frameDelta / 200 % 2 == 0) {
                g.drawImage(pressKeyImage, cw / 2, 20, 17);
                g.drawImage(canvas.nameBanner, cw / 2, 35, 17);
            }
        }
        else if (frames != null) {
            int x = 0;
            if (!canvas.rightToLeft) {
                // Masking with 0xFFFFFFF8 rounds scroll down to a multiple of 8, so the text moves
                // in 8-pixel steps; for example, scroll 13 draws at offset 8.
                x = cw - (scroll & 0xFFFFFFF8);
            }
            else {
                // In right-to-left mode the text starts off the left edge and moves rightward.
                x = cw - textWidth + (scroll & 0xFFFFFFF8);
            }
            for (int i = 0; i < frames.length; i++) {
                g.drawImage(frames[i], x, 2, 0);
                x += frames[i].getWidth();
            }
        }
        else if (bannerTimer > 0 && canvas.frameDelta / 200 % 2 == 0) {
            g.drawImage(banner, cw / 2, 2, 17);
            canvas.drawDigits(g, "+" + bonus, cw / 2, ch, 65);
        }
    }
    
    void loadMedia() {
        pressKeyImage = canvas.renderText(app.getText(274), canvas.smallFont, BattleCanvas.yellowColor, 0)[0];
    }
    
    /**
     * defaultIcon and picture are kept. Synchronizing with getPicture and getResultBackground
     * stops a load from interleaving with the release.
     */
    synchronized void releaseImages() {
        banner = null;
        pressKeyImage = null;
        frames = null;
        resultBackground = null;
    }
    
    abstract void resetRound();
    
    public ScrollingPanel(final GameMidlet app, final BattleCanvas canvas) {
        // scores has one slot per player name (four). The record arrays depend on
        // app.scoreTableSize being set beforehand.
        scores = new int[GameMidlet.NAME_COUNT];
        this.app = app;
        this.canvas = canvas;
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();
        names = new String[app.scoreTableSize];
        values = new int[app.scoreTableSize];
    }
    
    static final int PANEL_HEIGHT = 40;
    GameMidlet app;
    BattleCanvas canvas;
    Image defaultIcon;
    Image picture;
    Image resultBackground;
    int[] scores;
    int screenWidth;
    int screenHeight;
    String[] names;
    int[] values;
    int count;
    boolean warning;
    Image banner;
    Image pressKeyImage;
    int bannerTimer;
    int bonus;
    int cooldown;
    int index;
    Image[] frames;
    int total;
    int offset;
    int scroll;
    int textWidth;
    int pause;
    boolean looping;
}
