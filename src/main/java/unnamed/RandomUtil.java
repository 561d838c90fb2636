package unnamed;

import java.util.Random;

public final class RandomUtil {
  public static final Random random;
  
  static {
    random = new Random(System.currentTimeMillis());
  }
  
  /**
   * Returns a non-negative random int below the absolute
   * value of the given limit.
   *
   * @param limit upper bound
   * @return random int below limit
   */
  public static int randomBelow(int limit) {
    //Return 0 if limit is zero
    if (limit == 0) {
      return 0;
    }
    // Clearing the sign bit keeps the result non-negative; a negative limit still gives a value
    // below its absolute value.
    return ((random.nextInt() << 1) >>> 1) % limit;
  }
  
  public static int randomIndex(int limit) {
    //Return 0 if limit is zero
    if (limit == 0) {
      return 0;
    }
    // Doubling the limit avoids overflow issues in the modulo and the final shift halves back.
    // The sign of the random value is kept, so the result runs from -(limit-1) to limit-1: a
    // displacement either way, which Texture reflects back into its colour range.
    return ((((random.nextInt() >>> 1) << 1) % (limit << 1)) >> 1);
  }
}
