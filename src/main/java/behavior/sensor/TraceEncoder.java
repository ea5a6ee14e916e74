/*
 * Static helpers that turn a trace string into Base64, a 31-based int checksum, or a lowercase hex
 * SHA-256 digest of its UTF-8 bytes.
 */
package behavior.sensor;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class TraceEncoder {
    public static String encode(String trace) {
        return Base64Util.encodeBase64(trace);
    }

    /**
     * Uses the same recurrence as String.hashCode. For "ab" the checksum goes 0*31+97=97, then
     * 97*31+98=3105. The empty string gives 0, and long inputs wrap in int arithmetic.
     */
    public static int stringToInt(String value) {
        int checksum = 0;
        for (int i = 0; i < value.length(); i++) {
            checksum = checksum * 31 + value.charAt(i);
        }
        return checksum;
    }

    public static String hashStringSHA256(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Writes the high nibble, then the low nibble, so every byte yields two hex digits
                // and the result is 64 characters.
                hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
