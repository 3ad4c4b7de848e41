/*
 * Runs the game's menu layer around the race screen. On construction it loads the high-score
 * table, the player setup and six saved-race slots from three record stores, then routes the user
 * between the main menu, setup form, result canvas, load and save lists and the race. Scores,
 * names, save arrays and the last race's result are fields of the outer class, and the inner
 * screens read and write them directly. Every store write serializes values with DataOutputStream
 * into fixed-layout records addressed by record ID, so the read layout, the write layout and the
 * slot-to-ID mapping must stay in step. A finished race enters through onRaceFinished, which
 * updates the records and may then show ResultCanvas.
 */
package com.dralelio.mobile.Fly_MotoRaceN40;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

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
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import unnamed.SplashMIDlet;
import unnamed.RaceScreen;
import unnamed.RaceSetupScreen;

/**
 * Serves as the command listener for the result canvas, the clear-confirmation form and the Help
 * and About forms. It also owns the single instance reference that the inner screens use with
 * Display.getDisplay and that is passed to RaceScreen.
 */
public class Fly_MotoRaceN40 extends SplashMIDlet implements CommandListener {
    /**
     * Set in the constructor and cleared by exitApp. Menus call Display.getDisplay(instance), so
     * it must be non-null while any of them is active.
     */
    public static Fly_MotoRaceN40 instance;
    private MainMenu mainMenu = new MainMenu();
    /**
     * Created by initRaceScreen during construction and reused for every new or loaded race. Later
     * calls never replace it.
     */
    private RaceScreen raceScreen;
    private ResultCanvas resultCanvas;
    private RaceSetupScreen raceSetupScreen;

    /**
     * Restored from the setup store in the constructor. When no setup record exists, the field
     * default applies.
     */
    public boolean sound = true;
    /**
     * Only 0 or 1: the loader maps any nonzero stored byte to 1, and SetupForm saves the index of
     * a two-item choice.
     */
    public int difficulty = 0;
    /**
     * Persisted padded to 8 bytes. A blank value is replaced by "YOU" at the end of construction.
     */
    public String playerName = "";

    // Indexed by track * 5 + slot: slots 0-3 hold the race time for 1-4 laps, slot 4 the best lap
    private int[] scores = new int[20];
    private String[] names = new String[20];
    /**
     * Last finished race as given to onRaceFinished, read by ResultCanvas in its results view.
     * laps runs 1-4 because it selects score slot laps-1.
     */
    private int track, raceTime, laps, bestLap = 0;

    /**
     * Shared handle reused by every store operation. Each method opens a store, uses it and closes
     * it, so no store stays open between calls.
     */
    private RecordStore recordStore = null;
    private Form clearForm, overwriteForm;
    private SetupForm setupForm;
    private RaceMenu raceMenu;
    private LoadMenu loadMenu;
    private SaveMenu saveMenu;

    /**
     * One element per save slot in each parallel array, indices 0-5. A kind of 0 marks the slot as
     * empty in both the load and save lists.
     */
    private byte[] saveKind = new byte[6];
    private long[] saveDate = new long[6];
    private int[] saveLapTime = new int[6];
    /**
     * Four bytes per slot, one per car, filled from carStates column 0 (points, savePoints) and
     * column 1 (still in the series, saveInRace).
     */
    private byte[][] savePoints = new byte[6][4];

    private int[] saveRaceTime = new int[6];
    private int[] saveScore = new int[6];
    private byte[][] saveInRace = new byte[6][4];

    /**
     * Index equals the race mode passed to showRaceMenu and stored as a save kind, so 1 is
     * Knockout and 2 is Tournament.
     */
    private static final String[] modeNames = {"Race", "Knockout", "Tournament"};
    /**
     * Index equals the track number used in the score layout (track * 5), so four tracks give the
     * 20 score entries.
     */
    private static final String[] trackNames = {"Alps", "Desert", "City", "Bonus"};

    public static String[] getTrackNames() {
        return trackNames;
    }

    public static String[] getModeNames() {
        return modeNames;
    }

    /**
     * Loads the stores in a fixed order: scores, then setup, then saves. The score and save stores
     * are rebuilt with defaults when reading fails. It then ensures a player name exists and
     * creates the race screen.
     */
    public Fly_MotoRaceN40() {
        super(3000, new String[]{"/logo.png", "/splash.png"});
        System.gc();
        instance = this;

        // Becomes true when any step of the score load throws. That includes a first run, because
        // createIfNecessary is false and the store does not exist yet.
        boolean initializing = false;
        try {
            recordStore = RecordStore.openRecordStore("fly_race_score", false);
            for (int i = 0; i < 20; i++) {
                // Record IDs start at 1, so score entry i is stored in record i+1.
                byte[] data = recordStore.getRecord(i + 1);
                ByteArrayInputStream bin = new ByteArrayInputStream(data);
                DataInputStream din = new DataInputStream(bin);

                // Each score record is a 4-byte int followed by 8 name bytes padded with spaces.
                // trim removes that padding.
                scores[i] = din.readInt();
                byte[] nameData = new byte[8];
                din.read(nameData);
                names[i] = new String(nameData, 0, 8);
                names[i] = names[i].trim();
                din.close();
                bin.close();
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
            // recordStore may still be null or refer to an earlier store here. The inner catch
            // swallows any failure to close it.
            try {
                recordStore.closeRecordStore();
            } catch (Exception ignored) {
            }
            System.out.println(e);
            initializing = true;
        }

        if (initializing) {
            for (int i = 0; i < scores.length; i++) {
                scores[i] = 0;
            }
            // Entry 19 (track 3, the Bonus track, slot 4, best lap) starts at -1 rather than 0.
            // The clear action in commandAction leaves it at -1, and onRaceFinished treats any
            // value of 0 or less as no record.
            scores[scores.length - 1] = -1;
            for (int i = 0; i < names.length; i++) {
                names[i] = "---";
            }

            try {
                // Opening with createIfNecessary true and adding records in order gives IDs 1-20
                // on a fresh store, matching the i+1 mapping used by saveScore and clearScore.
                recordStore = RecordStore.openRecordStore("fly_race_score", true);
                for (int i = 0; i < scores.length; i++) {
                    ByteArrayOutputStream bout = new ByteArrayOutputStream();
                    DataOutputStream dout = new DataOutputStream(bout);

                    dout.writeInt(scores[i]);
                    String temp = names[i].trim();
                    // Padding to 8 characters keeps the record the length the loader expects when
                    // it reads a fixed 8 name bytes.
                    while (temp.length() < 8) {
                        temp = temp + " ";
                    }
                    dout.write(temp.getBytes());

                    byte[] data = bout.toByteArray();

                    dout.close();
                    bout.close();

                    recordStore.addRecord(data, 0, data.length);
                }
                recordStore.closeRecordStore();
            } catch (Exception e) {
                System.out.println(e.toString());
            }
        }

        try {
            // The setup store holds one 10-byte record: a sound flag, a difficulty flag and 8 name
            // bytes. A missing store is created empty, which leaves the field defaults in place.
            recordStore = RecordStore.openRecordStore("fly_race_setup", true);
            if (recordStore.getNumRecords() > 0) {
                byte[] data = recordStore.getRecord(1);
                ByteArrayInputStream bin = new ByteArrayInputStream(data);
                DataInputStream din = new DataInputStream(bin);

                byte[] setupData = new byte[10];
                din.readFully(setupData);

                if (setupData[0] == 0) sound = false;
                else sound = true;

                // Any nonzero difficulty byte becomes 1, so only 0 and 1 reach the rest of the
                // game.
                if (setupData[1] == 0) difficulty = 0; else difficulty = 1;

                // Name bytes 2-9 are decoded and trimmed of the space padding that saveSetup adds.
                playerName = new String(setupData, 2, 8);
                playerName = playerName.trim();

                din.close();
                bin.close();
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception ignored) {
            }
            System.out.println("Error RS Setup");
        }

        // The flag is reused to track whether loading the save slots failed.
        initializing = false;
        try {
            // Each save record is 29 bytes: kind(1) + date(8) + lapTime(4) + points(4) + raceTime(4)
            // + score(4) + inRace(4). The read order must match the write order in saveSlot.
            recordStore = RecordStore.openRecordStore("fly_race_saves", false);
            for (int i = 0; i < 6; i++) {
                byte[] data = recordStore.getRecord(i + 1);
                ByteArrayInputStream bin = new ByteArrayInputStream(data);
                DataInputStream din = new DataInputStream(bin);

                saveKind[i] = din.readByte();
                saveDate[i] = din.readLong();
                saveLapTime[i] = din.readInt();
                // read fills all 4 bytes of the slot's points row, and saveInRace is filled the
                // same way below.
                din.read(savePoints[i]);

                saveRaceTime[i] = din.readInt();
                saveScore[i] = din.readInt();
                din.read(saveInRace[i]);

                din.close();
                bin.close();
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception ignored) {
            }
            System.out.println(e);
            initializing = true;
        }

        // Adds six records built from the still-zeroed arrays, so every slot is listed as empty
        // until saveSlot overwrites its record with setRecord.
        if (initializing) {
            try {
                recordStore = RecordStore.openRecordStore("fly_race_saves", true);
                for (int i = 0; i < 6; i++) {
                    ByteArrayOutputStream bout = new ByteArrayOutputStream();
                    DataOutputStream dout = new DataOutputStream(bout);

                    dout.writeByte(saveKind[i]);
                    dout.writeLong(saveDate[i]);
                    dout.writeInt(saveLapTime[i]);
                    dout.write(savePoints[i]);

                    dout.writeInt(saveRaceTime[i]);
                    dout.writeInt(saveScore[i]);
                    dout.write(saveInRace[i]);

                    byte[] data = bout.toByteArray();

                    dout.close();
                    bout.close();

                    recordStore.addRecord(data, 0, data.length);
                }
                recordStore.closeRecordStore();
            } catch (Exception e) {
                System.out.println(e.toString());
            }
        }

        // Covers a missing setup record and a name of only spaces. Saving "YOU" also gives the
        // setup store its first record.
        if (playerName.length() == 0) {
            playerName = "YOU";
            saveSetup(sound, difficulty, playerName);
        }

        System.gc();

        // Built here so showRace and showSavedRace find the screen ready. initRaceScreen still
        // guards later calls.
        initRaceScreen();

        System.gc();
    }

    /**
     * Stores the time and the current player name in memory at index track * 5 + lap, where lap is
     * 0-3 for race times or 4 for the best lap. The loop body ends with break, so exactly one
     * record is written, at ID track * 5 + lap + 1. Example: track 2, lap 4 writes record 15.
     */
    public void saveScore(int track, int lap, int raceTime) {
        scores[track * 5 + lap] = raceTime;
        names[track * 5 + lap] = playerName;
        try {
            recordStore = RecordStore.openRecordStore("fly_race_score", true);
            for (int i = 0; i < scores.length; i++) {
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                DataOutputStream dout = new DataOutputStream(bout);

                dout.writeInt(raceTime);
                String temp = playerName.trim();
                while (temp.length() < 8) {
                    temp = temp + " ";
                }
                dout.write(temp.getBytes());

                byte[] data = bout.toByteArray();

                dout.close();
                bout.close();

                recordStore.setRecord(track * 5 + lap + 1, data, 0, data.length);
                break;
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception ignored) {
            }
            System.out.println(e.toString());
        }
    }

    /**
     * Resets one entry to default_score and "---" both in memory and in record which+1. It uses
     * the same 12-byte layout the constructor reads.
     */
    public void clearScore(int which, int default_score) {
        scores[which] = default_score;
        names[which] = "---";
        try {
            recordStore = RecordStore.openRecordStore("fly_race_score", true);

            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(bout);

            dout.writeInt(default_score);
            String temp = names[which].trim();
            while (temp.length() < 8) {
                temp = temp + " ";
            }
            dout.write(temp.getBytes());

            byte[] data = bout.toByteArray();

            dout.close();
            bout.close();

            recordStore.setRecord(which + 1, data, 0, data.length);

            recordStore.closeRecordStore();
        } catch (Exception e) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception ignored) {
            }
            System.out.println(e.toString());
        }
    }

    private void initRaceScreen() {
        if (raceScreen == null) {
            raceScreen = new RaceScreen(instance);
        }
    }

    /**
     * The canvas is shared between the Highscore view and the post-race results. Callers set its
     * mode with showTracks or showResults before showing it.
     */
    private void prepareResultCanvas() {
        if (resultCanvas == null) {
            resultCanvas = new ResultCanvas();
            resultCanvas.setCommandListener(instance);
        }
    }

    /**
     * Prepares RaceScreen through startRace with the chosen settings before making it current, so
     * the first frame shown already belongs to the new race.
     */
    public void showRace(int track, int laps, int num_cars, int difficulty) {
        initRaceScreen();
        raceScreen.startRace(track, laps, num_cars, difficulty);
        Display.getDisplay(instance).setCurrent(raceScreen);
    }

    /**
     * slot is 0-5 into the parallel save arrays. LoadMenu only calls this for slots whose kind is
     * above 0.
     */
    public void showSavedRace(int slot) {
        initRaceScreen();
        raceScreen.loadRace(saveKind[slot], saveRaceTime[slot], savePoints[slot], saveLapTime[slot], saveScore[slot],
                     saveInRace[slot]);
        Display.getDisplay(instance).setCurrent(raceScreen);
    }

    public void showMainMenu() {
        Display.getDisplay(this).setCurrent(mainMenu);
    }

    /**
     * buildForm appends a fresh set of items each time. SetupForm deletes them before leaving, so
     * reopening never shows duplicates.
     */
    private void showSetupForm() {
        if (setupForm == null) {
            setupForm = new SetupForm();
        }
        setupForm.buildForm();
        Display.getDisplay(instance).setCurrent(setupForm);
    }

    private void showStartScreen() {
        if (raceSetupScreen == null) {
            raceSetupScreen = new RaceSetupScreen(instance);
        }
        Display.getDisplay(instance).setCurrent(raceSetupScreen);
    }

    /**
     * Built once with saveMenu as its listener, so it must only be opened from SaveMenu after
     * saveMenu exists. SaveMenu recognises this form's commands by checking the displayable.
     */
    private void showOverwriteForm() {
        if (overwriteForm == null) {
            overwriteForm = new Form("");
            overwriteForm.append("\n   Save slot is already in use!\n   Overwrite?");
            overwriteForm.addCommand(new Command("Ok", Command.OK, 1));
            overwriteForm.addCommand(new Command("Back", Command.BACK, 2));
            overwriteForm.setCommandListener(saveMenu);
        }
        Display.getDisplay(instance).setCurrent(overwriteForm);
    }

    /**
     * refreshList rebuilds the rows from the in-memory save arrays, so slots saved earlier in the
     * session appear without reading the store again.
     */
    private void showLoadMenu() {
        if (loadMenu == null) {
            loadMenu = new LoadMenu("Load Race", List.IMPLICIT);
        }
        loadMenu.refreshList();
        Display.getDisplay(instance).setCurrent(loadMenu);
    }

    /**
     * prepare rebuilds the entries and makes the menu current itself. displayRaceMenu only reshows
     * the existing list, for example after saving.
     */
    public void showRaceMenu(int mode, int lastBest) {
        if (raceMenu == null) {
            raceMenu = new RaceMenu("Fly_Race", List.IMPLICIT);
        }
        raceMenu.prepare(mode, lastBest);
    }

    public void displayRaceMenu() {
        if (raceMenu == null) {
            raceMenu = new RaceMenu("Fly_Race", List.IMPLICIT);
        }
        Display.getDisplay(instance).setCurrent(raceMenu);
    }

    public void returnToMenu() {
        Display.getDisplay(this).setCurrent(mainMenu);
    }

    /**
     * which_laps must be 1-4 because it selects slot which_laps-1. The result fields are stored
     * first so ResultCanvas can show them. When displayResult is false, only the records are
     * updated.
     */
    public void onRaceFinished(int which_track, int which_laps, int raceTime, int bestLap,
                               boolean displayResult) {
        this.track = which_track;
        this.raceTime = raceTime;
        this.bestLap = bestLap;
        this.laps = which_laps;
        // A new time is kept when it beats the entry or the entry is 0 or -1. Example: track 1, 3
        // laps, time 900 against an entry of 950 updates index 1*5+2 = 7. The best lap is compared
        // at index 9.
        if ((raceTime < scores[which_track * 5 + (which_laps - 1)]) ||
            (scores[which_track * 5 + (which_laps - 1)] <= 0)) {
            saveScore(which_track, which_laps - 1, raceTime);
        }
        if ((bestLap < scores[which_track * 5 + 4]) || (scores[which_track * 5 + 4] <= 0)) {
            saveScore(which_track, 4, bestLap);
        }
        if (displayResult) {
            prepareResultCanvas();
            resultCanvas.showResults();
            Display.getDisplay(this).setCurrent(resultCanvas);
        }
    }

    /**
     * which is the flat index track * 5 + slot used throughout the score arrays.
     */
    public int getScore(int which) {
        return scores[which];
    }

    public void pauseApp() {}

    public void destroyApp(boolean destroy) {}

    /**
     * Calls destroyApp, tells the platform through notifyDestroyed that the MIDlet has ended, then
     * clears instance.
     */
    public static void exitApp() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    /**
     * Command types decide the action. ResultCanvas's "Ok" has type BACK, so it returns to the
     * menu. "Clear" has type SCREEN and opens the confirmation. Only the confirmation's OK clears
     * scores.
     */
    public void commandAction(Command command, Displayable displayable) {
        // The Help and About forms also use this listener, so their Back lands here and returns to
        // the main menu.
        if (command.getCommandType() == Command.BACK) {
            showMainMenu();
        }
        if (command.getCommandType() == Command.SCREEN) {
            if (clearForm == null) {
                clearForm = new Form("");
                clearForm.append("\n   All results will be cleared!\n   Are you sure?");
                clearForm.addCommand(new Command("Ok", Command.OK, 1));
                clearForm.addCommand(new Command("Back", Command.BACK, 2));
                clearForm.setCommandListener(instance);
            }
            Display.getDisplay(this).setCurrent(clearForm);
        }
        if (command.getCommandType() == Command.OK) {
            // Entries 0-18 are reset to 0 one record at a time.
            for (int i = 0; i < scores.length - 1; i++) {
                clearScore(i, 0);
            }
            // Entry 19 is cleared only when it is above -1, so its -1 starting value survives a
            // clear.
            if (scores[scores.length - 1] > -1) clearScore(scores.length - 1, 0);
            // Goes back to the canvas, which keeps the mode last set on it.
            prepareResultCanvas();
            Display.getDisplay(this).setCurrent(resultCanvas);
            return;
        }
    }

    /**
     * Treats time as tenths: time / 10 gives whole seconds, minutes are seconds / 60, and time -
     * seconds * 10 is the tenths digit. Seconds below 10 get a leading zero. Example: 754 gives 75
     * seconds, "1:15.4"; 605 gives "1:00.5".
     */
    public String formatTime(long time) {
        long seconds = time / 10;
        if (seconds % 60 < 10) {
            return "" + (seconds / 60) + ":0" + (seconds % 60) + "." + (time - seconds * 10);
        } else {
            return "" + (seconds / 60) + ":" + (seconds % 60) + "." + (time - seconds * 10);
        }
    }

    public void startIdleThread() {
        new Thread() {
            public void run() {
            }
        }.start();
    }

    /**
     * Updates the fields first, then writes a 10-byte record: byte 0 is 1 for sound on, byte 1 is
     * the difficulty and bytes 2-9 are the space-padded name. Record 1 is replaced when present
     * and added otherwise, so the store keeps a single record. Failures are only printed, and the
     * fields keep their new values.
     */
    private void saveSetup(boolean newSound, int newDifficulty, String newName) {
        try {
            sound = newSound;
            difficulty = newDifficulty;
            playerName = newName;

            recordStore = RecordStore.openRecordStore("fly_race_setup", true);
            byte[] setupData = new byte[10];
            if (sound) setupData[0] = 1;
            else setupData[0] = 0;

            setupData[1] = (byte) difficulty;

            String temp = newName.trim();
            while (temp.length() < 8) {
                temp = temp + " ";
            }

            byte[] name = temp.getBytes();
            // The name is copied into positions 2 onward. The setup TextField caps names at 6
            // characters, and "YOU" is 3, so these names fit in the 8 reserved bytes.
            for (int i = 0; i < name.length; i++) {
                setupData[i + 2] = name[i];
            }

            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(bout);

            for (int i = 0; i < setupData.length; i++) {
                dout.writeByte(setupData[i]);
            }

            byte[] data = bout.toByteArray();
            dout.close();
            bout.close();

            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, data, 0, data.length);
            } else {
                recordStore.addRecord(data, 0, data.length);
            }

            recordStore.closeRecordStore();
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    /**
     * Draws in two modes. Track selection lists the five entries of one track, and results shows
     * the last finished race. trackSelect chooses which one paint draws.
     */
    public class ResultCanvas extends Canvas {
        private final Fly_MotoRaceN40 app;
        private boolean trackSelect;
        private Command okCommand, backCommand, clearCommand;
        private int trackIndex;
        private Image arrowImage;

        {
            this.app = Fly_MotoRaceN40.this;
            trackSelect = true;
            // Ok and Back both have type BACK, so the MIDlet's listener sends either one to the
            // main menu.
            okCommand = new Command("Ok", Command.BACK, 1);
            backCommand = new Command("Back", Command.BACK, 1);
            clearCommand = new Command("Clear", Command.SCREEN, 1);
            try {
                arrowImage = Image.createImage("/images/arrow.png");
            } catch (Exception ignored) {
            }
        }

        /**
         * keyCode -3 or KEY_NUM4 moves trackIndex down, and -4 or KEY_NUM6 moves it up. The index
         * is clamped to 0-3, so it always indexes trackNames and a 5-entry block of scores. Every
         * key repaints, even one that changes nothing.
         */
        public void keyPressed(int keyCode) {
            if (keyCode == -3 || keyCode == Canvas.KEY_NUM4) {
                if (trackIndex > 0) {
                    trackIndex--;
                }
            }
            if (keyCode == -4 || keyCode == Canvas.KEY_NUM6) {
                if (trackIndex < 3) {
                    trackIndex++;
                }
            }
            repaint();
        }

        /**
         * Paints a white background, a gray panel offset by 2 pixels, a lighter panel over it and
         * a dark outline, then switches to black for the text.
         */
        public void paint(Graphics g) {
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0, 0, 0);
            g.setClip(0, 0, getWidth(), getHeight());
            g.setColor(0xffffff);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0x8f8f8f);
            g.fillRect(2, 2, getWidth() - 2, getHeight() - 2);
            g.setColor(0xcfcfcf);
            g.fillRect(0, 0, getWidth() - 2, getHeight() - 2);
            g.setColor(0x2f2f2f);
            g.drawRect(0, 0, getWidth() - 2, getHeight() - 2);
            g.setColor(0x00000000);

            if (trackSelect) {
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                g.drawString(Fly_MotoRaceN40.getTrackNames()[this.trackIndex], getWidth() / 2, 3,
                             Graphics.HCENTER | Graphics.TOP);

                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
                // Row y is 24 + index * 14: rows 0-4 fall at 24, 38, 52, 66 and 80, matching the
                // lap labels and "Best".
                g.drawString("1 Lap", 2, 24, Graphics.LEFT | Graphics.TOP);
                for (int i = 2; i <= 4; i++) {
                    g.drawString("" + i + " " + "Laps", 2, 24 + (i - 1) * 14, Graphics.LEFT | Graphics.TOP);
                }
                g.drawString("Best", 2, 80, Graphics.LEFT | Graphics.TOP);
                for (int j = 0; j < 5; j++) {
                    g.drawString(this.app.names[this.trackIndex * 5 + j], 42, 24 + j * 14,
                                 Graphics.LEFT | Graphics.TOP);
                    // Values of 0 or -1 mean no record, so a placeholder is drawn instead of a
                    // time.
                    if (this.app.scores[this.trackIndex * 5 + j] > 0) {
                        g.drawString(this.app.formatTime(this.app.scores[this.trackIndex * 5 + j]),
                                     getWidth() - 4, 24 + j * 14, Graphics.RIGHT | Graphics.TOP);
                    } else {
                        g.drawString("-:--.-", getWidth() - 4, 24 + j * 14, Graphics.RIGHT | Graphics.TOP);
                    }
                }
                // Each clip shows half the arrow image. With a flag of 1 the image is shifted up
                // by half its height, so its lower half fills the clip. At the first or last track
                // the flag is 0 and the upper half shows instead. Example: a 20-pixel-high image
                // clipped to rows 3-12 and drawn at y = -7 shows its rows 10-19.
                int arrowLeft = 1;
                int arrowRight = 1;
                if (this.trackIndex == 0) arrowLeft = 0;
                if (this.trackIndex == 3) arrowRight = 0;
                g.setClip(5, 3, arrowImage.getWidth(), arrowImage.getHeight() / 2);
                g.drawImage(arrowImage, 5, 3 - (arrowImage.getHeight() / 2) * arrowLeft,
                            Graphics.LEFT | Graphics.TOP);
                g.setClip(getWidth() - 15, 3, arrowImage.getWidth(), arrowImage.getHeight() / 2);
                // The right arrow uses the same image mirrored through
                // DirectGraphics.FLIP_HORIZONTAL, placed 15 pixels from the right edge.
                DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                dg.drawImage(arrowImage, getWidth() - 15, 3 - (arrowImage.getHeight() / 2) * arrowRight,
                             Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);

            } else {
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                // In this mode the app's track index is used, not the canvas's own trackIndex.
                g.drawString("Level   " + Fly_MotoRaceN40.getTrackNames()[this.app.track] + " ", getWidth() / 2, 7,
                             Graphics.HCENTER | Graphics.TOP);
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
                g.drawString("Race Time", 10, 30, Graphics.LEFT | Graphics.TOP);
                g.drawString(this.app.formatTime(this.app.raceTime), getWidth() - 10, 30,
                             Graphics.RIGHT | Graphics.TOP);
                g.drawString("Best Lap", 10, 46, Graphics.LEFT | Graphics.TOP);
                g.drawString(this.app.formatTime(this.app.bestLap), getWidth() - 10, 46,
                             Graphics.RIGHT | Graphics.TOP);
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                // onRaceFinished has already stored any new record, so equality with the stored
                // entry means this race set it.
                if ((this.app.bestLap == this.app.scores[this.app.track * 5 + 4]) ||
                    (this.app.raceTime == this.app.scores[this.app.track * 5 + (this.app.laps - 1)])) {
                    g.drawString("BEST RESULT!", getWidth() / 2, 66, Graphics.HCENTER | Graphics.TOP);
                }
            }
        }

        /**
         * Always starts at track 0. Each removeCommand is wrapped so the swap works whatever
         * commands are present. Back returns to the menu, and Clear opens the confirmation through
         * the MIDlet's listener.
         */
        public void showTracks() {
            trackSelect = true;
            trackIndex = 0;
            try {
                removeCommand(okCommand);
            } catch (Exception ignored) {
            }
            try {
                removeCommand(backCommand);
            } catch (Exception ignored) {
            }
            try {
                removeCommand(clearCommand);
            } catch (Exception ignored) {
            }
            addCommand(backCommand);
            addCommand(clearCommand);
        }

        /**
         * Leaves only Ok, which returns to the main menu.
         */
        public void showResults() {
            trackSelect = false;
            try {
                removeCommand(okCommand);
            } catch (Exception ignored) {
            }
            try {
                removeCommand(backCommand);
            } catch (Exception ignored) {
            }
            try {
                removeCommand(clearCommand);
            } catch (Exception ignored) {
            }
            addCommand(okCommand);
        }
    }

    /**
     * Lists the six slots and saves the current race into the selected one. When the slot is in
     * use, it first asks for confirmation through overwriteForm.
     */
    public class SaveMenu extends List implements CommandListener {
        private final Fly_MotoRaceN40 app;
        public Command selectCommand, backCommand;

        public SaveMenu(String title, int listType) {
            super(title, listType);
            this.app = Fly_MotoRaceN40.this;
            selectCommand = new Command("Select", Command.OK, 1);
            backCommand = new Command("Back", Command.BACK, 1);
            addCommand(selectCommand);
            addCommand(backCommand);
            setCommandListener(this);
        }

        /**
         * Kind 1 rows show the knockout label and any other nonzero kind the tournament label. The
         * date reads day/month/year hour:minute, with month and minute padded to two digits.
         * Calendar.MONTH is zero-based, hence the +1. Example: minute 7 appears as ":07".
         */
        public void refreshList() {
            while (size() > 0) {
                delete(0);
            }
            for (int i = 0; i < 6; i++) {
                if (app.saveKind[i] == 0) {
                    append("(empty)", null);
                } else {
                    String temp;
                    Calendar cal = Calendar.getInstance();
                    if (app.saveKind[i] == 1) temp = "K. O. ";
                    else temp = "Tour";
                    cal.setTime(new Date(app.saveDate[i]));
                    temp += cal.get(Calendar.DATE) + "/";
                    if ((cal.get(Calendar.MONTH) + 1) >= 10) temp += (cal.get(Calendar.MONTH) + 1);
                    else temp += "0" + (cal.get(Calendar.MONTH) + 1);

                    temp += "/" + cal.get(Calendar.YEAR) + " " + cal.get(Calendar.HOUR_OF_DAY) + ":";
                    if (cal.get(Calendar.MINUTE) >= 10) temp += cal.get(Calendar.MINUTE);
                    else temp += "0" + cal.get(Calendar.MINUTE);
                    append(temp, null);
                }
            }
        }

        public void commandAction(Command command, Displayable displayable) {
            // getSelectedIndex still holds the slot picked before the confirmation, so OK saves
            // there. Back shows this list again without saving.
            if (displayable == app.overwriteForm) {
                if (command.getCommandType() == Command.OK) {
                    saveSlot(getSelectedIndex());
                    app.displayRaceMenu();
                } else {
                    Display.getDisplay(instance).setCurrent(this);
                }
                return;
            }
            if (command == backCommand) {
                app.displayRaceMenu();
            } else if (app.saveKind[getSelectedIndex()] == 0) {
                // An empty slot is written at once; an occupied slot goes through overwriteForm
                // first.
                saveSlot(getSelectedIndex());
                app.displayRaceMenu();
            } else {
                app.showOverwriteForm();
            }
        }

        /**
         * Copies the race mode, current time, lap time, score, race time and carStates columns 0
         * and 1 from the race screen into slot i. It then overwrites record i+1 in the layout the
         * constructor reads. Casting to byte keeps only the low 8 bits. The in-memory slot is
         * updated even if the store write fails.
         */
        public void saveSlot(int i) {
            int[][] states = app.raceScreen.carStates;
            app.saveKind[i] = (byte) app.raceScreen.raceMode;
            app.saveDate[i] = System.currentTimeMillis();
            app.saveLapTime[i] = app.raceScreen.lapTime;
            app.saveScore[i] = app.raceScreen.getScore();
            for (int j = 0; j < states.length; j++) {
                app.savePoints[i][j] = (byte) states[j][0];
                app.saveInRace[i][j] = (byte) states[j][1];
            }
            app.saveRaceTime[i] = app.raceScreen.raceTime;

            try {
                app.recordStore = RecordStore.openRecordStore("fly_race_saves", true);
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                DataOutputStream dout = new DataOutputStream(bout);

                dout.writeByte(app.saveKind[i]);
                dout.writeLong(app.saveDate[i]);
                dout.writeInt(app.saveLapTime[i]);
                dout.write(app.savePoints[i]);

                dout.writeInt(app.saveRaceTime[i]);
                dout.writeInt(app.saveScore[i]);
                dout.write(app.saveInRace[i]);

                byte[] data = bout.toByteArray();
                dout.close();
                bout.close();

                app.recordStore.setRecord(i + 1, data, 0, data.length);

                app.recordStore.closeRecordStore();
            } catch (Exception e) {
                try {
                    app.recordStore.closeRecordStore();
                } catch (Exception ignored) {
                }
                System.out.println(e.toString());
            }
        }
    }

    /**
     * Lists the slots like SaveMenu and starts a selected non-empty slot through showSavedRace.
     * Choosing an empty slot leaves the list on screen.
     */
    public class LoadMenu extends List implements CommandListener {
        private final Fly_MotoRaceN40 app;
        public Command selectCommand, backCommand;

        public LoadMenu(String title, int listType) {
            super(title, listType);
            this.app = Fly_MotoRaceN40.this;
            selectCommand = new Command("Select", Command.OK, 1);
            backCommand = new Command("Back", Command.BACK, 1);
            addCommand(selectCommand);
            addCommand(backCommand);
            setCommandListener(this);
        }

        /**
         * Row text is built exactly as in SaveMenu.refreshList, so both lists show the same labels
         * for a slot.
         */
        public void refreshList() {
            while (size() > 0) {
                delete(0);
            }
            for (int i = 0; i < 6; i++) {
                if (app.saveKind[i] == 0) {
                    append("(empty)", null);
                } else {
                    String temp;
                    Calendar cal = Calendar.getInstance();
                    if (app.saveKind[i] == 1) temp = "K. O. ";
                    else temp = "Tour";
                    cal.setTime(new Date(app.saveDate[i]));
                    temp += cal.get(Calendar.DATE) + "/";
                    if ((cal.get(Calendar.MONTH) + 1) >= 10) temp += (cal.get(Calendar.MONTH) + 1);
                    else temp += "0" + (cal.get(Calendar.MONTH) + 1);

                    temp += "/" + cal.get(Calendar.YEAR) + " " + cal.get(Calendar.HOUR_OF_DAY) + ":";
                    if (cal.get(Calendar.MINUTE) >= 10) temp += cal.get(Calendar.MINUTE);
                    else temp += "0" + cal.get(Calendar.MINUTE);
                    append(temp, null);
                }
            }
        }

        public void commandAction(Command command, Displayable displayable) {
            if (command == backCommand) {
                app.showMainMenu();
            } else if (app.saveKind[getSelectedIndex()] > 0) {
                app.showSavedRace(getSelectedIndex());
            }
        }
    }

    /**
     * Pause menu shown during a race. The selected index, not the command, decides the action.
     */
    public class RaceMenu extends List implements CommandListener {
        private final Fly_MotoRaceN40 app;
        public Command selectCommand;
        private int bestTime;

        public RaceMenu(String title, int listType) {
            super(title, listType);
            this.app = Fly_MotoRaceN40.this;
            selectCommand = new Command("Select", Command.OK, 1);
            addCommand(selectCommand);
            setCommandListener(this);
        }

        /**
         * lastBest is received from showRaceMenu. The Save entry is added only for
         * Knockout or Tournament (mode > 0) and when lastBest > 0, so index 2 exists only then.
         */
        public void prepare(int mode, int lastBest) {
            bestTime = lastBest;
            while (size() > 0) {
                delete(0);
            }
            append("Continue " + Fly_MotoRaceN40.getModeNames()[mode], null);
            append("End " + Fly_MotoRaceN40.getModeNames()[mode], null);
            // Save appears only for Knockout or Tournament after a positive lastBest, so case 2
            // below can be reached only in that state.
            if ((mode > 0) && (lastBest > 0)) {
                append("Save " + Fly_MotoRaceN40.getModeNames()[mode], null);
            }
            Display.getDisplay(instance).setCurrent(this);
        }

        public void commandAction(Command command, Displayable displayable) {
            switch (getSelectedIndex()) {
                case 0:
                    // The race is resumed before its screen becomes current again.
                    app.raceScreen.resume();
                    Display.getDisplay(instance).setCurrent(app.raceScreen);
                    break;

                case 1:
                    // Ends the race on the screen before leaving, so the main menu is shown only
                    // after RaceScreen has handled the end.
                    app.raceScreen.endRace();
                    app.showMainMenu();
                    break;

                case 2:
                    // Created on first save and reused. showOverwriteForm later binds its form to
                    // this instance.
                    if (app.saveMenu == null) {
                        app.saveMenu = new SaveMenu("Save Race", List.IMPLICIT);
                    }
                    app.saveMenu.refreshList();
                    Display.getDisplay(instance).setCurrent(app.saveMenu);
                    break;
            }
        }
    }

    /**
     * Entry order fixes the cases in commandAction: 0 Start through 6 Exit.
     */
    public class MainMenu extends List implements CommandListener {
        private final Fly_MotoRaceN40 app;
        public Command selectCommand;

        public MainMenu() {
            super("Fly_Race", List.IMPLICIT);
            this.app = Fly_MotoRaceN40.this;
            append("Start", null);
            append("Load Race", null);
            append("Options", null);
            append("Highscore", null);
            append("Help", null);
            append("About", null);
            append("Exit", null);
            selectCommand = new Command("Select", Command.OK, 1);
            addCommand(selectCommand);
            setCommandListener(this);
        }

        public void commandAction(Command command, Displayable displayable) {
            switch (getSelectedIndex()) {
                case 0:
                    app.showStartScreen();
                    break;

                case 1:
                    app.showLoadMenu();
                    break;

                case 2:
                    app.showSetupForm();
                    break;

                case 3:
                    // prepareResultCanvas must run first because the canvas is created lazily.
                    app.prepareResultCanvas();
                    app.resultCanvas.showTracks();
                    Display.getDisplay(instance).setCurrent(app.resultCanvas);
                    break;

                case 4:
                    // Built on each use with the MIDlet as listener, so Back reaches the MIDlet's
                    // BACK branch. Clearing the local reference lets the form be collected once
                    // another screen replaces it.
                    Form infoForm = new Form("Help");
                    infoForm.append("Before starting you'll see a race setup. First you should choose the type of race " +
                                    "you want.\n" +
                                    "You can choose between 'Race', 'Knockout' and 'Tournament'.\n" +
                                    "If you choose 'Race' it's simply a matter of being fast. If you choose 'Knockout' you should " +
                                    "manage to finish with the first few cars.\n" +
                                    "If you choose tournament your position is determined by the amount of points you get per race.\n" +
                                    "Each race type varies in number of laps.\n" +
                                    "You can also choose your track and the number of opponents.\n" +
                                    "Then press any key to start the game.\n" +
                                    "When the lights turn to green, you should increase your speed by pressing 2 on your mobile.\n" +
                                    "Press 4 to steer to the left and 6 to steer to the right.\n" +
                                    "Press 1, 3 to accelerate and steer.\n" +
                                    "7, 9 - decelerate and steer.\n" +
                                    "Win the 'Tournament' to unlock a Bonus Track!");
                    infoForm.addCommand(new Command("Back", Command.BACK, 1));
                    infoForm.setCommandListener(instance);
                    Display.getDisplay(instance).setCurrent(infoForm);
                    infoForm = null;
                    System.gc();
                    break;

                case 5:
                    // Built the same way as Help, so Back also returns to the main menu.
                    infoForm = new Form("About");
                    infoForm.append("Copyright " +
                    "\nAll rights reserved. " +
                    "\nThis Application and materials (including without limitation all text, images, logos, compilation" +
                    " and design) are Copyright \u00A9 2000-2003 by Example Studio. " +
                    "\nNo permission is given to copy, modify, and distribute this software and its documentation, " +
                    "with or without modification, without written consent by Example Studio. " +
                    "\n \nFor any questions contact: info@studio.example " +
                    "\n \nDisclaimer " +
                    "Example Studio\n" +
                    "This programme only displays indicative values. \n" +
                    "This software is provided as is and Example Studio does not warrant or assume any legal liability " +
                    "or responsibility for the accuracy, completeness, or usefulness of any information, apparatus, " +
                    "product, or process disclosed.\n\n");
                    infoForm.addCommand(new Command("Back", Command.BACK, 1));
                    infoForm.setCommandListener(instance);
                    Display.getDisplay(instance).setCurrent(infoForm);
                    infoForm = null;
                    System.gc();
                    break;

                case 6:
                    exitApp();
                    break;
            }
        }
    }

    /**
     * Edits name, difficulty and sound. Only an Ok command is added, and a blank name keeps the
     * form open.
     */
    public class SetupForm extends Form implements CommandListener {
        private final Fly_MotoRaceN40 app;
        public TextField nameField;
        public ChoiceGroup difficultyGroup, soundGroup;

        public SetupForm() {
            super("Setup Game");
            this.app = Fly_MotoRaceN40.this;
            addCommand(new Command("Ok", Command.OK, 1));
            setCommandListener(this);
        }

        /**
         * Creates fresh items from the current settings on each call. The TextField limits the
         * name to 6 characters. Index 0 means Easy or sound on, and index 1 means Hard or sound
         * off.
         */
        public void buildForm() {
            nameField = new TextField("Player Name:", app.playerName, 6, TextField.ANY);
            difficultyGroup = new ChoiceGroup("Select Difficulty:", Choice.EXCLUSIVE);
            difficultyGroup.append("Easy", null);
            difficultyGroup.append("Hard", null);
            if (app.difficulty == 0) {
                difficultyGroup.setSelectedIndex(0, true);
                difficultyGroup.setSelectedIndex(1, false);
            } else {
                difficultyGroup.setSelectedIndex(0, false);
                difficultyGroup.setSelectedIndex(1, true);
            }

            soundGroup = new ChoiceGroup("Sound", Choice.EXCLUSIVE);
            soundGroup.append("On", null);
            soundGroup.append("Off", null);
            if (app.sound) {
                soundGroup.setSelectedIndex(0, true);
                soundGroup.setSelectedIndex(1, false);
            } else {
                soundGroup.setSelectedIndex(0, false);
                soundGroup.setSelectedIndex(1, true);
            }

            append(nameField);
            append(difficultyGroup);
            append(soundGroup);
        }

        public void commandAction(Command command, Displayable displayable) {
            // A blank name ignores the command, so the form stays current until a name is entered.
            if (nameField.getString().trim().length() == 0) {
                return;
            }
            if (command.getCommandType() == Command.BACK) {
                while (size() > 0) {
                    delete(0);
                }
                app.showMainMenu();
            }
            if (command.getCommandType() == Command.OK) {
                // Sound is on when its first choice is selected. The difficulty index is saved
                // unchanged as 0 or 1.
                app.saveSetup(soundGroup.getSelectedIndex() == 0, difficultyGroup.getSelectedIndex(),
                              nameField.getString().trim());
                // Removing the items before leaving stops the next buildForm from appending a
                // second set.
                while (size() > 0) {
                    delete(0);
                }
                app.showMainMenu();
                return;
            }
        }
    }
}
