/*
 * Runs the game's MIDlet lifecycle around a BattleCanvas and three ScrollingPanel screens.
 * startApp builds the canvas and screens, then restores player names, four settings flags, an
 * interrupted multi-round game and each screen's record table from stored settings. destroyApp
 * writes the same data back in the same byte layout before quitting. Binary data is stored as
 * ISO-8859-1 strings, which map each byte 0–255 to one character and back, so the bytes survive
 * the round trip. addEventRecord routes the base score-table logic into a single screen's table.
 */
package app.battle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import app.BaseMidlet;

public class GameMidlet extends BaseMidlet {
    
    public GameMidlet() {
        this.setGameId("00E4073E");
        // Each ScrollingPanel sizes its names and values arrays from this value in its
        // constructor, so it must be set before createScreens runs.
        super.scoreTableSize = 3;
    }
    
    public boolean canShowCanvas(final Canvas canvas) {
        return true;
    }
    
    synchronized Image createImageFromBytes(int index) {
        byte[] data = BaseMidlet.getResourceBytes(index);
        return Image.createImage(data, 0, data.length);
    }
    
    synchronized Image loadImageFile(String name) {
        Image img = null;
        try {
            img = Image.createImage(name);
        }
        catch (IOException e) {}
        return img;
    }
    
    /**
     * The array position of each screen is the event index used by canvas.eventIndex and by the
     * saved "pr" data, so reordering these entries changes which saved table each screen reads.
     */
    void createScreens() {
        screens = new ScrollingPanel[3];
        screens[0] = new ListScreen(this, canvas);
        screens[1] = new HalfpipeScreen(this, canvas);
        screens[2] = new DivingLevel(this, canvas);
    }
    
    ScrollingPanel[] getScreens() {
        return screens;
    }
    
    public void startApp() {
        // A canvas already exists when the app resumes after pauseApp, so everything below runs
        // only on the first start.
        if (canvas != null) {
            return;
        }
        super.startApp();
        for (int i = 0; i < NAME_COUNT; ++i) {
            String name = this.loadSetting("name" + i);
            if (name != null) {
                names[i] = name;
            }
            else {
                // With no stored name, player i falls back to localized text 243 + i.
                names[i] = this.getText(243 + i);
            }
        }
        canvas = new BattleCanvas(this);
        if (!this.setupCanvas(canvas)) {
            return;
        }
        // The screens must exist before the saved game is read, because per-player scores are
        // restored into screens[eventIndex].
        createScreens();
        canvas.initScreens();
        String cfg = this.loadSetting("cfg");
        if (cfg == null) {
            cfg = "1111";
        }
        // The stored value is expected to hold at least four '0'/'1' characters, as destroyApp
        // writes them; the fifth argument is always true.
        canvas.applySettings(cfg.charAt(0) == '1', cfg.charAt(1) == '1', cfg.charAt(2) == '1', cfg.charAt(3) == '1', true);
        String gameData = this.loadSetting("game");
        if (gameData != null) {
            try {
                // Fields are read in exactly the order destroyApp writes them. playerCount must
                // not exceed the four entries of roles. If an IOException occurs partway, the
                // fields read so far keep their new values, and multiRound stays unset.
                final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(gameData.getBytes("ISO-8859-1")));
                canvas.mode = dis.readByte();
                playerCount = dis.readByte();
                shuffleTurns = dis.readBoolean();
                canvas.turnOrder = new byte[playerCount];
                canvas.rankOrder = new byte[playerCount];
                dis.read(canvas.turnOrder, 0, playerCount);
                canvas.eventIndex = dis.readByte();
                canvas.roundStep = dis.readByte();
                canvas.scores = new int[playerCount];
                for (int j = 0; j < playerCount; ++j) {
                    roles[j] = dis.readByte();
                    screens[canvas.eventIndex].scores[j] = dis.readInt();
                    canvas.scores[j] = dis.readInt();
                }
                canvas.multiRound = true;
            }
            catch (IOException ex) {
                System.out.println(ex);
            }
        }
        // The saved game is cleared once it has been read, so it is only restored again if
        // destroyApp saves a new one.
        this.saveSetting("game", null, false);
        final String presServer = this.loadSetting("pr");
        if (presServer != null) {
            try {
                // The layout for each screen in order is a count byte followed by that many pairs
                // of a UTF name and an int value.
                final DataInputStream dis2 = new DataInputStream(new ByteArrayInputStream(presServer.getBytes("ISO-8859-1")));
                for (int l = 0; l < screens.length; ++l) {
                    screens[l].count = dis2.readByte();
                    for (int m = 0; m < screens[l].count; ++m) {
                        screens[l].names[m] = dis2.readUTF();
                        screens[l].values[m] = dis2.readInt();
                    }
                }
            }
            catch (IOException ex2) {
                System.out.println(ex2);
            }
        }
        canvas.showScreen(canvas);
        canvas.changeState(1);
    }
    
    public void pauseApp() {
    }
    
    public void destroyApp(final boolean unconditional) {
        // The game thread is stopped before its state is written out, so the values saved below
        // are not modified by it mid-write.
        canvas.stopGameThread();
        // Builds four '0'/'1' characters whose positions match the charAt(0..3) reads in startApp.
        this.saveSetting("cfg", (canvas.musicOn ? "1" : "0") + (canvas.vibrationOn ? "1" : "0") + (canvas.lightOn ? "1" : "0") + (canvas.backgroundMusicOn ? "1" : "0"), false);
        for (int i = 0; i < NAME_COUNT; ++i) {
            this.saveSetting("name" + i, names[i], false);
        }
        // A game in progress is saved only while multiRound is set; otherwise no "game" entry is
        // written, and the entry cleared at start stays empty.
        if (canvas.multiRound) {
            try {
                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                final DataOutputStream dos = new DataOutputStream(baos);
                dos.writeByte(canvas.mode);
                dos.writeByte(playerCount);
                dos.writeBoolean(shuffleTurns);
                dos.write(canvas.turnOrder, 0, playerCount);
                dos.writeByte(canvas.eventIndex);
                dos.writeByte(canvas.roundStep);
                for (int j = 0; j < playerCount; ++j) {
                    dos.writeByte(roles[j]);
                    dos.writeInt(screens[canvas.eventIndex].scores[j]);
                    dos.writeInt(canvas.scores[j]);
                }
                this.saveSetting("game", new String(baos.toByteArray(), "ISO-8859-1"), false);
            }
            catch (IOException ex) {
                System.out.println(ex);
            }
        }
        try {
            final ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
            final DataOutputStream dos2 = new DataOutputStream(baos2);
            for (int k = 0; k < screens.length; ++k) {
                dos2.writeByte(screens[k].count);
                for (int m = 0; m < screens[k].count; ++m) {
                    dos2.writeUTF(screens[k].names[m]);
                    dos2.writeInt(screens[k].values[m]);
                }
            }
            this.saveSetting("pr", new String(baos2.toByteArray(), "ISO-8859-1"), false);
        }
        catch (IOException ex2) {
            System.out.println(ex2);
        }
        this.quit();
    }
    
    public boolean allowsExit() {
        return true;
    }
    
    public void addWinnerScore() {
        // rankOrder[0] is the winner's player slot. Their stored name is pre-filled, the score is
        // added only if it qualifies, and the entered name is then written back to that slot.
        this.setEnteredName(this.names[canvas.rankOrder[0]]);
        if (this.isHighScore(canvas.scores[canvas.rankOrder[0]])) {
            this.addScore(canvas.scores[canvas.rankOrder[0]], this.getEnteredName());
        }
        this.names[canvas.rankOrder[0]] = this.getEnteredName();
    }
    
    /**
     * addScore works on the base class's scoreNames, scoreValues and scoreCount fields. Pointing
     * them at a screen's arrays lets it insert into that screen's table instead. The array
     * contents are changed in place, but the count is an int and must be copied back before the
     * originals are restored.
     */
    public void addEventRecord(int index, final int score, final String name) {
        // temporarily swap in the screen's own score table
        final String[] savedNames = super.scoreNames;
        final int[] savedScores = super.scoreValues;
        final int savedCount = super.scoreCount;
        super.scoreNames = screens[index].names;
        super.scoreValues = screens[index].values;
        super.scoreCount = screens[index].count;
        this.addScore(score, name);
        screens[index].count = super.scoreCount;
        super.scoreNames = savedNames;
        super.scoreValues = savedScores;
        super.scoreCount = savedCount;
    }
    
    String[] names = new String[NAME_COUNT];
    /**
     * Maps each player slot to a role index; the default is the identity mapping.
     */
    int[] roles = { 0, 1, 2, 3 };
    BattleCanvas canvas;
    ScrollingPanel[] screens;
    int playerCount = 1;
    boolean shuffleTurns = true;
    static final int NAME_COUNT = 4;
    static final int ROLE_COUNT = 6;
    /**
     * Holds one pair per ROLE_COUNT role, and every pair sums to 40.
     */
    static final int[][] STATS = { { 22, 18 }, { 18, 22 }, { 23, 17 }, { 21, 19 }, { 20, 20 }, { 19, 21 } };
}
