/*
 * Pairs an object with the kind of change made to it, so one change record can carry a
 * conversation, message or user. The object's kind is worked out once at construction and stored
 * next to it.
 */
package com.milatro.messaging;

import java.io.Serializable;

public class MilatroChange implements Serializable {
    public enum Type {
        INSERT(0),
        UPDATE(1),
        DELETE(2);

        public final short value;

        Type(int value) {
            this.value = (short) value;
        }

        public short getValue() {
            return value;
        }
    }

    public Type changeType;
    public MilatroObject.Type objectType;
    public MilatroObject object;

    /**
     * The object must be a Conversation, Message or User: anything else makes fromObject throw
     * IllegalArgumentException, and null throws NullPointerException.
     */
    public MilatroChange(Type changeType, MilatroObject object) {
        this.changeType = changeType;
        this.object = object;
        this.objectType = MilatroObject.Type.fromObject(object);
    }

    public Type getChangeType() {
        return changeType;
    }

    public MilatroObject.Type getObjectType() {
        return objectType;
    }

    public MilatroObject getObject() {
        return object;
    }
}
