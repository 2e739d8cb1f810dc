/*
 * Like StatusListener, except that onSuccess receives a typed result; onError does nothing unless
 * overridden.
 */
package com.milatro.messaging.listeners;

import com.milatro.exception.MilatroError;

/**
 * Completion callback of a request that returns a result.
 */
public abstract class CallbackListener<T> {
    public abstract void onSuccess(T result);

    public void onError(MilatroError error) {
    }
}
