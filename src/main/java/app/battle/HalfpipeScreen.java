/*
 * Runs a timed halfpipe minigame. The diver swings along the pipe, is thrown into the air at
 * either end, and scores by entering key sequences that start trick animations. Each tick, update
 * moves through a phase machine (idle, charge, swing, drop, recover) using the recent key history.
 * It then projects the fixed-point swing angle, tilt and height to pixels, scrolls a camera over a
 * 200 by 160 world and picks a sprite frame, which paint draws along with the timer and score.
 * loadMedia must run before resetRound, update or paint. releaseImages drops what it built. Landed
 * tricks add a streak-scaled bonus to the shared scores array.
 */
package app.battle;

import com.siemens.mp.color_game.LayerManager;
import com.siemens.mp.color_game.Sprite;
import com.siemens.mp.media.Player;

import app.BaseMidlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class HalfpipeScreen extends ScrollingPanel {
    /**
     * Nine diver sheets of four frames each, so a frame number from 0 to 35 selects sheet frame /
     * 4 and frame frame % 4 in showDiverFrame.
     */
    static final int diverSpriteCount = 9;
    /**
     * Four 100 by 80 background tiles placed as a 2 by 2 grid, giving the 200 by 160 world that
     * the camera is clamped to.
     */
    static final int waveSpriteCount = 4;
    /**
     * Frame width and height of each diver sheet, in the same order as diverSprites.
     */
    static final int[][] spriteSizes = { { 42, 42 }, { 42, 42 }, { 43, 42 }, { 43, 42 }, { 39, 38 }, { 39, 38 }, { 42, 44 }, { 42, 44 }, { 48, 45 } };
    /**
     * Per sheet, x and y draw offsets stored as consecutive pairs, so frame f reads entries 2f and
     * 2f + 1 to place the sprite relative to diverScreenX and diverScreenY.
     */
    static final int[][] spriteOffsets = { { -4, -22, -9, -29, -14, -32, -21, -40 }, { -30, -36, -35, -30, -38, -23 }, { -6, -23, -10, -29, -14, -36, -24, -41 }, { -30, -34, -35, -29, -39, -21 }, { -15, -21, -16, -22, -15, -21, -26, -21 }, { -26, -21, -26, -21 }, { -28, -34, -31, -31, -22, -44, -17, -23 }, { -33, -25, -16, -44, -16, -32, -19, -37 }, { -23, -32, -23, -32 } };
    /**
     * Indexed by (swingAngle + 65536) >> 14, which gives 0 at -65535, 4 at 0 and 7 at 65535.
     */
    static final int[] indicatorFrames = { 2, 2, 0, 0, 0, 0, 1, 1, 1 };
    static final int phaseIdle = 0;
    static final int phaseCharge = 1;
    static final int phaseSwing = 2;
    static final int phaseDrop = 3;
    static final int phaseRecover = 4;
    /**
     * Top swing speed when the first stat is 20; resetRound scales it by (stat + 20) / 40.
     */
    static final int maxSwingRate = 4200;
    /**
     * Change applied to fallSpeed per 40 ms of delta during a drop.
     */
    static final int gravity = -280;
    static final int blinkDelay = 10;
    /**
     * Text index of the first of ten trick banner strings; a landingZone from 0 to 9 picks one.
     */
    static final int trickBannerBase = 353;
    // Trick tracks: per direction, pairs of (frame, duration)
    static final int[][] dropTrackLeft = new int[][] { { 18, 150, 17, 150, 16, 250 }, { 19, 150, 20, 150, 21, 250 } };
    static final int[][] dropTrackRight = new int[][] { { 16, 150, 17, 150, 18, 250 }, { 21, 150, 20, 150, 19, 250 } };
    static final int maxLevel = 40;
    static final int[][] jumpTrickLeft = new int[][] { { 18, 150, 17, 150, 8, 150, 0, 150, 18, 250 }, { 19, 150, 20, 150, 14, 150, 6, 150, 19, 250 } };
    static final int[][] jumpTrickRight = new int[][] { { 16, 150, 17, 150, 0, 150, 8, 150, 16, 250 }, { 21, 150, 20, 150, 6, 150, 14, 150, 21, 250 } };
    static final int jumpDelay = 120;
    static final int[][] flipTrickLeft = new int[][] { { 18, 150, 17, 150, 8, 150, 0, 150, 17, 150, 16, 250 }, { 19, 150, 20, 150, 14, 150, 6, 150, 20, 150, 21, 250 } };
    static final int[][] flipTrickRight = new int[][] { { 16, 150, 17, 150, 0, 150, 8, 150, 17, 150, 18, 250 }, { 21, 150, 20, 150, 6, 150, 14, 150, 20, 150, 19, 250 } };
    static final int flipDelay = 240;
    static final int[][] twistTrickLeft = new int[][] { { 18, 150, 27, 300, 17, 150, 16, 150 }, { 19, 150, 28, 300, 20, 150, 21, 150 } };
    static final int twistDelay = 140;
    static final int[][] twistTrickRight = new int[][] { { 18, 150, 30, 250, 27, 250, 17, 150, 16, 150 }, { 19, 150, 25, 250, 28, 250, 20, 150, 21, 150 } };
    static final int twistDelayLong = 240;
    static final int[][] spinTrickLeft = new int[][] { { 18, 150, 26, 500, 16, 150 }, { 19, 150, 29, 500, 21, 150 } };
    static final int[][] spinTrickRight = new int[][] { { 16, 150, 26, 500, 18, 150 }, { 21, 150, 29, 500, 19, 150 } };
    static final int spinDelay = 160;
    static final int[][] diveTrickLeft = new int[][] { { 1, 150, 30, 300, 1, 150 }, { 5, 150, 25, 300, 5, 150 } };
    static final int diveDelay = 120;
    static final int[][] diveTrickRight = new int[][] { { 1, 150, 31, 300, 1, 150 }, { 5, 150, 24, 300, 5, 150 } };
    static final int diveDelayShort = 100;
    static final int[][] cornerTrickLeft = new int[][] { { 1, 150, 2, 400, 1, 150 }, { 5, 150, 4, 400, 5, 150 } };
    static final int[][] cornerTrickRight = new int[][] { { 9, 150, 10, 400, 9, 150 }, { 13, 150, 12, 400, 13, 150 } };
    static final int cornerDelay = 80;
    static final int[][] slideTrickLeft = new int[][] { { 1, 150, 18, 500, 16, 100 }, { 5, 150, 19, 500, 21, 100 } };
    static final int[][] slideTrickRight = new int[][] { { 9, 150, 16, 500, 18, 100 }, { 13, 150, 21, 500, 19, 100 } };
    static final int slideDelay = 160;
    static final int[][] kickTrickLeft = new int[][] { { 18, 100, 17, 100, 9, 500 }, { 19, 100, 20, 100, 13, 500 } };
    static final int[][] kickTrickRight = new int[][] { { 16, 150, 17, 150, 1, 500 }, { 21, 150, 20, 150, 5, 500 } };
    static final int kickDelay = 180;
    /**
     * Round length in milliseconds, counted down by update outside practice mode.
     */
    static final int roundTime = 60000;
    LayerManager layers;
    Sprite[] waveSprites;
    Sprite[] diverSprites;
    Sprite currentDiver;
    Sprite indicator;
    Sprite ghostSprite;
    /**
     * Height above the pipe in fixed point; a drop ends once it is below 65536 while descending,
     * and the projection maps 131072 to 85 pixels.
     */
    int height;
    /**
     * Body tilt in fixed point, taken from waveTable while swinging and changed by tiltRate during
     * fixed-tilt tricks; it also shifts the projected x and y.
     */
    int tilt;
    /**
     * Projection of the diver's actual height; diverWorldX and diverWorldY use the pipe surface
     * height at the same angle and place the indicator.
     */
    int diverScreenX;
    int diverScreenY;
    int diverWorldX;
    int diverWorldY;
    /**
     * Top-left of the visible window in world pixels.
     */
    int cameraX;
    int cameraY;
    int phase;
    /**
     * Position along the pipe, -65535 at the left end and 65535 at the right.
     */
    int swingAngle;
    int fallSpeed;
    int tiltRate;
    int swingSpeed;
    int maxSwing;
    /**
     * Flattened frame and duration list of the running trick, or null; non-null at touchdown means
     * a crash.
     */
    int[] currentTrack;
    int pendingBonus;
    int timeLeft;
    /**
     * Milliseconds left on the current track entry; may go negative before update advances it.
     */
    int trackRemaining;
    int lastLanding;
    /**
     * Banner and streak identity of the current trick, or -1 for a plain drop, which shows no
     * banner and leaves the streak unchanged.
     */
    int landingZone;
    /**
     * Bonus multiplier in quarters: 4 for a new trick, one less per immediate repeat, never below
     * 1.
     */
    int comboStreak;
    int trackIndex;
    int score;
    /**
     * Height held constant while a fixed-tilt trick plays.
     */
    int trickTilt;
    /**
     * Ghost state is kept apart from the diver's, so it keeps sliding and turning on its own after
     * it spawns during recovery.
     */
    int ghostAngle;
    int ghostTilt;
    int ghostSpeed;
    int ghostTiltRate;
    Image landingImage;
    Image[] trickBanners;
    Image timeUpImage;
    Image spareImage;
    boolean timeUp;
    boolean facingLeft;
    /**
     * Facing the diver takes once the current trick lands.
     */
    boolean mirrored;
    boolean fixedTilt;
    /**
     * Pipe surface heights read as unsigned bytes and indexed by (angle + 65536) >> 9, which runs
     * from 0 to 255.
     */
    byte[] heightTable;
    Player thumpSound;
    Player crashSound;
    Player dingSound;
    Player trickSound;

    public HalfpipeScreen(GameMidlet app, BattleCanvas canvas) {
        super(app, canvas);
        this.offset = 370;
        this.total = 11;
    }

    public String getIconName() {
        return "halfpipe";
    }

    public int getTextIndex() {
        return 350;
    }

    /**
     * Loads the end image only on the first call with load true and caches it; with load false it
     * can return null.
     */
    public Image getResultBackground(boolean load) {
        if (this.resultBackground == null && load) {
            this.resultBackground = this.app.loadImageFile("/halfpipe_end.png");
        }

        return this.resultBackground;
    }

    public void loadMedia() {
        try {
            super.loadMedia();
            this.picture = null;
            // Entries 16 to 19 and 64 are read right after halfpipe2.raw is loaded, and entries 4
            // to 14 right after halfpipe.raw.
            BaseMidlet.loadResources(this, "/" + this.getIconName() + "2.raw");
            this.canvas.setIntroProgress(5);
            this.waveSprites = new Sprite[waveSpriteCount];

            for (int i = 0; i < waveSpriteCount; ++i) {
                this.waveSprites[i] = new Sprite(this.loadImage(16 + i), 100, 80);
                this.canvas.setIntroProgress(10 + i * 5);
            }

            this.heightTable = this.readResource(64);
            BaseMidlet.loadResources(this, "/" + this.getIconName() + ".raw");
            this.diverSprites = new Sprite[diverSpriteCount];

            for (int i = 0; i < diverSpriteCount; ++i) {
                this.diverSprites[i] = new Sprite(this.loadImage(4 + i), spriteSizes[i][0], spriteSizes[i][1]);
                // Sheets start hidden; showDiverFrame makes one visible at a time.
                this.diverSprites[i].setVisible(false);
                this.canvas.setIntroProgress(30 + i * 5);
            }

            this.indicator = new Sprite(this.loadImage(13), 29, 18);
            this.canvas.setIntroProgress(80);
            this.ghostSprite = new Sprite(this.loadImage(14), 28, 10);
            this.canvas.setIntroProgress(85);
            this.trickBanners = new Image[10];

            for (int i = 0; i < this.trickBanners.length; ++i) {
                // Each banner keeps only the first image that renderText returns.
                this.trickBanners[i] = this.canvas.renderText(this.app.getText(trickBannerBase + i), this.canvas.smallFont, BattleCanvas.yellowColor, 0)[0];
            }

            this.timeUpImage = this.canvas.renderText(this.app.getText(275), this.canvas.smallFont, -1, 0)[0];
            this.canvas.setIntroProgress(95);
            this.layers = new LayerManager();

            // LayerManager draws lower indices on top, so diver sheets come first and the
            // background tiles last.
            for (int i = 0; i < diverSpriteCount; ++i) {
                this.layers.append(this.diverSprites[i]);
            }

            this.layers.append(this.ghostSprite);
            this.ghostSprite.setVisible(false);
            this.layers.append(this.indicator);

            for (int i = 0; i < waveSpriteCount; ++i) {
                this.layers.append(this.waveSprites[i]);
            }

            BaseMidlet.finishLoading();
            this.getResultBackground(true);
            this.thumpSound = this.canvas.createPlayer("/thump.wav");
            this.crashSound = this.canvas.createPlayer("/crash.wav");
            this.dingSound = this.canvas.createPlayer("/ding.wav");
            this.trickSound = this.canvas.createPlayer("/trick.wav");
            this.canvas.setIntroProgress(99);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * update and paint use the sprites and layer manager without null checks, so loadMedia must
     * run again before either is called.
     */
    public void releaseImages() {
        super.releaseImages();
        this.diverSprites = null;
        this.waveSprites = null;
        this.ghostSprite = null;
        this.indicator = null;
        this.currentDiver = null;
        this.heightTable = null;
        this.layers = null;
        this.trickBanners = null;
        this.timeUpImage = null;
        this.landingImage = null;
    }

    /**
     * Example: frame 18 picks sheet 4, frame 2, drawn at offsets -15, -21 from the projected
     * point. Hiding the previous sheet first keeps a single diver on screen. The indicator follows
     * the surface point, not the airborne one.
     */
    void showDiverFrame(int frame) {
        int track = frame / 4;
        frame %= 4;
        if (this.currentDiver != null) {
            this.currentDiver.setVisible(false);
        }

        this.diverSprites[track].setFrame(frame);
        this.diverSprites[track].setVisible(true);
        this.diverSprites[track].setPosition(this.diverScreenX - this.cameraX + spriteOffsets[track][frame * 2], this.diverScreenY - this.cameraY + spriteOffsets[track][frame * 2 + 1]);
        this.currentDiver = this.diverSprites[track];
        this.indicator.setPosition(this.diverWorldX - 14 - this.cameraX, this.diverWorldY - this.cameraY - 9);
        this.indicator.setFrame(indicatorFrames[this.swingAngle + 65536 >> 14]);
    }

    /**
     * Puts the diver idle at the right end of the pipe; used at round start, when a swing stalls
     * mid-pipe and when recovery ends.
     */
    void resetSwing() {
        this.phase = phaseIdle;
        this.swingAngle = 65535;
        this.height = 75000;
        this.tilt = 0;
        this.ghostSprite.setVisible(false);
    }

    public void resetRound() {
        // Example: a first stat of 20 gives 4200 * 40 / 40 = 4200; a stat of 0 gives 2100.
        this.maxSwing = maxSwingRate * (GameMidlet.STATS[this.app.roles[this.canvas.editIndex]][0] + 20) / 40;
        this.timeLeft = roundTime;
        this.score = 0;
        this.warning = true;
        this.timeUp = false;
        this.resetSwing();
        this.currentTrack = null;
        this.lastLanding = -1;
        this.canvas.flashLed(0, -1);
    }

    /**
     * trickTilt defaults to 69632, above the 65536 touchdown line, so a fixed-tilt trick cannot
     * crash while its track runs.
     */
    void startTrick(int[][] track, int index, int bonus, boolean isMirrored, boolean isFixedTilt) {
        this.mirrored = isMirrored;
        this.currentTrack = track[this.swingSpeed < 0 ? 0 : 1];
        this.bonus = bonus;
        this.fixedTilt = isFixedTilt;
        this.trickTilt = 69632;
        this.tiltRate = 0;
        this.landingZone = index;
        if (index != -1) {
            this.landingImage = this.trickBanners[index];
        } else {
            this.landingImage = null;
        }

        this.trackIndex = 0;
        // Example: a 150 ms entry with a second stat of 30 lasts 150 * 10 / 20 = 75 ms; with 20 it
        // stays 150 ms.
        this.trackRemaining = this.currentTrack[this.trackIndex + 1] * (40 - GameMidlet.STATS[this.app.roles[this.canvas.editIndex]][1]) / 20;
    }

    /**
     * Scores the finished track and ends it. Example: repeating a 240 flip yields 240, 180, 120,
     * 60, 60. A plain drop (-1) keeps its full 40 and does not break the streak.
     */
    void landTrick() {
        if (this.landingZone != -1) {
            // Repeating the same trick lowers its value
            if (this.landingZone == this.lastLanding) {
                this.comboStreak = Math.max(this.comboStreak - 1, 1);
            } else {
                this.comboStreak = 4;
            }

            this.lastLanding = this.landingZone;
            this.bonus = this.bonus * this.comboStreak / 4;
        }

        if (this.landingImage != null) {
            this.showBanner(this.landingImage);
        }

        // Only the shared score rises here; the shown score catches up in update.
        this.scores[this.canvas.editIndex] += this.bonus;
        if (this.bonus >= 200) {
            this.canvas.playSfx(this.trickSound);
        } else {
            this.canvas.playSfx(this.dingSound);
        }

        this.canvas.flashLed(1 + BaseMidlet.randomInt(6), 1000);
        // Practice steps 4, 7 and 9 finish only on landing the trick with banner 8, 1 and 2
        // respectively.
        if (this.canvas.practiceMode && (this.index == 4 && this.landingZone == 8 || this.index == 7 && this.landingZone == 1 || this.index == 9 && this.landingZone == 2)) {
            this.looping = true;
        }

        this.currentTrack = null;
        // Landing may turn the diver around, depending on the mirrored flag of the trick.
        this.facingLeft = this.mirrored;
    }

    /**
     * Advances one tick of delta milliseconds. keyBefore is history sample 2 only when sample 1 is
     * zero, and keyEarlier is sample 4 only when sample 3 is zero. A multi-key trick therefore
     * counts only when its presses are separated by an empty sample; otherwise those values read
     * 0.
     */
    public void update(int delta) {
        super.update(delta);
        int keys = this.canvas.keyHistoryAt(0);
        int keyBefore = this.canvas.keyHistoryAt(1) == 0 ? this.canvas.keyHistoryAt(2) : 0;
        int keyEarlier = this.canvas.keyHistoryAt(3) == 0 ? this.canvas.keyHistoryAt(4) : 0;
        // Default frame, shown while idle and while warning is set.
        int frame = 2;
        if (this.timeUp) {
            // Once time is up, input is ignored, and the round finishes after cooldown drops below
            // zero.
            keys = 0;
            if (this.cooldown < 0) {
                this.canvas.finishRound();
            }
        }

        // While warning is set, the timer and phase machine stay frozen but positions are still
        // recomputed below.
        if (!this.warning) {
            if (!this.canvas.practiceMode) {
                this.timeLeft = Math.max(0, this.timeLeft - delta);
                if (this.timeLeft == 0 && !this.timeUp) {
                    this.timeUp = true;
                    this.cooldown = 3000;
                    this.canvas.flashLed(0, 3000);
                }
            } else if (this.index == 0 || this.index == 3 || this.index == 5 || this.index == 6 || this.index == 8 || this.index == 10) {
                this.looping = true;
            } else if (this.index == 1) {
                if ((keys & 4) != 0) {
                    this.pause |= 1;
                } else if ((keys & 32) != 0) {
                    this.pause |= 2;
                }

                if (this.pause == 3) {
                    this.looping = true;
                }
            } else if (this.index == 2) {
                if ((keys & 2) != 0) {
                    this.pause |= 1;
                } else if ((keys & 64) != 0) {
                    this.pause |= 2;
                }

                if (this.pause == 3) {
                    this.looping = true;
                }
            }

            // The shown score counts up by 10 per tick toward the real one, pausing while a banner
            // is up.
            if (this.bannerTimer <= 0 && this.score < this.scores[this.canvas.editIndex]) {
                this.score = Math.min(this.scores[this.canvas.editIndex], this.score + 10);
            }

            switch(this.phase) {
                case phaseIdle:
                    if (keys != 0) {
                        this.phase = phaseCharge;
                        this.cooldown = 0;
                    }
                    break;
                case phaseCharge:
                    // Frame 2 at cooldown 0, 3 at -150, 4 at -300, 5 from -450; below -450 the
                    // swing launches leftward at speed -3000.
                    frame = Math.min(5, 2 - this.cooldown / 150);
                    if (this.cooldown < -450) {
                        this.phase = phaseSwing;
                        this.swingSpeed = -3000;
                        this.facingLeft = true;
                    }
                    break;
                case phaseSwing:
                    // Speed is per 40 ms: -3000 with delta 40 moves the angle by -3000. Passing an
                    // end clamps the angle and throws the diver up at twice the speed, e.g. 4200
                    // gives fallSpeed 8400.
                    this.swingAngle += this.swingSpeed * delta / 40;
                    if (this.swingAngle < -65535 || this.swingAngle > 65535) {
                        this.swingAngle = Math.max(-65535, Math.min(65535, this.swingAngle));
                        this.fallSpeed = Math.abs(this.swingSpeed) * 2;
                        this.phase = phaseDrop;
                    }

                    // (swingAngle + 65536) >> 10 gives a waveTable index from 0 to 127.
                    this.tilt = (this.canvas.waveTable[this.swingAngle + 65536 >> 10] + 30) * 512;
                    if (!this.facingLeft) {
                        this.tilt = -this.tilt;
                    }

                    this.height = (this.heightTable[this.swingAngle + 65536 >> 9] & 255) << 8;
                    boolean onEdge = false;
                    int dir;
                    // The 32 key pushes the speed up by 15 and the 4 key down by 15 per 40 ms.
                    if ((keys & 32) != 0) {
                        dir = 15;
                    } else if ((keys & 4) != 0) {
                        dir = -15;
                    } else {
                        dir = 0;
                    }

                    // Left end: climbing (speed negative) is slowed by 100 and descending sped by
                    // 80, and the right end mirrors this. Example frames: -65535 gives 2 + (-2) =
                    // 0, -30000 gives 2; at the right end 65535 gives 4 + 2 = 6.
                    if (this.swingAngle < -25000) {
                        frame = 2 + (this.swingAngle + 25000) / 19000;
                        dir += this.swingSpeed < 0 ? 100 : 80;
                        onEdge = this.swingSpeed < 0;
                    } else if (this.swingAngle > 25000) {
                        frame = 4 + (this.swingAngle - 25000) / 19000;
                        dir -= this.swingSpeed > 0 ? 100 : 80;
                        onEdge = this.swingSpeed > 0;
                    } else {
                        frame = 3;
                        // A swing that crosses the middle slower than 1000 stalls and returns to
                        // idle.
                        if (Math.abs(this.swingSpeed) < 1000) {
                            this.resetSwing();
                        }
                    }

                    this.swingSpeed = Math.min(this.maxSwing, Math.max(-this.maxSwing, this.swingSpeed + dir * delta / 40));
                    if (!this.facingLeft) {
                        // Right-facing frames sit 8 after their left-facing ones.
                        frame += 8;
                    }

                    // A trick chosen while climbing only sets currentTrack; its frames start
                    // playing once the drop begins, since trackRemaining is counted down only
                    // there.
                    if (onEdge) {
                        // Spin needs 512, then 2, then 2; corner needs 512, then the key matching
                        // the motion.
                        if (keyEarlier == 512 && keyBefore == 2) {
                            if (keys == 2) {
                                if (this.facingLeft) {
                                    this.startTrick(spinTrickLeft, 1, 160, false, true);
                                } else {
                                    this.startTrick(spinTrickRight, 1, 160, true, true);
                                }
                            }
                        } else if (keyBefore == 512) {
                            if (this.swingSpeed < 0 && keys == 4 || this.swingSpeed > 0 && keys == 32) {
                                if (this.facingLeft) {
                                    this.startTrick(cornerTrickLeft, 3, 80, true, true);
                                } else {
                                    this.startTrick(cornerTrickRight, 3, 80, false, true);
                                }
                            }
                        } else if (keyBefore == 1024) {
                            // After a 1024 press, slide needs the 64 key when facing left or the 2
                            // key when facing right; kick needs the key matching the motion.
                            if (this.facingLeft && keys == 64 || !this.facingLeft && keys == 2) {
                                if (this.facingLeft) {
                                    this.startTrick(slideTrickLeft, 6, 160, false, true);
                                    // Slide and kick hold the diver higher at 86016 and turn it by
                                    // 3000 per 40 ms, negative when facing left.
                                    this.trickTilt = 86016;
                                    this.tiltRate = -3000;
                                } else {
                                    this.startTrick(slideTrickRight, 6, 160, true, true);
                                    this.trickTilt = 86016;
                                    this.tiltRate = 3000;
                                }
                            } else if (this.swingSpeed < 0 && keys == 4 || this.swingSpeed > 0 && keys == 32) {
                                if (this.facingLeft) {
                                    this.startTrick(kickTrickLeft, 7, 180, false, true);
                                    this.trickTilt = 86016;
                                    this.tiltRate = -3000;
                                } else {
                                    this.startTrick(kickTrickRight, 7, 180, true, true);
                                    this.trickTilt = 86016;
                                    this.tiltRate = 3000;
                                }
                            }
                        }
                    }
                    break;
                case phaseDrop:
                    // A fixed-tilt trick freezes height at trickTilt; fallSpeed still decays, so
                    // the diver comes down once the track ends.
                    if (this.fixedTilt && this.currentTrack != null) {
                        this.height = this.trickTilt;
                        this.tilt += this.tiltRate * delta / 40;
                    } else {
                        this.height += this.fallSpeed * delta / 40;
                    }

                    // Example: a fallSpeed of 8400 reaches zero after 30 ticks of 40 ms.
                    this.fallSpeed += gravity * delta / 40;
                    if (this.currentTrack == null) {
                        // Above 105000 the high frames show; the pair used depends on direction
                        // and facing.
                        if (this.height > 105000) {
                            if (this.swingSpeed < 0) {
                                frame = this.facingLeft ? 18 : 16;
                            } else {
                                frame = this.facingLeft ? 19 : 21;
                            }
                        } else if (this.swingSpeed < 0) {
                            frame = this.facingLeft ? 0 : 8;
                        } else {
                            frame = this.facingLeft ? 6 : 14;
                        }

                        // New tricks start only while none runs, so a second one can begin in the
                        // same flight after the first lands.
                        if (this.facingLeft) {
                            if (keyEarlier == 1024) {
                                if (keyBefore == 1024) {
                                    if (keys == 64) {
                                        this.startTrick(jumpTrickLeft, 4, 120, true, false);
                                    }
                                } else if (keyBefore == 512) {
                                    if (keys == 64) {
                                        this.startTrick(flipTrickLeft, 5, 240, false, false);
                                    } else if (keys == 1024) {
                                        this.startTrick(twistTrickRight, 9, 240, false, false);
                                    }
                                }
                            } else if (keyBefore == 512) {
                                if (keys == 2) {
                                    this.startTrick(twistTrickLeft, 0, 140, false, false);
                                } else if (keys == 64) {
                                    this.startTrick(diveTrickLeft, 2, 120, true, false);
                                } else if (keys == 1024) {
                                    this.startTrick(diveTrickRight, 8, 100, true, false);
                                }
                            } else if (keys == 64) {
                                // A single 64 press (2 when facing right) is a plain drop worth 40
                                // with no banner.
                                this.startTrick(dropTrackLeft, -1, 40, false, false);
                            }
                        } else if (keyEarlier == 1024) {
                            if (keyBefore == 1024) {
                                if (keys == 2) {
                                    this.startTrick(jumpTrickRight, 4, 120, false, false);
                                }
                            } else if (keyBefore == 512 && keys == 2) {
                                this.startTrick(flipTrickRight, 5, 240, true, false);
                            }
                        } else if (keys == 2) {
                            this.startTrick(dropTrackRight, -1, 40, true, false);
                        }
                    } else {
                        // The frame shown is the entry current at the start of the tick. The loop
                        // can skip several short entries after a long delta and ends when
                        // landTrick nulls the track.
                        frame = this.currentTrack[this.trackIndex];

                        this.trackRemaining -= delta;
                        while (this.trackRemaining < 0 && this.currentTrack != null) {
                            this.trackIndex += 2;
                            if (this.trackIndex < this.currentTrack.length) {
                                this.trackRemaining += this.currentTrack[this.trackIndex + 1] * (40 - GameMidlet.STATS[this.app.roles[this.canvas.editIndex]][1]) / 20;
                            } else {
                                this.landTrick();
                            }
                        }
                    }

                    // Touchdown needs downward motion and a height below 65536; the swing speed
                    // flips so the diver heads back along the pipe.
                    if (this.fallSpeed < 0 && this.height < 65536) {
                        this.swingSpeed = -this.swingSpeed;
                        // Landing while a trick is still running is a crash
                        if (this.currentTrack != null) {
                            this.canvas.vibrate();
                            this.canvas.playSfx(this.crashSound);
                            this.canvas.flashLed(2, 1000);
                            this.phase = phaseRecover;
                            this.currentTrack = null;
                            // A crash halves the returning speed and holds the diver in recovery
                            // for a 5000 cooldown.
                            this.swingSpeed /= 2;
                            this.cooldown = 5000;
                        } else {
                            this.canvas.playSfx(this.thumpSound);
                            this.phase = phaseSwing;
                        }

                        this.canvas.clearCurrentKey();
                    }
                    break;
                case phaseRecover:
                    // Speed decays by 52 per update, not scaled by delta; 2100 stops after 41
                    // updates.
                    this.swingAngle += this.swingSpeed * delta / 40;
                    this.tilt = 0;
                    this.height = (this.heightTable[this.swingAngle + 65536 >> 9] & 255) << 8;
                    if (this.swingSpeed > 0) {
                        this.swingSpeed = Math.max(0, this.swingSpeed - 52);
                    } else if (this.swingSpeed < 0) {
                        this.swingSpeed = Math.min(0, this.swingSpeed + 52);
                    }

                    // Frames 32 and 33 are sheet 8, frames 0 and 1. The ghost spawns the first
                    // time frame 33 appears, copying the angle, tilt and speed and adding a random
                    // tilt rate centred on zero.
                    frame = this.height > 16384 ? 32 : 33;
                    if (frame == 33 && !this.ghostSprite.isVisible()) {
                        this.ghostSprite.setVisible(true);
                        this.ghostAngle = this.swingAngle;
                        this.ghostTilt = this.tilt;
                        this.ghostSpeed = this.swingSpeed;
                        this.ghostTiltRate = BaseMidlet.randomInt(5000) - 2500;
                    }

                    if (this.ghostSprite.isVisible()) {
                        // The ghost angle is clamped to the pipe but its tilt is not; both rates
                        // decay by 22 per update.
                        this.ghostAngle = Math.max(-65535, Math.min(65535, this.ghostAngle + this.ghostSpeed * delta / 40));
                        this.ghostTilt += this.ghostTiltRate * delta / 40;
                        if (this.ghostSpeed > 0) {
                            this.ghostSpeed = Math.max(0, this.ghostSpeed - 22);
                        } else if (this.ghostSpeed < 0) {
                            this.ghostSpeed = Math.min(0, this.ghostSpeed + 22);
                        }

                        if (this.ghostTiltRate > 0) {
                            this.ghostTiltRate = Math.max(0, this.ghostTiltRate - 22);
                        } else if (this.ghostTiltRate < 0) {
                            this.ghostTiltRate = Math.min(0, this.ghostTiltRate + 22);
                        }
                    }

                    if (this.cooldown < 0) {
                        this.resetSwing();
                    }
            }
        }

        // Project the fixed-point swing angle and height onto the pipe's screen coordinates
        this.diverScreenX = 100 + 85 * this.swingAngle / (65536 + (65536 + this.tilt) * 8 / 32);
        // Example: height 65536 with tilt 0 gives y = 135 - 42 = 93.
        this.diverScreenY = 135 - this.height * 85 / 131072 - this.tilt * 6 / 65536;
        // Surface height under the diver, for the indicator position.
        int groundHeight = (this.heightTable[this.swingAngle + 65536 >> 9] & 255) << 8;
        this.diverWorldX = 100 + 85 * this.swingAngle / (65536 + (65536 + this.tilt) * 8 / 32);
        this.diverWorldY = 135 - groundHeight * 85 / 131072 - this.tilt * 6 / 65536;
        if (this.ghostSprite.isVisible()) {
            int gx = 100 + 85 * this.ghostAngle / (65536 + (65536 + this.ghostTilt) * 8 / 32);
            int gy = 135 - ((this.heightTable[this.ghostAngle + 65536 >> 9] & 255) << 8) * 85 / 131072 - this.ghostTilt * 6 / 65536;
            this.ghostSprite.setPosition(gx - this.cameraX - 14, gy - this.cameraY - 5);
        }

        // Keeps the diver centred horizontally and two thirds down, clamped to the 200 by 160
        // world. Example: x 167 on a 100-wide screen gives min(100, 117) = 100.
        this.cameraX = Math.min(200 - this.screenWidth, Math.max(0, this.diverScreenX - this.screenWidth / 2));
        this.cameraY = Math.min(160 - this.screenHeight, Math.max(0, this.diverScreenY - this.screenHeight * 2 / 3));
        this.showDiverFrame(frame);
        // Tiles are drawn in the 2 by 2 layout, offset by the camera.
        this.waveSprites[0].setPosition(-this.cameraX, -this.cameraY);
        this.waveSprites[1].setPosition(-this.cameraX + 100, -this.cameraY);
        this.waveSprites[2].setPosition(-this.cameraX, -this.cameraY + 80);
        this.waveSprites[3].setPosition(-this.cameraX + 100, -this.cameraY + 80);
    }

    public void paint(Graphics g) {
        int width = this.screenWidth;
        int height = this.screenHeight;
        g.setClip(0, 0, width, height);
        this.layers.paint(g, 0, 0);
        g.setFont(this.canvas.smallFont);
        // "Time up" blinks, switching on and off every 200 units of frameDelta; anchor 17 is
        // HCENTER plus TOP.
        if (this.timeUp) {
            if (this.canvas.frameDelta / 200 % 2 == 0) {
                g.drawImage(this.timeUpImage, width / 2, 20, 17);
            }
        } else if (!this.warning && this.bannerTimer <= 0 && !this.canvas.practiceMode) {
            g.drawImage(this.canvas.nameBanner, 1, 1, 20);
            // Formats as m:ss, e.g. 45300 gives "0:45" and 60000 gives "1:00".
            String time = this.timeLeft / 60000 + ":" + this.timeLeft % 60000 / 10000 + this.timeLeft % 10000 / 1000;
            this.canvas.drawDigits(g, time, width - 2, 2, 24);
            this.canvas.drawDigits(g, "" + this.score, width / 2, height, 65);
        }

        // The base class paints last, on top of the layers and HUD.
        super.paint(g);
    }
}
