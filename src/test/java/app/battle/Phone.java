package app.battle;

import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** GameMidlet running in MicroEmulator inside the test JVM, played through its commands and keys. */
class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, KEY_1 = 49, KEY_3 = 51;

    GameMidlet midlet;
    BattleCanvas canvas;

    /** Starts the game on a phone whose memory is empty. */
    static Phone start() throws Exception {
        if (MIDletBridge.getMicroEmulator() == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                    "--device", "app/device/device.xml", "app.battle.GameMidlet"});
            return opened(null);
        }
        exitCurrent();
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) {
            RecordStore.deleteRecordStore(stores[i]);
        }
        return launch(null);
    }

    /** Exits with the exit command and starts the game again on the same phone. */
    Phone restart() throws Exception {
        exitCurrent();
        return launch(midlet);
    }

    static void exitCurrent() {
        if (MIDletBridge.getCurrentMIDlet() instanceof GameMidlet) {
            Phone phone = new Phone();
            phone.midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
            phone.canvas = phone.midlet.canvas;
            phone.command(phone.canvas.cmdExit);
        }
    }

    static Phone launch(GameMidlet previous) throws Exception {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return opened(previous);
    }

    static Phone opened(final GameMidlet previous) {
        final Phone phone = new Phone();
        waitFor("the MIDlet starts", () -> MIDletBridge.getCurrentMIDlet() instanceof GameMidlet
                && MIDletBridge.getCurrentMIDlet() != previous
                && ((GameMidlet) MIDletBridge.getCurrentMIDlet()).canvas != null);
        phone.midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
        phone.canvas = phone.midlet.canvas;
        phone.waitFor("the splash", () -> phone.canvas.splashImage != null
                || phone.canvas.state == BattleCanvas.STATE_TITLE);
        phone.canvas.keyPressed(UP);
        phone.canvas.keyReleased(UP);
        phone.waitFor("the title", () -> phone.canvas.currentCommands == phone.canvas.mainCommands);
        phone.waitShown(phone.canvas);
        return phone;
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            sleep(10);
        }
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    void waitState(final int state) {
        waitFor("state " + state, () -> canvas.state == state && canvas.currentScreen == canvas);
        sleep(150);
    }

    /** Waits until the screen is shown and any screen change in flight has settled. */
    void waitShown(final Displayable screen) {
        waitFor("screen " + screen, () -> Display.getDisplay(midlet).getCurrent() == screen
                && (screen != canvas || !canvas.hidden));
        sleep(100);
    }

    Displayable shown() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Whether the command is among those that the screen offers. */
    boolean offers(Command command) throws Exception {
        java.lang.reflect.Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        return ((java.util.Vector) commands.invoke(canvas)).contains(command);
    }

    void command(Command command) {
        canvas.commandAction(command, canvas.currentScreen);
    }

    /** Chooses an entry of a list the way its select key does. */
    void select(List list, int index) {
        waitShown(list);
        list.setSelectedIndex(index, true);
        canvas.commandAction(List.SELECT_COMMAND, list);
    }

    void hold(int key) {
        canvas.keyPressed(key);
        sleep(100);
    }

    void release(int key) {
        canvas.keyReleased(key);
        sleep(100);
    }

    /** Presses and releases the keys one after another. */
    void keys(int... keys) {
        for (int i = 0; i < keys.length; i++) {
            hold(keys[i]);
            release(keys[i]);
        }
    }

    /** Answers the question that closes the notice on the screen. */
    String notice() {
        waitShown(canvas.resultForm);
        return ((javax.microedition.lcdui.StringItem) canvas.resultForm.get(0)).getText();
    }

    /** From the title: the event, then the number of players and their characters. */
    void choosePlayers(int count) {
        select(canvas.countList, count - 1);
        select(canvas.modeList, 0);
        waitState(BattleCanvas.STATE_EDIT_PLAYER);
        for (int i = 0; i < count; i++) {
            command(canvas.cmdEditNext);
        }
    }

    /** From the title, one event for one player: the event is chosen with the keys, then its round starts. */
    ScrollingPanel oneEvent(int... keys) {
        command(canvas.cmdOneEvent);
        waitState(BattleCanvas.STATE_SELECT_EVENT);
        keys(keys);
        command(canvas.cmdNext);
        choosePlayers(1);
        return startRound();
    }

    /** Waits for the round to open, then presses a key to start it. */
    ScrollingPanel startRound() {
        waitFor("the round", () -> canvas.state == BattleCanvas.STATE_PLAY && canvas.introProgress == 100
                && canvas.currentEvent != null && canvas.currentEvent.warning);
        waitShown(canvas);
        waitFor("press a key", () -> canvas.currentEvent.cooldown <= 0);
        canvas.keyPressed(UP);
        waitFor("the round to run", () -> !canvas.currentEvent.warning);
        release(UP);
        return canvas.currentEvent;
    }

    /** Answers the save-replay question, then waits for the round's ranking to pass. */
    void answerReplay(boolean save) {
        waitShown(canvas.infoForm);
        canvas.commandAction(save ? canvas.cmdSaveReplay : canvas.cmdDiscardReplay, canvas.infoForm);
        waitShown(canvas);
    }
}
