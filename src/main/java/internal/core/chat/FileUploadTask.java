/*
 * Runs one upload on an AsyncTask thread. doInBackground posts the file through upload and
 * writePart, then checks the answer's r. On success it writes the URLs into the message, stores it
 * and passes it to the send request. Every failure is reported through fail to the listener
 * registered under requestId. The message and request id come from the constructor.
 */
package internal.core.chat;

import android.os.AsyncTask;

import app.core.storage.ChatDatabase;
import app.signaling.RequestRegistry;
import app.signaling.ServerConfig;
import app.signaling.SignalingRequests;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Message;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads a media message's local file before the message is sent. The file goes to
 * ServerConfig's upload URL as multipart/form-data, in the part "file", with the message's local
 * thumbnail, when it has one, in the part "thumbnail". The server answers
 * {"r":0,"url":"...","thumbnailUrl":"..."} (thumbnailUrl only when a thumbnail was sent), or a
 * nonzero r with a "message". The URLs are set on the message, which is stored again and sent
 * under the request id that Conversation.sendMessage registered its listener with. A failed
 * upload goes to that listener's onError; the message is not sent and stays SENDING, as after a
 * failed send.
 */
public class FileUploadTask extends AsyncTask<Message, Void, Void> {
    /**
     * Written after "--" before every part and, with a trailing "--", after the last one, and
     * named in the Content-Type so the server can split the body.
     */
    private static final String BOUNDARY = "----chat-upload-boundary";

    private final MilatroClient client;
    private final int requestId;
    private final Message message;

    public FileUploadTask(MilatroClient client, int requestId, Message message) {
        this.client = client;
        this.requestId = requestId;
        this.message = message;
    }

    /**
     * Everything runs here, on the task's thread: the upload, the store and the send.
     */
    @Override
    protected Void doInBackground(Message... messages) {
        try {
            JSONObject answer = upload();
            // A missing r throws JSONException and so ends in the catch below, like a network
            // failure.
            int r = answer.getInt("r");
            if (r != 0) {
                // The server's own text is passed on when present, and r becomes the error code.
                fail(new MilatroError(r, answer.optString("message", "Failed to upload the file.")));
                return null;
            }
            message.setFileUrl(answer.getString("url"));
            // Present only when a thumbnail part was sent; otherwise the message's thumbnail URL
            // is left as it was.
            if (answer.has("thumbnailUrl")) {
                message.setThumbnailUrl(answer.getString("thumbnailUrl"));
            }
            // The stored row gets the URLs, so the copy that the send reply updates keeps them.
            ChatDatabase.getInstance(client.getContext()).updateMessage(message);
            // Sent only after the store, under the same request id, so the listener registered for
            // it receives the send's outcome.
            SignalingRequests.sendChatMessage(client, requestId, message);
        } catch (IOException | JSONException e) {
            // Any failure reading the file, talking to the server or parsing its answer lands here
            // with code -1, and the upload is not retried.
            fail(new MilatroError(-1, "Failed to upload the file: " + e.getMessage()));
        }
        return null;
    }

    private void fail(MilatroError error) {
        // With no listener under the id, the error is dropped silently.
        StatusListener listener = RequestRegistry.statusListeners.get(requestId);
        if (listener != null) {
            listener.onError(error);
        }
    }

    private JSONObject upload() throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(ServerConfig.getInstance().getUploadUrl()).openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            // Chunked streaming with the default chunk size sends the body as it is written, so a
            // large file is never held in memory whole.
            connection.setChunkedStreamingMode(0);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            OutputStream out = connection.getOutputStream();
            writePart(out, "file", message.getFilePath());
            String thumbnail = message.getThumbnail();
            if (thumbnail != null && thumbnail.length() > 0) {
                writePart(out, "thumbnail", thumbnail);
            }
            // The closing delimiter ends the multipart body, and closing out finishes the request
            // before the response is read.
            out.write(("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
            out.close();

            // A status other than 2xx makes getInputStream throw, which counts as a failure.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                body.write(buffer, 0, n);
            }
            in.close();
            // The whole answer is decoded as UTF-8, and a body that is not a JSON object throws
            // JSONException.
            return new JSONObject(body.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }

    private static void writePart(OutputStream out, String name, String path) throws IOException {
        // Builds the part header: the delimiter line, then the field name with the file's base
        // name as filename, then a generic binary type and a blank line. For example, path
        // "/data/x/photo.jpg" gives filename "photo.jpg".
        String header = "--" + BOUNDARY + "\r\n"
                + "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + new File(path).getName() + "\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n";
        out.write(header.getBytes(StandardCharsets.UTF_8));
        FileInputStream in = new FileInputStream(path);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        // The CRLF closes the part's content before the next delimiter.
        out.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }
}
