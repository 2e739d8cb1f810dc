/*
 * Holds a queue's id and name as a serializable bean whose public fields are also reachable
 * through plain getters and setters.
 */
package com.milatro.messaging;

import java.io.Serializable;

public class Queue implements Serializable {
    public String id;
    public String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
