package c.a.a.a.y0;

import java.io.UnsupportedEncodingException;

public final class f {
    public static String a(byte[] data) {
        a_2.a(data, "Input");
        return a(data, 0, data.length);
    }

    public static String a(byte[] data, int offset, int length) {
        a_2.a(data, "Input");
        return new String(data, offset, length, c.a.a.a.c_2.b);
    }

    public static byte[] a(String text) {
        a_2.a((Object) text, "Input");
        return text.getBytes(c.a.a.a.c_2.b);
    }

    /**
     * An unsupported charset name falls back to the platform default encoding instead of throwing.
     */
    public static byte[] a(String text, String charset) {
        a_2.a((Object) text, "Input");
        a_2.c(charset, "Charset");
        try {
            return text.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            return text.getBytes();
        }
    }
}
