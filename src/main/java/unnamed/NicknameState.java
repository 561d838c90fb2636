/*
 * Lets the player edit a fixed-length nickname one character at a time and stores it with a high
 * score. The constructor loads the last name from the PlayerName record store, and unload writes
 * it back; init takes the Integer index of the high-score entry to fill. pollInput steps the
 * letter under the cursor while up or down is held, with an accelerating repeat timed by update.
 * onKeyPressed moves the cursor or, on key code -7, writes the name into the shared high-score
 * arrays, saves them and switches to StateHighScores. Each poll copies the name into the text box
 * that paint draws.
 */
package unnamed;

import application.WagonsMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * User's name state - allows user to set his nick for high scores.
 *
 */
public final class NicknameState extends GameState implements MenuListener
{
    private ControlLayout menu;
    /**
     * Control id of the text box that mirrors nickname; pollInput rewrites its characters on every
     * poll.
     */
    private int nicknameTextId;
    /**
     * Index into WagonsMIDlet.languageCharacters of the letter at cursorPos; changeLetter steps it
     * and writes that character into nickname.
     */
    private int charIndex;
    
    /**
     * Index in highscores record where nickname is stored.
     */
    private int highscoreIndex = 0;
    
    private Image background;
    private AnimatedSprite buttonSprites;

	/**
	 * Only ever changed with setCharAt, so its length stays what the constructor loaded, and every
	 * index into it and into the text box copy stays valid.
	 */
	private StringBuffer nickname;
    
    /**
     * Auto-repeat for held up/down: repeatTimer counts down to the next allowed change, and
     * repeatDelay is the wait set after a change. Each change halves the delay (minimum 75 ms),
     * and update regrows it by a quarter of elapsed time (maximum 300 ms).
     */
    private short repeatDelay;
    private short repeatTimer;
    
    /**
     * Position being edited, kept within 0..nickname.length()-1 by onKeyPressed.
     */
    private int cursorPos;
    private boolean cursorVisible;
    private short blinkTimer;
	
    /**
     * Constructor.
     *
     * @param stateName State name. Required to register state in {@link StateMachineCanvas}.
     * @param stateManager Manager for state.
     */
    public NicknameState(String stateName, StateMachineCanvas stateManager)
    {
        super(stateName, stateManager);
        if (RecordStoreUtil.storeExists("PlayerName"))
        {
        	RecordStore store = null;
        	try
        	{
	        	store = RecordStore.openRecordStore("PlayerName", false);        	
	        	// The store holds one record, a single UTF string, because unload recreates the
	        	// store before adding it; the first record of a new RMS store gets id 1.
	        	byte[] storedData = store.getRecord(1);
	        	
	        	ByteArrayInputStream byteInputStream = new ByteArrayInputStream(storedData);
	        	DataInputStream dataInput = new DataInputStream(byteInputStream);

	        	nickname = new StringBuffer(dataInput.readUTF());
	        	
	        	byteInputStream.close();
	        	dataInput.close();
				
				store.closeRecordStore();
        	}
        	catch(Exception e)
        	{
        		e.printStackTrace();
        		System.out.println(":: Exception when reading from PlayerName store!");
        		// An unreadable name falls back to the default; the store is closed so that unload
        		// can delete and rewrite it.
        		nickname = new StringBuffer("------");
        		try
        		{
        			store.closeRecordStore();
        		}
        		catch(Exception closeException)
        		{
        		}
        	}
        }
        else
        {
        	nickname = new StringBuffer("------");
        }
    }

    /**
     * Called on game state enter. 
     * 
     * @param param Initialization parameter (Integer index of the highscore entry that should be updated).
     */
    public boolean init(Object param) 
    {
    	// With a null param the index from the previous entry is reused.
    	if (param != null)
    	{
    		highscoreIndex = ((Integer)param).intValue(); 
    	}
    	
     	// The menu is built once, so the text box keeps a buffer of the nickname's length across
     	// visits.
     	if (menu == null)
        {
            createMenu();
        }
      
        ResourceManager resman = ResourceManager.getInstance();
        background = (Image)resman.getResource("MENU_BACKGROUND", WagonsMIDlet.menuResourcesPoolID);
        buttonSprites = (AnimatedSprite)resman.getResource("SPRITE_BUTTONS", WagonsMIDlet.immediateResourcesPoolID);
		
		/**
		 * Replace spaces with dashes
		 **/
		
		for (int i = 0; i < nickname.length(); ++i)
		{
			// A name saved after key -7 holds spaces in place of dashes; this turns them back so
			// the editor shows dashes for blank slots.
			if (nickname.charAt(i) == ' ') nickname.setCharAt(i, '-');
		}
		
		/* Find letter index */
		charIndex = (int)nickname.charAt(0);
		// Finds the table index of the first character, since editing starts at cursorPos 0.
		for (int i = 0; i < WagonsMIDlet.languageCharacters.length; ++i)
		{
			if (WagonsMIDlet.languageCharacters[i] == charIndex)
			{
				charIndex = i;
				break;
			}
		}

		// Each entry starts editing at the first slot with the full 300 ms repeat delay.
		cursorPos = 0;
		cursorVisible = false;
		repeatDelay = 300;
		repeatTimer = 0;
		
        return true;
    }
    
    public void unload()
    {
        background = null;
        buttonSprites = null;
        
        /* Save last used name */
        
        try
        {
			// The old store is deleted, so the re-created store holds exactly one record, read
			// back as record 1 by the constructor.
			if (RecordStoreUtil.storeExists("PlayerName"))
			{
				RecordStore.deleteRecordStore("PlayerName");
			}
			
			RecordStore store = RecordStore.openRecordStore("PlayerName", true);
        	
        	ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
        	DataOutputStream dataOutput = new DataOutputStream(byteOutputStream);
        	
        	dataOutput.writeUTF(nickname.toString());
        	
        	byte[] storedData = byteOutputStream.toByteArray();		
			store.addRecord(storedData, 0, storedData.length);
			
			byteOutputStream.close();
			dataOutput.close();
			
			store.closeRecordStore();
        }
        catch(Exception t)
        {
        	t.printStackTrace();
        	System.out.println(":: Exception occured when writing PlayerName store "+t.toString());
        }
    }
    
    public void update(int elapsedTime)
    {
    	// Toggles the cursor about every 300 ms; blinkTimer is reset to 0 whenever the cursor
    	// moves or a letter changes.
    	blinkTimer += elapsedTime;
    	if (blinkTimer > 300)
    	{
    		blinkTimer = 0;
    		cursorVisible = !cursorVisible;
    	}
    	
    	// Held-key repeats are allowed once this reaches 0, so it is clamped there and never goes
    	// negative.
    	repeatTimer -= elapsedTime;
    	if (repeatTimer < 0) repeatTimer = 0;
    	
    	// Releasing the keys lets the delay grow back: after a change from 300 ms the timer is 300
    	// and the delay 150, and the following 300 ms of updates add about 75, making the next
    	// wait about 225 ms.
    	repeatDelay += (elapsedTime >> 2);
    	if (repeatDelay > 300) repeatDelay = 300;
    }
    
    public void paint(Graphics g)
    {
        if (background != null)
        {
            g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        if (buttonSprites != null)
        {
            buttonSprites.drawFrame(g, 128 - buttonSprites.frameWidth - 1, 158 - buttonSprites.frameHeight, 7);
        }
        
        menu.paint(g);
    }
    
    public void onKeyPressed(int keyCode)
    {
		// Key code -3 steps the cursor back, stopping at slot 0. The slot it lands on is
		// overwritten with the blank at index 41, and the cursor is shown at once.
		if (keyCode == -3)
		{
			cursorPos--;
			if (cursorPos <= 0) cursorPos = 0;
			
			charIndex = 41;
			blinkTimer = 0;
			cursorVisible = true;
			repeatDelay = 300;
			repeatTimer = 0;
			
			nickname.setCharAt(cursorPos, WagonsMIDlet.languageCharacters[charIndex]);
		}
		else if (keyCode == -4 || keyCode == -5)
		{
			// Key codes -4 and -5 step forward, stopping at the last slot, and blank the slot they
			// land on in the same way.
			cursorPos++;
			if (cursorPos >= nickname.length()) cursorPos = nickname.length() - 1;

			charIndex = 41;
			blinkTimer = 0;
			cursorVisible = true;
			repeatDelay = 300;
			repeatTimer = 0;
			
			nickname.setCharAt(cursorPos, WagonsMIDlet.languageCharacters[charIndex]);
		}

    	// This check stands apart from the cursor branches, so the movement keys also reach
    	// menu.handleKey below. Dashes become spaces in nickname itself, so the same buffer is
    	// what unload writes.
    	if(keyCode == -7)
		{
			for (int i = 0; i < nickname.length(); ++i)
			{
				if (nickname.charAt(i) == '-') nickname.setCharAt(i, ' ');
			}
			
			// The name goes into the entry chosen by init; the whole nickname and points arrays
			// are then stored under Highscores.
			WagonsMIDlet.highscoresNicknames[highscoreIndex] = nickname.toString();
			
			WagonsMIDlet.highscoresRecord.nicknames = WagonsMIDlet.highscoresNicknames;
			WagonsMIDlet.highscoresRecord.score = WagonsMIDlet.highscoresPoints;
			RecordStoreUtil.saveRecord("Highscores", WagonsMIDlet.highscoresRecord);
			
			manager.changeState("StateHighScores");
		}
		else
		{
			menu.handleKey(keyCode);
		}
     }
    
    public void onItemSelected(int command)
    {
    }
    
    /**
     * Creates user interface.
     */
    private void createMenu()
    {
    	try
        {
    		// Three rows: the prompt, the editable name, and the hint about the arrow keys.
    		menu = ControlLayout.create(3, new int[]
			{
	    		15, 10, 15, 25, 30 
			}, new int[]
			{
				-1
			},  128, 160, (byte)0, (byte)0);
			menu.listener = this;
        	
        	int id = menu.addTextBox(0x6D,0xA0,-1,1,0,18,18,TextConstants.enterNamePrompt,0);
        	menu.setControlFonts(id, "FONT_SMALL", "FONT_SMALL", "FONT_SMALL");
        	
        	// Starts as a copy of nickname, so its buffer has the same length for the setCharAt
        	// calls in pollInput.
        	nicknameTextId = menu.addTextBox(0x60,0x50,-1,2,0,18,18,new StringBuffer(nickname.toString()),0);
        	
        	id = menu.addTextBox(0x6D,0xA0,-1,3,0,10,10,TextConstants.arrowsHint,0);
        	menu.setControlFonts(id, "FONT_SMALL", "FONT_SMALL", "FONT_SMALL");
        }
    	catch(Exception exception)
        {
            throw new RuntimeException(exception.getMessage());
        }
    }
    
    public void pollInput()
    {
		// getKeyStates reports keys that are held down, which is why a held up or down repeats,
		// paced by repeatTimer.
		int keys = ((GameCanvas)manager).getKeyStates();
    	
		if (repeatTimer <= 0)
		{
			if ( (keys & GameCanvas.DOWN_PRESSED) != 0 )
			{
				changeLetter((short)-1);		
			}
			else if ( (keys & GameCanvas.UP_PRESSED) != 0 )
			{
				changeLetter((short)1);
			}
		}
    	
    	// Rebuilds the displayed text from nickname, then blanks the cursor slot while the blink
    	// is on.
    	for (int i = 0; i < nickname.length(); ++i)
    	{
    		menu.getControl(nicknameTextId).text.setCharAt(i, nickname.charAt(i));
    	}
    	
    	if (cursorVisible)
    	{
    		menu.getControl(nicknameTextId).text.setCharAt(cursorPos, ' ');
    	}
    }
    
    private void changeLetter(short dir)
    {
    	// letters cycle through indices 11..36 plus the blank at 41
    	if (dir > 0)
		{
			// Going up, 36 goes to 41 and 41 wraps to 11; going down, 11 goes to 41 and 41 goes to
			// 36.
			charIndex++;
			if (charIndex == 42) charIndex = 11;
			else if (charIndex > 36) charIndex = 41;
		}
		else 
		{
			charIndex--;
			if (charIndex == 40) charIndex = 36;
			else if (charIndex < 11) charIndex = 41;
		}
		
		nickname.setCharAt(cursorPos, WagonsMIDlet.languageCharacters[charIndex]);		
		
		blinkTimer = 0;
    	cursorVisible = false;
		// Blocks the next change for the current delay, then halves the delay: 300, 150, 75, 75 ms
		// for a key held without pause, less the regrowth added by update.
		repeatTimer = repeatDelay;
		repeatDelay >>= 1;
		if (repeatDelay < 75) repeatDelay = 75;
    }
}
