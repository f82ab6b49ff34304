package c.a.a.a.y0;

import c.a.a.a.l;

import java.io.IOException;
import java.io.InputStream;

public final class g {
    /**
     * A null entity does nothing, and a null stream from g() is skipped.
     */
    public static void a(l entity) throws IOException {
        if (entity == null) {
            return;
        }
        if (entity.a()) {
            InputStream instream = entity.g();
            if(instream != null) {
                instream.close();
            }
        }
    }
}
