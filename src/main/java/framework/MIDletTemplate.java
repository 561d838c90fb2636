/*
 * Bootstraps a MIDlet around one StateMachineCanvas. The constructor stores the instance in a
 * static field and registers the error state. It then lets the subclass's initApp add its states,
 * and only then shows and repaints the canvas. startApp starts the canvas. destroyApp stops it,
 * calls releaseResources and notifies the platform.
 */
package framework;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.ErrorState;
import unnamed.StateMachineCanvas;

public abstract class MIDletTemplate extends MIDlet {

	public static MIDletTemplate midlet;
	
	public Display display;
	public StateMachineCanvas canvas;	

	public MIDletTemplate() {
		midlet = this;
		display = Display.getDisplay(this);		
		canvas = new StateMachineCanvas();
		
		addErrorState();
		
		initApp();
		display.setCurrent(canvas);
		canvas.repaint();
	}
	
	private void addErrorState()
	{
		canvas.registerState(new ErrorState("ErrorAppState", canvas));
	}
	
	public abstract void initApp();
	
	public void releaseResources() {}
	public void startApp() { canvas.start(); }
	public void pauseApp() {}
	
	public final void destroyApp(boolean unconditional) {
		canvas.stop();
		releaseResources();
		notifyDestroyed();
	}
	
	/**
	 * Exceptions from platformRequest are printed and swallowed, so a failed request leaves the
	 * MIDlet running.
	 */
	public void openUrl(String url) {
		try {
			midlet.platformRequest(url);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Blad w open url "+url);
		}
	}

	public static final void vibrate(int time)
	{
		midlet.display.vibrate(time);
	}
}
