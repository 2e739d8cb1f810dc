/*
 * Maps protocol request codes to the single handler object that processes packets carrying that
 * code. The map is filled once by a static initializer when the class loads, pairing each
 * RequestType's short code with a new handler instance. A subclass only implements handle, which
 * receives the client and the raw packet. Handlers for this client's own requests, such as the
 * add-participants and pin replies, match listeners by the packet's requestId. Handlers for
 * FROM_SERVER codes, such as the pin and message-report events, have no request to match and
 * report through the client's change listener.
 */
package a.b.e.event;

import app.protocol.RequestType;
import app.protocol.ServicePacket;

import com.milatro.MilatroClient;

import java.util.HashMap;
import java.util.Map;

/**
 * One instance of each subclass serves every packet with its code, so handle must keep per-packet
 * data in locals, as each handler here does inside handle or its run method.
 */
public abstract class MessageHandler {
    /**
     * Implementations choose their own threading. Some hand work to the client's executor and
     * return at once, while others, such as the pin and timeout handlers, finish on the calling
     * thread. Each one that reads fields calls parseJson itself first.
     */
    public abstract void handle(MilatroClient milatroClient, ServicePacket packet);

    /**
     * Keyed by the short code of a RequestType; a code with no entry has no handler here.
     * HashMap.put replaces any earlier value for the same key, so registering an already used code
     * swaps out its earlier handler.
     */
    public static final Map<Short, MessageHandler> HANDLERS = new HashMap<>();

    static {
        //General Service
        HANDLERS.put(RequestType.PING.code, new PingHandler());
        HANDLERS.put(RequestType.AUTHEN.code, new ConnectHandler());

        HANDLERS.put(RequestType.CALL_START.code, new MakeCallHandler());
        HANDLERS.put(RequestType.CALL_STATE_FROM_SERVER.code, new CallStateEventHandler());
        HANDLERS.put(RequestType.CALL_SDP_CANDIDATE_FROM_SERVER.code, new CallSdpCandidateEventHandler());
        HANDLERS.put(RequestType.CALL_STOP.code, new CallStopResponseHandler());
        HANDLERS.put(RequestType.CALL_STOP_FROM_SERVER.code, new EndCallHandler());
        HANDLERS.put(RequestType.CALL_START_FROM_SERVER.code, new IncomingCallHandler());
        HANDLERS.put(RequestType.CALL_DTMF.code, new DtmfResponseHandler());
        HANDLERS.put(RequestType.CALL_INFO.code, new CallInfoResponseHandler());
        HANDLERS.put(RequestType.CALL_INFO_FROM_SERVER.code, new CallInfoEventHandler());
        HANDLERS.put(RequestType.MSG_FROM_OTHER_DEVICE.code, new CallStateSyncHandler());
        HANDLERS.put(RequestType.PUSH_DEVICE_TOKEN_REGISTER.code, new PushRegisterHandler());
        HANDLERS.put(RequestType.PUSH_DEVICE_TOKEN_UNREGISTER.code, new PushUnregisterResponseHandler());
        HANDLERS.put(RequestType.CALL_STATE.code, new CallStateResponseHandler());
        HANDLERS.put(RequestType.CUSTOM_MESSAGE.code, new SendCustomMessageHandler());
        HANDLERS.put(RequestType.CUSTOM_MESSAGE_FROM_SERVER.code, new CustomMessageEventHandler());
        HANDLERS.put(RequestType.TRANSFER_CALL.code, new TransferCallResponseHandler());
        HANDLERS.put(RequestType.CHANGE_ATTRIBUTE.code, new ChangeAttributeResponseHandler());
        HANDLERS.put(RequestType.SUBSCRIBE_FROM_SERVER.code, new TopicMessageHandler());
        HANDLERS.put(RequestType.CALL_SDP_CANDIDATE.code, new NoOpEventHandler());
        HANDLERS.put(RequestType.HOLD.code, new HoldCallResponse());

        //Video room
        HANDLERS.put(RequestType.VIDEO_ENDPOINT_JOIN_ROOM.code, new RoomConnectHandler());
        HANDLERS.put(RequestType.VIDEO_PUBLISH_TRACK.code, new PublishTrackHandler());
        HANDLERS.put(RequestType.VIDEO_ENDPOINT_SDP_FROM_SERVER.code, new RemoteAnswerHandler());
        HANDLERS.put(RequestType.VIDEO_ENDPOINT_CANDIDATE_FROM_SERVER.code, new IceCandidateHandler());
        HANDLERS.put(RequestType.VIDEO_LEFT_ROOM.code, new RoomDisconnectHandler());
        HANDLERS.put(RequestType.VIDEO_ROOM_LEFT_FROM_SERVER.code, new AckHandler());
        HANDLERS.put(RequestType.VIDEO_SUBSCRIBE_TRACK.code, new TrackSubscribeHandler());
        HANDLERS.put(RequestType.VIDEO_UNPUBLISH_TRACK.code, new UnpublishVideoResponseHandler());
        HANDLERS.put(RequestType.VIDEO_UNSUBSCRIBE_TRACK.code, new UnsubscribeTrackResponseHandler());
        HANDLERS.put(RequestType.VIDEO_ROOM_JOINED_FROM_SERVER.code, new ParticipantJoinedHandler());
        HANDLERS.put(RequestType.VIDEO_TRACK_ADDED_FROM_SERVER.code, new VideoTrackAddedHandler());
        HANDLERS.put(RequestType.VIDEO_TRACK_REMOVED_FROM_SERVER.code, new VideoTrackRemovedHandler());
        HANDLERS.put(RequestType.VIDEO_ROOM_LEFT_FROM_SERVER.code, new ParticipantLeftHandler());
        HANDLERS.put(RequestType.VIDEO_ROOM_SEND_MSG.code, new RoomSendMessageResponseHandler());
        HANDLERS.put(RequestType.VIDEO_ROOM_MSG_FROM_SERVER.code, new RoomMessageHandler());

        //Chat
        HANDLERS.put(RequestType.CHAT_CREATE_CONVERSATION.code, new CreateConversationResponseHandler());
        HANDLERS.put(RequestType.CHAT_DELETE_CONVERSATION.code, new DeleteConversationResponseHandler());
        HANDLERS.put(RequestType.CHAT_CONVERSATION_LOAD.code, new ConversationListHandler());
        HANDLERS.put(RequestType.CHAT_MESSAGE.code, new SendMessageResponse());
        HANDLERS.put(RequestType.CHAT_MESSAGE_FROM_SERVER.code, new NewMessageHandler());
        HANDLERS.put(RequestType.CHAT_MESSAGE_LOAD.code, new LoadMessagesHandler());
        // Delivery and read reports from other participants go to MessageReportFromServerHandler.
        // It updates stored message states and participants' delivered or seen sequences.
        HANDLERS.put(RequestType.CHAT_MESSAGE_REPORT_FROM_SERVER.code, new MessageReportFromServerHandler());
        HANDLERS.put(RequestType.CHAT_MESSAGE_REPORT.code, new SendMessageReportHandler());
        HANDLERS.put(RequestType.GET_USER_INFO.code, new GetUsersResponse());
        HANDLERS.put(RequestType.GET_CONVERSATION.code, new ConversationInfoHandler());
        // ADD_PARTICIPANTS replies go to AddParticipantsHandler, which writes users and
        // participant rows to ChatDatabase before calling back.
        HANDLERS.put(RequestType.ADD_PARTICIPANTS.code, new AddParticipantsHandler());
        HANDLERS.put(RequestType.REMOVE_PARTICIPANTS.code, new RemoveParticipantsHandler());
        HANDLERS.put(RequestType.DELETE_MESSAGES.code, new DeleteMessagesResponseHandler());
        HANDLERS.put(RequestType.UPDATE_CONVERSATION.code, new ConversationUpdateHandler());
        HANDLERS.put(RequestType.CHAT_BLOCK_USER.code, new BlockUserResponseHandler());
        HANDLERS.put(RequestType.CHAT_CONVERSATION_FOR_USERS.code, new GetConversationsResponse());
        HANDLERS.put(RequestType.CHAT_UNREAD_CONVERSATION_COUNT.code, new UnreadCountResponse());
        HANDLERS.put(RequestType.CHAT_PIN_MESSAGE.code, new PinMessageResponseHandler());
        // Pinning has two entries: the reply to this client's own pin request and the server's pin
        // event. Both set or clear the conversation's pinned message id and save it.
        HANDLERS.put(RequestType.CHAT_PIN_MESSAGE_FROM_SERVER.code, new PinMessageFromServerHandler());
        HANDLERS.put(RequestType.CHAT_EDIT_MESSAGE.code, new UpdateMessageResponseHandler());
        HANDLERS.put(RequestType.CHAT_EDIT_MESSAGE_FROM_SERVER.code, new MessageEditedEventHandler());
        HANDLERS.put(RequestType.CHAT_REVOKE_MESSAGE.code, new RevokeMessageResponseHandler());
        HANDLERS.put(RequestType.CHAT_REVOKE_MESSAGE_FROM_SERVER.code, new MessagesDeletedHandler());
        HANDLERS.put(RequestType.CHAT_SET_ROLE.code, new SetRoleResponseHandler());
        HANDLERS.put(RequestType.GET_MESSAGES_INFO.code, new GetMessagesResponse());
        HANDLERS.put(RequestType.CHAT_USER_BEGIN_TYPING.code, new BeginTypingResponseHandler());
        HANDLERS.put(RequestType.CHAT_USER_END_TYPING.code, new EndTypingResponseHandler());
        HANDLERS.put(RequestType.CHAT_USER_BEGIN_TYPING_NOTIFICATION.code, new TypingEventHandler());
        HANDLERS.put(RequestType.CHAT_USER_END_TYPING_NOTIFICATION.code, new EndTypingHandler());
        HANDLERS.put(RequestType.CHAT_CONVERSATION_ENDED_NOTIFICATION.code, new ConversationEndedEventHandler());
        HANDLERS.put(RequestType.CHAT_ROUTE_TO_AGENT.code, new ChatRequestEventHandler());
        HANDLERS.put(RequestType.CHAT_AGENT_RESPONSE.code, new AnswerChatRequestResponseHandler());
        HANDLERS.put(RequestType.END_CHAT.code, new EndConversationResponseHandler());
        HANDLERS.put(RequestType.CHAT_USER_UPDATE_INFO.code, new UpdateUserResponse());
        // The TIMEOUT_ROUTE_TO_AGENT handler acts only on ChatRequest objects already in the
        // client's chat request map, such as those stored by the CHAT_REQUEST_LOAD handler. A
        // timeout for a convId not in that map is ignored.
        HANDLERS.put(RequestType.TIMEOUT_ROUTE_TO_AGENT.code, new TimeoutRouteToAgentHandler());
        HANDLERS.put(RequestType.TIMEOUT_ROUTE_TO_QUEUE.code, new ChatTimeoutHandler());
        HANDLERS.put(RequestType.CHAT_TRANSFER.code, new TransferChatResponseHandler());
        HANDLERS.put(RequestType.CHAT_TRANSFER_FROM_SERVER.code, new TransferChatRequestEventHandler());
        HANDLERS.put(RequestType.CHAT_TRANSFER_RESPONSE.code, new AnswerTransferResponseHandler());
        HANDLERS.put(RequestType.CHAT_SEND_TRANSCRIPT.code, new SendTranscriptResponseHandler());
        // Loading chat requests is what fills the client's chat request map, keyed by conversation
        // id.
        HANDLERS.put(RequestType.CHAT_REQUEST_LOAD.code, new ChatRequestLoadHandler());

        //Video room call
        HANDLERS.put(RequestType.VIDEO_ROOM_MAKE_CALL.code, new CallCreateHandler());
        // CallInviteHandler drops invites whose call id is already in the client's call map before
        // building a call object.
        HANDLERS.put(RequestType.VIDEO_ROOM_CALL_INVITE.code, new CallInviteHandler());
        HANDLERS.put(RequestType.VIDEO_ROOM_CALL_STATE_FROM_SERVER.code, new RoomCallStateEventHandler());
        HANDLERS.put(RequestType.VIDEO_ROOM_END_CALL_FROM_SERVER.code, new RoomCallEndHandler());
        HANDLERS.put(RequestType.VIDEO_ROOM_CALL_INVITE_CANCEL.code, new CallInviteCancelHandler());
        // The handler for VIDEO_ROOM_CALL_STATE replies reads only requestId and calls onSuccess
        // on the matching status listener.
        HANDLERS.put(RequestType.VIDEO_ROOM_CALL_STATE.code, new RoomCallStateHandler());
    }
}
