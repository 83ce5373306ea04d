/*
 * Checks the life cycle around the events through the Phone driver: start and exit, the settings
 * form, player count, names and characters, resuming a half-played game, and the info and help
 * notices. Persistence is tested by restarting the MIDlet on the same emulator, whose record
 * stores are not cleared by restart, and then reading the restored fields on the new instance.
 * Pausing without a restart is checked to keep the running canvas.
 */
package app.battle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Start and exit, settings, players, resume and info: jobs 1, 2, 3, 13 and 14. */
public class GameFlowTest {

    @Test
    public void startsAtTheTitleAndExitClosesAndSaves() throws Exception {
        Phone phone = Phone.start();
        assertEquals(BattleCanvas.STATE_TITLE, phone.canvas.state);
        // no game to continue: the menu starts at "all events"
        assertFalse(phone.offers(phone.canvas.cmdContinue));
        assertTrue(phone.offers(phone.canvas.cmdExit));
        assertEquals("All events", phone.canvas.cmdAllEvents.getLabel());

        // The exit command closes the MIDlet; the relaunch waits for an instance other than this
        // one, and the values written at exit come back, with cfg as 1111 and name0 as Player 1.
        GameMidlet first = phone.midlet;
        Phone.exitCurrent();
        Phone.waitFor("the MIDlet to close", () -> MIDletBridge.getCurrentMIDlet() == null);
        Phone again = Phone.launch(first);
        assertEquals("1111", again.midlet.loadSetting("cfg"));
        assertEquals("Player 1", again.midlet.loadSetting("name0"));
    }

    @Test
    public void settingsTakeEffectAtOnceAndSurviveARestart() throws Exception {
        Phone phone = Phone.start();
        phone.command(phone.canvas.cmdSettings);
        phone.waitShown(phone.canvas.settingsForm);
        // setSelectedIndex does not notify the form's listener, so itemStateChanged is called by
        // hand; sound choice 1 turns music off at once and leaves no music player.
        phone.canvas.settingsGroup.setSelectedIndex(0, false);
        phone.canvas.soundGroup.setSelectedIndex(1, true);
        phone.canvas.itemStateChanged(phone.canvas.soundGroup);
        assertFalse(phone.canvas.musicOn);
        assertNull(phone.canvas.musicPlayer);
        assertFalse(phone.canvas.backgroundMusicOn);
        phone.command(phone.canvas.cmdBack);
        phone.waitState(BattleCanvas.STATE_TITLE);

        // After a restart the sound choice and the cleared first setting are read back from the
        // store, and vibration is still on.
        Phone again = phone.restart();
        assertFalse(again.canvas.musicOn);
        assertTrue(again.canvas.vibrationOn);
        assertFalse(again.canvas.settingsGroup.isSelected(0));
        assertEquals(1, again.canvas.soundGroup.getSelectedIndex());
    }

    @Test
    public void namesAreKeptAndCharactersChosen() throws Exception {
        Phone phone = Phone.start();
        phone.command(phone.canvas.cmdAllEvents);
        // countList index 1 means two players, and modeList index 1 opens the name form with one
        // field per player.
        phone.select(phone.canvas.countList, 1);
        phone.select(phone.canvas.modeList, 1);
        phone.waitShown(phone.canvas.nameForm);
        assertEquals(2, phone.canvas.nameForm.size());
        phone.canvas.nameFields[0].setString("Ann|");
        phone.canvas.nameFields[1].setString("Bob|");
        // Back from the name form keeps the typed names, '|' included.
        phone.canvas.commandAction(phone.canvas.cmdBack, phone.canvas.nameForm);

        phone.select(phone.canvas.modeList, 0);
        phone.waitState(BattleCanvas.STATE_EDIT_PLAYER);
        // Characters wrap: from 0, two RIGHT presses give 2, and three LEFT presses go to 1, 0 and
        // then 5, so six characters (0 to 5) exist.
        phone.keys(Phone.RIGHT, Phone.RIGHT);
        assertEquals(2, phone.midlet.roles[0]);
        phone.keys(Phone.LEFT, Phone.LEFT, Phone.LEFT);
        assertEquals(5, phone.midlet.roles[0]);
        // cmdShowRole shows the chosen character's text, number 262 for character 5.
        phone.command(phone.canvas.cmdShowRole);
        assertEquals(phone.midlet.getText(262), phone.notice());
        phone.command(phone.canvas.cmdBack);
        phone.waitShown(phone.canvas);
        // cmdEditNext moves to the next player, and after the last player the game begins.
        phone.command(phone.canvas.cmdEditNext);
        assertEquals(1, phone.canvas.editIndex);
        phone.command(phone.canvas.cmdEditNext);
        phone.startRound();

        // Both names survive the restart, in the MIDlet and in the name form.
        Phone again = phone.restart();
        assertEquals("Ann|", again.midlet.names[0]);
        assertEquals("Bob|", again.canvas.nameFields[1].getString());
    }

    @Test
    public void anUnfinishedGameIsResumedAfterARestart() throws Exception {
        Phone phone = Phone.start();
        phone.command(phone.canvas.cmdAllEvents);
        phone.choosePlayers(2);
        // The first player's BMX score is set to 200 and the round is ended; the test then waits
        // for roundStep 1, the second player's turn.
        ScrollingPanel bmx = phone.startRound();
        int first = phone.canvas.editIndex;
        bmx.scores[first] = 200;
        ((ListScreen) bmx).timeLeft = 100;
        phone.answerReplay(false);
        Phone.waitFor("the second player", () -> phone.canvas.roundStep == 1 && !phone.canvas.showingResult);
        byte[] turns = phone.canvas.turnOrder;
        BattleCanvas canvas = phone.canvas;
        // pauseApp followed by startApp must keep the same canvas and game rather than rebuilding
        // them.
        phone.midlet.pauseApp();
        phone.midlet.startApp();
        assertSame("the game goes on after a pause", canvas, phone.midlet.canvas);

        // After a real restart the title offers Continue game, and the mode, round step, turn
        // order and first score all come back; continuing runs the second player's BMX turn.
        Phone again = phone.restart();
        assertTrue(again.offers(again.canvas.cmdContinue));
        assertEquals("Continue game", again.canvas.cmdContinue.getLabel());
        assertEquals(BattleCanvas.MODE_ALL_EVENTS, again.canvas.mode);
        assertEquals(1, again.canvas.roundStep);
        assertArrayEquals(turns, again.canvas.turnOrder);
        assertEquals(200, again.canvas.scores[first]);
        again.command(again.canvas.cmdContinue);
        again.startRound();
        assertEquals(turns[1], again.canvas.editIndex);
        assertSame(again.canvas.events[0], again.canvas.currentEvent);
    }

    @Test
    public void infoShowsTheVersionAndTheEventHelp() throws Exception {
        Phone phone = Phone.start();
        phone.command(phone.canvas.cmdInfo);
        // The title's info notice is text 200 followed by the version label and number.
        assertEquals(phone.midlet.getText(200) + "\nVersion 0.01", phone.notice());
        phone.command(phone.canvas.cmdBack);
        phone.waitState(BattleCanvas.STATE_TITLE);

        // During a diving round (LEFT selects event 2) the info command shows that event's help,
        // text 402, and back returns to the running canvas.
        phone.oneEvent(Phone.LEFT);
        assertEquals(2, phone.canvas.eventIndex);
        phone.command(phone.canvas.cmdInfo);
        assertEquals(phone.midlet.getText(402), phone.notice());
        phone.command(phone.canvas.cmdBack);
        phone.waitShown(phone.canvas);
        // cmdToTitle leaves the round for the title.
        Command toTitle = phone.canvas.cmdToTitle;
        assertEquals("To title", toTitle.getLabel());
        phone.command(toTitle);
        phone.waitState(BattleCanvas.STATE_TITLE);
    }
}
