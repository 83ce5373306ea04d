/*
 * Covers record tables, the high-score screen and replays: saving, listing, playing and deleting a
 * replay, the ten-replay limit, replays sent and received as data, rejection of malformed replay
 * bytes, and the input-log round trip through saveReplay and loadReplay. bmxRound plays a short
 * scripted BMX round, and replay builds replay bytes by hand so that receiveData can be fed exact
 * inputs.
 */
package app.battle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Calendar;

import org.junit.Test;

/** Records, replays and replays by SMS: jobs 10, 11 and 12, with the replay record's rules. */
public class RecordsAndReplaysTest {

    /** One BMX round for one player: a bunny hop, then the time runs out; the replay is saved or not. */
    static void bmxRound(Phone phone, boolean save) {
        // oneEvent with no keys plays event 0, BMX, for one player; two UP presses make the
        // 40-point bunny hop.
        ListScreen bmx = ((ListScreen) phone.oneEvent());
        phone.keys(Phone.UP, Phone.UP);
        Phone.waitFor("the bunny hop", () -> bmx.scores[0] == 40);
        // Cutting the clock ends the round; after the replay answer the single event ends at its
        // record table.
        bmx.timeLeft = 100;
        phone.answerReplay(save);
        phone.canvas.turnTimerMs = 0;
        phone.waitState(BattleCanvas.STATE_RECORDS);
    }

    /**
     * Builds bytes in this order: event byte, the name in modified UTF-8, character byte, an
     * 8-byte long (0 here), a short count, then the listed bytes, each written as its low 8 bits,
     * so 200 and 0xc8 give the same byte.
     */
    static byte[] replay(int event, int role, int count, int... bytes) throws Exception {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(data);
        out.writeByte(event);
        out.writeUTF("Sam");
        out.writeByte(role);
        out.writeLong(0L);
        // count is written independently of the trailing bytes, so tests can send counts that the
        // bytes do not match.
        out.writeShort(count);
        for (int i = 0; i < bytes.length; i++) {
            out.writeByte(bytes[i]);
        }
        return data.toByteArray();
    }

    @Test
    public void recordsAndHighScoresAreShownAndKept() throws Exception {
        Phone phone = Phone.start();
        bmxRound(phone, false);
        phone.command(phone.canvas.cmdBack);
        phone.waitState(BattleCanvas.STATE_TITLE);
        // addScore only changes memory here; Ann must survive the restart, so leaving through exit
        // has to write the high scores.
        phone.midlet.addScore(500, "Ann");

        Phone again = phone.restart();
        again.command(again.canvas.cmdRecords);
        again.waitState(BattleCanvas.STATE_RECORDS);
        // The BMX record from before the restart is listed as 40 points under the default name
        // Player 1, and RIGHT moves to event 1.
        assertEquals("Records", again.canvas.cmdRecords.getLabel());
        assertEquals(0, again.canvas.eventIndex);
        assertEquals(1, again.canvas.events[0].count);
        assertEquals(40, again.canvas.events[0].values[0]);
        assertEquals("Player 1", again.canvas.events[0].names[0]);
        again.keys(Phone.RIGHT);
        assertEquals(1, again.canvas.eventIndex);
        again.command(again.canvas.cmdBack);
        again.waitState(BattleCanvas.STATE_TITLE);

        again.command(again.canvas.cmdHighScores);
        again.waitState(BattleCanvas.STATE_HIGH_SCORES);
        assertEquals(1, again.midlet.scoreCount);
        assertEquals("Ann", again.midlet.scoreNames[0]);
        // The high-score screen offers no back command; releasing key code -12 returns to the
        // title.
        assertFalse(again.offers(again.canvas.cmdBack));
        again.canvas.keyReleased(-12);
        again.waitState(BattleCanvas.STATE_TITLE);
    }

    @Test
    public void aSavedReplayIsListedPlayedAndDeleted() throws Exception {
        Phone phone = Phone.start();
        phone.command(phone.canvas.cmdReplays);
        // With no replays stored, the replays command shows notice 223 instead of a list.
        assertEquals(phone.midlet.getText(223), phone.notice());
        phone.command(phone.canvas.cmdBack);
        phone.waitState(BattleCanvas.STATE_TITLE);

        bmxRound(phone, true);
        phone.command(phone.canvas.cmdBack);
        phone.waitState(BattleCanvas.STATE_TITLE);
        phone.command(phone.canvas.cmdReplays);
        phone.waitShown(phone.canvas.replayList);
        assertEquals(1, phone.canvas.replayList.size());
        Calendar now = Calendar.getInstance();
        // A list entry begins with the player's name and the current year taken from the save
        // time, and it carries the event's default icon.
        assertTrue(phone.canvas.replayList.getString(0).startsWith("Player 1, " + now.get(Calendar.YEAR) + "-"));
        assertSame(phone.canvas.events[0].getDefaultIcon(), phone.canvas.replayList.getImage(0));

        phone.command(phone.canvas.cmdPlayReplay);
        ListScreen bmx = (ListScreen) phone.startRound();
        // The replay drives the round from stored input: the bunny hop scores again while keyMask
        // stays 0, since no key is pressed.
        assertTrue(phone.canvas.replaying);
        Phone.waitFor("the recorded bunny hop", () -> bmx.scores[0] == 40);
        assertEquals(0, phone.canvas.keyMask);
        phone.command(phone.canvas.cmdToTitle);
        phone.waitState(BattleCanvas.STATE_TITLE);
        // Leaving a replay adds no record, so the count stays at 1 from the saved round.
        assertEquals("nothing recorded from a replay", 1, bmx.count);

        phone.command(phone.canvas.cmdReplays);
        phone.waitShown(phone.canvas.replayList);
        // Deleting the only replay empties the list and sends the canvas back to the title.
        phone.canvas.commandAction(phone.canvas.cmdDeleteReplay, phone.canvas.replayList);
        assertEquals(0, phone.canvas.replayCount);
        assertEquals(0, phone.canvas.replayList.size());
        assertEquals("the empty list is left", BattleCanvas.STATE_TITLE, phone.canvas.state);
    }

    @Test
    public void theStoreTakesTenReplays() throws Exception {
        Phone phone = Phone.start();
        // Nine replays written straight through saveReplay, plus one saved after a round, fill the
        // store to 10, and that last save shows notice 228.
        for (int i = 0; i < 9; i++) {
            phone.canvas.saveReplay(replay(0, 0, 0), false);
        }
        ((ListScreen) phone.oneEvent()).timeLeft = 100;
        phone.waitShown(phone.canvas.infoForm);
        phone.canvas.commandAction(phone.canvas.cmdSaveReplay, phone.canvas.infoForm);
        assertEquals(10, phone.canvas.replayCount);
        assertEquals(phone.midlet.getText(228), phone.notice());
        phone.command(phone.canvas.cmdBack);
        phone.waitShown(phone.canvas);
        phone.canvas.turnTimerMs = 0;
        phone.waitState(BattleCanvas.STATE_RECORDS);
        phone.command(phone.canvas.cmdBack);
        phone.waitState(BattleCanvas.STATE_TITLE);

        ((ListScreen) phone.oneEvent()).timeLeft = 100;
        // With the store full the next round ends without the save question and the canvas stays
        // shown; a replay arriving as data is also turned away.
        Phone.waitFor("the round's end", () -> phone.canvas.showingResult);
        Phone.sleep(300);
        assertSame("no question when full", phone.canvas, phone.shown());
        phone.canvas.receiveData(replay(0, 0, 0));
        assertEquals(10, phone.canvas.replayCount);
    }

    @Test
    public void replaysTravelBySms() throws Exception {
        Phone phone = Phone.start();
        // A received replay (event 1, character 5) is stored and announced with notice 224, which
        // leads back to the replay list.
        phone.canvas.receiveData(replay(1, 5, 2, 8, 200, 3));
        assertEquals(1, phone.canvas.replayCount);
        assertEquals(phone.midlet.getText(224), phone.notice());
        phone.command(phone.canvas.cmdBack);
        phone.waitShown(phone.canvas.replayList);

        // An empty number is refused with notice 227; after sending to the second number the store
        // holds two replays.
        String[] numbers = {"", "0815"};
        for (int i = 0; i < numbers.length; i++) {
            phone.canvas.commandAction(phone.canvas.cmdShowSend, phone.canvas.replayList);
            phone.waitShown(phone.canvas.sendForm);
            phone.canvas.phoneField.setString(numbers[i]);
            phone.canvas.commandAction(phone.canvas.cmdConfirmSend, phone.canvas.sendForm);
            if (i == 0) {
                assertEquals("no number", phone.midlet.getText(227), phone.notice());
                phone.command(phone.canvas.cmdBack);
                phone.waitShown(phone.canvas.replayList);
            }
        }
        assertEquals(2, phone.canvas.replayCount);
        phone.canvas.commandAction(phone.canvas.cmdBack, phone.canvas.sendForm);
        phone.waitShown(phone.canvas.replayList);
        assertEquals(2, phone.canvas.replayList.size());
        // Leaving the list shows notice 224 again, set to return to the replay list.
        phone.canvas.commandAction(phone.canvas.cmdBack, phone.canvas.replayList);
        assertEquals(phone.midlet.getText(224), phone.notice());
        assertEquals(BattleCanvas.STATE_REPLAY_LIST, phone.canvas.noticeReturnState);
    }

    @Test
    public void badReplaysAreRejected() throws Exception {
        Phone phone = Phone.start();
        // Each of these is refused: event 3 or -1, character 6, count -1, a count of 2 with a
        // single trailing byte, a count of 1 with byte 0xc0, and a lone byte. None is stored or
        // marks a replay as received.
        phone.canvas.receiveData(replay(3, 0, 0));
        phone.canvas.receiveData(replay(-1, 0, 0));
        phone.canvas.receiveData(replay(0, 6, 0));
        phone.canvas.receiveData(replay(0, 0, -1));
        phone.canvas.receiveData(replay(0, 0, 2, 8));
        phone.canvas.receiveData(replay(0, 0, 1, 0xc0));
        phone.canvas.receiveData(new byte[] {0});
        assertEquals(0, phone.canvas.replayCount);
        assertFalse(phone.canvas.replayReceived);
        // Event 2, character 5 and count 2 followed by the bytes 8, 0xc8 and 7 is accepted.
        phone.canvas.receiveData(replay(2, 5, 2, 8, 0xc8, 7));
        assertEquals(1, phone.canvas.replayCount);
    }

    @Test
    public void theKeyLogSurvivesSavingWithLongGaps() throws Exception {
        Phone phone = Phone.start();
        BattleCanvas canvas = phone.canvas;
        // Sets the state a save reads: event 2, the player at editIndex 1 with character 4, and a
        // clock for the entry's time.
        canvas.eventIndex = 2;
        canvas.editIndex = 1;
        phone.midlet.roles[1] = 4;
        canvas.clock = Calendar.getInstance();
        // Each log entry is a tick count shifted left three bits over a 3-bit value, for example
        // 1323<<3|1 = 10585, still below the short limit of 32767; the jumps from 27 to 300 and
        // from 300 to 1323 are the long gaps the save must keep.
        short[] log = {(short) (3 << 3 | 2), (short) (26 << 3 | 0), (short) (27 << 3 | 5),
                (short) (300 << 3 | 6), (short) (1323 << 3 | 1)};
        // The clone keeps log untouched for the comparison after loading.
        canvas.inputLog = log.clone();
        canvas.inputLogLength = log.length;
        // With null data the replay is built from the canvas state set above.
        canvas.saveReplay(null, false);
        assertEquals(1, canvas.replayCount);

        // eventIndex is reset so that the load has to restore it.
        canvas.eventIndex = 0;
        // Loading restores the exact log and the event, puts the saved player's character into
        // roles[0], and sets replayName to that player's name.
        canvas.loadReplay(canvas.recordIds[0]);
        assertArrayEquals(log, canvas.inputLog);
        assertEquals(2, canvas.eventIndex);
        assertEquals(4, phone.midlet.roles[0]);
        assertEquals(phone.midlet.names[1], canvas.replayName);
    }
}
