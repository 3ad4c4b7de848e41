/*
 * Lets the player choose mode, track, laps and number of opponents, then starts the race through
 * the app. value holds one setting per row, kept between minValue and maxValue by the key handler,
 * and paint reads value and row to draw the table. Fire sets RaceScreen.raceMode before asking the
 * app for the race, so the mode is already in place when the race's round starts.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.dralelio.mobile.Fly_MotoRaceN40.Fly_MotoRaceN40;

/**
 * The race setup: 2/8 choose a row, 4/6 change it, 5 or fire starts the race.
 */
public class RaceSetupScreen extends Canvas implements CommandListener {
    private static final String[] ROWS = {"Type", "Track", "Laps", "Opponents"};

    private final Fly_MotoRaceN40 app;
    // Type, track, laps and opponents, in the order of ROWS
    final int[] value = {0, 0, 1, 1};
    int row;

    public RaceSetupScreen(Fly_MotoRaceN40 app) {
        this.app = app;
        addCommand(new Command("Back", Command.BACK, 1));
        setCommandListener(this);
    }

    private int minValue(int r) {
        // Type and track start at 0; laps and opponents start at 1.
        return r < 2 ? 0 : 1;
    }

    private int maxValue(int r) {
        if (r == 1) {
            // The Bonus track is offered once the Tournament has unlocked it.
            return app.getScore(19) > -1 ? 3 : 2;
        }
        // Laps go up to 4, opponents to 3, and type to 2, one for each mode.
        return r == 2 ? 4 : r == 3 ? 3 : 2;
    }

    protected void showNotify() {
        // Pulls the track back if the bonus was locked again while the screen was hidden; for
        // example, 3 becomes 2.
        value[1] = Math.min(value[1], maxValue(1));
    }

    protected void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        if (keyCode == KEY_NUM2 || action == UP) {
            // Row moves wrap: up from Type goes to Opponents.
            row = (row + ROWS.length - 1) % ROWS.length;
        } else if (keyCode == KEY_NUM8 || action == DOWN) {
            row = (row + 1) % ROWS.length;
        } else if (keyCode == KEY_NUM4 || keyCode == -3) {
            value[row] = Math.max(minValue(row), value[row] - 1);
        } else if (keyCode == KEY_NUM6 || keyCode == -4) {
            value[row] = Math.min(maxValue(row), value[row] + 1);
        } else if (keyCode == KEY_NUM5 || action == FIRE) {
            RaceScreen.raceMode = value[0];
            // Returns without a repaint because the race screen takes over.
            app.showRace(value[1], value[2], value[3] + 1, app.difficulty);
            return;
        }
        repaint();
    }

    public void commandAction(Command command, Displayable displayable) {
        app.showMainMenu();
    }

    protected void paint(Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0x8f8f8f);
        g.fillRect(2, 2, getWidth() - 2, getHeight() - 2);
        g.setColor(0xcfcfcf);
        g.fillRect(0, 0, getWidth() - 2, getHeight() - 2);
        g.setColor(0x2f2f2f);
        g.drawRect(0, 0, getWidth() - 2, getHeight() - 2);

        g.setColor(0x000000);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        g.drawString("Race Setup", getWidth() / 2, 3, Graphics.HCENTER | Graphics.TOP);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        for (int i = 0; i < ROWS.length; i++) {
            int y = 28 + i * 20;
            String text = "" + value[i];
            if (i == 0) {
                text = Fly_MotoRaceN40.getModeNames()[value[0]];
            } else if (value[0] > 0 && i < 3) {
                // A series sets its own tracks and laps.
                text = "-";
            } else if (i == 1) {
                text = Fly_MotoRaceN40.getTrackNames()[value[1]];
            }
            if (i == row) {
                g.setColor(0xffffff);
                g.fillRect(4, y - 2, getWidth() - 10, 18);
                g.setColor(0x000000);
                // The arrows mark the row that 4 and 6 change.
                text = "< " + text + " >";
            }
            g.drawString(ROWS[i], 8, y, Graphics.LEFT | Graphics.TOP);
            g.drawString(text, getWidth() - 8, y, Graphics.RIGHT | Graphics.TOP);
        }
        g.drawString("5: Start", getWidth() / 2, 28 + ROWS.length * 20 + 6, Graphics.HCENTER | Graphics.TOP);
    }
}
