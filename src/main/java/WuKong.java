/*
 * Starts the game: the constructor builds the GameCanvas, shows it and runs it on its own thread,
 * while startApp puts a trial-launch check in front of each launch.
 */
import com.brabetix.billing.midp.TrialOnLaunches;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

// Midlet Class
public class WuKong extends MIDlet {

    public GameCanvas canvas;
    public Thread thread;
    public Display display;
       
    private static boolean isMasTrialStarted = false;
    

    public WuKong() {
        canvas = new GameCanvas(this);
        thread = new Thread(canvas);
        display = Display.getDisplay(this);
        display.setCurrent(canvas);
        thread.start();

    }

    protected void startApp() throws MIDletStateChangeException {
        //BrabeTix Auto-Billing SDK Start 
    	if (!isMasTrialStarted) {
            if (TrialOnLaunches.expirationOnLaunches(this)) {
                return;
            }
            isMasTrialStarted = true;

        
            TrialOnLaunches.setIsCheckedExpiration();
        }
        mas_startAppienwpkdoz();
    }

    public final void pauseApp() {
    }

    public final void mas_startAppienwpkdoz() {
        //BrabeTix Auto-Billing SDK End

    }

    public final void destroyApp(boolean unconditional) {
    }

    public final void exit() {
        // notifyDestroyed tells the platform that the MIDlet has ended, and it does not call
        // destroyApp.
        notifyDestroyed();
    }
}
