/*
 * Exercises ChatDatabase under Robolectric with a fresh object per test. Messages are inserted for
 * two local users, then found, updated and saved by local or server id, moved forward by reports,
 * and read back in pages. setUp clears the static singleton before each getInstance call, so no
 * object from an earlier test is reused. The helpers build rows in conversation c1, and each test
 * reads them back through the store's public methods. One check on the participants table uses raw
 * SQL.
 */
package app.core.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.User;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The store's rules that the chat handlers rely on and that a server round trip does not single
 * out: rows per local user, lookups by local then server id, forward-only states, ordering.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatDatabaseTest {
    private ChatDatabase db;

    @Before
    public void setUp() throws Exception {
        // The instance field is not public, so it is reached by reflection and set to null,
        // letting every test start getInstance from null.
        Field field = ChatDatabase.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
        db = ChatDatabase.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Builds an unsent message in c1 owned by local user clientId, with no server id or sequence;
     * the text comes from localId, so L1 gives "text L1".
     */
    private static Message message(String clientId, String localId, long createdAt) {
        Message m = new Message("text " + localId);
        m.conversationId = "c1";
        m.clientId = clientId;
        m.localId = localId;
        m.createdAt = createdAt;
        m.state = Message.State.SENDING;
        return m;
    }

    /**
     * Builds conversation c1 with a NORMAL channel for local user clientId; the conversation test
     * gives c1 updateAt 100 and c0 updateAt 50.
     */
    private static Conversation conversation(String clientId, long updateAt) {
        Conversation conv = new Conversation();
        conv.id = "c1";
        conv.clientId = clientId;
        conv.updateAt = updateAt;
        conv.channelType = Conversation.ChannelType.NORMAL;
        return conv;
    }

    @Test
    public void sentMessageIsFoundByLocalIdThenByServerIdPerUser() {
        // The same local id is used for two local users, so their rows are told apart only by
        // clientId and every lookup must name the user.
        db.insertMessage(message("alice", "L1", 100));
        db.insertMessage(message("bob", "L1", 100));

        // The send reply: found by local id, given its server id and sequence.
        Message sent = db.getMessage("c1", "L1", "alice", true);
        // The true flag looked the message up by local id; the reply's server id, sequence and
        // state are written back through updateMessage.
        sent.id = "m1";
        sent.sequence = 7;
        sent.state = Message.State.SENT;
        db.updateMessage(sent);

        // A page loaded from the server, or a push, finds it by server id and does not duplicate it.
        Message loaded = db.getMessage("c1", "m1", "alice", false);
        assertEquals(Message.State.SENT, loaded.state);
        assertEquals(7, loaded.sequence);
        // Clearing localId and changing the text makes this look like a server copy. saveMessage
        // must match it to the existing row by server id m1, so the count stays 1 and sequence 7
        // returns the edit.
        loaded.localId = "";
        loaded.text = "edited";
        db.saveMessage(loaded);
        assertEquals(1, db.getMessages(10, "c1", "alice").size());
        assertEquals("edited", db.getMessage("c1", "alice", 7).text);
        // Bob's row with the same local id is untouched.
        assertNull(db.getMessage("c1", "L1", "bob", true).id);
    }

    @Test
    public void reportsMoveSequencedMessagesForwardOnly() {
        // Four sent messages with sequences 0 to 3, the last already READ; the received message
        // added next has sequence 4 and keeps SENDING from the helper.
        for (int seq = 0; seq <= 3; seq++) {
            Message m = message("alice", "L" + seq, 100 + seq);
            m.sequence = seq;
            m.state = seq == 3 ? Message.State.READ : Message.State.SENT;
            db.insertMessage(m);
        }
        Message received = message("alice", "R", 200);
        received.sequence = 4;
        received.msgType = Message.MsgType.RECEIVE;
        db.insertMessage(received);
        // Gives alice a participant row in c1, which the read report further down updates.
        db.insertParticipant("c1", "alice", 4, 0, User.Role.MEMBER);

        // The first report covers SEND messages only: sequence 2 goes from SENT to DELIVERED, 3
        // keeps READ and 0 keeps SENT.
        db.updateMessagesState(1, 3, "c1", "alice", Message.MsgType.SEND.value);
        // seq 0 has not been sent yet; seq 3 was READ already and stays so.
        assertEquals(Message.State.SENT, db.getMessage("c1", "L0", "alice", true).state);
        assertEquals(Message.State.DELIVERED, db.getMessage("c1", "alice", 2).state);
        assertEquals(Message.State.READ, db.getMessage("c1", "alice", 3).state);
        // Sequence 4 is a RECEIVE message, so a report limited to SEND leaves it untouched.
        assertEquals(Message.State.SENDING, db.getMessage("c1", "alice", 4).state);

        // The user's own read report also moves its participant row's seen sequence.
        db.insertMessageReport(2, 4, "c1", "alice", Message.MsgType.RECEIVE.value);
        assertEquals(Message.State.READ, db.getMessage("c1", "alice", 4).state);
        assertEquals(Message.State.DELIVERED, db.getMessage("c1", "alice", 2).state);
        // No method used here reads the seen sequence back, so it is checked with raw SQL; the
        // cursor is closed after the check.
        Cursor c = db.getReadableDatabase().rawQuery(
                "SELECT last_msg_seen_seq FROM participants WHERE conversation_id = ? AND user_id = ?", new String[]{"c1", "alice"});
        assertTrue(c.moveToFirst());
        assertEquals(4, c.getLong(0));
        c.close();
    }

    @Test
    public void conversationsArePerLocalUserWithSharedParticipants() {
        // insertConversation returns the new row id, which later comes back as the conversation's
        // version.
        long aliceRow = db.insertConversation(conversation("alice", 100));
        Conversation older = conversation("alice", 50);
        older.id = "c0";
        older.channelType = Conversation.ChannelType.LIVECHAT;
        db.insertConversation(older);
        // Conversations are kept per local user: alice's c1 is invisible to bob until bob saves
        // his own copy.
        assertNull(db.getConversation("c1", "bob"));
        Conversation bobs = conversation("bob", 100);
        db.saveConversation(bobs, "bob");
        // saveConversation sets version on the object passed in; bob's row is stored after alice's
        // two, and its version is larger than alice's first row id.
        assertTrue(bobs.version > aliceRow);

        db.insertParticipant("c1", "alice", 0, 0, User.Role.ADMIN);
        db.insertParticipant("c1", "bob", 0, 0, User.Role.MEMBER);
        // A second insert and an update keep the stored role.
        db.insertParticipant("c1", "alice", 5, 5, User.Role.MEMBER);
        db.updateParticipant("c1", "alice", 6, 6);
        User alice = new User("alice");
        alice.name = "Alice";
        // The stored user supplies the display name that the participant list read back below
        // shows for alice.
        db.insertUser(alice);

        Conversation conv = db.getConversation("c1", "alice");
        assertEquals((int) aliceRow, conv.version);
        assertEquals(Conversation.ChannelType.NORMAL, conv.channelType);
        assertNull(conv.lastMsgType);
        // Participant rows are shared by all local users of c1, so alice's copy lists both alice
        // and bob, alice first.
        List<User> participants = conv.getParticipants();
        assertEquals(2, participants.size());
        assertEquals("Alice", participants.get(0).name);
        assertEquals(User.Role.ADMIN, participants.get(0).role);
        assertEquals("bob", participants.get(1).userId);

        // alice's list holds c1 then c0; getLiveChat finds one conversation with true and none
        // with false.
        List<Conversation> list = db.getConversations("alice");
        assertEquals("c1", list.get(0).id);
        assertEquals("c0", list.get(1).id);
        assertEquals(1, db.getLiveChat("alice", true).size());
        assertTrue(db.getLiveChat("alice", false).isEmpty());

        // Removing alice shows through bob's copy as well, because participants are not per local
        // user.
        db.removeParticipants("c1", new String[]{"alice"});
        assertFalse(db.hasParticipant("c1", "alice"));
        assertEquals(1, db.getConversation("c1", "bob").getParticipants().size());
    }

    @Test
    public void localPagesAreTheNewestOldestFirst() {
        // Four messages with sequences 1 to 4, server ids m1 to m4 and createdAt 100 to 400.
        for (int i = 1; i <= 4; i++) {
            Message m = message("alice", "L" + i, i * 100);
            m.id = "m" + i;
            m.sequence = i;
            db.insertMessage(m);
        }
        // A page of 2 holds the two newest messages, m3 and m4, returned oldest first.
        List<Message> page = db.getMessages(2, "c1", "alice");
        assertEquals("m3", page.get(0).id);
        assertEquals("m4", page.get(1).id);
        assertEquals("m4", db.getLastMessage("c1", "alice").id);
        assertEquals(4, db.getLastSeq("c1", "alice"));
        // With no rows for bob, getLastSeq gives 0 and getMessages gives an empty list.
        assertEquals(0, db.getLastSeq("c1", "bob"));
        assertTrue(db.getMessages(2, "c1", "bob").isEmpty());

        // Takes the largest createdAt among the given server ids: m2 at 200 and m4 at 400 give
        // 400. Once m4 is deleted, the lookup for m4 alone gives 0.
        assertEquals(400, db.getLatestServerCreatedAt("c1", "alice", new String[]{"m2", "m4"}));
        db.deleteMessages("c1", "alice", new String[]{"m2", "m4"});
        assertEquals("m3", db.getLastMessage("c1", "alice").id);
        assertEquals(0, db.getLatestServerCreatedAt("c1", "alice", new String[]{"m4"}));
    }
}
