/*
 * Help menu with three image buttons leading to the tutorial, story and controls screens. The
 * layout is built once, on the first init. The background and button strip are fetched from
 * resource pools on each init and dropped by unload. update swings the selected button sideways by
 * a sine of an accumulating angle. Key presses either leave for the main menu, or reset that swing
 * and pass the key to the layout, which reports choices through onItemSelected.
 */
package unnamed;

import application.WagonsMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Menu pomocy, czyli tutorial, historia, sterowanie
 */
public final class HelpMenuState extends GameState implements MenuListener
{	
	private ControlLayout menu;
	
	private int storyButtonId;
	private int controlsButtonId;
	private int tutorialButtonId;
	
	private Image background;
	private AnimatedSprite buttons;	
	private int angle;
	
	public HelpMenuState(String name, StateMachineCanvas canvas) { super(name, canvas); }

	public final boolean init(Object data)
	{
    	((GameCanvas)manager).getKeyStates();    	
    	
				
		if(menu == null)
		    initMenu();
		
		background = (Image) ResourceManager.getInstance().getResource("MENU_BACKGROUND", WagonsMIDlet.menuResourcesPoolID);
		buttons = (AnimatedSprite) ResourceManager.getInstance().getResource("SPRITE_BUTTONS", WagonsMIDlet.immediateResourcesPoolID);
		
		angle = 0;
		
		return true;
	}
	
	public final void unload()
	{
		background = null;
		buttons = null;
	}

	public final void paint(Graphics g)
	{
	    // Tlo menu
		if(background != null)
		    g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
		
		if(buttons != null)
		{
			buttons.drawFrame(g, 1,
					 158-buttons.frameHeight,
							 6);
			buttons.drawFrame(g, 128-buttons.frameWidth-1,
					 158-buttons.frameHeight,
							 4);
		}
		
	    // Rysuj menu
	    menu.paint(g);	    
	}

	public final void update(int delta)
	{
		// Frames of 1 or less leave the angle unchanged. Otherwise it grows by a third of delta,
		// wrapping at 360: delta 30 adds 10.
		int sins = delta / 3;
		if(delta <= 1) return;
		
		angle += sins;
		angle = angle % 360;			
		
		// Kolysanie zaznaczonego przycisku
		int sgn = 3*MathUtil.sin(angle)>>8;				
		menu.getControl(menu.selectedIndex).layout(sgn, 0, TextRenderer.getInstance());
	}

	
	public final void onKeyPressed(int key)
	{
		// prawy soft key
		if(key == -7)
		{
			manager.changeState("StateMainMenu");		
			return;
		}
		
		// lewy soft key dziala jak select
		if(key == -6)
			key = -5;
		
		// Puts the current button back at offset 0 before the key may change the selection, so the
		// button being left is not drawn displaced.
		menu.getControl(menu.selectedIndex).layout(0, 0, TextRenderer.getInstance());
		menu.handleKey(key);
	}
	
	public final void onKeyRepeat(int key)
	{
	}
	
	public final void onItemSelected(int id)
	{
		if (id == tutorialButtonId)
		{
			// The tutorial loads directly as level "0" when there is no game-over return and no
			// saved game, or when tutorial mode is already on. Otherwise it goes through the
			// restart state with "Tutorial".
			if (!MainMenuState.fromGameOver 
					&& !MainMenuState.hasSavedGame
					|| PlayState.tutorialMode) {
				manager.changeState("StateLoading", String.valueOf(0));
			} else {
				manager.changeState("StateRestart", "Tutorial");
			}
		}
		else if(id == storyButtonId)
		{						
			manager.changeState("StateHelpStory");
		}
		else if(id == controlsButtonId)
		{			
			manager.changeState("StateHelpControls");
		}
	}	
	
	private void initMenu()
    {
	    try {
		    menu = ControlLayout.create(3, new int[]{13,15,10,10,10,10,10,10,10}, new int[]{-1}, 128, 160, (byte) 0, (byte) 0);
		    menu.listener = this;
		    
		    // Buttons are added in grid rows 0 to 2, and their returned IDs drive onItemSelected.
		    tutorialButtonId = menu.addImageButton(4, 0, 2, 0, null, TextConstants.tutorialLabel); 				    
		    storyButtonId = menu.addImageButton(4, 1, 3, 0, null, TextConstants.storyLabel);		    
		    controlsButtonId = menu.addImageButton(4, 2, 4, 0, null, TextConstants.controlsLabel);		    		       		       
	    } catch (Exception e) {
		    // Creation failures become a RuntimeException that carries only the original message.
		    throw new RuntimeException(e.getMessage());
	    }
    }	
}
