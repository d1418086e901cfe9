/*
 * Starts the MIDlet: stores itself in a static field for other classes and shows a new fdir list
 * as the current screen.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet
 */
public class app extends MIDlet {
    static MIDlet midlet;
    static fdir dr;

    public void startApp() {
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public app() {
        midlet = this;
        dr = new fdir();
        Display.getDisplay(this).setCurrent(dr);
    }
}
