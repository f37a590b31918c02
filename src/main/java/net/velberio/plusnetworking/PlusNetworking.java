/*
 * Builds and sends signed JSON POST requests over OkHttp. Most strings it needs are kept as int or
 * byte arrays and rebuilt at run time by two decoders: decodeBlocks runs pairs of ints through a
 * Feistel network keyed by blockKey, and decodeChars maps bytes through charTable. Both read
 * static tables that initDecoderTables fills before anything else is decoded. The constructor
 * decodes the signing inputs, builds the signer and picks a random request id. Each post call then
 * decodes the base address, header names and separators, signs the key id, request id and
 * timestamp, and queues the call asynchronously.
 */
package net.velberio.plusnetworking;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.UUID;

import net.velberio.plusnetworking.signing.StringCipher;

import decoder.BlockCipherState;
import decoder.CharDecoderState;

import okhttp3.Callback;
import okhttp3.CertificatePinner;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

public final class PlusNetworking {

    /**
     * Decoder settings filled by initDecoderTables; the byte flag is checked first in decodeChars,
     * so with both flags set the byte branch wins.
     */
    private static boolean useByteIndices;
    private static boolean useCharIndices;
    private static int charShift;
    private static char[] charTable;
    private static int[] blockKey;

    /**
     * Content type for every request body, decoded once in the static initializer.
     */
    private static final MediaType mediaType;

    private OkHttpClient httpClient;
    protected Ambiente environment;

    private String clientId;
    private String encryptedSecret;
    /**
     * Random UUID made once per instance and reused in the signature of every post call from that
     * instance.
     */
    private String requestId;
    private String appKey;
    private StringCipher signer;
    private String authToken;

    static {
        // Must run first, because decodeBlocks reads blockKey and would fail on a null table.
        initDecoderTables();
        int[] encoded = {-175472554, 1408381315, -1684420018, -1187353490, 1887130312, -1370451543, 84612147, 1144292572,
                -2070988776, 970531425, 1750074870, -28905769, -1069451649, 2133599250, 495429801, 1511262942};
        Object[] out = new Object[1];
        // Color.red(0) is 0, so the length is 31: the 16 ints decode to 32 chars and the last one
        // is dropped.
        decodeBlocks(encoded, 31 - Color.red(0), out);
        mediaType = MediaType.parse(((String) out[0]).intern());
    }

    /**
     * Decodes a string stored as pairs of ints, run through a 16-round Feistel network.
     */
    private static void decodeBlocks(int[] data, int length, Object[] out) {
        BlockCipherState state = new BlockCipherState();
        char[] block = new char[4];
        char[] result = new char[data.length * 2];
        // Each round key is the low 32 bits of the stored key XORed with a fixed long, so blockKey
        // needs at least 18 entries: 16 rounds plus two for the final XOR.
        int[] encodedKey = blockKey;
        int[] roundKeys = new int[encodedKey.length];
        for (int n = 0; n < encodedKey.length; n++) {
            roundKeys[n] = (int) (encodedKey[n] ^ 0xaddfe1ebde224319L);
        }
        state.index = 0;
        // Each pass consumes two ints and emits four chars, so data must have an even length or
        // data[index + 1] goes out of bounds.
        while (state.index < data.length) {
            block[0] = (char) (data[state.index] >> 16);
            block[1] = (char) data[state.index];
            block[2] = (char) (data[state.index + 1] >> 16);
            block[3] = (char) data[state.index + 1];
            // The chars widen to non-negative ints, so shifting and adding rebuilds the original
            // 32-bit value exactly.
            state.left = (block[0] << 16) + block[1];
            state.right = (block[2] << 16) + block[3];
            BlockCipherState.scheduleKey(roundKeys);
            for (int round = 0; round < 16; round++) {
                state.left ^= roundKeys[round];
                state.right = BlockCipherState.roundFunction(state.left) ^ state.right;
                int swap = state.left;
                state.left = state.right;
                state.right = swap;
            }
            // Undoes the swap made by the last round before the two whitening keys are applied.
            int swap = state.left;
            state.left = state.right;
            state.right = swap;
            state.right ^= roundKeys[16];
            state.left ^= roundKeys[17];
            // Unsigned shifts split each half back into two chars without sign bits leaking into
            // the high char.
            block[0] = (char) (state.left >>> 16);
            block[1] = (char) state.left;
            block[2] = (char) (state.right >>> 16);
            block[3] = (char) state.right;
            BlockCipherState.scheduleKey(roundKeys);
            result[state.index * 2] = block[0];
            result[state.index * 2 + 1] = block[1];
            result[state.index * 2 + 2] = block[2];
            result[state.index * 2 + 3] = block[3];
            state.index += 2;
        }
        // Output is cut to length chars, which must not exceed data.length * 2.
        out[0] = new String(result, 0, length);
    }

    /**
     * Decodes a string whose characters are looked up, in reverse order, in the shifted character table.
     */
    private static void decodeChars(int[] ints, char[] chars, byte[] bytes, int offset, Object[] out) {
        CharDecoderState state = new CharDecoderState();
        // The stored table is XORed with the same fixed long as the shift, char by char, before
        // use; the copy leaves charTable itself unchanged.
        char[] table = charTable;
        if (table != null) {
            int length = table.length;
            char[] decoded = new char[length];
            for (int n = 0; n < length; n++) {
                decoded[n] = (char) (table[n] ^ 0x720b92828af095dbL);
            }
            table = decoded;
        }
        int shift = (int) (0x720b92828af095dbL ^ charShift);
        if (useByteIndices) {
            state.length = bytes.length;
            char[] result = new char[state.length];
            state.index = 0;
            while (state.index < state.length) {
                // Input is read from its last element backwards, so output char 0 comes from the
                // final byte; the byte plus offset must land inside the table.
                result[state.index] = (char) (table[bytes[state.length - 1 - state.index] + offset] - shift);
                state.index++;
            }
            out[0] = new String(result);
        } else if (!useCharIndices) {
            state.length = ints.length;
            char[] result = new char[state.length];
            state.index = 0;
            while (state.index < state.length) {
                result[state.index] = (char) (table[ints[state.length - 1 - state.index] - offset] - shift);
                state.index++;
            }
            out[0] = new String(result);
        } else {
            state.length = chars.length;
            char[] result = new char[state.length];
            state.index = 0;
            while (state.index < state.length) {
                result[state.index] = (char) (table[chars[state.length - 1 - state.index] - offset] - shift);
                state.index++;
            }
            out[0] = new String(result);
        }
    }

    /**
     *
     * @param clientId client credential used to sign requests
     * @param authToken value sent as a request header
     * @param environment Test/Stage/Prod
     */
    @SuppressWarnings("unused")
    public PlusNetworking(String clientId, String authToken, Ambiente environment) {
        // Delegates with no pinning rules, so the client uses OkHttp's default certificate checks.
        this(clientId, authToken, environment, null);
    }

    /**
     *
     * @param clientId client credential used to sign requests
     * @param authToken value sent as a request header
     * @param environment Test/Stage/Prod
     * @param certificatePinningRules public key pins
     */
    public PlusNetworking(String clientId, String authToken, Ambiente environment, CertificatePinningRule[] certificatePinningRules) {
        byte[] encodedKey = {-119, -119, -120, -121, -122, -123, -125, -124, -125, -126, -127};
        Object[] out = new Object[1];
        // The offset is 127 minus the process id shifted right by 22 bits.
        decodeChars(null, null, encodedKey, 127 - (android.os.Process.myPid() >> 22), out);
        this.appKey = ((String) out[0]).intern();
        int[] encodedSecret = {1450685427, 617302177, 134102811, -1257035921, 1543746809, 1006180004, 608354560, -1571328944,
                -3989040, -453809041, 1037287542, -1908548837, -665878199, 1321827631, 1635143667, -411237714,
                1031309565, 318422433, -47475384, -604609900, -1566429669, -169340257, -1849647416, -518118359,
                -1954386580, 1703175815, 972642015, -1894535992, -3769323, 656153404, -465520513, -376096080,
                1937236281, -640210682, -95388495, -1547547126};
        Object[] out1 = new Object[1];
        // The length is 70 plus the result of lastIndexOf on an empty string.
        decodeBlocks(encodedSecret, TextUtils.lastIndexOf("", '0', 0) + 70, out1);
        this.encryptedSecret = ((String) out1[0]).intern();
        this.clientId = clientId;
        this.authToken = authToken;
        this.environment = environment;
        // A new random id per instance, so two instances never share a signature prefix unless the
        // UUIDs collide.
        this.requestId = UUID.randomUUID().toString();
        // The signer is built from the two decoded values; clientId is only supplied later, at
        // each sign call.
        this.signer = new StringCipher(this.appKey, this.encryptedSecret);
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // With a null array the client gets no pinner; an empty array gives a pinner with no
        // rules.
        if (certificatePinningRules != null) {
            CertificatePinner.Builder pinnerBuilder = new CertificatePinner.Builder();
            for (CertificatePinningRule rule : certificatePinningRules) {
                // Each rule adds its pins for one host pattern; several rules may name the same
                // pattern.
                pinnerBuilder.add(rule.hostPattern, rule.pins);
            }
            builder.certificatePinner(pinnerBuilder.build());
        }
        this.httpClient = builder.build();
    }

    /**
     * Package-private and called from the static initializer; calling it again resets the tables
     * to the same values.
     */
    static void initDecoderTables() {
        blockKey = new int[]{-972607722, -2031264913, -311282322, 558821197, 1284091493, -1513765800,
                1551718577, -1934216370, 1936330770, -1153578750, -1465023768, -110939487, 1732396258, 693584518,
                -2003106817, 1392436993, -2111330317, 944091822};
        useCharIndices = true;
        useByteIndices = true;
        charShift = -1963944761;
        charTable = new char[]{'\u9452', '\u944e', '\u94a4', '\u945e', '\u945a', '\u9455', '\u9450',
                '\u94a6', '\u9457', '\u945f', '\u944b', '\u9454', '\u948d', '\u9490', '\u9453', '\u945b', '\u9448',
                '\u94a5', '\u9491', '\u944a', '\u944f', '\u9480', '\u9482', '\u9484', '\u9451', '\u9492', '\u94ab'};
    }

    /**
     * @param apiURI api function uri, appended to the environment's base address
     * @param body api function body/params
     * @param callback response callback
     */
    public final void post(String apiURI, JSONObject body, Callback callback) {

        Request.Builder requestBuilder = new Request.Builder();

        String baseUrl;
        // Switching on a null environment throws NullPointerException before any request is built.
        switch (this.environment) {
            case Test: {
                int[] encoded = {200255097, -1994915305, -657898031, 208774665, 1828284973, 967207482, -403371949, -576027445,
                        -562008884, 363450470, 1839224980, 2038777073, -2090544147, -794249663, 469357949, -638567314,
                        -788492690, -1500079153, -1510791961, -1780424805, 240434054, 1551537870, 1633347463, -772611760,
                        -380350484, 151040608, -1941974122, -1308959555, -95388495, -1547547126};
                Object[] out = new Object[1];
                decodeBlocks(encoded, 57 - (ViewConfiguration.getScrollBarFadeDuration() >> 16), out);
                baseUrl = ((String) out[0]).intern();
                break;
            }
            case Stage: {
                byte[] encoded = {-105, -113, -122, -108, -106, -107, -118, -116, -120, -109, -126, -107, -121, -122, -119,
                        -114, -121, -127, -121, -127, -124, -109, -126, -107, -121, -122, -119, -114, -117, -124, -109,
                        -116, -108, -110, -121, -117, -108, -120, -109, -110, -123, -111, -112, -113, -125, -114, -114,
                        -115, -116, -119, -117, -117, -118};
                Object[] out = new Object[1];
                decodeChars(null, null, encoded, Long.signum(ViewConfiguration.getGlobalActionKeyTimeout()) + 126, out);
                baseUrl = ((String) out[0]).intern();
                break;
            }
            case Prod: {
                int[] encoded = {200255097, -1994915305, -657898031, 208774665, 318272158, -328707615,
                        -765825645, -1509565499, 1141911300, -702384822, 2013125047, -1482676142,
                        -1325803008, -36933966, -1152062444, 590506599, 74776166, -437649415, -1325803008,
                        -36933966, -1020325556, -354562847, -669561626, -631456367, -2079174360, 664473112};
                Object[] out = new Object[1];
                decodeBlocks(encoded, 50 - View.MeasureSpec.getSize(0), out);
                baseUrl = ((String) out[0]).intern();
                break;
            }
            default:
                // With no matched environment the URL is apiURI alone, which must then be absolute
                // or Request.Builder.url rejects it.
                baseUrl = "";
                break;
        }

        // apiURI is appended without a separator, so it must begin with whatever joins it to the
        // base address.
        requestBuilder.url(baseUrl + apiURI);

        Object[] tokenHeaderName = new Object[1];
        decodeBlocks(new int[]{-1148494807, -1876004248, -442409749, -1721747427},
                View.MeasureSpec.makeMeasureSpec(0, 0) + 6, tokenHeaderName);
        // The header name decoded here carries authToken unchanged on every request.
        requestBuilder.header(((String) tokenHeaderName[0]).intern(), this.authToken);

        Object[] typeHeaderName = new Object[1];
        decodeChars(null, null, new byte[]{-123, -119, -126, -101, -102, -117, -103, -123, -117, -103, -121, -104},
                TextUtils.getOffsetBefore("", 0) + 127, typeHeaderName);
        String contentHeaderName = ((String) typeHeaderName[0]).intern();
        Object[] typeHeaderValue = new Object[1];
        // Decodes the same ints as the static mediaType, with a length that is 30 minus the result
        // of lastIndexOf on an empty string.
        decodeBlocks(new int[]{-175472554, 1408381315, -1684420018, -1187353490, 1887130312, -1370451543, 84612147,
                1144292572, -2070988776, 970531425, 1750074870, -28905769, -1069451649, 2133599250, 495429801,
                1511262942}, 30 - TextUtils.lastIndexOf("", '0', 0, 0), typeHeaderValue);
        requestBuilder.header(contentHeaderName, ((String) typeHeaderValue[0]).intern());

        // Signature header: key id, request id and timestamp joined by separators, followed by the signature
        String timestamp = "" + System.currentTimeMillis();
        Object[] separator1 = new Object[1];
        // All three separators decode the same two ints; each length comes from a different
        // ViewConfiguration value.
        decodeBlocks(new int[]{2028764256, -1198708014}, 1 - (ViewConfiguration.getMaximumFlingVelocity() >> 16), separator1);
        Object[] separator2 = new Object[1];
        decodeBlocks(new int[]{2028764256, -1198708014}, Long.signum(ViewConfiguration.getZoomControlsTimeout()), separator2);
        Object[] separator3 = new Object[1];
        decodeBlocks(new int[]{2028764256, -1198708014}, 1 - (ViewConfiguration.getKeyRepeatTimeout() >> 16), separator3);
        // The prefix keeps the signed fields readable, each followed by a separator: keyId, sep,
        // requestId, sep, timestamp, sep.
        String authPrefix = this.signer.keyId + ((String) separator1[0]).intern() + this.requestId
                + ((String) separator2[0]).intern() + timestamp + ((String) separator3[0]).intern();
        // The signed text is the same three fields joined with no separators, signed with
        // clientId, so a receiver must strip the separators from the prefix to check it.
        String signature = this.signer.sign(this.signer.keyId + this.requestId + timestamp, this.clientId);

        Object[] signatureHeaderName = new Object[1];
        decodeBlocks(new int[]{-1817097350, 304917659}, Color.red(0) + 4, signatureHeaderName);
        // The header value is the prefix followed directly by the signature; the body is the JSON
        // text of body, sent with the static mediaType.
        Request request = requestBuilder.header(((String) signatureHeaderName[0]).intern(), authPrefix + signature)
                .post(RequestBody.create(mediaType, body.toString()))
                .build();

        // enqueue returns at once and the callback runs later on an OkHttp thread, so it must not
        // touch views directly.
        this.httpClient.newCall(request).enqueue(callback);

    }
}
