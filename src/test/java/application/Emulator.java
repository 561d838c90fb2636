package application;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import framework.MIDletTemplate;
import unnamed.GameState;
import unnamed.StateMachineCanvas;

/**
 * Starts WagonsMIDlet in MicroEmulator's headless host inside the test JVM and talks to it as a
 * user would: keys go through the host's display, the state reached is read off the canvas.
 */
public final class Emulator {

    public static WagonsMIDlet midlet;

    /** Starts the MIDlet once per JVM (its singletons allow one start); later calls reuse it. */
    public static WagonsMIDlet start() {
        return start("Wagons.jad");
    }

    /**
     * Synchronized so tests started together still run the host only once.
     */
    public static synchronized WagonsMIDlet start(String jad) {
        if (midlet == null) {
            Headless.main(new String[] { "application.WagonsMIDlet", "--usesystemclassloader", "--rms", "memory",
                    "--propertiesjad", jad });
            // Takes the running instance from MIDletTemplate's static field.
            midlet = (WagonsMIDlet) MIDletTemplate.midlet;
        }
        return midlet;
    }

    /** Starts the MIDlet, skips the splash screens and answers the sound prompt with "no". */
    public static WagonsMIDlet startAtMainMenu() {
        start();
        // Three selects skip the splash screens.
        keys(-5, -5, -5);
        waitFor("StateTurnOnSound", 2000);
        // The right soft key answers "no" to the sound prompt.
        key(-7);
        waitFor("StateMainMenu", 2000);
        return midlet;
    }

    public static StateMachineCanvas canvas() {
        return midlet.canvas;
    }

    public static void key(int keyCode) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
        // The pauses give the frame loop time to see the key held, then released.
        pause(120);
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(keyCode);
        pause(120);
    }

    /** Sends a key in the game outside a fade: the fade after a lost life ignores keys. */
    public static void keyInGame(int keyCode) {
        // fadeDirection is 0 outside a fade; the current state must have this field, else field
        // throws.
        while (((Number) field(state(), "fadeDirection")).intValue() != 0) {
            pause(5);
        }
        key(keyCode);
    }

    /** Holds a key down, for the game's polled keys, until release(). */
    public static void press(int keyCode) {
        // Stays down until release is called for the same code.
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
    }

    public static void release(int keyCode) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(keyCode);
    }

    public static void keys(int... codes) {
        for (int code : codes) {
            key(code);
        }
    }

    public static GameState state() {
        // currentState is private, so it is read by reflection.
        return (GameState) field(canvas(), "currentState");
    }

    /** Waits until the canvas shows the named state; returns the name it shows at the end. */
    public static String waitFor(String name, long millis) {
        long end = System.currentTimeMillis() + millis;
        // On timeout the loop just ends; the returned name lets the caller's assertion show what
        // was reached.
        while (System.currentTimeMillis() < end && !name.equals(state().name)) {
            pause(20);
        }
        // the state's init() has run once the loop draws again
        long frame = canvas().frameCount;
        end = System.currentTimeMillis() + 1000;
        // Waits for two more frames, at most one second.
        while (System.currentTimeMillis() < end && canvas().frameCount < frame + 2) {
            pause(10);
        }
        return state().name;
    }

    /** Switches state the way the program does, and waits for the canvas to show it. */
    public static String go(String name, Object param) {
        canvas().changeState(name, param);
        long end = System.currentTimeMillis() + 5000;
        // nextState stays set until the loop has picked up the change; the five second deadline
        // also bounds the frame wait.
        while (System.currentTimeMillis() < end && field(canvas(), "nextState") != null) {
            pause(10);
        }
        // the state's init() has run once the loop draws again
        long frame = canvas().frameCount;
        while (System.currentTimeMillis() < end && canvas().frameCount < frame + 2) {
            pause(10);
        }
        return state().name;
    }

    /**
     * Stops the frame loop so that frames() can drive it with simulated time; resume() starts the
     * loop's own thread again.
     */
    public static void hold() {
        // Stops the loop's thread so that only frames() advances the game.
        canvas().stop();
    }

    public static void resume() {
        try {
            // start() clears the stop request only after starting the thread, which may see it first
            Field stop = StateMachineCanvas.class.getDeclaredField("stopRequested");
            stop.setAccessible(true);
            stop.set(canvas(), Boolean.FALSE);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        canvas().start();
        // the new loop clears "finished" as it starts; until then another start() would add a second loop
        while (Boolean.TRUE.equals(field(canvas(), "finished"))) {
            pause(5);
        }
    }

    private static Image screen;

    /** Runs n passes of the frame loop's body, each as deltaMillis of game time. */
    public static void frames(int n, int deltaMillis) {
        try {
            // activateState is private; it is the step the loop runs for a pending change.
            Method activate = StateMachineCanvas.class.getDeclaredMethod("activateState", GameState.class, Object.class);
            activate.setAccessible(true);
            if (screen == null) {
                // Off-screen target at the 128x160 screen size, made once and reused.
                screen = Image.createImage(128, 160);
            }
            for (int i = 0; i < n; i++) {
                // Loops because activating a state may queue another change.
                while (field(canvas(), "nextState") != null) {
                    activate.invoke(canvas(), field(canvas(), "nextState"), field(canvas(), "nextParam"));
                }
                GameState s = state();
                // One frame in the loop's order: input, update by deltaMillis, paint.
                s.pollInput();
                s.update(deltaMillis);
                s.paint(screen.getGraphics());
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public static Object field(Object owner, String name) {
        try {
            // Walks up the superclasses; past the top the NoSuchFieldException is wrapped and
            // thrown.
            for (Class c = owner.getClass(); ; c = c.getSuperclass()) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return f.get(owner);
                } catch (NoSuchFieldException e) {
                    if (c.getSuperclass() == null) {
                        throw e;
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag for the caller.
            Thread.currentThread().interrupt();
        }
    }
}
