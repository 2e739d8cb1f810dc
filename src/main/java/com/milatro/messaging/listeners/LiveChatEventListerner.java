/*
 * Callbacks for live chat events: a new or transferred chat request, an unanswered request timing
 * out, a queue timeout, and a conversation ending with its agent.
 */
package com.milatro.messaging.listeners;

import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.User;

public interface LiveChatEventListerner {
    void onReceiveChatRequest(ChatRequest chatRequest);

    void onReceiveTransferChatRequest(ChatRequest chatRequest);

    void onTimeoutAnswerChat(ChatRequest chatRequest);

    void onTimeoutInQueue(Conversation conversation);

    void onConversationEnded(Conversation conversation, User agent);
}
