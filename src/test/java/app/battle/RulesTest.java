/*
 * These tests check the game's rules by driving one shared phone, midlet and canvas without a game
 * thread. `tick` plays one frame: it records the keys in the canvas key history, then updates the
 * event by hand. `ready` clears player 0's score and resets an event's round. The tests all change
 * the same static canvas and midlet fields, such as turn order, score tables and scores. So each
 * test sets every field it asserts on, and scoring is checked as the change in `scores[0]`.
 */
package app.battle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import app.BaseMidlet;

/** The rules the jobs rest on: ranking, score tables, packs and texts, and each event's scoring. */
public class RulesTest {
    /**
     * Set once in `start` and shared by every test, so state left by one test is still there for
     * the next.
     */
    static Phone phone;
    static BattleCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.start();
        canvas = phone.canvas;
    }

    /** One frame of an event at the title, where no game thread runs it: the keys, then update. */
    static void tick(ScrollingPanel event, int keys) {
        // The history only gains an entry when the keys change, so holding keys over several
        // frames adds nothing. That is why a tap needs a press frame and a release frame. The
        // index wraps, so with a history of length 8, index 7 moves to 0.
        if (keys != canvas.keyHistory[canvas.historyIndex]) {
            canvas.historyIndex = (canvas.historyIndex + 1) % canvas.keyHistory.length;
            canvas.keyHistory[canvas.historyIndex] = keys;
        }
        canvas.currentKeys = keys;
        event.update(70);
        // The tick counter moves on only after `update`, so the frame just played sees the old
        // count.
        canvas.tick++;
    }

    /** Loads an event and starts its round for player 0, past the "press a key" header. */
    static ScrollingPanel ready(int index) {
        ScrollingPanel event = canvas.events[index];
        canvas.editIndex = 0;
        // Practice mode is turned off so the round's tricks add to `scores`.
        canvas.practiceMode = false;
        event.loadMedia();
        // Cleared before `resetRound` so each test starts from a known score for player 0.
        event.scores[0] = 0;
        event.resetRound();
        event.warning = false;
        return event;
    }

    @Test
    public void playersRankHighestFirst() {
        canvas.turnOrder = new byte[] {0, 1, 2};
        canvas.rankOrder = new byte[3];
        // Scores are indexed by player, and the first `count` entries of `turnOrder` are ranked.
        // Here 10, 40, 20, 30 rank as player 1 (40), player 3 (30), player 2 (20), player 0 (10).
        canvas.sortByScore(new int[] {1, 2, 3}, 3);
        assertArrayEquals(new byte[] {2, 1, 0}, canvas.rankOrder);

        canvas.turnOrder = new byte[] {0, 1, 2, 3};
        canvas.rankOrder = new byte[4];
        canvas.sortByScore(new int[] {10, 40, 20, 30}, 4);
        assertArrayEquals(new byte[] {1, 3, 2, 0}, canvas.rankOrder);

        // after two turns only the players who have played are ranked; ties keep the turn order
        canvas.turnOrder = new byte[] {3, 1, 0, 2};
        // Players 3 and 1 both have 4, so 3 stays ahead because it is first in turn order.
        // `rankOrder` is still length 4 from above, and only its first two entries are checked.
        canvas.sortByScore(new int[] {0, 4, 0, 4}, 2);
        assertArrayEquals(new byte[] {3, 1}, new byte[] {canvas.rankOrder[0], canvas.rankOrder[1]});
    }

    @Test
    public void scoreTablesKeepTheBestInOrder() {
        GameMidlet midlet = phone.midlet;
        // Setting the count to zero empties the overall table.
        midlet.scoreCount = 0;
        assertTrue(midlet.isHighScore(0));
        midlet.addScore(50, "A");
        midlet.addScore(80, "B");
        midlet.addScore(20, "C");
        // The table is full at three entries (80, 50, 20), so 21 beats the lowest entry but 20
        // only ties it and does not count.
        assertTrue(midlet.isHighScore(21));
        assertFalse(midlet.isHighScore(20));
        // D's 20 does not get in, and E's 60 then pushes out C, which leaves B, E, A.
        midlet.addScore(20, "D");
        midlet.addScore(60, "E");
        assertEquals(3, midlet.scoreCount);
        assertArrayEquals(new String[] {"B", "E", "A"}, midlet.scoreNames);
        assertArrayEquals(new int[] {80, 60, 50}, midlet.scoreValues);

        ScrollingPanel diving = canvas.events[2];
        diving.count = 0;
        // `addEventRecord` writes to the table of the event at that index, here diving. The 30
        // ranks above the 10.
        midlet.addEventRecord(2, 10, "F");
        midlet.addEventRecord(2, 30, "G");
        assertEquals(2, diving.count);
        assertEquals("G", diving.names[0]);
        assertEquals(10, diving.values[1]);
        assertEquals("the overall table is left alone", 3, midlet.scoreCount);
        assertEquals(80, midlet.scoreValues[0]);
    }

    @Test
    public void packsAndTextsAreReadByNumber() {
        BaseMidlet.loadResources(this, "/diving.raw");
        // Entry 0 of the diving pack is empty.
        assertEquals(0, BaseMidlet.getResourceBytes(0).length);
        Image board = phone.midlet.createImageFromBytes(13);
        assertEquals(24, board.getWidth());
        assertEquals(16, board.getHeight());
        BaseMidlet.loadResources(this, "/halfpipe2.raw");
        byte[] profile = BaseMidlet.getResourceBytes(64);
        assertEquals(256, profile.length);
        // Pack bytes are read unsigned with `& 255`, and the profile's first value is above its
        // hundredth.
        assertTrue((profile[0] & 255) > (profile[100] & 255));
        // Called after the last pack read.
        BaseMidlet.finishLoading();

        assertEquals("Save", phone.midlet.getText(0));
        assertEquals("0", phone.midlet.getText(10));
        assertFalse(canvas.rightToLeft);
        assertEquals("Diving", canvas.events[2].getCurrentText());

        // Across 256 entries a quarter is 64, and the table reads 0 at 0, 127 at 64 and -127 at
        // 192.
        byte[] wave = BaseMidlet.makeWaveTable(64);
        assertEquals(256, wave.length);
        assertEquals(0, wave[0]);
        assertEquals(127, wave[64]);
        assertEquals(-127, wave[192]);
    }

    @Test
    public void bmxRepeatsScoreLessAndAnUnfinishedTrickCrashes() {
        ListScreen bmx = (ListScreen) ready(0);
        int[] scores = new int[6];
        int[][] tricks = {ListScreen.flipSequence, ListScreen.flipSequence, ListScreen.flipSequence,
                ListScreen.flipSequence, ListScreen.flipSequence, ListScreen.jumpSequence};
        for (int i = 0; i < tricks.length; i++) {
            int before = bmx.scores[0];
            // Each repeat of the flip scores a quarter of 180 less, going 180, 135, 90, 45 and
            // staying at 45. The jump is a different trick, so it scores the full 180 again.
            bmx.startSequence(tricks[i], 8, 180);
            bmx.finishSequence();
            scores[i] = bmx.scores[0] - before;
        }
        assertArrayEquals(new int[] {180, 135, 90, 45, 45, 180}, scores);

        // With both heights set high, one still frame leaves the bike descending.
        bmx.bikeHeight = bmx.trackHeightSmoothed = 20000;
        tick(bmx, 0);
        assertTrue(bmx.descending);
        int before = bmx.scores[0];
        tick(bmx, 2);
        tick(bmx, 0);
        // The press of 2, release, then 64 earns exactly the wheelie points and shows banner 13.
        tick(bmx, 64);
        assertEquals("wheelie tap", before + ListScreen.WHEELIE_POINTS, bmx.scores[0]);
        assertSame(bmx.trickBanners[13], bmx.banner);

        bmx.resetRound();
        bmx.warning = false;
        // Heights and speeds are zeroed so the bike sits on the track and is not descending.
        bmx.bikeHeight = bmx.trackHeightSmoothed = bmx.bikeVelocity = bmx.trackVelocity = 0;
        tick(bmx, 0);
        assertFalse(bmx.descending);
        bmx.startSequence(ListScreen.jumpSequence, 0, 80);
        before = bmx.scores[0];
        // A jump still running while on the ground crashes on this frame. It drops the sequence
        // and gives no points.
        tick(bmx, 0);
        assertTrue(bmx.crashed);
        assertNull(bmx.currentSequence);
        // These frames pass the crash time; the score must stay unchanged throughout.
        for (int i = 0; i < 72; i++) {
            tick(bmx, 0);
        }
        assertFalse("back on the bike after five seconds", bmx.crashed);
        assertEquals(before, bmx.scores[0]);
        bmx.releaseImages();
    }

    @Test
    public void halfpipeRepeatsScoreLessAndLandingMidTrickCrashes() {
        HalfpipeScreen halfpipe = (HalfpipeScreen) ready(1);
        int[] scores = new int[3];
        int[] zones = {2, 2, 5};
        for (int i = 0; i < zones.length; i++) {
            int before = halfpipe.scores[0];
            // Repeating zone 2 scores 90, three quarters of 120. Zone 5 is new, so it scores the
            // full 120 and shows banner 5.
            halfpipe.startTrick(HalfpipeScreen.diveTrickLeft, zones[i], 120, true, false);
            halfpipe.landTrick();
            scores[i] = halfpipe.scores[0] - before;
        }
        assertArrayEquals(new int[] {120, 90, 120}, scores);
        assertSame(halfpipe.trickBanners[5], halfpipe.banner);

        tick(halfpipe, 2);
        assertEquals(1, halfpipe.phase);
        // Phase 3 at height 70000 falling at -3000 is set so that the next frame lands.
        halfpipe.phase = 3;
        halfpipe.height = 70000;
        halfpipe.fallSpeed = -3000;
        // With a trick in progress, the landing ends in phase 4 and clears the track, with no
        // points.
        halfpipe.startTrick(HalfpipeScreen.flipTrickLeft, 5, 240, false, false);
        int before = halfpipe.scores[0];
        tick(halfpipe, 0);
        assertEquals("crash", 4, halfpipe.phase);
        assertNull(halfpipe.currentTrack);
        assertEquals(before, halfpipe.scores[0]);

        halfpipe.phase = 3;
        halfpipe.height = 70000;
        halfpipe.fallSpeed = -3000;
        tick(halfpipe, 0);
        assertEquals("a clean landing swings on", 2, halfpipe.phase);
        halfpipe.releaseImages();
    }

    @Test
    public void divingSplashCostsPoints() {
        DivingLevel diving = (DivingLevel) ready(2);
        int[] trickIndex = {0, 1};
        int[] expected = {250, 375};
        for (int i = 0; i < 2; i++) {
            diving.scores[0] = 500;
            diving.landed = false;
            diving.phase = DivingLevel.phaseTrick;
            diving.trickType = DivingLevel.trickTwist;
            diving.trickIndex = trickIndex[i];
            // The diver is 10 short of 28 * 4096, and a speed of 100 carries it past in one frame,
            // so the tick lands the dive.
            diving.diverY = 28 * 4096 - 10;
            diving.velocityY = 100;
            tick(diving, 0);
            assertTrue(diving.landed);
            // From 500, trick 0 leaves 250 and trick 1 leaves 375.
            assertEquals(expected[i], diving.scores[0]);
        }
        diving.scores[0] = 100;
        diving.landed = false;
        diving.diverY = 28 * 4096 - 10;
        // Here the loss is more than the 100 left, and the score stops at zero.
        tick(diving, 0);
        assertEquals("never below zero", 0, diving.scores[0]);
        diving.releaseImages();
    }
}
