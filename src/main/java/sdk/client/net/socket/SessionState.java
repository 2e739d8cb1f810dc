/*
 * Runs a fixed-rate ping task on a shared daemon timer. start schedules it, setDispatcher points
 * it at the newest connection, and clearing active makes the next run cancel the schedule. Pings
 * go only to a connected dispatcher, and a failed send is left to the reader to report.
 */
package sdk.client.net.socket;

import app.protocol.RequestType;
import app.protocol.ServicePacket;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Keeps a client's session alive (MilatroClient.getSession): started once after the first login,
 * it sends a PING on the current connection every PING_PERIOD_MS, across reconnects and
 * redirects, so an idle connection is not dropped. It stops when active is cleared
 * (MilatroClient.disconnect).
 */
public class SessionState {
    private static final long PING_PERIOD_MS = 25000;

    /** One timer thread serves the sessions of every client. */
    private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "milatro-session");
        thread.setDaemon(true);
        return thread;
    });

    public volatile boolean active;
    /** The connection the pings go out on. */
    public volatile ResponseDispatcher dispatcher;

    private volatile ScheduledFuture<?> pings;

    public synchronized void start() {
        active = true;
        // The first ping comes one period after start, by which time pings is assigned, so ping
        // can cancel it.
        pings = timer.scheduleAtFixedRate(this::ping, PING_PERIOD_MS, PING_PERIOD_MS, TimeUnit.MILLISECONDS);
    }

    public synchronized boolean isStarted() {
        return pings != null;
    }

    public void setDispatcher(ResponseDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    private void ping() {
        if (!active) {
            // false lets a run already in progress finish, and no later run happens.
            pings.cancel(false);
            return;
        }
        ResponseDispatcher dispatcher = this.dispatcher;
        if (dispatcher != null && dispatcher.isConnected()) {
            try {
                dispatcher.send(new ServicePacket(RequestType.PING));
            } catch (IOException e) {
                // the reader reports the lost connection
            }
        }
    }
}
