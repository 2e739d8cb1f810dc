package com.milatro.call;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

/**
 * Handles the result of publishing the local track. On success the call listener gets the new
 * stream; on failure it gets error code -1.
 */
public class MilatroCall2$1$1 extends StatusListener
{
    public final MilatroCall2$1 this$1;
    
    public MilatroCall2$1$1(final MilatroCall2$1 this$1) {
        this.this$1 = this$1;
    }
    
    @Override
    public void onSuccess() {
        // With no listener attached, the result is dropped.
        if (this$1.this$0.listener != null) {
            this$1.this$0.listener.onLocalStream(this$1.this$0);
        }
    }
    
    @Override
    public void onError(final MilatroError milatroError) {
        if (this$1.this$0.listener != null) {
            this$1.this$0.listener.onError(this$1.this$0, -1, "Can not publish the local video track");
        }
    }
}
