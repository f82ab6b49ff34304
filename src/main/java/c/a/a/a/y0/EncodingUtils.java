/*
 * Converts between strings and bytes. The ASCII methods always use the ASCII charset from Consts,
 * while getBytes looks its charset up by name. Every method first rejects a null argument through
 * Args, which throws IllegalArgumentException.
 */
package c.a.a.a.y0;

import java.io.UnsupportedEncodingException;

import org.apache.http.Consts;
import org.apache.http.util.Args;

public final class EncodingUtils {
    public static String getAsciiString(byte[] data) {
        Args.notNull(data, "Input");
        return getAsciiString(data, 0, data.length);
    }

    public static String getAsciiString(byte[] data, int offset, int length) {
        Args.notNull(data, "Input");
        // Offset and length are not checked here, so a range outside data makes the String
        // constructor throw.
        return new String(data, offset, length, Consts.ASCII);
    }

    public static byte[] getAsciiBytes(String text) {
        Args.notNull(text, "Input");
        return text.getBytes(Consts.ASCII);
    }

    /**
     * An unsupported charset name falls back to the platform default encoding instead of throwing.
     */
    public static byte[] getBytes(String text, String charset) {
        Args.notNull(text, "Input");
        Args.notEmpty(charset, "Charset");
        try {
            return text.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            return text.getBytes();
        }
    }
}
