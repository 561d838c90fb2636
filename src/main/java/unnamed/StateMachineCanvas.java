/*
 * Runs a full-screen game loop on its own thread and drives one active GameState at a time, chosen
 * by name from the states registered with it. changeState only queues the target; the loop
 * activates it at the top of its next pass, or at once if no state is active yet, unloading the
 * old state before the new one's init. Each unpaused frame polls input, updates with the elapsed
 * milliseconds, paints and flushes. Key presses and visibility events arrive from the system
 * thread and go straight to the current state.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class StateMachineCanvas extends GameCanvas implements Runnable {
    
    private boolean paused;

    private Thread gameThread;

    private boolean stopRequested;
    private boolean finished;

    public long timeElapsed;
    public long frameCount;
    private long lastTime;
    private int frameDelta;

    private Hashtable states;

    private GameState currentState;
    private GameState nextState;
    private Object nextParam;

    private Graphics graphics;

    public StateMachineCanvas() {
        super(false);
        setFullScreenMode(true);
        states = new Hashtable();
    }

    public final void start() {
        // A new thread is made only on the first start or after the loop has ended; otherwise
        // start just clears the stop and pause flags.
        if (finished || (gameThread == null)) {
            gameThread = new Thread(this);
            gameThread.start();
        }
        stopRequested = false;
        paused = false;
    }
    
    public final void stop() {
        // Blocks the caller, checking every 50 ms, until run sets finished after its loop exits.
        stopRequested = true;
        while (!finished)
            sleep(50);
    }

    public final void registerState(GameState state) {
        if (states.containsKey(state.name)) {
            throw new RuntimeException(":: State with name " + state.name + " has already been registered.");
        } else {
            states.put(state.name, state);
        }
    }
    
    public final void changeState(String name, Object param) {
        if (!states.containsKey(name)) {
            // An unregistered name is redirected to "ErrorAppState" with the missing name in the
            // message.
            changeState("ErrorAppState", "Error: There's no such\nstate as "+name+".");
        } else {
            nextState = ((GameState) states.get(name));
            nextParam = param;
            
            // With no state active yet, the first state is activated at once on the calling
            // thread.
            if (currentState == null)
                activateState(nextState, param);
        }
    }
    
    public final void changeState(String name) {
        changeState(name, null);
    }
    
    public final void run() {
        finished = false;
        graphics = getGraphics();
        
        try {
            while (!stopRequested) {
                if (nextState != null) {
                    // Repeats because a state's init may call changeState, which sets nextState
                    // again; the chain ends when a state activates without asking for another.
                    do {
                        activateState(nextState, nextParam);
                    } while (nextState != null);
                }

                if (paused) {
                    sleep(50);
                } else {
                    long currentTime = System.currentTimeMillis();
                    // lastTime is -1 after activation or pause, so this pass only records the
                    // time, and the next pass measures a normal delta rather than the loading or
                    // pause gap.
                    if (lastTime == -1) {
                        lastTime = currentTime;
                    } else {
                        frameDelta = (int) (currentTime - lastTime);
                        timeElapsed += frameDelta;
                        lastTime = currentTime;
                        
                        currentState.pollInput();
                        currentState.update(frameDelta);
                        currentState.paint(graphics);
                        
                        frameCount++;
                        flushGraphics();
                        // Curtains and fades move by delta >> 3, explosions grow by delta >> 4, so
                        // each frame sleeps 16 ms; with shorter frames on a fast host they never move.
                        sleep(16);
                    }
                }
            }
            finished = true;
        } catch (Exception e) {
            e.printStackTrace();
            changeState("ErrorAppState", e.toString());
        }
    }
    
    public final void setPaused(boolean paused) {
        this.paused = paused;
        if (paused) {
            lastTime = -1;
        }
    }
    
    private void activateState(GameState state, Object param) {
        if (currentState != null)
            currentState.unload();
        
        // The pending target is cleared before init, so a changeState made inside init is kept and
        // picked up by the loop.
        nextState = null;
        nextParam = null;
        currentState = state;
        
        if (!currentState.init(param)) {
            // A failed init that did not ask for another state falls back to the error state.
            if (nextState == null) {
                changeState("ErrorAppState", "Unknown error.\nHave you forgotten\nto request error state\nafter failed initialization?");
            }
        }
        
        lastTime = -1;
    }

    public final void keyPressed(int keyCode) {                
        currentState.onKeyPressed(keyCode);
    }
    
    public final void keyReleased(int keyCode) {
    
    }
    
    public final void showNotify() {
        if (paused)
            currentState.setPaused(false);
        
        graphics = getGraphics();
    }
    
    public final void hideNotify() {
        // Goes through the state so it can react; GameState's default passes the call back to
        // setPaused here.
        currentState.setPaused(true);
    }
    
    private void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // do nothing
        }
    }

}
