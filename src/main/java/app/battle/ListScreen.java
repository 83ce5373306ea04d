/*
 * Runs a side-scrolling bike trick round. loadMedia builds a one-row terrain tile map from
 * TRACK_LAYOUT and adds bike, rider, finish and background layers to a LayerManager, along with
 * text banners and sound players. Each update tick reads recent key history, applies friction and
 * throttle, and advances scrollPosition. It then makes a front and a rear height point follow the
 * terrain under them, so the bike is airborne while the rear point is above the ground. While
 * airborne, key patterns start frame/duration sequences that score through finishSequence; a
 * sequence still running at touchdown, or a landing tilted too far against the slope, sets
 * crashed. Every tick ends in placeBike, which shows one bike frame; paint draws the layers and
 * overlays, resetRound resets a round, and releaseImages drops what loading created.
 */
package app.battle;

import com.siemens.mp.color_game.LayerManager;
import com.siemens.mp.color_game.Sprite;
import com.siemens.mp.color_game.TiledLayer;
import com.siemens.mp.media.Player;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.BaseMidlet;

/**
 * Positions and heights are fixed point with 8 fraction bits: value >> 8 is a world pixel and
 * value >> 12 is a 16-pixel terrain tile, so 4096 units span one tile.
 */
public class ListScreen extends ScrollingPanel {

    // ═════════════════════════════════════════════════════════════════════════
    //  CONSTANTS
    // ═════════════════════════════════════════════════════════════════════════

    static final int MAX_LIVES    = 15;
    static final int LANE_COUNT   = 5;

    // Pixel dimensions of each bike spritesheet frame
    static final int[][] spriteSizes = {
        {40,40}, {40,40}, {40,40},
        {40,40}, {36,34}, {34,35},
        {37,45}, {46,34}, {51,41},
        {52,41}, {55,32}, {31,23},
        {40,38}, {36,32}, {33,37}
    };

    /**
     * Screen y of terrain height zero; sprites are placed at GROUND_Y minus a height in pixels, so
     * higher terrain draws higher on screen.
     */
    static final int   GROUND_Y           = 63;
    static final int   HORIZON_Y          = 60;
    /**
     * Upper bound of speed, which moves scrollPosition by speed * dt / 40 per tick; at 800 and dt
     * 40 that is 800 units, 3.125 pixels. It also sets the fastest blink period of flashTimer.
     */
    static final int   MAX_SPEED          = 800;
    /**
     * Throttle gain per 40 ms; friction of 5 is taken first each tick, so holding throttle nets
     * +10 per 40 ms. It is also the friction used while crashed.
     */
    static final int   THROTTLE_STEP      = 15;
    /**
     * Brake gain per 40 ms, applied on top of friction.
     */
    static final int   BRAKE_STEP         = 20;
    /**
     * Starting value of timeLeft; paint formats it as 1:00.
     */
    static final int   GAME_TIME_MS       = 60000;

    // Terrain height profiles—one row per segment type, 16 columns each.
    // Row 0 is unused.
    static final int[][] terrainHeights = {
        null,
        {0, 0, 0, 0, 0, 0, 0,  0,  0,  0, 0, 0, 0, 0, 0, 0},
        {0, 1, 2, 2, 3, 3, 3,  4,  4,  4, 4, 4, 3, 3, 2, 1},
        {0, 0, 1, 1, 2, 2, 3,  3,  4,  4, 5, 6, 7, 8, 9,10},
        {10,10,10,10,9, 9, 9,  8,  8,  7, 6, 5, 4, 3, 2, 1},
        {0, 1, 1, 2, 2, 3, 3,  4,  5,  6, 7, 8, 9,10,11,12},
        {12,13,14,15,16,16,17, 17, 18, 18,18,18,18,17,17,16},
        {16,15,14,13,12,11,10, 9,  8,  7, 6, 5, 4, 3, 2, 1},
        {7, 9,10,11,12,12,13,  13, 13, 13,12,12,11,10, 9, 7},
        {0, 0, 0, 0, 0, 0, 0,  0,  1,  1, 2, 2, 3, 4, 5, 6},
        {7, 8, 9, 10,11,12,13, 14, 13, 12,12,11,10, 9, 7, 0}
    };

    // Maps bikeState category → bike animation frame
    static final int[] bikeFrameForState  = { 0, 2, 4, 0, 0, 0, 0, 8, 6 };
    // Maps segment type → rider sprite frame
    static final int[] riderFrameForTerrain  = { 0, 0, 0, 1, 2, 1, 0, 2, 0,  0, 0 };

    // Per-bike-frame pixel offsets: one (x, y) pair per frame of each bike sprite
    static final int[][] spriteOffsets = {
        {-20,-40,-20,-40,-19,-36,-19,-36,-18,-33},
        {-18,-33,-19,-36,-19,-36,-18,-33,-18,-33},
        {-20,-40,-20,-40,-20,-40,-20,-40,-20,-40},
        {-29,-40,-10,-40,-18,-40,-10,-40,-29,-40},
        {-13,-30,-13,-30,-13,-30,-13,-30,  0,  0},
        {-17,-28,  0,  0,  0,  0,  0,  0,  0,  0},
        {-17,-38,-18,-34,-17,-38,  0,  0,  0,  0},
        {-27,-28,  0,  0,  0,  0,  0,  0,  0,  0},
        {-36,-31,  0,  0,  0,  0,  0,  0,  0,  0},
        {-37,-30,  0,  0,  0,  0,  0,  0,  0,  0},
        {-25,-31,-25,-31,-25,-31,  0,  0,  0,  0},
        {-16,-28,  0,  0,  0,  0,  0,  0,  0,  0},
        {-13,-30,  0,  0,  0,  0,  0,  0,  0,  0},
        {-15,-27,  0,  0,  0,  0,  0,  0,  0,  0},
        {-18,-29,  0,  0,  0,  0,  0,  0,  0,  0}
    };

    static final int RIDER_SPRITE_INDEX = 14;
    static final int TRACK_TILE_COUNT   = 303;

    // ─────────────────────────────────────────────────────────────────────────
    //  ANIMATION SEQUENCES
    //  Each sequence: {frameIndex, duration_ms, frameIndex, duration_ms, ...}
    // ─────────────────────────────────────────────────────────────────────────

    static final int[] jumpSequence = { 4,80, 11,80, 12,80, 13,80, 14,80, 8,80, 6,80 };
    static final int   JUMP_SEQUENCE_TIME = 80;

    static final int[] wheelieSequence = { 15,80, 16,80, 17,80, 18,80, 19,80, 0,80 };
    static final int   WHEELIE_SEQUENCE_TIME = 80;

    static final int[] boostSequence = { 10,200, 2,100, 4,100, 2,100 };
    static final int   BOOST_TIME = 40;

    static final int[] tumbleSequence = { 8,80, 14,80, 13,80, 12,80, 11,80, 4,80, 6,80 };
    static final int   LEAN_SEQUENCE_TIME = 80;

    static final int[] crashSequenceA  = { 4,80, 40,300, 4,80 };
    static final int   CRASH_SEQUENCE_A_TIME = 160;

    static final int[] crashSequenceB  = { 4,80, 40,80, 45,200, 40,80, 4,80 };
    static final int   CRASH_SEQUENCE_B_TIME = 180;

    static final int[] crashSequenceC  = { 4,80, 35,350, 4,80 };
    static final int   CRASH_SEQUENCE_C_TIME = 200;

    static final int[] stumbleSequence  = { 2,80, 25,350, 2,80 };
    static final int   STUMBLE_TIME = 160;

    static final int[] flipSequence  = { 2,80, 50,80, 51,80, 52,80, 51,80, 50,80, 2,80 };
    static final int   FLIP_TIME = 180;

    static final int[] pauseSequence  = { 30,200 };
    static final int   PAUSE_TIME = 60;

    static final int[] slideSequence  = { 31,100, 32,100 };
    static final int   SLIDE_TIME = 200;

    static final int[] landingSequence  = { 2,80, 55,350, 2,80 };
    static final int   LANDING_TIME = 200;

    static final int[] grindSequence  = { 2,80, 60,330, 6,80 };
    static final int   GRIND_TIME = 180;

    /**
     * Points for a wheelie tap, added once at the tap and again if a sequence finishes while
     * pendingWheelie is set.
     */
    static final int   WHEELIE_POINTS = 50;

    // Terrain segment type per track cell, one digit each ('0' + type)
    static final String TRACK_LAYOUT = "11111111111111211211111111134134111111119:8811111111567111111341111111111341111111567111111134111111119:1811111111111122211111111111111111";

    // ═════════════════════════════════════════════════════════════════════════
    //  GAME STATE
    // ═════════════════════════════════════════════════════════════════════════

    LayerManager layerManager;
    /**
     * Parallax backdrop of 96x85 tiles, moved at half the camera's horizontal speed.
     */
    TiledLayer   backgroundLayer;
    /**
     * Each cell holds the terrain type from trackCells as its tile index, so the drawn tile and
     * the physics profile always agree.
     */
    TiledLayer   trackLayer;          // terrain tile map

    /**
     * A global frame number f lives in sheet f / 5 at column f % 5; placeBike keeps only one sheet
     * visible.
     */
    Sprite[]     bikeSprites;         // one sprite per bike row
    Sprite       currentBikeSprite;   // whichever row is visible
    Sprite       riderSprite;
    Sprite       finishSprite;

    /**
     * Parallel to trackLayer's cells; each value selects a terrainHeights row for physics and a
     * riderFrameForTerrain entry.
     */
    byte[]       trackCells;          // terrain type per track cell

    int trackLength;

    // Camera
    int cameraX, cameraY;

    // Timers / animation
    int flashTimer;                   // speed-dependent blink
    /**
     * Added to the base frame from bikeFrameForState, so ground frames alternate between two
     * adjacent frames.
     */
    int flashPhase;                   // 0 or 1

    // Physics state (world-pixels × 256 for sub-pixel precision)
    int scrollPosition;
    /**
     * Sets both the bike's vertical placement and cameraY.
     */
    int averageHeight;                // = (bikeHeight + trackHeightSmoothed) / 2
    /**
     * Height of the front point, ten pixels ahead of the bike's x, with bikeVelocity as its
     * vertical speed.
     */
    int bikeHeight;
    int bikeVelocity;
    /**
     * Height of the rear point, ten pixels behind, with trackVelocity as its vertical speed;
     * descending is true while it is above the ground under it.
     */
    int trackHeightSmoothed;
    int trackVelocity;

    /**
     * Kept between 0 and MAX_SPEED.
     */
    int speed;
    /**
     * Always one of 0, 1, 2, 7 or 8, which are the used slots of bikeFrameForState.
     */
    int bikeState;                    // tilt category from tiltCategory()
    int timeLeft;                     // ms countdown
    int score;

    /**
     * Active frame/duration array or null; the array's identity, compared with ==, selects special
     * cases in scoring and collision.
     */
    int[] currentSequence;
    /**
     * Last completed sequence, used to shrink boostLevel on repeats.
     */
    int[] lastSequence;
    /**
     * Even index of the current frame entry; sequenceRemaining is the ms left on that entry and
     * may go negative until the advance loop consumes it.
     */
    int sequenceIndex;
    int sequenceRemaining;

    /**
     * Milliseconds since the crash; recovery happens after 5000.
     */
    int crashTimer;
    /**
     * Last scrollPosition at which both height points stood over type 1 cells.
     */
    int crashScrollPosition;

    /**
     * Score multiplier in quarters, from 1 to 4.
     */
    int boostLevel;
    boolean descending;
    boolean crashed;

    boolean timeUp;
    /**
     * True from startSequence until any key is seen during the sequence; key 512 while it is still
     * true sets pendingWheelie.
     */
    boolean sequenceActive;
    /**
     * Blinks wheelie frames and adds WHEELIE_POINTS when a sequence finishes; cleared on landing.
     */
    boolean pendingWheelie;
    /**
     * Set by finishSequence so update shows the wheelie banner once the current banner has run
     * out.
     */
    boolean wasWheelie;

    // Text/graphic overlays (pre-rendered at load)
    Image[] trickBanners;
    /**
     * Drawn over the bike between 2000 and 3000 ms into a crash.
     */
    Image   ghostImage;
    Image   timeUpImage;
    Image   trickBanner;

    // Sound effects
    Player thumpSound, crashSound, dingSound, trickSound;

    // ═════════════════════════════════════════════════════════════════════════
    //  CONSTRUCTOR / ASSET LOADING
    // ═════════════════════════════════════════════════════════════════════════

    public ListScreen(GameMidlet app, BattleCanvas canvas) {
        super(app, canvas);
        offset = 320;
        total  = 12;
    }

    public String getIconName() {
        return "bmx";
    }

    public int getTextIndex() {
        return 300;
    }

    /**
     * Loads in a fixed order, reporting progress from 5 to 99. An exception stops loading where it
     * happened and is only printed, so later fields stay null.
     */
    public void loadMedia() {
        try {
            super.loadMedia();
            BaseMidlet.loadResources(this, "/" + getIconName() + ".raw");
            canvas.setIntroProgress(5);

            // ── Tile map ──────────────────────────────────────────────────────
            layerManager = new LayerManager();
            trackLength = TRACK_LAYOUT.length();

            // The grid is trackLength / 6 columns, but only the first trackLength / 8 cells get
            // tile 1.
            backgroundLayer = new TiledLayer(trackLength / 6, 1, loadImage(3), 96, 85);
            for (int i = 0; i < trackLength / 8; i++) {
                backgroundLayer.setCell(i, 0, 1);
            }
            canvas.setIntroProgress(10);

            trackLayer = new TiledLayer(trackLength, 1, loadImage(4), 16, 48);
            trackCells = new byte[trackLength];
            for (int i = 0; i < trackLength; i++) {
                // Subtracting '0' gives the type, so ':' becomes 10; the same number is both the
                // tile index and the terrainHeights row. Row 0 of terrainHeights is null, so no
                // '0' may appear in the layout.
                trackCells[i] = (byte)(TRACK_LAYOUT.charAt(i) - '0');
                trackLayer.setCell(i, 0, trackCells[i]);
            }
            canvas.setIntroProgress(20);

            // ── Sprites ────────────────────────────────────────────────────────
            riderSprite  = new Sprite(loadImage(5), 29, 18);
            finishSprite = new Sprite(loadImage(6), 55, 30);
            canvas.setIntroProgress(25);

            getResultBackground(true);
            BaseMidlet.loadResources(this, "/" + getIconName() + "2.raw");
            canvas.setIntroProgress(30);

            bikeSprites = new Sprite[15];
            for (int i = 0; i < 15; i++) {
                // Images 21 to 35 pair with spriteSizes rows 0 to 14, which give each sheet's
                // frame width and height.
                bikeSprites[i] = new Sprite(loadImage(21 + i), spriteSizes[i][0], spriteSizes[i][1]);
                bikeSprites[i].setVisible(false);
                // LayerManager paints index 0 frontmost, so bike sheets appended first draw over
                // the finish, rider and track, with the background behind everything.
                layerManager.append(bikeSprites[i]);
                canvas.setIntroProgress(35 + i * 3);
            }
            layerManager.append(finishSprite);
            layerManager.append(riderSprite);
            layerManager.append(trackLayer);
            layerManager.append(backgroundLayer);

            // ── Text rasters ──────────────────────────────────────────────────
            trickBanners = new Image[14];
            // Banner images 0 to 13 come from strings 303 onward; startSequence's bannerIndex and
            // the wheelie banner index 13 select from this array.
            for (int i = 0; i < trickBanners.length; i++)
                trickBanners[i] = canvas.renderText(
                    app.getText(303 + i),
                    canvas.smallFont, BattleCanvas.yellowColor, 0)[0];

            canvas.setIntroProgress(85);
            ghostImage      = canvas.renderText("%$*&!",                              canvas.smallFont, -1, 0)[0];
            timeUpImage     = canvas.renderText(app.getText(275), canvas.smallFont, -1, 0)[0];
            canvas.setIntroProgress(90);
            BaseMidlet.finishLoading();

            // ── Sound effects ──────────────────────────────────────────────────
            thumpSound = canvas.createPlayer("/thump.wav");
            crashSound = canvas.createPlayer("/crash.wav");
            canvas.setIntroProgress(95);
            dingSound  = canvas.createPlayer("/ding.wav");
            trickSound = canvas.createPlayer("/trick.wav");
            canvas.setIntroProgress(99);

        } catch (Exception e) {
            System.out.println("loadMedia: " + e);
        }
    }

    /**
     * Drops every layer, image and player; loadMedia must run again before update or paint,
     * because both dereference them.
     */
    public void releaseImages() {
        super.releaseImages();
        layerManager    = null;
        trackLayer      = null;
        backgroundLayer = null;
        bikeSprites     = null;  currentBikeSprite = null;
        riderSprite     = null;
        finishSprite    = null;
        trickBanners     = null;  timeUpImage = null;
        trickBanner = null; ghostImage   = null;
        trickSound = null; dingSound = null;
        crashSound = null; thumpSound = null;
    }

    // ═════════════════════════════════════════════════════════════════════════
    //  PLACE BIKE + RIDER AT CURRENT ANIMATION FRAME
    // ═════════════════════════════════════════════════════════════════════════

    void placeBike(int frame) {
        // Example: frame 51 gives sheet 10, column 1, with offsets spriteOffsets[10][2] and [3].
        // Crash frames 20 to 23 fall in sheet 4, and the wheelie blink frames 65 and 70 fall in
        // sheets 13 and 14.
        int row  = frame / 5;
        int col  = frame % 5;

        // Hides last tick's sheet so only one bike sprite shows when the sheet changes.
        if (currentBikeSprite != null)
            currentBikeSprite.setVisible(false);
        bikeSprites[row].setFrame(col);
        bikeSprites[row].setVisible(true);

        int screenX  = (scrollPosition >> 8);
        int cellIdx  = trackCells[screenX >> 4];
        // Ground height in pixels directly under the bike's x, unsmoothed. In the bike position
        // below, cameraY equals averageHeight >> 8 whenever that is non-negative, so the two
        // cancel: the bike stays at GROUND_Y plus its frame offset on screen while the track moves
        // around it.
        int heightPx = terrainHeights[cellIdx][screenX & 15];

        bikeSprites[row].setPosition(
            screenX - cameraX   + spriteOffsets[row][col * 2],
            GROUND_Y - (averageHeight >> 8) + cameraY + spriteOffsets[row][col * 2 + 1]);
        currentBikeSprite = bikeSprites[row];

        riderSprite.setPosition(
            screenX - 14 - cameraX,
            GROUND_Y + cameraY - 11 - heightPx);
        // The rider frame follows the terrain type under the bike, not the bike's state.
        riderSprite.setFrame(riderFrameForTerrain[cellIdx]);
    }

    // ═════════════════════════════════════════════════════════════════════════
    //  SEQUENCE CONTROL
    // ═════════════════════════════════════════════════════════════════════════

    void startSequence(int[] seq, int bannerIndex, int scoreValue) {
        // Starts seq at its first pair with the first duration loaded; scoreValue goes into bonus
        // for finishSequence to scale, and bannerIndex picks the banner shown on completion.
        currentSequence   = seq;
        bonus      = scoreValue;
        trickBanner       = trickBanners[bannerIndex];
        sequenceIndex        = 0;
        sequenceRemaining  = currentSequence[sequenceIndex + 1];
        sequenceActive      = true;
    }

    /**
     * Runs when the advance loop passes the last pair; a slide that ends while still airborne
     * scores nothing.
     */
    void finishSequence() {
        if (currentSequence != slideSequence || !descending) {
            // Repeating the same trick lowers the multiplier one step, down to 1; any different
            // trick restores 4.
            if (currentSequence == lastSequence)
                boostLevel = Math.max(boostLevel - 1, 1);
            else
                boostLevel = 4;
            lastSequence = currentSequence;

            // Example: a flip worth 180 scores 180 first, then 135, 90 and 45 on back-to-back
            // repeats, since the multiply comes before the division.
            bonus = bonus * boostLevel / 4;
            showBanner(trickBanner);
            scores[canvas.editIndex] += bonus + (pendingWheelie ? WHEELIE_POINTS : 0);

            // Only tricks worth 200 at the full multiplier reach this threshold.
            if (bonus >= 200) canvas.playSfx(trickSound);
            else              canvas.playSfx(dingSound);

            canvas.flashLed(1 + BaseMidlet.randomInt(6), 1000);
            // In practice mode, finishing boost at index 3, wheelie at index 4 or landing at
            // index 10 sets looping.
            if (canvas.practiceMode && ((index == 3 && currentSequence == boostSequence)
                                   || (index == 4 && currentSequence == wheelieSequence)
                                   || (index == 10 && currentSequence == landingSequence)))
                looping = true;
        }
        // Clears the sequence so that input and the collision test treat the bike as free again.
        wasWheelie    = pendingWheelie;
        currentSequence = null;
        pendingWheelie = false;
        sequenceActive = false;
    }

    /**
     * Resets a round: the bike sits 30 pixels in (0x1E00), at rest, with a full minute left.
     * warning is set, so update skips the timer and all input until it clears; lastSequence is
     * cleared so the first trick gets the full multiplier.
     */
    void resetRound() {
        scrollPosition = 0x1E00;
        averageHeight  = 0;
        bikeHeight     = 0;
        bikeVelocity   = 0;
        trackHeightSmoothed = 0;
        trackVelocity  = 0;
        descending     = false;
        speed          = 0;
        timeLeft       = GAME_TIME_MS;
        score          = 0;
        warning        = true;
        timeUp         = false;
        crashed        = false;
        cooldown       = 2000;
        lastSequence    = null;
        currentSequence    = null;
        canvas.flashLed(0, -1);
    }

    // ═════════════════════════════════════════════════════════════════════════
    //  SPEED-CATEGORY HELPER
    //  Classifies the height difference between two points into a tilt
    //  category.
    // ═════════════════════════════════════════════════════════════════════════

    int tiltCategory(int frontHeight, int rearHeight) {
        // diff is in 1/256 pixels: a front point more than about 3.9 pixels (1000) above the other
        // gives 1, and more than about 11.7 (3000) gives 2; below by the same amounts gives 8 and
        // 7.
        int diff = frontHeight - rearHeight;
        if (diff < -3000) return 7;
        if (diff < -1000) return 8;
        if (diff >  3000) return 2;
        if (diff >  1000) return 1;
        return 0;
    }

    // ═════════════════════════════════════════════════════════════════════════
    //  GAME TICK
    // ═════════════════════════════════════════════════════════════════════════

    public void update(int dt) {
        super.update(dt);

        // keyBefore takes the entry two back only when the entry between is zero, and keyEarlier
        // does the same with entries three and four, so checks against them together with keyNow
        // match key patterns rather than a held key.
        int keyNow  = canvas.keyHistoryAt(0);
        int keyBefore = canvas.keyHistoryAt(1) == 0 ? canvas.keyHistoryAt(2) : 0;
        int keyEarlier = canvas.keyHistoryAt(3) == 0 ? canvas.keyHistoryAt(4) : 0;

        // Friction; stronger while crashed
        speed = Math.max(0, speed - (crashed ? THROTTLE_STEP : 5) * dt / 40);

        // Post-crash recovery
        if (crashed) {
            crashTimer += dt;
            if (crashTimer > 5000) {
                crashed         = false;
                // Returns the bike to the last flat position recorded below.
                scrollPosition = crashScrollPosition;
            }
        }

        // timeUp set cooldown to 3000; once cooldown is below zero the round finishes.
        if (timeUp && cooldown < 0) {
            canvas.playSfx(trickSound);
            canvas.finishRound();
        }

        if (!warning) {
            if (!canvas.practiceMode) {
                timeLeft = Math.max(0, timeLeft - dt);
                if (timeLeft == 0 && !timeUp) {
                    timeUp = true;
                    cooldown = 3000;
                    canvas.flashLed(0, 3000);
                }
            } else if (index == 0 || index == 2 || (index >= 5 && index <= 9) || index == 11) {
                // In practice mode, these index values set looping at once; index 1 waits until both
                // key 4 and key 32 have been seen, which sets both bits of pause.
                looping = true;
            } else if (index == 1) {
                if      ((keyNow & 4)  != 0) pause |= 1;
                else if ((keyNow & 32) != 0) pause |= 2;
                if (pause == 3) looping = true;
            }

            if (bannerTimer <= 0) {
                // The shown score rolls up 10 per tick toward the real score, but only while no
                // banner is showing.
                if (score < scores[canvas.editIndex])
                    score = Math.min(scores[canvas.editIndex], score + 10);
                if (wasWheelie) {
                    showBanner(trickBanners[13]);
                    wasWheelie = false;
                }
            }

            // ── Input: steering / actions ──────────────────────────────────
            if (currentSequence == null && !timeUp && !crashed) {
                // On the ground: throttle, brake and the boost trigger.
                if (!descending) {
                    if      ((keyNow & 32) != 0) speed = Math.min(MAX_SPEED, speed + THROTTLE_STEP * dt / 40);
                    else if ((keyNow & 4)  != 0) speed = Math.max(0, speed - BRAKE_STEP * dt / 40);

                    if (keyBefore == 2 && keyNow == 2)
                        startSequence(boostSequence, 2, 40);
                } else {
                    // In the air, keys 64 and 2 tilt the bike by moving the front and rear heights
                    // 200 per 40 ms in opposite directions. The bikeState checks stop the tilt
                    // once it reaches category 7 (front far below) or 2 (front far above).
                    if ((keyNow & 64) != 0) {
                        if (bikeState <= 2 || bikeState > 7) {
                            bikeHeight          -= 200 * dt / 40;
                            trackHeightSmoothed += 200 * dt / 40;
                        }
                    } else if ((keyNow & 2) != 0) {
                        if (bikeState < 2 || bikeState >= 7) {
                            bikeHeight          += 200 * dt / 40;
                            trackHeightSmoothed -= 200 * dt / 40;
                        }
                    }

                    // Key 512 followed by a direction picks the trick; the slide also needs the
                    // front point falling and lower than 3072 (12 pixels).
                    if (keyBefore == 512) {
                        // Just pressed 512
                        if      (keyNow == 4)  startSequence(jumpSequence, 0, 80);
                        else if (keyNow == 32) startSequence(tumbleSequence, 3, 80);
                        else if (keyNow == 2)  startSequence(pauseSequence, 9, 60);
                        else if (keyNow == 64 && bikeVelocity < 0 && bikeHeight < 3072)
                            startSequence(slideSequence, 10, 200);
                        else if (keyNow == 1024) startSequence(wheelieSequence, 1, 80);
                    } else if (keyBefore == 2 && keyNow == 64) {
                        // A wheelie tap outside a sequence scores WHEELIE_POINTS at once and blinks
                        // wheelie frames until landing.
                        pendingWheelie = true;
                        sequenceActive = false;
                        showBanner(trickBanners[13]);
                        scores[canvas.editIndex] += WHEELIE_POINTS;
                    } else if (keyEarlier == 1024) {
                        // A release of 1024 combined with a two-key pattern selects the harder
                        // tricks.
                        if (keyBefore == 4) {
                            if      (keyNow == 4)  startSequence(crashSequenceA, 4, 160);
                            else if (keyNow == 64) startSequence(crashSequenceB, 5, 180);
                            else if (keyNow == 2)  startSequence(crashSequenceC, 6, 200);
                        } else if (keyBefore == 32) {
                            if      (keyNow == 32) startSequence(stumbleSequence, 7, 160);
                            else if (keyNow == 4)  startSequence(flipSequence, 8, 180);
                            else if (keyNow == 2)  startSequence(landingSequence, 11, 200);
                        } else if (keyBefore == 64 && keyNow == 32) {
                            startSequence(grindSequence, 12, 180);
                        }
                    }
                }
            } else if (currentSequence != null) {
                // Advance animation frames
                sequenceRemaining -= dt;
                // Loops so that a long dt can skip several frames; finishSequence sets
                // currentSequence to null, which ends the loop. Example: jumpSequence lasts 7 × 80
                // = 560 ms.
                while (sequenceRemaining < 0 && currentSequence != null) {
                    sequenceIndex += 2;
                    if (sequenceIndex < currentSequence.length) {
                        sequenceRemaining += currentSequence[sequenceIndex + 1];
                    } else {
                        finishSequence();
                    }
                }

                // After boost's first frame, both points get upward speed 250; on flat ground the
                // next physics step then lifts them off.
                if (currentSequence == boostSequence && sequenceIndex > 0) {
                    bikeVelocity   = 250;
                    trackVelocity = 250;
                }

                // Only a lone 512 while sequenceActive still holds counts; any other key ends the
                // chance for this sequence.
                if (sequenceActive && keyNow == 512) {
                    pendingWheelie = true;
                    sequenceActive = false;
                } else if (keyNow != 0) {
                    sequenceActive = false;
                }
            }
        }

        // ── Physics ────────────────────────────────────────────────────────
        scrollPosition += speed * dt / 40;
        // Example: on reaching tile trackLength - 12 the bike moves back to tile 6. This keeps
        // frontX, ten pixels ahead, inside trackCells.
        if (scrollPosition >= (trackLength - 12) * 4096)
            scrollPosition -= (trackLength - 18) * 4096;

        int frontX = (scrollPosition >> 8) + 10;
        // The clamp keeps the rear point's cell index non-negative near the start.
        int backX  = Math.max(0, frontX - 20);

        int trackFloor  = terrainHeights[trackCells[frontX >> 4]][frontX & 15] << 8;
        int trackBehind = terrainHeights[trackCells[backX  >> 4]][backX  & 15] << 8;

        // When the ground ahead rises above the front point, the point snaps to it and launches
        // with speed plus a share of the height; otherwise it falls by gravity 60 per 40 ms, never
        // below the ground. Example: speed 400 over a 10-pixel floor (2560) gives 400 + 320 / 5 =
        // 464.
        if (trackFloor > bikeHeight) {
            bikeHeight    = trackFloor;
            bikeVelocity  = speed + (trackFloor >> 3) / 5;
        } else {
            bikeHeight    = Math.max(trackFloor, bikeHeight + bikeVelocity * dt / 30);
            bikeVelocity -= 60 * dt / 40;
        }

        if (trackBehind > trackHeightSmoothed) {
            trackHeightSmoothed = trackBehind;
            // The rear point launches with only 3/4 of the speed, so it lifts less than the front
            // point.
            trackVelocity      = 3 * speed / 4 + (trackBehind >> 3) / 5;
        } else {
            trackHeightSmoothed = Math.max(trackBehind, trackHeightSmoothed + trackVelocity * dt / 30);
            trackVelocity -= 60 * dt / 40;
        }

        boolean wasDescending = descending;
        descending = trackHeightSmoothed > trackBehind;
        // Touchdown of the rear point: pending key and wheelie state are dropped and the device
        // vibrates.
        if (!descending && wasDescending) {
            canvas.clearCurrentKey();
            pendingWheelie = false;
            sequenceActive = false;
            canvas.vibrate();
        }

        averageHeight = (bikeHeight + trackHeightSmoothed) / 2;
        bikeState   = tiltCategory(bikeHeight, trackHeightSmoothed);
        // Slope category of the ground itself, for comparison with the bike's tilt.
        int slopeState = tiltCategory(trackFloor, trackBehind);

        if (trackCells[backX >> 4] == 1 && trackCells[frontX >> 4] == 1)
            crashScrollPosition = scrollPosition;

        // Touching down with an unfinished sequence counts as a crash, except boost, or a slide
        // past its first frame.
        boolean collision = (!descending
                && currentSequence != null
                && currentSequence != boostSequence
                && !(currentSequence == slideSequence && sequenceIndex != 0));

        // (state + 2) % 9 orders categories 7, 8, 0, 1, 2 as 0 to 4; with the front point on the
        // ground, a bike at least three steps more nose-down than the slope crashes. Example:
        // bikeState 7 (0) against slope 1 (3) gives 0 <= 0, a crash, while bikeState 8 (1) against
        // 1 (3) does not.
        if (collision || (bikeHeight == trackFloor
                          && (bikeState + 2) % 9 <= (slopeState + 2) % 9 - 3)) {
            canvas.vibrate();
            canvas.playSfx(crashSound);
            canvas.flashLed(2, 1000);
            crashed        = true;
            crashTimer    = 0;
            // Clearing the sequence here means the trick never reaches finishSequence and never
            // scores.
            currentSequence = null;
        } else if (!descending && wasDescending) {
            canvas.playSfx(thumpSound);
        }

        // ── Scroll layers ──────────────────────────────────────────────────
        cameraX = Math.max(0, (scrollPosition >> 8) - (screenWidth / 3));
        // Keeps the bike a third of the way across the screen; the background moves at half of
        // cameraX and three quarters of cameraY for parallax.
        cameraY = Math.max(0, averageHeight >> 8);

        backgroundLayer.setPosition(-(cameraX / 2), -30 + 3 * cameraY / 4);
        trackLayer.setPosition(-cameraX, 32 + cameraY);
        finishSprite.setPosition(250 - cameraX, 18 + cameraY);

        // ── Bike animation frame ───────────────────────────────────────────
        if (!descending && speed > 0) {
            flashTimer -= dt;
            if (flashTimer < 0) {
                // Example: speed 400 blinks every 300 ms, and speed 800 every 100 ms.
                flashTimer = (MAX_SPEED - speed) / 2 + 100;
                flashPhase = 1 - flashPhase;
            }
        }

        int frame;
        if (crashed) {
            // Steps through crash frames 20 to 22 over the first 300 ms, then holds 23.
            frame = 20 + Math.min(3, crashTimer / 100);
        } else if (currentSequence == null) {
            // The touchdown tick alone shows frame 10.
            if (wasDescending && !descending)
                frame = 10;
            else
                frame = bikeFrameForState[bikeState] + flashPhase;
        } else {
            frame = currentSequence[sequenceIndex];
        }

        // On even ticks, frames 2–3 and 6–7 swap to the wheelie frames 70 and 65, making them
        // blink.
        if (pendingWheelie && (canvas.tick & 1) == 0) {
            if (frame >= 2 && frame <= 3)      frame = 70;
            else if (frame >= 6 && frame <= 7) frame = 65;
        }

        placeBike(frame);
    }

    // ═════════════════════════════════════════════════════════════════════════
    //  RENDER
    // ═════════════════════════════════════════════════════════════════════════

    public void paint(Graphics g) {
        // Layers are painted at the origin first, so the overlays and super.paint draw on top of
        // them.
        layerManager.paint(g, 0, 0);
        int w = screenWidth, h = screenHeight;
        g.setFont(canvas.smallFont);

        if (timeUp) {
            // Anchor 17 is Graphics.HCENTER | TOP, centring the image horizontally.
            if ((canvas.frameDelta / 200) % 2 == 0)
                g.drawImage(timeUpImage, w / 2, 20, 17);
        } else if (!warning) {
            if (!canvas.practiceMode && bannerTimer <= 0) {
                g.drawImage(canvas.nameBanner, 1, 1, 20);

                // Example: 45300 ms gives 0, then 4 and 5, so "0:45".
                String timeStr  = new StringBuffer()
                    .append(timeLeft / 60000).append(":")
                    .append((timeLeft % 60000) / 10000)
                    .append((timeLeft % 10000) / 1000).toString();
                canvas.drawDigits(g, timeStr, w - 2, 2, 24);
                canvas.drawDigits(g, "" + score, w / 2, h, 65);
            }

            // Anchor 20 is TOP | LEFT, so the image starts at the bike sprite's top-left corner.
            if (crashed && crashTimer > 2000 && crashTimer < 3000)
                g.drawImage(ghostImage,
                    currentBikeSprite.getX(),
                    currentBikeSprite.getY(), 20);
        }

        super.paint(g);
    }
}
