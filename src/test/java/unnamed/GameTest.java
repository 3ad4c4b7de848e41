/*
 * Drives the whole MIDlet in a headless emulator. launch starts it once, and the tests then run in
 * name order against the same app, menus and record stores, so settings and scores left by one
 * test carry over to the next. The helpers find screens by polling the display and fire commands
 * straight at a screen's listener. They also run a race by calling keyPressed, keyReleased and
 * step directly after clearing the race's thread, so the test sets the pace while opponents still
 * get random jitter.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.Headless;

import com.dralelio.mobile.Fly_MotoRaceN40.Fly_MotoRaceN40;

/** Drives the MIDlet as MicroEmulator's Headless starts it; Exit runs last, as it ends the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    static Fly_MotoRaceN40 app;
    static Displayable firstScreen;

    @BeforeClass
    public static void launch() throws Exception {
        Headless.main(new String[]{"--appclassloader", "system", Fly_MotoRaceN40.class.getName()});
        app = Fly_MotoRaceN40.instance;
        // The first screen seen is a canvas, the splash, before the main menu appears.
        firstScreen = waitFor(Canvas.class);
        waitFor(Fly_MotoRaceN40.MainMenu.class);
    }

    static <T> T waitFor(Class<T> type) throws Exception {
        // Polls up to 200 times at 50 ms, about 10 s, before failing with the screen actually
        // shown.
        for (int i = 0; i < 200 && !type.isInstance(current()); i++) {
            Thread.sleep(50);
        }
        assertTrue("showing " + current(), type.isInstance(current()));
        return type.cast(current());
    }

    static Displayable current() {
        return Display.getDisplay(app).getCurrent();
    }

    /** Hands a command to the listener that d was given. */
    static void command(Displayable d, String label) throws Exception {
        // The listener is read by reflection from the displayable the command goes to.
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        ((CommandListener) listener.invoke(d)).commandAction(new Command(label, label.equals("Ok") ? Command.OK
                : label.equals("Back") ? Command.BACK : Command.SCREEN, 1), d);
    }

    /** Picks entry i of the main menu. */
    static void select(int i) throws Exception {
        select(Fly_MotoRaceN40.MainMenu.class, i);
    }

    static void select(Class<? extends List> type, int i) throws Exception {
        List list = waitFor(type);
        list.setSelectedIndex(i, true);
        command(list, "Select");
    }

    static RaceScreen startRace(int type, int track, int laps, int opponents) throws Exception {
        select(0);
        RaceSetupScreen setup = waitFor(RaceSetupScreen.class);
        // Writes the settings straight into the array, bypassing the key limits.
        setup.value[0] = type;
        setup.value[1] = track;
        setup.value[2] = laps;
        setup.value[3] = opponents;
        setup.keyPressed(Canvas.KEY_NUM5);
        RaceScreen race = waitFor(RaceScreen.class);
        // Clears the thread so the loop stops after its sleep; in READY its steps change nothing,
        // and the test drives the race from here.
        race.thread = null;
        return race;
    }

    /** Waits at the start, then runs through the lights to green. */
    static void go(RaceScreen race) {
        // Any number key starts the lights; releasing it leaves no bit set.
        race.keyPressed(Canvas.KEY_NUM0);
        race.keyReleased(Canvas.KEY_NUM0);
        // The countdown takes 31 steps.
        while (race.state == RaceScreen.LIGHTS) {
            race.step();
        }
    }

    /** Rides well: full throttle, steering towards the road a little ahead. */
    static void ride(RaceScreen race, int steps) {
        for (int i = 0; i < steps && race.state == RaceScreen.RACING; i++) {
            // Aims at the road 60 units ahead: with x = 0 and the road at 15 there, off is -15, so
            // key 3 gives throttle and steers right by 4.
            int off = race.x - race.roadX(race.dist[0] + 60);
            int key = off < -3 ? Canvas.KEY_NUM3 : off > 3 ? Canvas.KEY_NUM1 : Canvas.KEY_NUM2;
            race.keyPressed(key);
            race.step();
            race.keyReleased(key);
        }
    }

    @Test
    public void aLaunchShowsSplashThenMainMenu() throws Exception {
        assertFalse(firstScreen instanceof List);
        List menu = waitFor(Fly_MotoRaceN40.MainMenu.class);
        // select(i) relies on this order: 0 Start, 1 Load Race, 2 Options, 3 Highscore, 4 Help, 5
        // About, 6 Exit.
        String[] entries = {"Start", "Load Race", "Options", "Highscore", "Help", "About", "Exit"};
        assertEquals(entries.length, menu.size());
        for (int i = 0; i < entries.length; i++) {
            assertEquals(entries[i], menu.getString(i));
        }
    }

    @Test
    public void bOptionsStoreNameDifficultyAndSound() throws Exception {
        select(2);
        Form form = waitFor(Form.class);
        ((TextField) form.get(0)).setString("  ");
        // A blank name is refused, so the form stays.
        command(form, "Ok");
        assertSame(form, current());
        ((TextField) form.get(0)).setString("ANNA");
        ((ChoiceGroup) form.get(1)).setSelectedIndex(1, true);
        ((ChoiceGroup) form.get(2)).setSelectedIndex(1, true);
        // The second choice is picked in both the difficulty and the sound groups.
        command(form, "Ok");
        waitFor(Fly_MotoRaceN40.MainMenu.class);
        assertEquals("ANNA", app.playerName);
        assertEquals(1, app.difficulty);
        assertFalse(app.sound);
        // The test expects record 1 to hold 0 in byte 0, 1 in byte 1 and the name in 8 bytes from
        // byte 2.
        RecordStore store = RecordStore.openRecordStore("fly_race_setup", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        assertEquals(0, record[0]);
        assertEquals(1, record[1]);
        assertEquals("ANNA", new String(record, 2, 8).trim());
        // Set back so that later races run on Easy.
        app.difficulty = 0;
    }

    @Test
    public void cSetupKeysChooseTheRace() throws Exception {
        select(0);
        RaceSetupScreen setup = waitFor(RaceSetupScreen.class);
        // Fixed start values so the key trace below is predictable.
        setup.row = 0;
        System.arraycopy(new int[]{0, 0, 1, 1}, 0, setup.value, 0, 4);
        // With the bonus locked, three 6s take the track from 0 to the limit of 2. Then 8 moves to
        // laps, where -4 makes 2, and 2 moves back to the track, where -3 makes 1.
        setup.keyPressed(Canvas.KEY_NUM8);
        setup.keyPressed(Canvas.KEY_NUM6);
        setup.keyPressed(Canvas.KEY_NUM6);
        setup.keyPressed(Canvas.KEY_NUM6);
        setup.keyPressed(Canvas.KEY_NUM8);
        setup.keyPressed(-4);
        setup.keyPressed(Canvas.KEY_NUM2);
        setup.keyPressed(-3);
        assertEquals(1, setup.value[1]);
        // Two 8s move to opponents, and two 6s raise it from 1 to the limit of 3, so the race gets
        // track 1, 2 laps and four cars.
        setup.keyPressed(Canvas.KEY_NUM8);
        setup.keyPressed(Canvas.KEY_NUM8);
        setup.keyPressed(Canvas.KEY_NUM6);
        setup.keyPressed(Canvas.KEY_NUM6);
        setup.keyPressed(Canvas.KEY_NUM5);
        RaceScreen race = waitFor(RaceScreen.class);
        race.endRace();
        assertEquals(1, race.track);
        assertEquals(2, race.laps);
        assertEquals(1, race.carStates[3][1]);
        assertEquals(RaceScreen.READY, race.state);
        // Race menu entry 1 ends the race and returns to the main menu.
        command(race, "Menu");
        select(Fly_MotoRaceN40.RaceMenu.class, 1);
        waitFor(Fly_MotoRaceN40.MainMenu.class);
    }

    @Test
    public void dRaceRunsLightsLapsAndResults() throws Exception {
        // Sound is on so that tones are counted.
        app.sound = true;
        RaceScreen race = startRace(0, 0, 2, 3);
        int tones = race.tones;
        race.keyPressed(Canvas.KEY_NUM2);
        race.step();
        assertEquals(RaceScreen.LIGHTS, race.state);
        // Together with the step before, these run the countdown to its last light.
        for (int i = 0; i < 30; i++) {
            race.step();
        }
        assertEquals(0, race.clock);
        assertEquals(0, race.dist[0]);
        race.step();
        assertEquals(RaceScreen.RACING, race.state);
        // Three red tones and one green tone.
        assertEquals(tones + 4, race.tones);
        race.keyReleased(Canvas.KEY_NUM2);
        ride(race, 2000);
        assertEquals(RaceScreen.DONE, race.state);
        // One more tone, for the finish.
        assertEquals(tones + 5, race.tones);
        assertNull(race.thread);
        assertEquals(0, race.ranking()[0]);
        assertTrue(race.bestLap > 0 && race.bestLap < race.clock);
        // The app stored the race clock and best lap in the slots read here.
        assertEquals(race.clock, app.getScore(1));
        assertEquals(race.bestLap, app.getScore(4));
        waitFor(Fly_MotoRaceN40.ResultCanvas.class);
        command(current(), "Back");
        waitFor(Fly_MotoRaceN40.MainMenu.class);
    }

    @Test
    public void eKeysSteerSpeedUpBrakeAndRoadHolds() throws Exception {
        RaceScreen race = startRace(0, 0, 1, 1);
        go(race);
        race.keyPressed(Canvas.KEY_NUM2);
        // Full throttle gives +2 a step, reaching 20 after 10 steps and staying there.
        for (int i = 0; i < 20; i++) {
            race.step();
        }
        assertEquals(RaceScreen.TOP_SPEED, race.speed[0]);
        race.keyReleased(Canvas.KEY_NUM2);
        race.step();
        // Coasting drops speed by 1.
        assertEquals(RaceScreen.TOP_SPEED - 1, race.speed[0]);
        race.keyPressed(Canvas.KEY_NUM7);
        race.step();
        // Braking takes 4 off 19.
        assertEquals(RaceScreen.TOP_SPEED - 5, race.speed[0]);
        race.keyReleased(Canvas.KEY_NUM7);
        int x = race.x;
        race.keyPressed(Canvas.KEY_NUM4);
        race.step();
        // Steering left moves the bike 4 px.
        assertEquals(x - 4, race.x);
        race.keyPressed(Canvas.KEY_NUM2);
        // Key 4 stays held, so the bike drifts to the 70 px limit, past the 28 px road edge, and
        // its speed falls to 6.
        for (int i = 0; i < 30; i++) {
            race.step();
        }
        assertEquals(RaceScreen.OFF_ROAD_SPEED, race.speed[0]);
        race.endRace();
        app.showMainMenu();
    }

    @Test
    public void fEasyBikesTrailHardOnesKeepUp() throws Exception {
        for (int difficulty = 0; difficulty < 2; difficulty++) {
            app.difficulty = difficulty;
            RaceScreen race = startRace(0, 0, 1, 3);
            go(race);
            ride(race, 2000);
            for (int c = 1; c < 4; c++) {
                // Opponent distance as a percentage of the player's: an Easy pace of at most 15
                // against 20 stays under 85%, while Hard paces of 19 to 21 stay above 90%.
                int share = race.dist[c] * 100 / race.dist[0];
                assertTrue("difficulty " + difficulty + " car at " + share + "%",
                           difficulty == 0 ? share < 85 : share > 90);
            }
            command(waitFor(Fly_MotoRaceN40.ResultCanvas.class), "Back");
        }
        app.difficulty = 0;
    }

    @Test
    public void gMenuPausesContinuesAndEnds() throws Exception {
        app.sound = false;
        RaceScreen race = startRace(0, 0, 1, 1);
        // A real game thread, so that pausing can be measured in time.
        race.thread = new Thread(race);
        race.thread.start();
        int tones = race.tones;
        go(race);
        command(race, "Menu");
        List menu = waitFor(Fly_MotoRaceN40.RaceMenu.class);
        assertEquals(2, menu.size());
        int clock = race.clock;
        // 300 ms is three steps' worth, yet the paused clock does not move.
        Thread.sleep(300);
        assertEquals(clock, race.clock);
        select(Fly_MotoRaceN40.RaceMenu.class, 0);
        waitFor(RaceScreen.class);
        Thread.sleep(300);
        assertTrue(race.clock > clock);
        // With sound off, the lights play no tones.
        assertEquals(tones, race.tones);
        Thread thread = race.thread;
        command(race, "Menu");
        select(Fly_MotoRaceN40.RaceMenu.class, 1);
        waitFor(Fly_MotoRaceN40.MainMenu.class);
        // Ending the race must let the loop finish within a step.
        thread.join(1000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void hHighscoreSwitchesTracksAndClearKeepsBonusLock() throws Exception {
        // Locks the bonus and stores a score before the table is opened.
        app.clearScore(19, -1);
        app.saveScore(0, 0, 123);
        select(3);
        Fly_MotoRaceN40.ResultCanvas table = waitFor(Fly_MotoRaceN40.ResultCanvas.class);
        // Keys 6, -4 and 4 page through tracks, and painting into an off-screen image runs the
        // drawing code.
        table.keyPressed(Canvas.KEY_NUM6);
        table.keyPressed(-4);
        table.keyPressed(Canvas.KEY_NUM4);
        Image screen = Image.createImage(table.getWidth(), table.getHeight());
        table.paint(screen.getGraphics());
        // Clear asks for confirmation; afterwards score 0 reads 0 while slot 19 stays -1.
        command(table, "Clear");
        Form confirm = waitFor(Form.class);
        command(confirm, "Ok");
        waitFor(Fly_MotoRaceN40.ResultCanvas.class);
        assertEquals(0, app.getScore(0));
        assertEquals(-1, app.getScore(19));
        command(table, "Back");
        waitFor(Fly_MotoRaceN40.MainMenu.class);
    }

    @Test
    public void iHelpAndAboutGoBack() throws Exception {
        String[] titles = {"Help", "About"};
        for (int i = 0; i < 2; i++) {
            select(4 + i);
            Form form = waitFor(Form.class);
            assertEquals(titles[i], form.getTitle());
            command(form, "Back");
            waitFor(Fly_MotoRaceN40.MainMenu.class);
        }
    }

    /** Rides a series round to its standings; a slow rider only holds 2 and stays off the road. */
    static void finishRound(RaceScreen race, boolean well) {
        go(race);
        // The slow rider holds 2 and 4, so it gets throttle but steers off the road to the 70 px
        // limit and rides at 6.
        if (!well) {
            race.keyPressed(Canvas.KEY_NUM2);
            race.keyPressed(Canvas.KEY_NUM4);
        }
        while (race.state == RaceScreen.RACING) {
            if (well) {
                ride(race, 1);
            } else {
                race.step();
            }
        }
        race.keyReleased(Canvas.KEY_NUM2);
        race.keyReleased(Canvas.KEY_NUM4);
        race.thread = null;
    }

    @Test
    public void jTournamentRoundRanksAndScores() throws Exception {
        // The chosen track 1 is ignored: round 0 runs track 0, with the Tournament's 3 laps.
        RaceScreen race = startRace(2, 1, 4, 3);
        assertEquals(0, race.track);
        assertEquals(3, race.laps);
        finishRound(race, true);
        assertEquals(RaceScreen.DONE, race.state);
        assertEquals(4, race.standings.length);
        for (int i = 0; i < 4; i++) {
            // With four cars, place i scores 3 - i points, so the last car gets 0.
            assertEquals(3 - i, race.carStates[race.standings[i]][0]);
        }
        assertEquals(1, race.getScore());
        assertEquals(race.clock, race.raceTime);
        assertEquals(race.bestLap, race.lapTime);
        assertTrue(app.getScore(2) > 0);
        int clock = race.clock;
        // Key 5 starts round two, on track 1.
        race.keyPressed(Canvas.KEY_NUM5);
        race.thread = null;
        assertEquals(RaceScreen.READY, race.state);
        assertEquals(1, race.track);
        finishRound(race, true);
        assertEquals(clock + race.clock, race.raceTime);
        int total = 0;
        for (int c = 0; c < 4; c++) {
            total += race.carStates[c][0];
        }
        // Two rounds of 3 + 2 + 1 points.
        assertEquals(2 * (3 + 2 + 1), total);
        race.endRace();
        app.showMainMenu();
    }

    @Test
    public void kKnockoutEndsWhenThePlayerIsLastOrAlone() throws Exception {
        // Knockout with two opponents has three cars, so car 3 sits out; each round is 2 laps.
        RaceScreen race = startRace(1, 0, 1, 2);
        assertEquals(2, race.laps);
        assertEquals(0, race.carStates[3][1]);
        finishRound(race, false);
        // The slow rider comes last.
        assertEquals("Knocked out!", race.result);
        assertEquals(0, race.carStates[0][1]);
        // After a result, any key returns to the main menu.
        race.keyPressed(Canvas.KEY_NUM5);
        waitFor(Fly_MotoRaceN40.MainMenu.class);

        // With one opponent, winning knocks the rival out with only two cars in the standings.
        race = startRace(1, 0, 1, 1);
        finishRound(race, true);
        assertEquals("You won!", race.result);
        assertEquals(0, race.carStates[1][1]);
        race.keyPressed(Canvas.KEY_NUM5);
        waitFor(Fly_MotoRaceN40.MainMenu.class);
    }

    @Test
    public void lTournamentWinUnlocksBonus() throws Exception {
        app.clearScore(19, -1);
        RaceScreen race = startRace(2, 0, 1, 3);
        for (int round = 0; round < 3; round++) {
            if (round > 0) {
                // Key 5 on the results starts the next round.
                race.keyPressed(Canvas.KEY_NUM5);
                race.thread = null;
            }
            finishRound(race, true);
        }
        assertEquals("You won!", race.result);
        // The win set slot 19 to 0.
        assertEquals(0, app.getScore(19));
        race.keyPressed(Canvas.KEY_NUM5);
        select(0);
        RaceSetupScreen setup = waitFor(RaceSetupScreen.class);
        setup.row = 1;
        setup.value[1] = 2;
        // From track 2, key 6 now reaches the bonus track 3.
        setup.keyPressed(Canvas.KEY_NUM6);
        assertEquals(3, setup.value[1]);
        command(setup, "Back");
        waitFor(Fly_MotoRaceN40.MainMenu.class);
    }

    @Test
    public void mSaveThenLoadRestoresTheSeries() throws Exception {
        // Tournament with two opponents: three cars.
        RaceScreen race = startRace(2, 0, 1, 2);
        finishRound(race, true);
        int[] points = {race.carStates[0][0], race.carStates[1][0], race.carStates[2][0]};
        int time = race.raceTime;
        // Saves to the first slot twice; the second time a form asks for confirmation and Ok
        // accepts it.
        for (int save = 0; save < 2; save++) {
            command(race, "Menu");
            select(Fly_MotoRaceN40.RaceMenu.class, 2);
            select(Fly_MotoRaceN40.SaveMenu.class, 0);
            if (save == 1) {
                command(waitFor(Form.class), "Ok");
            }
            waitFor(Fly_MotoRaceN40.RaceMenu.class);
        }
        select(Fly_MotoRaceN40.RaceMenu.class, 1);
        // After ending the race, a new race overwrites the state, so the load below has to restore
        // it.
        race.startRace(0, 1, 4, 1);
        select(1);
        // Load entry 0 is named for the Tournament.
        assertTrue(waitFor(Fly_MotoRaceN40.LoadMenu.class).getString(0).startsWith("Tour"));
        select(Fly_MotoRaceN40.LoadMenu.class, 0);
        race.thread = null;
        assertEquals(2, RaceScreen.raceMode);
        assertEquals(1, race.getScore());
        // One completed round, so the next round runs on track 1.
        assertEquals(1, race.track);
        assertEquals(time, race.raceTime);
        assertEquals(RaceScreen.READY, race.state);
        for (int c = 0; c < 3; c++) {
            assertEquals(points[c], race.carStates[c][0]);
            assertEquals(1, race.carStates[c][1]);
        }
        // Car 3 never took part.
        assertEquals(0, race.carStates[3][1]);
        race.endRace();
        app.showMainMenu();
    }

    @Test
    public void zExitEndsTheMidlet() throws Exception {
        select(6);
        // Choosing Exit clears the app's instance.
        assertNull(Fly_MotoRaceN40.instance);
    }
}
