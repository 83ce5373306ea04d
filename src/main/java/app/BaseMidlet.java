/*
 * Provides the shared MIDlet groundwork that a concrete game subclass builds on. startApp loads a
 * numbered text table and the common resource pack, then reads a single record-store record
 * holding key/value settings and a high-score table kept highest first. writeSettings writes that
 * same layout back. The record store is named by gameId, so setGameId has to run before startApp
 * and before any flush. Resource entries sit in a static Vector shared by every caller until
 * finishLoading drops it, and subclasses decide through canShowCanvas and allowsExit whether a
 * canvas is accepted and whether quit ends the MIDlet.
 */
package app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * 所有游戏共用的MIDlet基类：文本表、资源包、设置存储以及总排行榜
 */
public abstract class BaseMidlet extends MIDlet {

    /** 文本表文件 */
    static final String TEXT_TABLE_PATH = "/text.txt";

    /** 公共资源包 */
    static final String COMMON_PACK_PATH = "/res.raw";

    /** 当前载入的资源包，每项一个条目 */
    static Vector resourcePack;

    /**
     * Static so that randomInt can be called without an instance.
     */
    static Random random = new Random();

    /** 设置所在的记录库名 */
    String gameId;

    /** 设置 键-值 */
    Hashtable settings;

    /** 文本表 */
    String[] texts;

    /** 输入的名字 */
    String enteredName;

    /** 总排行榜长度 */
    public int scoreTableSize = 5;
    /**
     * Parallel to scoreValues: slot i holds the name for scoreValues[i], and addScore keeps both
     * ordered highest first; only the first scoreCount slots are meaningful.
     */
    public String[] scoreNames;
    public int[] scoreValues;
    /**
     * Number of filled slots, from 0 up to the array length; writeSettings stores it as a single
     * byte.
     */
    public int scoreCount;

    /** 信息页中版本号前的文字 */
    public String versionLabel = "Version ";

    /**
     * Consulted only through setupCanvas, which returns its answer unchanged.
     */
    public abstract boolean canShowCanvas(Canvas canvas);

    /**
     * Consulted by quit after settings are written; returning false keeps the MIDlet running.
     */
    public abstract boolean allowsExit();

    public void startApp() {
        // Texts and the common pack load outside the record-store try block, so they are present
        // even when reading settings fails.
        loadTexts();
        loadResources(this, COMMON_PACK_PATH);
        // Settings and scores are rebuilt empty on every call, so a second startApp replaces
        // whatever is in memory with what the store holds, and unflushed changes are dropped.
        settings = new Hashtable();
        // Arrays are sized from scoreTableSize here, so changing that field only takes effect
        // before startApp runs.
        scoreNames = new String[scoreTableSize];
        scoreValues = new int[scoreTableSize];
        scoreCount = 0;
        try {
            // Opening with create=true makes a fresh store on first launch, where getNumRecords is
            // 0 and the defaults stay empty.
            RecordStore store = RecordStore.openRecordStore(gameId, true);
            if (store.getNumRecords() > 0) {
                // Record 1 layout, matching writeSettings: a short pair count, that many UTF
                // key/value pairs, a byte score count, then an int score plus a UTF name per
                // entry.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                int count = in.readShort();
                for (int i = 0; i < count; i++) {
                    settings.put(in.readUTF(), in.readUTF());
                }
                count = in.readByte();
                for (int i = 0; i < count; i++) {
                    // Scores go back through addScore rather than straight into the arrays, so
                    // ordering and the table size are enforced even if the stored list is longer
                    // than scoreTableSize.
                    addScore(in.readInt(), in.readUTF());
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // Any failure is only printed; entries read before it stay loaded.
            System.out.println(e);
        }
    }

    /** 读取文本表，每行 编号=文字 */
    void loadTexts() {
        // Numbers may be sparse, so pairs are collected first and the array is sized by the
        // largest number seen.
        Hashtable table = new Hashtable();
        int max = 0;
        try {
            InputStream in = getClass().getResourceAsStream(TEXT_TABLE_PATH);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                bytes.write(b);
            }
            in.close();
            // The whole file is decoded as UTF-8 at once and then split on '\n'; trim removes a
            // trailing '\r' from lines with Windows endings.
            String all = new String(bytes.toByteArray(), "UTF-8");
            int start = 0;
            while (start < all.length()) {
                int end = all.indexOf('\n', start);
                if (end == -1) {
                    end = all.length();
                }
                String line = all.substring(start, end);
                int eq = line.indexOf('=');
                // eq > 0 skips lines with no '=' and lines starting with '=', which carry no
                // number.
                if (eq > 0) {
                    // A non-numeric number throws NumberFormatException, which ends parsing; the
                    // lines read before it are kept.
                    int n = Integer.parseInt(line.substring(0, eq).trim());
                    table.put(new Integer(n), line.substring(eq + 1).trim());
                    max = Math.max(max, n);
                }
                start = end + 1;
            }
        } catch (Exception e) {
            System.out.println(e);
        }
        texts = new String[max + 1];
        for (Enumeration e = table.keys(); e.hasMoreElements();) {
            Integer key = (Integer) e.nextElement();
            texts[key.intValue()] = (String) table.get(key);
        }
    }

    public String getText(int n) {
        // There is no bounds or null check: a number above the largest in the file throws, and a
        // gap returns null.
        return texts[n];
    }

    public void setGameId(String id) {
        gameId = id;
    }

    public String loadSetting(String key) {
        return (String) settings.get(key);
    }

    public void saveSetting(String key, String value, boolean flush) {
        // A null value deletes the key; with flush false the change lives only in memory until a
        // later writeSettings, for example from quit.
        if (value == null) {
            settings.remove(key);
        } else {
            settings.put(key, value);
        }
        if (flush) {
            writeSettings();
        }
    }

    /** 把设置和总排行榜写入记录库 */
    void writeSettings() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The count is a short and the pairs follow Hashtable enumeration order, which
            // startApp does not depend on.
            out.writeShort(settings.size());
            for (Enumeration e = settings.keys(); e.hasMoreElements();) {
                String key = (String) e.nextElement();
                out.writeUTF(key);
                out.writeUTF((String) settings.get(key));
            }
            // writeByte keeps only the low 8 bits; startApp reads the count back with readByte.
            out.writeByte(scoreCount);
            for (int i = 0; i < scoreCount; i++) {
                out.writeInt(scoreValues[i]);
                out.writeUTF(scoreNames[i]);
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(gameId, true);
            // The store holds one record; in a new store the first addRecord gets id 1, the id
            // that startApp reads and later writes replace.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    public boolean setupCanvas(Canvas canvas) {
        return canShowCanvas(canvas);
    }

    public void quit() {
        // Settings are written before the exit check, so settings and scores persist even when
        // allowsExit refuses.
        writeSettings();
        if (allowsExit()) {
            notifyDestroyed();
        }
    }

    /** 分数能否进入排行榜 */
    public boolean isHighScore(int score) {
        // With free slots any score qualifies, and the short-circuit also avoids reading
        // scoreValues[scoreCount - 1] while the table is empty. When the table is full, a score
        // must strictly beat the last entry, so a tie with the lowest does not get in.
        return scoreCount < scoreNames.length || score > scoreValues[scoreCount - 1];
    }

    /** 按降序插入排行榜 */
    public void addScore(int score, String name) {
        if (!isHighScore(score)) {
            return;
        }
        // Insertion starts at the first free slot, or at the last slot when full, so the lowest
        // entry is the one overwritten.
        int i = Math.min(scoreCount, scoreNames.length - 1);
        // Entries move down only while strictly lower, so a new score lands below earlier equal
        // ones. Example with [900,800,700,600,500] full and 650: i starts at 4, 600 moves into
        // slot 4, 700 stops the loop, 650 goes into slot 3, 500 drops out, and scoreCount stays 5.
        while (i > 0 && scoreValues[i - 1] < score) {
            scoreValues[i] = scoreValues[i - 1];
            scoreNames[i] = scoreNames[i - 1];
            i--;
        }
        scoreValues[i] = score;
        scoreNames[i] = name;
        if (scoreCount < scoreNames.length) {
            scoreCount++;
        }
    }

    public void setEnteredName(String name) {
        enteredName = name;
    }

    public String getEnteredName() {
        return enteredName;
    }

    /** 读取资源包：每个条目为4字节长度加数据 */
    public static void loadResources(Object owner, String path) {
        // Each call replaces the whole pack, so indexes taken from an earlier pack stop being
        // valid.
        resourcePack = new Vector();
        try {
            // owner only supplies the class used for getResourceAsStream.
            DataInputStream in = new DataInputStream(owner.getClass().getResourceAsStream(path));
            try {
                // Reaching EOFException is the normal end of the pack; an EOF inside an entry also
                // ends the loop, and that partial entry is not added.
                while (true) {
                    // Each entry is a 4-byte big-endian length followed by that many bytes, and
                    // entry n is the nth one in the file.
                    byte[] entry = new byte[in.readInt()];
                    in.readFully(entry);
                    resourcePack.addElement(entry);
                }
            } catch (EOFException e) {
            }
            in.close();
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    public static byte[] getResourceBytes(int n) {
        // Valid only between loadResources and finishLoading; after finishLoading the Vector is
        // null.
        return (byte[]) resourcePack.elementAt(n);
    }

    public static void finishLoading() {
        // Releases the entries to the garbage collector once callers have taken the bytes they
        // need.
        resourcePack = null;
    }

    public static int randomInt(int n) {
        // Masking the sign bit makes the dividend non-negative, so the result lies in 0..n-1; n
        // must be positive, and 0 throws ArithmeticException.
        return (random.nextInt() & 0x7fffffff) % n;
    }

    /** 256项正弦表，振幅127，quarter为四分之一周期 */
    public static byte[] makeWaveTable(int quarter) {
        // The table has 4*quarter entries: the first half is a positive hump and the second half
        // is its negation, so one full period spans the table.
        int half = quarter * 2;
        byte[] table = new byte[half * 2];
        for (int i = 0; i < half; i++) {
            int p = i * (half - i);
            // p = i*(half-i) is zero at both ends and largest midway, and 4p/(5*half*half/4 - p)
            // is a rational sine approximation reaching exactly 1 at i = quarter. Example with
            // quarter 64: half is 128, at i=64 p is 4096 and the denominator is 20480-4096=16384,
            // so v=127*16384/16384=127; at i=0, v=0.
            int v = 127 * 4 * p / (5 * half * half / 4 - p);
            table[i] = (byte) v;
            table[i + half] = (byte) -v;
        }
        return table;
    }
}
