/*
 * Receives the events of a client's current connection and passes them on. onConnected starts the
 * login, onPacket hands packets to the router, and onLost marks the client disconnected and asks
 * the connection worker to reconnect. The connection-state work runs on the client's executor.
 * There it checks again that the handler is still active and that the dispatcher is still
 * client.getSocket(), since either can change between the event and the task.
 */
package sdk.client.net.socket;

import app.protocol.ServicePacket;
import app.signaling.SignalingRequests;

import com.milatro.MilatroClient;
import com.milatro.listener.MilatroConnectionListener;

/**
 * The socket events of one MilatroClient. A connection that opens is authenticated, packets go to
 * the dispatcher's router, and a connection lost is reported to the connection listener and
 * reopened by the connection worker. A disabled handler (active false: disconnect() or a failed
 * login) ignores every event.
 */
public class ClientEventHandler {
    final MilatroClient client;
    /**
     * Volatile because reader threads read it in onPacket while setEnabled is called from other
     * threads.
     */
    public volatile boolean active = true;

    public ClientEventHandler(MilatroClient client) {
        this.client = client;
    }

    public void setEnabled(boolean enabled) {
        this.active = enabled;
    }

    /**
     * The dispatcher's connection is open: log in on it. Runs on the client's executor, like
     * connect() and disconnect(), so it sees their changes in order.
     */
    public void onConnected(final ResponseDispatcher dispatcher) {
        client.getExecutor().execute(() -> {
            if (active && dispatcher == client.getSocket()) {
                SignalingRequests.sendAuthentication(client);
            }
        });
    }

    /**
     * A packet arrived; runs on the dispatcher's reader thread, and each handler picks its own
     * thread.
     */
    public void onPacket(ResponseDispatcher dispatcher, ServicePacket packet) {
        if (active) {
            dispatcher.packetRouter.route(packet, dispatcher);
        }
    }

    /**
     * The server or the network ended the dispatcher's connection. Only the client's current
     * dispatcher counts: the one left behind by a redirect is ignored.
     */
    public void onLost(final ResponseDispatcher dispatcher) {
        // This early check only avoids queueing a task; the task checks again because disconnect
        // may run before it.
        if (!active) {
            return;
        }
        client.getExecutor().execute(() -> {
            if (!active || dispatcher != client.getSocket()) {
                return;
            }
            client.setConnected(false);
            MilatroConnectionListener listener = client.getConnectionListener();
            if (listener != null) {
                // true: the client reconnects by itself
                listener.onConnectionDisconnected(client, true);
            }
            ConnectionMonitor worker = client.getConnectionWorker();
            if (worker != null) {
                worker.reconnect();
            }
        });
    }
}
