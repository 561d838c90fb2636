/*
 * Runs the game's MIDlet lifecycle. The constructor reads semicolon-separated application
 * properties. initApp restores lives, score and a game-over flag from record stores, loads the
 * immediate resource pool, and registers every screen state before showing the splash.
 * releaseResources writes those same values back on exit, so lives and score share a three-byte
 * record whose layout both methods must keep identical. Music settings, volume and highscore data
 * live in static fields that other states read and change directly.
 */
package application;

import application.records.RMSHighscores;

import framework.MIDletTemplate;

import javax.microedition.rms.RecordStore;

import unnamed.CaveGame;
import unnamed.ControlsHelpMenu;
import unnamed.HighscoresState;
import unnamed.PauseState;
import unnamed.LevelLoadState;
import unnamed.LevelResultScreen;
import unnamed.LevelSelectState;
import unnamed.RestartState;
import unnamed.CreditsState;
import unnamed.MainMenuState;
import unnamed.ClearScoresState;
import unnamed.ExitGameState;
import unnamed.TutorialPromptState;
import unnamed.MapState;
import unnamed.MoreGamesMenu;
import unnamed.MusicPlayer;
import unnamed.NicknameState;
import unnamed.PlayState;
import unnamed.RecordStoreUtil;
import unnamed.ResourceListener;
import unnamed.ResourceManager;
import unnamed.SettingsScreen;
import unnamed.SoundSetupState;
import unnamed.SplashScreen;
import unnamed.HelpMenuState;
import unnamed.StoryHelpMenu;
import unnamed.TextRenderer;
import unnamed.WorldMapState;

public class WagonsMIDlet extends MIDletTemplate implements ResourceListener{
    
	/**
	 * Passed to TextRenderer.setCharMap in initApp as its character map, so the order of entries
	 * is the order TextRenderer receives.
	 */
	public static final char[] languageCharacters  = {
		' ','0','1','2','3','4','5','6','7','8','9','a','b','c','d',
		'e','f','g','h','i','j','k','l','m','n','o','p','q','r','s',
		't','u','v','w','x','y','z','.',',','?','!','-','X','O'
		};
	
	/**
	 * Upper bound of soundVolume; the music methods multiply the volume by 20, so the top setting
	 * of 5 gives 100.
	 */
	public static final byte   SOUND_VOLUME_RANGE    	= 5;
	public static final byte   MAX_LIFE_COUNT  			= 10;
	public static final byte   LEVELS_PER_EPISODE  		= 4;
	
	/**
	 * Pool ids stay -1 until a loading callback assigns them; in this class only
	 * immediateResourcesPoolID is set, by onResourcesLoadingProgress.
	 */
	public  static short 		immediateResourcesPoolID   = -1;
	public  static short 		menuResourcesPoolID   = -1;
	public  static short 		gameResourcesPoolID   = -1;
	public  static short 		objectsResourcesPoolID   = -1;

	public  static boolean 		soundEnabled          = false;

	public  static byte 		soundVolume           = SOUND_VOLUME_RANGE;
	
	public  static String		musicTrackName		  = "/tune1.mid";
	
	/**
	 * Default highscore table of five entries, paired by index with highscoresPoints, which runs
	 * from 1000 down to 200.
	 */
	public static String[] 		highscoresNicknames  = {"acmeplay","acmeplay",
			"acmeplay","acmeplay", "acmeplay"};

	public static int[] 		highscoresPoints  = new int[] {1000, 800, 600, 400, 200};

	public  static RMSHighscores   highscoresRecord = null;

	public static boolean		vibraEnabled          = true;
	
	/**
	 * Read from the LEVEL_COUNT resource of the immediate pool in initApp.
	 */
	public  static int     		levelCount;
	public static byte			levelsComplete;
	public static boolean		noGunAtBeginning;
	public static boolean 		firstGameRun;
	
	public static boolean		gamePaused = false;
	
	/**
	 * Lives and score persist in the LifeAndScore store, lifeCount as one signed byte and
	 * totalScore as two bytes, so only scores from 0 to 65535 survive a save and reload.
	 */
	public static byte 			lifeCount;
	public static int 			totalScore;
	
	/**
	 * Replaced in the constructor by the Wap-String property, which getAppProperty returns as null
	 * when the property is absent.
	 */
	public static String 		wapString = "null";
	/**
	 * Filled by the constructor from the Price-String, Code-String and Number-String properties,
	 * each split at semicolons; any of them stays null when its property is missing.
	 */
	public static String 		priceString[];
	public static String 		codeString[];	
	public static String 		numberString[];	
	/* * * * * * * * * * * * *
	 * 
	 *   C O N S T R U C T O R 
	 * 
	 * * * * * * * * * * * * */
	public WagonsMIDlet() {
		// An exception while reading or splitting a property is printed, and the properties after
		// it are not read.
		try{
			

			if(getAppProperty("Code-String")!=null){
			codeString = splitSemicolonList(getAppProperty("Code-String"));
			}
			if(getAppProperty("Number-String")!=null){
			numberString = splitSemicolonList(getAppProperty("Number-String"));
			}
			if(getAppProperty("Price-String")!=null){
			priceString = splitSemicolonList(getAppProperty("Price-String"));	
			}
			wapString = getAppProperty("Wap-String");
		}catch(Exception e){
			System.out.println("Blad ladowania properties");
	}
	}
	
	  /**
	   * Splits a list at each ';'. The first loop counts the pieces as separators plus one, the
	   * second copies the text between separators, and the piece after the last ';' is added
	   * afterwards. For "a;b;c" the count loop finds ';' at 1 and 3, giving 3 slots, and the
	   * result is "a", "b", "c". A trailing ';', as in "a;", yields "a" and an empty string.
	   */
	  private static String[] splitSemicolonList(String list) { 
		    String separator = ";"; 
		    int tableSize = 0; 
		    int search = 0; 
		    while(search >= 0) { 
		      tableSize++; 
		      // Search for next ';' 
		      search = list.indexOf(separator, search + separator.length()); 
		    } 
		    int start = 0; 
		    int stop = 0; 
		    int count = 0; 
		    String [] result = new String[tableSize]; 
		    while( (stop = list.indexOf(separator, start)) != -1) { 
		      String p = list.substring(start, stop); 
		      result[count++] = p; 
		      start = stop + 1; 
		    } 
		    // The loop exits only with stop at -1, so this branch always runs and fills the last
		    // slot.
		    if(stop == -1) { 
		      // Add the last piece... 
		      result[count] = list.substring(start); 
		    } 
		    return result; 
		  } 
	
	/* * * * * * * * * * * * 
	 * 
	 *   I N I T   A P P
	 * 
	 * * * * * * * * * * * */
	public final void initApp() {
		
		// Restores lives and score from record 1 of LifeAndScore; without the store, a fresh game
		// starts with MAX_LIFE_COUNT lives and a score of 0.
		if(RecordStoreUtil.storeExists("LifeAndScore"))
		{
			try
			{
				RecordStore store = RecordStore.openRecordStore("LifeAndScore", false);
				byte[] temp = store.getRecord(1);

				lifeCount = temp[0];
				// The two score bytes are low byte first and are read as signed, so negative
				// values get 256 added before combining. For example, stored bytes -24 and 3
				// become 232 and 3, and 232 | (3 << 8) gives 1000.
				int temp1 = temp[1];
				int temp2 = temp[2];				
				
				if(temp1 < 0)
				{					
					temp1 = temp1 + 256;
				}
				if(temp2 < 0)
				{					
					temp2 = temp2 + 256;
				}
				
				totalScore = temp1 | (temp2 << 8);
				
				store.closeRecordStore();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				System.out.println(":: Exception when reading from LifeAndScore store!");
			}
		}
		else
		{
			lifeCount = MAX_LIFE_COUNT;
			totalScore = 0;
		}
		
		// One-byte flag written by releaseResources: a value of 1 sets MainMenuState.fromGameOver,
		// while any other value or a missing store clears it.
		if(RecordStoreUtil.storeExists("GameInBackground"))
		{
			try
			{
				RecordStore store = RecordStore.openRecordStore("GameInBackground", false);
				byte[] temp = store.getRecord(1);

				if(temp[0] == 1)
				{					
					MainMenuState.fromGameOver = true;
				}
				else
				{
					MainMenuState.fromGameOver = false;
				}
				
				store.closeRecordStore();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				System.out.println(":: Exception when reading from GameInBackground store!");
			}
		}
		else
		{
			MainMenuState.fromGameOver = false;
		}
		
		// Load common resources
		ResourceManager resManager = ResourceManager.getInstance();
		Thread resourcesThread;
		// loadPoolAsync hands back the loading thread. Joining it makes initApp wait until
		// onResourcesLoadingProgress has stored immediateResourcesPoolID, which the lines below
		// depend on. When the thread is null there is nothing to wait for.
		if ((resourcesThread = resManager.loadPoolAsync(this, "/ResImmediate.txt")) != null) 
		{
			try {
				resourcesThread.join();
			} catch (InterruptedException e) {
				throw new RuntimeException("Thread on which common resources were being loaded has been interrupted.");
			}
		}		

		// Needs the pool id set during loading; the resource is cast to Integer, the type
		// loadUnknownResource returns for CONST entries.
		levelCount = ((Integer)ResourceManager.getInstance().getResource("LEVEL_COUNT", immediateResourcesPoolID)).intValue();

		// Initialise TextRenderer with common resources
		TextRenderer.setResourcesPoolId(immediateResourcesPoolID);
		TextRenderer.setCharMap(languageCharacters);
		
		// The three arrays are passed side by side to SplashScreen and each holds three entries,
		// one per image.
		int[] colors 	= {0x000000, 0xffffff, 0x000000};
		int[] times		= {1800, 1800, 1800  };
		
		String[] images = {"/splash1.png", "/op.png", "/splash2.jpg"};

		// Add all states to canvas...
		canvas.registerState(new SplashScreen("StateSplash", this.canvas, images, colors, times, "StateTurnOnSound", true));		
		canvas.registerState(new SettingsScreen("StateOptions", this.canvas));
		canvas.registerState(new HighscoresState("StateHighScores", this.canvas));
		canvas.registerState(new MainMenuState("StateMainMenu", this.canvas));
		canvas.registerState(new ExitGameState("StateExitGame", this.canvas));
		canvas.registerState(new CreditsState("StateCredits", this.canvas));
		canvas.registerState(new HelpMenuState("StateHelpMenu", this.canvas));
		canvas.registerState(new ControlsHelpMenu("StateHelpControls", this.canvas));
		canvas.registerState(new StoryHelpMenu("StateHelpStory", this.canvas));
		canvas.registerState(new ClearScoresState("StateClearScores", this.canvas));
		canvas.registerState(new RestartState("StateRestart", this.canvas));
		canvas.registerState(new LevelSelectState("StateSelectLevel", this.canvas));
		canvas.registerState(new PlayState("StateGame", this.canvas));
		canvas.registerState(new MapState("StateMap", this.canvas));
		canvas.registerState(new LevelLoadState("StateLoading", this.canvas));
		canvas.registerState(new LevelResultScreen("StateCongratulations", this.canvas));
		canvas.registerState(new NicknameState("StateEnterName", this.canvas));		
		canvas.registerState(new WorldMapState("StateWorldMap", this.canvas));		
		canvas.registerState(new SoundSetupState("StateTurnOnSound", this.canvas));
		canvas.registerState(new TutorialPromptState("StatePlayTutorial", this.canvas));
		canvas.registerState(new PauseState("StatePause", this.canvas));
		canvas.registerState(new MoreGamesMenu("MoreGamesAppState", this.canvas));
		
		// Finally activate first state
		canvas.changeState("StateSplash");
		
	}
	
	/* * * * * * * * * * * * 
	 * 
	 *   S T A R T     M I D L E T
	 * 
	 * * * * * * * * * * * */
	public void startApp() {
		// Music resumes only when sound is on and the player reports a state of 1 or more;
		// pauseApp stops it under the same test.
		if(soundEnabled && MusicPlayer.getState() >=1) {
			MusicPlayer.playDefault();
		}
		canvas.start();
	}

	/* * * * * * * * * * * * 
	 * 
	 *   P A U S E     M I D L E T
	 * 
	 * * * * * * * * * * * */
	public void pauseApp() {
		if(soundEnabled && MusicPlayer.getState() >= 1) {
			MusicPlayer.stopMusic();
		}
	}
	
	/**
	 * Releases any loaded track, loads the menu tune and plays it at soundVolume * 20, so volumes
	 * 0 to 5 map to 0 to 100. Failures are printed and not rethrown.
	 */
	public static void playMenuMusic() {
		if (soundEnabled) {
			try {
				MusicPlayer.releaseAll();
				MusicPlayer.loadTrack("/music/tuneMenu.mid");
				MusicPlayer.setVolume(soundVolume * 20);
				MusicPlayer.playDefault();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Same sequence as playMenuMusic, but with the track named by musicTrackName.
	 */
	public static void playGameMusic() {
		if (soundEnabled) {
			try {
				MusicPlayer.releaseAll();
				MusicPlayer.loadTrack(musicTrackName);
				MusicPlayer.setVolume(soundVolume * 20);
				MusicPlayer.playDefault();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	 * 
	 *   M E T H O D S   R E L A T E D   T O   R E S O U R C E   L O A D I N G 
	 * 
	 * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

	public Object loadUnknownResource(short poolId, String tag, String resourceType, String filename, String args) {
		if ((resourceType.compareTo("CONST") == 0)) {
			return ( Integer.valueOf(filename) );
		}		
		else {		
			throw new RuntimeException("This method is not implemented. ResourcesManager should know all types of common resources we want to load in BreakQuestMIDlet.");
		}
	}
	
	/**
	 * Any error message aborts with an exception; otherwise the first reported pool id is kept as
	 * immediateResourcesPoolID, and later callbacks leave it unchanged.
	 */
	public synchronized void onResourcesLoadingProgress(short poolID, short percent, String errorMsg) {
		if (errorMsg != null) {
			throw new RuntimeException("Error occurred while loading menus resources: " + errorMsg);
		}
		else {
			if (immediateResourcesPoolID == -1) {
				immediateResourcesPoolID = poolID;
			}
		}
	}
	
	/* * * * * * * * * * * * 
	 * 
	 *   D E S T R O Y   A P P
	 * 
	 * * * * * * * * * * * */
	public final void releaseResources() {
		// Runs on exit. Music stops first, then the game or tutorial state is settled, and only
		// then are lives, score and the game-over flag written.
		if(MusicPlayer.getState() != 0) {
			MusicPlayer.stopMusic();
		}
		
		// A non-tutorial game that is not won and has a loaded tile set is saved for resuming;
		// after a tutorial, the Game and LastLevel stores are deleted instead.
		if(PlayState.tutorialMode == false && CaveGame.getInstance().tileSet != null && !CaveGame.getInstance().levelWon)
		{
			CaveGame.getInstance().saveGameToRms();
		}
		else if(PlayState.tutorialMode)
		{
			//ukrywamy zapisana gre
			if(RecordStoreUtil.storeExists("Game") == true)
			{
				RecordStoreUtil.deleteStore("Game");
			}
			if(RecordStoreUtil.storeExists("LastLevel") == true)
			{
				RecordStoreUtil.deleteStore("LastLevel");
			}
		}
		
		// Same layout initApp reads: byte 0 holds lives, byte 1 the low byte and byte 2 the high
		// byte of totalScore. For example, a score of 1000 is written as 232 (stored as -24 by the
		// cast) and 3.
		byte[] record = new byte[3];
		
		// An existing store has its record 1 overwritten; otherwise a new store is created, and
		// addRecord there gives the first record id 1, the id initApp reads.
		if(RecordStoreUtil.storeExists("LifeAndScore"))
		{
			try
			{
				RecordStore store = RecordStore.openRecordStore("LifeAndScore", false);
				record[0] = (byte)lifeCount;
				//totalScore zapisywany jako 2 bytes
				int temp = totalScore & 255;
				record[1] = (byte)temp;
				temp = totalScore >> 8;
				record[2] = (byte)temp;
				
				store.setRecord(1, record, 0, 3);
				store.closeRecordStore();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				System.out.println(":: Exception when reading from LifeAndScore store!");
			}
		}
		else
		{
			try
			{
				RecordStore store = RecordStore.openRecordStore("LifeAndScore", true);
				record[0] = (byte)lifeCount;
				//totalScore zapisywane jako unsigned short (2 bytes)
				int temp = totalScore & 255;
				record[1] = (byte)temp;
				temp = totalScore >> 8;
				record[2] = (byte)temp;
				
				store.addRecord(record, 0, 3);
				store.closeRecordStore();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				System.out.println(":: Exception when making new LifeAndScore store!");
			}
		}		
		
		// Same overwrite-or-create pattern for the one-byte flag that initApp turns back into
		// MainMenuState.fromGameOver.
		if(RecordStoreUtil.storeExists("GameInBackground"))
		{
			try
			{
				RecordStore store = RecordStore.openRecordStore("GameInBackground", false);
				record = new byte[1];
				record[0] = MainMenuState.fromGameOver ? (byte)1 : (byte)0;
				store.setRecord(1, record, 0, 1);
				store.closeRecordStore();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				System.out.println(":: Exception when reading from GameInBackground store!");
			}
		}
		else
		{
			try
			{
				RecordStore store = RecordStore.openRecordStore("GameInBackground", true);
				record = new byte[1];
				record[0] = MainMenuState.fromGameOver ? (byte)1 : (byte)0;
				store.addRecord(record, 0, 1);
				store.closeRecordStore();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				System.out.println(":: Exception when making new GameInBackground store!");
			}			
		}
	}
}
