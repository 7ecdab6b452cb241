import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts WuKong once per test JVM in MicroEmulator's headless launcher and drives its canvas. */
final class Game {

    private static GameCanvas canvas;

    static synchronized GameCanvas start() throws Exception {
        if (canvas == null) {
            Headless.main(new String[] {"--appclassloader", "system", "WuKong"});
            WuKong midlet = null;
            for (int i = 0; i < 200 && midlet == null; i++) {
                midlet = (WuKong) MIDletBridge.getCurrentMIDlet();
                Thread.sleep(50);
            }
            canvas = midlet.canvas;
        }
        return canvas;
    }

    static void waitFor(GameCanvas canvas, String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what + " (gameState " + canvas.gameState + ")");
    }
}
