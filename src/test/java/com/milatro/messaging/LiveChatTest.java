/*
 * Exercises live chat end to end against the test server: chat profile lookup, visitor tokens and
 * tickets over HTTP, routing of chat requests to the agents of queue q1, accept, reject and
 * transfer, answer and queue timeouts, ending a chat with a transcript, and the error codes of
 * failed calls. The client API answers through callbacks on other threads, so the helpers result,
 * error and status hand in a listener, block in await until it reports done, and then check or
 * return its outcome. Events objects record every live chat event a client receives, and tests
 * poll those lists with await. Before each test, profile p1 is registered with queue q1 holding
 * agent1 and agent2.
 */
package com.milatro.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.LiveChatEventListerner;
import com.milatro.server.LiveChatService;
import com.milatro.testing.StandInTest;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/** Live chat between a visitor and the agents of a chat profile's queue. */
public class LiveChatTest extends StandInTest {
    /**
     * The server's live chat service, set before each test; tests read its tickets and transcripts
     * lists and tune its timeout fields.
     */
    LiveChatService live;

    /** A client with every live chat event it received. */
    static class Events implements LiveChatEventListerner {
        final MilatroClient client;
        /**
         * Callbacks add to these lists while the test thread reads them through await, and
         * copy-on-write lists allow that without a ConcurrentModificationException.
         */
        final List<ChatRequest> requests = new CopyOnWriteArrayList<>();
        final List<ChatRequest> transfers = new CopyOnWriteArrayList<>();
        final List<ChatRequest> answerTimeouts = new CopyOnWriteArrayList<>();
        final List<Conversation> queueTimeouts = new CopyOnWriteArrayList<>();
        /**
         * Each entry is "conversation id by name", where the name is that of the user who ended
         * the chat, so the ending test checks both with one equals.
         */
        final List<String> ended = new CopyOnWriteArrayList<>();

        Events(MilatroClient client) {
            this.client = client;
            // Registering in the constructor, before connect, means events sent right at login,
            // such as a request that was already waiting, are not lost.
            client.setLiveChatEventListerner(this);
        }

        @Override
        public void onReceiveChatRequest(ChatRequest chatRequest) {
            requests.add(chatRequest);
        }

        @Override
        public void onReceiveTransferChatRequest(ChatRequest chatRequest) {
            transfers.add(chatRequest);
        }

        @Override
        public void onTimeoutAnswerChat(ChatRequest chatRequest) {
            answerTimeouts.add(chatRequest);
        }

        @Override
        public void onTimeoutInQueue(Conversation conversation) {
            queueTimeouts.add(conversation);
        }

        @Override
        public void onConversationEnded(Conversation conversation, User agent) {
            ended.add(conversation.getId() + " by " + agent.getName());
        }
    }

    @Before
    public void profile() throws Exception {
        live = server.liveChat;
        // Profile p1 routes to queue q1, and both agents join q1 in this order; an unanswered or
        // rejected request goes from the agent first offered it to the next one.
        live.addProfile("p1", "q1");
        live.addAgent("q1", "agent1");
        live.addAgent("q1", "agent2");
    }

    <T> T result(Consumer<CallbackListener<T>> request) {
        // Uses ChatTest.Answer as the callback, hands it to the request, and waits for done; a set
        // error fails the test with its code and message, otherwise the callback's result is
        // returned.
        ChatTest.Answer<T> answer = new ChatTest.Answer<>();
        request.accept(answer);
        await("an answer", () -> answer.done);
        // The message is built only when an error exists, so on success the message and the
        // checked value are both null and the assertion passes.
        assertNull(answer.error == null ? null : answer.error.code + " " + answer.error.message, answer.error);
        return answer.result;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    MilatroError error(Consumer<CallbackListener> request) {
        // Raw types let one helper serve calls of any result type, since only the error is read.
        ChatTest.Answer answer = new ChatTest.Answer();
        request.accept(answer);
        await("an answer", () -> answer.done);
        assertNotNull("no error", answer.error);
        return answer.error;
    }

    /**
     * Returns null when the call succeeded, so callers assertNull for success or read the code of
     * the failure.
     */
    MilatroError status(Consumer<StatusListener> request) {
        ChatTest.Status status = new ChatTest.Status();
        request.accept(status);
        await("an answer", () -> status.done);
        return status.error;
    }

    /** An agent of q1, listening for live chat events from before its login on. */
    Events agent(String userId) throws Exception {
        Events agent = new Events(newClient());
        // The chatAgent claim in the token marks the user as a chat agent, which the server needs
        // in order to offer it requests.
        agent.client.connect(server.createToken(userId, new JSONObject().put("chatAgent", true)));
        // Waits for the connection so later calls and expected events run on a logged-in client.
        await(userId + " connected", () -> !recorder(agent.client).connected.isEmpty());
        return agent;
    }

    /** A visitor logged in with the live chat token the server issued for profile p1. */
    Events visitor() {
        Events visitor = new Events(newClient());
        // The token comes from an HTTP call for profile p1 and must be fetched before connect,
        // which takes it as its credential.
        String token = result(cb -> visitor.client.getLiveChatToken("p1", "Vera", "vera@example.com", cb));
        visitor.client.connect(token);
        await("the visitor connected", () -> !recorder(visitor.client).connected.isEmpty());
        return visitor;
    }

    Conversation accept(Events agent, int request) {
        // The request index counts offers in arrival order: index 0 waits for at least one offer,
        // index 1 for two.
        await("a chat request", () -> agent.requests.size() > request);
        return result(cb -> agent.requests.get(request).accept(agent.client, cb));
    }

    // ---- jobs

    @Test
    public void chatProfileTokenAndTicketComeOverHttp() throws Exception {
        MilatroClient app = newClient();
        ChatProfile profile = result(cb -> app.getChatProfile("p1", cb));
        assertEquals("portal-p1", profile.getPortalId());
        assertEquals(3, profile.getNumberOfAgents());
        assertEquals("q1", profile.getQueues().get(0).getId());

        Events visitor = visitor();
        assertEquals("Vera", visitor.client.getUser(visitor.client.getUserId()).getName());

        assertNull(status(l -> app.createLiveChatTicket("p1", "Vera", "vera@example.com", "call me back", l)));
        assertEquals("call me back", live.tickets.get(0).getString("note"));
        assertEquals("vera@example.com", live.tickets.get(0).getString("email"));
    }

    @Test
    public void aLiveChatIsRoutedToAnAgentAndWaitsForAgentsWhoConnectLater() throws Exception {
        Events vera = visitor();
        // No agent is connected yet, so the request must wait on the server and be sent to agent1
        // once it logs in.
        Conversation waiting = result(cb -> vera.client.createLiveChat("p1", cb));
        assertEquals(Conversation.ChannelType.LIVECHAT, waiting.getChannelType());

        Events agent = agent("agent1");
        // Exactly one request shows the waiting chat is offered once and not repeated at login.
        await("the waiting request", () -> agent.requests.size() == 1);
        assertEquals(waiting.getId(), agent.requests.get(0).getConvId());
        assertEquals("Vera", agent.requests.get(0).getName());

        Events tom = visitor();
        Conversation routed = result(cb -> tom.client.createLiveChat("p1", cb));
        await("the routed request", () -> agent.requests.size() == 2);
        assertEquals(routed.getId(), agent.requests.get(1).getConvId());
        // Both pending offers are still listed, since neither has been accepted.
        List<ChatRequest> listed = result(agent.client::getChatRequests);
        assertEquals(2, listed.size());
    }

    @Test
    public void acceptJoinsTheAgentAndRejectOffersTheChatToTheNextAgent() throws Exception {
        Events agent1 = agent("agent1"), agent2 = agent("agent2"), vera = visitor();
        List<MilatroChange> atVera = ChatTest.changes(vera.client);
        Conversation chat = result(cb -> vera.client.createLiveChat("p1", cb));

        await("an offer to agent1", () -> agent1.requests.size() == 1);
        // Rejecting passes the offer on to agent2, whose first request is then this same chat.
        assertNull(status(l -> agent1.requests.get(0).reject(agent1.client, l)));
        Conversation accepted = accept(agent2, 0);
        assertEquals(chat.getId(), accepted.getId());
        // Two participants means the visitor and agent2; the rejecting agent1 was never added.
        assertEquals(2, accepted.getParticipants().size());
        await("vera sees agent2", () -> atVera.stream().anyMatch(c -> c.getObject() instanceof Conversation
                && ((Conversation) c.getObject()).getParticipants().stream().anyMatch(u -> u.getUserId().equals("agent2"))));
        // With true, getLiveChat lists only the agent's active live chats, here just the accepted
        // one.
        assertEquals(accepted.getId(), this.<List<Conversation>>result(cb -> agent2.client.getLiveChat("agent2", true, cb)).get(0).getId());
        // A request that is gone can't be rejected again.
        assertEquals(1, status(l -> agent1.requests.get(0).reject(agent1.client, l)).code);
    }

    @Test
    public void aTransferHandsTheChatToAnotherAgent() throws Exception {
        Events agent1 = agent("agent1"), agent2 = agent("agent2"), vera = visitor();
        this.<Conversation>result(cb -> vera.client.createLiveChat("p1", cb));
        Conversation chat = accept(agent1, 0);

        // The arguments name the target agent and the visitor's id and name; agent2 then gets a
        // TRANSFER request, not a normal one.
        assertNull(status(l -> chat.transferTo(agent1.client, "agent2", vera.client.getUserId(), "Vera", l)));
        await("the transfer", () -> agent2.transfers.size() == 1);
        ChatRequest transfer = agent2.transfers.get(0);
        assertEquals(ChatRequest.RequestType.TRANSFER, transfer.getRequestType());
        assertEquals("Vera", transfer.getName());
        Conversation now = result(cb -> transfer.accept(agent2.client, cb));
        assertEquals(Conversation.State.DEFAULT, now.getState());
        // A transfer request already accepted fails with code 1 when accepted again, the same code
        // as rejecting a vanished request.
        assertEquals(1, error(cb -> transfer.accept(agent2.client, cb)).code);
        // After the hand-over, the server shows the transferring agent as having left the chat.
        assertEquals(Conversation.State.LEFT, this.<Conversation>result(cb -> agent1.client.getConversationFromServer(chat.getId(), cb)).getState());
    }

    @Test
    public void unansweredRequestsTimeOutForTheAgentAndThenInTheQueue() throws Exception {
        // Both timeouts are cut to 200 ms so the test ends fast: the agent's answer time runs out
        // first, then the wait in the queue, which the visitor is told about.
        live.agentAnswerMs = 200;
        live.queueWaitMs = 200;
        Events agent = agent("agent1"), vera = visitor();
        Conversation chat = result(cb -> vera.client.createLiveChat("p1", cb));

        await("the agent's timeout", () -> agent.answerTimeouts.size() == 1);
        assertEquals(chat.getId(), agent.answerTimeouts.get(0).getConvId());
        // Accepting an offer whose answer time has expired fails with code -3.
        assertEquals(-3, error(cb -> agent.requests.get(0).accept(agent.client, cb)).code);
        await("the queue's timeout", () -> vera.queueTimeouts.size() == 1);
        assertEquals(chat.getId(), vera.queueTimeouts.get(0).getId());
    }

    @Test
    public void endingAChatTellsBothSidesAndTheTranscriptIsSent() throws Exception {
        Events agent = agent("agent1"), vera = visitor();
        Conversation atVera = result(cb -> vera.client.createLiveChat("p1", cb));
        Conversation atAgent = accept(agent, 0);
        assertNull(status(l -> atVera.sendMessage(vera.client, new Message("my order is late"), l)));

        assertNull(status(l -> atAgent.sendChatTranscriptTo(agent.client, "vera@example.com", "log@example.com", l)));
        // The service records each transcript it sends; the second address is the bcc and messages
        // holds the sent texts in order.
        JSONObject transcript = live.transcripts.get(0);
        assertEquals("log@example.com", transcript.getString("bcc"));
        assertEquals("my order is late", transcript.getJSONArray("messages").getString(0));

        assertNull(status(l -> atVera.endChat(vera.client, l)));
        // One ended event on each side shows that both the visitor and the agent are told when the
        // visitor ends the chat.
        await("both ends told", () -> vera.ended.size() == 1 && agent.ended.size() == 1);
        assertEquals(atVera.getId() + " by Vera", agent.ended.get(0));
        // With true only active chats are listed, so the ended chat is gone; with false it is
        // still listed.
        assertTrue(this.<List<Conversation>>result(cb -> agent.client.getLiveChat("agent1", true, cb)).isEmpty());
        assertEquals(1, this.<List<Conversation>>result(cb -> agent.client.getLiveChat("agent1", false, cb)).size());
        // Sending into an ended chat fails with code 4.
        assertEquals(4, status(l -> atAgent.sendMessage(agent.client, new Message("anyone?"), l)).code);
    }

    // ---- error answers

    @Test
    public void failedAnswersReachOnError() throws Exception {
        MilatroClient app = newClient();
        assertEquals("Chat profile not found", error(cb -> app.getChatProfile("nope", cb)).message);
        assertEquals(1, error(cb -> app.getLiveChatToken("nope", "Vera", "v@example.com", cb)).code);
        assertEquals(1, status(l -> app.createLiveChatTicket("nope", "Vera", "v@example.com", "hi", l)).code);

        Events agent1 = agent("agent1"), agent2 = agent("agent2"), vera = visitor();
        assertEquals(1, error(cb -> vera.client.createLiveChat("nope", cb)).code);
        // The visitor is not an agent, so listing chat requests fails with code 4.
        assertEquals(4, error(vera.client::getChatRequests).code);
        Conversation chat = result(cb -> vera.client.createLiveChat("p1", cb));
        await("the offer", () -> agent1.requests.size() == 1);
        ChatRequest offered = agent1.requests.get(0);
        // Accepting an offer made to another agent fails with code 1, and so does ending a chat
        // the agent is not in.
        assertEquals(1, error(cb -> offered.accept(agent2.client, cb)).code);
        assertEquals(1, status(l -> chat.endChat(agent2.client, l)).code);
        Conversation normal = result(cb -> agent1.client.createConversation(ChatTest.users("agent2"), cb));
        // A normal conversation is not a live chat: ending it gives code 4 and transferring it
        // gives -1.
        assertEquals(4, status(l -> normal.endChat(agent1.client, l)).code);
        assertEquals(-1, status(l -> normal.transferTo(agent1.client, "agent2", "x", "X", l)).code);

        // No server at the address: each HTTP request ends at onError.
        int port;
        // Port 0 makes the system pick a free port; closing the socket at once leaves nothing
        // listening there, so each connection is refused and ends with code -1.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        app.setBaseAPIUrl("http://127.0.0.1:" + port + "/");
        assertEquals(-1, error(cb -> app.getChatProfile("p1", cb)).code);
        assertEquals(-1, error(cb -> app.getLiveChatToken("p1", "Vera", "v@example.com", cb)).code);
        assertEquals(-1, status(l -> app.createLiveChatTicket("p1", "Vera", "v@example.com", "hi", l)).code);
    }
}
