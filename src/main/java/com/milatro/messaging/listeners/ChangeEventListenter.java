/*
 * A single callback that receives one MilatroChange for each change.
 */
package com.milatro.messaging.listeners;

import com.milatro.messaging.MilatroChange;

/**
 * Told of every conversation, message and user that is inserted, updated or deleted.
 */
public interface ChangeEventListenter {
    void onChangeEvent(MilatroChange change);
}
