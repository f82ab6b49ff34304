package c.a.a.a.y0;

import java.io.UnsupportedEncodingException;

public final class EncodingUtils {
    public static String getAsciiString(byte[] data) {
        org.apache.http.util.Args.notNull(data, "Input");
        return getAsciiString(data, 0, data.length);
    }

    public static String getAsciiString(byte[] data, int offset, int length) {
        org.apache.http.util.Args.notNull(data, "Input");
        return new String(data, offset, length, org.apache.http.Consts.ASCII);
    }

    public static byte[] getAsciiBytes(String text) {
        org.apache.http.util.Args.notNull(text, "Input");
        return text.getBytes(org.apache.http.Consts.ASCII);
    }

    /**
     * An unsupported charset name falls back to the platform default encoding instead of throwing.
     */
    public static byte[] getBytes(String text, String charset) {
        org.apache.http.util.Args.notNull(text, "Input");
        org.apache.http.util.Args.notEmpty(charset, "Charset");
        try {
            return text.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            return text.getBytes();
        }
    }
}
