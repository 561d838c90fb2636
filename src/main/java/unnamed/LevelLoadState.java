/*
 * Shows a preloader while a second thread loads a level into the shared CaveGame, then hands over
 * to "StateGame". init takes a level id string, or "RMS" to resume from the level number saved in
 * the "LastLevel" record store, starts run on a new thread and returns at once. The canvas thread
 * keeps calling paint and update while run loads the game resource pool, replaces the enemy and
 * boss animations when needed, and loads or replays the level. run sets loaded as its last step,
 * and update then switches state. The static lastLevel lasts between loads, so playing the same
 * level again reuses data already in memory.
 */
package unnamed;

import application.WagonsMIDlet;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class LevelLoadState extends GameState implements Runnable, ResourceListener {

    private AnimatedSprite preloaderSprite;
    private Image backgroundImage;
    /**
     * Set by the loading thread as its very last step; update reads it on the canvas thread to
     * leave this state.
     */
    private boolean loaded;
    /**
     * Fill of the progress bar out of 10000; update adds elapsed milliseconds each frame so the
     * bar moves during loading, and run sets it to 10000 when done.
     */
    private short loadProgress;
    private String levelId;
    private String levelPath;
    /**
     * True when the level is resumed from the saved record; it selects loadGameFromRms in run and
     * the "InitQueueRMS" parameter in update.
     */
    private boolean fromRecordStore;

    /**
     * Id of the level whose data CaveGame now holds; run compares the new id against it to decide
     * whether to read the level file and reload enemy sprites.
     */
    public static byte lastLevel;
    /**
     * One-byte scratch buffer for writing the level id as the single record of the "LastLevel"
     * store.
     */
    private byte[] levelBuffer = new byte[1];

    public LevelLoadState(String name, StateMachineCanvas manager) {
        super(name, manager);
        // Starts at -4 so the first load never matches a level id of 0 or more and always reads
        // the file and loads enemy sprites.
        lastLevel = -4;
    }

    public final boolean init(Object param) {
        System.out.println(":: Free mem when loading "+(Runtime.getRuntime().freeMemory() / 1024)+" KB");
        if (WagonsMIDlet.soundEnabled) {
            MusicPlayer.releaseAll();
            Runtime.getRuntime().gc();
        }
        // A null param keeps levelId, levelPath and fromRecordStore from the previous load, so the
        // same level is loaded again.
        if (param != null) {
            levelId = (String)param;
            if (levelId.compareTo("RMS") == 0) {
                fromRecordStore = true;
                RecordStore store;
                try {
                    // Opened without creating it; if the store is missing, the exception is
                    // printed and levelId keeps its value.
                    store = RecordStore.openRecordStore("LastLevel", false);
                    byte[] buf = store.getRecord(1);
                    // Record 1 holds the level number as one byte, written by run; it becomes a
                    // decimal string, e.g. byte 5 gives "5" and the path "/levels/level5.lev".
                    levelId = ""+buf[0];
                    store.closeRecordStore();
                } catch (Exception e) { e.printStackTrace(); }
            } else {
                fromRecordStore = false;
            }
            levelPath = "/levels/level"+levelId+".lev";
        }
        loadProgress = 0;
        loaded = false;
        try {
            preloaderSprite = new AnimatedSprite(Image.createImage("/preloader.png"), 2);
        } catch (IOException e) { e.printStackTrace(); }
        backgroundImage = (Image)ResourceManager.getInstance().getResource("MENU_BACKGROUND", WagonsMIDlet.menuResourcesPoolID);
        // Loading runs on this new thread so init returns at once and the canvas keeps painting
        // the preloader; the getKeyStates call that follows clears key presses latched before
        // loading.
        new Thread(this).start();
        ((GameCanvas)manager).getKeyStates();
        return true;
    }

    public final void unload() {
        preloaderSprite = null;
        backgroundImage = null;
    }

    public final void paint(Graphics g) {
        if (backgroundImage != null)
            g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        // Centres the frame on a 128 by 160 area.
        int x = ((128 - preloaderSprite.frameWidth) >> 1);
        int y = ((160 - preloaderSprite.frameHeight) >> 1);
        preloaderSprite.drawFrame(g, x, y, 0);
        // Progress as 16.16 fixed point, clamped to 1.0; e.g. loadProgress 2500 gives 2500 * 65536
        // / 10000 = 16384, a quarter.
        int loadFactor = (loadProgress << 16) / 10000;
        if (loadFactor > 65536) loadFactor = 65536;
        // Draws the strip of the image that starts one frame width to the right over frame 0, from
        // the left, with a width of frameWidth scaled by the factor; a frameWidth of 40 and a
        // factor of 16384 give 10 pixels.
        g.drawRegion(preloaderSprite.image, preloaderSprite.frameWidth, 0, (loadFactor * preloaderSprite.frameWidth) >> 16, preloaderSprite.frameHeight, 0, x, y, 0);
    }
    
    public final void run() {
        ResourceManager resMan = ResourceManager.getInstance();
        CaveGame cave = CaveGame.getInstance();
        // The game resource pool loads only once per application run: after it loads, the pool id
        // is no longer -1, so later levels skip this block.
        if (WagonsMIDlet.gameResourcesPoolID == -1) {
            System.out.println(":: Loading GameResources");
            // Blocks this thread until the pool is loaded; onResourcesLoadingProgress stores its
            // pool id, which the getResource calls below use.
            resMan.loadPoolAndWait(this, "/ResGame.txt", (short)1);
            cave.alertSprite      = (AnimatedSprite)ResourceManager.getInstance().getResource("SPRITE_ALERTS", WagonsMIDlet.gameResourcesPoolID);
            cave.arrowSprite      = (AnimatedSprite)ResourceManager.getInstance().getResource("SPRITE_ARROWS", WagonsMIDlet.gameResourcesPoolID);
            cave.overlaySprite      = (AnimatedSprite)ResourceManager.getInstance().getResource("SPRITE_BROKENGLASS", WagonsMIDlet.gameResourcesPoolID);
            cave.diamondIcon     = (AnimatedSprite)ResourceManager.getInstance().getResource("DIAMOND_ICON", WagonsMIDlet.gameResourcesPoolID);
            cave.gunSprite   = (AnimatedSprite)ResourceManager.getInstance().getResource("SPRITE_GUNHAND", WagonsMIDlet.gameResourcesPoolID);
            cave.gunshotSprite     = (AnimatedSprite)ResourceManager.getInstance().getResource("SPRITE_GUNSHOT", WagonsMIDlet.gameResourcesPoolID);
            cave.cockpitImage     = (Image)ResourceManager.getInstance().getResource("IMAGE_COCKPIT", WagonsMIDlet.gameResourcesPoolID);
            cave.handImage = (Image)ResourceManager.getInstance().getResource("IMAGE_HAND", WagonsMIDlet.gameResourcesPoolID);
            cave.crosshairImage  = (Image)ResourceManager.getInstance().getResource("IMAGE_CROSSHAIR", WagonsMIDlet.gameResourcesPoolID);
            cave.ammoImage    = (Image)ResourceManager.getInstance().getResource("IMAGE_AMMORAIL", WagonsMIDlet.gameResourcesPoolID);
            cave.speedboardImage    = (Image)ResourceManager.getInstance().getResource("IMAGE_SPEEDBOARD", WagonsMIDlet.gameResourcesPoolID);
            cave.bossBar = (AnimatedSprite)ResourceManager.getInstance().getResource("SPRITE_BOSSBAR", WagonsMIDlet.gameResourcesPoolID);
            cave.roadSignAnimations = (AnimationSet)ResourceManager.getInstance().getResource("ANIMSPRITE_ROADSIGNS", WagonsMIDlet.gameResourcesPoolID);
            cave.alertSprite.setSpeed(100, true);
            cave.arrowSprite.setSpeed(100, true);
            cave.overlaySprite.setSpeed(10000, true);
            cave.diamondIcon.setSpeed(100, true);
            cave.gunshotSprite.setSpeed(100, false);
            cave.gunSprite.setSpeed(800, false);
            cave.gunshotSprite.reset();
            cave.gunSprite.reset();
            System.gc();
        }
        byte lvlId = Byte.parseByte(levelId);
        // Enemy and boss animations are reloaded only for a different level that is in another
        // episode, or when the new or the previous level is an episode multiple (level 0 and the
        // boss levels); within one episode the loaded sets are kept.
        if (lastLevel != lvlId && ((lastLevel / WagonsMIDlet.LEVELS_PER_EPISODE) != (lvlId / WagonsMIDlet.LEVELS_PER_EPISODE) || (lvlId % WagonsMIDlet.LEVELS_PER_EPISODE == 0) || (lastLevel % WagonsMIDlet.LEVELS_PER_EPISODE == 0))) {
            System.out.println(":: Loading Objects");
            // Objects of kinds 8, 9 and 13, and a kind 10 object together with its three
            // BossController minions, drop their animation references before the shared sets are
            // cleared.
            for (int i = 0; i < cave.gameObjectCount; i++) { //dealloc
                if (cave.gameObjects[i].kind == 8 || cave.gameObjects[i].kind == 9 || cave.gameObjects[i].kind == 13) {
                    cave.gameObjects[i].animator.animationSet = null;
                    cave.gameObjects[i].animator.animation = null;
                } else if (cave.gameObjects[i].kind == 10) {
                    cave.gameObjects[i].animator.animationSet = null;
                    cave.gameObjects[i].animator.animation = null;
                    for (int j = 0; j < 3; j++) {
                        BossController.minions[j].animator.animationSet = null;
                        BossController.minions[j].animator.animation = null;
                    }
                }
            }
            cave.bossAnimations = null;
            cave.bossProjectileAnimations = null;
            cave.enemyAnimations = null;
            cave.ghostAnimations = null;
            // Collecting the old sets before the new ones are read means old and new need not fit
            // in memory together.
            System.gc();
            // Level 0 is the tutorial and uses the spider enemies; it is checked first because 0
            // is also an episode multiple.
            if (lvlId == 0) {
                cave.enemyAnimations = new AnimationSet(new DataInputStream(getClass().getResourceAsStream("/sprites/spider.sas")), new DataInputStream(getClass().getResourceAsStream("/sprites/spider.sas.dsc")), null);
            } else if (lvlId % WagonsMIDlet.LEVELS_PER_EPISODE == 0) {
                switch(lvlId) {
                    case 4:
                        cave.bossAnimations = new AnimationSet(new DataInputStream(getClass().getResourceAsStream("/sprites/boss1.sas")), new DataInputStream(getClass().getResourceAsStream("/sprites/boss1.sas.dsc")), null);
                        cave.bossProjectileAnimations = new AnimationSet(new DataInputStream(getClass().getResourceAsStream("/sprites/fireball.sas")), new DataInputStream(getClass().getResourceAsStream("/sprites/fireball.sas.dsc")), null);
                    break;
                    case 8:
                        cave.bossAnimations = new AnimationSet(new DataInputStream(getClass().getResourceAsStream("/sprites/spiderboss.sas")), new DataInputStream(getClass().getResourceAsStream("/sprites/spiderboss.sas.dsc")), null);
                        cave.bossProjectileAnimations = new AnimationSet(new DataInputStream(getClass().getResourceAsStream("/sprites/acidball.sas")), new DataInputStream(getClass().getResourceAsStream("/sprites/acidball.sas.dsc")), null);
                    break;
                    case 12:
                        cave.bossAnimations = new AnimationSet(new DataInputStream(getClass().getResourceAsStream("/sprites/superboss.sas")), new DataInputStream(getClass().getResourceAsStream("/sprites/superboss.sas.dsc")), null);
                        cave.bossProjectileAnimations = new AnimationSet(new DataInputStream(getClass().getResourceAsStream("/sprites/fireballsb.sas")), new DataInputStream(getClass().getResourceAsStream("/sprites/fireballsb.sas.dsc")), null);
                    break;
                }
            } else {
                // The value is the episode counted from 1; episode 1 also loads ghosts, and
                // episodes above 3 get no enemy set.
                switch((lvlId / WagonsMIDlet.LEVELS_PER_EPISODE) + 1) {
                    case 1:
                        cave.enemyAnimations = new AnimationSet(new DataInputStream(getClass().getResourceAsStream("/sprites/skeleton.sas")), new DataInputStream(getClass().getResourceAsStream("/sprites/skeleton.sas.dsc")), null);
                        cave.ghostAnimations = new AnimationSet(new DataInputStream(getClass().getResourceAsStream("/sprites/ghost.sas")), new DataInputStream(getClass().getResourceAsStream("/sprites/ghost.sas.dsc")), null);
                    break;
                    case 2:
                        cave.enemyAnimations = new AnimationSet(new DataInputStream(getClass().getResourceAsStream("/sprites/spider.sas")), new DataInputStream(getClass().getResourceAsStream("/sprites/spider.sas.dsc")), null);
                    break;
                    case 3:
                        cave.enemyAnimations = new AnimationSet(new DataInputStream(getClass().getResourceAsStream("/sprites/devil.sas")), new DataInputStream(getClass().getResourceAsStream("/sprites/devil.sas.dsc")), null);
                    break;
                }
            }
        }
        try {
            // Reset before every load so the level starts from node 0, with the boss spawn marked
            // as the first.
            cave.restartNode = 0;
            cave.firstBossSpawn = true;
            // A resumed game restores its state from the record store instead of reading a level
            // file.
            if (fromRecordStore) {
                lastLevel = Byte.parseByte(levelId);
                cave.loadGameFromRms();
            } else {
                // Only a new level reads its file; replaying the same level rebuilds it from the
                // levelData CaveGame already holds and then resets the game state.
                if (lastLevel != Byte.parseByte(levelId)) {
                    ResourceFile file = new ResourceFile(levelPath);
                    lastLevel = Byte.parseByte(levelId);
                    cave.loadLevel(file);
                } else {
                    cave.loadLevel(cave.levelData);
                    cave.resetState();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Queues the error state with the exception text; the loading thread still goes on
            // with the steps below.
            manager.changeState("ErrorAppState", "Failed to load a map! "+e.toString());
        }
        boolean tutorial = false;
        // Only non-tutorial levels are saved as the resume point, so "RMS" never resumes into the
        // tutorial.
        if (Byte.parseByte(levelId) != 0) {
            try {
                // The store is deleted and created again so the one record added below gets record
                // id 1, the id that init reads.
                if (RecordStoreUtil.storeExists("LastLevel"))
                    RecordStore.deleteRecordStore("LastLevel");
                RecordStore store = RecordStore.openRecordStore("LastLevel", true);
                levelBuffer[0] = Byte.parseByte(levelId);
                store.addRecord(levelBuffer, 0, 1);
                store.closeRecordStore();
            } catch (Exception e) { e.printStackTrace(); }
        } else { //this is a tutorial level
            // Tutorial hints restart before the first hint, with no delay.
            TutorialHints.currentDelay = 0;
            TutorialHints.hintIndex = -1;
            tutorial = true;
        }
        PlayState.tutorialMode = tutorial;
        loadProgress = 10000;
        // Music cycles over three tunes by level: level 5 gives 5 % 3 + 1 = 3, "/music/tune3.mid".
        int trackId = (Byte.parseByte(levelId) % 3) + 1;
        WagonsMIDlet.musicTrackName = "/music/tune"+trackId+".mid";
        System.out.println(":: Free mem after loading "+(Runtime.getRuntime().freeMemory() / 1024)+" KB");
        // Set last, after every field the game state reads is in place, so update switches only
        // once loading has finished.
        loaded = true;
    }
    
    public final void update(int delta) {
        if (loaded) {
            // changeState only queues StateGame; the canvas loop activates it, calling unload
            // here, before the next update.
            if (fromRecordStore)
                manager.changeState("StateGame", "InitQueueRMS");
            else
                manager.changeState("StateGame", "ClearQueue");
        }
        // Elapsed milliseconds move the bar, which fills in about ten seconds if loading takes
        // longer; run sets it to 10000 when done.
        loadProgress += delta;
    }
    
    /**
     * Reading key states each frame clears latched presses, so keys pressed during loading do not
     * carry over to the next state.
     */
    public final void pollInput() {
        ((GameCanvas)manager).getKeyStates();
    }
    
    /**
     * Builds the types that ResourceManager does not handle. For "ANIMATED_SPRITE",
     * resourcePath is a resource path with a ".dsc" companion file, and a failure returns
     * null instead of throwing.
     */
    public final Object loadUnknownResource(short poolId, String resourceName, String resourceTypeName, String resourcePath, String resourceParams) {
        // Reads the sprite stream and its ".dsc" stream to build the set; any exception is printed
        // and null is returned.
        if (resourceTypeName.compareTo("ANIMATED_SPRITE") == 0) {
            AnimationSet animSet = null;
            try {
                animSet = new AnimationSet(new DataInputStream(getClass().getResourceAsStream(resourcePath)), new DataInputStream(getClass().getResourceAsStream(resourcePath+".dsc")), null);
            } catch (Exception e) { e.printStackTrace(); }
            return animSet;
        } else if (resourceTypeName.compareTo("STRING") == 0) {
            // For STRING resources the path field is itself the value.
            return resourcePath;
        } else {
         throw new RuntimeException("This method is not implemented. ResourcesManager should know all types of common resources we want to load in BreakQuestMIDlet.");
        }
    }
    
    public final synchronized void onResourcesLoadingProgress(short poolId, short progress, String err) {
        if (err != null) {
            throw new RuntimeException("Error occurred while loading menus resources: "+err);
        }
        // The first pool to finish becomes the game pool and the second the objects pool; an id is
        // stored only at progress 100, and once both ids are set, further reports are ignored.
        if (WagonsMIDlet.gameResourcesPoolID == -1) {
            if (progress == 100)
                WagonsMIDlet.gameResourcesPoolID = poolId;
        } else if (WagonsMIDlet.objectsResourcesPoolID == -1) {
            if (progress == 100)
                WagonsMIDlet.objectsResourcesPoolID = poolId;
        }
    }

}
