/*
 * Gives each implementation a kind tag with a short code: 0 for conversations, 1 for messages and
 * 2 for users.
 */
package com.milatro.messaging;

/**
 * Common type for conversations, messages and users, so that one MilatroChange can carry any of
 * them.
 */
public interface MilatroObject {
    enum Type {
        CONVERSATION(0),
        MESSAGE(1),
        USER(2);

        public final short value;

        Type(int value) {
            this.value = (short) value;
        }

        /**
         * The tests run Conversation, Message, User in order, so the first matching type wins. For
         * null every instanceof fails, and getClass in the message throws NullPointerException.
         */
        public static Type fromObject(MilatroObject object) {
            if (object instanceof Conversation) {
                return CONVERSATION;
            } else if (object instanceof Message) {
                return MESSAGE;
            } else if (object instanceof User) {
                return USER;
            } else {
                throw new IllegalArgumentException("Invalid object type: " + object.getClass());
            }
        }

        public short getValue() {
            return value;
        }
    }
}
