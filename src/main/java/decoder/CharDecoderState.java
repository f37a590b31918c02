/*
 * Two public counters, a length and a position, set and advanced by callers.
 */
package decoder;

/**
 * Loop state of PlusNetworking.decodeChars.
 */
public class CharDecoderState {
    public int length;
    public int index;
}
