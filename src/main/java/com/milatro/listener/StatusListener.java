/*
 * Only onSuccess must be overridden; onError does nothing unless a subclass overrides it.
 */
package com.milatro.listener;

import com.milatro.exception.MilatroError;

/**
 * Completion callback of a request that returns no result.
 */
public abstract class StatusListener {
    public abstract void onSuccess();

    public void onError(MilatroError error) {
    }
}
