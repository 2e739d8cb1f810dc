/*
 * Ids come from ++requestCounter under requestLock, so the first id is 1 and no two requests get
 * the same id. A sender fills the maps before it sends, so a reply always finds its entry.
 */
package app.signaling;

import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide request bookkeeping: one request-id counter, incremented under one lock, and the
 * objects waiting for a reply, keyed by request id.
 */
public class RequestRegistry {
    public static final Object requestLock = new Object();
    public static int requestCounter;
    public static final ConcurrentHashMap<Integer, StatusListener> statusListeners = new ConcurrentHashMap<>();
    public static final ConcurrentHashMap<Integer, Conversation> conversationsByRequestId = new ConcurrentHashMap<>();
}
