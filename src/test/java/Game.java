import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts WuKong once per test JVM in MicroEmulator's headless launcher. Jobs are played on the
 * running canvas with its keys; rules are checked on a second canvas of the same MIDlet whose
 * frames the test steps itself.
 */
final class Game {

    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    private static WuKong midlet;

    static synchronized GameCanvas start() throws Exception {
        if (midlet == null) {
            Headless.main(new String[] {"--appclassloader", "system", "WuKong"});
            for (int i = 0; i < 200 && midlet == null; i++) {
                midlet = (WuKong) MIDletBridge.getCurrentMIDlet();
                Thread.sleep(50);
            }
        }
        return midlet.canvas;
    }

    /** The running game, on its main menu. */
    static GameCanvas mainMenu() throws Exception {
        GameCanvas canvas = start();
        waitFor(canvas, "the intro", () -> canvas.gameState == 0 || canvas.gameState == 1);
        if (canvas.gameState == 0) {
            press(canvas, Canvas.KEY_NUM5);
        }
        waitFor(canvas, "the main menu", () -> canvas.gameState == 1);
        return canvas;
    }

    /** A canvas of the running MIDlet that only moves when the test calls it. */
    static GameCanvas idle() throws Exception {
        start();
        return new GameCanvas(midlet);
    }

    /** An idle canvas playing the given stage, as the loading screen leaves it, its opening message or offer closed. */
    static GameCanvas stage(int stage) throws Exception {
        GameCanvas canvas = idle();
        // the cutscene's loading screen, which always comes first, loads the portraits
        canvas.headImages = (Image[]) call(canvas, "loadImageArray", "/head.bin", -1);
        canvas.stage = stage;
        canvas.gameState = 2;
        canvas.frameCounter = 40;
        while (canvas.gameState == 2) {
            canvas.paint(graphics());
        }
        canvas.dialogText = null;
        canvas.pendingText = null;
        canvas.menuId = 0;
        return canvas;
    }

    static Graphics graphics() {
        return Image.createImage(176, 220).getGraphics();
    }

    /**
     * Presses a key the way the platform does, on its event thread between paints, holds it until
     * a frame has taken its command (or at most 0.8 s), then lets it go.
     */
    static void press(GameCanvas canvas, int keyCode) throws InterruptedException {
        Display display = Display.getDisplay(midlet);
        int[] command = {-1};
        display.callSerially(() -> {
            canvas.keyPressed(keyCode);
            command[0] = canvas.command;
        });
        for (int i = 0; i < 40 && command[0] == -1; i++) {
            Thread.sleep(20);
        }
        for (int i = 0; i < 16 && canvas.command != 9 && canvas.heldCommand != command[0]; i++) {
            Thread.sleep(50);
        }
        Thread.sleep(70);
        display.callSerially(() -> canvas.keyReleased(keyCode));
        Thread.sleep(70);
    }

    static void pressAction(GameCanvas canvas, int gameAction) throws InterruptedException {
        press(canvas, canvas.getKeyCode(gameAction));
    }

    static void waitFor(GameCanvas canvas, String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what + " (gameState " + canvas.gameState + ")");
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(target, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object get(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }
}
