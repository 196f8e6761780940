/*
 * Runs the midlet's menu screens on a 128 by 128 canvas: a loading bar, a striped wipe intro, a
 * one-item-at-a-time main menu, settings, scrolling help text and a top-five score table. The
 * static stage value is the shared state: key handlers change it and queue run() with
 * callSerially, run() loads or frees resources and switches to or from the game canvas, and
 * paint() picks its drawing by the same value. Settings live as one record in store "A" and scores
 * as one record per entry in store "B". At construction, whether store "C" holds any record
 * decides whether the continue item can be reached. Scores are two parallel vectors, names and
 * Integer values, that every score method indexes together.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Main menu canvas of the midlet. The static stage field drives both run() and paint(); run() is
 * rescheduled with callSerially so each pass happens on the event thread, except stage 12, which
 * sends the scores on its own thread so that the network holds up no keys or repaints. It also
 * implements RecordComparator over records whose first field is an int.
 */
class MenuCanvas
extends Canvas
implements Runnable, RecordComparator {
    /**
     * Values of stage that run(), paint() and keyPressed() switch on; each handler acts only on
     * the cases it lists and ignores the rest.
     */
    static final int STATE_LOADING = 0;
    static final int STATE_INTRO = 1;
    static final int STATE_NEW_GAME = 2;
    static final int STATE_CONTINUE_GAME = 3;
    static final int STATE_BACK_TO_MENU = 4;
    static final int STATE_SPARE_5 = 5;
    static final int STATE_MENU = 6;
    static final int STATE_SPARE_7 = 7;
    static final int STATE_SETTINGS = 8;
    static final int STATE_HELP = 9;
    static final int STATE_TOP_SCORE = 10;
    static final int STATE_BACK_TO_SCORES = 11;
    static final int STATE_SENDING_SCORES = 12;
    static final int STATE_IN_GAME = 13;
    private static final int ONE_FLAG = 1;
    /**
     * Fill colour of the highlight bar behind the selected settings row.
     */
    static final int RED_COLOR = 16724804;
    /**
     * Written by key handlers on the event thread and by run() on the score-sending thread, and
     * read by paint(); being static, it is shared by every instance.
     */
    static int stage;
    /**
     * Index into menuItems; 0 is continue and can be reached only while GameMidlet.running is
     * true, otherwise the lowest index is 1.
     */
    static int menuIndex;
    /**
     * Settings row 0 to 3 in drawing order; drawSettings places the highlight bar at y = 20 + 15 *
     * settingsCursor.
     */
    static int settingsCursor;
    int mode;
    private GameMidlet midlet;
    private Image background;
    private Vector menuItems = null;
    private boolean leftPressed;
    private boolean rightPressed;
    /**
     * Bounce animation of the left cursor: 0 idle, 1 moving out, 2 moving back; the offset runs 0
     * to 3 pixels and changes by one on each menu paint.
     */
    private int leftScrollState;
    private int leftScrollOffset;
    private int rightScrollState;
    private int rightScrollOffset;
    static Sprite cursorSprite;
    static boolean musicOn;
    static int musicVolume;
    static boolean vibrationOn;
    /**
     * labels and scores are kept at equal length, with the name at index i belonging to the score
     * at index i.
     */
    public Vector labels = new Vector();
    public Vector scores = new Vector();
    static String message = "";
    private int helpScrollY = 0;
    /**
     * Y of the first help row; it starts at 5 and moves by rowHeight per key press, going negative
     * as the text scrolls up.
     */
    private int helpScrollPos = 5;
    private int spacing = 2;
    /**
     * Amount added to the last row's y in drawWrappedText's return value; drawHelp sets it to 12
     * before drawing.
     */
    private int lineHeight = 15;
    /**
     * Zero until the first help paint, which sets it once from the text height and never
     * recomputes it.
     */
    private int pageCount = 0;
    private int rowHeight = 13;
    /**
     * Height of the whole rows that fit in 108 pixels: 108 / 13 = 8 rows, 8 * 13 = 104.
     */
    private int pageStep = 108 / this.rowHeight * this.rowHeight;
    /**
     * Set by drawWrappedText when its last row fits above textBottom; keyPressed stops scrolling
     * down once it is true.
     */
    private boolean textFits = false;
    /**
     * A row is drawn only while y + rowHeight stays at or below this value.
     */
    private int textBottom = 108;
    /**
     * 128 - 15 + 1 = 114, one pixel inside the 15-pixel bar along the bottom edge.
     */
    private int menuTextY;
    /**
     * Counts from 0 toward 25; each step shortens the intro stripes by one pixel, and run() leaves
     * the intro at 25.
     */
    private int introFrame;
    /**
     * Countdown that makes introFrame advance on every second intro paint.
     */
    private int introTick;
    /**
     * On the menu screen the background is redrawn only while this is true; otherwise only the
     * bottom bar is repainted.
     */
    private boolean repaintNeeded;

    /**
     * Sets default settings and the menu list, and starts at the loading stage so the first run()
     * pass loads images and scores.
     */
    MenuCanvas() {
        this.menuTextY = 128 - 15 + 1;
        this.introFrame = 0;
        this.introTick = 1;
        this.repaintNeeded = true;
        this.setFullScreenMode(true);
        this.midlet = GameMidlet.instance;
        // hasSave is true only if store "C" opens and has a record; running copies it, so continue
        // is reachable only with a stored game.
        GameMidlet.hasSave = this.canLoadGame();
        GameMidlet.running = GameMidlet.hasSave;
        this.leftPressed = false;
        this.rightPressed = false;
        // Starts on "new game", because index 0 is continue.
        menuIndex = 1;
        settingsCursor = 0;
        // The order of these items must match the case numbers in activateMenuItem: 0 continue, 1
        // new game, 2 settings, 3 instructions, 4 top score, 5 exit.
        this.menuItems = new Vector();
        this.menuItems.addElement("continue");
        this.menuItems.addElement("new game");
        this.menuItems.addElement("settings");
        this.menuItems.addElement("instructions");
        this.menuItems.addElement("top score");
        this.menuItems.addElement("exit");
        musicOn = true;
        musicVolume = 50;
        vibrationOn = true;
        stage = STATE_LOADING;
    }

    /**
     * Resets only vibration; the music fields keep whatever values they already hold.
     */
    private static final void initSettings() {
        vibrationOn = true;
    }

    /**
     * Creates store "A" if needed and writes a record only when the store is empty, so an existing
     * record is never overwritten. The layout is boolean music, int volume, boolean vibration, 6
     * bytes in all, the same layout loadSettings and saveSettings use. Any error is swallowed.
     */
    private static final void saveInitialSettings() {
        try {
            RecordStore rs = RecordStore.openRecordStore("A", true);
            if (rs.getNumRecords() == 0) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                dos.writeBoolean(musicOn);
                dos.writeInt(musicVolume);
                dos.writeBoolean(vibrationOn);
                byte[] data = baos.toByteArray();
                rs.addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
        }
        catch (Exception exception) {}
    }

    /**
     * Reads the first enumerated record of store "A". len serves as a success flag, so a missing
     * store, a missing record or short data all fall back to initSettings and saveInitialSettings.
     * Fields read before a failure keep their new values, for example musicOn when readInt fails.
     */
    static final void loadSettings() {
        int len = 0;
        try {
            RecordStore rs = RecordStore.openRecordStore("A", false);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            byte[] data = rs.getRecord(re.nextRecordId());
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            musicOn = dis.readBoolean();
            musicVolume = dis.readInt();
            vibrationOn = dis.readBoolean();
            rs.closeRecordStore();
            len = 1;
        }
        catch (Exception exception) {
        }
        if (len == 0) {
            MenuCanvas.initSettings();
            MenuCanvas.saveInitialSettings();
        }
    }

    /**
     * Overwrites record ID 1, the ID a fresh store gives its first added record. The store is
     * opened without creating it, so if it or that record is missing, the exception is swallowed
     * and nothing is written.
     */
    static final void saveSettings() {
        try {
            RecordStore rs = RecordStore.openRecordStore("A", false);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeBoolean(musicOn);
            dos.writeInt(musicVolume);
            dos.writeBoolean(vibrationOn);
            byte[] data = baos.toByteArray();
            rs.setRecord(1, data, 0, data.length);
            rs.closeRecordStore();
        }
        catch (Exception exception) {
        }
    }

    /**
     * Returns true only when store "C" opens and its enumeration counts at least one record. A
     * missing store lands in the catch and gives false, and the finally block closes the store
     * whenever it was opened.
     */
    public boolean canLoadGame() {
        boolean b = false;
        RecordStore gameRS = null;
        try {
            try {
                gameRS = RecordStore.openRecordStore("C", false);
                RecordEnumeration re = gameRS.enumerateRecords(null, null, false);
                b = re.numRecords() > 0;
            }
            catch (Exception exc) {
                b = false;
                System.out.println("Menu.canLoadGame() - exception : " + exc.toString());
            }
        }
        finally {
            if (gameRS != null) {
                try {
                    gameRS.closeRecordStore();
                }
                catch (Exception exc) {}
            }
        }
        return b;
    }

    /**
     * Fills five default entries and sorts them to 250, 200, 150, 100, 50; loadScores, run right
     * after at load time, replaces them when store "B" has records.
     */
    public void initTopScores() {
        this.clearScores();
        this.addScore("acme", 50);
        this.addScore("acme", 100);
        this.addScore("acme", 150);
        this.addScore("acme", 200);
        this.addScore("acme", 250);
        this.sortScores();
    }

    /**
     * Swaps the same two positions in both vectors so each name stays with its score.
     */
    private void swap(Vector s, Vector l, int i, int j) {
        Integer s1 = (Integer)s.elementAt(i);
        Integer s2 = (Integer)s.elementAt(j);
        String l1 = (String)l.elementAt(i);
        String l2 = (String)l.elementAt(j);
        s.setElementAt(s2, i);
        l.setElementAt(l2, i);
        s.setElementAt(s1, j);
        l.setElementAt(l1, j);
    }

    /**
     * Exchange sort into descending order: position i takes any later value that is strictly
     * greater, so equal scores are not swapped. For 50, 100, the pass with i = 0, j = 1 swaps them
     * to 100, 50. The list is then cut to five.
     */
    public void sortTopScores(Vector scores_tmp, Vector labels_tmp) {
        for (int i = 0; i < scores_tmp.size() - 1; ++i) {
            for (int j = i + 1; j < scores_tmp.size(); ++j) {
                Integer s1 = (Integer)scores_tmp.elementAt(i);
                Integer s2 = (Integer)scores_tmp.elementAt(j);
                if (s2.intValue() <= s1.intValue()) continue;
                this.swap(scores_tmp, labels_tmp, i, j);
            }
        }
        // keep only the five best entries
        if (scores_tmp.size() > 5) {
            // Removing at index 5 again and again drops the sixth entry each time; seven entries
            // take two removals.
            do {
                scores_tmp.removeElementAt(5);
                labels_tmp.removeElementAt(5);
            } while (scores_tmp.size() > 5);
        }
    }

    public void sortScores() {
        this.sortTopScores(this.scores, this.labels);
    }

    public void clearScores() {
        this.labels.removeAllElements();
        this.scores.removeAllElements();
    }

    /**
     * Appends without sorting; callers run sortScores afterwards to restore order and the
     * five-entry limit.
     */
    public void addScore(String l, int s) {
        this.labels.addElement(l);
        this.scores.addElement(new Integer(s));
    }

    /**
     * Both vectors shift in step; pos must be between 0 and the current size, or Vector throws.
     */
    public void insertScore(int pos, String l, int s) {
        this.labels.insertElementAt(l, pos);
        this.scores.insertElementAt(new Integer(s), pos);
    }

    /**
     * Compares against the last, lowest entry and is true on a tie. It throws if the list is
     * empty.
     */
    public boolean beatsLowestScore(int score) {
        // Reads scores at labels' last index, which relies on both vectors having the same length.
        Integer s = (Integer)this.scores.elementAt(this.labels.size() - 1);
        return s.intValue() <= score;
    }

    /**
     * Throws ArrayIndexOutOfBoundsException for a position outside the list, as Vector.elementAt
     * does.
     */
    public String getScoreName(int pos) {
        return (String)this.labels.elementAt(pos);
    }

    public int getScore(int pos) {
        return ((Integer)this.scores.elementAt(pos)).intValue();
    }

    /**
     * Opens store "B" without creating it, so a missing store raises RecordStoreException, returns
     * early and keeps the current list. The list is cleared only when at least one record exists,
     * so an empty store also keeps the defaults. Each record holds a UTF name followed by an int
     * score, the layout saveScores writes, and the result is sorted and cut to five.
     */
    public void loadScores() {
        RecordStore HSRS = null;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        try {
            HSRS = RecordStore.openRecordStore("B", false);
            if (HSRS.getNumRecords() > 0) {
                this.clearScores();
                try {
                    RecordEnumeration e = HSRS.enumerateRecords(null, null, false);
                    // The do-while reads one record before checking, which the record count above
                    // guarantees is present.
                    do {
                        byte[] recData = HSRS.getRecord(e.nextRecordId());
                        bais = new ByteArrayInputStream(recData);
                        dis = new DataInputStream(bais);
                        dis.reset();
                        this.addScore(dis.readUTF(), dis.readInt());
                    } while (e.hasNextElement());
                    this.sortScores();
                }
                catch (RecordStoreNotOpenException rsnoe) {
                }
            }
        }
        catch (IOException ioe) {
            return;
        }
        catch (RecordStoreException rse) {
            return;
        }
        finally {
            // Only the streams of the last record read are closed here; earlier ones are simply
            // dropped.
            if (dis != null) {
                try {
                    dis.close();
                }
                catch (IOException ioE) {}
            }
            if (bais != null) {
                try {
                    bais.close();
                }
                catch (IOException ioE) {}
            }
            if (HSRS != null) {
                try {
                    HSRS.closeRecordStore();
                }
                catch (RecordStoreException rsE) {}
            }
        }
    }

    /**
     * Creates store "B" if needed, deletes every existing record, then writes one record per entry
     * in list order. Errors return early with whatever has been written so far.
     */
    public void saveScores() {
        RecordStore HSRS = null;
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        try {
            HSRS = RecordStore.openRecordStore("B", true);
            if (HSRS.getNumRecords() > 0) {
                do {
                    // A new enumeration is built on each pass because the record set changes after
                    // every delete.
                    RecordEnumeration e = HSRS.enumerateRecords(null, null, false);
                    HSRS.deleteRecord(e.nextRecordId());
                } while (HSRS.getNumRecords() > 0);
            }
            // Record layout matches what loadScores reads: writeUTF name, then writeInt score.
            int size = this.labels.size();
            for (int i = 0; i < size; ++i) {
                byte[] data;
                baos = new ByteArrayOutputStream();
                dos = new DataOutputStream(baos);
                dos.writeUTF(this.getScoreName(i));
                dos.writeInt(this.getScore(i));
                data = baos.toByteArray();
                HSRS.addRecord(data, 0, data.length);
            }
        }
        catch (IOException ioe) {
            return;
        }
        catch (RecordStoreException rse) {
            return;
        }
        finally {
            if (dos != null) {
                try {
                    dos.close();
                }
                catch (IOException ioE) {}
            }
            if (baos != null) {
                try {
                    baos.close();
                }
                catch (IOException ioE) {
                }
            }
            if (HSRS != null) {
                try {
                    HSRS.closeRecordStore();
                }
                catch (RecordStoreException ioE) {}
            }
        }
    }

    /**
     * RecordComparator over each record's leading int. Returning -1, 1 and 0 matches PRECEDES,
     * FOLLOWS and EQUIVALENT, so larger values come first: 200 against 150 gives -1. A record that
     * fails to read counts as 0.
     */
    public int compare(byte[] b1, byte[] b2) {
        int len1 = 0;
        int len2 = 0;
        try {
            DataInputStream dis1 = new DataInputStream(new ByteArrayInputStream(b1));
            len1 = dis1.readInt();
            dis1.close();
            DataInputStream dis2 = new DataInputStream(new ByteArrayInputStream(b2));
            len2 = dis2.readInt();
            dis2.close();
        }
        catch (Exception exception) {
        }
        if (len1 == len2) {
            return 0;
        }
        if (len1 < len2) return 1;
        {
            return -1;
        }
    }

    // each char is XORed with the previous source char, the first one with the length
    static final String xorEncode(char[] text) {
        String enc = "";
        char old = (char)text.length;
        int i = 0;
        while (i < text.length) {
            char newOld = text[i];
            enc = enc + (char)(text[i] ^ old);
            old = newOld;
            ++i;
        }
        return enc;
    }

    /**
     * Emits two hex digits per char from its low 8 bits after a "0x" prefix; higher bits are
     * dropped. Char 99 becomes "63" and char 3 becomes "03", and an empty array gives "0x".
     */
    static final String toHex(char[] dec) {
        String enc = "0x";
        int i = 0;
        while (true) {
            if (i >= dec.length) {
                return enc;
            }
            // The nibble is 0 to 15; 10 to 15 map to 'A' to 'F'.
            byte b = (byte)(dec[i] >> 4 & 15);
            enc = b < 10 ? enc + (char)('0' + b) : enc + (char)('A' + (b - 10));
            b = (byte)(dec[i] & 15);
            enc = b < 10 ? enc + (char)('0' + b) : enc + (char)('A' + (b - 10));
            ++i;
        }
    }

    /**
     * Joins title, nick, score, vendor and language with ';', encodes the result with xorEncode
     * then toHex, appends it to a fixed address prefix held as a char array, and sends a GET. It
     * returns the response body. IOExceptions reach the caller, and the finally block closes the
     * stream and connection. The call blocks, which is why stage 12 runs it on its own thread.
     */
    static final String sendScore(String nick, int score) throws IOException {
        char[] scShort = new char[]{'h', 't', 't', 'p', ':', '/', '/', 'w', 'w', 'w', '.', 's', 'c', 'o', 'r', 'e', 's', '.', 'e', 'x', 'a', 'm', 'p', 'l', 'e', '/', 's', 'c', 'o', 'r', 'e', '.', 'p', 'h', 'p', '?', 'a', '='};
        String data = GameMidlet.gameTitle + ";" + nick + ";" + score + ";" + GameMidlet.phoneVendor + ";" + GameMidlet.languageCode;
        data = MenuCanvas.toHex(MenuCanvas.xorEncode(data.toCharArray()).toCharArray());
        HttpConnection hc = null;
        InputStream in = null;
        String msg = "";
        try {
            int c;
            String url = new String(scShort) + data;
            hc = (HttpConnection)Connector.open(url);
            hc.setRequestMethod("GET");
            in = hc.openInputStream();
            // getLength returns -1 when the server gives no length; the else branch then reads
            // byte by byte until end of stream.
            int len = (int)hc.getLength();
            if (len > 0) {
                byte[] b = new byte[len];
                in.read(b);
                msg = new String(b);
            } else {
                StringBuffer buf = new StringBuffer();
                while ((c = in.read()) != -1) {
                    // Each byte becomes one char as it stands, with no charset decoding.
                    buf.append((char)c);
                }
                msg = buf.toString();
            }
            return msg == null ? "" : msg;
        }
        finally {
            if (in != null) {
                in.close();
            }
            if (hc != null) {
                hc.close();
            }
        }
    }

    public void run() {
        switch (stage) {
            // Registers this canvas as the current screen, loads the image set and cuts an 8 by 9
            // cursor sprite from image 24, loads the background, then sets default scores and
            // overlays the stored ones before moving on to the intro.
            case STATE_LOADING: {
                this.midlet.currentScreen = this;
                GameMidlet.images = new GameImages("g");
                Image img = GameMidlet.images.getImage(24);
                cursorSprite = new Sprite(img, 8, 9);
                this.background = GameMidlet.loadImage("/s.png");
                this.initTopScores();
                this.loadScores();
                System.gc();
                stage = STATE_INTRO;
                this.refresh();
                // callSerially queues this run() after pending events and paints, so the intro
                // moves forward by one pass per queue turn.
                Display.getDisplay(this.midlet).callSerially(this);
                break;
            }
            case STATE_INTRO: {
                // introFrame advances on every second paint, so the intro ends after about 50
                // paints unless fire skips it.
                if (this.introFrame >= 25) {
                    stage = STATE_MENU;
                    this.repaintNeeded = true;
                }
                this.refresh();
                Display.getDisplay(this.midlet).callSerially(this);
                break;
            }
            // Drops the background before building the game canvas to free memory, stops music,
            // and sets stage 13, where paint draws nothing and run only collects garbage.
            case STATE_NEW_GAME: {
                this.background = null;
                System.gc();
                this.midlet.soundPlayer.stopPlayer();
                this.midlet.gameCanvas = new GameCanvas();
                stage = STATE_IN_GAME;
                Display.getDisplay(this.midlet).setCurrent(this.midlet.gameCanvas);
                break;
            }
            // Same as a new game, except loadGame fills the new canvas before it is shown.
            case STATE_CONTINUE_GAME: {
                this.background = null;
                System.gc();
                this.midlet.soundPlayer.stopPlayer();
                this.midlet.gameCanvas = new GameCanvas();
                this.midlet.gameCanvas.loadGame();
                stage = STATE_IN_GAME;
                Display.getDisplay(this.midlet).setCurrent(this.midlet.gameCanvas);
                break;
            }
            // Saves the game, releases and drops the game canvas, then reloads the background. No
            // further run() is queued here; showNotify queues one when this canvas is shown.
            case STATE_BACK_TO_MENU: {
                this.midlet.gameCanvas.saveGame(true);
                this.midlet.gameCanvas.releaseResources();
                this.midlet.gameCanvas = null;
                this.background = GameMidlet.loadImage("/s.png");
                System.gc();
                stage = STATE_MENU;
                this.repaintNeeded = true;
                this.refresh();
                this.serviceRepaints();
                break;
            }
            // Requeues itself on every pass so the menu's cursor bounce in paint keeps advancing;
            // playMenuMusic is called on each pass. Any leftover game canvas reference is dropped
            // once.
            case STATE_MENU: {
                this.midlet.soundPlayer.playMenuMusic();
                this.refresh();
                Display.getDisplay(this.midlet).callSerially(this);
                if (this.midlet.gameCanvas == null) break;
                this.midlet.gameCanvas = null;
                System.gc();
                break;
            }
            case STATE_SENDING_SCORES: {
                try {
                    int size = this.labels.size();
                    // Entries are sent one by one; the first exception ends the loop and shows the
                    // failure alert instead.
                    for (int i = 0; i < size; ++i) {
                        MenuCanvas.sendScore(this.getScoreName(i), this.getScore(i));
                    }
                    Alert alert = new Alert("ZeppelinAttack", "Score sent successfully", null, AlertType.INFO);
                    alert.setTimeout(3000);
                    // After three seconds the alert returns to this canvas, and showNotify then
                    // queues run() with stage already set to the score table, which has no run()
                    // case.
                    Display.getDisplay(GameMidlet.instance).setCurrent(alert, this);
                }
                catch (Exception exception) {
                    Alert alert = new Alert("ZeppelinAttack", "Score send failed!", null, AlertType.ERROR);
                    alert.setTimeout(3000);
                    Display.getDisplay(GameMidlet.instance).setCurrent(alert, this);
                }
                stage = STATE_TOP_SCORE;
                break;
            }
            // Unlike stage 4, this releases the game canvas without saving it and returns to the
            // score table.
            case STATE_BACK_TO_SCORES: {
                this.midlet.gameCanvas.releaseResources();
                this.midlet.gameCanvas = null;
                this.background = GameMidlet.loadImage("/s.png");
                System.gc();
                stage = STATE_TOP_SCORE;
                this.refresh();
                Display.getDisplay(this.midlet).callSerially(this);
                break;
            }
            case STATE_IN_GAME: {
                System.gc();
            }
        }
    }

    /**
     * serviceRepaints makes the paint finish before returning, so state changed after this call is
     * not seen by that paint.
     */
    public void refresh() {
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Forces a full menu background redraw after another screen, such as an alert, has covered
     * this canvas.
     */
    protected void showNotify() {
        this.repaintNeeded = true;
        // While the scores are being sent, their thread is already running stage 12.
        if (stage == STATE_SENDING_SCORES) return;
        Display.getDisplay(GameMidlet.instance).callSerially(this);
    }

    protected void hideNotify() {
    }

    public void paint(Graphics g) {
        if (stage == STATE_IN_GAME) {
            return;
        }
        switch (stage) {
            // Draws a loading bar of width loadProgress * 108 / max(loadTotal, 1); 3 of 6 gives 54
            // pixels, and the max keeps a total of 0 from dividing by zero.
            case STATE_LOADING: {
                g.setClip(0, 0, 128, 128);
                g.setColor(13025209);
                g.fillRect(0, 0, 128, 128);
                // Anchor 20 is TOP | LEFT (16 | 4); the offsets center the image in 128 by 128.
                g.drawImage(this.midlet.backgroundImage, (128 - this.midlet.backgroundImage.getWidth()) / 2, (128 - this.midlet.backgroundImage.getHeight()) / 2, 20);
                g.setColor(0);
                g.fillRect(10, 128 - 15, 128 - 20, 4);
                g.setColor(16711680);
                g.fillRect(10, 128 - 15, this.midlet.loadProgress * (128 - 20) / Math.max(this.midlet.loadTotal, 1), 4);
                break;
            }
            case STATE_INTRO: {
                this.drawIntro(g);
                // Keeps the flag set during the intro so the first menu paint draws the full
                // background.
                this.repaintNeeded = true;
                break;
            }
            case STATE_HELP: {
                this.drawHelp(g);
                break;
            }
            case STATE_SETTINGS: {
                this.drawSettings(g);
                break;
            }
            case STATE_TOP_SCORE: {
                this.drawScores(g, false);
                break;
            }
            case STATE_SENDING_SCORES: {
                this.drawScores(g, true);
                break;
            }
            case STATE_NEW_GAME: 
            case STATE_CONTINUE_GAME: 
            case STATE_BACK_TO_MENU: 
            case STATE_BACK_TO_SCORES: {
                g.setClip(0, 0, 128, 128);
                g.setColor(13025209);
                g.fillRect(0, 0, 128, 128);
                GameMidlet.drawCenteredText("wait please...", this.menuTextY, g, this);
                break;
            }
            case STATE_MENU: {
                // Between menu frames only the bottom bar changes, so the background is drawn only
                // when flagged.
                if (this.repaintNeeded) {
                    g.setColor(3355443);
                    g.fillRect(0, 0, 128, 128);
                    // Anchor 3 is HCENTER | VCENTER (1 | 2), centering the image at 64, 64.
                    g.drawImage(this.background, 128 / 2, 128 / 2, 3);
                    this.repaintNeeded = false;
                }
                g.setColor(0);
                g.fillRect(0, 128 - 15, 128, 15);
                g.setClip(0, 0, 128, 128);
                GameMidlet.drawCenteredText(this.menuItems.elementAt(menuIndex).toString(), this.menuTextY, g, this);
                cursorSprite.setFrame(0);
                // Frame 0 sits at x = 10 - offset and frame 1 at 118 + offset, so each moves
                // outward by up to 3 pixels.
                cursorSprite.setPosition(10 - this.leftScrollOffset, 128 - 8);
                cursorSprite.paint(g);
                // Each paint moves the bounce one step: state 1 raises the offset 0, 1, 2, 3, then
                // switches to state 2, which lowers it back to 0 and then goes idle, about eight
                // paints in all. The sprite was placed before this step, so it shows the previous
                // offset.
                if (this.leftScrollState == 1) {
                    if (this.leftScrollOffset < 3) {
                        ++this.leftScrollOffset;
                    } else {
                        this.leftScrollState = 2;
                    }
                } else if (this.leftScrollState == 2) {
                    if (this.leftScrollOffset > 0) {
                        --this.leftScrollOffset;
                    } else {
                        this.leftScrollState = 0;
                    }
                }
                cursorSprite.paint(g);
                cursorSprite.setFrame(1);
                // The right cursor is placed before its offset steps, the same order as the left
                // one.
                cursorSprite.setPosition(128 - 10 + this.rightScrollOffset, 128 - 8);
                if (this.rightScrollState == 1) {
                    if (this.rightScrollOffset < 3) {
                        ++this.rightScrollOffset;
                    } else {
                        this.rightScrollState = 2;
                    }
                } else if (this.rightScrollState == 2) {
                    if (this.rightScrollOffset > 0) {
                        --this.rightScrollOffset;
                    } else {
                        this.rightScrollState = 0;
                    }
                }
                cursorSprite.paint(g);
                System.gc();
            }
        }
    }

    /**
     * Greedy wrapping to the clip width, breaking back at the last space, '.', ',', '/' or '#',
     * with '#' always forcing a break. Rows above the top (y <= 0) are skipped but still advance
     * y, which gives scrolling. Returns the last row's y plus lineHeight, which drawHelp uses as
     * the text height. The clip x is the left edge of each row.
     */
    public int drawWrappedText(Graphics g, int y, String text) {
        StringBuffer buffer = new StringBuffer();
        int len = text.length();
        int xx = 0;
        int first = 0;
        int last = 0;
        int columns = g.getClipX();
        int width = g.getClipWidth();
        for (int i = 0; i < len && y + this.rowHeight <= this.textBottom; ++i) {
            char c = text.charAt(i);
            int k = GameMidlet.getTextWidth(String.valueOf(c));
            // The separator is recorded before the fit test, so the char that overflows can itself
            // be the break point.
            if (c == ' ' || c == '.' || c == ',' || c == '/' || c == '#') {
                last = i;
            }
            if (xx + k <= width && c != '#') {
                buffer.append(c);
                xx += k;
            } else {
                // cut the line back to the last separator and continue after it
                int a = last - first;
                // The buffer holds chars from first on, so keeping last - first of them ends the
                // row just before the separator. For "hello world" overflowing at 'r', last = 5
                // keeps "hello", and setting i = 5 makes the loop resume at index 6.
                int i2 = buffer.length();
                if (a > i2) {
                    a = i2;
                }
                buffer.delete(a, i2);
                i = last;
                // Rows scrolled to y <= 0 are not drawn but still count toward y.
                if (y + this.rowHeight <= this.textBottom && y > 0) {
                    GameMidlet.drawText(buffer.toString().trim(), columns, y, g);
                }
                buffer.setLength(0);
                y += this.rowHeight;
                first = i;
                xx = 0;
            }
        }
        this.textFits = false;
        // The unfinished last row is drawn only if it fits; textFits records this, and it ends
        // scrolling down in keyPressed.
        if (y + this.rowHeight <= this.textBottom) {
            GameMidlet.drawText(buffer.toString(), columns, y, g);
            this.textFits = true;
        }
        buffer.setLength(0);
        return y += this.lineHeight;
    }

    /**
     * Paints the background, then stripes every 25 pixels in the same dark colour with height 25 -
     * introFrame, so the picture shows through more on each step until the stripes vanish at frame
     * 25.
     */
    void drawIntro(Graphics g) {
        g.setColor(3355443);
        g.fillRect(0, 0, 128, 128);
        g.drawImage(this.background, 128 / 2, 128 / 2, 3);
        int r = 25;
        int y = 0;
        while (y < 128) {
            g.fillRect(0, y, 128, r - this.introFrame);
            y += r;
        }
        if (this.introTick > 0) {
            --this.introTick;
        } else {
            ++this.introFrame;
            this.introTick = 1;
        }
    }

    /**
     * Draws the bottom bar with "back", then clips to the text area from (5, 5), 118 by 108, and
     * draws the story from helpScrollPos. pageCount is fixed on the first paint: a text end of 250
     * with pageStep 104 gives 2.
     */
    void drawHelp(Graphics g) {
        g.setColor(3355443);
        g.fillRect(0, 0, 128, 128);
        g.setClip(0, 128 - 15, 128, 15);
        g.setColor(0);
        g.fillRect(0, 128 - 15, 128, 15);
        GameMidlet.drawRightText("back", this.menuTextY, g, this);
        g.setClip(5, 5, 128 - 10, 128 - 20);
        this.lineHeight = 12;
        int textEnd = this.drawWrappedText(g, this.helpScrollPos, GameMidlet.storyText);
        if (this.pageCount == 0) {
            this.pageCount = textEnd / this.pageStep;
        }
        // For 2 pages this gives -(104 * 1) - 39 = -143.
        this.helpScrollY = -(this.pageStep * (this.pageCount - 1)) - 3 * this.rowHeight;
    }

    /**
     * Rows are at y = 20 + 15 * index: vibration 20, music 35, volume 50, save 65. The 12-pixel
     * highlight uses the same formula, so row order must match the ids in keyPressed.
     */
    void drawSettings(Graphics g) {
        g.setColor(3355443);
        g.fillRect(0, 0, 128, 128);
        g.drawImage(this.background, 128 / 2, 128 / 2, 3);
        GameMidlet.fillTiled(g, 0, 0, 128, 128, -869059789);
        int y = 20;
        int r = 15;
        g.setColor(RED_COLOR);
        g.fillRect(2, y + settingsCursor * r, this.getWidth() - 2, 12);
        GameMidlet.drawLeftText("vibration", y, g, this);
        GameMidlet.drawRightText(vibrationOn ? "on" : "off", y, g, this);
        y += r;
        GameMidlet.drawLeftText("music", y, g, this);
        GameMidlet.drawRightText(musicOn ? "on" : "off", y, g, this);
        y += r;
        GameMidlet.drawLeftText("music vol.", y, g, this);
        GameMidlet.drawRightText(musicVolume + "%", y, g, this);
        y += r;
        GameMidlet.drawLeftText("save", y, g, this);
    }

    /**
     * Rows are 13 pixels apart from y 15, with text at y + 1; five rows end at 15 + 52 + 1 = 68.
     * The send flag swaps the two soft-key labels for "sending..." while stage 12 is running.
     */
    void drawScores(Graphics g, boolean send) {
        g.setColor(3355443);
        g.fillRect(0, 0, 128, 128);
        g.drawImage(this.background, 128 / 2, 128 / 2, 3);
        GameMidlet.fillTiled(g, 0, 0, 128, 128, -1439485133);
        int y = 15;
        int s = 13;
        int size = this.labels.size();
        for (int i = 0; i < size; ++i) {
            int yy = y + i * s;
            GameMidlet.drawLeftText(this.getScoreName(i), yy + 1, g, this);
            GameMidlet.drawRightText(String.valueOf(this.getScore(i)), yy + 1, g, this);
        }
        g.setClip(0, 0, 128, 128);
        g.setColor(0);
        g.fillRect(0, 128 - 15, 128, 15);
        if (send) {
            GameMidlet.drawCenteredText("sending...", this.menuTextY, g, this);
        } else {
            GameMidlet.drawLeftText("send", this.menuTextY, g, this);
            GameMidlet.drawRightText("back", this.menuTextY, g, this);
        }
    }

    protected void keyPressed(int keyCode) {
        int gameAction = 9999;
        // key codes 6 and 7 (either sign) are taken as the left and right soft keys
        int act = Math.abs(keyCode) == 6 ? 1 : 0;
        int act2 = Math.abs(keyCode) == 7 ? 1 : 0;
        if (Math.abs(keyCode) != 6 && Math.abs(keyCode) != 7) {
            gameAction = this.getGameAction(keyCode);
        }
        // For the soft keys gameAction stays 9999, which matches no game action, so only the
        // number keys and real actions set these flags.
        int fire = keyCode == KEY_NUM5 || gameAction == FIRE ? 1 : 0;
        int up = keyCode == KEY_NUM2 || gameAction == UP ? 1 : 0;
        int down = keyCode == KEY_NUM8 || gameAction == DOWN ? 1 : 0;
        boolean left = keyCode == KEY_NUM4 || gameAction == LEFT;
        boolean right = keyCode == KEY_NUM6 || gameAction == RIGHT;
        this.leftPressed = left;
        this.rightPressed = right;
        switch (stage) {
            // Any key repaints the intro; only fire jumps to the menu and queues run() for it.
            case STATE_INTRO: {
                this.refresh();
                if (fire == 0) break;
                stage = STATE_MENU;
                this.repaintNeeded = true;
                Display.getDisplay(this.midlet).callSerially(this);
                break;
            }
            case STATE_HELP: {
                // Up is allowed only while helpScrollPos is negative: from 5, down gives -8 and up
                // returns to 5, where it stops.
                if (up != 0 && this.helpScrollPos < 0) {
                    this.helpScrollPos += this.rowHeight;
                    this.repaintNeeded = true;
                }
                if (down != 0 && !this.textFits) {
                    this.helpScrollPos -= this.rowHeight;
                    this.repaintNeeded = true;
                }
                // Fire or soft key 7 leaves help; helpScrollPos is not reset, so help reopens at
                // the same place.
                if (fire != 0 || act2 != 0) {
                    stage = STATE_MENU;
                    this.repaintNeeded = true;
                    this.refresh();
                    Display.getDisplay(GameMidlet.instance).callSerially(this);
                }
                this.refresh();
                break;
            }
            case STATE_SETTINGS: {
                // settings rows in drawing order
                int itemId = 0;
                int vibrationId = itemId++;
                int musicId = itemId++;
                int volumeId = itemId++;
                int saveId = itemId;
                int maxSettings = itemId + 1;
                // The cursor wraps: up from row 0 goes to 3, and down from row 3 goes to 0.
                if (up != 0) {
                    if (settingsCursor > 0) {
                        --settingsCursor;
                    } else {
                        settingsCursor = maxSettings - 1;
                    }
                }
                if (down != 0) {
                    if (settingsCursor < maxSettings - 1) {
                        ++settingsCursor;
                    } else {
                        settingsCursor = 0;
                    }
                }
                // Right toggles the switch rows and raises the volume by 5 until it reaches 100.
                // The player gets the volume on every press, even at the limit.
                if (right) {
                    if (settingsCursor == musicId) {
                        musicOn = !musicOn;
                        if (!musicOn) {
                            this.midlet.soundPlayer.stopPlayer();
                        } else {
                            this.midlet.soundPlayer.playMenuMusic();
                        }
                    }
                    if (settingsCursor == volumeId) {
                        if (musicVolume < 100) {
                            musicVolume += 5;
                        }
                        this.midlet.soundPlayer.setVolume(musicVolume);
                    }
                    if (settingsCursor == vibrationId) {
                        vibrationOn = !vibrationOn;
                    }
                }
                // Left mirrors right: the switch rows toggle the same way, and the volume drops by
                // 5 while it is above 0.
                if (left) {
                    if (settingsCursor == musicId) {
                        musicOn = !musicOn;
                        if (!musicOn) {
                            this.midlet.soundPlayer.stopPlayer();
                        } else {
                            this.midlet.soundPlayer.playMenuMusic();
                        }
                    }
                    if (settingsCursor == volumeId) {
                        if (musicVolume > 0) {
                            musicVolume -= 5;
                        }
                        this.midlet.soundPlayer.setVolume(musicVolume);
                    }
                    if (settingsCursor == vibrationId) {
                        vibrationOn = !vibrationOn;
                    }
                }
                // Fire toggles the two switch rows and does nothing on the volume row; on the save
                // row it writes settings to store "A" and returns to the menu.
                if (fire != 0) {
                    if (settingsCursor == vibrationId) {
                        vibrationOn = !vibrationOn;
                    }
                    if (settingsCursor == musicId) {
                        musicOn = !musicOn;
                        if (!musicOn) {
                            this.midlet.soundPlayer.stopPlayer();
                        } else {
                            this.midlet.soundPlayer.playMenuMusic();
                        }
                    }
                    if (settingsCursor == saveId) {
                        MenuCanvas.saveSettings();
                        stage = STATE_MENU;
                        this.repaintNeeded = true;
                        this.refresh();
                        Display.getDisplay(GameMidlet.instance).callSerially(this);
                    }
                }
                this.refresh();
                break;
            }
            case STATE_MENU: {
                if (left) {
                    // Left wraps from the lowest allowed index (1, or 0 while running) to the last
                    // item; with running false and menuIndex 1, left gives 5.
                    if (menuIndex > (GameMidlet.running ? 0 : 1)) {
                        --menuIndex;
                    } else {
                        menuIndex = this.menuItems.size() - 1;
                    }
                    // Starts the bounce for the pressed side and resets the other side's
                    // animation.
                    this.leftScrollState = 1;
                    this.leftScrollOffset = 0;
                    this.rightScrollState = 0;
                    this.rightScrollOffset = 0;
                    this.refresh();
                }
                if (right) {
                    if (menuIndex < this.menuItems.size() - 1) {
                        ++menuIndex;
                    } else {
                        // Right past the last item wraps to the lowest allowed index, 0 only while
                        // running.
                        menuIndex = GameMidlet.running ? 0 : 1;
                    }
                    this.leftScrollState = 0;
                    this.leftScrollOffset = 0;
                    this.rightScrollState = 1;
                    this.rightScrollOffset = 0;
                    this.refresh();
                }
                if (fire == 0) break;
                this.activateMenuItem();
                break;
            }
            case STATE_TOP_SCORE: {
                // Soft key 6 starts sending: stage 12 is set before the thread starts so its run()
                // takes the sending case, and return skips the trailing refresh.
                if (act != 0) {
                    stage = STATE_SENDING_SCORES;
                    this.repaintNeeded = true;
                    this.refresh();
                    new Thread(this).start();
                    return;
                }
                if (fire != 0 || act2 != 0) {
                    stage = STATE_MENU;
                    this.repaintNeeded = true;
                    this.refresh();
                    Display.getDisplay(GameMidlet.instance).callSerially(this);
                }
                this.refresh();
            }
        }
    }

    void activateMenuItem() {
        // Case numbers are positions in menuItems.
        switch (menuIndex) {
            case 1: {
                this.midlet.currentScreen = this;
                GameMidlet.loadProgress = 0;
                stage = STATE_NEW_GAME;
                this.refresh();
                Display.getDisplay(GameMidlet.instance).callSerially(this);
                break;
            }
            // Continue also sets GameMidlet.gameOver before switching to the stage that loads the
            // saved game.
            case 0: {
                this.midlet.currentScreen = this;
                GameMidlet.loadProgress = 0;
                stage = STATE_CONTINUE_GAME;
                GameMidlet.gameOver = true;
                this.refresh();
                Display.getDisplay(GameMidlet.instance).callSerially(this);
                break;
            }
            case 2: {
                stage = STATE_SETTINGS;
                this.refresh();
                Display.getDisplay(GameMidlet.instance).callSerially(this);
                break;
            }
            case 3: {
                stage = STATE_HELP;
                this.refresh();
                Display.getDisplay(GameMidlet.instance).callSerially(this);
                break;
            }
            case 4: {
                // pageStep becomes 108 (128 - 20); drawHelp divides and multiplies by this value
                // from then on.
                this.pageStep = 128 - 20;
                stage = STATE_TOP_SCORE;
                this.refresh();
                Display.getDisplay(GameMidlet.instance).callSerially(this);
                break;
            }
            case 5: {
                // Stage 13 makes paint draw nothing while the app quits.
                stage = STATE_IN_GAME;
                GameMidlet.quitApp();
            }
        }
        // Runs after every case, including indexes outside 0 to 5.
        this.refresh();
    }

    protected void keyReleased(int keyCode) {
        int gameAction = this.getGameAction(keyCode);
        int left = keyCode == KEY_NUM4 || gameAction == LEFT ? 1 : 0;
        int right = keyCode == KEY_NUM6 || gameAction == RIGHT ? 1 : 0;
        this.leftPressed = left == 0;
        this.rightPressed = right == 0;
    }
}
