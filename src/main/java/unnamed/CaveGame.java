/*
 * Runs one level of a wagon ride through a cave. It loads a cave map and a checkpoint graph with
 * its game objects, then each frame moves a camera along a quadratic curve through three
 * successive checkpoints and draws the cockpit HUD over the view. A single instance is shared
 * through getInstance, and loadLevel must run before updatePhysics, update or paint. The renderer,
 * images, sprites and animation sets are not set in this class and must be in place before they
 * are used. Each frame, updatePhysics moves the camera, updateView hands it to the RaycastCamera,
 * handleKeys feeds steering, update ticks objects and timers, and paint draws. The whole run can
 * be written to and read back from the record store "Game".
 */
package unnamed;

import application.WagonsMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class CaveGame {

	/**
	 * Indexed by an object's visual type, the low four bits of its control byte. Road signs get
	 * the name together with roadSignAnimations, and pickups use it as the ResourceManager key.
	 */
	public static final String[] SPRITE_NAMES = { "ANIMSPRITE_CROSSROADS", "ANIMSPRITE_BROKENRAILS",
			"ANIMSPRITE_SLOWDOWN", "ANIMSPRITE_SKULL", "ANIMSPRITE_DIAMOND", "ANIMSPRITE_DIAMOND2",
			"ANIMSPRITE_TIME", "ANIMSPRITE_AMMO", "ANIMSPRITE_ENEMY", "ANIMSPRITE_GHOST", "ANIMSPRITE_BOSS",
			"ANIMSPRITE_STICK", "ANIMSPRITE_BARRIER", "ANIMSPRITE_SPIDER", "ANIMSPRITE_SAVER" };

	/**
	 * Multiplies rollSpeed every physics frame, so the roll speed loses about 6% per frame.
	 */
	public static final int TURN_DAMPING = 94 * FixedPoint.ONE / 100;

	/**
	 * Multiplies cameraVelocity every physics frame while turnDamping is on, so the turn velocity
	 * loses 10% per frame and returns toward zero once the keys are released.
	 */
	public static final int TURN_LIMIT = 90 * FixedPoint.ONE / 100;

	/**
	 * The step that handleKeys puts in turnInput; updatePhysics adds it to cameraVelocity once per
	 * frame, so without damping five frames would reach MAX_SWING.
	 */
	public static final int STEP_ACCEL = 4 * FixedPoint.ONE;

	public static final int MAX_SWING = 20 * FixedPoint.ONE;

	/**
	 * updateLane picks lane 0 below minus this value, lane 2 above plus this value, and lane 1
	 * between.
	 */
	public static final int SWING_THRESHOLD = 10 * FixedPoint.ONE;

	public static final int[] CAVE_SIZES = { 512, 848, 1280 };

	/**
	 * Cleared and refilled by collectVisibleObjects at every checkpoint step, with the tile set
	 * first and then the nearby objects.
	 */
	public Renderer caveRenderer;

	public ResourceFile levelData;

	public CaveMap tileSet;

	/**
	 * Each entry is a two-byte pair of palette cell indices that update swaps every 200 ms.
	 */
	public Vector tileSwaps = new Vector();

	/**
	 * Milliseconds accumulated toward the next 200 ms tile animation step.
	 */
	public short frameTimer;

	/**
	 * Slots are reused across level loads; the first gameObjectCount entries are the current
	 * level's objects, and an object's id is its index here.
	 */
	public GameObject gameObjects[];

	public short gameObjectCount;

	/**
	 * Rebuilt at each checkpoint step and capped at MAX_RENDERABLES; update nulls entries whose
	 * object has become spent.
	 */
	public GameObject visibleObjects[];

	public short visibleCount;

	/**
	 * Nodes of the track graph. For each node, x and y hold the indices of up to two successor
	 * nodes, with -1 for none, and kind together with owner selects the callback that runs when
	 * the camera reaches the node.
	 */
	public ObjectData checkpoints[];

	public short checkpointCount;

	/**
	 * rearCheckpoint, frontCheckpoint and headCheckpoint are the three control points of the curve
	 * being travelled, matching t = 0, 0.5 and 1.
	 */
	public ObjectData rearCheckpoint;

	public ObjectData frontCheckpoint;

	public ObjectData headCheckpoint;

	/**
	 * The node whose owner receives onHit and onDestroy. It is rear for the first half of the
	 * curve and front for the second half.
	 */
	public ObjectData currentCheckpoint;

	/**
	 * nextCheckpoint and targetCheckpoint are the nodes updateLane aims from, depending on the
	 * turn direction.
	 */
	public ObjectData nextCheckpoint;

	public ObjectData targetCheckpoint;

	/**
	 * Set once splinePosition passes 512, so that the switch to frontCheckpoint happens only once
	 * per curve.
	 */
	public boolean checkpointReached;

	/**
	 * Shift that converts checkpoint positions into the camera's coordinates; buildCave sets it to
	 * 6 minus CaveMap.tileShift.
	 */
	public int viewShift;

	public RaycastCamera cameraView;

	/**
	 * Curve parameter. Past 512 the front node takes over, and past 1024 it wraps to 0 and a new
	 * curve starts.
	 */
	public int splinePosition;

	/**
	 * Clamped to 819..2621 while braking or accelerating, and eased back toward 1771 otherwise.
	 */
	public int wagonSpeed;

	/**
	 * Heading in FixedPoint degrees, wrapped into 0..360 by updatePhysics.
	 */
	public int cameraAngle;

	/**
	 * Signed turn velocity, limited to plus or minus MAX_SWING. It also drives the lane choice,
	 * the cockpit sway and the HUD slide.
	 */
	public int cameraVelocity;

	/**
	 * Smoothed from the frame-to-frame change in height; updateView passes it in whole units minus
	 * 15.
	 */
	public int cameraPitch;

	/**
	 * Angle offset added to the heading. It advances by rollSpeed each frame while rollSpeed
	 * decays by TURN_DAMPING.
	 */
	public int cameraRoll;

	public int rollSpeed;

	/**
	 * The steering step for this frame. update clears it while turnDamping is on, so a key only
	 * steers while handleKeys keeps reporting it.
	 */
	public int turnInput;

	public boolean braking;

	public boolean turnDamping;

	public boolean physicsEnabled;

	public boolean inputEnabled;

	/**
	 * While set, speed keys are ignored and wagonSpeed shrinks by a constant factor every frame.
	 */
	public boolean freeFall;

	public boolean accelerating;

	/**
	 * The point on the current curve, recomputed every physics frame.
	 */
	public Vec3 cameraPos = new Vec3();

	/**
	 * Aim point set by updateLane; its x and y are the midpoint of a reference checkpoint and one
	 * of that checkpoint's successors.
	 */
	public Vec3 prevPos = new Vec3();

	/**
	 * Scratch difference between prevPos and cameraPos; velocity is eased toward it.
	 */
	public Vec3 targetPos = new Vec3();

	/**
	 * Smoothed direction of travel; its atan2 gives the base heading.
	 */
	public Vec3 velocity = new Vec3();

	/**
	 * Normalized perpendicular of velocity, refreshed every physics frame.
	 */
	public Vector2 aimVector = new Vector2();

	/**
	 * Height from the previous frame, used to derive cameraPitch.
	 */
	public int lastZ;

	public boolean cameraActive;

	/**
	 * Milliseconds since the last random vertical jolt of the cockpit.
	 */
	public int wobbleTimer;

	public short wobbleInterval;

	/**
	 * Pixels each mirrored cockpit half hangs past the screen edge; a full swing shifts the
	 * cockpit by this amount.
	 */
	public byte cockpitOffset;

	/**
	 * Exclusive upper bound for the random wobbleY, so jolts take the values 0 to 3 with the
	 * default of 4.
	 */
	public byte wobbleRange;

	public byte wobbleX;

	public byte wobbleY;

	/**
	 * 72 when the wagon is not turning, and smaller as the swing grows; paint uses it to place the
	 * hands and the gun.
	 */
	public short hudOffset;

	/**
	 * Pixel kick of the gun, following a sine over the duration of the shot.
	 */
	public byte gunRecoil;

	public boolean gunReady;

	public boolean gunFiring;

	/**
	 * True from fireGun until the end of the next update, so it marks exactly one frame.
	 */
	public boolean shotFired;

	public byte ammoCount;

	/**
	 * Milliseconds left of the flash drawn around the crosshair; addBonus sets it to 400.
	 */
	public short hitFlashTimer;

	public boolean overlayVisible;

	/**
	 * 0, 1 or 2, from updateLane; passed to canInteract so that objects only react in the matching
	 * lane.
	 */
	public byte lane;

	public byte scoreValue;

	public StringBuffer scoreText;

	public int bossHealth;

	/**
	 * Static. While true, a boss entry always creates a new BossController instead of reusing a
	 * slot; it is cleared after the first boss is created.
	 */
	public static boolean firstBossSpawn = true;

	/**
	 * Countdown of the level timer in minutes and seconds, with lifeTicks holding the milliseconds
	 * left in the current second.
	 */
	public int lifeMinutes;

	public int lifeSeconds;

	public int lifeTicks;

	/**
	 * Five characters in the form "MM SS", rewritten in place by updateTimerText.
	 */
	public StringBuffer timerText;

	public boolean timeWarning;

	/**
	 * Milliseconds since game over, counted twice as fast on a timeout or a win; it drives the
	 * sway of the timeout text.
	 */
	public short warningPhase;

	public short bonusTimer;

	/**
	 * Runs 0 to 300 ms in a loop while bonusTimer is positive; paint shows the savepoint text only
	 * below 150, which makes it blink.
	 */
	public short bonusPhase;

	/**
	 * While positive, the timer text alternates to the highlighted font every 256 ms.
	 */
	public int messageTimer;

	/**
	 * Seconds that resetState turns into minutes and seconds when restarting from a node other
	 * than 0.
	 */
	public int savedTime;

	public byte savedScore;

	public boolean gameOver;

	/**
	 * Static checkpoint index where resetState places the wagon; 0 means a fresh start, and
	 * running out of time sets it back to 0.
	 */
	public static short restartNode = 0;

	public boolean levelWon;

	public AnimatedSprite alertSprite;

	public AnimatedSprite arrowSprite;

	public AnimatedSprite overlaySprite;

	public AnimatedSprite diamondIcon;

	public AnimatedSprite gunSprite;

	public AnimatedSprite gunshotSprite;

	public AnimatedSprite bossBar;

	public Image cockpitImage;

	public Image handImage;

	public Image crosshairImage;

	public Image ammoImage;

	public Image speedboardImage;

	public AnimationSet bossAnimations;

	public AnimationSet bossProjectileAnimations;

	public AnimationSet enemyAnimations;

	public AnimationSet ghostAnimations;

	public AnimationSet roadSignAnimations;

	/**
	 * Capacity of visibleObjects and limit of collectVisibleObjects, fireballs included.
	 */
	private static final int MAX_RENDERABLES = 14;

	public Random random = new Random();

	private TextRenderer fontManager;

	/**
	 * -1 when no alert is shown; otherwise the alertSprite frame to hold. The values -2, 2 and 20
	 * also show arrows.
	 */
	private byte currentSpriteState;

	private int stateTimer;

	private boolean spriteVisible;

	/**
	 * Quadratic coefficients per axis, written by computeSplineCoeffs and evaluated in
	 * updatePhysics.
	 */
	private int curveX2;

	private int curveX1;

	private int curveX0;

	private int curveY2;

	private int curveY1;

	private int curveY0;

	private int curveZ2;

	private int curveZ1;

	private int curveZ0;

	private static CaveGame instance;

	/**
	 * Shared callback objects that loadCheckpoints assigns to checkpoint owners; each checkpoint
	 * starts with noOpListener.
	 */
	public static NoOpListener noOpListener = new NoOpListener();

	public static AbyssHandler abyssHandler = new AbyssHandler();

	public static AlertTrigger alertTrigger = new AlertTrigger();

	public static JunctionHandler junctionHandler = new JunctionHandler();

	public static BrokenRailsHandler brokenRailsHandler = new BrokenRailsHandler();

	public static FinishTrigger finishTrigger = new FinishTrigger();

	public static CrashHandler crashHandler = new CrashHandler();

	public static TrackSwitchHandler trackSwitchHandler = new TrackSwitchHandler();

	public static BendHandler bendHandler = new BendHandler();

	public static TutorialHints tutorialHints = new TutorialHints();

	/**
	 * Creates the instance on the first call; synchronized so that concurrent first calls still
	 * get one object.
	 */
	public static synchronized CaveGame getInstance() {
		if (instance == null) {
			instance = new CaveGame();
		}

		return instance;
	}

	/**
	 * The order matters: loadCheckpoints reads CaveMap.lightMap, tileShift and caveTiles, which
	 * buildCave fills, and resetState needs the checkpoints that follow.
	 */
	public final void loadLevel(ResourceFile levelData) throws Exception {
		this.levelData = levelData;
		buildCave(levelData.caveMapPath);
		System.gc();
		loadCheckpoints(levelData.checkpointsPath);
		resetState();
		System.gc();
	}

	/**
	 * Reads record 1 and rebuilds the run through restoreState; a failure there is caught and
	 * printed here. When no store exists, nothing changes.
	 */
	public final void loadGameFromRms() {
		if (RecordStoreUtil.storeExists("Game")) {
			try {
				RecordStore store = RecordStore.openRecordStore("Game", false);
				byte[] data = store.getRecord(1);
				restoreState(data);
				store.closeRecordStore();
			} catch (Exception exception) {
				exception.printStackTrace();
				System.out.println(":: Exception in loadLevelFromRMS()");
			}
		} else {
			System.out.println(":: there is no saved game in RMS!");
		}
	}

	/**
	 * The first save adds a record, which becomes record 1 in a fresh store; later saves overwrite
	 * record 1. Saving also marks collected diamonds and dead enemies as spent through
	 * serializeState.
	 */
	public final void saveGameToRms() {
		try {
			RecordStore store = RecordStore.openRecordStore("Game", true);
			byte[] data = serializeState();
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}

			store.closeRecordStore();
		} catch (Exception exception) {
			exception.printStackTrace();
			System.out.println(":: Exception in saveLevelToRMS()");
		}
	}

	/**
	 * Builds gradient palettes from the level's colour tables, creates the tile set and the shared
	 * textures on the first call only, then loads this level's map into them and applies the
	 * palettes.
	 */
	private void buildCave(String levelPath) throws Exception {
		System.out.println(":: creating Cave");
		int skyPaletteA[] = PixelUtil.interpolateGradient(levelData.colorTableA, levelData.tileWidth);
		int skyPaletteB[] = PixelUtil.interpolateGradient(levelData.colorTableB, levelData.tileWidth);
		int tilePalette[] = PixelUtil.interpolateGradient(levelData.colorTableC, levelData.tileHeight);
		int defaultColorsA[][] = {
				{
						255,
						255, 255, 0
				}, levelData.colorTableA[1], levelData.colorTableA[2]
		};
		int defaultColorsB[][] = {
				{
						0,
						120, 0, 0
				}, {
						0,
						120, 0, 16
				}, {
						0,
						240, 0, 32
				}
		};
		PixelUtil.interpolateGradient(defaultColorsA, 32);
		PixelUtil.interpolateGradient(defaultColorsB, 32);
		if (tileSet == null) {
			tileSet = new CaveMap("/cave/tiles.hei.set", 16);
			CaveMap.textures = new Texture();
			CaveMap.palette = new Texture(new DataInputStream(getClass().getResourceAsStream("/cave/tory.eis")), 16);
		}
		tileSet.loadCaveMap(levelPath);
		CaveMap.textures.generate(1, 16, levelData.fallbackA, levelData.fallbackB, tilePalette);
		CaveMap.textures.computePalettes(skyPaletteA, skyPaletteB);
		CaveMap.palette.computePalettes(skyPaletteA, skyPaletteB);
		// For example, a tileShift of 4 gives a viewShift of 2, so positions are multiplied by 4
		// for the camera.
		viewShift = 6 - CaveMap.tileShift;
	}

	/**
	 * Stream format: a short count; then for each checkpoint its x and y, two successor indices, a
	 * kind byte and a list of neighbour bytes; then the objects; then a list of height
	 * corrections. Three passes over the checkpoints then give handlers to nodes that come before
	 * special nodes, and alert triggers to the nodes before those.
	 */
	public final void loadCheckpoints(String mapName) {
		System.out.println(":: loading Checkpoints");

		try {
			DataInputStream input = new DataInputStream(getClass().getResourceAsStream(mapName));
			short count = input.readShort();
			checkpointCount = count;
			// Maps with 255 or more checkpoints store indices as shorts, smaller ones as unsigned bytes
			boolean wideIndices = count >= 255;
			// Existing arrays and ObjectData instances are reused when large enough, and only
			// grown otherwise.
			if (checkpoints == null || checkpoints.length < count) {
				checkpoints = new ObjectData[count];
				System.out.println(":: Reallocating checkpoints [####]");
			}

			int i;
			for (i = 0; i < count; ++i) {
				if (checkpoints[i] == null) {
					checkpoints[i] = new ObjectData();
				}

				checkpoints[i].owner = noOpListener;
				// Shifting left by 10 turns the stored tile coordinates into the fixed-point units
				// of positions.
				checkpoints[i].position.x = input.readShort() << 10;
				checkpoints[i].position.y = input.readShort() << 10;
				byte tileHeight = (byte) Math.abs(CaveMap.lightMap[checkpoints[i].position.y >> 11]);
				int yOffset = tileHeight * 3 / 2;
				// Height from the light map row: for example, a tileHeight of 4 gives a yOffset of
				// 6 and z = (56 << 10) + 8704 = 66048.
				checkpoints[i].position.z = (50 + yOffset << 10) + 8704;
				if (wideIndices) {
					checkpoints[i].x = (short) (input.readShort() - 1);
					checkpoints[i].y = (short) (input.readShort() - 1);
				} else {
					// The bytes are unsigned and stored plus one. A stored 0 becomes -1, meaning
					// no successor, and a byte of -1 becomes 255 and then 254.
					checkpoints[i].x = (short) input.readByte();
					checkpoints[i].y = (short) input.readByte();
					if (checkpoints[i].x < 0) {
						checkpoints[i].x += 256;
					}

					if (checkpoints[i].y < 0) {
						checkpoints[i].y += 256;
					}

					checkpoints[i].x--;
					checkpoints[i].y--;
				}

				checkpoints[i].kind = input.readByte();
				// Neighbour bytes are read and discarded only to keep the stream in step.
				int neighborCount = input.readByte();
				if (neighborCount > 0) {
					for (int j = 0; j < neighborCount; ++j) {
						input.readByte();
					}
				}
			}

			// Second pass. A kind 0 node with two successors is a junction: its predecessors get
			// junctionHandler and kind 1, and the node itself becomes kind 1. For kinds 2/3, 4/5
			// and 6, the predecessors get brokenRailsHandler, bendHandler or abyssHandler and the
			// negated kind. Kinds 7, 8, 10 and 11 set the node's own owner.
			for (i = 0; i < count; ++i) {
				if (checkpoints[i].kind == 0) {
					if (checkpoints[i].x != -1 && checkpoints[i].y != -1) {
						for (int j = 0; j < count; ++j) {
							if (checkpoints[j].x == i || checkpoints[j].y == i) {
								checkpoints[j].owner = junctionHandler;
								checkpoints[j].kind = 1;
							}
						}

						checkpoints[i].kind = 1;
					}
				} else if (checkpoints[i].kind != 2 && checkpoints[i].kind != 3) {
					if (checkpoints[i].kind == 4 || checkpoints[i].kind == 5) {
						for (int j = 0; j < count; ++j) {
							if (checkpoints[j].x == i || checkpoints[j].y == i) {
								checkpoints[j].owner = bendHandler;
								checkpoints[j].kind = (byte) (-checkpoints[i].kind);
							}
						}
					} else if (checkpoints[i].kind == 6) {
						for (int j = 0; j < count; ++j) {
							if (checkpoints[j].x == i || checkpoints[j].y == i) {
								checkpoints[j].owner = abyssHandler;
								checkpoints[j].kind = (byte) (-checkpoints[i].kind);
							}
						}
					} else if (checkpoints[i].kind == 7) {
						checkpoints[i].owner = crashHandler;
					} else if (checkpoints[i].kind == 8) {
						checkpoints[i].owner = finishTrigger;
					} else if (checkpoints[i].kind == 10) {
						checkpoints[i].owner = trackSwitchHandler;
					} else if (checkpoints[i].kind == 11) {
						checkpoints[i].owner = tutorialHints;
					}
				} else {
					for (int j = 0; j < count; ++j) {
						if (checkpoints[j].x == i || checkpoints[j].y == i) {
							checkpoints[j].owner = brokenRailsHandler;
							checkpoints[j].kind = (byte) (-checkpoints[i].kind);
						}
					}
				}
			}

			// Third pass. For every node given a kind above, its predecessors that are still kind
			// 0 become alert triggers whose kind is the mapped value, one step earlier along the
			// track.
			for (i = 0; i < count; ++i) {
				int resolvedKind = -1;
				if (checkpoints[i].kind == 1) {
					resolvedKind = -2;
				} else if (checkpoints[i].kind == -2) {
					resolvedKind = 20;
				} else if (checkpoints[i].kind == -3) {
					resolvedKind = 2;
				} else if (checkpoints[i].kind == -4 || checkpoints[i].kind == -5) {
					resolvedKind = 0;
				} else if (checkpoints[i].kind == -6) {
					resolvedKind = 4;
				}

				if (resolvedKind != -1) {
					for (int j = 0; j < count; ++j) {
						if (checkpoints[j].kind == 0 && (checkpoints[j].x == i || checkpoints[j].y == i)) {
							checkpoints[j].owner = alertTrigger;
							checkpoints[j].kind = (byte) resolvedKind;
						}
					}
				}
			}

			// The object count is an unsigned byte, so up to 255 objects.
			int objectTotal = input.readByte();
			if (objectTotal < 0) {
				objectTotal += 256;
			}

			gameObjectCount = (short) objectTotal;
			if (gameObjects == null || gameObjects.length < objectTotal) {
				gameObjects = new GameObject[objectTotal];
			}

			// Reset before the objects are read; a boss entry raises it to 1.
			bossHealth = -1;
			System.out.println(":: game objects count " + objectTotal);
			// One argument holder is shared by all sign objects
			Object[] signArgs = new Object[2];

			for (i = 0; i < objectTotal; ++i) {
				// The shift is by 15 minus tileShift, because shift binds more loosely than
				// subtraction.
				int worldX = input.readShort() << 15 - CaveMap.tileShift;
				int worldY = input.readShort() << 15 - CaveMap.tileShift;
				byte tileHeight = (byte) Math.abs(CaveMap.lightMap[worldY >> 16 - CaveMap.tileShift]);
				int yOffset = tileHeight * 3 / 2;
				// Bits above 16 select the cave tile, and the bits below, masked, select the cell
				// inside it.
				int tileOffset = (worldX >> 16) + (worldY >> 16) * CaveMap.mapWidth;
				int tileColumn = worldX >> 15 - CaveMap.tileShift & CaveMap.tileMask;
				int tileRow = worldY >> 15 - CaveMap.tileShift & CaveMap.tileMask;
				int lightBase = yOffset + CaveMap.caveTiles[tileOffset].colorAt(CaveMap.tileIndexTable[CaveMap.caveTiles[tileOffset].tableIndex][tileRow * CaveMap.tileSize + tileColumn]);
				// A sample more than 20 above the base is ignored: with yOffset 6 and a sample of
				// 25, lightBase falls back to 6.
				if (lightBase - yOffset > 20) {
					lightBase = yOffset;
				}

				int worldZ = lightBase;
				// The bits from 5 up, sign-extended, give the draw layer (-4..3), and the low four
				// bits give the visual type.
				byte controlFlags = input.readByte();
				byte drawOrder = (byte) (controlFlags >> 5);
				byte visualType = (byte) (controlFlags & 15);
				String spriteName = SPRITE_NAMES[visualType];

				try {
					// Reuses slots. Scanning from i, an object of the same type found at j is
					// swapped into i and spawned again. If a null slot or the last slot is reached
					// first, or the entry is the first boss, a new object is created at i and the
					// previous occupant of i moves to j.
					for (int j = i; j < gameObjects.length; ++j) {
						if (gameObjects[j] == null || j == gameObjects.length - 1
								|| visualType == 10 && firstBossSpawn) {

							gameObjects[j] = gameObjects[i];
							switch (visualType) {
								case 0:
								case 1:
								case 2:
								case 3:
									gameObjects[i] = new RoadSign();
									break;

								case 4:
								case 5:
									gameObjects[i] = new DiamondPickup();
									break;

								case 6:
									gameObjects[i] = new TimePickup();
									break;

								case 7:
									gameObjects[i] = new AmmoPickup();
									break;

								case 8:
								case 9:
									gameObjects[i] = new Enemy();
									break;

								case 10:
									// bossHealth stays -1 when no boss is loaded; any value of zero
									// or more switches the HUD to the boss bar and halts the life
									// timer.
									bossHealth = 1;
									gameObjects[i] = new BossController();

									// Every fireball starts at the boss position with the
									// projectile animations and carries the boss's index as its
									// id.
									for (int k = 0; k < BossController.minions.length; ++k) {
										Fireball fireball = BossController.minions[k];
										fireball.onSpawn(worldX, worldY, worldZ, bossProjectileAnimations);
										fireball.spent = false;
										fireball.id = (short) i;
									}

									firstBossSpawn = false;
									break;

								// Type 11 and any unlisted type throw. The catch around this entry
								// prints the exception, and loading goes on with the next object.
								case 11:
								default:
									throw new Exception("No such object in the factory!");

								case 12:
									gameObjects[i] = new BarricadeEffect();
									break;

								case 13:
									gameObjects[i] = new Spider();
									break;

								case 14:
									gameObjects[i] = new SavepointEffect();
							}

							gameObjects[i].kind = visualType;
							break;
						}

						if (gameObjects[j].kind == visualType) {
							GameObject tmpObject = gameObjects[j];
							gameObjects[j] = gameObjects[i];
							gameObjects[i] = tmpObject;
							break;
						}
					}

					// Signs get a two-element array of animation set and name; the boss, enemies
					// (types 8 and 13) and ghosts get their shared sets; everything else is looked
					// up by name in the game resource pool.
					Object animData;
					if (visualType <= 3) {
						signArgs[0] = roadSignAnimations;
						signArgs[1] = spriteName;
						animData = signArgs;
					} else if (visualType == 10) {
						animData = bossAnimations;
					} else if (visualType != 8 && visualType != 13) {
						if (visualType == 9) {
							animData = ghostAnimations;
						} else {
							animData = ResourceManager.getInstance().getResource(spriteName, WagonsMIDlet.gameResourcesPoolID);
						}
					} else {
						animData = enemyAnimations;
					}

					gameObjects[i].id = (short) i;
					gameObjects[i].layer = drawOrder;
					gameObjects[i].onSpawn(worldX, worldY, worldZ, animData);
					// Objects start unspent; spent means removed or used up.
					gameObjects[i].spent = false;
				} catch (Exception exception) {
					exception.printStackTrace();
				}
			}

			// Height corrections: a count, then pairs of checkpoint index and value. Each pair
			// adds (value - 50) << 10 to that checkpoint's z, so 50 leaves it unchanged and 60
			// raises it by 10240.
			int adjustCount;
			if (wideIndices) {
				adjustCount = input.readShort();
			} else {
				adjustCount = input.readByte();
				if (adjustCount < 0) {
					adjustCount += 256;
				}
			}

			while (adjustCount-- > 0) {
				short index;
				if (wideIndices) {
					index = input.readShort();
				} else {
					index = (short) input.readByte();
					if (index < 0) {
						index = (short) (index + 256);
					}
				}

				checkpoints[index].position.z += input.readShort() - 50 << 10;
			}

			input.close();
		} catch (IOException exception) {
			exception.printStackTrace();
		}

		System.gc();
	}

	/**
	 * Puts the camera on the first checkpoint, using the current angle and turn velocity; nothing
	 * happens while the checkpoint array is null.
	 */
	public final void attachView(RaycastCamera camera) {
		cameraView = camera;
		if (checkpoints != null) {
			camera.setPosition(checkpoints[0].position.x << viewShift, checkpoints[0].position.y << viewShift,
					checkpoints[0].position.z >> 10, cameraAngle >> FixedPoint.SHIFT, 0,
					cameraVelocity >> FixedPoint.SHIFT);
		}
	}

	/**
	 * Puts the run at the start node checkpoints[restartNode] with full control and a fresh
	 * timer. On level 0 the timer is two minutes and the score zero; on later levels both come
	 * from savedTime and savedScore. cockpitImage, gunSprite text buffers and the checkpoint array
	 * must already be set.
	 */
	public final void resetState() {
		cameraActive = true;
		braking = false;
		turnDamping = true;
		inputEnabled = true;
		freeFall = false;
		accelerating = false;
		physicsEnabled = true;
		overlayVisible = false;
		timeWarning = false;
		frameTimer = 0;
		hitFlashTimer = 0;
		cameraRoll = 0;
		rollSpeed = 0;
		if (checkpoints != null && checkpoints.length > 1) {
			// The starting direction is the difference between checkpoints 1 and 0, so the first
			// heading follows the track.
			Vec3.subtract(checkpoints[1].position, checkpoints[0].position, velocity);
		}

		cameraAngle = cameraPitch = cameraVelocity = 0;
		if (checkpoints.length != 0) {
			// All four pointers start on the restart node; the starting value of splinePosition
			// makes the first physics frame build the real curve from it.
			headCheckpoint = frontCheckpoint = rearCheckpoint = currentCheckpoint = checkpoints[restartNode];
			lastZ = currentCheckpoint.position.z;
		}

		// 2048 is past 1024, so the first updatePhysics call at once runs a checkpoint step and
		// computes the curve coefficients.
		splinePosition = 2048;
		wagonSpeed = 1771;
		visibleCount = 0;
		stateTimer = 0;
		currentSpriteState = -1;
		if (restartNode == 0) {
			lifeMinutes = 2;
			lifeSeconds = 0;
			lifeTicks = 999;
			scoreValue = 0;
		} else {
			// For example, a savedTime of 95 gives 1 minute and 35 seconds.
			lifeMinutes = savedTime / 60;
			lifeSeconds = savedTime % 60;
			lifeTicks = 999;
			scoreValue = savedScore;
		}

		wobbleTimer = 0;
		// Centres the cockpit: width*2 minus the 128-pixel screen, halved, is the amount each mirrored
		// half hangs off the edge.
		cockpitOffset = (byte) ((cockpitImage.getWidth() << 1) - 128 >> 1);
		wobbleRange = 4;
		hudOffset = 72;
		wobbleInterval = 400;
		// Only a fresh start of a level can begin without the gun; restarts always give six
		// rounds.
		if (WagonsMIDlet.noGunAtBeginning && restartNode == 0) {
			gunReady = false;
			ammoCount = 0;
		} else {
			gunReady = true;
			ammoCount = 6;
		}

		gunFiring = false;
		gameOver = false;
		warningPhase = 0;
		bonusTimer = 0;
		levelWon = false;
		currentSpriteState = -1;
		stateTimer = 0;
		spriteVisible = false;
		updateScoreText();
		updateTimerText();
	}

	public final void updatePhysics() {
		if (splinePosition > 1024) {
			// Curve finished: the current owner gets onDestroy. If it is no longer alive, the
			// window moves on: the old head becomes rear, and the next two nodes follow successor
			// x, or y when x is -1. If it is still alive, the same three points are used again.
			currentCheckpoint.owner.onDestroy(this, currentCheckpoint);
			splinePosition = 0;
			if (!currentCheckpoint.owner.isAlive()) {
				rearCheckpoint = headCheckpoint;
				frontCheckpoint = checkpoints[rearCheckpoint.x != -1 ? rearCheckpoint.x : rearCheckpoint.y];
				headCheckpoint = checkpoints[frontCheckpoint.x != -1 ? frontCheckpoint.x : frontCheckpoint.y];
				targetCheckpoint = headCheckpoint;
				nextCheckpoint = headCheckpoint;
			}

			// The coefficients, the visible list, onHit and the lane all need the new rear before
			// the curve is evaluated below.
			currentCheckpoint = rearCheckpoint;
			computeSplineCoeffs();
			collectVisibleObjects();
			currentCheckpoint.owner.onHit(this, currentCheckpoint);
			updateLane();
			checkpointReached = false;
		}

		// Halfway along the curve, the front node takes over as the current checkpoint once. The
		// coefficients are recomputed first only if the old owner is still alive.
		if (!checkpointReached && splinePosition > 512) {
			currentCheckpoint.owner.onDestroy(this, currentCheckpoint);
			if (currentCheckpoint.owner.isAlive()) {
				computeSplineCoeffs();
				updateLane();
			}

			currentCheckpoint = frontCheckpoint;
			collectVisibleObjects();
			currentCheckpoint.owner.onHit(this, currentCheckpoint);
			checkpointReached = true;
		}

		// splinePosition is a 10-bit fraction, so t squared is rescaled by >>10; 512 gives 256, a
		// quarter.
		int speedSquared = splinePosition * splinePosition >> 10;
		// Quadratic c2*t^2 + c1*t + c0 on each axis, in 1/1024 steps of t.
		cameraPos.x = (curveX2 * speedSquared >> 10) + (curveX1 * splinePosition >> 10) + curveX0;
		cameraPos.y = (curveY2 * speedSquared >> 10) + (curveY1 * splinePosition >> 10) + curveY0;
		cameraPos.z = (curveZ2 * speedSquared >> 10) + (curveZ1 * splinePosition >> 10) + curveZ0;
		// wagonSpeed is the speed in 1/64 steps of t per frame: the default 1771 gives 27, and the
		// range 819..2621 gives 12..40.
		splinePosition += wagonSpeed >> 6;
		if (!freeFall) {
			if (braking) {
				wagonSpeed -= 60;
				if (wagonSpeed < 819) {
					wagonSpeed = 819;
				}
			} else if (accelerating) {
				wagonSpeed += 60;
				if (wagonSpeed > 2621) {
					wagonSpeed = 2621;
				}
			} else {
				// Eases toward 1771 by a sixteenth of the gap per frame: 2621 drops by 53 to 2568.
				wagonSpeed -= wagonSpeed - 1771 >> 4;
			}
		} else {
			// Multiplies by 60293/65536, about 0.92, per frame: 1771 becomes 1629.
			wagonSpeed = wagonSpeed * 60293 >> 16;
		}

		Vec3.subtract(prevPos, cameraPos, targetPos);
		// Each component moves a sixteenth of the way toward the aim direction, which smooths the
		// turns.
		velocity.x -= velocity.x - targetPos.x >> 4;
		velocity.y -= velocity.y - targetPos.y >> 4;
		velocity.z -= velocity.z - targetPos.z >> 4;
		// Rotating (x, y) to (y, -x) gives the perpendicular of the direction of travel.
		aimVector.x = velocity.y;
		aimVector.y = -velocity.x;
		aimVector.normalize();
		if (turnInput != 0) {
			cameraVelocity += turnInput;
			// The turn velocity is clamped to plus or minus MAX_SWING.
			if (cameraVelocity > MAX_SWING) {
				cameraVelocity = MAX_SWING;
			} else if (cameraVelocity < -MAX_SWING) {
				cameraVelocity = -MAX_SWING;
			}
		}

		if (turnDamping) {
			cameraVelocity = (cameraVelocity * TURN_LIMIT) >> FixedPoint.SHIFT;
		}

		int heading = MathUtil.atan2(velocity.y, velocity.x);
		// The heading is treated as degrees and moved into FixedPoint; the roll is added before it
		// advances.
		cameraAngle = (heading << FixedPoint.SHIFT) + cameraRoll;
		cameraRoll += rollSpeed;
		rollSpeed = (rollSpeed * TURN_DAMPING) >> FixedPoint.SHIFT;
		// Three quarters of the turn velocity is taken off the heading: at MAX_SWING that is 15
		// degrees.
		cameraAngle -= cameraVelocity * 3 >> 2;
		// A single correction per frame keeps the angle within 0..360, as long as it moved by less
		// than one full turn.
		if (cameraAngle > 360 << FixedPoint.SHIFT) {
			cameraAngle -= 360 << FixedPoint.SHIFT;
		} else if (cameraAngle < 0) {
			cameraAngle += 360 << FixedPoint.SHIFT;
		}

		// The pitch settles at minus eight times the height change per frame: a steady rise of 256
		// per frame gives -2048, which updateView passes as -2 - 15 = -17.
		cameraPitch -= cameraPitch + (cameraPos.z - lastZ << 3) >> 3;
		lastZ = cameraPos.z;
	}

	/**
	 * The camera's x and y use one shift less than attachView does; viewShift is lowered only for
	 * this call and then restored.
	 */
	public final void updateView() {
		if (cameraActive) {
			--viewShift;
			cameraView.setPosition(cameraPos.x << viewShift, cameraPos.y << viewShift, cameraPos.z >> 10,
					cameraAngle >> FixedPoint.SHIFT, (cameraPitch >> 10) - 15, cameraVelocity >> FixedPoint.SHIFT);

			++viewShift;
		}

	}

	/**
	 * Per-frame tick. Objects that became spent are dropped from the visible list. The rest get
	 * onFrame and, when in reach for the current lane, onContact.
	 */
	public final void update(int deltaTime) {
		// A spent object is nulled but visibleCount is not reduced; the null entries are skipped
		// until the next rebuild.
		for (int i = 0; i < visibleCount; ++i) {
			GameObject visibleObject = visibleObjects[i];
			if (visibleObject != null) {
				if (visibleObject.spent) {
					visibleObjects[i] = null;
				} else {
					visibleObject.onFrame(deltaTime, this);
					if (visibleObject.canInteract(cameraView.posX, cameraView.posY, lane)) {
						visibleObject.onContact(this);
					}
				}
			}
		}

		frameTimer += deltaTime;
		// Every 200 ms each pair swaps its two palette cells and reverses its own order. The next
		// step swaps the same cells back, so the palette flips between two states.
		if (frameTimer >= 200) {
			frameTimer = 0;
			// Animate tiles by swapping palette cells pairwise
			byte[][] newPixels = CaveMap.palette.cells;

			for (int index = 0; index < tileSwaps.size(); ++index) {
				byte[] blockTmp = (byte[]) tileSwaps.elementAt(index);
				byte[] tmpColumn = newPixels[blockTmp[1]];
				newPixels[blockTmp[1]] = newPixels[blockTmp[0]];
				newPixels[blockTmp[0]] = tmpColumn;
				byte tmpValue = blockTmp[1];
				blockTmp[1] = blockTmp[0];
				blockTmp[0] = tmpValue;
			}
		}

		// State 20 loops frames 2 and 3. Other states hold their frame and the next one, and
		// restart when the animation runs past them or wraps. The alert disappears 1200 ms after
		// the last setSpriteState.
		if (currentSpriteState != -1) {
			alertSprite.update(deltaTime);
			if (currentSpriteState == 20 && alertSprite.frame > 3) {
				alertSprite.frame = 2;
			} else if (alertSprite.frame > currentSpriteState + 1
					|| currentSpriteState == alertSprite.frameCount - 2 && alertSprite.frame == 0) {
				alertSprite.frame = currentSpriteState;
			}

			stateTimer -= deltaTime;
			if (stateTimer <= 0) {
				currentSpriteState = -1;
				spriteVisible = false;
			}

			arrowSprite.update(deltaTime);
		}

		// Without damping, the last step keeps being added every frame.
		if (turnDamping) {
			turnInput = 0;
		}

		if (!braking) {
			accelerating = false;
		}

		diamondIcon.update(deltaTime);
		// The countdown runs only with no boss and before game over. Running out costs a life and
		// resets restartNode to 0.
		if (bossHealth == -1 && !gameOver) {
			// Each time lifeTicks goes below zero a second passes. After "00 00" has shown for one
			// more second, minutes would go negative: the timer is pinned at zero and the game
			// ends.
			lifeTicks -= deltaTime;
			if (lifeTicks < 0) {
				lifeTicks += 1000;
				--lifeSeconds;
				if (lifeSeconds < 0) {
					lifeSeconds = 59;
					--lifeMinutes;
					if (lifeMinutes < 0) {
						lifeMinutes = 0;
						lifeSeconds = 0;
						lifeTicks = 1000;
						WagonsMIDlet.lifeCount -= 1;
						gameOver = true;
						timeWarning = true;
						restartNode = 0;
					}
				}

				updateTimerText();
			}
		}

		if (cameraActive) {
			// swing is the turn velocity as a fraction of MAX_SWING, from -1 to 1 in fixed point;
			// it drives the cockpit wobble and how far the HUD slides in.
			int swing = (cameraVelocity << FixedPoint.SHIFT) / MAX_SWING;
			// A full swing shifts the cockpit sideways by cockpitOffset pixels.
			wobbleX = (byte) (swing * cockpitOffset >> FixedPoint.SHIFT);

			// The wobble interval shrinks with speed: at the top speed 2621 the delay is close to
			// 0, at 819 it is about 69% of wobbleInterval.
			int wobbleDelay = wobbleInterval - ((wagonSpeed << FixedPoint.SHIFT)
					/ 2621 * wobbleInterval >> FixedPoint.SHIFT);

			wobbleTimer += deltaTime;
			// Picks a new vertical jolt from 0 to wobbleRange - 1.
			if (wobbleTimer > wobbleDelay && wagonSpeed > 0) {
				wobbleTimer = 0;
				wobbleY = (byte) random.nextInt(wobbleRange);
			}

			// The HUD slides by at most a sixteenth of 72, growing with the size of the swing in
			// either direction.
			hudOffset = (short) (72 - Math.abs((swing >> 4) * 72 >> FixedPoint.SHIFT));
		}

		if (hitFlashTimer > 0) {
			hitFlashTimer -= deltaTime;
		}

		if (gunFiring) {
			gunSprite.elapsed += deltaTime;
			// The recoil rises and falls as a sine across the shot's duration, peaking at 30
			// halfway through.
			gunRecoil = (byte) (30 * MathUtil.sin(180 * gunSprite.elapsed / gunSprite.duration)
					>> FixedPoint.SHIFT);

			// After 400 ms the gun frame is back at rest. When the shot's duration has passed, the
			// gun can fire again, unless the ammo has run out.
			if (gunSprite.elapsed > 400) {
				gunSprite.setFrame(0);
				if (gunSprite.elapsed >= gunSprite.duration) {
					gunSprite.elapsed = 0;
					gunFiring = false;
					gunRecoil = 0;
					if (ammoCount == 0) {
						gunReady = false;
					}
				}
			}
		}

		shotFired = false;
		if (bonusTimer > 0) {
			bonusTimer -= deltaTime;
			bonusPhase += deltaTime;
			if (bonusPhase > 300) {
				bonusPhase = 0;
			}
		}

		if (messageTimer > 0) {
			messageTimer -= deltaTime;
		}

		// warningPhase only counts after game over, and twice as fast for a timeout or a win.
		if (gameOver) {
			warningPhase += deltaTime;
			if (timeWarning || levelWon) {
				warningPhase += deltaTime;
			}
		}

	}

	/**
	 * Fires only when the gun is ready and not already firing. Starting with six rounds, the sixth
	 * shot leaves the ammo at zero, and update then clears gunReady when that shot ends.
	 */
	private void fireGun() {
		if (gunReady && !gunFiring) {
			shotFired = true;
			gunFiring = true;
			gunSprite.setFrame(1);
			gunSprite.elapsed = 0;
			ammoCount--;
			if (WagonsMIDlet.soundEnabled) {
				SoundPlayer.play();
			}
		}

	}

	/**
	 * Adds two points, flashes the crosshair for 400 ms and starts the gunshot sprite.
	 */
	public final void addBonus() {
		scoreValue = (byte) (scoreValue + 2);
		updateScoreText();
		hitFlashTimer = 400;
		gunshotSprite.start();
	}

	/**
	 * Key states as GameCanvas reports them: left and right steer, down brakes, up speeds up and
	 * fire fires. Braking is re-evaluated every call, and speeding up is cleared in update when
	 * braking is off.
	 */
	public final void handleKeys(int keys) {
		// The brake is cleared before the input check, so disabled input also releases it.
		braking = false;
		if (!inputEnabled) {
			return;
		}

		// Left wins when both are held. The lane is recomputed at once, using the turn velocity
		// from before this step.
		if ((keys & GameCanvas.LEFT_PRESSED) != 0) {
			turnInput = -STEP_ACCEL;
			updateLane();
		} else if ((keys & GameCanvas.RIGHT_PRESSED) != 0) {
			turnInput = STEP_ACCEL;
			updateLane();
		}

		if ((keys & GameCanvas.DOWN_PRESSED) != 0) {
			braking = true;
		} else if ((keys & GameCanvas.UP_PRESSED) != 0) {
			accelerating = true;
		}

		if ((keys & GameCanvas.FIRE_PRESSED) != 0) {
			fireGun();
		}

	}

	public final void paint(Graphics g) {
		// The cockpit is drawn twice, the second time mirrored (transform 2) to the right of the
		// first, both anchored at the bottom at 160 plus the jolt.
		g.drawImage(cockpitImage, -cockpitOffset - wobbleX, 160 + wobbleY, Graphics.BOTTOM | Graphics.LEFT);
		g.drawRegion(cockpitImage, 0, 0, cockpitImage.getWidth(),
				cockpitImage.getHeight(), 2, cockpitImage.getWidth() - cockpitOffset - wobbleX,
				160 + wobbleY, Graphics.BOTTOM | Graphics.LEFT);
		int width = handImage.getWidth();
		int height = handImage.getHeight();
		int wobbleHalf = wobbleY >> 1;
		// The left hand sits at 16 + (72 - hudOffset); without a gun, a mirrored hand sits at 16 +
		// hudOffset, so with no swing they are at 16 and 88.
		g.drawRegion(handImage, 0, 0, width, height, 0,
				16 + (72 - (int) hudOffset), 120 + wobbleHalf, 0);
		if (!gunReady) {
			g.drawRegion(handImage, 0, 0, width, height, 2,
					16 + (int) hudOffset, 120 + wobbleHalf, 0);
		} else {
			gunSprite.draw(g, 32 + (int) hudOffset + (gunRecoil >> 1) - 30,
					(wobbleHalf << 2) + 64 + gunRecoil);
			// The crosshair is centred horizontally and shifted by half the camera's tilt. For a
			// 16x16 image it sits at x 56 and y 64 - 20 = 44, plus half the jolt.
			int playerX = 128 - crosshairImage.getWidth() >> 1;
			playerX += cameraView.lastTilt >> 1;
			int playerY = 160 - (crosshairImage.getHeight() << 1) >> 1;
			playerY += wobbleHalf;
			playerY -= 20;
			if (hitFlashTimer > 0) {
				// The offsets centre the gunshot flash on the crosshair.
				int ax = gunshotSprite.frameWidth - crosshairImage.getWidth() >> 1;
				int ay = gunshotSprite.frameHeight - crosshairImage.getHeight() >> 1;
				gunshotSprite.draw(g, playerX - ax, playerY - ay);
			}

			g.drawImage(crosshairImage, playerX, playerY, 0);
		}

		// The alert is centred at the top; state 20 is drawn mirrored.
		if (currentSpriteState >= 0) {
			if (currentSpriteState == 20) {
				alertSprite.drawFrameTransformed(g, 128 - alertSprite.frameWidth >> 1, 2, alertSprite.frame, 2);
			} else {
				alertSprite.draw(g, 128 - alertSprite.frameWidth >> 1, 2);
			}
		}

		if (spriteVisible) {
			// State -2 shows arrows on both sides, the right one on the other frame. State 2 shows
			// only the mirrored left arrow, and any other visible state only the right one.
			if (currentSpriteState == -2) {
				arrowSprite.drawFrameTransformed(g, arrowSprite.frameWidth >> 2, (arrowSprite.frameHeight + 160 >> 1) - 6,
						arrowSprite.frame, 2);

				arrowSprite.drawFrameTransformed(g, 128 - (arrowSprite.frameWidth >> 2) - arrowSprite.frameWidth,
						(arrowSprite.frameHeight + 160 >> 1) - 6, (arrowSprite.frame + 1) % 2, 0);
			} else if (currentSpriteState == 2) {
				arrowSprite.drawFrameTransformed(g, arrowSprite.frameWidth >> 2, (arrowSprite.frameHeight + 160 >> 1) - 6,
						arrowSprite.frame, 2);
			} else {
				arrowSprite.drawFrameTransformed(g, 128 - (arrowSprite.frameWidth >> 2) - arrowSprite.frameWidth,
						(arrowSprite.frameHeight + 160 >> 1) - 6, arrowSprite.frame, 0);
			}
		}

		if (bossHealth >= 0) {
			width = 128 - bossBar.frameWidth >> 3;
			bossBar.drawFrame(g, width, 5, 0);
			// Boss bar fill equals bossHealth/maxHealth of the inner width, computed in 8-bit fixed
			// point to stay in integers.
			wobbleHalf = bossHealth << 8;
			wobbleHalf /= BossController.maxHealth;
			wobbleHalf *= bossBar.frameWidth - 4;
			wobbleHalf >>= 8;
			g.setColor(0xA00000);
			g.fillRect(width + 2, 7, wobbleHalf + 1, bossBar.frameHeight - 6);
			bossBar.drawFrame(g, width, 5, 1);
		} else {
			diamondIcon.draw(g, 2, fontManager.textHeight(1) + 4);
			fontManager.drawString(g, diamondIcon.frameWidth + 5, fontManager.textHeight(1) + 3, scoreText);
			if (timeWarning) {
				TextRenderer.getInstance().setFontByName("FONT_HIGHLIGHTED");
				int textWidth = fontManager.textWidth(9);
				int textHeight = fontManager.textHeight(1);
				// The timeout text sways sideways by up to 5 pixels, one degree per 4 ms of
				// warningPhase.
				int sway = warningPhase >> 2;
				sway %= 360;
				wobbleHalf = MathUtil.cos(sway) * 5 >> FixedPoint.SHIFT;
				fontManager.drawString(g, (128 - textWidth >> 1) + wobbleHalf, 160 - textHeight >> 2,
						TextConstants.timeOutMessage);
				TextRenderer.getInstance().setFontByName("FONT_SMALL");
			}

			if (bonusTimer > 0) {
				TextRenderer.getInstance().setFontByName("FONT_HIGHLIGHTED");
				int textWidth = fontManager.textWidth(10);
				int textHeight = fontManager.textHeight(1);
				if (bonusPhase < 150) {
					fontManager.drawString(g, 128 - textWidth >> 1, 160 - textHeight >> 2,
							TextConstants.savepointMessage);
				}

				TextRenderer.getInstance().setFontByName("FONT_SMALL");
			}

			// Under one minute, the timer is hidden for the last 500 ms of each second, so it
			// blinks unless the game is over or a message is showing.
			if (gameOver || lifeMinutes >= 1 || lifeTicks > 500 || messageTimer > 0) {
				if (messageTimer > 0 && (messageTimer >> 8 & 1) == 0) {
					TextRenderer.getInstance().setFontByName("FONT_HIGHLIGHTED");
					fontManager.drawString(g, 1, 1, timerText);
					TextRenderer.getInstance().setFontByName("FONT_SMALL");
				} else {
					fontManager.drawString(g, 1, 1, timerText);
				}
			}
		}

		width = 5;
		// Maps wagonSpeed 819..2621 onto the gauge: (s-819)/1802 in 16-bit fraction, plus an
		// eighth, so the needle swings from about 79 down to about -12 degrees and is clamped at 5
		// with a jitter.
		long angle = ((long) (wagonSpeed - 819) << 16) / 1802L + 8192L;
		if (angle < 0L) {
			angle = 0L;
		} else if (lifeTicks > 500) {
			width += random.nextInt(4) - 2;
		}

		// At the default speed of 1771: (952 << 16) / 1802 + 8192 = 42815, and 90 * 42815 >> 16 =
		// 58, so the needle angle is 5 + 90 - 58 = 37, plus or minus the jitter.
		width += 90 - (int) (90L * angle >> 16);
		if (width < 5) {
			width = 5 + (random.nextInt(3) - 2);
		}

		// The needle end lies about 25 pixels from the corner at (128, 0), at that angle.
		wobbleHalf = -MathUtil.cos(width) * 25 >> 8;
		int wobbleY = MathUtil.sin(width) * 25 >> 8;
		wobbleHalf += 128;
		wobbleY += 0;
		g.drawImage(speedboardImage, 128, 0, Graphics.TOP | Graphics.RIGHT);
		g.setColor(0xFF0000);
		g.drawLine(128, 0, wobbleHalf, wobbleY);
		g.drawLine(128, 1, wobbleHalf, wobbleY);
		g.setColor(0xAA6600);
		g.drawLine(127, 0, wobbleHalf, wobbleY);
		g.setColor(0x990000);
		g.drawLine(129, 1, wobbleHalf, wobbleY + 1);
		// Draws 6 rows of the ammo image per round left. During the first 200 ms of a shot, one
		// more round is drawn lower down, offset by the recoil.
		if (ammoCount > 0) {
			g.drawRegion(ammoImage, 0, 0, ammoImage.getWidth(), 6 * ammoCount,
					0, 1, 40 - (gunRecoil >> 2), 0);
		}

		if (gunFiring && gunSprite.elapsed < 200) {
			g.drawRegion(ammoImage, 0, 0, ammoImage.getWidth(), 6, 0, 1,
					40 + (ammoCount + 1) * 5 + gunRecoil, 0);
		}

	}

	public final void setSpriteState(byte newState) {
		// The timer is refreshed on every call, but the frame only restarts when the state differs
		// from the current one.
		stateTimer = 1200;
		if (newState != currentSpriteState || stateTimer <= 0) {
			if (newState == 20) {
				alertSprite.setFrame((byte) 2);
			} else {
				alertSprite.setFrame(newState);
			}

			alertSprite.reset();
		}

		currentSpriteState = newState;
		if (newState == -2 || newState == 20 || newState == 2) {
			spriteVisible = true;
			arrowSprite.setFrame(0);
		}

	}

	/**
	 * Two characters with a leading blank: 7 gives " 7" and 42 gives "42".
	 */
	public final void updateScoreText() {
		if (scoreValue < 10) {
			scoreText.setCharAt(0, ' ');
		} else {
			scoreText.setCharAt(0, (char) ('0' + scoreValue / 10));
		}

		scoreText.setCharAt(1, (char) ('0' + scoreValue % 10));
	}

	/**
	 * For example, 2 minutes and 5 seconds give "02 05".
	 */
	public final void updateTimerText() {
		timerText.setCharAt(0, (char) ('0' + lifeMinutes / 10));
		timerText.setCharAt(1, (char) ('0' + lifeMinutes % 10));
		timerText.setCharAt(2, ' ');
		timerText.setCharAt(3, (char) ('0' + lifeSeconds / 10));
		timerText.setCharAt(4, (char) ('0' + lifeSeconds % 10));
	}

	/**
	 * Builds per-axis quadratic coefficients through rear, front and head for
	 * t = splinePosition/1024 in 0..1: at t=0 the result is rear, at t=1 it is head. Example on one
	 * axis with rear=0, front=10, head=40: curve2=(40-20+0)<<1=40, curve1=40-0-40=0, so t=1 gives
	 * 40+0+0=40 and t=0.5 gives 10, which is front.
	 */
	private final void computeSplineCoeffs() {
		curveX2 = headCheckpoint.position.x - 2 * frontCheckpoint.position.x
				+ rearCheckpoint.position.x << 1;
		curveX1 = headCheckpoint.position.x - rearCheckpoint.position.x - curveX2;
		curveX0 = rearCheckpoint.position.x;
		curveY2 = headCheckpoint.position.y - 2 * frontCheckpoint.position.y
				+ rearCheckpoint.position.y << 1;
		curveY1 = headCheckpoint.position.y - rearCheckpoint.position.y - curveY2;
		curveY0 = rearCheckpoint.position.y;
		curveZ2 = headCheckpoint.position.z - 2 * frontCheckpoint.position.z
				+ rearCheckpoint.position.z << 1;
		curveZ1 = headCheckpoint.position.z - rearCheckpoint.position.z - curveZ2;
		curveZ0 = rearCheckpoint.position.z;

	}

	/**
	 * When turning left, the aim comes from nextCheckpoint and prefers its x successor; otherwise
	 * it comes from targetCheckpoint and prefers its y successor. For example, a cameraVelocity of
	 * 12 in FixedPoint units is above the threshold and gives lane 2. With physics off, lane and
	 * prevPos are left unchanged.
	 */
	private final void updateLane() {
		if (!physicsEnabled) {
			return;
		}

		ObjectData referenceCheckpoint;
		short neighborIndex;
		if (cameraVelocity < 0) {
			referenceCheckpoint = nextCheckpoint;
			neighborIndex = referenceCheckpoint.x == -1 ? referenceCheckpoint.y : referenceCheckpoint.x;
		} else {
			referenceCheckpoint = targetCheckpoint;
			neighborIndex = referenceCheckpoint.y != -1 ? referenceCheckpoint.y : referenceCheckpoint.x;
		}

		Vec3 referencePosition = checkpoints[neighborIndex].position;
		// Only x and y are halved into a midpoint; z stays the sum of both heights.
		Vec3.add(referenceCheckpoint.position, referencePosition, prevPos);
		prevPos.x >>= 1;
		prevPos.y >>= 1;
		if (cameraVelocity < -SWING_THRESHOLD) {
			lane = 0;
		} else if (cameraVelocity > SWING_THRESHOLD) {
			lane = 2;
		} else {
			lane = 1;
		}

	}

	private final void collectVisibleObjects() {
		// The tile set is always queued first, ahead of the objects.
		caveRenderer.clearQueue();
		caveRenderer.enqueue(tileSet);
		visibleCount = 0;

		// Fireballs are listed only while the boss has health left.
		for (short i = 0; i < BossController.activeMinions && bossHealth > 0; ++i) {
			Fireball fireball = BossController.minions[i];
			caveRenderer.enqueue(fireball);
			visibleObjects[visibleCount] = fireball;
			++visibleCount;
			if (visibleCount == MAX_RENDERABLES) {
				System.out.println(":: Maximum number of visible game objects reached!");
				break;
			}
		}

		// Objects count as near when the Manhattan distance from the camera to the object's
		// animator is below this value. The list is only rebuilt at checkpoint steps, and once the
		// cap is reached, any further near objects are left out until the next rebuild.
		int maxDistance = 524288;

		for (short i = 0; i < gameObjectCount; ++i) {
			GameObject object = gameObjects[i];
			if (object != null && !object.spent) {
				// Filter objects by distance before enqueueing
				int dx = cameraView.posX - object.animator.posX;
				int dy = cameraView.posY - object.animator.posY;
				int manh = Math.abs(dx) + Math.abs(dy);
				if (manh < maxDistance) {
					caveRenderer.enqueue(object);
					visibleObjects[visibleCount] = object;
					++visibleCount;
					if (visibleCount == MAX_RENDERABLES) {
						System.out.println(":: Maximum number of visible game objects reached!");
						break;
					}
				}
			}
		}

	}

	/**
	 * Fields are read in exactly the order serializeState writes them. loadLevel first resets
	 * everything from the level files, and the saved values then overwrite that state. Any failure
	 * is turned into a RuntimeException.
	 */
	private final void restoreState(byte[] record) {
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(record);
			DataInputStream dis = new DataInputStream(bais);
			String levelPath = dis.readUTF();
			levelData = new ResourceFile(levelPath);
			loadLevel(levelData);
			short packedFlags = dis.readShort();
			cameraActive = (packedFlags & 1) != 0;
			braking = (packedFlags & 2) != 0;
			turnDamping = (packedFlags & 4) != 0;
			inputEnabled = (packedFlags & 8) != 0;
			freeFall = (packedFlags & 16) != 0;
			checkpointReached = (packedFlags & 32) != 0;
			accelerating = (packedFlags & 64) != 0;
			physicsEnabled = (packedFlags & 128) != 0;
			gunReady = (packedFlags & 256) != 0;
			gunFiring = (packedFlags & 512) != 0;
			overlayVisible = (packedFlags & 1024) != 0;
			gameOver = (packedFlags & 2048) != 0;
			cameraAngle = dis.readInt();
			cameraPitch = dis.readInt();
			cameraVelocity = dis.readInt();
			lastZ = dis.readInt();
			cameraPos.x = dis.readInt();
			cameraPos.y = dis.readInt();
			cameraPos.z = dis.readInt();
			prevPos.x = dis.readInt();
			prevPos.y = dis.readInt();
			prevPos.z = dis.readInt();
			targetPos.x = dis.readInt();
			targetPos.y = dis.readInt();
			targetPos.z = dis.readInt();
			velocity.x = dis.readInt();
			velocity.y = dis.readInt();
			velocity.z = dis.readInt();
			lane = dis.readByte();
			rearCheckpoint = checkpoints[dis.readShort()];
			frontCheckpoint = checkpoints[dis.readShort()];
			headCheckpoint = checkpoints[dis.readShort()];
			currentCheckpoint = checkpoints[dis.readShort()];
			nextCheckpoint = checkpoints[dis.readShort()];
			targetCheckpoint = checkpoints[dis.readShort()];
			// The curve coefficients are not saved, so they are rebuilt from the restored control
			// points.
			computeSplineCoeffs();
			splinePosition = dis.readInt();
			wagonSpeed = dis.readInt();
			lifeMinutes = dis.readByte();
			lifeSeconds = dis.readByte();
			lifeTicks = dis.readByte();
			updateTimerText();
			savedTime = dis.readInt();
			scoreValue = dis.readByte();
			updateScoreText();
			savedScore = dis.readByte();

			short objectId;
			// The list of ids ends with -1; every id in it is marked spent, so that object stays
			// gone.
			while ((objectId = dis.readShort()) != -1) {
				gameObjects[objectId].spent = true;
			}

			visibleCount = (short) dis.readByte();

			for (int i = 0; i < visibleCount; ++i) {
				if ((objectId = dis.readShort()) == -1 || gameObjects[objectId] == null) {
					visibleObjects[i] = null;
				} else {
					visibleObjects[i] = gameObjects[objectId];
				}
			}

			ammoCount = dis.readByte();
			// restartNode is static, so restoring it also sets the start node for later resets.
			restartNode = dis.readShort();
			bais.close();
			dis.close();
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("Record initialising failed");
		}

	}

	/**
	 * Object ids written before -1 are the inactive slots and the collected diamonds or dead
	 * enemies; these are marked spent here as a side effect of saving.
	 */
	private final byte[] serializeState() {
		System.out.println(":: Game toByteArray");

		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeUTF(levelData.resourceName);
			short packedFlags = (short) (0 |
					(cameraActive ? 1 : 0) |
					(braking ? 2 : 0) |
					(turnDamping ? 4 : 0) |
					(inputEnabled ? 8 : 0) |
					(freeFall ? 16 : 0) |
					(checkpointReached ? 32 : 0) |
					(accelerating ? 64 : 0) |
					(physicsEnabled ? 128 : 0) |
					(gunReady ? 256 : 0) |
					(gunFiring ? 512 : 0) |
					(overlayVisible ? 1024 : 0) |
					(gameOver ? 2048 : 0));
			dos.writeShort(packedFlags);
			dos.writeInt(cameraAngle);
			dos.writeInt(cameraPitch);
			dos.writeInt(cameraVelocity);
			dos.writeInt(lastZ);
			dos.writeInt(cameraPos.x);
			dos.writeInt(cameraPos.y);
			dos.writeInt(cameraPos.z);
			dos.writeInt(prevPos.x);
			dos.writeInt(prevPos.y);
			dos.writeInt(prevPos.z);
			dos.writeInt(targetPos.x);
			dos.writeInt(targetPos.y);
			dos.writeInt(targetPos.z);
			dos.writeInt(velocity.x);
			dos.writeInt(velocity.y);
			dos.writeInt(velocity.z);
			dos.writeByte(lane);
			short rearIdx = 0;
			short frontIdx = 0;
			short headIdx = 0;
			short currentIdx = 0;
			short nextIdx = 0;
			short targetIdx = 0;

			// Each pointer is turned back into an index by comparing identities; a pointer that
			// matches no checkpoint is written as 0.
			for (short i = 0; i < checkpointCount; ++i) {
				if (checkpoints[i] == currentCheckpoint) {
					currentIdx = i;
				}

				if (checkpoints[i] == rearCheckpoint) {
					rearIdx = i;
				}

				if (checkpoints[i] == frontCheckpoint) {
					frontIdx = i;
				}

				if (checkpoints[i] == headCheckpoint) {
					headIdx = i;
				}

				if (checkpoints[i] == nextCheckpoint) {
					nextIdx = i;
				}

				if (checkpoints[i] == targetCheckpoint) {
					targetIdx = i;
				}
			}

			dos.writeShort(rearIdx);
			dos.writeShort(frontIdx);
			dos.writeShort(headIdx);
			dos.writeShort(currentIdx);
			dos.writeShort(nextIdx);
			dos.writeShort(targetIdx);
			dos.writeInt(splinePosition);
			dos.writeInt(wagonSpeed);
			dos.writeByte(lifeMinutes);
			dos.writeByte(lifeSeconds);
			dos.writeByte(lifeTicks);
			dos.writeInt(savedTime);
			dos.writeByte(scoreValue);
			dos.writeByte(savedScore);

			for (short i = 0; i < gameObjectCount; ++i) {
				if (gameObjects[i] != null && !gameObjects[i].spent) {
					boolean collected;
					if (gameObjects[i] instanceof DiamondPickup) {
						collected = ((DiamondPickup) gameObjects[i]).homing;
					} else {
						collected = gameObjects[i] instanceof Enemy && ((Enemy) gameObjects[i]).dead;
					}

					if (collected) {
						dos.writeShort(i);
						gameObjects[i].spent = true;
					}
				} else {
					dos.writeShort(i);
				}
			}

			dos.writeShort(-1);
			dos.writeByte(visibleCount);

			for (int i = 0; i < visibleCount; ++i) {
				// Each visible entry is written as its object id, or -1 for an empty slot.
				dos.writeShort(visibleObjects[i] == null || gameObjects[visibleObjects[i].id] == null ? -1
						: visibleObjects[i].id);
			}

			dos.writeByte(ammoCount);
			dos.writeShort(restartNode);
			byte[] data = baos.toByteArray();
			baos.close();
			dos.close();
			return data;
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("Creating byte array from record failed");
		}
	}

	/**
	 * Sets the starting capacities, which loadCheckpoints grows when a level needs more. It also
	 * seeds the random wobble from the clock and registers three palette swap pairs, each pairing
	 * a cell with the one six places after it.
	 */
	private CaveGame() {
		visibleObjects = new GameObject[MAX_RENDERABLES];
		checkpoints = new ObjectData[256];
		gameObjects = new GameObject[165];
		fontManager = TextRenderer.getInstance();
		random.setSeed(System.currentTimeMillis());
		timerText = new StringBuffer("00 00");
		scoreText = new StringBuffer(" 0");
		byte[] pair;
		pair = new byte[2];
		pair[0] = 34;
		pair[1] = 40;
		tileSwaps.addElement(pair);
		pair = new byte[2];
		pair[0] = 35;
		pair[1] = 41;
		tileSwaps.addElement(pair);
		pair = new byte[2];
		pair[0] = 36;
		pair[1] = 42;
		tileSwaps.addElement(pair);
	}
}
