/*
 * Two static helpers: random strings of letters and digits drawn from one shared SecureRandom, and
 * SHA-256 digests of UTF-8 text written as lowercase hex and cut to a chosen length.
 */
package in.nic.reggie.shiptracker;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class Encrypter {

    private static final String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom random = new SecureRandom();

    /**
     * Draws each character uniformly from the 62 letters and digits. A length of 0 gives an empty
     * string.
     */
    public static String generateRandomIV(int length) {
        StringBuilder iv = new StringBuilder();
        for (int i = 0; i < length; i++) {
            iv.append(CHARACTERS.charAt(random.nextInt(CHARACTERS.length())));
        }
        return iv.toString();
    }

    // the SHA-256 digest of text in lowercase hex, cut to length characters (64 is the whole digest)
    public static String SHA256(String text, int length) throws NoSuchAlgorithmException {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            // "%02x" keeps the leading zero, so each of the 32 bytes gives exactly two characters
            // and the full digest has 64.
            hex.append(String.format("%02x", b));
        }
        // A length above 64 throws StringIndexOutOfBoundsException.
        return hex.substring(0, length);
    }
}
