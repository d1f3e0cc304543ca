package app.template;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/** A template source at a URL, with its open connection and the stream being read. */
public final class EmptyModelLoader {
    public final URL url;
    public URLConnection connection;
    public InputStream inputStream;

    public EmptyModelLoader(URL url) throws IOException {
        this.url = url;
        this.connection = url.openConnection();
    }
}
