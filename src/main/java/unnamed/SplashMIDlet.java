package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet base: on the first startApp each splash image is shown centred for millis ms in
 * turn, then the subclass's main menu.
 */
public abstract class SplashMIDlet extends MIDlet {
    private final int millis;
    private final String[] images;
    private boolean started;

    public SplashMIDlet(int millis, String[] images) {
        this.millis = millis;
        this.images = images;
    }

    public abstract void showMainMenu();

    protected void startApp() {
        // After a pause the display keeps what it showed, so the splash runs only once.
        if (started) {
            return;
        }
        started = true;
        new Thread() {
            public void run() {
                SplashCanvas splash = new SplashCanvas();
                for (int i = 0; i < images.length; i++) {
                    try {
                        splash.image = Image.createImage(images[i]);
                    } catch (Exception e) {
                        splash.image = null;
                    }
                    Display.getDisplay(SplashMIDlet.this).setCurrent(splash);
                    splash.repaint();
                    try {
                        Thread.sleep(millis);
                    } catch (InterruptedException ignored) {
                    }
                }
                showMainMenu();
            }
        }.start();
    }

    private static class SplashCanvas extends Canvas {
        private Image image;

        protected void paint(Graphics g) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, getWidth(), getHeight());
            if (image != null) {
                g.drawImage(image, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }
}
