/*
 * One static map shared by every client; its keys are user ids and its values are raw queues of
 * parked packets.
 */
package app.signaling;

import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Packets parked per user id until that user's info arrives (GetUsersResponse replays them).
 */
public class PendingRequests {
    public static final ConcurrentHashMap<String, Queue> queues = new ConcurrentHashMap<>();
}
