/*
 * Asks before the tutorial. Init builds the menu once and fetches the background and button sprite
 * from resource pools, and unload drops both references. Only keys make a choice, because
 * onItemSelected does nothing.
 */
package unnamed;

import application.WagonsMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Asks whether to play the tutorial before the first level.
 */
public final class TutorialPromptState extends GameState implements MenuListener
{
	private ControlLayout menu;
	private Image background;
	
	private AnimatedSprite buttons;
	private int menuItemId;
	
	public TutorialPromptState( String stateName, StateMachineCanvas manager )
	{
		super(stateName, manager);
	}

	public final boolean init( Object param )
	{
		if( menu == null )
			createMenu();
		
		background = (Image)ResourceManager.getInstance().getResource(
				"MENU_BACKGROUND", WagonsMIDlet.menuResourcesPoolID );

		buttons = (AnimatedSprite)ResourceManager.getInstance().getResource(
							"SPRITE_BUTTONS",
							WagonsMIDlet.immediateResourcesPoolID );
		return true;
	}

	public final void unload()
	{
		background = null;
		buttons = null;
	}

	public final void paint(Graphics g)
	{
		if( background != null )
			g.drawImage( background, 0, 0, Graphics.TOP | Graphics.LEFT );

		if( buttons != null )
		{
			// Button frames 2 and 3 go in the bottom-left and bottom-right corners.
			buttons.drawFrame(g, 1, 158 - buttons.frameHeight, 2);

			buttons.drawFrame(g, 128 - buttons.frameWidth - 1, 158 - buttons.frameHeight, 3);
		}

		// The menu is drawn whether or not the other references are present, so init must have run
		// first.
		menu.paint( g );
	}

	public final void onKeyPressed(int keyCode)
	{
		// Key -7 opens the world map with "1", and key -6 or -5 starts loading with "0".
		if( keyCode == -7 )
			manager.changeState( "StateWorldMap", String.valueOf( 1 ) );
		else if( keyCode == -6 || keyCode == -5 ) 
				manager.changeState( "StateLoading", String.valueOf( 0 ) );
	}

	public final void onItemSelected(int id)
	{
	}
	
	/**
	 * Any failure is rethrown as a RuntimeException carrying only the message.
	 */
	private void createMenu()
	{
		try
		{
			menu = ControlLayout.create( 1, new int[]{ 17, 40, 43 },
					new int[]{ -1 }, 128, 160, (byte)0, (byte)0 );
	
			menu.listener = this;
			menuItemId = menu.addTextBox( 109, 120, -1, 1, 0, 10, 10, TextConstants.tutorialPrompt, 0 );

			menu.setControlFonts(
					menuItemId, "FONT_SMALL", "FONT_SMALL", "FONT_SMALL" );
	
		}
		catch( Exception e )
		{
			throw new RuntimeException(e.getMessage());
		}
	}
}
