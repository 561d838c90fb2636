package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base class for screens that the canvas drives. Each frame it calls pollInput(), then update(),
 * then paint(), all on the loop thread.
 */
public abstract class GameState {

    /**
     * Key under which the canvas registers this state, and it must be unique.
     */
    public String name;

    public StateMachineCanvas manager;

    //! @p manager Instance of state machine manager which contains this state.
    public GameState(String name, StateMachineCanvas manager) {
        this.name = name;
        this.manager = manager;
    }
    
    //! This method returns FALSE if initialization failed.
    public boolean init(Object param) {
        return true;
    }
    
    //! Called while losing focus of state.
    public void unload() {
    
    }
    
    //! Polls input; called before update() each frame.
    public void pollInput() {
    
    }

    public void update(int deltaMillis) {
    
    }
    
    public void paint(Graphics g) {
    
    }
    
    public void onKeyPressed(int keyCode) {
    
    }
    
    /**
     * By default this forwards to the canvas, which also resets frame timing.
     */
    public void setPaused(boolean paused) {
        manager.setPaused(paused);
    }
   
}
