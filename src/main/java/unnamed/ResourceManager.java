package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;

/**
 * Holds up to five resource pools, each a Hashtable keyed by resource name; a pool id indexes
 * pools and poolInUse and is taken from freeIds.
 */
public final class ResourceManager {
	private boolean[] poolInUse = new boolean[5];
	private Vector freeIds;
	private static ResourceManager instance;
	private Hashtable[] pools = new Hashtable[5];
	private Hashtable resourcesInfo;

	private ResourceManager() {
		// Create a Vector that will hold free pool ids
		freeIds = new Vector(5);
		for (short i = 0; i < 5; i++) {
			poolInUse[i] = false;
			freeIds.addElement(new Short(i));
		}
	}

	/**
	 * Throws when the pool id is out of range or not yet created, when the name or object is null,
	 * or when the name is already present in the pool.
	 */
	public final void addResource(short poolId, String resName, Object resource) {
		// Check to prevent adding resources to pool that doesn't exist
		if (poolId < 0 || poolId >= pools.length || pools[poolId] == null) {
			throw new RuntimeException("Attempt to add resource " + resName +
				" to empty pool with id: " + poolId + ".");
		}
		if (resName == null) {
			throw new RuntimeException("ResourceName can't be null.");
		}
		if (resource == null) {
			throw new RuntimeException("Can't add null object. Resource name: " + resName);
		}
		// Put data into pool, mapping it on resource name
		if (pools[poolId].containsKey(resName)) {
			throw new RuntimeException("Key " + resName + " alredy exists in pool.");
		}
		pools[poolId].put(resName, resource);
	}

	/**
		Starts loading of a resources pool and returns the thread, in which the loading is done.
		Should be called only internally.
		@param resourcesRequester ResourceListener, which onResourcesLoadingProgress() will be
			called. Can't be null.
		@param resourcesIndexFile FileName of the file with resources info
		@param resourcesPerProgress Specifies how often onResourcesLoadingProgress event will be
			generated. Use -1 for getting this event only when entire pool has been loaded.
	*/
	private Thread startPoolLoading(final ResourceListener resourcesRequester,
		final String resourcesIndexFile, final short resourcesPerProgress) {
		if (resourcesRequester == null) {
			throw new RuntimeException("You can't pass null as resourcesRequester! " +
				"How would you know what's the id of created pool?");
		}
		try {
			// Find a free resources pool
			final short newPoolId = ((Short) freeIds.elementAt(0)).shortValue();

			// Now create a Thread, that will do resources loading,
			// and pass newPoolId to it
			Thread res = new Thread(new Runnable() {
				private String filePath = resourcesIndexFile;
				private short stepSize = resourcesPerProgress;
				private short poolId = newPoolId;
				private ResourceListener requester = resourcesRequester;

				private Object createEntry(String resName, String resType,
					String resPath, String resParams) {
					return ResourceManager.createResource(poolId, resName, resType, resPath,
						resParams, requester);
				}

				public final void run() {
					ResourceLineReader resLineReader = null;

					try {
						// Open file, specified by filePath
						resLineReader = new ResourceLineReader(filePath);

						// Find, how many entries this resources pool will contain
						String resCountString;

						// Blank lines and lines starting with '#' are skipped; readLine returning
						// null at end of file would throw here and be reported as a -1 progress
						// event.
						do {
							resCountString = resLineReader.readLine();
						} while (resCountString.equals("") || resCountString.charAt(0) ==
							'#');
						short resCount;

						try {
							resCount = Short.parseShort(resCountString);
						} catch (NumberFormatException e) {
							throw new RuntimeException("Wrong file format: " +
								resCountString + " is not a number.");
						}

						String name, type, path, params;
						int currentResNum = 0;

						// Each entry is three significant lines: name, type with optional
						// space-separated params, then path.
						for (int i = 0; i < resCount; i++, currentResNum++) {
							do {
								name = resLineReader.readLine();
							} while (name.equals("") || name.charAt(0) == '#');
							do {
								type = resLineReader.readLine();
							} while (type.equals("") || type.charAt(0) == '#');
							int paramsStart;

							// "IMG" or "SIMPLE_SPRITE 4" both work; a trailing space with nothing
							// after it leaves params empty and the type unchanged.
							if ((paramsStart = type.indexOf(" ")) == -1 ||
								paramsStart + 1 >= type.length()) {
								params = "";
							} else {
								params = type.substring(paramsStart + 1);
								type = type.substring(0, paramsStart);
							}
							do {
								path = resLineReader.readLine();
							} while (path.equals("") || path.charAt(0) == '#');

							// Extract resource info and store it in resourcesInfo
							int endPos;

							// A type ending in '@' is stored without the '@' and also registered
							// in resourcesInfo under "poolId@name", e.g. "2@hero".
							if ((endPos = type.length()) > 0 && type.charAt(endPos - 1) == '@') {
								type = type.substring(0, endPos - 1);
								if (ResourceManager.getResourcesInfo(ResourceManager.this) == null) {
									ResourceManager.setResourcesInfo(ResourceManager.this, new Hashtable());
								}
								if (ResourceManager.getResourcesInfo(ResourceManager.this).put(
									poolId + "@" + name, new Object() {
								}) != null) {
									throw new RuntimeException("Key " + poolId + "@" +
										name + " alredy exists in resourcesInfo.");
								}
							}
							// Types this device does not play (AMR, SP_MIDI) and unreadable images
							// come back null and are left out of the pool.
							Object entry = createEntry(name, type, path, params);
							if (entry != null) {
								ResourceManager.getInstance().addResource(poolId, name, entry);
							}
							// Progress fires on the first resource and every stepSize-th after,
							// e.g. stepSize 5 with 12 resources gives 0, 41 and 83 percent; the
							// final 100 is sent separately.
							if (stepSize != -1 && currentResNum % stepSize == 0) {
								requester.onResourcesLoadingProgress(poolId,
									(short) (100 * currentResNum / resCount), null);
							}
						}
						// Marks the pool not in use once loading succeeds; the pool id itself is
						// not returned to freeIds, so each of the five ids is handed out once.
						ResourceManager.releasePool(ResourceManager.this, poolId);
						requester.onResourcesLoadingProgress(poolId, (short) 100,
							null);
					} catch (IOException e) {
						// Every failure, including Errors, is reported as progress -1 with a
						// message instead of being rethrown from the loading thread.
						requester.onResourcesLoadingProgress(poolId, (short) -1,
							"IOException has been thrown while reading from " + filePath +
							": " + e.getMessage());
					} catch (Error e) {
						requester.onResourcesLoadingProgress(poolId,
							(short) -1, e.toString() + ": " +
							((e.getMessage() != null) ? e.getMessage() : "no message"));
					} catch (Exception e) {
						requester.onResourcesLoadingProgress(poolId,
							(short) -1, e.toString() + ": " + ((e.getMessage() != null) ?
							e.getMessage() : "no message"));
					} finally {
						// Close stream, if it was opened
						if (resLineReader != null) {
							resLineReader.close();
						}
					}
				}
			});

			// Now that Thread is ready, we should associate it with a pool in ID registry
			freeIds.removeElementAt(0);

			// Create the pool before loading starts, so that resources can be inserted into it
			pools[newPoolId] = new Hashtable();
			poolInUse[newPoolId] = true;
			res.start();
			return res;
		} catch (ArrayIndexOutOfBoundsException e) {
			resourcesRequester.onResourcesLoadingProgress((short) -1, (short) -1,
				"Maximum number of resources pools exceeded.");
		}
		return null;
	}

	/**
		Loads a pool of resources, with specified frequency of feedback,
		and waits until loading is complete.
		@param resourcesRequester ResourceListener, which onResourcesLoadingProgress() will be
			called. Can't be null.
		@param resourcesIndexFile FileName of the file with resources info
		@param resourcesPerProgress Specifies how often onResourcesLoadingProgress event will be
			generated. Use -1 for getting this event only when entire pool has been loaded.
	*/
	public final void loadPoolAndWait(ResourceListener resourcesRequester,
		String resourcesIndexFile,
		short resourcesPerProgress) {
		// Blocks the caller until the loader thread ends; failures arrive through the listener,
		// not as exceptions here.
		Thread thread = startPoolLoading(resourcesRequester, resourcesIndexFile,
			resourcesPerProgress);

		// No thread was started; the requester has already been notified
		if (thread == null) {
			return;
		}
		try {
			thread.join();
		} catch (InterruptedException e) {
			throw new RuntimeException("Resources loading thread has been interrupted!");
		}
	}

	/**
		Starts loading of a resources pool and returns the thread, in which the loading is done.
		Feedback will be emitted each 5 resources.
		@param resourcesRequester ResourceListener, which onResourcesLoadingProgress() will be
			called. Can't be null.
		@param resourcesIndexFile FileName of the file with resources info
	*/
	public final Thread loadPoolAsync(ResourceListener resourcesRequester,
		String resourcesIndexFile) {
		return startPoolLoading(resourcesRequester, resourcesIndexFile, (short) 5);
	}

	/**
		Loads a pool of resources. Feedback will be emitted each 5 resources.
		@param resourcesRequester ResourceListener, which onResourcesLoadingProgress() will be
			called. Can't be null.
		@param resourcesIndexFile FileName of the file with resources info
	*/
	public final void loadPool(ResourceListener resourcesRequester,
		String resourcesIndexFile) {
		loadPoolAndWait(resourcesRequester, resourcesIndexFile, (short) 5);
	}

	public static ResourceManager getInstance() {
		if (instance == null) {
			instance = new ResourceManager();
		}
		return instance;
	}

	public final Object getResource(String resKey, short resPool) {
		// The same range and existence check as isPoolEmpty, but with a message naming the key.
		if (resPool < 0 || resPool >= pools.length || pools[resPool] == null) {
			throw new RuntimeException("Attempt to get resource '" + resKey +
				"' from non-existing pool (" + resPool + ").");
		}
		try {
			// Hashtable.get throws NullPointerException on a null key, which is turned into a
			// clearer message.
			return pools[resPool].get(resKey);
		} catch (NullPointerException e) {
			throw new RuntimeException("Specified key can't be null.");
		}
	}

	public final Enumeration getPoolKeys(short resPool) {
		if (isPoolEmpty(resPool)) {
			throw new RuntimeException("Attempt to access an empty pool with id: " + resPool + ".");
		}
		return pools[resPool].keys();
	}

	private boolean isPoolEmpty(short resPool) {
		return (resPool < 0 || resPool >= pools.length || pools[resPool] == null);
	}

	private void markPoolFree(short resPool) {
		poolInUse[resPool] = false;
	}

	/**
	 * Returns null for an unreadable image, for AMR, and for SP_MIDI; IO and media failures of
	 * sound types are rethrown. Unrecognised types go to the requester.
	 */
	public static Object createResource(short poolId, String resName, String resType,
	  String resPath, String resParams, ResourceListener requester) {
		Object res;

		if (resType.equals("IMG")) {
			try {
				return Image.createImage(resPath);
			} catch (IOException e) {
				return null;
			}
		} else if (resType.equals("SIMPLE_SPRITE")) {
			try {
				// A non-numeric params value throws NumberFormatException, which propagates to the
				// loading thread and ends the load with -1.
				int imgsInRow = Integer.parseInt(resParams);
				Image img = Image.createImage(resPath);
				return new AnimatedSprite(img, imgsInRow);
			} catch (IOException e) {
				return null;
			}
		} else if (resType.equals("FONT")) {
			try {
				int imgsInRow = Integer.parseInt(resParams);
				Image img = Image.createImage(resPath);
				return new AnimatedSprite(img, imgsInRow);
			} catch (IOException e) {
				return null;
			}
		} else if (resType.equals("WAV") || resType.equals("AMR") ||
				resType.equals("MIDI") || resType.equals("SP_MIDI")) {
			try {
				if (resType.equals("WAV")) {
					PoolRegistry poolRegistry = PoolRegistry.getInstance();

					// Parameters must still be a number
					Integer.parseInt(resParams);
					return poolRegistry.getLastIndex();
				} else if (resType.equals("AMR")) {
					return null;
				} else if (resType.equals("MIDI")) {
					return MusicPlayer.loadTrack(resPath);
				}
			} catch (IOException e) {
				throw new RuntimeException("IO Exception: " + e.getMessage());
			} catch (MediaException e) {
				throw new RuntimeException("Media Exception: " + e.getMessage());
			}
		} else {
			if (requester != null &&
				(res = requester.loadUnknownResource(poolId, resName, resType,
				resPath, resParams)) != null) {
				return res;
			}
		}
		return null;
	}

	public static Hashtable getResourcesInfo(ResourceManager rm) {
		return rm.resourcesInfo;
	}

	public static Hashtable setResourcesInfo(ResourceManager rm, Hashtable ri) {
		rm.resourcesInfo = ri;
		return ri;
	}

	/**
	 * Static access is used by the loader's inner Runnable.
	 */
	public static void releasePool(ResourceManager rm, short pool) {
		rm.markPoolFree(pool);
	}
}
