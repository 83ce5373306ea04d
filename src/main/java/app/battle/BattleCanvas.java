/*
 * Runs the whole game as a state machine on one canvas. changeState switches screens, menus, music
 * and LEDs and starts a worker thread, and run() dispatches on the current state to animate the
 * splash, drive the selection screens or run the play loop. A worker is stopped by clearing
 * gameThread: the splash, selection and play loops compare it with the current thread, so
 * returnToState first stores the target that the loop passes to changeState when it exits. During
 * play, each change of key state is logged into inputLog as frame<<3|key code. saveReplay
 * delta-encodes that log into the "replays" record store, and loadReplay decodes it back for
 * playback. Replays can also be sent and received by SMS through Connection and receiveData, while
 * keyPressed and keyReleased maintain the keyMask that getKeyStates returns.
 */
package app.battle;

import com.siemens.mp.color_game.GameCanvas;
import com.siemens.mp.color_game.LayerManager;
import com.siemens.mp.color_game.Sprite;
import com.siemens.mp.color_game.TiledLayer;
import com.siemens.mp.game.Light;
import com.siemens.mp.game.Vibrator;
import com.siemens.mp.io.Connection;
import com.siemens.mp.io.ConnectionListener;
import com.siemens.mp.m55.Ledcontrol;
import com.siemens.mp.media.Manager;
import com.siemens.mp.media.Player;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import app.BaseMidlet;

/**
 * 游戏主画布类，继承自GameCanvas，负责绘制UI和处理全部游戏状态管理
 */
public class BattleCanvas extends GameCanvas implements CommandListener, Runnable, ConnectionListener, ItemStateListener {

    /** 短信连接地址中使用的编号 */
    static final long smsPort = 13239317L;

    /** 开场音乐 */
    static final String titleMusicPath = "/title.mid";
    /**
     * Music for the event selection, player edit, records, high score and final screens, each of
     * which calls playMusic with it in changeState.
     */
    static final String chooseMusicPath = "/choose.mid";

    /**
     * Colours in 0xRRGGBB form, passed to drawOutlinedText and renderText; yellow is used for
     * headings and for the digit images.
     */
    static final int yellowColor = 0xfff020;
    static final int greenColor = 0xc0a0;
    static final int limeColor = 0xdaff00;

    /**
     * finishRound offers to save a replay only while replayCount is below this, receiveData drops
     * incoming replays once it is reached, and saveReplay shows a full notice when a save brings
     * the count to exactly this value.
     */
    static final int MAX_REPLAYS = 10;
    /**
     * State values passed to changeState and tested by run and paintFrame; STATE_RESTART has no
     * screen of its own, because its thread records the winner and moves on to STATE_HIGH_SCORES.
     */
    static final int STATE_SPLASH = 1;
    static final int STATE_TITLE = 2;
    static final int STATE_SELECT_EVENT = 3;
    static final int STATE_PICK_COUNT = 4;
    static final int STATE_EDIT_PLAYER = 5;
    static final int STATE_PLAY = 6;
    static final int STATE_RECORDS = 7;
    static final int STATE_FINAL = 8;
    static final int STATE_REPLAY_LIST = 9;
    static final int STATE_HIGH_SCORES = 10;
    static final int STATE_RESTART = 11;

    /**
     * Set by commandAction from cmdAllEvents; in this mode nextRound walks eventIndex through
     * every event and accumulates scores before showing STATE_FINAL.
     */
    static final int MODE_ALL_EVENTS = 1;     // 依次玩所有角色，最多4人
    /**
     * After the last player in this mode, nextRound goes to STATE_RECORDS; loadReplay also forces
     * this mode so a replay is treated as a single event.
     */
    static final int MODE_ONE_EVENT = 2;
    /**
     * Practice skips player count and names, writes no score records and does no recording.
     */
    static final int MODE_PRACTICE = 3; // 练习模式

    /**
     * Size of the keyHistory ring buffer; keyHistoryAt can reach back at most this many changes.
     */
    static final int KEY_HISTORY_LENGTH = 10;

    /** 本地存档名 */
    static final String REPLAY_STORE_NAME = "replays";

    /**
     * Supplies texts by numeric id, images, player names and roles, the player count and the score
     * tables read by this canvas.
     */
    GameMidlet midlet;

    /* 是否右到左布局 */
    boolean rightToLeft;

    /* 当前所处状态 */
    int state;

    /* 线程结束后要切换到的状态 */
    int returnState;

    /* 提示显示及结束后返回状态  */
    int noticeReturnState;

    /* 游戏模式 */
    int mode;

    /* 可选角色 */
    ScrollingPanel[] events;

    /* 当前玩法游玩对象 */
    ScrollingPanel currentEvent;

    /* 待选的第几个角色 */
    int eventIndex;

    /* 当前玩家下标 */
    int editIndex;

    /* 游戏帧计数 */
    int tick;

    /* 结果页剩余显示时间 */
    int turnTimerMs;

    /* 音乐 */
    boolean musicOn = true;

    /* 震动 */
    boolean vibrationOn = true;

    /* 灯光 */
    boolean lightOn = true;

    /* 音效开关（开启时游戏中停止背景音乐） */
    boolean backgroundMusicOn = true;

    /* 多人模式 */
    boolean multiRound = false;

    /* 回合结束 */
    boolean showingResult;

    /* 加载中 */
    boolean loading;

    /* 加载指示 */
    boolean blinkOn;

    /* 游戏线程 */
    Thread gameThread;

    /* 切换后的旧线程 */
    Thread previousThread;

    /* 开场动画 */
    int introProgress;

    /** 是否处于后台 */
    boolean hidden;

    /**
     * Set from mode == MODE_PRACTICE at the start of each play thread by setPracticeMode.
     */
    boolean practiceMode;

    /* 是否收到回放 */
    boolean replayReceived;

    /** 本局开始后经过的毫秒数 */
    int frameDelta;

    /** 按键历史，环形缓冲 */
    int[] keyHistory = new int[KEY_HISTORY_LENGTH];

    /** 当前历史游标 */
    int historyIndex;

    /** 当前帧按键 */
    int currentKeys;

    /* 当前轮到第几位玩家，从0开始 */
    int roundStep;

    /** 分数板 */
    int[] scores;

    /** 出场顺序 */
    byte[] turnOrder;

    /* 最终排序 */
    byte[] rankOrder;

    /* 回放列表对应的记录id */
    int[] recordIds;

    /* 存档数 */
    int replayCount;

    /* 录像开始时间 */
    Calendar clock;

    /** 是否当前游戏是播放回放 */
    boolean replaying;

    /* 当前是否正在录像 */
    boolean recording;

    /* 回放用户名字 */
    String replayName;

    /** 按键记录，每项为 帧号<<3|按键编号 */
    short[] inputLog;

    /** 已记录或已回放的条数 */
    int inputLogLength;

    /** 命令 */
    Command[] currentCommands;

    /**
     * Commands of infoForm; either one returns to the canvas in commandAction, and only the save
     * command stores the replay.
     */
    Command cmdSaveReplay;
    Command cmdDiscardReplay;

    /**
     * Title menu. Index 0 (continue) is only added while multiRound is true, because changeState
     * passes fromIndex 1 otherwise.
     */
    Command[] mainCommands;
    Command cmdContinue;
    Command cmdAllEvents;    // 对应MODE_xxxx
    Command cmdOneEvent;
    Command cmdPracticeMode;
    Command cmdReplays;
    Command cmdRecords;
    Command cmdHighScores;
    Command cmdSettings;
    Command cmdInfo;
    Command cmdExit;

    /**
     * Event selection menu: next, event info and the shared Back; the records screen adds only the
     * Back by starting at index 2.
     */
    Command[] selectCommands;
    Command cmdNext;
    Command cmdEventInfo;

    /**
     * Player edit menu: next player, role info and the shared Back.
     */
    Command[] editCommands;
    Command cmdEditNext;
    Command cmdShowRole;

    /**
     * Commands on replayList for play, send and delete, built from three consecutive text ids.
     */
    Command[] replayCommands;
    Command cmdPlayReplay;
    Command cmdShowSend;
    Command cmdDeleteReplay;
    Command cmdConfirmSend;
    Command cmdBack;

    Command cmdSpare;

    /**
     * Menu used while a round is running, installed by nextRound; it holds the info command and a
     * return to the title.
     */
    Command[] fightCommands;
    Command cmdToTitle;

    /** 提示表单 */
    Form resultForm;

    /** 询问是否保存回放的表单 */
    Form infoForm;

    /** 设置界面 */
    Form settingsForm;

    /** 名称 */
    Form nameForm;

    /* 发送回放界面 */
    Form sendForm;

    /** 玩家人数选择界面 */
    List countList;

    /* 人数选择后的选项列表 */
    List modeList;

    /** 历史回放 */
    List replayList;

    /* 设置界面选项 */
    ChoiceGroup settingsGroup;

    /* 背景音乐选项 */
    ChoiceGroup soundGroup;

    ChoiceGroup extraGroup;

    Gauge progressGauge;

    /**
     * One field per possible player name; when a player count is chosen, only the first
     * playerCount fields are appended to nameForm.
     */
    TextField[] nameFields;
    /**
     * Phone number that sendReplay uses to address the SMS.
     */
    TextField phoneField;

    /**
     * Screen last passed to showScreen; paint only draws while it is this canvas, and changeState
     * skips setCurrent when it already matches.
     */
    Displayable currentScreen;

    /**
     * One prerendered full-screen card per role, built by loadAssets and drawn on the edit screen
     * for midlet.roles[editIndex]; a non-null value also tells loadAssets that assets are already
     * loaded.
     */
    Image[] frames;
    Image splashImage;
    /**
     * Player name rendered as an image at the start of each round, or the replay owner's name
     * during playback; cleared when the play thread ends.
     */
    Image nameBanner;
    /**
     * One yellow image per character of DIGIT_GLYPHS, in the same order, used by drawDigits.
     */
    Image[] digitImages;
    Image iconImage;
    /**
     * Title screen background, loaded lazily by loadAssets and dropped by releaseImages.
     */
    Image backdrop;

    /** 加载中指示小图标 */
    Image blinkIcon;

    /** 回放徽标 */
    Image replayBadge;

    /* 背景图 */
    Image stageBackground;

    /** 光标 */
    Sprite[] cursorSprites;

    /**
     * Holds the two cursor sprites drawn on the selection, edit and records screens.
     */
    LayerManager spriteLayers;
    /**
     * Holds the splash tile layer; it exists only while the splash thread runs.
     */
    LayerManager tileLayers;

    /**
     * 13 by 10 cells of 8 by 8 pixels, filled with a single tile index on each splash frame.
     */
    TiledLayer tileMap;

    Font largeFont;
    Font smallFont;

    /**
     * drawDigits looks up each character here by indexOf, so the text it draws may only contain
     * these characters.
     */
    final static String DIGIT_GLYPHS = "0123456789:/+";

    int[] spareInts;
    int[] spareBuffer;
    /**
     * Built once in initScreens; the selection loop reads it as a signed offset to sway the
     * cursors.
     */
    byte[] waveTable;

    /** 当前播放的音乐 */
    Player musicPlayer;

    /**
     * Player last handed to playSfx; stopMusic stops it and clears the reference.
     */
    Player sfxPlayer;

    /** 背景音乐记录当前播放进度 - current music的媒体时间 */
    long musicPosition;

    /** LED闪烁模式 */
    static final int ledPatterns[] = {10, 0, 7, 4, 2, 5, 6};

    /** 关灯线程 */
    Thread ledThread;

    /** 闪灯持续时间 负数代表常亮 */
    int ledDurationMs;

    Graphics scratchGraphics;

    /**
     * Bitmask of GameCanvas *_PRESSED flags, set by pressGameKey and cleared by keyReleased,
     * returned by the overridden getKeyStates.
     */
    int keyMask;

    /**
     * Passing false to GameCanvas keeps key events flowing to keyPressed and keyReleased; screens
     * and images are built later by initScreens and loadAssets.
     */
    public BattleCanvas(GameMidlet baseMidlet) {
        super(false);
        midlet = baseMidlet;
    }

    /**
     * Closes any earlier background player so only one is kept; a loop count of -1 repeats without
     * end, and any media failure is swallowed, leaving the game silent.
     */
    void playMusic(String resource, boolean loop) {
        if (!musicOn) {
            return;
        }
        try {
            if (musicPlayer != null) {
                musicPlayer.close();
            }
            musicPlayer = Manager.createPlayer(resource);
            musicPlayer.realize();
            musicPlayer.prefetch();
            musicPlayer.setLoopCount(loop ? -1 : 1);
            musicPlayer.start();
        } catch (Exception e) {
        }
    }

    /**
     * Realizes and prefetches a player without starting it, ready for playSfx; returns null when
     * music is off or the media cannot be created.
     */
    Player createPlayer(String resource) {
        if (!musicOn) {
            return null;
        }
        try {
            Player player = Manager.createPlayer(resource);
            player.realize();
            player.prefetch();
            return player;
        } catch (Exception e) {
            return null;
        }
    }

    /** 播放音效 */
    void playSfx(Player player) {
        if (!musicOn || !backgroundMusicOn) {
            return;
        }
        try {
            if (musicPlayer != null) {
                musicPosition = musicPlayer.getMediaTime();
            } else {
                musicPosition = -1;
            }
            sfxPlayer = player;
            sfxPlayer.start();
        } catch (Exception e) {
        }
    }

    /**
     * Vibrates only when vibrationOn is set.
     */
    void vibrate() {
        if (vibrationOn) {
            Vibrator.triggerVibrator(50);
        }
    }

    /**
     * Gated by vibrationOn, not lightOn. A positive duration starts a timer thread on this
     * Runnable that run() recognises through ledThread. A zero or negative duration leaves the
     * pattern running until stopLed, and clearing ledThread makes any pending timer skip its stop.
     */
    void flashLed(int index, int durationMs) {
        if (vibrationOn) {
            try {
                Ledcontrol.playPattern(ledPatterns[index]);
                if (durationMs > 0) {
                    ledDurationMs = durationMs;
                    ledThread = new Thread(this);
                    ledThread.start();
                } else {
                    ledThread = null;
                }
            } catch (Exception e) {
            }
        }
    }

    void stopLed() {
        Ledcontrol.stopPattern();
    }

    /**
     * Resets musicPosition to -1, closes the background player, stops the effect player, and drops
     * both references so later calls start fresh.
     */
    void stopMusic() {
        try {
            musicPosition = -1;
            if (musicPlayer != null) {
                musicPlayer.close();
            }
            if (sfxPlayer != null) {
                sfxPlayer.stop();
            }
            musicPlayer = sfxPlayer = null;
        } catch (Exception e) {
        }
    }

    void showScreen(Displayable screen) {
        currentScreen = screen;
        Display.getDisplay(midlet).setCurrent(screen);
    }

    /**
     * Builds fonts, digit images, every form, list and command, and registers the SMS listener.
     * events must be loaded before reloadReplayList, which needs events[n].getDefaultIcon, and
     * replayList must exist before that call because reloadReplayList empties it.
     */
    void initScreens() {
        // Right-to-left layout is on when text 10 is exactly "1"; renderText then mirrors
        // highlighted segments.
        rightToLeft = midlet.getText(10).equals("1");

        largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);

        // Chinese locales get the medium system font for readability; all others get a small bold
        // monospace font.
        String locale = System.getProperty("microedition.locale");
        boolean zh = locale != null && locale.startsWith("zh");
        smallFont = zh ? Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM)
                : Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);

        waveTable = BaseMidlet.makeWaveTable(64);

        blinkIcon = midlet.createImageFromBytes(5);
        // Only the first piece is kept, since a single letter always fits within one 200-pixel
        // piece.
        replayBadge = renderText("R", smallFont, 0xff0000, 0)[0];

        /* 数字图片 */
        int length = DIGIT_GLYPHS.length();
        digitImages = new Image[length];
        for (int i = 0; i < length; ++i) {
            digitImages[i] = renderText(DIGIT_GLYPHS.substring(i, i + 1), smallFont, yellowColor, 0)[0];
        }

        events = midlet.getScreens();

        setCommandListener(this);
        // Creates ten commands from texts 210 to 219, then replaces the tenth with a BACK-type
        // exit command so it sits on the back key.
        mainCommands = makeCommands(210, 10);
        cmdContinue = mainCommands[0];
        cmdAllEvents = mainCommands[1];
        cmdOneEvent = mainCommands[2];
        cmdPracticeMode = mainCommands[3];
        cmdRecords = mainCommands[4];
        cmdHighScores = mainCommands[5];
        cmdReplays = mainCommands[6];
        cmdSettings = mainCommands[7];
        cmdInfo = mainCommands[8];
        mainCommands[9] = cmdExit = new Command(midlet.getText(219), Command.BACK, 1);

        // The empty item gives index 0 for showNotice to replace with set(0, ...).
        resultForm = new Form(midlet.getText(218));
        resultForm.append("");
        resultForm.addCommand(cmdBack = new Command(midlet.getText(12), Command.BACK, 1));
        resultForm.setCommandListener(this);

        // Same placeholder pattern as resultForm, filled by showInfo.
        infoForm = new Form("");
        infoForm.append("");
        infoForm.addCommand(cmdSaveReplay = new Command(midlet.getText(0), Command.OK, 1));
        infoForm.addCommand(cmdDiscardReplay = new Command(midlet.getText(1), Command.CANCEL, 1));
        infoForm.setCommandListener(this);

        // Checkbox indices 0, 1 and 2 feed musicOn, vibrationOn and lightOn in itemStateChanged;
        // in soundGroup, index 0 means backgroundMusicOn.
        settingsForm = new Form(midlet.getText(217));
        settingsForm.append(settingsGroup = new ChoiceGroup(null, Choice.MULTIPLE,
                new String[]{midlet.getText(220), midlet.getText(221), midlet.getText(222)}, null));
        settingsForm.append(soundGroup = new ChoiceGroup(midlet.getText(235), Choice.EXCLUSIVE,
                new String[]{midlet.getText(236), midlet.getText(237)}, null));

        settingsForm.addCommand(cmdBack);
        settingsForm.setCommandListener(this);
        settingsForm.setItemStateListener(this);

        // The third slot reuses cmdBack, so one Back command object serves every screen and
        // commandAction tells them apart by state and source.
        selectCommands = makeCommands(231, 3);
        cmdNext = selectCommands[0];
        cmdEventInfo = selectCommands[1];
        selectCommands[2] = cmdBack;

        // Rows read "1" up to NAME_COUNT, so the selected index plus one gives the player count.
        countList = new List(midlet.getText(240), Choice.IMPLICIT);
        countList.addCommand(cmdBack);
        countList.setCommandListener(this);
        for (int count = 1; count <= GameMidlet.NAME_COUNT; count++) {
            countList.append(count + "", null);
        }

        // Row 0 leads to the role edit screen and row 1 to the name form.
        modeList = new List(midlet.getText(211), Choice.IMPLICIT);
        modeList.append(midlet.getText(241), null);
        modeList.append(midlet.getText(242), null);
        modeList.addCommand(cmdBack);
        modeList.setCommandListener(this);

        nameForm = new Form(midlet.getText(242));
        nameFields = new TextField[GameMidlet.NAME_COUNT];
        for (int i = 0; i < GameMidlet.NAME_COUNT; i++) {
            // Each field is prefilled with the stored name, holds at most 12 characters and uses
            // constraint 0 (TextField.ANY).
            nameFields[i] = new TextField(midlet.getText(243 + i), midlet.names[i], 12, 0);
        }
        nameForm.addCommand(cmdBack);
        nameForm.setCommandListener(this);

        editCommands = makeCommands(231, 3);
        cmdEditNext = editCommands[0];
        cmdShowRole = editCommands[1];
        editCommands[2] = cmdBack;

        /* 回放列表 */
        replayList = new List(midlet.getText(216), List.IMPLICIT);
        // Uses texts 271 to 273 in the order play, send, delete.
        replayCommands = makeCommands(271, 3);
        cmdPlayReplay = replayCommands[0];
        cmdShowSend = replayCommands[1];
        cmdDeleteReplay = replayCommands[2];
        replayList.addCommand(cmdPlayReplay);
        replayList.addCommand(cmdShowSend);
        replayList.addCommand(cmdDeleteReplay);
        replayList.addCommand(cmdBack);
        replayList.setCommandListener(this);
        reloadReplayList();

        fightCommands = new Command[2];
        fightCommands[0] = cmdInfo;
        fightCommands[1] = cmdToTitle = new Command(midlet.getText(233), Command.SCREEN, 1);

        /* 发送回放界面 */
        sendForm = new Form(midlet.getText(225));
        // Phone entry limited to 30 characters with the PHONENUMBER constraint.
        sendForm.append(phoneField = new TextField(midlet.getText(226), null, 30, TextField.PHONENUMBER));
        sendForm.addCommand(cmdConfirmSend = new Command(midlet.getText(19), Command.SCREEN, 1));
        sendForm.addCommand(cmdBack);
        sendForm.setCommandListener(this);

        // Listens on smsPort so that incoming messages reach receiveData.
        Connection conn = new Connection("SMS:0815:" + smsPort);
        conn.setListener(this);
    }

    /**
     * Builds count SCREEN commands from consecutive text ids; for example (231, 3) uses texts 231,
     * 232 and 233.
     */
    Command[] makeCommands(int nameId, int count) {
        Command[] commands = new Command[count];
        for (int i = 0; i < count; i++) {
            commands[i] = new Command(midlet.getText(nameId + i), Command.SCREEN, 1);
        }
        return commands;
    }

    /** 重设命令 下标从fromIndex开始的都使用指定的命令 */
    void setMenuCommands(Command[] commands, int fromIndex) {
        if (currentCommands != null) {
            for (int i = 0; i < currentCommands.length; i++) {
                removeCommand(currentCommands[i]);
            }
        }
        if ((currentCommands = commands) != null) {
            for (int i = fromIndex; i < currentCommands.length; i++) {
                addCommand(currentCommands[i]);
            }
        }
    }

    /**
     * Each assignment inside a condition stores the flag and then acts only when it is false.
     * Light is always switched explicitly. With refresh set, the flags are pushed back into the
     * checkboxes; itemStateChanged passes false because the checkboxes are already the source.
     */
    void applySettings(boolean music, boolean vibration, boolean light, boolean backgroundMusic, boolean refresh) {
        if (!(musicOn = music)) {
            stopMusic();
        }
        if (!(vibrationOn = vibration)) {
            stopLed();
        }
        if (!(lightOn = light)) {
            Light.setLightOff();
        } else {
            Light.setLightOn();
        }
        backgroundMusicOn = backgroundMusic;
        if (refresh) {
            settingsGroup.setSelectedIndex(0, musicOn);
            settingsGroup.setSelectedIndex(1, vibrationOn);
            settingsGroup.setSelectedIndex(2, lightOn);
            soundGroup.setSelectedIndex(backgroundMusicOn ? 0 : 1, true);
        }
    }

    /**
     * Synchronized and runs once until releaseImages clears frames. loading stays set throughout,
     * and each flushFrame lets paintFrame blink the loading icon between slow steps.
     */
    synchronized void loadAssets() {
        if (frames != null) {
            return;
        }
        loading = true;

        if (backdrop == null) {
            backdrop = midlet.loadImageFile("/sg.png");
        }

        flushFrame();

        BaseMidlet.loadResources(this, "/res.raw");
        flushFrame();

        // Forces every event picture to be created so the selection screen can draw it without
        // loading.
        for (int i = 0; i < events.length; i++) {
            events[i].getPicture(true);
            flushFrame();
        }

        stageBackground = midlet.createImageFromBytes(16);
        flushFrame();

        // Each role card is the stage background, the role image from resource 17 + i, a heading,
        // the role name from text 251 + i (the same id cmdShowRole shows) and the role's two
        // stats.
        frames = new Image[GameMidlet.ROLE_COUNT];
        for (int i = 0; i < GameMidlet.ROLE_COUNT; i++) {
            frames[i] = Image.createImage(getWidth(), getHeight());
            Graphics g = frames[i].getGraphics();
            Image image = midlet.createImageFromBytes(17 + i);
            g.drawImage(stageBackground, 0, 0, Graphics.LEFT | Graphics.TOP);
            g.drawImage(image, 0, 0, Graphics.LEFT | Graphics.TOP);
            g.setFont(smallFont);
            drawOutlinedText(g, midlet.getText(250), getWidth() / 2, 2, Graphics.TOP | Graphics.HCENTER, yellowColor);
            drawOutlinedText(g, midlet.getText(251 + i), 70, 30, Graphics.BOTTOM | Graphics.HCENTER, limeColor);
            drawOutlinedText(g, "STR: " + GameMidlet.STATS[i][0], 70, 44, Graphics.BOTTOM | Graphics.HCENTER, greenColor);
            drawOutlinedText(g, "DEX: " + GameMidlet.STATS[i][1], 70, 56, Graphics.BOTTOM | Graphics.HCENTER, greenColor);
            flushFrame();
        }

        // Sprites are only created when missing; the second one uses the Sprite copy constructor,
        // so it shares the first one's image and 10 by 9 frames.
        if (spriteLayers == null) {
            spriteLayers = new LayerManager();
            cursorSprites = new Sprite[2];

            cursorSprites[0] = new Sprite(midlet.createImageFromBytes(3), 10, 9);
            cursorSprites[0].setVisible(false);
            spriteLayers.append(cursorSprites[0]);

            cursorSprites[1] = new Sprite(cursorSprites[0]);
            cursorSprites[1].setVisible(false);
            spriteLayers.append(cursorSprites[1]);
        }

        flushFrame();

        loading = false;
    }

    /** 游戏开始前清除缓存的图片 */
    void releaseImages() {
        backdrop = null;
        stageBackground = null;
        frames = null;
        spriteLayers = null;
        cursorSprites = null;
        for (int i = 0; i < events.length; i++) {
            if (i != eventIndex) {
                events[i].picture = null;
            }
        }
        System.gc();
    }

    /** 回到state状态 */
    void returnToState(int target) {
        this.returnState = target;
        /* 终止当前线程，线程结束后切换到该状态 */
        stopGameThread();
    }

    /** 直接跳转到该状态 */
    void changeState(int targetState) {
        int previousState = state;
        setMenuCommands(null, 0);
        splashImage = null;
        stopGameThread();
        state = targetState;
        // A replay received via SMS is announced first. showNotice records TITLE as the return
        // state, so it is overwritten afterwards to make Back open the replay list.
        if (state == STATE_TITLE && replayReceived) {
            replayReceived = false;
            showNotice(midlet.getText(216), midlet.getText(224));
            noticeReturnState = STATE_REPLAY_LIST;
            return;
        }
        Displayable screen = this;
        switch (state) {
            default:
                break;
            /** 开场 */
            case STATE_SPLASH:
                startThread();
                break;
            case STATE_TITLE:
                flashLed(4, -1);
                playMusic(titleMusicPath, true);
                loadAssets();
                // Continue is offered only while multiRound is set, that is, while a multi-player
                // match is unfinished.
                setMenuCommands(mainCommands, multiRound ? 0 : 1);
                break;
            case STATE_EDIT_PLAYER:
                setMenuCommands(editCommands, 0);
                playMusic(chooseMusicPath, true);
                startThread();
                break;
            /** 角色选择 */
            case STATE_SELECT_EVENT:
                setMenuCommands(selectCommands, 0);
                playMusic(chooseMusicPath, true);
                startThread();
                break;
            case STATE_PICK_COUNT:
                // Backing out of the edit screen lands on the mode list; arriving from the title
                // lands on the count list.
                if (previousState == STATE_EDIT_PLAYER) {
                    screen = modeList;
                } else {
                    screen = countList;
                }
                break;
            case STATE_PLAY:
                // Cleared so paintFrame draws nothing for play until the play thread picks the
                // event.
                currentEvent = null;
                startThread();
                break;
            /* 本轮结果 */
            case STATE_RECORDS:
            case STATE_HIGH_SCORES:
                flashLed(3, -1);
                playMusic(chooseMusicPath, true);
                startThread();
                break;
            /* 最终结果 */
            case STATE_FINAL:
                flashLed(3, -1);
                playMusic(chooseMusicPath, true);
                loadAssets();
                // The final ranking has only Back, which commandAction maps to STATE_RESTART.
                addCommand(cmdBack);
                break;
            case STATE_REPLAY_LIST:
                screen = replayList;
                break;
            case STATE_RESTART:
                startThread();
        }
        if (currentScreen != screen) {
            showScreen(screen);
        }
        flushFrame();
    }

    /**
     * While hidden, paint draws nothing and the loops skip repaints; the play loop also stops
     * advancing the game and tick.
     */
    public void hideNotify() {
        hidden = true;
    }

    public void showNotify() {
        hidden = false;
    }

    /**
     * Remembers the current state as the target for Back on resultForm.
     */
    void showNotice(String title, String message) {
        noticeReturnState = state;
        resultForm.setTitle(title);
        resultForm.set(0, new StringItem(null, message));
        showScreen(resultForm);
    }

    /**
     * Does not touch noticeReturnState; both infoForm commands simply return to the canvas.
     */
    void showInfo(String title, String message) {
        infoForm.setTitle(title);
        infoForm.set(0, new StringItem(null, message));
        showScreen(infoForm);
    }

    void setPracticeMode(boolean on) {
        practiceMode = on;
    }

    /** 启动背景线程 */
    public void startThread() {
        gameThread = new Thread(this);
        gameThread.start();
    }

    /** 停止线程 */
    public void stopGameThread() {
        if (gameThread != null) {
            previousThread = gameThread;
            gameThread = null;
            /** 结束时停止音乐 以及 灯 */
            stopMusic();
            stopLed();
        }
    }

    /**
     * Interruptions end the sleep early and are ignored.
     */
    void sleepMs(int ms) {
        try {
            Thread.currentThread().sleep(ms);
        } catch (Exception e) {
        }
    }

    /**
     * Index 0 is the current entry and 1 the one before it; adding the length keeps the modulo
     * non-negative. Example: historyIndex 2, index 5 gives (2 + 10 - 5) % 10 = 7.
     */
    int keyHistoryAt(int index) {
        return keyHistory[(historyIndex + keyHistory.length - index) % keyHistory.length];
    }

    /**
     * -1 never equals a key mask, so the play loop treats the next frame's keys as a change and
     * logs them.
     */
    void clearCurrentKey() {
        keyHistory[historyIndex] = -1;
    }

    /** 随机出场顺序 */
    void shuffleTurnOrder() {
        scores = new int[midlet.playerCount];
        turnOrder = new byte[midlet.playerCount];
        rankOrder = new byte[midlet.playerCount];
        for (int i = 0; i < midlet.playerCount; ++i) {
            turnOrder[i] = (byte) i;
        }

        /* 洗牌之 */
        if (midlet.shuffleTurns) {
            for (int i = 0; i < midlet.playerCount; i++) {
                byte swapIndex = (byte) BaseMidlet.randomInt(midlet.playerCount);
                byte b = turnOrder[i];
                turnOrder[i] = turnOrder[swapIndex];
                turnOrder[swapIndex] = b;
            }
        }
        roundStep = 0;
    }

    /** 下一场战斗 */
    void nextRound() {
        if (roundStep < midlet.playerCount) {
            // A live game takes the player from turnOrder and, when recording, starts a fresh
            // 500-entry log and a timestamp for the replay.
            if (!replaying) {
                editIndex = turnOrder[roundStep];
                nameBanner = renderText(midlet.names[editIndex], smallFont, 0xffffff, 0)[0];
                if (recording) {
                    clock = Calendar.getInstance();
                    inputLog = new short[500];
                    inputLogLength = 0;
                }
            } else {
                // Playback always uses slot 0, because loadReplay sized the arrays for one player
                // and put the role in roles[0].
                editIndex = 0;
                nameBanner = renderText(replayName, smallFont, 0xffffff, 0)[0];
            }

            setMenuCommands(fightCommands, 0);

            currentEvent.scores[editIndex] = 0;
            currentEvent.resetRound();
            showingResult = false;
        } else { /* 该角色最后一轮表演结束，显示该轮结果 */
            /* 对于MODE_ALL_EVENTS 还有其他角色没表演 */
            if (mode == MODE_ALL_EVENTS) {
                roundStep = 0;
                if (++eventIndex == events.length) {
                    /* 全部角色都表演结束 最终排名 */
                    eventIndex = 0;
                    sortByScore(scores, midlet.playerCount);
                    multiRound = false;
                    // Called from inside the play thread, so clearing gameThread ends its loop,
                    // and run() then calls changeState(returnState).
                    returnToState(STATE_FINAL);
                } else {
                    /* 进行下一轮角色 */
                    returnToState(STATE_PLAY);
                }
            } else {
                multiRound = false;
                returnToState(STATE_RECORDS);
            }
        }
    }

    /** 分数降序排序 */
    void sortByScore(int[] scores, int max) {
        for (int i = 0; i < max; i++) {
            rankOrder[i] = turnOrder[i];
        }
        /* 按分数降序排序 */
        for (int i = 0; i < max - 1; ++i) {
            for (int j = 0; j < max - 1 - i; ++j) {
                if (scores[rankOrder[j + 1]] > scores[rankOrder[j]]) {
                    byte b = rankOrder[j];
                    rankOrder[j] = rankOrder[j + 1];
                    rankOrder[j + 1] = b;
                }
            }
        }
    }

    /* 某回合 分数计算 */
    void finishRound() {
        blinkOn = true;
        loading = true;
        flushFrame();
        if (!replaying && mode != MODE_PRACTICE) {
            midlet.addEventRecord(eventIndex, currentEvent.scores[editIndex], midlet.names[editIndex]);
        }
        scores[editIndex] += currentEvent.scores[editIndex];
        roundStep++;
        // Only the first roundStep entries are ranked, which are the players who have already
        // played this event.
        sortByScore(currentEvent.scores, roundStep);
        loading = false;
        showingResult = true;
        turnTimerMs = 5000;

        /* 回合结束后移除菜单命令 */
        setMenuCommands(null, 0);

        /* 询问是否保存回放 */
        if (recording) {
            if (replayCount < MAX_REPLAYS) {
                showInfo(midlet.getText(216), midlet.getText(229));
            }
        }
    }

    /**
     * Any key on the splash stops its thread, and the splash code then moves to the title; in
     * every other state the key is added to keyMask.
     */
    public void keyPressed(int keyCode) {
        getGameAction(keyCode);
        if (state == STATE_SPLASH) {
            stopGameThread();
        } else {
            pressGameKey(keyCode);
        }
    }

    public void itemStateChanged(Item item) {
        applySettings(
                settingsGroup.isSelected(0),
                settingsGroup.isSelected(1),
                settingsGroup.isSelected(2),
                soundGroup.getSelectedIndex() == 0, false);
    }

    /**
     * Synchronized so menu actions do not interleave. infoForm is tested first so its OK and
     * CANCEL never reach other branches, and Back is handled before the countList and modeList
     * branches, so those branches only see list selections.
     */
    public synchronized void commandAction(Command c, Displayable d) {
        if (d == infoForm) {
            showScreen(this);
            if (c == cmdSaveReplay) {
                /* 保存当前回放 */
                saveReplay(null, true);
            }
        } else if (c == cmdContinue) {
            changeState(STATE_PLAY);
        } else if (c == cmdAllEvents || c == cmdOneEvent || c == cmdPracticeMode) {
            mode = (c == cmdAllEvents) ? MODE_ALL_EVENTS : (c == cmdOneEvent) ? MODE_ONE_EVENT : MODE_PRACTICE;
            // All-events mode chooses the player count first; one-event and practice modes choose
            // the event first.
            changeState((mode == MODE_ALL_EVENTS) ? STATE_PICK_COUNT : STATE_SELECT_EVENT);
        } else if (c == cmdHighScores) {
            changeState(STATE_HIGH_SCORES);
        } else if (c == cmdRecords) {
            changeState(STATE_RECORDS);
        } else if (c == cmdReplays) {
            if (replayCount > 0) {
                changeState(STATE_REPLAY_LIST);
            } else {
                showNotice(midlet.getText(216), midlet.getText(223));
            }
        } else if (c == cmdSettings) {
            showScreen(settingsForm);
        } else if (c == cmdInfo) {
            // During play the notice shows the current event's text at getTextIndex() + 2;
            // elsewhere it shows the about text with the version label.
            if (state == STATE_PLAY) {
                showNotice(midlet.getText(218), midlet.getText(currentEvent.getTextIndex() + 2));
            } else {
                showNotice(midlet.getText(218),
                        midlet.getText(200) + "\n" + midlet.versionLabel + "0.01");
            }
        } else if (c == cmdBack) {
            if (d == resultForm) {
                // During play, Back on a notice just returns to the canvas and the play thread
                // keeps running.
                if (state == STATE_PLAY) {
                    showScreen(this);
                } else {
                    if (gameThread != null) {
                        returnToState(noticeReturnState);
                    } else {
                        changeState(noticeReturnState);
                    }
                }
            } else if (state == STATE_PICK_COUNT) {
                // Back on the name form stores the typed names for the chosen player count and
                // returns to the mode list without changing state.
                if (d == nameForm) {
                    for (int i = 0; i < midlet.playerCount; i++) {
                        midlet.names[i] = nameFields[i].getString();
                    }
                    showScreen(modeList);
                    return;
                }
                if (d == modeList) {
                    showScreen(countList);
                } else {
                    // Back from the count list goes to event selection in one-event mode and to
                    // the title otherwise.
                    if (mode == MODE_ONE_EVENT) {
                        changeState(STATE_SELECT_EVENT);
                    } else {
                        changeState(STATE_TITLE);
                    }
                }
            } else if (state == STATE_EDIT_PLAYER) {
                // Back on the first player leaves the edit screen; on later players it steps back
                // one player.
                if (editIndex == 0) {
                    if (mode != MODE_PRACTICE) {
                        returnToState(STATE_PICK_COUNT);
                    } else {
                        returnToState(STATE_SELECT_EVENT);
                    }
                } else {
                    editIndex--;
                }
            } else if (state == STATE_RECORDS || state == STATE_SELECT_EVENT) {
                returnToState(STATE_TITLE);
            } else {
                if (d == sendForm) {
                    changeState(STATE_REPLAY_LIST);
                } else if (state == STATE_FINAL) {
                    changeState(STATE_RESTART);
                } else {
                    changeState(STATE_TITLE);
                }
            }
        } else if (c == cmdExit) {
            midlet.destroyApp(false);
            midlet.notifyDestroyed();
        } else if (c == cmdNext) {
            // Practice skips the count and name screens and plays with the current playerCount.
            if (mode == MODE_PRACTICE) {
                shuffleTurnOrder();
                returnToState(STATE_PLAY);
            } else {
                returnToState(STATE_PICK_COUNT);
            }
        } else if (c == cmdEventInfo) {
            showNotice(events[eventIndex].getCurrentText(), events[eventIndex].getNextText());
        } else if (d == countList) {
            // Example: selecting the third row sets 3 players, and nameForm is rebuilt with
            // exactly the first three fields.
            midlet.playerCount = countList.getSelectedIndex() + 1;
            modeList.setTitle(mode == MODE_ALL_EVENTS ? midlet.getText(211) : events[eventIndex].getCurrentText());
            while (nameForm.size() > 0) {
                nameForm.delete(0);
            }
            for (int i = 0; i < midlet.playerCount; ++i) {
                nameForm.append(nameFields[i]);
            }
            showScreen(modeList);
        } else if (d == modeList) {
            if (modeList.getSelectedIndex() == 0) {
                editIndex = 0;
                changeState(STATE_EDIT_PLAYER);
            } else {
                showScreen(nameForm);
            }
        } else if (c == cmdEditNext) {
            // After the last player, all-events mode restarts from the first event, the turn order
            // is drawn, and play starts when the edit thread exits.
            if (editIndex == midlet.playerCount - 1) {
                if (mode == MODE_ALL_EVENTS) {
                    eventIndex = 0;
                }
                shuffleTurnOrder();
                returnToState(STATE_PLAY);
            } else {
                editIndex++;
            }
        } else if (c == cmdShowRole) {
            // Role info uses text 251 + role as the title and 257 + role as the body.
            int i = midlet.roles[editIndex];
            showNotice(midlet.getText(251 + i), midlet.getText(257 + i));
        } else if (c == cmdToTitle) {
            returnToState(STATE_TITLE);
        } else if (c == cmdPlayReplay || (d == replayList && c == List.SELECT_COMMAND)) {
            // The replaying flag ignores repeated requests; the record itself is loaded by the
            // play thread.
            if (!replaying) {
                // 播放当前选中的回放
                replaying = true;
                roundStep = 0;
                changeState(STATE_PLAY);
            }
        } else if (c == cmdDeleteReplay) {
            // 从手机内存删除
            deleteReplay(recordIds[replayList.getSelectedIndex()]);
            if (replayCount == 0) {
                changeState(STATE_TITLE);
            }
        } else if (c == cmdShowSend) {
            showScreen(sendForm);
        } else if (c == cmdConfirmSend) {
            // 发送当前选中的回放
            sendReplay(phoneField.getString(), recordIds[replayList.getSelectedIndex()]);
        }
    }

    /**
     * One method serves both the LED timer and the state workers. A worker first joins the thread
     * it replaced, so two loops never drive the canvas at the same time.
     */
    public void run() {
        if (Thread.currentThread() == ledThread) {
            try {
                Thread.currentThread().sleep(ledDurationMs);
            } catch (Exception e) {
            }
            // Checked again after sleeping, so a newer flash, or one with no duration, cancels
            // this stop.
            if (Thread.currentThread() == ledThread) {
                stopLed();
            }
            return;
        }

        /** 等待之前的线程退出 */
        if (previousThread != null) {
            try {
                previousThread.join();
            } catch (Exception e) {
            }
            previousThread = null;
        }

        // The splash runs 80 frames of about 60 ms. k cycles 0 to 39: the tile index falls from 11
        // to 0, holds 0 (the empty tile), then rises 1 to 12. Example: k = 5 gives 6 and k = 30
        // gives 3. After frame 40 the image changes and the loop pauses 500 ms.
        if (state == STATE_SPLASH) {
            tileMap = new TiledLayer(13, 10, midlet.createImageFromBytes(4), 8, 8);
            tileLayers = new LayerManager();
            tileLayers.append(tileMap);

            splashImage = midlet.loadImageFile("/sm.png");
            int i = 0;
            while (gameThread == Thread.currentThread() && i < 80) {
                int k = (i % 40);
                int l;

                if (k <= 11) {
                    l = 11 - k;
                } else if (k > 27) {
                    l = k - 27;
                } else {
                    l = 0;
                }

                tileMap.fillCells(0, 0, 13, 10, l);
                flushFrame();

                sleepMs(60);
                if (++i == 40) {
                    splashImage = midlet.loadImageFile("/e.png");
                    sleepMs(500);
                }
            }

            /* 释放开机画面 */
            tileLayers = null;
            tileMap = null;
            // The title follows whether the splash finished or was skipped by a key.
            changeState(STATE_TITLE);

        } else if (state == STATE_EDIT_PLAYER || state == STATE_SELECT_EVENT || state == STATE_RECORDS) {
            // b counts animation frames and i holds the last polled key state.
            int b = 0;
            int i = 0;
            loadAssets();

            if (state == STATE_RECORDS) {
                setMenuCommands(selectCommands, 2);
            }

            while (gameThread == Thread.currentThread()) {
                // Scales the table value by 5/256 into a small horizontal sway; example: a value
                // of 64 gives 320 >> 8 = 1 pixel. The two cursors move in opposite directions.
                int x = waveTable[(b * 16) % 255] * 5 >> 8;
                // Animation frames switch every 10 loop passes: the left cursor alternates frames
                // 3 and 2, the right one frames 0 and 1.
                cursorSprites[0].setFrame(3 - ((b / 10) & 1));
                cursorSprites[0].setPosition(2 + x, getHeight() - 16);
                cursorSprites[0].setVisible(true);

                cursorSprites[1].setFrame((b / 10) & 1);
                cursorSprites[1].setPosition(getWidth() - 12 - x, getHeight() - 16);
                cursorSprites[1].setVisible(true);

                if (!hidden) {
                    flushFrame();
                }

                int h = i;
                i = getKeyStates();
                // Acts only when the key state changes, so a held key moves one step. Only a mask
                // of exactly LEFT or RIGHT counts; combined keys are ignored.
                if (i != h) {
                    if (state == STATE_SELECT_EVENT || state == STATE_RECORDS) {
                        if (i == LEFT_PRESSED) {
                            // Adding the length before the modulo wraps backwards; example with 4
                            // events: index 0 goes to 3.
                            eventIndex = (eventIndex + events.length - 1) % events.length;
                        } else if (i == RIGHT_PRESSED) {
                            eventIndex = (eventIndex + 1) % events.length;
                        }
                    } else if (state == STATE_EDIT_PLAYER) {
                        if (i == LEFT_PRESSED) {
                            midlet.roles[editIndex] = (midlet.roles[editIndex] + GameMidlet.ROLE_COUNT - 1) % GameMidlet.ROLE_COUNT;
                        } else if (i == RIGHT_PRESSED) {
                            midlet.roles[editIndex] = (midlet.roles[editIndex] + 1) % GameMidlet.ROLE_COUNT;
                        }
                    }
                }
                b++;
                sleepMs(50);
            }
            // null means stopped through stopGameThread; if another worker has already replaced
            // this one, it exits without switching.
            if (gameThread == null) {
                /* 线程被停止时切换到目标状态 */
                changeState(returnState);
            }

        } else if (state == STATE_PLAY) {
            // Replays decode their key log before the event starts. A live game records unless in
            // practice, and continues as multi-round when more than one player is taking part.
            if (replaying) {
                loadReplay(recordIds[replayList.getSelectedIndex()]);
            }

            /* 非回放、非练习且多于一名玩家时为多轮 */
            multiRound = !replaying && mode != MODE_PRACTICE && midlet.playerCount > 1;
            recording = !replaying && mode != MODE_PRACTICE;
            setPracticeMode(mode == MODE_PRACTICE);

            currentEvent = events[eventIndex];

            // Event music is named after the event icon. When backgroundMusicOn is set, it is
            // stopped right after media loading so that playSfx can play effects during the round.
            playMusic("/" + events[eventIndex].getIconName() + ".mid", true);
            releaseImages();

            /* 加载需要的资源 */
            currentEvent.loadMedia();
            if (backgroundMusicOn) {
                stopMusic();
            }

            // introProgress 100 skips the reveal animation in paintFrame, and returnState defaults
            // to the title for a stop from the menu.
            nextRound();
            introProgress = 100;
            returnState = STATE_TITLE;

            long baseTick = System.currentTimeMillis();
            /* 上一帧的时间 */
            long previousTick = baseTick;

            // tick counts only frames that ran while visible, and replay timing is keyed on it
            // rather than on wall time.
            tick = 0;
            while (Thread.currentThread() == gameThread) {
                long t = System.currentTimeMillis();
                frameDelta = (int) (t - baseTick);
                if (replaying) {
                    /* 需要在指定时间摁指定的键 */
                    if (inputLogLength < inputLog.length && tick == (inputLog[inputLogLength] >> 3)) {
                        int b = inputLog[inputLogLength++] & 7;
                        if (b == 0) {
                            currentKeys = 0;
                        } else if (b == 1) {
                            currentKeys = LEFT_PRESSED;
                        } else if (b == 2) {
                            currentKeys = RIGHT_PRESSED;
                        } else if (b == 3) {
                            currentKeys = UP_PRESSED;
                        } else if (b == 4) {
                            currentKeys = DOWN_PRESSED;
                        } else if (b == 5) {
                            currentKeys = GAME_A_PRESSED;
                        } else if (b == 6) {
                            currentKeys = GAME_B_PRESSED;
                        }
                    }
                } else {
                    currentKeys = getKeyStates();
                }

                // Only changes are logged, so the recorded state holds until the next entry. Any
                // mask not in the list, such as two keys together, is logged as 0, the same as no
                // key.
                if (currentKeys != keyHistory[historyIndex]) {
                    historyIndex = (historyIndex + 1) % keyHistory.length;
                    keyHistory[historyIndex] = currentKeys;
                    /* 录像时记录按键 */
                    if (recording) {
                        int n = 0;
                        if (currentKeys == LEFT_PRESSED) {
                            n = 1;
                        } else if (currentKeys == RIGHT_PRESSED) {
                            n = 2;
                        } else if (currentKeys == UP_PRESSED) {
                            n = 3;
                        } else if (currentKeys == DOWN_PRESSED) {
                            n = 4;
                        } else if (currentKeys == GAME_A_PRESSED) {
                            n = 5;
                        } else if (currentKeys == GAME_B_PRESSED) {
                            n = 6;
                        }

                        // The log grows in steps of 500 entries, copying the old contents.
                        if (inputLogLength >= inputLog.length) {
                            short sl[] = inputLog;
                            inputLog = new short[sl.length + 500];
                            System.arraycopy(sl, 0, inputLog, 0, sl.length);
                        }
                        // A short holds tick << 3 as a positive value for frames up to 4095.
                        inputLog[inputLogLength++] = (short) (tick << 3 | n);
                    }
                }

                if (!hidden) {
                    /* 后台运行中时，不更新 游戏中状态 */
                    int i = (int) (t - previousTick);
                    if (showingResult) { /* 得分页面 */
                        turnTimerMs -= i;
                        // When the countdown ends, a live game starts the next player, while a
                        // replay returns to the title.
                        if (turnTimerMs < 0) {
                            if (!replaying) {
                                nextRound();
                            } else {
                                returnState = STATE_TITLE;
                                stopGameThread();
                            }
                        }
                    } else {
                        // The game advances in a fixed 70 ms step, matching the frame pacing
                        // below.
                        currentEvent.update(70);
                    }
                    tick++;
                }
                previousTick = t;
                flushFrame();
                // Aims for 70 ms per frame with at least 20 ms of sleep. Example: a 15 ms frame
                // sleeps 55 ms, and a 60 ms frame sleeps 20 ms.
                sleepMs(Math.max(20, 70 - (int) (System.currentTimeMillis() - t)));
            }

            // Releases the event's images and the name banner after the loop, then clears the
            // playback flag so a new replay can be started.
            currentEvent.resultBackground = null;
            currentEvent.releaseImages();
            nameBanner = null;

            System.gc();

            introProgress = 0;
            replaying = false;

            if (gameThread == null) {
                changeState(returnState);
            }
        } else if (state == STATE_RESTART) {
            // Records the winner of the finished match, then shows the high score table.
            midlet.addWinnerScore();
            changeState(STATE_HIGH_SCORES);
        }
    }

    /**
     * Sets the percentage of the intro text revealed by paintFrame and repaints at once.
     */
    void setIntroProgress(int progress) {
        introProgress = progress;
        flushFrame();
    }

    /**
     * Draws eight black copies offset by one pixel around the text, then the text itself in the
     * given colour on top.
     */
    void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int color) {
        g.setColor(0);
        for (int x2 = -1; x2 <= 1; x2++) {
            for (int y2 = -1; y2 <= 1; y2++) {
                if (x2 != 0 || y2 != 0) {
                    g.drawString(text, x + x2, y + y2, anchor);
                }
            }
        }
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Centres the image on the canvas; a null image draws nothing.
     */
    public void drawImageCentered(Graphics g, Image image) {
        int width = getWidth();
        int height = getHeight();
        if (image != null) {
            g.drawImage(image, (width - image.getWidth()) / 2, (height - image.getHeight()) / 2,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * 把文本渲染为最宽200像素的图片，两个|之间的文字用高亮颜色绘制
     */
    synchronized Image[] renderText(String text, Font font, int color, int highlightColor) {

        String txt = text.replace('|', ' ');
        int fontSize = font.stringWidth(txt) + 2;
        Image[] images = new Image[fontSize / 200 + 1];

        int clipX = 0;
        int clipWidth = 200;
        int height = font.getHeight() + 2;

        for (int i = 0; i < images.length; i++) {
            if (fontSize < clipWidth) { // 该精灵不需要完整的宽度
                clipWidth = fontSize;
            }
            images[i] = Image.createImage(clipWidth, height);
            Graphics g = images[i].getGraphics();
            g.setColor(0xc00000);
            g.fillRect(0, 0, clipWidth, height);
            g.setFont(font);
            drawOutlinedText(g, txt, 1 - clipX, 1, Graphics.TOP | Graphics.LEFT, color);

            int k2 = 0;
            int j3;
            // Walks pairs of '|'. A segment starts at the width of the prefix up to and including
            // the opening bar, plus 1, and is redrawn in highlightColor; an unpaired bar ends the
            // loop. Right-to-left mode mirrors the position against the remaining width.
            for (g.setColor(highlightColor); (j3 = text.indexOf('|', k2)) != -1; k2 = j3 + 1) {
                int b = j3 + 1;
                int l3 = font.stringWidth(txt.substring(0, b)) + 1;
                j3 = text.indexOf('|', b);
                if (j3 == -1) {
                    break;
                }

                if (!rightToLeft) {
                    g.drawString(txt.substring(b, j3), l3 - clipX, 1, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawString(txt.substring(b, j3), fontSize - l3 - clipX + 1
                            - font.stringWidth(txt.substring(b, j3)), 1, Graphics.TOP | Graphics.LEFT);
                }
            }

            // Moves to the next 200-pixel slice of the same text.
            fontSize -= clipWidth;
            clipX += clipWidth;
        }
        return images;
    }

    /**
     * Adjusts y for BASELINE and x for RIGHT or HCENTER using the small font's width, then places
     * the glyph images. Each one advances by its width minus 2, so the outlines overlap.
     */
    void drawDigits(Graphics g, String text, int x, int y, int anchor) {
        int length = text.length();
        int height = digitImages[0].getHeight();
        y--;
        if ((anchor & Graphics.BASELINE) != 0) {
            y -= height - 2;
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= smallFont.stringWidth(text) + 1;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= (smallFont.stringWidth(text) + 2 - 1) / 2;
        }

        for (int i = 0; i < length; ++i) {
            int digit = DIGIT_GLYPHS.indexOf(text.charAt(i));
            g.drawImage(digitImages[digit], x, y, Graphics.TOP | Graphics.LEFT);
            x += digitImages[digit].getWidth() - 2;
        }
    }

    /**
     * Requests a repaint and waits until it has been painted, so worker loops draw synchronously.
     */
    void flushFrame() {
        repaint();
        serviceRepaints();
    }

    public void paint(Graphics g) {
        if (!hidden && currentScreen == this) {
            paintFrame(g);
        }
    }

    /**
     * Draws heading text nameIndex, then count rows in rankOrder order, 12 pixels apart from y =
     * 16, with the name on the left and result[player] on the right.
     */
    void drawRanking(Graphics g, int nameIndex, int[] result, int count) {
        int width = getWidth();
        drawOutlinedText(g, midlet.getText(nameIndex), width / 2, 1,
                Graphics.TOP | Graphics.HCENTER, 0xffffff);
        for (int i2 = 0; i2 < count; i2++) {
            drawOutlinedText(g, midlet.names[rankOrder[i2]], 5, 16 + i2 * 12,
                    Graphics.TOP | Graphics.LEFT, yellowColor);
            drawOutlinedText(g, result[rankOrder[i2]] + "", width - 5, 16 + i2 * 12,
                    Graphics.TOP | Graphics.RIGHT, limeColor);
        }
    }

    public void paintFrame(Graphics g) {
        int width = getWidth();
        int height = getHeight();

        switch (state) {
            case STATE_SPLASH:
                if (splashImage != null) {
                    drawImageCentered(g, splashImage);
                    tileLayers.paint(g, 0, 0);
                }
                break;
            case STATE_TITLE:
                drawImageCentered(g, backdrop);
                break;
            case STATE_SELECT_EVENT:
                drawImageCentered(g, events[eventIndex].getPicture(false));
                spriteLayers.paint(g, 0, 0);
                g.setFont(largeFont);
                drawOutlinedText(g, midlet.getText(230), width / 2, 2, Graphics.TOP | Graphics.HCENTER,
                        yellowColor);
                break;
            case STATE_PLAY:
                if (currentEvent != null) {
                    // Reveal animation: the yellow copy is clipped to introProgress percent of the
                    // text width over the green one. Example: w = 80 at 50 shows 40 pixels in
                    // yellow.
                    if (introProgress < 100) {
                        drawImageCentered(g, currentEvent.getPicture(true));
                        String battleText = midlet.getText(270);
                        int w = largeFont.stringWidth(battleText);
                        g.setFont(largeFont);
                        drawOutlinedText(g, battleText, width / 2, 20, Graphics.TOP | Graphics.HCENTER,
                                greenColor);
                        g.setClip((width - w) / 2, 0, introProgress * w / 100, height);
                        g.setColor(yellowColor);
                        g.drawString(battleText, width / 2, 20, Graphics.TOP | Graphics.HCENTER);
                    } else if (showingResult) {
                        g.setFont(smallFont);
                        drawImageCentered(g, currentEvent.getResultBackground(false));
                        drawRanking(g, 276, currentEvent.scores, roundStep);
                    } else {
                        currentEvent.paint(g);
                        if (replaying) {
                            // The replay badge shows on 4 of every 8 frames, so it blinks.
                            if ((tick & 7) < 4) {
                                g.drawImage(replayBadge, 1, height, Graphics.BOTTOM | Graphics.LEFT);
                            }
                        }
                    }
                }
                break;
            case STATE_EDIT_PLAYER:
                int index = midlet.roles[editIndex];
                g.drawImage(frames[index], 0, 0, Graphics.TOP | Graphics.LEFT);
                spriteLayers.paint(g, 0, 0);
                g.setFont(smallFont);
                drawOutlinedText(g, midlet.names[editIndex], width / 2, height - 1,
                        Graphics.BOTTOM | Graphics.HCENTER, yellowColor);
                break;
            case STATE_RECORDS:
                drawImageCentered(g, events[eventIndex].getPicture(false));
                if (spriteLayers != null) {
                    spriteLayers.paint(g, 0, 0);
                }
                g.setFont(smallFont);
                drawOutlinedText(g, midlet.getText(214), width / 2, 2, Graphics.TOP | Graphics.HCENTER,
                        yellowColor);
                int l = 22;
                int step = smallFont.getHeight() + 1;
                // An event without records shows text 234 instead of the list.
                if (events[eventIndex].count == 0) {
                    drawOutlinedText(g, midlet.getText(234), width / 2, l + step,
                            Graphics.TOP | Graphics.HCENTER, 0xffffff);
                } else {
                    for (int i = 0; i < events[eventIndex].count; i++) {
                        drawOutlinedText(g, "" + (i + 1), 8, l, Graphics.TOP | Graphics.RIGHT, 0xffffff);
                        drawOutlinedText(g, events[eventIndex].names[i], 11, l, Graphics.TOP | Graphics.LEFT, greenColor);
                        drawOutlinedText(g, "" + events[eventIndex].values[i], width - 3, l,
                                Graphics.TOP | Graphics.RIGHT, 0xffffff);
                        l += step;
                    }
                }
                break;
            case STATE_FINAL:
                drawImageCentered(g, stageBackground);
                g.setFont(smallFont);
                drawRanking(g, 277, scores, midlet.playerCount);
                break;
            case STATE_HIGH_SCORES:
                drawImageCentered(g, stageBackground);

                g.setFont(largeFont);
                drawOutlinedText(g, midlet.getText(215), width / 2, 2, Graphics.TOP | Graphics.HCENTER,
                        yellowColor);

                g.setFont(smallFont);
                l = 22;
                step = smallFont.getHeight() + 1;

                if (midlet.scoreCount == 0) {
                    drawOutlinedText(g, midlet.getText(234), width / 2, l + step,
                            Graphics.TOP | Graphics.HCENTER, 0xffffff);
                } else {
                    for (int i = 0; i < midlet.scoreCount; i++) {
                        drawOutlinedText(g, "" + (i + 1), 8, l, Graphics.TOP | Graphics.RIGHT, 0xffffff);
                        drawOutlinedText(g, midlet.scoreNames[i], 11, l,
                                Graphics.TOP | Graphics.LEFT, greenColor);
                        drawOutlinedText(g, "" + midlet.scoreValues[i], width - 3, l,
                                Graphics.TOP | Graphics.RIGHT, 0xffffff);
                        l += step;
                    }
                }
                break;
        }
        /* 绘制加载中的光圈 */
        if (loading) {
            // Toggled on each paint, so the loading icon appears every other repaint.
            blinkOn = !blinkOn;
            if (blinkOn) {
                g.drawImage(blinkIcon, width - 2, 2, Graphics.TOP | Graphics.RIGHT);
            }
        }
    }

    /**
     * Deletes the record and rebuilds the list so replayCount and recordIds stay in step; failures
     * are ignored.
     */
    void deleteReplay(int id) {
        try {
            RecordStore recordStore = RecordStore.openRecordStore(REPLAY_STORE_NAME, false);
            recordStore.deleteRecord(id);
            recordStore.closeRecordStore();
            reloadReplayList();
        } catch (Exception e) {
        }
    }

    /**
     * The record holds an event byte, a UTF name, a role byte, a timestamp long, a short count,
     * then count entries. An entry with both top bits set takes a second byte: for 201 followed by
     * 44, the delta is 256 | 44 = 300 and the key is 1. Deltas are summed back into absolute
     * frames. Returns null without changing any state if the data is invalid or unreadable.
     */
    byte[] loadReplay(int id) {
        try {
            RecordStore store = RecordStore.openRecordStore(REPLAY_STORE_NAME, false);
            byte[] buffer = store.getRecord(id);
            if (!isValidReplay(buffer)) {
                store.closeRecordStore();
                return null;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(buffer));
            eventIndex = in.readByte();
            mode = MODE_ONE_EVENT;
            replayName = in.readUTF();
            midlet.roles[0] = in.readByte();
            // Playback uses single-player arrays, matching editIndex 0 in nextRound.
            scores = new int[1];
            turnOrder = new byte[1];
            rankOrder = new byte[1];

            /* 跳过录制日期 */
            in.readLong();
            short count = in.readShort();
            inputLogLength = 0;
            inputLog = new short[count];
            int length = 0;
            for (int i = 0; i < count; i++) {
                int x = in.readByte() & 255;
                int b, k;
                if ((x & 192) == 192) {
                    k = ((x << 5) & 1792) | (in.readByte() & 255);
                    b = x & 7;
                } else {
                    k = x >> 3;
                    b = x & 7;
                }
                length += k;
                inputLog[i] = (short) (length << 3 | b);
            }
            store.closeRecordStore();
            return buffer;
        } catch (Exception e) {
            return null;
        }
    }

    /** 检查回放数据的角色编号、人物编号和按键条数是否有效 */
    private boolean isValidReplay(byte[] data) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            int event = in.readByte();
            in.readUTF();
            int role = in.readByte();
            in.readLong();
            int count = in.readShort();
            if (event < 0 || event >= events.length || role < 0 || role >= GameMidlet.ROLE_COUNT || count < 0) {
                return false;
            }
            for (int i = 0; i < count; i++) {
                if ((in.readByte() & 192) == 192) {
                    in.readByte();
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * With null, the current game is encoded; otherwise the given bytes, such as a received
     * replay, are stored as they are. Deltas below 24 take one byte, k << 3 | key, at most 191 so
     * both top bits are never set. Larger ones take two bytes that carry deltas up to 2047.
     */
    void saveReplay(byte[] replay, boolean showFullNotice) {
        try {
            /* 打开，或创建 */
            RecordStore store = RecordStore.openRecordStore(REPLAY_STORE_NAME, true);
            if (replay == null) {
                /* 未传入数据时保存当前对局的录像 */
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeByte(eventIndex);
                out.writeUTF(midlet.names[editIndex]);
                out.writeByte(midlet.roles[editIndex]);
                out.writeLong(clock.getTime().getTime());
                out.writeShort(inputLogLength);
                int length = 0;
                for (int i = 0; i < inputLogLength; i++) {
                    int n = inputLog[i] >> 3;
                    int k = n - length;
                    length = n;
                    if (k < 24) {
                        out.writeByte(k << 3 | (inputLog[i] & 7));
                    } else {
                        out.writeByte(192 | (k >> 5 & -8) | (inputLog[i] & 7));
                        out.writeByte(k & 255);
                    }
                }
                replay = bytes.toByteArray();
            }

            store.addRecord(replay, 0, replay.length);
            store.closeRecordStore();
            reloadReplayList();
            // Announces a full store only for the player's own saves, since received replays pass
            // false.
            if (replayCount == MAX_REPLAYS && showFullNotice) {
                showNotice(midlet.getText(216), midlet.getText(228));
            }
        } catch (Exception e) {
        }
    }

    /* 重新读取回放列表 */
    void reloadReplayList() {
        while (replayList.size() > 0) {
            replayList.delete(0);
        }

        Calendar instance = Calendar.getInstance();
        replayCount = 0;

        try {
            RecordStore recordStore = RecordStore.openRecordStore(REPLAY_STORE_NAME, false);
            recordIds = new int[recordStore.getNumRecords()];
            RecordEnumeration re = recordStore.enumerateRecords(null, null, false);

            while (re.hasNextElement()) {
                int i = re.nextRecordId();
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(i)));
                try {
                    int n = in.readByte();
                    String name = in.readUTF();
                    in.skip(1L); // 跳过角色编号
                    instance.setTime(new Date(in.readLong()));

                    replayList.append(
                            name + ", " + instance.get(Calendar.YEAR) + "-"
                            + (instance.get(Calendar.MONTH) + 1) + "-"
                            + instance.get(Calendar.DATE) + ", "
                            + instance.get(Calendar.HOUR_OF_DAY) + ":"
                            + instance.get(Calendar.MINUTE) + "h",
                            events[n].getDefaultIcon());
                    recordIds[replayCount++] = i;
                } catch (Exception e) {
                    // 损坏的回放忽略
                }
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Listener callback for incoming messages. A valid replay is stored while there is room. On
     * the title, re-entering the state shows the notice at once; elsewhere it waits for the next
     * visit to the title.
     */
    public void receiveData(byte[] data) {
        if (replayCount < MAX_REPLAYS && isValidReplay(data)) {
            /* 存档未满时保存收到的回放 */
            saveReplay(data, false);
            replayReceived = true;
        }
        if (state == STATE_TITLE) {
            /* 在主界面时重新进入以显示提示 */
            changeState(STATE_TITLE);
        }
    }

    /**
     * Sends the stored record bytes unchanged as the message body; any failure shows notice text
     * 227.
     */
    void sendReplay(String phone, int replayId) {
        try {
            Connection connection = new Connection("SMS:" + phoneField.getString() + ":" + smsPort);
            RecordStore store = RecordStore.openRecordStore(REPLAY_STORE_NAME, false);
            byte[] replay = store.getRecord(replayId);
            store.closeRecordStore();
            connection.send(replay);
        } catch (Exception e) {
            showNotice(midlet.getText(216), midlet.getText(227));
        }
    }

    /**
     * Replaces the GameCanvas polled state with the mask built from key events, so the loops see
     * exactly what keyPressed and keyReleased recorded.
     */
    public int getKeyStates() {
        return keyMask;
    }

    /**
     * Sets the bit for the key's game action; keys with no mapped action leave the mask unchanged.
     */
    public void pressGameKey(int keyCode) {
        int gameAction = getGameAction(keyCode);
        if (gameAction == Canvas.RIGHT) {
            keyMask |= RIGHT_PRESSED;
        } else if (gameAction == Canvas.LEFT) {
            keyMask |= LEFT_PRESSED;
        } else if (gameAction == Canvas.UP) {
            keyMask |= UP_PRESSED;
        } else if (gameAction == Canvas.DOWN) {
            keyMask |= DOWN_PRESSED;
        } else if (gameAction == Canvas.GAME_A) {
            keyMask |= GAME_A_PRESSED;
        } else if (gameAction == Canvas.GAME_B) {
            keyMask |= GAME_B_PRESSED;
        } else if (gameAction == Canvas.GAME_C) {
            keyMask |= GAME_C_PRESSED;
        } else if (gameAction == Canvas.GAME_D) {
            keyMask |= GAME_D_PRESSED;
        } else if (gameAction == Canvas.FIRE) {
            keyMask |= FIRE_PRESSED;
        }
    }

    /**
     * Releasing key code -12 on the high score screen returns to the title, and the released key's
     * bit is then cleared from the mask.
     */
    public void keyReleased(int keyCode) {
        if (keyCode == -12 && state == STATE_HIGH_SCORES) {
            changeState(STATE_TITLE);
        }

        int gameAction = getGameAction(keyCode);
        if (gameAction == Canvas.RIGHT) {
            keyMask &= ~RIGHT_PRESSED;
        } else if (gameAction == Canvas.LEFT) {
            keyMask &= ~LEFT_PRESSED;
        } else if (gameAction == Canvas.UP) {
            keyMask &= ~UP_PRESSED;
        } else if (gameAction == Canvas.DOWN) {
            keyMask &= ~DOWN_PRESSED;
        } else if (gameAction == Canvas.GAME_A) {
            keyMask &= ~GAME_A_PRESSED;
        } else if (gameAction == Canvas.GAME_B) {
            keyMask &= ~GAME_B_PRESSED;
        } else if (gameAction == Canvas.GAME_C) {
            keyMask &= ~GAME_C_PRESSED;
        } else if (gameAction == Canvas.GAME_D) {
            keyMask &= ~GAME_D_PRESSED;
        } else if (gameAction == Canvas.FIRE) {
            keyMask &= ~FIRE_PRESSED;
        }
    }
}
