/*
 * Runs a race, or one round of a series, on a canvas. startRace or loadRace set the series state,
 * then startRound resets the round and starts a game thread whose run loop calls step every 100 ms
 * until the thread field no longer names it. step counts down the lights, moves the opponents and
 * calls ride for the player's held keys; ride calls finish on the last lap, which ranks the cars,
 * updates the series and reports to the app. The key handlers, step, startRound and paint are
 * synchronized on the screen, so a paint never sees a half-done step.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;

import com.dralelio.mobile.Fly_MotoRaceN40.Fly_MotoRaceN40;

/**
 * The race, seen from above. Distances are in road units; one lap is SEG units for each entry of
 * the track's BENDS row, which gives the road centre's sideways offset in pixels at the start of
 * each segment. Car 0 is the player; one game step runs every 100 ms, a tenth of a second.
 * In Knockout and Tournament the race is one round of a series, round r on track r, and
 * raceTime, lapTime and getScore() hold the series as it stood when the round began.
 */
public class RaceScreen extends Canvas implements Runnable, CommandListener {
    /**
     * The state moves READY to LIGHTS on any key, LIGHTS to RACING after the countdown, and RACING
     * to DONE when the player completes the last lap.
     */
    static final int READY = 0, LIGHTS = 1, RACING = 2, DONE = 3;
    /**
     * ROAD is half the road width in pixels: the player is off the road when more than 28 px from
     * the centre, and the road is drawn 56 px wide. Speeds are road units per step.
     */
    static final int SEG = 250, ROAD = 28, TOP_SPEED = 20, OFF_ROAD_SPEED = 6;
    /**
     * Every row has 20 entries, so a lap is 20 * 250 = 5000 units, and every row starts and ends
     * at 0, so the wrap from the last segment to the first is smooth.
     */
    private static final int[][] BENDS = {
        {0, 0, 30, 60, 60, 30, 0, -30, -60, -60, -30, 0, 30, 30, 0, -20, -40, -20, 0, 0},
        {0, 0, 0, -30, -60, -90, -90, -60, -30, 0, 0, 30, 60, 90, 90, 60, 30, 0, 0, 0},
        {0, 30, 30, 0, -30, -30, 0, 30, 60, 60, 30, 0, -30, -30, 0, 30, 0, -30, 0, 0},
        {0, 40, 80, 40, 0, -40, -80, -40, 0, 40, 0, -40, 0, 40, 80, 40, 0, -40, -40, 0}
    };
    /**
     * Sideways pixel offset added to the road centre when an opponent is drawn; entry 0 goes
     * unused because the player is drawn at its own x.
     */
    private static final int[] LANES = {0, -20, 20, 10};
    private static final int[] COLORS = {0x2040ff, 0xe02020, 0x20a020, 0xe0e020};
    private static final String[] NAMES = {"", "Red", "Green", "Yellow"};

    private final Fly_MotoRaceN40 app;
    private final Command menuCommand = new Command("Menu", Command.SCREEN, 1);
    private final Random random = new Random();

    // Set by the setup screen before showRace: 0 Race, 1 Knockout, 2 Tournament
    public static int raceMode;
    /**
     * raceTime sums the clocks of completed rounds in steps; lapTime is their best lap, with 0
     * meaning none yet.
     */
    public int raceTime, lapTime;
    // A row a car: [0] points, [1] 1 while the car takes part
    public int[][] carStates = new int[4][2];
    /**
     * Counts completed rounds; in a series it is also the index of the next track.
     */
    int round;
    // The round's ranking once the player is through, and the series' outcome once it is over
    int[] standings;
    String result;

    // keys has bit n set while key n is held; tones counts the tones played
    int track, laps, difficulty, state, lights, clock, lap, lapStart, bestLap, x, keys, finished, tones;
    /**
     * dist is measured from the start line across all laps; pace is an opponent's top speed;
     * finishOrder is 1 for the first car home and 0 while still racing.
     */
    int[] dist = new int[4], speed = new int[4], pace = new int[4], finishOrder = new int[4];
    volatile boolean paused;
    /**
     * The game loop runs only while this names it, so clearing or replacing it ends the old loop
     * after its current sleep.
     */
    volatile Thread thread;

    public RaceScreen(Fly_MotoRaceN40 app) {
        this.app = app;
        setCommandListener(this);
    }

    /**
     * num_cars includes the player, so cars 0 to num_cars - 1 take part.
     */
    public void startRace(int track, int laps, int num_cars, int difficulty) {
        this.difficulty = difficulty;
        round = raceTime = lapTime = 0;
        for (int c = 0; c < 4; c++) {
            carStates[c][0] = 0;
            carStates[c][1] = c < num_cars ? 1 : 0;
        }
        startRound(track, laps);
    }

    public void loadRace(int kind, int raceTime, byte[] points, int lapTime, int score, byte[] inRace) {
        raceMode = kind;
        difficulty = app.difficulty;
        this.raceTime = raceTime;
        this.lapTime = lapTime;
        round = score;
        for (int c = 0; c < 4; c++) {
            carStates[c][0] = points[c];
            carStates[c][1] = inRace[c];
        }
        // In a series mode, startRound takes the track from the restored round and the laps from
        // the mode.
        startRound(0, 0);
    }

    public int getScore() {
        return round;
    }

    private synchronized void startRound(int track, int laps) {
        // In a series, round r runs on track r; Knockout rounds are 2 laps and Tournament rounds
        // 3.
        this.track = raceMode > 0 ? round : track;
        this.laps = raceMode == 1 ? 2 : raceMode == 2 ? 3 : laps;
        result = null;
        state = READY;
        lights = clock = lap = lapStart = bestLap = x = keys = finished = 0;
        for (int c = 0; c < 4; c++) {
            dist[c] = speed[c] = finishOrder[c] = 0;
            // Easy bikes run well below the player's top speed, Hard ones close to it.
            pace[c] = (difficulty == 0 ? 14 : 20) + random.nextInt(3) - 1;
        }
        paused = false;
        // Added back because finish removes it once a series has a result.
        addCommand(menuCommand);
        // Any earlier loop stops, because thread no longer names it.
        thread = new Thread(this);
        thread.start();
        repaint();
    }

    public void resume() {
        paused = false;
    }

    public void endRace() {
        thread = null;
    }

    public void run() {
        while (thread == Thread.currentThread()) {
            // While paused the thread keeps sleeping but the race is frozen; resume lets it step
            // again.
            if (!paused) {
                step();
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException ignored) {
            }
        }
    }

    public void commandAction(Command command, Displayable displayable) {
        paused = true;
        // Cleared so that no key still counts as held when the race comes back.
        keys = 0;
        app.showRaceMenu(raceMode, lapTime);
    }

    protected synchronized void keyPressed(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            // Bit n stands for key n: holding 1 and 3 gives keys = 2 + 8 = 10.
            keys |= 1 << (keyCode - KEY_NUM0);
        }
        // Any key, number or not, starts the lights.
        if (state == READY) {
            state = LIGHTS;
        } else if (state == DONE && raceMode > 0) {
            // A null result means the series goes on to another round.
            if (result == null) {
                startRound(0, 0);
            } else {
                app.showMainMenu();
            }
        }
        repaint();
    }

    protected synchronized void keyReleased(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            keys &= ~(1 << (keyCode - KEY_NUM0));
        }
    }

    private boolean held(int key1, int key2, int key3) {
        return (keys & (1 << key1 | 1 << key2 | 1 << key3)) != 0;
    }

    int lapLength() {
        return BENDS[track].length * SEG;
    }

    int roadX(int d) {
        int[] bends = BENDS[track];
        // Brings d into 0 to lapLength - 1, negatives included: on track 0, d = -100 becomes 4900.
        d = (d % lapLength() + lapLength()) % lapLength();
        int seg = d / SEG;
        // Linear interpolation across the segment: on track 0, d = 375 is halfway through segment
        // 1, so 0 + (30 - 0) * 125 / 250 = 15.
        return bends[seg] + (bends[(seg + 1) % bends.length] - bends[seg]) * (d % SEG) / SEG;
    }

    synchronized void step() {
        if (state == LIGHTS) {
            // A red light comes on every second, the green one after the third.
            if (lights % 10 == 0) {
                tone(lights < 30 ? 76 : 88);
            }
            if (lights++ == 30) {
                state = RACING;
            }
        } else if (state == RACING) {
            clock++;
            ride();
            for (int c = 1; c < 4; c++) {
                // Only opponents taking part and not yet home move.
                if (carStates[c][1] == 1 && finishOrder[c] == 0) {
                    speed[c] = Math.min(pace[c], speed[c] + 2);
                    dist[c] += speed[c] + random.nextInt(3) - 1;
                    if (dist[c] >= laps * lapLength()) {
                        // finished is shared with the player, so the numbers give the full order
                        // home.
                        finishOrder[c] = ++finished;
                    }
                }
            }
        }
        repaint();
    }

    private void ride() {
        int road = roadX(dist[0]);
        // A player off the road is capped at speed 6.
        int top = Math.abs(x - road) > ROAD ? OFF_ROAD_SPEED : TOP_SPEED;
        // Keys 1, 2 and 3 add 2; 7 or 9 brake by 4; with neither, speed drops 1.
        if (held(1, 2, 3)) {
            speed[0] += 2;
        } else if (held(7, 9, 9)) {
            speed[0] -= 4;
        } else {
            speed[0]--;
        }
        // Above the cap, speed falls by at most 5 a step: at full throttle leaving the road at 20,
        // it goes 22 to 17, then 14, 11, 8 and 6.
        if (speed[0] > top) {
            speed[0] = Math.max(top, speed[0] - 5);
        }
        speed[0] = Math.max(0, speed[0]);
        if (speed[0] > 0) {
            // Keys 3, 6 and 9 steer right and 1, 4 and 7 steer left, so 1 and 3 accelerate while
            // steering.
            x += (held(3, 6, 9) ? 4 : 0) - (held(1, 4, 7) ? 4 : 0);
        }
        // The bike stays within 70 px of the road centre.
        x = Math.max(road - 70, Math.min(road + 70, x));
        dist[0] += speed[0];
        // Lap n ends at n lap lengths; bestLap is measured in steps.
        if (dist[0] >= (lap + 1) * lapLength()) {
            if (bestLap == 0 || clock - lapStart < bestLap) {
                bestLap = clock - lapStart;
            }
            lapStart = clock;
            // The last lap ends the race even while opponents are still riding.
            if (++lap == laps) {
                finish();
            }
        }
    }

    private void finish() {
        finishOrder[0] = ++finished;
        state = DONE;
        thread = null;
        tone(100);
        // A single race goes straight to the app with the true flag; series rounds report with
        // false after scoring.
        if (raceMode == 0) {
            app.onRaceFinished(track, laps, clock, bestLap, true);
            return;
        }
        // Everyone home before the player ranks by finishOrder, the rest by distance.
        standings = ranking();
        int last = standings[standings.length - 1];
        if (raceMode == 1) {
            // The last car drops out; if it is the player the series is lost, and if only two
            // raced, the player beat the last rival.
            carStates[last][1] = 0;
            if (last == 0) {
                result = "Knocked out!";
            } else if (standings.length == 2) {
                result = "You won!";
            }
        } else {
            // Tournament places 1 to 3 score 3, 2 and 1 points.
            for (int i = 0; i < 3 && i < standings.length; i++) {
                carStates[standings[i]][0] += 3 - i;
            }
            // Round 2 is the third and last; ties count as wins, since only strictly more points
            // beats the player.
            if (round == 2) {
                boolean won = true;
                for (int c = 1; c < 4; c++) {
                    if (carStates[c][1] == 1 && carStates[c][0] > carStates[0][0]) {
                        won = false;
                    }
                }
                result = won ? "You won!" : "You lost!";
                // Slot 19 holds -1 until the first Tournament win sets it to 0, which opens the
                // bonus track in the setup.
                if (won && app.getScore(19) == -1) {
                    app.clearScore(19, 0);
                }
            }
        }
        round++;
        raceTime += clock;
        if (lapTime == 0 || bestLap < lapTime) {
            lapTime = bestLap;
        }
        // Once the series is decided, only a key press leaves the screen, to the main menu.
        if (result != null) {
            removeCommand(menuCommand);
        }
        app.onRaceFinished(track, laps, clock, bestLap, false);
    }

    /** The cars taking part, leader first: finished cars in finishing order, then by distance. */
    int[] ranking() {
        int[] order = new int[4];
        int n = 0;
        for (int c = 0; c < 4; c++) {
            if (carStates[c][1] == 1) {
                int i = n++;
                // Insertion sort: a car moves past only cars it is strictly ahead of, so ties keep
                // car order.
                while (i > 0 && ahead(c, order[i - 1])) {
                    order[i] = order[i - 1];
                    i--;
                }
                order[i] = c;
            }
        }
        int[] ranked = new int[n];
        System.arraycopy(order, 0, ranked, 0, n);
        return ranked;
    }

    private boolean ahead(int a, int b) {
        // A finished car beats an unfinished one; two finished cars compare finishing numbers.
        if (finishOrder[a] > 0 || finishOrder[b] > 0) {
            return finishOrder[a] > 0 && (finishOrder[b] == 0 || finishOrder[a] < finishOrder[b]);
        }
        return dist[a] > dist[b];
    }

    private void tone(final int note) {
        if (!app.sound) {
            return;
        }
        tones++;
        // playTone runs on its own thread so the step is not held up: 150 ms at volume 80.
        new Thread() {
            public void run() {
                try {
                    Manager.playTone(note, 150, 80);
                } catch (Throwable noAudio) {
                    // A phone without a tone generator races in silence.
                }
            }
        }.start();
    }

    protected synchronized void paint(Graphics g) {
        // base is the y of the player's bike, 24 px above the bottom.
        int w = getWidth(), h = getHeight(), base = h - 24;
        g.setClip(0, 0, w, h);
        g.setColor(0x30a030);
        g.fillRect(0, 0, w, h);
        // The road, 4 pixels a row and 4 units a pixel, with stripes that pass as the bike moves
        for (int y = 0; y < h; y += 4) {
            // Each row shows the road 4 units per pixel ahead of the bike, so 100 px above base
            // shows 400 units ahead; the stripes change every 100 units.
            int d = dist[0] + (base - y) * 4;
            g.setColor((d / 100) % 2 == 0 ? 0x707070 : 0x808080);
            g.fillRect(w / 2 + roadX(d) - x - ROAD, y, 2 * ROAD, 4);
        }
        // A finished series round draws the stored standings, which still list a car just knocked
        // out.
        int[] order = state == DONE && raceMode > 0 ? standings : ranking();
        // Drawn from last to leader so the leader ends up on top.
        for (int i = order.length - 1; i >= 0; i--) {
            int c = order[i];
            // The player is always at the screen centre; others sit relative to x, and a car 40
            // units ahead is drawn 10 px higher.
            int bx = w / 2 - x + (c == 0 ? x : roadX(dist[c]) + LANES[c]);
            int by = base - (dist[c] - dist[0]) / 4;
            g.setColor(0x000000);
            g.fillRect(bx - 2, by - 10, 4, 20);
            g.setColor(COLORS[c]);
            g.fillRect(bx - 3, by - 7, 6, 14);
        }

        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.setColor(0xffffff);
        int pos = 0;
        // The position is the index of car 0 in the order.
        while (order[pos] != 0) {
            pos++;
        }
        g.drawString("Lap " + Math.min(lap + 1, laps) + "/" + laps, 2, 2, Graphics.LEFT | Graphics.TOP);
        g.drawString(app.formatTime(clock), w - 2, 2, Graphics.RIGHT | Graphics.TOP);
        g.drawString("Pos " + (pos + 1) + "/" + order.length, w / 2, 2, Graphics.HCENTER | Graphics.TOP);

        if (state == READY) {
            panel(g, w / 2 - 70, 40, 140, 50);
            g.drawString(Fly_MotoRaceN40.getTrackNames()[track], w / 2, 46, Graphics.HCENTER | Graphics.TOP);
            g.drawString("Press any key", w / 2, 66, Graphics.HCENTER | Graphics.TOP);
        } else if (state == LIGHTS || clock < 20) {
            panel(g, w / 2 - 40, 30, 80, 26);
            for (int i = 0; i < 3; i++) {
                // Lights 1 to 10 show one red, 11 to 20 two, and 21 to 30 three.
                boolean on = state == LIGHTS ? i <= (lights - 1) / 10 : state == RACING;
                g.setColor(on ? (state == LIGHTS ? 0xff0000 : 0x00ff00) : 0x404040);
                g.fillArc(w / 2 - 33 + i * 24, 33, 20, 20, 0, 360);
            }
        } else if (state == DONE && raceMode > 0) {
            panel(g, 4, 20, w - 10, 36 + 14 * standings.length + 28);
            g.drawString(result != null ? result : "Round " + round + " done", w / 2, 24, Graphics.HCENTER | Graphics.TOP);
            for (int i = 0; i < standings.length; i++) {
                int c = standings[i];
                g.drawString((i + 1) + ". " + (c == 0 ? app.playerName : NAMES[c]), 8, 42 + i * 14,
                             Graphics.LEFT | Graphics.TOP);
                // Tournament shows points; Knockout marks dropped cars "out".
                g.drawString(raceMode == 2 ? "" + carStates[c][0] : carStates[c][1] == 0 ? "out" : "",
                             w - 10, 42 + i * 14, Graphics.RIGHT | Graphics.TOP);
            }
            int y = 46 + 14 * standings.length;
            g.drawString("Time " + app.formatTime(raceTime), 8, y, Graphics.LEFT | Graphics.TOP);
            g.drawString("Best " + app.formatTime(lapTime), w - 10, y, Graphics.RIGHT | Graphics.TOP);
        }
    }

    private void panel(Graphics g, int left, int top, int width, int height) {
        g.setColor(0xcfcfcf);
        g.fillRect(left, top, width, height);
        g.setColor(0x2f2f2f);
        g.drawRect(left, top, width, height);
    }
}
