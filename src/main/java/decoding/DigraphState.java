/*
 * Holds a position, a pair of values, and a row and column for each.
 */
package decoding;

/**
 * Loop state of StringCipher.decodeString.
 */
public class DigraphState {
    public int index;
    public int first;
    public int second;
    public int row1;
    public int col1;
    public int row2;
    public int col2;
}
