// Stand-in for the Milatro server (tests only): one client connection.
package com.milatro.server;

import app.protocol.ServicePacket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * One socket accepted by the stand-in, framed as the SDK frames it (ServicePacket.header, code in
 * 2 bytes, body length in 4 bytes, big-endian, UTF-8 JSON). The login fields are set once its
 * AUTHEN is accepted.
 */
public class Connection {
    public final int id;
    public String userId;
    public String deviceId;
    public String sessionId;
    /** The access token's payload. */
    public JSONObject claims;
    /** Set by CHANGE_ATTRIBUTE. */
    public final ConcurrentHashMap<String, String> attributes = new ConcurrentHashMap<>();
    /** PING packets received from the client. */
    public volatile int pings;

    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;

    Connection(int id, Socket socket) throws IOException {
        this.id = id;
        this.socket = socket;
        this.in = new DataInputStream(socket.getInputStream());
        this.out = new DataOutputStream(socket.getOutputStream());
    }

    /** Reads the next packet, parsed; null once the connection is closed. */
    ServicePacket read() {
        try {
            byte[] header = new byte[ServicePacket.header.length];
            in.readFully(header);
            if (!Arrays.equals(header, ServicePacket.header)) {
                return null;
            }
            ServicePacket packet = new ServicePacket(in.readShort());
            byte[] body = new byte[in.readInt()];
            in.readFully(body);
            packet.setData(body);
            packet.parseJson();
            return packet;
        } catch (IOException e) {
            return null;
        }
    }

    /** Writes a packet; a connection already closed drops it. */
    public void send(ServicePacket packet) {
        byte[] body = packet.json != null ? packet.json.toString().getBytes(StandardCharsets.UTF_8) : packet.rawData;
        synchronized (out) {
            try {
                out.write(ServicePacket.header);
                out.writeShort(packet.service);
                out.writeInt(body.length);
                out.write(body);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    public boolean isOpen() {
        return !socket.isClosed();
    }
}
