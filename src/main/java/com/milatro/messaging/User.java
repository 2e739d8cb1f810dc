/*
 * Keeps a user's fields, all settable after construction except the id, which only the constructor
 * sets; role stays null until setRole is called. Role maps the server's role string to an enum
 * constant and carries a short numeric value for each role.
 */
package com.milatro.messaging;

import java.io.Serializable;

/**
 * A chat user: id, display name, avatar and role in a conversation.
 */
public class User implements Serializable, MilatroObject {
    public String userId;
    public String name;
    public String avatarUrl;
    public Role role;

    public User(String userId) {
        this.userId = userId;
    }

    public enum Role {
        MEMBER(0), ADMIN(1);

        /**
         * MEMBER holds 0 and ADMIN 1, narrowed to short by the constructor.
         */
        public final short value;

        Role(int value) {
            this.value = (short) value;
        }

        public short getValue() {
            return value;
        }

        /**
         * The server names roles "admin" and "member"; anything but "admin" is a member.
         */
        public static Role getRole(String role) {
            // equalsIgnoreCase is called on the constant, so null gives MEMBER without failing,
            // and "Admin" or "ADMIN" gives ADMIN.
            return "admin".equalsIgnoreCase(role) ? ADMIN : MEMBER;
        }
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setRole(Role role) {
        this.role = role;
    }
}
