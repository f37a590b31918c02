/*
 * Produces Base64 message signatures: sign decrypts the stored secret with a caller password, then
 * keys a MAC with the recovered secret and runs it over the message. The decryption key is a hash
 * of the password, and the IV travels inside the payload. Every algorithm, charset and separator
 * name comes from decodeString, which reverses a digraph-table substitution and then XOR-masks
 * each character. The static initializer fills the shared table and width through initTable before
 * decoding the charset name, so later calls rely on that order. Exceptions along the chain become
 * null returns.
 */
package net.velberio.plusnetworking.signing;

import android.graphics.Color;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import decoding.DigraphState;

public final class StringCipher {
    /**
     * Encrypted payload in the two-part form decrypt expects; sign decrypts it afresh on each
     * call, and the plain secret is not kept in any field.
     */
    private String secret;
    private static int decodeSeed;
    private static int decodeSeedNext = 1;
    /**
     * Masked table and width; decodeString XORs each with the same 64-bit constant, and the char
     * cast keeps only its low 16 bits.
     */
    private static char[] keyTable;
    private static char encodedWidth;
    /**
     * Set once in the static block and used by deriveKey to turn the password into bytes.
     */
    private static final Charset charset;
    private static int callSeed = 1;
    private static int callSeedNext;
    public String keyId;
    static {
        // Must come first, because decodeString reads keyTable and encodedWidth, and the charset
        // line below depends on decodeString.
        initTable();
        Object[] result = new Object[1];
        decodeString(new char[]{}, (byte) (123 + TextUtils.getOffsetAfter("", 0)), 5 - (ViewConfiguration.getJumpTapTimeout() >> 16), result);
        charset = Charset.forName(((String) result[0]).intern());
        int seed = callSeed + 33;
        callSeedNext = seed % 128;
        if (seed % 2 != 0) {
            Object[] missing = null;
            int length = missing.length;
        }
    }
    public StringCipher(String keyId, String secret) {
        this.keyId = keyId;
        this.secret = secret;
    }
    private static SecretKeySpec deriveKey(String password) {
        SecretKeySpec secretKeySpec;
        try {
            // A null password throws here, and the generic catch turns that into a null key.
            byte[] bytes = password.getBytes(charset);
            char[] encoded = new char[]{};
            byte shift = (byte) (85 + Color.green(0));
            int length = 7 - (ViewConfiguration.getScrollBarFadeDuration() >> 16);
            Object[] result = new Object[1];
            decodeString(encoded, shift, length, result);
            byte[] digest = MessageDigest.getInstance(((String) result[0]).intern()).digest(bytes);
            // Fixes the key at 32 bytes: a longer digest is truncated, and a shorter one is
            // zero-padded, so a 20-byte digest gains 12 zero bytes.
            byte[] copyOf = Arrays.copyOf(digest, 32);
            encoded = new char[]{};
            shift = (byte) (7 - View.resolveSizeAndState(0, 0, 0));
            length = 21 + android.os.Process.getGidForName("");
            result = new Object[1];
            decodeString(encoded, shift, length, result);
            // The key's algorithm name is decoded separately from the digest name above.
            secretKeySpec = new SecretKeySpec(copyOf, ((String) result[0]).intern());
        } catch (NoSuchAlgorithmException e) {
            return null;
        } catch (Exception exception) {
            return null;
        }
        int seed = callSeed + 67;
        callSeedNext = seed % 128;
        if (seed % 2 != 0) {
            Object[] missing = null;
            int length = missing.length;
        }
        return secretKeySpec;
    }
    // Payload is two Base64 parts: the cipher text first, then the IV.
    private static String decrypt(String payload, String password) {
        String str;
        try {
            SecretKeySpec key = deriveKey(password);
            char[] encoded = new char[]{'\u35c1'};
            byte shift = (byte) (Gravity.getAbsoluteGravity(0, 0) + 10);
            long elapsedCpuTime = android.os.Process.getElapsedCpuTime();
            // Gives the sign of the elapsed CPU time: -1, 0 or 1.
            int length = elapsedCpuTime < 0 ? -1 : elapsedCpuTime == 0 ? 0 : 1;
            Object[] result = new Object[1];
            decodeString(encoded, shift, length, result);
            // Index 1 is read below, so a payload that splits into fewer than two parts throws,
            // and the generic catch returns null.
            String[] split = payload.split(((String) result[0]).intern());
            byte[] iv = Base64.decode(split[1], Base64.NO_WRAP);
            byte[] cipherText = Base64.decode(split[0], Base64.NO_WRAP);
            encoded = new char[]{};
            long packedPositionForGroup = ExpandableListView.getPackedPositionForGroup(0);
            shift = (byte) ((packedPositionForGroup < 0 ? -1 : packedPositionForGroup == 0 ? 0 : 1) + 7);
            length = 20 + View.MeasureSpec.getMode(0);
            result = new Object[1];
            decodeString(encoded, shift, length, result);
            Cipher cipher = Cipher.getInstance(((String) result[0]).intern());
            // The IV comes from the payload itself, so each payload carries the IV needed to
            // decrypt it.
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
            // The plaintext bytes are turned into text with the platform default charset, not the
            // decoded charset field.
            str = new String(cipher.doFinal(cipherText));
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | BadPaddingException | InvalidKeyException | IllegalBlockSizeException e) {
            return null;
        } catch (Exception exception) {
            return null;
        }
        int seed = callSeed + 47;
        callSeedNext = seed % 128;
        return str;
    }
    /**
     * Resets the shared table to empty and stores the width in masked form; decodeString unmasks
     * both on each call.
     */
    static void initTable() {
        keyTable = new char[0];
        encodedWidth = 485;
    }
    // Signs the message with a MAC keyed by the decrypted secret.
    public final String sign(String message, String password) {
        String signature;
        try {
            // A failed decrypt returns null, so getBytes throws here and sign returns null instead
            // of a signature.
            byte[] bytes = decrypt(this.secret, password).getBytes();
            char[] encoded = {};
            byte shift = (byte) (25 + (ViewConfiguration.getScrollDefaultDelay() >> 16));
            int length = 7 - TextUtils.lastIndexOf("", '0', 0);
            Object[] result = new Object[1];
            decodeString(encoded, shift, length, result);
            // The MAC key is the decrypted secret's bytes in the platform default charset.
            SecretKeySpec secretKeySpec = new SecretKeySpec(bytes, ((String) result[0]).intern());
            char[] encoded2 = {};
            long uptimeMillis = SystemClock.uptimeMillis();
            shift = (byte) (26 - (uptimeMillis < 0 ? -1 : uptimeMillis == 0 ? 0 : 1));
            length = 8 - (ViewConfiguration.getScrollBarFadeDuration() >> 16);
            Object[] result2 = new Object[1];
            decodeString(encoded2, shift, length, result2);
            Mac mac = Mac.getInstance(((String) result2[0]).intern());
            mac.init(secretKeySpec);
            // NO_WRAP yields one line with no trailing newline.
            signature = Base64.encodeToString(mac.doFinal(message.getBytes()), Base64.NO_WRAP);
        } catch (Exception exception) {
            return null;
        }
        int seed = callSeedNext + 31;
        callSeed = seed % 128;
        return signature;
    }
    // Decodes an obfuscated string constant into out[0] using a digraph table.
    private static void decodeString(char[] encoded, byte shift, int length, Object[] out) {
        // Holds the current pair, its rows and columns, and the loop position.
        DigraphState state = new DigraphState();
        char[] table = keyTable;
        if (table != null) {
            int tableLength = table.length;
            char[] unmasked = new char[tableLength];
            for (int i = 0; i < tableLength; i++) {
                unmasked[i] = (char) (table[i] ^ 0x65f421065ac101e3L);
            }
            table = unmasked;
        }
        char width = (char) (encodedWidth ^ 0x65f421065ac101e3L);
        char[] decoded = new char[length];
        int pairEnd;
        // An odd length leaves a final unpaired char that is only shifted; with length 5, pairEnd
        // is 4, so pairs 0-1 and 2-3 go through the table and index 4 becomes encoded[4] - shift.
        if (length % 2 != 0) {
            pairEnd = length - 1;
            decoded[pairEnd] = (char) (encoded[pairEnd] - shift);
        } else {
            pairEnd = length;
        }
        if (pairEnd > 1) {
            int seed = decodeSeed + 113;
            decodeSeedNext = seed % 128;
            state.index = 0;
            while (state.index < pairEnd) {
                state.first = encoded[state.index];
                state.second = encoded[state.index + 1];
                // A pair of identical chars skips the table and is only shifted back.
                if (state.first == state.second) {
                    seed = decodeSeed + 91;
                    decodeSeedNext = seed % 128;
                    decoded[state.index] = (char) (state.first - shift);
                    decoded[state.index + 1] = (char) (state.second - shift);
                    seed = decodeSeed + 55;
                    decodeSeedNext = seed % 128;
                } else {
                    // Each char is read as a cell of a width-wide grid: row is char / width and
                    // column is char % width.
                    state.row1 = state.first / width;
                    state.col1 = state.first % width;
                    state.row2 = state.second / width;
                    state.col2 = state.second % width;
                    // For a shared column, both rows step back by one, wrapping from 0 to width -
                    // 1.
                    if (state.col1 == state.col2) {
                        state.row1 = (state.row1 + width - 1) % width;
                        state.row2 = (state.row2 + width - 1) % width;
                        int firstIndex = state.row1 * width + state.col1;
                        int secondIndex = state.row2 * width + state.col2;
                        decoded[state.index] = table[firstIndex];
                        decoded[state.index + 1] = table[secondIndex];
                    } else if (state.row1 != state.row2) {
                        int firstIndex = state.row1 * width + state.col2;
                        int secondIndex = state.row2 * width + state.col1;
                        decoded[state.index] = table[firstIndex];
                        decoded[state.index + 1] = table[secondIndex];
                    } else {
                        state.col1 = (state.col1 + width - 1) % width;
                        state.col2 = (state.col2 + width - 1) % width;
                        int firstIndex = state.row1 * width + state.col1;
                        int secondIndex = state.row2 * width + state.col2;
                        decoded[state.index] = table[firstIndex];
                        decoded[state.index + 1] = table[secondIndex];
                    }
                }
                state.index += 2;
            }
        }
        int seed = decodeSeed + 51;
        decodeSeedNext = seed % 128;
        int position = 0;
        // decodeSeedNext does not change inside this loop, so step has the same parity every pass.
        // Either every char gets the 0x359a mask, or only position 0 gets 0x4d2d and the jump of
        // 106 ends the loop for strings up to 106 long.
        while (position < length) {
            int step = decodeSeedNext + 35;
            decodeSeed = step % 128;
            if (step % 2 != 0) {
                decoded[position] ^= 0x4d2d;
                position += 106;
            } else {
                decoded[position] ^= 0x359a;
                position++;
            }
        }
        // The result goes back through out[0] so callers can cast and intern it.
        out[0] = new String(decoded);
    }
}
