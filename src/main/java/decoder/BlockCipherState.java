/*
 * Public mutable fields carry a position and a left and right half between steps; nothing here
 * updates them, so callers own their values.
 */
package decoder;

/**
 * Loop state of PlusNetworking.decodeBlocks. The code's hidden strings are not decoded in this
 * project, so the key schedule and round function are not written and refuse to run.
 */
public class BlockCipherState {
    public int index;
    public int left;
    public int right;

    /**
     * Both helpers throw on every call, so neither roundKeys nor half is ever read or changed.
     */
    public static void scheduleKey(int[] roundKeys) {
        throw new UnsupportedOperationException("hidden strings are not decoded in this project");
    }

    public static int roundFunction(int half) {
        throw new UnsupportedOperationException("hidden strings are not decoded in this project");
    }
}
