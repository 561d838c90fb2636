/*
 * Start-up prompt asking whether to enable sound. init loads the menu resource pool, acting as its
 * listener, if no pool id is recorded yet. It then builds the prompt and fetches images from the
 * pools. Select or the left soft key turns sound on and starts the menu music, the right soft key
 * turns it off, and both then go to the main menu.
 */
package unnamed;

import application.WagonsMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SoundSetupState extends GameState implements MenuListener, ResourceListener
{
	private ControlLayout menu;
	private Image background;
	private AnimatedSprite buttons;
	
	public SoundSetupState(String name, StateMachineCanvas canvas) { super(name, canvas); }

	public final boolean init(Object data)
	{
		// Jezeli nie ma zaladowanych resourcesow to ich zaladuj
		if(WagonsMIDlet.menuResourcesPoolID == -1)
			ResourceManager.getInstance().loadPool(this, "/ResMenu.txt");
		
		if(menu == null)
		    initMenu();
				
		background = (Image) ResourceManager.getInstance().getResource("MENU_BACKGROUND", WagonsMIDlet.menuResourcesPoolID);
		buttons = (AnimatedSprite) ResourceManager.getInstance().getResource("SPRITE_BUTTONS", WagonsMIDlet.immediateResourcesPoolID);
		
		return true;
	}
	
	public final void unload()
	{
		background = null;
		buttons = null;
		// The menu is dropped here too, so init rebuilds the prompt layout on every entry.
		menu = null;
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
							 2);
			buttons.drawFrame(g, 128-buttons.frameWidth-1,
					 158-buttons.frameHeight,
							 3);
		}
		
	    // Rysuj menu
	    menu.paint(g);	    
	}
	
	public final void onKeyPressed(int key)
	{
		// Any other key is ignored, and nothing is passed on to the layout.
		switch(key)
		{
			case -6: // lewy soft key
			case -5: // select
			{
				WagonsMIDlet.soundEnabled = true;
				
				System.out.println(":: Loading sounds and music");
				
				WagonsMIDlet.playMenuMusic();
				
				// Przejdz do menu glownego
				manager.changeState("StateMainMenu");
				break;
			}
			
			case -7: // prawy soft key
			{
				WagonsMIDlet.soundEnabled = false;
				
				// Przejdz do menu glownego
				manager.changeState("StateMainMenu");
				break;
			}
		}
	}
	
	public final void onItemSelected(int key) { }
	
	private void initMenu()
    {
	    try {
		    menu = ControlLayout.create(1, new int[]{30, 40, 30}, new int[]{-1}, 128, 160, (byte) 0, (byte) 0);
		    menu.listener = this;
		    
		    menu.addTextBox(96,80,-1,1,0,10,10,TextConstants.enableSoundPrompt,0);		    
	    } catch (Exception e) {
		    throw new RuntimeException(e.getMessage());
	    }
    }
	
	public final Object loadUnknownResource(short poolID,
 String resourceName,
								   String resourceType, String resourceData, String additionalParams) {
	    // Only "CONST" entries are handled, parsed as a decimal Integer: "12" gives 12. A
	    // non-number throws NumberFormatException, and any other type throws a RuntimeException.
	    if(resourceType.compareTo("CONST") == 0)
	    	return Integer.valueOf(resourceData);
	    
	    throw new RuntimeException("This method is not implemented. ResourcesManager should know all types of common resources we want to load in BreakQuestMIDlet.");
    }

	public final synchronized void onResourcesLoadingProgress(short poolID, short percent,
 String error)
   {
		// A reported error aborts with a RuntimeException. Progress below 100 changes nothing.
		if(error != null)			
			throw new RuntimeException("Error occurred while loading menus resources: " + error);
		
		// Zapamietaj ID puli jezeli zaladowala sie doglebnie
		if(WagonsMIDlet.menuResourcesPoolID == -1 && percent == 100)
			WagonsMIDlet.menuResourcesPoolID = poolID;
   }

}
