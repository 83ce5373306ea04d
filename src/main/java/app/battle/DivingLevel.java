/*
 * Runs a three-stage diving minigame: the diver waits at the start position, a held key launches a
 * dive, keys pressed during the fall pick tricks that add score, and the way the diver enters the
 * water decides a penalty before the next stage. update drives a phase machine (air, fall or
 * boost, trick, recover) on fixed-point positions, then derives a clamped camera and repositions
 * every sprite and layer. paint draws those layers plus a depth gauge and the score. loadMedia
 * must run before update or paint, since both use the sprites and layers it builds, and resetRound
 * opens the first stage through setupStage.
 */
package app.battle;

import com.siemens.mp.color_game.LayerManager;
import com.siemens.mp.color_game.Sprite;
import com.siemens.mp.color_game.TiledLayer;
import com.siemens.mp.media.Player;

import app.BaseMidlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DivingLevel extends ScrollingPanel {

    /**
     * Tile indices of the 9×9 background map, row by row; with 24×64 tiles the map spans 216×576
     * pixels, which bounds the camera clamp in update.
     */
    static final int[][] mapTiles = new int[][]{
        {0, 0, 0, 0, 0, 0, 0, 0, 3,},
        {0, 0, 0, 0, 0, 0, 1, 2, 5,},
        {0, 0, 0, 0, 0, 0, 4, 5, 5,},
        {0, 0, 0, 0, 0, 0, 3, 5, 5,},
        {0, 0, 0, 0, 0, 0, 3, 5, 5,},
        {0, 0, 0, 0, 0, 0, 3, 5, 5,},
        {0, 0, 0, 0, 0, 0, 3, 5, 5,},
        {8, 8, 8, 8, 8, 6, 7, 7, 7,},
        {8, 8, 8, 8, 6, 7, 7, 7, 7,}
    };
    static final int tileWidth = 24, tileHeight = 64;
    /**
     * Water surface depth in pixels, 448; the trick physics tests the same depth in fixed point as
     * 28 * 4096, which shifts right by 8 to 448.
     */
    static final int bottomDepth = 28 * 16;
    /**
     * Frame width and height for each of the six diver sheets; placeDiver picks the sheet as frame
     * / 6, so row n serves frames 6n to 6n+5.
     */
    static final int[][] spriteSizes = new int[][]{
        {20, 29},
        {24, 31},
        {23, 29},
        {13, 14},
        {10, 11},
        {13, 25},
    };
    /**
     * Per-column x,y pairs that shift a diver frame so the fixed-point position marks its centre;
     * the sixth sheet has only two pairs because the recover phase uses frames 30 and 31 alone.
     */
    static final int[][] frameOffsets = new int[][]{
        {-10, -15, -10, -15, -10, -15, -10, -15, -10, -15, -10, -15},
        {-12, -15, -12, -15, -12, -15, -12, -15, -12, -15, -12, -15},
        {-12, -15, -12, -15, -12, -15, -12, -15, -12, -15, -12, -15},
        {-7, -7, -7, -7, -7, -7, -7, -7, -7, -7, -7, -7},
        {-5, -5, -5, -5, -5, -5, -5, -5, -5, -5, -5, -5},
        {-6, -8, -6, -8},
    };
    /**
     * Number of diver sheets; diverSprites holds this many plain sheets followed by the same count
     * of mirrored ones.
     */
    static final int laneCount = 6;
    static final int trickCount = 6;
    static final int scorePeriod = 20;
    static final int dirNone = 0;
    static final int dirUp = 1;
    static final int dirDown = 2;
    static final int dirSide = 3;
    /**
     * Trick codes chosen by keys in the trick phase; trickNone also labels a dive with no trick
     * key held after the opening frames.
     */
    static final int trickNone = 0;
    static final int trickSpin = 1;
    static final int trickPike = 4;
    static final int trickTwist = 2;
    static final int trickFlip = 3;
    /**
     * Marks a dive that has just left the fall or boost phase and still plays its opening frames
     * before trick input is read.
     */
    static final int noSlot = -1;
    static final int phaseAir = 0;
    static final int phaseFall = 1;
    static final int phaseTrick = 2;
    static final int phaseRecover = 3;
    static final int phaseBoost = 4;
    static final int maxTrickTicks = 40;
    static final int trickBonusBase = 30;
    static final int landingBonus = 20;
    static final int splashBonus = 15;
    /**
     * Base launch velocity added when leaving fall or boost, and also the larger penalty for a
     * splashy entry from trick column 0 or 4.
     */
    static final int pullUpLimit = -250;
    /**
     * Smaller entry penalty used for every other splashy entry.
     */
    static final int pullUpPenalty = -125;
    LayerManager layers;
    TiledLayer sideLayer;
    TiledLayer mapLayer;
    Sprite waterSprite;
    Sprite visibleDiver;
    Sprite[] diverSprites;
    Sprite splashSprite;
    Sprite scoreSprite;
    Sprite birdSprite;
    /**
     * Top-left of the view in map pixels, clamped to the map in update.
     */
    int cameraX;
    int cameraY;
    // diver position and velocity are fixed point with 8 fractional bits
    int diverX;
    int diverY;
    /**
     * Velocities are applied as velocity * deltaT / 40, so they are per 40 units of deltaT;
     * negative velocityY moves up.
     */
    int velocityX;
    int velocityY;
    int phase;
    /**
     * Stage within the round, 0 to 2; stage 1 is mirrored and stage 2 uses the boost launch.
     */
    int stage;
    int trickType;
    /**
     * Column within the current diver sheet, 0 to 5, stepped by trickStep on each trick tick.
     */
    int trickIndex;
    /**
     * 0 or 1; stays 0 until a trick key other than the pike key is pressed.
     */
    int trickStep;
    int displayScore;
    /**
     * Counts trick ticks up to 3, when the pending score is paid.
     */
    int trickCounter;
    /**
     * Percentage multiplier for trick scores, starting at 100 and rising by 5 every third tick,
     * plus 80 when the trick changed.
     */
    int bonusTotal;
    int trickChanges;
    boolean mirrored;
    /**
     * Set when the diver crosses the surface in a splashy pose; it shows the splash, costs points
     * and switches the bird animation.
     */
    boolean landed;
    Player splashSound;
    Player trickSound;
    Player duckSound;

    public DivingLevel(GameMidlet app, BattleCanvas canvas) {
        super(app, canvas);
        offset = 410;
        total = 7;
    }

    public String getIconName() {
        return "diving";
    }

    public int getTextIndex() {
        return 400;
    }

    /**
     * Builds every layer and sprite from numbered images in the diving resource file while
     * reporting intro progress; an exception is printed and leaves later fields unset. Each diver
     * sheet is loaded twice and the second copy mirrored in place, giving the layout placeDiver
     * indexes. Layers are appended front to back, so divers cover the splash, water, bird and
     * score, and the map and side strip lie behind everything.
     */
    public void loadMedia() {
        try {
            super.loadMedia();
            layers = new LayerManager();
            BaseMidlet.loadResources(this, "/" + getIconName() + ".raw");
            sideLayer = new TiledLayer(1, 10, loadImage(3), 101, 16);
            for (int i = 0; i < 10; i++) {
                // Side strip cells run 1, 2, 3, then 4 for the remaining seven rows.
                sideLayer.setCell(0, i, Math.min(4, i + 1));
            }
            canvas.setIntroProgress(25);
            mapLayer = new TiledLayer(mapTiles[0].length, mapTiles.length, loadImage(4), tileWidth, tileHeight);
            for (int y = 0; y < mapTiles.length; y++) {
                for (int x = 0; x < mapTiles[0].length; x++) {
                    mapLayer.setCell(x, y, mapTiles[y][x]);
                }
            }
            canvas.setIntroProgress(50);
            waterSprite = new Sprite(loadImage(5), 101, 9);
            canvas.setIntroProgress(55);
            splashSprite = new Sprite(loadImage(12), 43, 42);
            canvas.setIntroProgress(60);
            scoreSprite = new Sprite(loadImage(13), 24, 16);
            canvas.setIntroProgress(62);
            birdSprite = new Sprite(loadImage(14), 17, 13);
            canvas.setIntroProgress(64);
            diverSprites = new Sprite[laneCount * 2];
            for (int i = 0; i < laneCount; i++) {
                Image diverSheet = loadImage(6 + i);
                diverSprites[i] = new Sprite(diverSheet, spriteSizes[i][0], spriteSizes[i][1]);
                diverSprites[i].setVisible(false);
                layers.append(diverSprites[i]);
                Image mirrorDiver = loadImage(6 + i);
                com.siemens.mp.ui.Image.mirrorImageHorizontally(mirrorDiver);
                diverSprites[i + laneCount] = new Sprite(mirrorDiver, spriteSizes[i][0], spriteSizes[i][1]);
                diverSprites[i + laneCount].setVisible(false);
                layers.append(diverSprites[i + laneCount]);
                canvas.setIntroProgress(65 + i * 5);
            }
            layers.append(splashSprite);
            layers.append(waterSprite);
            layers.append(birdSprite);
            layers.append(scoreSprite);
            layers.append(mapLayer);
            layers.append(sideLayer);
            getResultBackground(true);
            BaseMidlet.finishLoading();
            splashSound = canvas.createPlayer("/splash.wav");
            trickSound = canvas.createPlayer("/trick.wav");
            duckSound = canvas.createPlayer("/duck.wav");
            canvas.setIntroProgress(99);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void releaseImages() {
        super.releaseImages();
        layers = null;
        mapLayer = sideLayer = null;
        visibleDiver = null;
        splashSprite = waterSprite = null;
        diverSprites = null;
        duckSound = trickSound = splashSound = null;
    }

    /**
     * Shows the single sprite for a global frame number: frame / 6 picks the sheet and frame % 6
     * the column, with mirrored sheets laneCount higher. Mirroring reverses sheet 0's columns and
     * rotates sheets 1 to 4 by one, so frame 14 mirrored becomes sheet 8, column 3; offsets are
     * read with the remapped column.
     */
    void placeDiver(int frame) {
        int group = frame / 6;
        int sheet = group + (mirrored ? laneCount : 0);
        int column = frame % 6;
        if (mirrored) {
            if (group == 0) {
                column = 5 - column;
            } else if (group < laneCount - 1) {
                column = (column + 1) % 6;
            }
        }
        // Hiding the previous sprite keeps exactly one diver sprite visible even when the sheet
        // changes between frames.
        if (visibleDiver != null) {
            visibleDiver.setVisible(false);
        }
        diverSprites[sheet].setFrame(column);
        diverSprites[sheet].setVisible(true);
        diverSprites[sheet].setPosition((diverX >> 8) - cameraX + frameOffsets[group][column * 2], (diverY >> 8) - cameraY + frameOffsets[group][column * 2 + 1]);
        visibleDiver = diverSprites[sheet];
    }

    public void resetRound() {
        displayScore = 0;
        // Starting at -1 lets setupStage's increment open stage 0.
        stage = -1;
        warning = true;
        setupStage();
        canvas.flashLed(0, -1);
    }

    /**
     * Advances to the next stage and resets the diver: 41000 in fixed point is 160 pixels, stage 2
     * adds 5000 for about 179, and y is 70 pixels. In practice mode stage 3 wraps to 0 and clears
     * the score; otherwise stage 3 calls canvas.finishRound. A cooldown of -4000 sits 1000 short
     * of the -5000 threshold for the stage 0 idle check.
     */
    void setupStage() {
        stage++;
        if (canvas.practiceMode) {
            if (stage == 3) {
                displayScore = 0;
                scores[canvas.editIndex] = 0;
                stage = 0;
            }
        } else if (stage == 3) {
            canvas.finishRound();
        }
        diverX = 41000 + (stage == 2 ? 200 * 25 : 0);
        diverY = 18000;
        phase = phaseAir;
        cooldown = -4000;
        trickChanges = 0;
        mirrored = stage == 1;
        splashSprite.setVisible(false);
        landed = false;
        canvas.flashLed(0, -1);
    }

    /**
     * Sets the wait before the next trick tick from the role's second stat: time * (40 - stat) /
     * 20, so with stat 10 a wait of 300 becomes 450, and with stat 20 it stays 300.
     */
    void accelerate(int time) {
        cooldown = time * (40 - GameMidlet.STATS[app.roles[canvas.editIndex]][1]) / 20;
    }

    public void update(int deltaT) {
        super.update(deltaT);
        int diverFrame = 0;
        int keys = canvas.currentKeys;
        // The shown score rolls up 10 per update and drops 100 per update until it matches the
        // real score.
        if (displayScore < scores[canvas.editIndex]) {
            displayScore = Math.min(scores[canvas.editIndex], displayScore + 10);
        } else if (displayScore > scores[canvas.editIndex]) {
            displayScore = Math.max(scores[canvas.editIndex], displayScore - 100);
        }
        if (!warning) {
            // In practice mode, looping is set once the step chosen by index is met: steps 0, 3, 4
            // and 6 at once, step 1 on key code 64, step 2 after codes 2, 4, 512 and 1024 have
            // each been seen, tracked as bits in pause; step 5 is set on a clean entry further
            // down.
            if (canvas.practiceMode) {
                int last = canvas.keyHistoryAt(0);
                if (index == 0 || index == 3 || index == 4 || index == 6) {
                    looping = true;
                } else if (index == 1) {
                    if (last == 64) {
                        looping = true;
                    }
                } else if (index == 2) {
                    if (last == 2) {
                        pause |= 1;
                    } else if (last == 4) {
                        pause |= 2;
                    } else if (last == 512) {
                        pause |= 4;
                    } else if (last == 1024) {
                        pause |= 8;
                    }
                    if (pause == 15) {
                        looping = true;
                    }
                }
            }
            switch (phase) {
                case phaseAir:
                    // Once cooldown is below -5000, each update has a 1 in 100 chance of raising
                    // it to 1000, showing idle frame 1 until it is back at zero or less.
                    if (stage == 0) {
                        if (cooldown > 0) {
                            diverFrame = 1;
                        } else {
                            diverFrame = 0;
                            if (cooldown < -5000) {
                                if (BaseMidlet.randomInt(100) == 0) {
                                    cooldown = 1000;
                                }
                            }
                        }
                    }
                    // Key bit 0x40 starts the dive: stages 0 and 1 go to the fall phase, stage 2
                    // to the boost run-up.
                    if (stage != 2 && (keys & 0x40) != 0) {
                        phase = phaseFall;
                        cooldown = 0;
                    } else if (stage == 2 && (keys & 0x40) != 0) {
                        phase = phaseBoost;
                        cooldown = 0;
                    }
                    break;
                case phaseBoost:
                    // Run-up frame and x follow cooldown in steps of 400: at 0, frame 3 and x
                    // 45000; at -800 or below, frame 5 and x 40400, since the step is clamped at
                    // -2.
                    diverFrame = Math.min(laneCount - 1, 3 - (cooldown / 400));
                    diverX = 1800 * 25 + Math.max(-2, cooldown / 400) * 2300;
                    // After 3000 of run-up, launches with cooldown / 45 - 250 on both axes, about
                    // -317 at cooldown -3040.
                    if (cooldown < -3000) {
                        phase = phaseTrick;
                        trickType = noSlot;
                        diverX -= 2000;
                        velocityX = (cooldown / (40 * 1125 / 1000)) + pullUpLimit;
                        velocityY = (cooldown / (40 * 1125 / 1000)) + pullUpLimit;
                        cooldown = 0;
                        canvas.flashLed(3, -1);
                    }
                    break;
                case phaseFall:
                    diverFrame = 2;
                    // Releasing 0x40 after 500 launches, and holding past 3000 forces it; a longer
                    // hold gives a stronger launch, since cooldown -1000 yields -300 on both axes,
                    // negative meaning up and left.
                    if ((keys & 0x40) == 0 && cooldown < -500 || cooldown < -3000) {
                        phase = phaseTrick;
                        trickType = noSlot;
                        diverX -= 2000;
                        velocityX = cooldown / 20 + pullUpLimit;
                        velocityY = cooldown / 20 + pullUpLimit;
                        cooldown = 0;
                        canvas.flashLed(3, -1);
                    }
                    break;
                case phaseTrick:
                    // Drag raises velocityX toward 0 by 4 per 40 and never above 0; above the
                    // surface gravity adds 20 per 40, up to 600.
                    diverX += (velocityX * deltaT) / 40;
                    diverY += (velocityY * deltaT) / 40;
                    velocityX = Math.min(0, velocityX + (4 * deltaT) / 40);
                    if (diverY < 28 * 4096) {
                        velocityY = Math.min(600, velocityY + (20 * deltaT) / 40);
                    } else {
                        // Below the surface, velocityY is pushed upward, to at most -300, so the
                        // diver slows, turns and rises.
                        velocityY = Math.max(-300, velocityY - (20 * deltaT) / 40);
                        // The first surface crossing is splashy unless the column is 2 or 5 and
                        // the trick is neither twist nor flip; it then subtracts 250 for columns 0
                        // and 4 or 125 otherwise, never below zero.
                        if (!landed && (trickType == trickTwist || trickType == trickFlip || (trickIndex != 5 && trickIndex != 2))) {
                            landed = true;
                            canvas.vibrate();
                            canvas.playSfx(splashSound);
                            canvas.flashLed(2, 1000);
                            splashSprite.setVisible(true);
                            if (trickIndex == 0 || trickIndex == 4) {
                                scores[canvas.editIndex] = Math.max(0, scores[canvas.editIndex] + pullUpLimit);
                            } else {
                                scores[canvas.editIndex] = Math.max(0, scores[canvas.editIndex] + pullUpPenalty);
                            }
                        }
                    }
                    boolean underwater = diverY > 28 * 4096;
                    // During the opening frames the column follows cooldown, 0 then 1 (3 then 4 in
                    // stage 2) as it passes -500; at -1000 it settles on column 2 (5 in stage 2)
                    // and trick state resets with bonusTotal 100.
                    if (trickType == noSlot) {
                        if (cooldown > -1000) {
                            trickIndex = stage == 2 ? 3 - (cooldown / 500) : -cooldown / 500;
                        } else {
                            trickIndex = stage == 2 ? 5 : 2;
                            trickType = trickNone;
                            cooldown = 100;
                            trickStep = 0;
                            trickCounter = 0;
                            bonusTotal = trickBonusBase * 100 / 30;
                        }
                        diverFrame = laneCount + trickIndex;
                    } else {
                        int frameDur = 1606;
                        // A trick tick runs whenever cooldown is below zero above water; the
                        // column first advances by trickStep modulo 6, except that a pike stops at
                        // column 2 or 5.
                        if (!underwater && cooldown < 0) {
                            int lastTrick = trickType;
                            int score = 0;
                            if (trickType != trickPike) {
                                trickIndex = (trickIndex + trickStep + trickCount) % trickCount;
                            } else if (trickIndex != 2 && trickIndex != 5) {
                                trickIndex += trickStep;
                            }
                            // Keys are tested in priority order 0x200, 2, 0x400, 4, 0x40, each
                            // setting trick type, base score and wait; with no key the type is
                            // kept and the wait is 500 scaled by the stat.
                            if ((keys & 0x200) != 0) {
                                trickType = trickNone;
                                score = 40;
                                accelerate(300);
                                trickStep = 1;
                            } else if ((keys & 2) != 0) {
                                trickType = trickTwist;
                                score = 20;
                                accelerate(200);
                                trickStep = 1;
                            } else if ((keys & 0x400) != 0) {
                                trickType = trickFlip;
                                score = 15;
                                accelerate(150);
                                trickStep = 1;
                            } else if ((keys & 4) != 0) {
                                trickType = trickSpin;
                                score = 30;
                                accelerate(330);
                                trickStep = 1;
                            } else if ((keys & 0x40) != 0) {
                                trickType = trickPike;
                                accelerate(300);
                            } else {
                                accelerate(500);
                            }
                            if (trickType != lastTrick) {
                                trickChanges++;
                            }
                            // Every third tick pays score * bonusTotal / 100 for that tick's
                            // trick; with bonusTotal 100 and a change since the last payout it
                            // becomes 185, so a score of 40 adds 74.
                            if (++trickCounter == 3) {
                                if (trickChanges > 0) {
                                    bonusTotal += 80;
                                    trickChanges = 0;
                                }
                                trickCounter = 0;
                                bonusTotal += 5;
                                scores[canvas.editIndex] += score * bonusTotal / 100;
                            }
                        }
                        // Trick type picks the sheet: none and pike use sheet 1, twist sheet 3,
                        // flip sheet 4, and spin alternates sheets 1 and 2 on odd columns.
                        if (trickType == trickNone || trickType == trickPike) {
                            diverFrame = laneCount + trickIndex;
                        } else if (trickType == trickTwist) {
                            diverFrame = 3 * laneCount + trickIndex;
                        } else if (trickType == trickFlip) {
                            diverFrame = 4 * laneCount + trickIndex;
                        } else if (trickType == trickSpin) {
                            diverFrame = laneCount + trickIndex + (trickIndex % 2) * laneCount;
                        }
                    }
                    // The dive ends once the diver is underwater and rising; a clean entry plays
                    // the trick sound, flashes the LED longer and completes practice step 5.
                    if (underwater && velocityY < 0) {
                        if (!landed) {
                            canvas.playSfx(trickSound);
                            canvas.flashLed(5, 3000);
                            if (index == 5) {
                                looping = true;
                            }
                        }
                        phase = phaseRecover;
                        cooldown = 0;
                        splashSprite.setVisible(false);
                    }
                    break;
                case phaseRecover:
                    // Recover alternates frames 30 and 31 every 500 of frameDelta while the diver
                    // bobs near the surface; once cooldown falls below -5000 the next stage
                    // starts.
                    diverFrame = 30 + ((canvas.frameDelta / 500) % 2);
                    diverY += (velocityY * deltaT) / 40;
                    if (diverY < 28 * 4096) {
                        velocityY = Math.min(100, velocityY + 20);
                    } else {
                        velocityY = Math.max(-200, velocityY - 20);
                    }
                    if (cooldown < -5000) {
                        setupStage();
                    }
                    break;
            }
        }
        // The camera centres on the diver and clamps to the map, x = min(216 - screenWidth, max(0,
        // px - screenWidth / 2)).
        int diverPx = diverX >> 8;
        int diverPy = diverY >> 8;
        cameraX = Math.min(mapTiles[0].length * tileWidth - screenWidth, Math.max(0, diverPx - screenWidth / 2));
        cameraY = Math.min(mapTiles.length * tileHeight - screenHeight, Math.max(0, diverPy - screenHeight / 2));
        placeDiver(diverFrame);
        // The water strip sits at map y 444, four pixels above the surface, cycling three frames
        // every 500 of frameDelta.
        waterSprite.setPosition(0, 444 - cameraY);
        waterSprite.setFrame((canvas.frameDelta / 500) % 3);
        int birdX = 127;
        int birdY = 427;
        // During recover the bird reacts: after a splashy entry it alternates frames 1 and 2,
        // playing the duck sound on each entry to frame 1; after a clean one it rises by
        // |waveTable * 12 >> 7| pixels and shows frames 3 and 4.
        if (phase == phaseRecover) {
            if (landed) {
                int birdFrame = 1 + (canvas.frameDelta / 300) % 2;
                if (birdFrame == 1 && birdSprite.getFrame() != 1) {
                    canvas.playSfx(duckSound);
                }
                birdSprite.setFrame(birdFrame);
            } else {
                birdY -= Math.abs(canvas.waveTable[(canvas.frameDelta / 5) & 0xff] * 12 >> 7);
                birdSprite.setFrame(3 + (canvas.frameDelta / 200) % 2);
            }
        } else {
            birdSprite.setFrame(0);
        }
        birdSprite.setPosition(birdX - cameraX, birdY - cameraY);
        scoreSprite.setPosition(130 - cameraX, 440 - cameraY);
        if (landed) {
            // The splash is drawn 21 pixels left of the diver and 40 above the surface, using
            // frame 0 until the diver is 20 pixels below the surface, then frame 1.
            splashSprite.setPosition(diverPx - 21 - cameraX, bottomDepth - 40 - cameraY);
            splashSprite.setFrame(Math.max(0, Math.min(1, (diverPy - bottomDepth) / 20)));
        }
        // The side strip scrolls at a tenth of the vertical camera and ignores x.
        sideLayer.setPosition(0, -cameraY / 10);
        mapLayer.setPosition(-cameraX, -cameraY);
    }

    /**
     * Draws all layers, then, outside the warning screen, a depth gauge on the right edge, the
     * name banner and stage counter outside practice mode, and the rolling score centred at the
     * bottom.
     */
    public void paint(Graphics g) {
        int wid = screenWidth;
        int hgt = screenHeight;
        g.setClip(0, 0, wid, hgt);
        layers.paint(g, 0, 0);
        g.setFont(canvas.smallFont);
        if (!warning) {
            g.setColor(0x80ff);
            g.fillRect(wid - 4, 20, 2, 42);
            g.setColor(0x80);
            g.fillRect(wid - 4, 62, 2, 8);
            g.setColor(0xff0000);
            // The marker y is 12 + 50 * py / 448, so the surface at 448 pixels lands at 62, where
            // the pale bar ends and the dark underwater part begins.
            g.fillRect(wid - 4, 12 + (50 * (diverY >> 8)) / ((mapTiles.length - 2) * tileHeight), 2, 2);
            if (!canvas.practiceMode) {
                g.drawImage(canvas.nameBanner, 1, 1, Graphics.TOP | Graphics.LEFT);
                canvas.drawDigits(g, new StringBuffer().append(stage + 1).append("/").append(3).toString(), wid - 1, 2, Graphics.TOP | Graphics.RIGHT);
            }
            canvas.drawDigits(g, new StringBuffer().append("").append(displayScore).toString(), wid / 2, hgt, Graphics.BASELINE | Graphics.HCENTER);
        }
        super.paint(g);
    }
}
