package se.obvonia.android.net;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import se.obvonia.android.mobitime.R;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;

/**
 * The app's one call to its server: a request message is posted to the server's address (the
 * server_url setting) and function, and the reply message comes back. A reply other than 200 is the
 * server's refusal, its text the message. cancel() from another thread ends the call, which then
 * throws XCancelledException.
 */
public class ServerCall {

    /**
     * The function is appended to server_url as is; no separator is added.
     */
    private final URL url;
    private volatile HttpURLConnection connection;
    /**
     * Never reset: once cancelled, every later send throws XCancelledException.
     */
    private volatile boolean cancelled;

    public ServerCall(Context context, String function) throws IOException {
        url = new URL(context.getString(R.string.server_url) + function);
    }

    public ProtocolBufferInput send(ProtocolBufferOutput request) throws Exception {
        try {
            // The connection is assigned before the cancelled check. A cancel is then either seen
            // here or finds this connection to disconnect.
            connection = (HttpURLConnection) url.openConnection();
            if (cancelled) {
                throw new XCancelledException();
            }
            // Writing a body makes HttpURLConnection send a POST.
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.toByteArray());
            }
            // Only 200 counts as success. Any other code reads the error stream and throws with
            // its text.
            int code = connection.getResponseCode();
            byte[] reply = readAll(code == HttpURLConnection.HTTP_OK ? connection.getInputStream() : connection.getErrorStream());
            if (code != HttpURLConnection.HTTP_OK) {
                throw new Exception(new String(reply, StandardCharsets.UTF_8));
            }
            return new ProtocolBufferInput(reply);
        } catch (IOException e) {
            // A disconnect from cancel surfaces as an IOException and is reported as a
            // cancellation instead.
            if (cancelled) {
                throw new XCancelledException();
            }
            throw e;
        } finally {
            connection.disconnect();
        }
    }

    public void cancel() {
        cancelled = true;
        HttpURLConnection current = connection;
        if (current != null) {
            current.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads until the end of the stream, then closes it.
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toByteArray();
    }
}
