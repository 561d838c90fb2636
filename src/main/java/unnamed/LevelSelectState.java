/*
 * Level picker showing a thumbnail, background color and optional lock for the current level,
 * which the left and right keys step with wraparound. The constructor restores the last chosen
 * level and the completed-level count from record stores, and creates the completed store holding
 * 1 if it is missing. Each init resets lives and score and saves them, rebuilds the menu, loads
 * images and deletes the "Game" store. Select then starts an unlocked level through the world map,
 * tutorial or loading state.
 */
package unnamed;

import application.WagonsMIDlet;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class LevelSelectState extends GameState implements MenuListener
{	
	/**
	 * Static, so the choice survives between visits. It counts from 1, and levelColors is indexed
	 * one lower.
	 */
	public static int currentLevel;	
	private ControlLayout menu;
	
	// Kolor tla miniaturki dla kazdego levelu
	private final static int[] levelColors = 
		{ 0x6d7378,
			0x7586a0,
			0x90a698,
			0xc07b61,
			0x29470e,
			0x6b680e,
			0x9e851f,
			0x8dc854,
			0x5f4536,
			0x876834,
			0xd1bf43,
			0xffe645 };
	
	private int levelTextId;
	private int lockTextId;
		
	private Image background;
	private Image scrollLeftImage;
	private Image lockImage;
	private AnimatedSprite buttons;
	private AnimatedSprite thumbnails;
		
	private int backgroundColor;
	
	public LevelSelectState(String name, StateMachineCanvas canvas) { super(name, canvas); 

		// Odczytaj wybrany level z pamieci
		if(RecordStoreUtil.storeExists("LastLevel"))
			try {
				// Record 1's first byte is the level. A failure is printed and leaves currentLevel
				// unchanged.
				RecordStore store = RecordStore.openRecordStore("LastLevel", false);
					currentLevel = store.getRecord(1)[0];
				store.closeRecordStore();
			} catch (Exception e) {
				e.printStackTrace();
			}
		else currentLevel = 1;
	
		
		// Odczytaj max completed level 
		// Odczytaj czy mozemy odlokowac nastepny level
		WagonsMIDlet.levelsComplete = 1;
		// levelsComplete was set to 1 just above, so a failed read still leaves level 1 unlocked.
		if(RecordStoreUtil.storeExists("LevelsCompleted"))
			try {
				RecordStore store = RecordStore.openRecordStore("LevelsCompleted", false);
					WagonsMIDlet.levelsComplete = store.getRecord(1)[0];
				store.closeRecordStore();
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println(":: Exception when reading from LevelsCompleted store!");
			}
		else // Stworz i dodaj wartosc, bo jej nie ma
			try {
				RecordStore store = RecordStore.openRecordStore("LevelsCompleted", true);					
				store.addRecord(new byte[]{1}, 0, 1);
				store.closeRecordStore();
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println(":: Exception when making new LevelsCompleted store!");
			}
	}

	
	public final boolean init(Object data)
	{
		// Set default poins and liveCount
	    WagonsMIDlet.lifeCount = WagonsMIDlet.MAX_LIFE_COUNT;
		WagonsMIDlet.totalScore = 0;
		
		// Zapisz domyslna ilosc punktow i zyc
		if(RecordStoreUtil.storeExists("LifeAndScore"))
			try {
				RecordStore store = RecordStore.openRecordStore("LifeAndScore", false);
				// Record 1 holds three bytes: lives, then the score's low byte, then its high
				// byte, so only 16 bits of score are kept.
				store.setRecord(1, new byte[]{WagonsMIDlet.lifeCount, (byte)(WagonsMIDlet.totalScore&255), (byte)(WagonsMIDlet.totalScore>>8)}, 0, 3); 
				store.closeRecordStore();
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println(":: Exception when reading from LifeAndScore store!");
			}
		else // Stworz i dodaj wartosc, bo jej nie ma
			try {
				RecordStore store = RecordStore.openRecordStore("LifeAndScore", true);					
				store.addRecord(new byte[]{WagonsMIDlet.lifeCount, (byte)(WagonsMIDlet.totalScore&255), (byte)(WagonsMIDlet.totalScore>>8)}, 0, 3);
				store.closeRecordStore();
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println(":: Exception when making new LifeAndScore store!");
			}
		
		
		
		// Runs on every init without a null check, so the menu and its text ids are rebuilt on
		// each visit, starting from the current level.
		initLevelMenu();
		
		background = (Image) ResourceManager.getInstance().getResource("MENU_BACKGROUND", WagonsMIDlet.menuResourcesPoolID);
		buttons = (AnimatedSprite) ResourceManager.getInstance().getResource("SPRITE_BUTTONS", WagonsMIDlet.immediateResourcesPoolID);
		
		// Load scroll arrow
		scrollLeftImage = (Image) ResourceManager.getInstance().getResource("SCROLL_LEFT", WagonsMIDlet.menuResourcesPoolID);
		lockImage = (Image) ResourceManager.getInstance().getResource("IMAGE_BLOCKED", WagonsMIDlet.menuResourcesPoolID);		
		
		
		// Animowane miniaturki levelu
    	try {
			thumbnails = new AnimatedSprite(Image.createImage("/thumbnails.png"), 6);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
    	updateThumbnail();
    	
    	if(RecordStoreUtil.storeExists("Game"))
    	{
    		RecordStoreUtil.deleteStore("Game");
    	}
    	
    	
		return true;
	}
	
	public final void unload()
	{
		background = null;
		buttons = null;
		scrollLeftImage = null;
		thumbnails = null;
		lockImage = null;
		
		System.gc(); // Zrzutuj garbage collector
	}

	public final void paint(Graphics g)
	{
	    // Tlo menu
		if(background != null) g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
		
		if(buttons != null)
		{
			buttons.drawFrame(g, 1, 158-buttons.frameHeight, 6);
			buttons.drawFrame(g, 128-buttons.frameWidth-1, 158-buttons.frameHeight, 4);
		}
		
		// Rysuj strzalke zawijania
		if(scrollLeftImage != null)
		{					
			// The left arrow sits at x 2. The right one is the same image mirrored (transform 2 is
			// Sprite.TRANS_MIRROR) and anchored right at x 126. Both sit one arrow height below
			// the centered thumbnail's top.
			g.drawImage(scrollLeftImage,2,(160-thumbnails.frameHeight>>1)+scrollLeftImage.getHeight(),Graphics.TOP | Graphics.LEFT);
			g.drawRegion(scrollLeftImage, 0, 0, scrollLeftImage.getWidth(), scrollLeftImage.getHeight(), 2, 126, (160-thumbnails.frameHeight>>1)+scrollLeftImage.getHeight(), Graphics.TOP | Graphics.RIGHT);			
		}		
		
		// Miniaturka levelu
		if(thumbnails != null) 
		{			
			// Na srodku ekranu
			int x = (128-thumbnails.frameWidth)>>1;			
			// Centered, then raised by an eighth of the frame height: a 64-pixel frame gives
			// (160-64)>>1 = 48, minus 8, so y is 40.
			int y = ((160-thumbnails.frameHeight)>>1)-(thumbnails.frameHeight>>3);
			
			// Tlo
			g.setColor(backgroundColor);
			// Fills the frame's interior, 2 pixels in from each edge, before the thumbnail is
			// drawn over it.
			g.fillRect(x+2, y+2, thumbnails.frameWidth-4, thumbnails.frameHeight-4);
			
			// Miniaturka
			thumbnails.draw(g, x, y);
		}
		
		// Jezeli level jest poza akualnym completion levelem, to render lock image
		if((lockImage != null) && (currentLevel > WagonsMIDlet.levelsComplete))
		{				    
			g.drawImage(lockImage, (128-lockImage.getWidth())>>1, ((160-lockImage.getHeight())>>1)-(lockImage.getHeight()>>3), Graphics.TOP | Graphics.LEFT);
			// The lock label is set or cleared on every paint, so it follows currentLevel without
			// the key handler touching it.
			menu.getControl(lockTextId).text = TextConstants.blockedLabel;
		} else menu.getControl(lockTextId).text = null;
		
                
	    // Rysuj menu
	    menu.paint(g);	   
	}

	
	public final void onKeyPressed(int key)
	{
		// lewy soft key lub select
		if((key == -6) || (key == -5))
		{
			// Block starting level above the current mastered level
			if(currentLevel <= WagonsMIDlet.levelsComplete)
			{     	    				
				// Jezeli jestesmy 1, 5, 9, 13, etc, to laduj mape
			    if((((currentLevel - 1) % WagonsMIDlet.LEVELS_PER_EPISODE) == 0))
			    {
			    	// Levels where currentLevel minus one is a multiple of LEVELS_PER_EPISODE open
			    	// an episode and go through the world map. The exception is level 1 on a first
			    	// run, which goes to the tutorial. Other unlocked levels load directly, and
			    	// the level number travels as a string.
			    	if((currentLevel == 1) 
			    			&& (WagonsMIDlet.firstGameRun == true))
			    	{
			    		manager.changeState("StatePlayTutorial");
			    	}else
				    manager.changeState("StateWorldMap", String.valueOf(currentLevel));
			    
			    	
			    } else // Pozostale levele laduj bezposrednio
			    	manager.changeState("StateLoading", String.valueOf( currentLevel));
			}
		} 
		// prawy soft key
		else if(key == -7)
		{
			manager.changeState("StateMainMenu", new Boolean(false));
		}
		
		// Poprzedni level (strzalka w lewo)
		else if(key == -3)
		{
			// Stepping below 1 wraps to levelCount, just as stepping above levelCount wraps to 1.
			// The label and thumbnail are refreshed after each step.
			currentLevel--;
			if(currentLevel <= 0) currentLevel = WagonsMIDlet.levelCount;			
			
			menu.getControl(levelTextId).text = new StringBuffer(" level " + String.valueOf(currentLevel));
			
			updateThumbnail();			
		}
		// Nastepny level (strzalka w prawo)
		else if(key == -4)
		{			
			currentLevel++;
			if(currentLevel > WagonsMIDlet.levelCount) currentLevel = 1;						
			menu.getControl(levelTextId).text = new StringBuffer(" level " + String.valueOf(currentLevel));
			
			updateThumbnail();			
		}		
		else
		{		
			// Keys other than select, the soft keys and left or right are passed to the layout.
			menu.handleKey(key);
		}
	}

	private void updateThumbnail()
	{
		// With P levels per episode, a level that is a multiple of P uses frame 2 plus its episode
		// number, and any other level uses its position in the episode minus one. Level 1 and
		// level P+1 give frame 0, level P gives frame 3, and level 2P gives frame 4.
		thumbnails.setFrame(((currentLevel % WagonsMIDlet.LEVELS_PER_EPISODE)==0)?2+(currentLevel / WagonsMIDlet.LEVELS_PER_EPISODE):(currentLevel % WagonsMIDlet.LEVELS_PER_EPISODE)-1);
		// levelColors has twelve entries, so levels above 12 draw on black; level 1 uses index 0.
		backgroundColor = currentLevel>levelColors.length?0x000000:levelColors[currentLevel-1];
	}
	
	public final void onItemSelected(int key)
	{
	}
	
	private void initLevelMenu()
    {
	    try {
		    // Both text boxes are later reached through the ids returned here. Creation failures
		    // become a RuntimeException carrying only the message.
		    menu = ControlLayout.create(2, new int[]{20, 45, 35}, new int[]{-1}, 128, 160, (byte) 0, (byte) 0);
		    menu.listener = this;
		    
		    levelTextId = menu.addTextBox(128,80,-1,1,0,10,10,new StringBuffer(" level " + currentLevel),0);
		    lockTextId = menu.addTextBox(128,80,-1,2,0,10,10,TextConstants.blockedLabel,0);		    
		    
		    menu.setControlFonts(levelTextId, "FONT_NORMAL", "FONT_NORMAL", "FONT_NORMAL");
		    menu.setControlFonts(lockTextId, "FONT_SMALL", "FONT_SMALL", "FONT_SMALL");
	    } catch (Exception e) {
		    throw new RuntimeException(e.getMessage());
	    }
    }
}
