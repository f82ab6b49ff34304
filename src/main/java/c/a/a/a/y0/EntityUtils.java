package c.a.a.a.y0;

import org.apache.http.HttpEntity;

import java.io.IOException;
import java.io.InputStream;

public final class EntityUtils {
    /**
     * A null entity does nothing, and a null stream from getContent() is skipped.
     */
    public static void consume(HttpEntity entity) throws IOException {
        if (entity == null) {
            return;
        }
        if (entity.isStreaming()) {
            InputStream instream = entity.getContent();
            if(instream != null) {
                instream.close();
            }
        }
    }
}
