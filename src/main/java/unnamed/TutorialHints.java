/*
 * Static tutorial script of 32 slots, each with an optional text, a delay and a flag value. Each
 * onHit advances hintIndex cyclically and loads that slot's delay. A slot with text also sets
 * hintPosition to 178. The static initializer starts hintIndex at -1, so the first hit selects
 * slot 0. isAlive always reports false, and onDestroy does nothing.
 */
package unnamed;

public final class TutorialHints implements CollisionListener {

    public static final StringBuffer[] hintTexts;
    public static final short[] hintDelays;
    public static final int[] hintFlags;
    public static short currentDelay;
    public static short hintIndex;
    public static short hintPosition;

    @Override
    public final void onHit(CaveGame game, ObjectData other) {
        hintIndex++;

        // After slot 31 the index wraps back to 0.
        if (hintIndex >= hintTexts.length) {
            hintIndex = 0;
        }

        // The delay is loaded even for slots without text.
        currentDelay = hintDelays[hintIndex];

        // A slot without text leaves hintPosition as it was.
        if (hintTexts[hintIndex] != null) {
            hintPosition = 178;
        }
    }

    @Override
    public final void onDestroy(CaveGame game, ObjectData other) {
    }

    @Override
    public final boolean isAlive() {
        return false;
    }

    static {
        // Slots not assigned below stay null. hintDelays and hintFlags also hold 32 entries each,
        // one per slot.
        hintTexts = new StringBuffer[32];
        hintTexts[0] = new StringBuffer("welcome to the 3d diamond fever training tutorial");
        hintTexts[1] = new StringBuffer("first steering. right or 6 rolls your wagon to the right");

        hintDelays = new short[]{10000, 10000, 3000, 10000, 3000, 10000, 10000, 2000, 2000, 10000, 10000, 10000, 10000, 10000,
                    4000, 3000, 3500, 10000, 4000, 4000, 10000, 1000, 1000, 4000, 1000, 1000, 10000, 3000, 2000, 10000,
                    500, 1000};

        hintTexts[3] = new StringBuffer("left or 4 rolls to the left");
        hintTexts[5] = new StringBuffer("up or 2 accelerates");
        hintTexts[6] = new StringBuffer("down or 8 slows down");
        hintTexts[7] = new StringBuffer("blue diamond gives you one point");
        hintTexts[8] = new StringBuffer("red one gives you three points");
        hintTexts[9] = new StringBuffer("hour glass gives you time bonus");
        hintTexts[10] = new StringBuffer("ammo box supplies you with ammo");
        hintTexts[11] = new StringBuffer("savepoint remembers your position, if you die, you will start again from there");
        hintTexts[13] = new StringBuffer("look at signs, they warn you about traps on the track");
        hintTexts[14] = new StringBuffer("roll left or right to run through broken rails");
        hintTexts[17] = new StringBuffer("slow down to avoid running out from the track on double sharps");
        hintTexts[20] = new StringBuffer("turn left or right to lead your wagon on crossroads");
        hintTexts[23] = new StringBuffer("remember, some of ways can be dead ends, generally, avoid them");
        hintTexts[26] = new StringBuffer("accelerate to run through the abyss");
        hintTexts[28] = new StringBuffer("except traps on the track, you will encounter some enemies. press fire or 5 to use your gun and clean path from skeletons, ghosts, spiders and devils");
        hintTexts[31] = new StringBuffer("good luck!");

        // Each flag value is a single bit except 320, which combines 256 and 64.
        hintFlags = new int[]{0, 0, 32, 0, 4, 2, 64, 32, 4, 0,
                    0, 0, 64, 64, 4, 32, 2, 0, 64, 64,
                    0, 4, 4, 0, 4, 32, 0, 2, 32, 64,
                    320, 0};

        currentDelay = 0;

        hintIndex = -1;
        // hintPosition stays 128 until a hit reaches a slot with text.
        hintPosition = 128;
    }
}
