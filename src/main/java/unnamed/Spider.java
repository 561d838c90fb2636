/*
 * Enemy whose sprite width, hit radius and detection range come from mutable static fields, so
 * changing one affects every spider.
 */
package unnamed;

public final class Spider extends Enemy {
	public static int spriteWidth = 58;
	public static int detectRange = 375;
	public static int hitRadius = 22;

	public final int getSpriteWidth() {
		return spriteWidth;
	}

	public final int getHitRadius() {
		return hitRadius;
	}

	public final int getDetectRange() {
		return detectRange;
	}
}
