/*
 * A plain holder with no setters, so its public fields are set directly; the two flags start false
 * and name starts null.
 */
package com.milatro.messaging;

/**
 * Options of a new conversation: its name, and whether it is a group and distinct.
 */
public class ConversationOptions {
    public String name;
    public boolean group;
    public boolean distinct;

    public String getName() {
        return name;
    }

    public boolean isGroup() {
        return group;
    }

    public boolean isDistinct() {
        return distinct;
    }
}
