/*
 * Owns one socket in both directions. start connects, verifies and then publishes the output
 * stream; send frames packets onto it under writeLock. A daemon reader thread parses frames and
 * passes each to the ClientEventHandler until the stream fails. The closed flag separates an end
 * requested through close or disconnect from a loss, so only a loss reaches onLost, and only once,
 * since the reader calls close before reporting it. The options and the event handler are exposed
 * so ConnectionMonitor can carry them to the next dispatcher.
 */
package sdk.client.net.socket;

import a.b.e.event.MessageHandler;
import app.core.network.socket.ssl.DelegatingHostnameVerifier;
import app.protocol.ServicePacket;
import app.signaling.SignalingRequests;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

/**
 * One TLS connection to the server (MilatroClient.getSocket). start() opens it and checks the
 * certificate against sslAcceptedIP; a reader thread then hands every packet that arrives to the
 * event handler, and tells it when the connection is lost.
 * <p>
 * A packet travels as ServicePacket.header ("ST"), the service code (2 bytes), the body length
 * (4 bytes), both big-endian, then the body, UTF-8 JSON.
 */
public class ResponseDispatcher {
    /** How long start() waits for the server to accept the connection. */
    private static final int CONNECT_TIMEOUT_MS = 10000;

    public final ClientEventHandler clientEventHandler;
    /**
     * Holds no state, so one instance serves every packet of this connection.
     */
    public final PacketRouter packetRouter = new PacketRouter();
    private final String host;
    private final int port;
    /** Handed on unchanged to the dispatcher that replaces this one on a redirect or reconnect. */
    private final boolean options;
    /** The name the server's certificate must carry. */
    private final String sslAcceptedIP;

    private final Object writeLock = new Object();
    private SSLSocket socket;
    /**
     * Null until start succeeds; before then, send fails with IOException.
     */
    private volatile DataOutputStream out;
    private volatile boolean connected;
    private volatile boolean closed;

    public ResponseDispatcher(ClientEventHandler clientEventHandler, String host, int port, boolean options, String sslAcceptedIP) {
        this.clientEventHandler = clientEventHandler;
        this.host = host;
        this.port = port;
        this.options = options;
        this.sslAcceptedIP = sslAcceptedIP;
    }

    /**
     * Opens the connection on the calling thread, so a failure throws to the caller; then starts
     * the reader and reports the connection to the event handler.
     */
    public void start() throws Exception {
        // A fresh unconnected socket, so that the connect timeout below applies.
        SSLSocket sslSocket = (SSLSocket) SignalingRequests.createTrustedSocketFactory().createSocket();
        try {
            sslSocket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            sslSocket.startHandshake();
            // The handshake alone does not check the name; this compares the certificate with
            // sslAcceptedIP, and a mismatch fails start like a network error.
            if (!new DelegatingHostnameVerifier().verify(sslAcceptedIP, sslSocket.getSession())) {
                throw new SSLPeerUnverifiedException("The server's certificate is not valid for " + sslAcceptedIP);
            }
        } catch (Exception e) {
            // Any failure closes the half-opened socket before rethrowing, so no socket outlives a
            // failed start.
            sslSocket.close();
            throw e;
        }
        final DataInputStream in = new DataInputStream(new BufferedInputStream(sslSocket.getInputStream()));
        // Published under the same lock as close, so close sees the socket once it is set.
        synchronized (this) {
            socket = sslSocket;
            out = new DataOutputStream(new BufferedOutputStream(sslSocket.getOutputStream()));
            connected = true;
        }
        Thread reader = new Thread(() -> read(in), "milatro-socket-reader");
        reader.setDaemon(true);
        reader.start();
        // Reported only after the reader is running, so any reply to the login that follows can be
        // read.
        clientEventHandler.onConnected(this);
    }

    private void read(DataInputStream in) {
        try {
            byte[] header = new byte[ServicePacket.header.length];
            while (true) {
                // readFully blocks until the whole header arrives and throws EOFException, an
                // IOException, when the stream ends.
                in.readFully(header);
                if (!Arrays.equals(header, ServicePacket.header)) {
                    throw new IOException("The stream lost its framing");
                }
                ServicePacket packet = new ServicePacket(in.readShort());
                // The length field says how many body bytes follow; a 10-byte body makes a frame
                // of 2 + 2 + 4 + 10 = 18 bytes.
                byte[] body = new byte[in.readInt()];
                in.readFully(body);
                packet.setData(body);
                // Handled on this thread, so the next frame is not read until onPacket returns.
                clientEventHandler.onPacket(this, packet);
            }
        } catch (IOException e) {
            // the server closed the connection, the network failed, or close() was called
        }
        connected = false;
        // A connection closed by this side is not reported as lost.
        if (!closed) {
            // Closing first marks the dispatcher closed and releases the socket before the loss is
            // reported.
            close();
            clientEventHandler.onLost(this);
        }
    }

    /**
     * Writes one packet. The packet's json is the body when set, its raw bytes otherwise.
     */
    public void send(ServicePacket packet) throws IOException {
        if (out == null) {
            throw new IOException("Not connected");
        }
        byte[] body = packet.json != null ? packet.json.toString().getBytes(StandardCharsets.UTF_8) : packet.rawData;
        // The connection worker and the session's pings write from their own threads.
        synchronized (writeLock) {
            // The four writes and the flush stay together under the lock, so frames from different
            // threads never interleave.
            out.write(ServicePacket.header);
            out.writeShort(packet.service);
            out.writeInt(body.length);
            out.write(body);
            out.flush();
        }
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Ends the connection at the client's request (MilatroClient.disconnect).
     */
    public void disconnect() {
        close();
    }

    /**
     * Closes the socket; the reader then ends without reporting a loss.
     */
    public synchronized void close() {
        // Set before the socket closes, so the reader, which wakes with an IOException, sees it
        // and reports no loss.
        closed = true;
        connected = false;
        if (socket != null) {
            try {
                // Closing the socket also unblocks the reader thread waiting in readFully.
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public ClientEventHandler getEventHandler() {
        return clientEventHandler;
    }

    public boolean getOptions() {
        return options;
    }

    /**
     * Runs the MessageHandler registered for a packet's code, for the client of the dispatcher's
     * event handler. Packets with no handler are dropped.
     */
    public static class PacketRouter {
        public void route(ServicePacket packet, ResponseDispatcher dispatcher) {
            MessageHandler handler = MessageHandler.HANDLERS.get(packet.service);
            if (handler != null) {
                // The handler gets the client that owns this dispatcher's event handler, with the
                // packet's service code as the lookup key.
                handler.handle(dispatcher.clientEventHandler.client, packet);
            }
        }
    }
}
