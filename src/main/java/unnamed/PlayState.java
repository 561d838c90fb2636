/*
 * Runs the cave game. The first init builds the renderer and raycast camera, with limits taken
 * from the cockpit image, and reuses them on later calls. Init then rebuilds the draw queue
 * according to the payload, and spins until no key is held. Update turns elapsed time into fixed
 * physics steps and drives a side-bar fade. The fade covers the screen fully at 64, and there it
 * triggers the next state or a level reload. While the fade moves, key presses are ignored.
 * PollInput feeds either real keys or tutorial hint flags to the world, and paint layers the
 * terrain, world, HUD, fade and lives text.
 */
package unnamed;

import application.WagonsMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The main game state.
 *
 */
public final class PlayState extends GameState
{
	/** Whether the tutorial mode is selected. */
	public static boolean tutorialMode = false;

	/** The game world. */
	private CaveGame world;

	/** Accumulated update time, consumed in fixed physics steps. */
	private int timer;

	/** The renderer used for terrain drawing. */
	private Renderer terrain;

	/** The camera the renderer casts the cave from. */
	private RaycastCamera camera;

	/** Current value of the fade effect. */
	private short fadeLevel;

	/** Current direction of the fade effect. */
	private short fadeDirection;

	/** The AnimatedSprite to draw the virtual buttons. */
	private AnimatedSprite buttons;

	/** Set when the state was initialized with a payload; cleared after the first fade. */
	private boolean needsReset;
	
	/**
	 * Holds the last hint shown, so it stays drawn after its delay runs out.
	 */
	private StringBuffer hintText;
	/**
	 * This shared buffer is changed in place: its characters at 14 and 15 become the life digits.
	 */
	private StringBuffer lifeText = TextConstants.lives9Text;
	
	public PlayState( String stateName, StateMachineCanvas manager )
	{
		super(stateName, manager);
		
		// Only the constructor's side effects are used, and the instance is discarded.
		new TrigTables();
	}

	public final boolean init( Object payload )
	{
		world = CaveGame.getInstance();
		timer = 0;

		// Renderer, camera and terrain limits are created only on the first init.
		if( terrain == null )
		{
			try
			{
				System.out.println(":: creating Renderer");

				terrain = new Renderer(128, 160, 4, 16);
				// This needs terrain already built, because it reads terrain.halfWidth and
				// terrain.height.
				loadTerrainMask( world.cockpitImage );

				camera = new RaycastCamera();
				camera.init(terrain.width, terrain.height, 64, 64, 140, 32,
								CaveGame.CAVE_SIZES, 32768,
								world.levelData.tileWidth );
				
				terrain.camera = camera;
				
				world.caveRenderer = terrain;
				world.attachView( camera );

				System.out.println(":: Free mem after creating renderer "+(Runtime.getRuntime().freeMemory()/1024)+" KB");
			}
			catch( Exception e )
			{
				e.printStackTrace();
				manager.changeState("ErrorAppState", "Renderer init failed!");
				return false;
			}
		}

		if( !WagonsMIDlet.soundEnabled && MusicPlayer.getState() != 0 )
			MusicPlayer.releaseAll();

		// Set only by the InitQueueRMS path, so the gun setup below is skipped when a saved game
		// is restored.
		boolean release = false;
		
		if( payload != null )
		{
			terrain.clearPixels();
			terrain.clearDepthBuffer();

			// On a fresh start, only the tile set is queued and the visible objects are cleared.
			// The fade starts at 64 and rising, so the first update flips it at once to fade in,
			// and needsReset stops that flip from reloading the level.
			if( ( (String)payload ).compareTo("ClearQueue") == 0 )
			{
				terrain.clearQueue();
				terrain.enqueue( world.tileSet );
				for(int i = 0; i < world.visibleObjects.length; i++ )
					world.visibleObjects[i] = null;

				fadeLevel = 64;
				fadeDirection = 1;
				world.visibleCount = 0;
				needsReset = true;
			}
			else if( ( (String)payload ).compareTo("InitQueueRMS") == 0 )
			{
				terrain.clearQueue();
				terrain.enqueue( world.tileSet );
				
				for(int i = 0; i < world.visibleCount; i++ )
					if( world.visibleObjects[i] != null )
						terrain.enqueue( world.visibleObjects[i] );
				
				fadeLevel = 64;
				fadeDirection = 1;
				needsReset = true;
				release = true;
			}

			// One physics and view step, so the first frame shows the right position.
			world.updatePhysics();
			world.updateView();

			WagonsMIDlet.playGameMusic();
			
		}
		int mapHeight = world.levelData.colorTableA.length;
		
		// The background is the last row of colorTableA packed as 0xRRGGBB. The camera gain clears
		// the low four bits of each channel, for example 0x3A5C7E becomes 0x305070.
		int bg = (world.levelData.colorTableA[mapHeight-1][0] << 16) |
				(world.levelData.colorTableA[mapHeight-1][1] << 8) |
				world.levelData.colorTableA[mapHeight-1][2];
		CaveMap.setFillColor( bg );

		camera.setGain( ( bg & (~0xf0f0f) ) );
		
		terrain.setClear(bg, (byte)127);
		buttons = (AnimatedSprite)
			ResourceManager.getInstance().getResource("SPRITE_BUTTONS",
											WagonsMIDlet.immediateResourcesPoolID);
		
		TextRenderer.getInstance().setFontByName("FONT_SMALL");

		// Gun setup happens only on a fresh start. Level 1 and the tutorial begin unarmed, and any
		// other level begins with 6 shots.
		if( needsReset && !release )
		{
			
			boolean disarmedGun = false;
			
			if( LevelSelectState.currentLevel != 1 && !tutorialMode )
			{
				world.gunReady = true;
				world.ammoCount = 6;
			}
			else
			{
				world.gunReady = false;
				world.ammoCount = 0;
				disarmedGun = true;
			}
			
			WagonsMIDlet.noGunAtBeginning = disarmedGun; 
		}

		System.out.println(":: Free mem after game init "+(Runtime.getRuntime().freeMemory()/1024)+" KB");
		
		while( ( (GameCanvas)manager ).getKeyStates() != 0 ) ;		

		WagonsMIDlet.firstGameRun = false;
		
		return true;
	}

	public final void unload()
	{
		buttons = null;
	}

	public final void update(int delta)
	{
		timer += delta;

		// Clamp the accumulated time, then run the physics in steps of 50.
		if( timer > 250 )
			timer = 250;

		// For example, 130 ms of delta plus 30 ms left over gives 160, so 3 steps run and 10 ms
		// carries over. The clamp allows at most 5 steps in one frame.
		while( timer >= 50 )
		{
			world.updatePhysics();
			timer -= 50;
		}

		// A zero delta still runs any due physics steps but skips the view and world update.
		if( delta != 0 )
		{
			world.updateView();
			world.update(delta);
		}

		if( fadeDirection != 0 )
		{
			// The fade moves delta/8 per frame: 40 ms moves it 5, so a full 0 to 64 sweep takes
			// about 512 ms.
			fadeLevel += ((fadeDirection * delta) >> 3);

			// Only a fade still rising reaches the top: a frame of 0 ms leaves a falling fade at
			// 64, which must not count as reaching it again.
			if( fadeDirection > 0 && fadeLevel >= 64 )
			{
				// d minus 2d gives -d, which turns the fade around to open again.
				fadeDirection -= (fadeDirection << 1);
				fadeLevel = 64;

				if( world.levelWon ) // go to next state
				{
					// A negative bossHealth marks a level without a boss. Tutorial wins return to
					// the main menu with false and release the music.
					if( world.bossHealth < 0 ) {

						if( tutorialMode ) {
						
							manager.changeState("StateMainMenu", new Boolean ( false ) );							
							MusicPlayer.releaseAll();

						}
						else {
							
							 manager.changeState("StateCongratulations", "Level");
							
						}
						
					}
					else manager.changeState("StateCongratulations", "Boss");
				}
				else if( WagonsMIDlet.lifeCount <= 0 )
					// Game over state.
					manager.changeState("StateCongratulations", "GameOver");
				else
				{
					// needsReset means this was the opening fade from init, so it is only cleared.
					// Otherwise a life was lost: the level reloads and the camera angle is rebuilt
					// from velocity as a fixed-point value.
					if( !needsReset )
					{
						try
						{
							world.loadLevel( world.levelData );
						}
						catch( Exception e )
						{
							manager.changeState("ErrorAppState", e.toString());
						}
						world.resetState();
						world.updatePhysics();
						world.cameraAngle = MathUtil.atan2(world.velocity.y,
										world.velocity.x) << FixedPoint.SHIFT;
					}
					else
						needsReset = false;
				}
			}
			else if( fadeLevel < 0 )
			{
				// The fade has fully opened, and onKeyPressed accepts keys again.
				fadeDirection = 0;
				fadeLevel = 0;
			}
		}
		else if( world.gameOver )
		{
			// After game over, once warningPhase passes 4000 the fade closes from 0. At 64 it
			// reaches the GameOver or lives check above.
			if( world.warningPhase > 4000 )
			{
				fadeDirection = 1;
				fadeLevel = 0;
			}
		}
		
		if( tutorialMode )
		{
			// Hint timers count down, and the hint text slides left by delta/8 pixels.
			TutorialHints.currentDelay -= delta;
			TutorialHints.hintPosition -= delta >> 3;
		}

		if( WagonsMIDlet.gamePaused )
		{
			manager.changeState("StatePause");
		}
	}

	public final void pollInput()
	{
		int keys = 0;
		
		// In the tutorial the real keys are ignored, and the current hint's flags are fed in while
		// its delay is positive, otherwise no keys.
		if( !tutorialMode )
			keys = ( (GameCanvas)manager ).getKeyStates();
		else
			if( TutorialHints.currentDelay > 0 )
				keys = TutorialHints.hintFlags[ TutorialHints.hintIndex];

		world.handleKeys( keys );
	}

	public final void paint(Graphics g)
	{
		// Later drawing covers earlier: terrain, world, hint banner, buttons, overlay, fade bars,
		// then the lives text.
		terrain.setViewport(0, 0, terrain.width, terrain.height);
		terrain.render(g);
		world.paint(g);

		if( tutorialMode )
		{
			int tutorialHintHeight = TextRenderer.getInstance().textHeight( 1 );

			g.setColor( 0xA00000 );
			g.fillRect( 0, 40, 128, tutorialHintHeight + 4 );

			if( TutorialHints.currentDelay > 0 && 
					TutorialHints.hintTexts[ TutorialHints.hintIndex ] != null )
				hintText = TutorialHints.hintTexts[ TutorialHints.hintIndex ];

			if( hintText != null )
				TextRenderer.getInstance().drawString( g,
						TutorialHints.hintPosition,
						42, hintText );

		}
		
		// The left button is drawn only when no boss is present, matching the key -6 check in
		// onKeyPressed.
		if( world.bossHealth < 0 ) // draw only if not facing boss
		// draw L key
			buttons.drawFrame(g, 1, 158 - buttons.frameHeight, 1);

		// draw R key
		buttons.drawFrame(g, 128 - buttons.frameWidth - 1, 158 - buttons.frameHeight, 0);
		
		if( world.overlayVisible )
			world.overlaySprite.draw(g, 0, 0);

		// draw fade effect
		if( fadeLevel != 0 )
		{
			// The bars grow in from both edges, and at 64 they meet across the 128-pixel width.
			g.setColor(0);
			g.fillRect(0, 0, fadeLevel, 160);
			g.fillRect(128 - fadeLevel, 0, fadeLevel, 160);
		}

		// draw info of the game state
		if( world.overlayVisible || world.timeWarning)
		{
			StringBuffer lifeFragment;

			if( WagonsMIDlet.lifeCount > 1 )
			{ 
				// Adding 48 gives the ASCII digit: 12 becomes '1','2', and 7 becomes '7',' '.
				if( WagonsMIDlet.lifeCount >= 10 )
				{	
					lifeText.setCharAt( 14, (char)( (WagonsMIDlet.lifeCount / 10) + 48 ) );
					lifeText.setCharAt( 15, (char)( (WagonsMIDlet.lifeCount % 10) + 48 ) );
				}
				else
				{
					lifeText.setCharAt( 14, (char)( (WagonsMIDlet.lifeCount) + 48 ) );
					lifeText.setCharAt( 15, ' ' );
				}
				
				lifeFragment = lifeText;
			}
			else if( WagonsMIDlet.lifeCount == 1 )
			{
				lifeFragment = TextConstants.lives1Text;
			}
			else
			{
				lifeFragment = TextConstants.noLivesText;
			}
			
			// Slide the text along with the fade effect.
			int translation = 160 * ((fadeLevel << 9) / 128) >> 8;

			
			// The same text is drawn twice, two pixels apart, and the second pass lies over the
			// first.
			TextRenderer.getInstance().drawMultilineString(g,
					27, 2 + translation + 60, lifeFragment );
			TextRenderer.getInstance().drawMultilineString(g,
					25, 0 + translation + 60, lifeFragment );
			
		}
	}

	public final void onKeyPressed(int keyCode)
	{
		// No key is accepted while a fade runs.
		if( fadeDirection != 0 )
			return;

		if( keyCode == -6 && world.bossHealth < 0 )
		{
			manager.changeState("StateMap", world);
			return;
		}
		
		if( keyCode == -7 )
		{
			MusicPlayer.stopMusic();
			manager.changeState("StateMainMenu", new Boolean ( true ) );
			return;
		}
		
		if( keyCode == Canvas.KEY_POUND )
		{
			WagonsMIDlet.gamePaused = true;
			manager.changeState("StatePause");
			return;
		}

		// Star toggles sound. If the player state is 0 the game music is loaded, otherwise
		// playback resumes.
		if( keyCode == Canvas.KEY_STAR )
		{
			WagonsMIDlet.soundEnabled = !WagonsMIDlet.soundEnabled;

			if( WagonsMIDlet.soundEnabled )
			{
				if( MusicPlayer.getState() == 0 )
				{
					System.out.println(":: Loading music");
					WagonsMIDlet.playGameMusic();
				}
				else
					MusicPlayer.playDefault();
			}
			else
				MusicPlayer.stopMusic();
		}
	}

	public final void setPaused(final boolean paused)
	{
		if( paused )
		{
			WagonsMIDlet.gamePaused = true;
			manager.changeState("StatePause");
		}
		else
		{
			WagonsMIDlet.gamePaused = false;
		}
	}

	/**
	 * Reads the mask into the shared Renderer.pixels buffer. For each even column it scans up from
	 * the bottom while alpha is nonzero, and the upper limit is height minus the stop row minus 5,
	 * mirrored into both halves. For example, with height 160 and rows 159 to 120 opaque, the scan
	 * stops at 119 and gives 36. Errors are swallowed, which leaves the limits unset.
	 */
	private final void loadTerrainMask(Image mask)
	{
		mask.getWidth();
		mask.getHeight();
		int[] pixels = Renderer.pixels;

		try
		{
			PixelUtil.readPixels(mask, pixels, 0, mask.getWidth(), 0, 0,
				mask.getWidth(), mask.getHeight());
			short[] lower = new short[terrain.halfWidth];
			for( int i = 0; i < terrain.halfWidth; i++ )
				lower[i] = (short)terrain.height;
			short[] upper = new short[terrain.halfWidth];

			for( int x = 0; x < terrain.halfWidth; x += 2 )
			{
				// Scan upwards from the bottom row while the pixels are opaque.
				int line;
				for( line = mask.getHeight() - 1;
						pixels[x + line * mask.getWidth()] >> 24 != 0 && line > 0; line-- )
					;
				upper[x >> 1] = (short)(mask.getHeight() - line - 5);
				upper[terrain.halfWidth - (x >> 1) - 1] = (short)(mask.getHeight() - line - 5);
			}
			
			terrain.setLimits(upper, lower);
		}
		catch( Exception e )
		{
			e.toString();
		}

		System.gc();
	}

}
