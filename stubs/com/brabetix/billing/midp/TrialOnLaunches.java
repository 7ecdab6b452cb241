package com.brabetix.billing.midp;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Stand-in for the billing SDK's launch-count trial check, which is not available here. It counts
 * the launches in a record store; once the count passes MasUrl.MAS_EXPIRATION_LAUNCHES the trial
 * has expired: it shows MasUrl.DISPLAY_MESSAGE in an Alert, whose only way out ends the MIDlet,
 * and answers true. It never answers paid.
 */
public class TrialOnLaunches {

    private static final String STORE = "MasTrialLaunches";

    private static boolean checked = false;

    public static boolean expirationOnLaunches(final MIDlet midlet) {
        int launches = checked ? 0 : countLaunch();
        if (launches <= MasUrl.MAS_EXPIRATION_LAUNCHES) {
            return false;
        }
        Alert alert = new Alert(null, MasUrl.DISPLAY_MESSAGE, null, AlertType.INFO);
        alert.setTimeout(Alert.FOREVER);
        alert.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                midlet.notifyDestroyed();
            }
        });
        Display.getDisplay(midlet).setCurrent(alert);
        return true;
    }

    public static void setIsCheckedExpiration() {
        checked = true;
    }

    // Adds this launch to the stored count and returns the new count; a store that can't be read
    // counts as expired.
    private static int countLaunch() {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            int launches = 1;
            if (store.getNumRecords() == 0) {
                store.addRecord(new byte[] {1}, 0, 1);
            } else {
                launches = (store.getRecord(1)[0] & 0xff) + 1;
                if (launches > 255) {
                    launches = 255;
                }
                store.setRecord(1, new byte[] {(byte) launches}, 0, 1);
            }
            store.closeRecordStore();
            return launches;
        } catch (Exception e) {
            return Integer.MAX_VALUE;
        }
    }
}
