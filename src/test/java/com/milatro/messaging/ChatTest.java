/*
 * Runs chat scenarios between several connected clients: creating conversations, listing them,
 * sending every kind of message, read reports, loading history, deletes, revokes, pins, edits,
 * typing, group roles, blocking, the local store, and the server's error answers. The helpers turn
 * callback requests into blocking calls. result waits for a CallbackListener answer and fails on
 * an error. error requires an error. status and ok do the same for StatusListener requests.
 * changes() records a client's change events, and change() waits for the first recorded event that
 * matches. Error codes are compared as numbers. -3 comes back from lookups that find nothing, and
 * -1 comes back from requests that cannot be sent.
 */
package com.milatro.messaging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.UserTypingEventListener;
import com.milatro.testing.StandInTest;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Chat between clients of the server stand-in. */
public class ChatTest extends StandInTest {
    /** The stand-in's r for a conversation the user is not in, and for what its rules forbid. */
    static final int NOT_FOUND = 1, NOT_ALLOWED = 4;

    /** The answer of a request: its result or its error. */
    static class Answer<T> extends CallbackListener<T> {
        /**
         * Written by the callback and read by await conditions, so the fields are volatile.
         */
        volatile boolean done;
        volatile T result;
        volatile MilatroError error;

        @Override
        public void onSuccess(T result) {
            // result is written before done, so a reader that sees done set also sees the result.
            this.result = result;
            done = true;
        }

        @Override
        public void onError(MilatroError error) {
            this.error = error;
            done = true;
        }
    }

    static class Status extends StatusListener {
        volatile boolean done;
        /**
         * Counts every reply, so a test can check that a request was answered exactly once.
         */
        volatile int answers;
        volatile MilatroError error;

        @Override
        public void onSuccess() {
            done = true;
            answers++;
        }

        @Override
        public void onError(MilatroError error) {
            this.error = error;
            done = true;
            answers++;
        }
    }

    <T> T result(Consumer<CallbackListener<T>> request) {
        Answer<T> answer = new Answer<>();
        request.accept(answer);
        await("an answer", () -> answer.done);
        // The assertion message is the error's code and text, so a failure shows what the server
        // said.
        assertNull(answer.error == null ? null : answer.error.code + " " + answer.error.message, answer.error);
        return answer.result;
    }

    /**
     * Raw types let a request of any result type be passed without naming T.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    MilatroError error(Consumer<CallbackListener> request) {
        Answer answer = new Answer();
        request.accept(answer);
        await("an answer", () -> answer.done);
        assertNotNull("no error", answer.error);
        return answer.error;
    }

    /** Runs a request of a StatusListener: null for onSuccess, else its error. */
    MilatroError status(Consumer<StatusListener> request) {
        Status status = new Status();
        request.accept(status);
        await("an answer", () -> status.done);
        // null means onSuccess was called.
        return status.error;
    }

    void ok(Consumer<StatusListener> request) {
        MilatroError error = status(request);
        assertNull(error == null ? null : error.code + " " + error.message, error);
    }

    static List<MilatroChange> changes(MilatroClient client) {
        List<MilatroChange> changes = new CopyOnWriteArrayList<>();
        // Installed as the client's change listener from this call on. Earlier changes are not in
        // the list.
        client.setChangeEventListenter(changes::add);
        return changes;
    }

    /** Waits for a change of the type about an object of the type that passes the test. */
    @SuppressWarnings("unchecked")
    <T extends MilatroObject> T change(List<MilatroChange> changes, MilatroChange.Type type, Class<T> of, Predicate<T> test) {
        // The cast to T runs only after isInstance has passed.
        Predicate<MilatroChange> match = c -> c.getChangeType() == type && of.isInstance(c.getObject()) && test.test((T) c.getObject());
        await(type + " " + of.getSimpleName(), () -> changes.stream().anyMatch(match));
        // Returns the earliest matching change in arrival order, not the latest one.
        return (T) changes.stream().filter(match).findFirst().get().getObject();
    }

    static List<User> users(String... ids) {
        return Arrays.stream(ids).map(User::new).collect(Collectors.toCollection(ArrayList::new));
    }

    static ConversationOptions options(String name, boolean group, boolean distinct) {
        ConversationOptions options = new ConversationOptions();
        options.name = name;
        options.group = group;
        options.distinct = distinct;
        return options;
    }

    Conversation create(MilatroClient client, ConversationOptions options, String... others) {
        // Tests pass null options for a plain one-to-one conversation.
        return result(cb -> client.createConversation(users(others), options, cb));
    }

    Conversation of(MilatroClient client, String convId) {
        return result(cb -> client.getConversation(convId, cb));
    }

    void send(MilatroClient client, Conversation conv, String... texts) {
        for (String text : texts) {
            // Each send is awaited before the next one, so sequences and delivery follow the order
            // of the arguments.
            ok(l -> conv.sendMessage(client, new Message(text), l));
        }
    }

    static List<String> texts(List<Message> messages) {
        return messages.stream().map(Message::getText).collect(Collectors.toList());
    }

    static Message withText(List<Message> messages, String text) {
        // Throws if no message has the text, which fails the test.
        return messages.stream().filter(m -> text.equals(m.getText())).findFirst().get();
    }

    // ---- jobs

    @Test
    public void createdConversationsAreStoredAndTheParticipantsLearnOfThem() {
        MilatroClient a = connect("a"), b = connect("b"), c = connect("c");
        List<MilatroChange> atB = changes(b), atC = changes(c);

        Conversation one = result(cb -> a.createConversation(users("b"), cb));
        assertFalse(one.isGroup());
        // b learns of the new conversation through an INSERT change carrying the same id.
        assertEquals(one.getId(), change(atB, MilatroChange.Type.INSERT, Conversation.class, x -> x.getId().equals(one.getId())).getId());
        List<Conversation> local = result(cb -> a.getLocalConversations("a", cb));
        assertEquals(one.getId(), local.get(0).getId());
        // The creator is stored as the conversation's admin.
        assertEquals(User.Role.ADMIN, local.get(0).getParticipants().stream().filter(u -> u.getUserId().equals("a")).findFirst().get().role);

        // A group with a name and two others has three participants, as c sees it.
        Conversation team = create(a, options("Team", true, false), "b", "c");
        Conversation teamAtC = change(atC, MilatroChange.Type.INSERT, Conversation.class, x -> x.getId().equals(team.getId()));
        assertTrue(teamAtC.isGroup());
        assertEquals("Team", teamAtC.getName());
        assertEquals(3, teamAtC.getParticipants().size());

        // d, offline when its conversation was made, learns of it with the first message. The
        // clients here share one store, so a's rows, which name d, go first, as on two devices.
        Conversation withD = create(a, null, "d");
        a.clearDb();
        List<MilatroChange> atD = changes(connect("d"));
        send(a, withD, "hi d");
        change(atD, MilatroChange.Type.INSERT, Conversation.class, x -> x.getId().equals(withD.getId()));
    }

    @Test
    public void conversationListsAndLookups() {
        MilatroClient a = connect("a"), b = connect("b"), c = connect("c");
        Conversation withB = create(a, null, "b");
        Conversation withC = create(a, null, "c");
        send(b, of(b, withB.getId()), "hi a");

        // Conversations come newest first. withB moved ahead because of b's message.
        List<Conversation> last = result(cb -> a.getLastConversations(10, cb));
        assertEquals(Arrays.asList(withB.getId(), withC.getId()), last.stream().map(Conversation::getId).collect(Collectors.toList()));
        // withC's update time is the cursor. "After" it gives withB, and "before" it plus one
        // still includes withC.
        long between = last.get(1).getUpdateAt();
        assertEquals(withB.getId(), this.<List<Conversation>>result(cb -> a.getConversationsAfter(between, 10, cb)).get(0).getId());
        assertEquals(withC.getId(), this.<List<Conversation>>result(cb -> a.getConversationsBefore(between + 1, 10, cb)).get(0).getId());
        List<Conversation> unread = result(cb -> a.getLastUnreadConversations(10, cb));
        assertEquals(1, unread.size());
        // The unread count is 1, from b's single message.
        assertEquals(1, unread.get(0).getTotalUnread());
        assertEquals(withB.getId(), this.<List<Conversation>>result(cb -> a.getUnreadConversationsBefore(Long.MAX_VALUE, 10, cb)).get(0).getId());
        assertEquals(1, this.<List<Conversation>>result(cb -> a.getUnreadConversationsAfter(between, 10, cb)).size());
        assertEquals(Integer.valueOf(1), this.<Integer>result(a::getTotalUnread));

        assertEquals(withC.getId(), this.<Conversation>result(cb -> a.getConversationByUserId("c", cb)).getId());
        assertEquals(withB.getId(), this.<Conversation>result(cb -> a.getConversationFromServer(withB.getId(), cb)).getId());
        assertEquals(withB.getId(), of(a, withB.getId()).getId());
        assertEquals(2, this.<List<Conversation>>result(cb -> a.getLocalConversations("a", cb)).size());
        // b and c share only a group: no conversation of the two of them.
        create(b, options("Team", true, false), "a", "c");
        // b and c share only a group, so no one-to-one conversation is found and the code is -3.
        assertEquals(-3, error(cb -> b.getConversationByUserId("c", cb)).code);
        // Nor is a group of the two of them alone.
        create(b, options("Pair", true, false), "c");
        assertEquals(-3, error(cb -> b.getConversationByUserId("c", cb)).code);
    }

    @Test
    public void messagesOfEveryKindReachTheOtherParticipant() throws Exception {
        MilatroClient a = connect("a"), b = connect("b");
        Conversation conv = create(a, null, "b");
        List<String> sent = new CopyOnWriteArrayList<>();
        // The listener is installed directly so that it records only the state changes of the
        // "hello" message.
        a.setChangeEventListenter(change -> {
            if (change.getObject() instanceof Message && "hello".equals(((Message) change.getObject()).getText())) {
                sent.add(change.getChangeType() + " " + ((Message) change.getObject()).getState());
            }
        });
        List<MilatroChange> atB = changes(b);
        File dir = Files.createTempDirectory("chat").toFile();
        File photo = new File(dir, "photo.jpg");
        // A 2560 by 1280 picture. The asserts below show it was scaled to width 1280 in place,
        // while the ratio 2560/1280 = 2.0 was kept.
        ImageIO.write(new BufferedImage(2560, 1280, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        File notes = new File(dir, "notes.txt");
        Files.write(notes.toPath(), "some notes".getBytes(StandardCharsets.UTF_8));

        send(a, conv, "hello");
        Message image = new Message(Message.Type.PHOTO);
        image.setFilePath(photo.getPath());
        Message file = new Message(Message.Type.FILE);
        file.setFilePath(notes.getPath());
        Message place = new Message(Message.Type.LOCATION);
        place.setLatitude(21.03);
        place.setLongitude(105.85);
        Message card = new Message(Message.Type.CONTACT);
        card.setContact("BEGIN:VCARD\nFN:Ann\nEND:VCARD");
        Message sticker = new Message(Message.Type.STICKER);
        sticker.setStickerCategory("cats");
        sticker.setStickerName("wave");
        for (Message m : Arrays.asList(image, file, place, card, sticker)) {
            ok(l -> conv.sendMessage(a, m, l));
        }

        // Each of the six sends yields one message change at b, in send order, and the indexes
        // below rely on that order.
        await("six messages at b", () -> atB.stream().filter(x -> x.getObject() instanceof Message).count() == 6);
        List<Message> got = atB.stream().map(MilatroChange::getObject).filter(x -> x instanceof Message)
                .map(x -> (Message) x).collect(Collectors.toList());
        assertEquals("hello", got.get(0).getText());
        assertEquals(Message.State.DELIVERED, got.get(0).getState());
        Message gotImage = got.get(1);
        assertEquals(Message.Type.PHOTO, gotImage.getType());
        assertEquals(1280, ImageIO.read(photo).getWidth());
        // The downloaded bytes equal the file on disk after it was scaled.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), fetch(gotImage.getFileUrl()));
        assertTrue(gotImage.getThumbnailUrl().startsWith(server.getBaseApiUrl()));
        assertEquals(2.0f, gotImage.getImageRatio(), 0.01f);
        assertEquals("notes.txt", got.get(2).getFileName());
        // "some notes" is 10 bytes in UTF-8.
        assertEquals(10, got.get(2).getFileLength());
        assertEquals("some notes", new String(fetch(got.get(2).getFileUrl()), StandardCharsets.UTF_8));
        assertEquals(105.85, got.get(3).getLongitude(), 1e-9);
        assertEquals("BEGIN:VCARD\nFN:Ann\nEND:VCARD", got.get(4).getContact());
        assertEquals("wave", got.get(5).getStickerName());
        assertEquals("cats", got.get(5).getStickerCategory());
        await("delivered to b", () -> sent.contains("UPDATE DELIVERED"));
        // The sender sees the message inserted as SENDING, then updated to SENT and then to
        // DELIVERED.
        assertEquals(Arrays.asList("INSERT SENDING", "UPDATE SENT", "UPDATE DELIVERED"), sent);
    }

    static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void readReportsReachTheSender() {
        MilatroClient a = connect("a"), b = connect("b");
        Conversation conv = create(a, null, "b");
        List<MilatroChange> atA = changes(a), atB = changes(b);
        send(a, conv, "read me");
        Message got = change(atB, MilatroChange.Type.INSERT, Message.class, m -> true);
        // Waiting for DELIVERED first means the READ update found next is a separate change.
        change(atA, MilatroChange.Type.UPDATE, Message.class, m -> m.getState() == Message.State.DELIVERED);

        ok(l -> got.markAsRead(b, l));
        Message read = change(atA, MilatroChange.Type.UPDATE, Message.class, m -> m.getState() == Message.State.READ);
        // The read report points to the same message sequence, and b has nothing left unread.
        assertEquals(got.getSequence(), read.getSequence());
        assertEquals(Integer.valueOf(0), this.<Integer>result(b::getTotalUnread));
    }

    @Test
    public void messagesLoadFromTheServerAndTheLocalStore() {
        MilatroClient a = connect("a"), b = connect("b");
        Conversation conv = create(a, null, "b");
        send(a, conv, "one", "two", "three");
        Conversation atB = of(b, conv.getId());

        // The last two messages come oldest first.
        List<Message> last = result(cb -> atB.getLastMessages(b, 2, cb));
        assertEquals(Arrays.asList("two", "three"), texts(last));
        long two = last.get(0).getSequence();
        // The cursor is exclusive in both directions: after "two" gives "three", and the one
        // message before "two" is "one".
        assertEquals(Arrays.asList("three"), texts(result(cb -> atB.getMessagesAfter(b, two, 5, cb))));
        assertEquals(Arrays.asList("one"), texts(result(cb -> atB.getMessagesBefore(b, two, 1, cb))));
        List<Message> byId = result(cb -> atB.getMessages(b, new String[]{last.get(1).getId()}, cb));
        assertEquals(Arrays.asList("three"), texts(byId));
        assertEquals(conv.getId(), byId.get(0).getConversationId());
        assertEquals(3, this.<List<Message>>result(cb -> atB.getLocalMessages(b, 10, cb)).size());
        assertEquals("three", atB.getLastMessage(RuntimeEnvironment.getApplication()).getText());
    }

    @Test
    public void deletesRevokesPinsAndEditsReachTheOtherParticipant() throws Exception {
        MilatroClient a = connect("a"), b = connect("b");
        Conversation conv = create(a, null, "b");
        List<MilatroChange> toA = changes(a), toB = changes(b);
        send(a, conv, "one", "two", "three", "four");
        List<Message> mine = result(cb -> conv.getLastMessages(a, 4, cb));

        ok(l -> conv.deleteMessages(a, mine.subList(0, 1), l));
        ok(l -> a.deleteMessages(conv.getId(), new JSONArray().put(mine.get(1).getId()), l));
        // Sequences run 1 to 4. After sequence 1, "one" is gone already and "two" was deleted for
        // a, leaving "three" and "four".
        assertEquals(Arrays.asList("three", "four"), texts(result(cb -> conv.getMessagesAfter(a, 1, 10, cb))));
        assertFalse(texts(result(cb -> conv.getLocalMessages(a, 10, cb))).contains("one"));
        Conversation atB = of(b, conv.getId());
        // Deletes act only on the deleting user's side, so b still has "one" and "two".
        assertTrue(texts(result(cb -> atB.getLastMessages(b, 10, cb))).containsAll(Arrays.asList("one", "two")));

        ok(l -> a.revokeMessages(conv.getId(), new JSONArray().put(mine.get(2).getId()), true, l));
        // A revoke removes the message for b as well.
        assertEquals(mine.get(2).getId(), change(toB, MilatroChange.Type.DELETE, Message.class, m -> true).getId());
        // The revoking device's own store drops it too.
        change(toA, MilatroChange.Type.DELETE, Message.class, m -> mine.get(2).getId().equals(m.getId()));
        assertFalse(texts(result(cb -> atB.getLastMessages(b, 10, cb))).contains("three"));

        Message four = mine.get(3);
        ok(l -> four.pinOrUnpin(a, true, l));
        // Pinning shows at b as a conversation update naming the pinned message id.
        change(toB, MilatroChange.Type.UPDATE, Conversation.class, x -> four.getId().equals(x.getPinnedMsgId()));
        ok(l -> four.edit(a, "4", l));
        change(toB, MilatroChange.Type.UPDATE, Message.class, m -> "4".equals(m.getText()));
        assertEquals(Arrays.asList("4"), texts(result(cb -> atB.getLastMessages(b, 1, cb))));
    }

    @Test
    public void typingReachesTheOtherParticipant() throws Exception {
        // The display name given at connect is the name b sees in onTyping. The end event is
        // recorded by user id.
        MilatroClient a = connect("a", new JSONObject().put("displayName", "Ann")), b = connect("b");
        Conversation conv = create(a, null, "b");
        List<String> seen = new CopyOnWriteArrayList<>();
        b.setUserTypingEventListener(new UserTypingEventListener() {
            @Override
            public void onTyping(Conversation conversation, User user) {
                seen.add("typing " + conversation.getId() + " " + user.getName());
            }

            @Override
            public void onEndTyping(Conversation conversation, User user) {
                seen.add("end " + user.getUserId());
            }
        });
        ok(l -> conv.beginTyping(a, l));
        await("typing", () -> seen.size() == 1);
        ok(l -> conv.endTyping(a, l));
        await("end of typing", () -> seen.size() == 2);
        assertEquals(Arrays.asList("typing " + conv.getId() + " Ann", "end a"), seen);
    }

    @Test
    public void groupMembersRolesAndName() {
        MilatroClient a = connect("a"), b = connect("b"), c = connect("c");
        List<MilatroChange> atB = changes(b), atC = changes(c);
        Conversation team = create(a, options("Team", true, false), "b");

        List<User> added = result(cb -> team.addParticipants(a, users("c"), cb));
        assertEquals("c", added.get(0).getUserId());
        change(atC, MilatroChange.Type.INSERT, Conversation.class, x -> x.getParticipants().size() == 3);
        change(atB, MilatroChange.Type.UPDATE, Conversation.class, x -> x.getParticipants().stream().anyMatch(u -> u.getUserId().equals("c")));

        Conversation atB2 = of(b, team.getId());
        assertEquals(NOT_ALLOWED, error(cb -> atB2.removeParticipants(b, users("c"), cb)).code);
        ok(l -> team.setAsAdmin(a, "b", l));
        List<User> removed = result(cb -> atB2.removeParticipants(b, users("c"), cb));
        assertEquals("c", removed.get(0).getUserId());
        change(atC, MilatroChange.Type.UPDATE, Conversation.class, x -> x.getState() == Conversation.State.LEFT);
        ok(l -> team.setAsMember(a, "b", l));
        assertEquals(NOT_ALLOWED, error(cb -> atB2.removeParticipants(b, users("a"), cb)).code);

        ok(l -> team.updateConversation(a, "Team 2", null, l));
        change(atB, MilatroChange.Type.UPDATE, Conversation.class, x -> "Team 2".equals(x.getName()));
    }

    @Test
    public void aGroupIsDeletedOnlyAfterLeavingItAndADeletedChatReturnsWithNewMessagesOnly() {
        MilatroClient a = connect("a"), b = connect("b");
        Conversation one = create(a, null, "b");
        Conversation team = create(a, options("Team", true, false), "b");
        send(a, one, "old");

        // A group the user is still in cannot be deleted, which gives -3. a leaves it first.
        assertEquals(-3, status(l -> team.delete(a, l)).code);
        this.<List<User>>result(cb -> team.removeParticipants(a, users("a"), cb));
        ok(l -> of(a, team.getId()).delete(a, l));
        ok(l -> one.delete(a, l));
        // Nothing remains in a's store, so the local lookup gives -3.
        assertEquals(-3, error(cb -> a.getLocalConversations("a", cb)).code);
        List<Conversation> left = result(cb -> a.getLastConversations(10, cb));
        assertEquals(Arrays.asList(team.getId()), left.stream().map(Conversation::getId).collect(Collectors.toList()));
        // The server still lists the group, as LEFT, but not the deleted one-to-one.
        assertEquals(Conversation.State.LEFT, left.get(0).getState());

        send(b, of(b, one.getId()), "new");
        List<Conversation> back = result(cb -> a.getLastConversations(10, cb));
        assertEquals(one.getId(), back.get(0).getId());
        // The returning chat shows only the message sent after its deletion.
        assertEquals(Arrays.asList("new"), texts(result(cb -> back.get(0).getLastMessages(a, 10, cb))));

        // A group whose participants were never set is deleted locally.
        Conversation bare = new Conversation();
        bare.setId(team.getId());
        bare.setGroup(true);
        ok(l -> bare.delete(b, l));
    }

    @Test
    public void blockingAndUserInfo() {
        MilatroClient a = connect("a"), b = connect("b"), c = connect("c");
        Conversation one = create(a, null, "b");
        ok(l -> b.blockUser("a", l));
        assertEquals(NOT_ALLOWED, status(l -> one.sendMessage(a, new Message("hi"), l)).code);

        ok(l -> c.preventAddingToGroup("a", l));
        Conversation team = create(a, options("Team", true, false), "b", "c");
        assertEquals(2, team.getParticipants().size());
        assertTrue(this.<List<User>>result(cb -> team.addParticipants(a, users("c"), cb)).isEmpty());

        ok(l -> a.updateUser("Ann", "ann@example.com", "http://avatars/ann.png", l));
        assertEquals("Ann", a.getUser("a").getName());
        // The profile change reaches b without b making any request.
        await("b learns a's name", () -> "Ann".equals(b.getUser("a").getName()));
        assertEquals("http://avatars/ann.png", b.getUser("a").getAvatarUrl());
    }

    @Test
    public void attachmentsUpdateLocallyAndClearDbEmptiesTheStore() {
        MilatroClient a = connect("a");
        connect("b");
        Conversation one = create(a, null, "b");
        send(a, one, "file soon");
        Message local = withText(result(cb -> one.getLocalMessages(a, 10, cb)), "file soon");
        List<MilatroChange> atA = changes(a);
        local.setFileUrl("http://files/1");
        a.updateAttachment(local);
        // The UPDATE carries the same Message instance that was passed in.
        change(atA, MilatroChange.Type.UPDATE, Message.class, m -> m == local);
        assertEquals("http://files/1", withText(result(cb -> one.getLocalMessages(a, 10, cb)), "file soon").getFileUrl());

        a.clearDb();
        // After clearDb, the local lookup finds nothing.
        assertEquals(-3, error(cb -> a.getLocalConversations("a", cb)).code);
    }

    // ---- rules

    @Test
    public void distinctConversationsAreFoundAgain() {
        MilatroClient a = connect("a");
        connect("b");
        Conversation first = create(a, options("", false, true), "b");
        Conversation again = create(a, options("", false, true), "b");
        Conversation other = create(a, options("", false, false), "b");
        // A second distinct request with the same participants returns the first conversation, and
        // its creator. A non-distinct one is new.
        assertEquals(first.getId(), again.getId());
        assertEquals(first.getCreator(), again.getCreator());
        assertFalse(first.getId().equals(other.getId()));
    }

    @Test
    public void sequencesCountPerConversationAndHistoryAndDeletedMessagesLoadOnRequest() {
        MilatroClient a = connect("a"), b = connect("b"), c = connect("c");
        Conversation team = create(a, options("Team", true, false), "b");
        Conversation other = create(a, null, "c");
        send(a, team, "one", "two");
        send(a, other, "x");
        List<Message> loaded = result(cb -> team.getLastMessages(a, 10, cb));
        // The first message precedes "one" and "two", so the sequences run 1, 2, 3. The other
        // conversation counts on its own, and "x" is its sequence 2.
        assertEquals(Arrays.asList(1L, 2L, 3L), loaded.stream().map(Message::getSequence).collect(Collectors.toList()));
        assertEquals(2L, this.<List<Message>>result(cb -> other.getLastMessages(a, 1, cb)).get(0).getSequence());

        this.<List<User>>result(cb -> team.addParticipants(a, users("c"), cb));
        Conversation atC = of(c, team.getId());
        // c joined later. The plain call gives -3, while the call with the last flag true loads
        // all three earlier messages.
        assertEquals(-3, error(cb -> atC.getLastMessages(c, 10, cb)).code);
        assertEquals(3, this.<List<Message>>result(cb -> atC.getLastMessages(c, 10, false, false, true, cb)).size());
        // After sequence 2 comes "two", and the one message before 3 is "one".
        assertEquals(Arrays.asList("two"), texts(result(cb -> atC.getMessagesAfter(c, 2, 10, false, false, true, cb))));
        assertEquals(Arrays.asList("one"), texts(result(cb -> atC.getMessagesBefore(c, 3, 1, false, false, true, cb))));

        Conversation atB = of(b, team.getId());
        ok(l -> b.deleteMessages(team.getId(), new JSONArray().put(loaded.get(1).getId()), l));
        List<Message> deleted = result(cb -> atB.getLastMessages(b, 10, true, true, false, cb));
        // With the first two flags true, only the deleted "one" comes back, marked deleted. With
        // the second flag false, one message with empty text comes back.
        assertEquals(Arrays.asList("one"), texts(deleted));
        assertTrue(deleted.get(0).isDeleted());
        assertEquals(Arrays.asList(""), texts(result(cb -> atB.getLastMessages(b, 10, true, false, false, cb))));
        // By ids, each message carries its own deleted flag.
        List<Message> byId = result(cb -> atB.getMessages(b, new String[]{loaded.get(1).getId(), loaded.get(2).getId()}, cb));
        assertEquals(Arrays.asList(true, false), byId.stream().map(Message::isDeleted).collect(Collectors.toList()));
    }

    @Test
    public void aVideoThatGivesNoThumbnailIsSentWithoutOne() throws Exception {
        MilatroClient a = connect("a");
        connect("b");
        Conversation one = create(a, null, "b");
        File clip = File.createTempFile("clip", ".mp4");
        Files.write(clip.toPath(), "no media".getBytes(StandardCharsets.UTF_8));
        Message video = new Message(Message.Type.VIDEO);
        video.setFilePath(clip.getPath());
        ok(l -> one.sendMessage(a, video, l));
        // The file holds no media, so the send succeeds and the thumbnail stays empty.
        assertEquals("", video.getThumbnail());
    }

    @Test
    public void lookupsTryTheLocalStoreBeforeTheServerAndReportWhatIsMissing() {
        MilatroClient a = connect("a"), c = connect("c");
        connect("b");
        Conversation one = create(a, null, "b");
        a.disconnect();
        // After disconnecting, a still finds its conversation in the local store.
        assertEquals(one.getId(), of(a, one.getId()).getId());

        // c is not in the conversation, the id is unknown, c has no one-to-one with a, and its
        // store and unread list are empty, so each lookup gives -3.
        assertEquals(-3, error(cb -> c.getConversation(one.getId(), cb)).code);
        assertEquals(-3, error(cb -> c.getConversationFromServer("nothing", cb)).code);
        assertEquals(-3, error(cb -> c.getConversationByUserId("a", cb)).code);
        assertEquals(-3, error(cb -> c.getLocalConversations("c", cb)).code);
        assertEquals(-3, error(cb -> c.getLastUnreadConversations(10, cb)).code);
        // A client that never connected cannot send the request, which gives -1.
        assertEquals(-1, error(cb -> newClient().createConversation(users("a"), cb)).code);
    }

    @Test
    public void theServersRulesComeBackAsErrors() {
        MilatroClient a = connect("a"), b = connect("b");
        Conversation one = create(a, null, "b");
        send(a, one, "mine");
        Message mine = this.<List<Message>>result(cb -> of(b, one.getId()).getLastMessages(b, 1, cb)).get(0);

        // b may not edit or revoke a's message, a one-to-one conversation takes no new
        // participants, and an unknown conversation gives NOT_FOUND.
        assertEquals(NOT_ALLOWED, status(l -> mine.edit(b, "yours", l)).code);
        assertEquals(NOT_ALLOWED, status(l -> b.revokeMessages(one.getId(), new JSONArray().put(mine.getId()), true, l)).code);
        assertEquals(NOT_ALLOWED, error(cb -> one.addParticipants(a, users("c"), cb)).code);
        Conversation elsewhere = new Conversation();
        elsewhere.setId("conv-404");
        elsewhere.setClientId("a");
        assertEquals(NOT_FOUND, status(l -> elsewhere.sendMessage(a, new Message("lost"), l)).code);
        assertEquals(NOT_FOUND, error(cb -> elsewhere.getLastMessages(a, 1, cb)).code);
        // A message that was never sent cannot be marked read, which gives -1.
        assertEquals(-1, status(l -> new Message("unsent").markAsRead(a, l)).code);
        // An empty revoke ends at its own error: nothing is sent, so no answer follows (the next
        // request's answer comes after any answer to it).
        Status empty = new Status();
        a.revokeMessages(one.getId(), new JSONArray(), true, empty);
        send(a, one, "after");
        // After the later send has been answered, the empty revoke still has exactly one reply.
        assertEquals(1, empty.answers);
    }
}
