/*
 * Maps char keys to int values by open addressing with double hashing, in a fixed prime-sized
 * table that never grows and has no removal; a slot holding char 0 counts as empty.
 */
package unnamed;

/**
 * Class representing simple associative array.
 * 
 * Keys: char Values: int
 * 
 */
public final class CharHashtable {

    private static int[] PRIME_SIZES = { 17, 37, 67, 131, 257, 521, 1031, 2053, 4099 };

    private char[] keys;
    private int[] values;
    private int capacity;

    /**
     * Creates hashtable with a prime capacity of at least twice the specified number of items.
     * 
     * @param expectedItemsCount
     */
    public CharHashtable(int expectedItemsCount) {

        // For example, 20 expected items need 40 slots, so the first prime not below that, 67, is
        // chosen. More than 2049 items run past the list and throw.
        int minCapacity = 2 * expectedItemsCount;
        int index = 0;
        while (index < PRIME_SIZES.length && minCapacity > PRIME_SIZES[index])
            ++index;

        if (index >= PRIME_SIZES.length)
            throw new RuntimeException("While creating CharHashtable: Specified capacity is too big!");
        this.capacity = PRIME_SIZES[index];

        this.keys = new char[this.capacity];
        this.values = new int[this.capacity];
    }

    /**
     * Adds char key with its value.
     */
    public final void put(char key, int value) {

        int probe = key % this.capacity;
        for (int triesCount = 0; triesCount < this.capacity; ++triesCount) {

            if (this.keys[probe] == 0) {
                this.keys[probe] = key;
                this.values[probe] = value;
                return;

            }

            // The step key % (capacity - 1) + 1 lies between 1 and capacity - 1, so with a prime
            // capacity the probe visits every slot before repeating. A key that is already present
            // is not replaced but stored again further along.
            probe = (probe + (key % (this.capacity - 1) + 1)) % this.capacity;
        }

        throw new RuntimeException("While inserting (" + key + ", " + value + "): table is full!");
    }

    /**
     * Gets value for specified key.
     */
    public final int get(char key) {

        // The search stops at an empty slot or after capacity probes, and it throws rather than
        // returning a default when the key is absent.
        int probe = key % this.capacity;
        int triesCount = 0;
        do {

            if (this.keys[probe] == key)
                return this.values[probe];

            ++triesCount;
            probe = (probe + (key % (this.capacity - 1) + 1)) % this.capacity;
        } while (this.keys[probe] != 0 && triesCount != this.capacity);

        throw new RuntimeException("While searching for " + key + ": key not found!");
    }
}
