package app.download;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

/**
 * Downloads the bytes at a URL (a GIF picked in the chat). Runs on the shared pool in
 * {@link #executor}, which the caller creates on first use.
 */
public class FileDownloader implements Callable<byte[]> {
    public static ExecutorService executor;

    public final String url;

    public FileDownloader(String url) {
        this.url = url;
    }

    /** The response body; throws when the server answers with an error. */
    @Override
    public byte[] call() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            connection.disconnect();
        }
    }
}
