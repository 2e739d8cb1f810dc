/*
 * Represents an incoming chat request that an agent answers by accepting or rejecting it over the
 * signaling connection. Each answer first checks timedOut, then takes a fresh request id from the
 * shared RequestRegistry counter and files the listener under that id so the reply can be matched.
 * It then sends either an agent response carrying the channel code or a transfer response,
 * depending on requestType. ChannelType and RequestType map the numeric codes carried in requests
 * to enum values.
 */
package com.milatro.messaging;

import app.signaling.RequestRegistry;
import app.signaling.SignalingRequests;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.listeners.CallbackListener;

import java.io.Serializable;

public class ChatRequest implements Serializable {
    public enum ChannelType {
        SUPPORT(1),
        FACEBOOK(2),
        ZALO(3);

        public final short value;

        ChannelType(int value) {
            this.value = (short) value;
        }

        /**
         * Codes other than 2 and 3 fall back to SUPPORT, so getType(1), getType(0) and getType(9)
         * all give SUPPORT.
         */
        public static ChannelType getType(int i) {
            switch (i) {
                case 2:
                    return FACEBOOK;
                case 3:
                    return ZALO;
                default:
                    return SUPPORT;
            }
        }

        public short getValue() {
            return value;
        }
    }

    public enum RequestType {
        NORMAL(0),
        TRANSFER(1);

        public final short value;

        RequestType(int value) {
            this.value = (short) value;
        }

        /**
         * Only 1 gives TRANSFER; any other code, such as 0 or 5, gives NORMAL.
         */
        public static RequestType getType(int i) {
            switch (i) {
                case 1:
                    return TRANSFER;
                default:
                    return NORMAL;
            }
        }

        public short getValue() {
            return value;
        }
    }

    public String convId;
    public String userId;
    public String name;
    public String customerId;
    public ChannelType channelType;
    public RequestType requestType = RequestType.NORMAL;

    /**
     * Once true, accept and reject report error -3 to their listener and send nothing.
     */
    public boolean timedOut = false;

    public String getConvId() {
        return convId;
    }

    public void setConvId(String convId) {
        this.convId = convId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public ChannelType getChannelType() {
        return channelType;
    }

    public void setChannelType(ChannelType channelType) {
        this.channelType = channelType;
    }

    public RequestType getRequestType() {
        return requestType;
    }

    public void setRequestType(RequestType requestType) {
        this.requestType = requestType;
    }

    public void setTimedOut(boolean timedOut) {
        this.timedOut = timedOut;
    }

    public void accept(final MilatroClient client, final CallbackListener<Conversation> listener) {
        if (timedOut) {
            listener.onError(new MilatroError(-3, "Request timeout"));
            return;
        }
        int tempRequestId;
        // The increment runs under requestLock so two concurrent answers never get the same id;
        // being an int, the counter wraps to negative after Integer.MAX_VALUE.
        synchronized (RequestRegistry.requestLock) {
            tempRequestId = ++RequestRegistry.requestCounter;
        }
        // The listener is stored before the response goes out, so a reply that arrives at once can
        // still be matched to it by id.
        client.getCallbacks().put(tempRequestId, listener);
        if (requestType == RequestType.NORMAL) {
            // channelType must be set for a NORMAL request, because its value is read here; the
            // transfer branch does not use it.
            SignalingRequests.sendChatAgentResponse(client, tempRequestId, convId, true, channelType.getValue());
        } else {
            SignalingRequests.sendChatTransferResponse(client, tempRequestId, convId, true);
        }
    }

    public void reject(final MilatroClient client, final StatusListener listener) {
        if (timedOut) {
            listener.onError(new MilatroError(-3, "Request timeout"));
            return;
        }
        int tempRequestId;
        synchronized (RequestRegistry.requestLock) {
            tempRequestId = ++RequestRegistry.requestCounter;
        }
        // Unlike accept, the rejection listener is filed in the registry's statusListeners rather
        // than the client's callback map.
        RequestRegistry.statusListeners.put(tempRequestId, listener);
        if (requestType == RequestType.NORMAL) {
            SignalingRequests.sendChatAgentResponse(client, tempRequestId, convId, false, channelType.getValue());
        } else {
            SignalingRequests.sendChatTransferResponse(client, tempRequestId, convId, false);
        }
    }
}
