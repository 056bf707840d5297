package uk.co.lannovia.pebbleglance;

/**
 * Standard Base64 (RFC 4648 alphabet, with '=' padding), handing on to java.util.Base64.
 */
public class Base64 {

    public static String encode(byte[] source) {
        return java.util.Base64.getEncoder().encodeToString(source);
    }

    /**
     * Line breaks and other whitespace in the text are ignored.
     */
    public static byte[] decode(String s) throws Base64DecoderException {
        if (s == null)
            throw new Base64DecoderException("null input");
        try {
            return java.util.Base64.getDecoder().decode(s.replaceAll("\\s+", ""));
        } catch (IllegalArgumentException e) {
            throw new Base64DecoderException("Bad Base64 input: " + e.getMessage());
        }
    }
}
