package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows the splash screens at the start of the game.
 *
 */
public final class SplashScreen extends GameState
{
	private Image[] frames;
	private int[] backColors;
	private int[] durations;
	private String nextState;

	private int frameIndex;
	private int frameTime;
	private boolean animated;
	
	// Guards frameIndex and frameTime between onKeyPressed() and update().
	private Object lock = new Object();

	public SplashScreen(String name, StateMachineCanvas manager,
					String[] frameNames, int[] backColors, int[] durations,
					String nextState, boolean keyAdvances)
	{
		super(name, manager);

		try{
			this.frames = new Image[ frameNames.length ];
			for( int i = 0; i < frameNames.length; i++ )
			{
				frames[i]  = Image.createImage( frameNames[i]  );
	
			}
		}
		catch ( Exception e )
		{
			// The fallback keeps entries 0 and 2 and skips entry 1, so it needs at least three
			// names; with fewer, the inner catch runs and frames stays the partly filled array
			// from the first try.
			try
			{
				System.out.println("Nie znaleziono 3 splashy probuje 2");
				this.frames = new Image[ 2 ];
				frames[0]  = Image.createImage( frameNames[0]  );
				frames[1]  = Image.createImage( frameNames[2]  );
			}
			catch ( Exception ex )
			{
				System.out.println("Blad podczas ladowania splash");
			}
		}
				

		this.backColors = backColors;
		this.durations = durations;
		this.nextState = nextState;
		this.animated  = keyAdvances;

		// frames is checked but durations is not; update() reads durations[frameIndex] for every
		// frame, so durations needs at least as many entries as frames.
		if( frames == null || backColors == null || frames.length == 0 )
			throw new RuntimeException("Neither images nor backColors can be null!");
	}

	/**
	 * Free all resources.
	 *
	 */
	public final void unload()
	{
		frames = null;
		System.gc();
	}

	/**
	 * Manage key input for the splash screen.
	 *
	 * @param keyCode Identifier for the key that was pressed.
	 */
	public final void onKeyPressed(int keyCode)
	{
		if( !animated )
			return;

		synchronized( lock )
		{
			// Setting frameTime to the current frame's duration makes the next update() reach the
			// limit and move to the next frame. A key press skips one frame, not the whole
			// sequence.
			if( frameIndex < frames.length )
				frameTime = durations[frameIndex];
		}
	}

	/**
	 * Advance the splash screen.
	 *
	 * @param delta Elapsed time since the last time this method was called.
	 */
	public final void update(int delta)
	{
		synchronized( lock )
		{
			frameTime += delta;
			if( frameTime >= durations[frameIndex] )
			{
				frameIndex++;
				frameTime = 0;
			}

			// This is checked on every update after the last frame, so finish() runs again on each
			// later call until the manager switches away.
			if( frameIndex >= frames.length )
				finish();
		}
	}

	/**
	 * Draw the splash screen on the display.
	 *
	 * @param g The {@code Graphics} object to use.
	 */
	public final void paint(Graphics g)
	{
		if( frameIndex < frames.length )
		{
			if( frames[frameIndex] == null )
				throw new RuntimeException(new StringBuffer().append("There's no image at index ").append(frameIndex).append(".").toString());

			g.setColor( backColors[frameIndex] );

			g.fillRect(0, 0, 128, 160);
			Image im = frames[frameIndex];
			g.drawImage(im, 128/2 - im.getWidth()/2, 160/2 - im.getHeight()/2,
						Graphics.TOP | Graphics.LEFT);
		}
		else
		{
			// Once past the last frame, paint fills with the last frame's colour, so backColors
			// needs at least frames.length entries.
			g.setColor( backColors[ frames.length - 1] );
			g.fillRect(0, 0, 128, 160);
		}
	}

	/**
	 * Switch to the next state.
	 *
	 */
	private void finish()
	{
		manager.changeState( nextState );
	}

}
