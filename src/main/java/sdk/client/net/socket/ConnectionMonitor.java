/*
 * Serializes outgoing packets onto one writer thread and gates them on the login state. send
 * queues a packet in outbox or parks it in held, onAuthenticated moves held into outbox, and
 * setDispatcher or reconnect close the gate again. reconnect schedules openConnection on the
 * client's executor, which builds the replacement dispatcher and points the client, the worker and
 * the session at it before starting it. A failed start loops back into reconnect with a longer
 * delay. The held list and the authenticated flag are guarded by this object's lock.
 */
package sdk.client.net.socket;

import app.protocol.RequestType;
import app.protocol.ServicePacket;
import app.signaling.HostList;

import com.milatro.MilatroClient;
import com.milatro.common.SocketAddress;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The client's connection worker (MilatroClient.getConnectionWorker). Its thread writes the
 * packets given to send() through the current dispatcher, so no caller waits on the network.
 * Until a login succeeds on the current connection (onAuthenticated) every packet but AUTHEN is
 * held, then all go out in the order they were sent. When the connection is lost it reopens one
 * to the same server.
 */
public class ConnectionMonitor {
    /** The longest wait between two reconnect attempts. */
    private static final long MAX_RETRY_DELAY_MS = 10000;

    public volatile boolean running;
    /**
     * Read by the writer thread on every loop, so a new connection takes effect for the next
     * packet.
     */
    public volatile ResponseDispatcher dispatcher;

    private final MilatroClient client;
    private final LinkedBlockingQueue<ServicePacket> outbox = new LinkedBlockingQueue<>();
    /**
     * Packets waiting for a login, in send order; they are only touched under this object's lock.
     */
    private final List<ServicePacket> held = new ArrayList<>();
    private boolean authenticated;

    public ConnectionMonitor(MilatroClient client) {
        this.client = client;
    }

    /**
     * Starts the writer thread; it ends once running is cleared (MilatroClient.disconnect).
     */
    public void start() {
        running = true;
        Thread thread = new Thread(this::write, "milatro-connection-worker");
        thread.setDaemon(true);
        thread.start();
    }

    private void write() {
        while (running) {
            ServicePacket packet;
            try {
                // The timeout lets the loop see running cleared within half a second even when
                // nothing is being sent.
                packet = outbox.poll(500, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                return;
            }
            ResponseDispatcher current = dispatcher;
            if (packet != null && current != null) {
                try {
                    current.send(packet);
                } catch (IOException e) {
                    // The reader reports the lost connection; this packet is gone with it.
                    e.printStackTrace();
                }
            }
        }
    }

    public synchronized void send(ServicePacket packet) {
        // AUTHEN bypasses the gate because it is the packet that opens it; everything else waits
        // in held.
        if (authenticated || packet.service == RequestType.AUTHEN.code) {
            outbox.add(packet);
        } else {
            held.add(packet);
        }
    }

    /**
     * A login succeeded on the current connection: the held packets go out, and the reconnect
     * count starts again.
     */
    public synchronized void onAuthenticated() {
        authenticated = true;
        client.setRetryCount(0);
        // Held packets join the outbox behind any AUTHEN already queued, keeping their send order.
        outbox.addAll(held);
        held.clear();
    }

    /**
     * A new connection replaces the current one (a redirect or a reconnect); it must log in
     * before anything but AUTHEN goes out on it.
     */
    public synchronized void setDispatcher(ResponseDispatcher dispatcher) {
        this.dispatcher = dispatcher;
        authenticated = false;
    }

    /**
     * The connection was lost (ClientEventHandler): packets are held again, and a new connection
     * to the same address is opened on the client's executor, at once the first time, then one
     * second later for each further attempt (at most MAX_RETRY_DELAY_MS). Each attempt counts in
     * the client's retryCount.
     */
    public void reconnect() {
        synchronized (this) {
            authenticated = false;
        }
        int attempt = client.getRetryCount() + 1;
        client.setRetryCount(attempt);
        // Attempt 1 waits 0 ms, attempt 2 waits 1000 ms and attempt 5 waits 4000 ms. From attempt
        // 11 on, the wait stays at 10000 ms.
        long delay = Math.max(0, Math.min((attempt - 1) * 1000L, MAX_RETRY_DELAY_MS));
        client.getExecutor().schedule(this::openConnection, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Opens the new connection: to the server of the last redirect if there was one, else to the
     * first host. The lost dispatcher's event handler and options go on, and the client, this
     * worker and the session all point at the new dispatcher before it starts. The client keeps
     * its session id, so the login on it continues the same session.
     */
    private void openConnection() {
        ResponseDispatcher lost = client.getSocket();
        // disconnect() stopped this worker, or replaced it, in the meantime
        if (!running || client.getConnectionWorker() != this || lost == null) {
            return;
        }
        // Without a recorded redirect, HostList.hosts must hold at least one address.
        SocketAddress address = HostList.serverAddress != null ? HostList.serverAddress : HostList.hosts.get(0);
        ResponseDispatcher next = new ResponseDispatcher(lost.getEventHandler(), address.getIp(), address.getPort(), lost.getOptions(), address.getSslAcceptedIP());
        // The client's socket is switched before start, because onConnected only logs in when its
        // dispatcher is client.getSocket().
        client.setSocket(next);
        // Resets the login gate, so nothing but AUTHEN goes out before the new login.
        setDispatcher(next);
        if (client.getSession() != null) {
            client.getSession().setDispatcher(next);
        }
        try {
            next.start();
        } catch (Exception e) {
            e.printStackTrace();
            // Each failed start counts as another attempt, so the next try waits a second longer.
            reconnect();
        }
    }
}
