/*
 * Loads a group of keyframe sprites that share one palette, plus named animations built from those
 * frames, and looks animations up by name in this set and then in its parents. The constructor
 * reads frames, palette and animations in that order from two streams and closes each one. A read
 * error is printed, not thrown, which leaves the set partly filled.
 */
package unnamed;

import java.io.DataInputStream;

public final class AnimationSet {

	//
	// Animation Sets:
	//
	// A set of sequences and a set of sprites used in those sequences.
	// Sprites all use the same palette.
	//

	private AnimationSet[] parents;
	private int parentCount;
	private Formation[] animations;
	private int animationCount;
	private int frameCount;
	private Sprite[] frames;
	private Palette palette;

	public AnimationSet(DataInputStream frameSet, DataInputStream animSet, AnimationSet[] parents) {
		this.parents = parents;
		parentCount = (this.parents == null) ? 0 : this.parents.length;
		// A null frame stream gives an empty set that can still find animations through its
		// parents.
		if (frameSet == null) {
			frameCount = animationCount = 0;
			return;
		}

		try {
			// load keyframes
			frameCount = frameSet.readByte();
			frames = new Sprite[frameCount];
			for (int id = 0; id < frameCount; id++)
				frames[id] = new Sprite(frameSet, false);

			// load palette
			palette = new Palette(frameSet);
			for (int id = 0; id < frameCount; id++)
				frames[id].palette = palette;
			frameSet.close();

			// load animations
			animationCount = animSet.readByte();
			animations = new Formation[animationCount];
			for (int id = 0; id < animationCount; id++)
				animations[id] = new Formation(animSet, frames);
			animSet.close();

		} catch (Exception err) {
			err.printStackTrace();
			System.out.println(":: Critical when loading animations");
		}
	}

	/**
	 * Titles must match exactly. Parents are searched in array order, each one recursively, and
	 * the first hit wins; null is returned when no set has the name.
	 */
	public final Formation findAnimation(String animationID) {
		for (int id = 0; id < animationCount; id++)
			if (animations[id].title.compareTo(animationID) == 0)
				return animations[id];

		Formation result = null;
		int id = 0;
		while (result == null && id < parentCount) {
			result = parents[id].findAnimation(animationID);
			id++;
		}
		return result;
	}
}
