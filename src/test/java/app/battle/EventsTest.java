/*
 * Plays the three events through the Phone driver and checks scoring, ranking and records. It
 * covers all-events mode over two players, a single event ending in its record table, practice
 * mode, and one round of each event. Scores are mostly forced by writing into an event's scores
 * array, and rounds are ended by cutting timeLeft, so the checks concern flow and bookkeeping
 * rather than how points are earned. Each test begins with Phone.start on empty phone memory, so
 * no test sees another's saved data.
 */
package app.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** All events, one event, practice and the three rounds: jobs 4 to 9. */
public class EventsTest {

    /** Plays the round that opens: the player scores the points, then the round runs out. */
    static void playRound(Phone phone, int points) {
        // startRound waits for the round to open and presses a key, so the returned event is
        // already running for the player at editIndex.
        ScrollingPanel event = phone.startRound();
        // editIndex is the player whose turn it is; writing the score here takes the place of
        // earning points by play.
        event.scores[phone.canvas.editIndex] = points;
        // The event's class tells which one is running: ListScreen is BMX, HalfpipeScreen the
        // halfpipe, and anything else is cast to DivingLevel.
        if (event instanceof ListScreen) {
            ((ListScreen) event).timeLeft = 100;
        } else if (event instanceof HalfpipeScreen) {
            HalfpipeScreen halfpipe = (HalfpipeScreen) event;
            // As in halfpipeRoundSwingsIntoTheAir, the clock is cut only once the swing, phase 2,
            // has begun.
            Phone.waitFor("the swing", () -> halfpipe.phase == 2);
            halfpipe.timeLeft = 100;
        } else {
            DivingLevel diving = (DivingLevel) event;
            // Diving has no clock here: for each of the three stages the test waits for phaseAir
            // and presses DOWN, the key that starts each dive in divingRoundHasThreeDives.
            for (int stage = 0; stage < 3; stage++) {
                final int dive = stage;
                Phone.waitFor("dive " + dive, () -> diving.stage == dive && diving.phase == DivingLevel.phaseAir);
                phone.keys(Phone.DOWN);
            }
        }
        // Every finished round asks whether to keep a replay; declining returns to the canvas.
        phone.answerReplay(false);
        // Zeroed after every round so the next turn is not held up by the timer before the
        // following startRound or waitState.
        phone.canvas.turnTimerMs = 0;
    }

    @Test
    public void allEventsRankTheTotalsAndRecordTheWinner() throws Exception {
        Phone phone = Phone.start();
        phone.command(phone.canvas.cmdAllEvents);
        phone.choosePlayers(2);
        // Example totals: the player at turnOrder[0] gets 1000 for BMX and 2000 for the halfpipe,
        // and the one at turnOrder[1] gets 3000 and 500, so before diving they stand at 3000 and
        // 3500; each diving round starts from 0.
        int[] bmx = {1000, 3000};
        int[] halfpipe = {2000, 500};
        for (int event = 0; event < 3; event++) {
            // Each event is played by all players in turnOrder before the next event starts, which
            // the two assertions check after every turn.
            for (int turn = 0; turn < 2; turn++) {
                playRound(phone, event == 0 ? bmx[turn] : event == 1 ? halfpipe[turn] : 0);
                assertSame(phone.canvas.events[event], phone.canvas.currentEvent);
                assertEquals(phone.canvas.turnOrder[turn], phone.canvas.editIndex);
            }
        }
        phone.waitState(BattleCanvas.STATE_FINAL);
        int first = phone.canvas.turnOrder[0];
        int second = phone.canvas.turnOrder[1];
        // The canvas total per player must equal the sum of that player's three event scores.
        for (int player = 0; player < 2; player++) {
            int total = 0;
            for (int event = 0; event < 3; event++) {
                total += phone.canvas.events[event].scores[player];
            }
            assertEquals(total, phone.canvas.scores[player]);
        }
        // The higher total must be ranked first in rankOrder.
        assertTrue(phone.canvas.scores[second] > phone.canvas.scores[first]);
        assertEquals(second, phone.canvas.rankOrder[0]);
        assertEquals(first, phone.canvas.rankOrder[1]);

        // Leaving the final standings puts only the winner's total, under the winner's name, into
        // the MIDlet's high-score table, which starts empty.
        phone.command(phone.canvas.cmdBack);
        phone.waitState(BattleCanvas.STATE_HIGH_SCORES);
        assertEquals(1, phone.midlet.scoreCount);
        assertEquals(phone.canvas.scores[second], phone.midlet.scoreValues[0]);
        assertEquals(phone.midlet.names[second], phone.midlet.scoreNames[0]);
        // Releasing key code -12 leaves the high-score screen for the title, and the canvas must
        // be visible again.
        phone.canvas.keyReleased(-12);
        phone.waitState(BattleCanvas.STATE_TITLE);
        assertFalse(phone.canvas.hidden);
    }

    @Test
    public void oneEventEndsInItsRecordTable() throws Exception {
        Phone phone = Phone.start();
        phone.command(phone.canvas.cmdOneEvent);
        phone.waitState(BattleCanvas.STATE_SELECT_EVENT);
        // One RIGHT from the first event selects event 1, the halfpipe, whose info notice is text
        // 351.
        phone.keys(Phone.RIGHT);
        phone.command(phone.canvas.cmdEventInfo);
        assertEquals(phone.midlet.getText(351), phone.notice());
        phone.command(phone.canvas.cmdBack);
        phone.waitState(BattleCanvas.STATE_SELECT_EVENT);
        phone.command(phone.canvas.cmdNext);
        phone.choosePlayers(2);
        playRound(phone, 70);
        playRound(phone, 90);
        // With two players the single event ends at its record table: entries are sorted highest
        // first, and the unplayed BMX table stays empty.
        phone.waitState(BattleCanvas.STATE_RECORDS);
        ScrollingPanel halfpipe = phone.canvas.events[1];
        assertEquals(1, phone.canvas.eventIndex);
        assertEquals(2, halfpipe.count);
        assertEquals(90, halfpipe.values[0]);
        assertEquals(70, halfpipe.values[1]);
        assertEquals(0, phone.canvas.events[0].count);
    }

    @Test
    public void practiceTeachesLessonsAndRecordsNothing() throws Exception {
        Phone phone = Phone.start();
        phone.command(phone.canvas.cmdPracticeMode);
        phone.waitState(BattleCanvas.STATE_SELECT_EVENT);
        // cmdNext without moving the selection practises event 0, BMX.
        phone.command(phone.canvas.cmdNext);
        ScrollingPanel bmx = phone.startRound();
        assertTrue(phone.canvas.practiceMode);
        assertEquals(320, bmx.offset + bmx.index);
        // The second lesson only moves on once both LEFT and RIGHT have been pressed; LEFT alone
        // leaves index at 1 even after a second.
        Phone.waitFor("the second lesson", () -> bmx.index == 1);
        phone.keys(Phone.LEFT);
        Phone.sleep(1000);
        assertEquals("waits for both keys", 1, bmx.index);
        phone.keys(Phone.RIGHT);
        Phone.waitFor("the third lesson", () -> bmx.index == 2);
        // timeLeft still at its starting 60000 shows that the practice clock has not run.
        assertEquals(60000, ((ListScreen) bmx).timeLeft);

        // Leaving practice adds nothing to the record table and saves no replay.
        phone.command(phone.canvas.cmdToTitle);
        phone.waitState(BattleCanvas.STATE_TITLE);
        assertEquals(0, bmx.count);
        assertEquals(0, phone.canvas.replayCount);
    }

    @Test
    public void bmxRoundRidesTricksAndRunsOutOfTime() throws Exception {
        Phone phone = Phone.start();
        ListScreen bmx = (ListScreen) phone.oneEvent();
        // A round starts at rest; two UP presses make the bunny hop worth 40 points and show the
        // third trick banner.
        assertEquals(0, bmx.speed);
        phone.keys(Phone.UP, Phone.UP);
        Phone.waitFor("the bunny hop to score", () -> bmx.scores[0] == 40);
        assertSame(bmx.trickBanners[2], bmx.banner);

        // Holding RIGHT accelerates to MAX_SPEED and holding LEFT brakes below 400, while the
        // round clock runs down from 60000.
        phone.hold(Phone.RIGHT);
        Phone.waitFor("full speed", () -> bmx.speed == ListScreen.MAX_SPEED);
        phone.release(Phone.RIGHT);
        phone.hold(Phone.LEFT);
        Phone.waitFor("the brake", () -> bmx.speed < 400);
        phone.release(Phone.LEFT);
        assertTrue(bmx.timeLeft < 60000);

        // Cutting timeLeft to 100 ends the round; after the replay question the result shows, and
        // the 40 points top the record table.
        bmx.timeLeft = 100;
        Phone.waitFor("time up", () -> bmx.timeUp);
        phone.answerReplay(false);
        assertTrue(phone.canvas.showingResult);
        assertEquals(40, bmx.values[0]);
    }

    @Test
    public void halfpipeRoundSwingsIntoTheAir() throws Exception {
        Phone phone = Phone.start();
        HalfpipeScreen halfpipe = (HalfpipeScreen) phone.oneEvent(Phone.RIGHT);
        // The halfpipe goes through swing, air and landing (phases 2, 3 and 2 again) with no key
        // pressed.
        Phone.waitFor("the swing", () -> halfpipe.phase == 2);
        Phone.waitFor("the air", () -> halfpipe.phase == 3);
        Phone.waitFor("the landing", () -> halfpipe.phase == 2);
        halfpipe.timeLeft = 100;
        Phone.waitFor("time up", () -> halfpipe.timeUp);
        phone.answerReplay(false);
        assertTrue(phone.canvas.showingResult);
        // One player's round leaves exactly one record.
        assertEquals(1, halfpipe.count);
    }

    @Test
    public void divingRoundHasThreeDives() throws Exception {
        Phone phone = Phone.start();
        // LEFT from the first event wraps to event 2, diving, which starts at stage 0.
        DivingLevel diving = (DivingLevel) phone.oneEvent(Phone.LEFT);
        assertEquals(0, diving.stage);
        // A preset 500 lets the final check show that the dives lowered the score.
        diving.scores[0] = 500;
        phone.keys(Phone.DOWN);
        // DOWN starts the jump; holding UP during phaseTrick selects the twist until the key is
        // released.
        Phone.waitFor("the jump", () -> diving.phase == DivingLevel.phaseTrick);
        phone.hold(Phone.UP);
        Phone.waitFor("a twist", () -> diving.trickType == DivingLevel.trickTwist);
        phone.release(Phone.UP);
        Phone.waitFor("the splash", () -> diving.landed);
        // The second dive is mirrored; on the third, a run-up dive, DOWN enters phaseBoost at once
        // and the replay question follows.
        Phone.waitFor("the second dive", () -> diving.stage == 1);
        assertTrue(diving.mirrored);
        Phone.waitFor("ready", () -> diving.phase == DivingLevel.phaseAir);
        phone.keys(Phone.DOWN);
        Phone.waitFor("the run-up dive", () -> diving.stage == 2 && diving.phase == DivingLevel.phaseAir);
        phone.keys(Phone.DOWN);
        assertEquals(DivingLevel.phaseBoost, diving.phase);
        phone.answerReplay(false);
        assertTrue(phone.canvas.showingResult);
        // The stored record equals the final score, which ends below the preset 500.
        assertEquals(diving.scores[0], diving.values[0]);
        assertTrue(diving.values[0] < 500);
    }
}
