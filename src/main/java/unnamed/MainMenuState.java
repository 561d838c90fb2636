package unnamed;

import application.WagonsMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Main menu state.
 *
 */
public final class MainMenuState extends GameState implements MenuListener, ResourceListener
{
    /**
     * User interface layout.
     */
    private ControlLayout menu;

    /**
     * User interface element: continue game button.
     */
    private int continueButton;

    /**
     * User interface element: start new game button.
     */
    private int playButton;

    /**
     * User interface element: show high scores button.
     */
    private int highScoresButton;

    /**
     * User interface element: options screen button.
     */
    private int optionsButton;

    /**
     * User interface element: how to play screen button.
     */
    private int helpButton;
    
    /**
     * User interface element: more games button.
     */
    private int moreGamesButton;  

    /**
     * User interface element: credits screen button.
     */
    private int creditsButton;

    /**
     * Background image.
     */
    private Image background;

    /**
     * Arrows sprites.
     */
    private AnimatedSprite buttonSprites;

    private int angle;
    
    /**
     * Is restart allowed (there is a saved game stored in RMS to restore).
     */
    public static boolean hasSavedGame = false;
    
    public static boolean fromGameOver = false;
    
	/**
	 * Constructor.
	 * @param stateName State name. Required to register state in {@link StateMachineCanvas}.
	 * @param stateManager Manager for state.
	 */
	public MainMenuState(String stateName, StateMachineCanvas stateManager)
	{
		super(stateName, stateManager);
		
		// Continuing from RMS needs both the game store and the last-level store.
		hasSavedGame = RecordStoreUtil.storeExists("Game") && RecordStoreUtil.storeExists("LastLevel");
		WagonsMIDlet.firstGameRun = !RecordStoreUtil.storeExists("Game");
	}

	/**
	 * Called on game state enter. 
	 * 
	 * @param param Initialization parameter.
	 */
	public boolean init(Object param) 
	{
        // discard key presses latched before entering the menu
        ((GameCanvas)manager).getKeyStates();
		
		// Menu resources load once; the callback below records the pool id that the pool reports.
		if (WagonsMIDlet.menuResourcesPoolID == -1)
		{
			ResourceManager.getInstance().loadPool(this, "/ResMenu.txt");
		}
		
		if (param != null)
		{
			fromGameOver = ((Boolean)param).booleanValue();
		}
			
		createMenu();
	    	        
		ResourceManager resman = ResourceManager.getInstance();
        background = (Image)resman.getResource("MENU_BACKGROUND", WagonsMIDlet.menuResourcesPoolID);
        buttonSprites = (AnimatedSprite)resman.getResource("SPRITE_BUTTONS", WagonsMIDlet.immediateResourcesPoolID);

        if (!WagonsMIDlet.soundEnabled)
        {
        	if (MusicPlayer.getState() != 0)
        	{
        		MusicPlayer.releaseAll();
        	}
        }

        if (MusicPlayer.getPlayingId() == null)
        {
        	WagonsMIDlet.playMenuMusic();
        }
        
        angle = 0;
        
        return true;
	}
	
    /**
     * Unload all components to free memory.
     */
    public void unload()
    {
        menu = null;
        background = null;
        buttonSprites = null;
    }    
    
	/**
	 * Draws current state to canvas. 
	 * @param g Graphics object to draw on.
	 */
	public void paint(Graphics g)
	{
        if (background != null)
        {
            g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        if (buttonSprites != null)
        {
            buttonSprites.drawFrame(g, 1, 158 - buttonSprites.frameHeight, 6);
			buttonSprites.drawFrame(g, 128 - buttonSprites.frameWidth - 1, 158 - buttonSprites.frameHeight, 5);
        }
    	
    	menu.paint(g);
	}
	
	/**
	 * Updates state.
	 * @param elapsedTime Time elapsed in ms from last state update.
	 */
    
	public void update(int elapsedTime)
    {
     	// The selected item swings sideways by up to 3 pixels as sine over 256 scales the offset.
     	menu.getControl(menu.selectedIndex).layout(3*MathUtil.sin(angle)>>8, 0, TextRenderer.getInstance());
     	angle += elapsedTime / 3;
     	angle %= 360;
     }
	
	/**
	 * Handles a key press. 
	 * @param keyCode Code of key that has been pressed.
	 */
	public void onKeyPressed(int keyCode)
	{

		if(keyCode == -7)
		{
			manager.changeState("StateExitGame");
			return;
		}
		else if(keyCode == -6)
		{
			// The left soft key acts the same as fire.
			keyCode = -5;
		}
		
		// The wobble offset is cleared before selection moves, or the old item would keep its
		// offset.
		menu.getControl(menu.selectedIndex).layout(0, 0, TextRenderer.getInstance());
		menu.handleKey(keyCode);
    }
	
	/**
	 * Handles user action. 
	 * @param command User command.
	 */
    public void onItemSelected(int command)
    {
        if (command == creditsButton)
        {
        	this.manager.changeState("StateCredits");
        	return;
        }
        if(command == playButton)
        {        
        	// Tutorial mode always starts a fresh level selection even when a game could be
        	// continued.
        	if (!fromGameOver && !hasSavedGame || PlayState.tutorialMode)
        	{
        		// No game to continue: go straight to level selection
        		this.manager.changeState("StateSelectLevel");
        		return;
        	}
        	else
        	{
        		this.manager.changeState("StateRestart");
        		return;
        	}
        }
        else if (command == highScoresButton)
        {
        	this.manager.changeState("StateHighScores");
        	return;
        }
        else if (command == moreGamesButton)
        {
        	this.manager.changeState("MoreGamesAppState"); 
        	return;
        }    
        else if (command == helpButton)
        {
        	manager.changeState("StateHelpMenu");
        	return;
        }
    	else if (command == optionsButton)
        {
    		this.manager.changeState("StateOptions");
    		return;
        }
    	else if (command == continueButton)
        {	

    		String stateName;
    		String stateParam;
    		
    		if (MainMenuState.hasSavedGame)
    		{
				stateName = "StateLoading";
				stateParam = "RMS";
    		}
    		else 
    		{
    			// Each group of four levels starts with the world map, so levels 1, 5, 9 go there
    			// and others load directly.
    			if (CaveGame.getInstance().levelWon)
    			{
    				if(LevelSelectState.currentLevel % WagonsMIDlet.LEVELS_PER_EPISODE == 1)
        			{
    					stateName = "StateWorldMap";
        			}
        			else
        			{	
        				stateName = "StateLoading";
        			}

					stateParam = String.valueOf(LevelSelectState.currentLevel);
    			}
    			else if (CaveGame.getInstance().tileSet != null)
    			{
					stateName = "StateGame";  		
					stateParam = "PlayMusic";
    			}
    			else
    			{
    				// Neither a won level nor a live tile set exists, so the next level is chosen.
    				LevelSelectState.currentLevel += 1;    				
    				if(LevelSelectState.currentLevel % WagonsMIDlet.LEVELS_PER_EPISODE == 1)
        			{
            			stateName = "StateWorldMap";
        			}
        			else
        			{	
        				stateName = "StateLoading";
        			}
    				
    				stateParam = String.valueOf(LevelSelectState.currentLevel);
    			}
    		}
    		
    		manager.changeState(stateName, stateParam);
    		// The saved game is treated as consumed once continue is chosen.
    		hasSavedGame = false;
        	return;
        }
    }

    /**
     * Creates user interface.
     */
    private void createMenu()
    {
        try
        {
        	int[] widths;
        	widths = new int[] {13, 10, 10, 10, 10, 10, 10, 10, 15};
        	
        	int[] heights = new int[]
        	{                  
        			-1
        	};
        	//6 menu items + "continue" button if restart is allowed
        	int menuItems = 6;
        	// The continue button is added first, so it takes row 0 and every later button moves
        	// down one row.
        	if (fromGameOver || hasSavedGame)
        		menuItems = 7;
        	
			menu = ControlLayout.create(menuItems, widths, heights, 128, 160, (byte)0, (byte)0);
        	menu.listener = this;
        	int i = 0;
        	/// Add controls to the menu
        	if (fromGameOver || hasSavedGame)
        		continueButton = menu.addImageButton(4, i++, 1, 0, null, TextConstants.continueLabel);

        	playButton = menu.addImageButton(4, i++, 2, 0, null, TextConstants.newGameLabel);
        	
        	highScoresButton = menu.addImageButton(4, i++, 3, 0, null, TextConstants.highscoresLabel);
   		
        	optionsButton = menu.addImageButton(4, i++, 4, 0, null, TextConstants.optionsLabel);
    		
    		helpButton = menu.addImageButton(4, i++, 5, 0, null, TextConstants.helpLabel);
        	
        	creditsButton = menu.addImageButton(4, i++, 6, 0, null, TextConstants.creditsLabel);
        	
        	moreGamesButton = menu.addImageButton(4, i, 7, 0, null, TextConstants.moreGames);
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex.getMessage());
        }
    }

	
	public Object loadUnknownResource(short poolID, String resourceID, String resourceType, String resourceData, String additionalData)
	{
		throw new RuntimeException("This method is not implemented. ResourcesManager should know all types of common resources we want to load in BreakQuestMIDlet.");
	}

	public synchronized void onResourcesLoadingProgress(short poolID, short percent, String errorMessage)
	{
		if (errorMessage != null)
		{
			throw new RuntimeException("Error occurred while loading menus resources: "+errorMessage);
		}

		if (WagonsMIDlet.menuResourcesPoolID == -1)
		{
			// The pool id is recorded from the first report, before the load has finished.
			WagonsMIDlet.menuResourcesPoolID = poolID;
		}
	}
}
