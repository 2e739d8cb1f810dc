package com.milatro.call;

import org.webrtc.PeerConnection;

/**
 * Asks the call's peer connection for stats. Without a media track or peer connection, the
 * listener is never called.
 */
public class MilatroCall2$17 implements Runnable
{
    public final MilatroCall2.CallStatsListener val$listener;
    public final MilatroCall2 this$0;
    
    public MilatroCall2$17(final MilatroCall2 this$0, final MilatroCall2.CallStatsListener val$listener) {
        this.this$0 = this$0;
        this.val$listener = val$listener;
    }
    
    @Override
    public void run() {
        PeerConnection peerConnection;
        if (this$0.mediaTrack != null && (peerConnection = this$0.mediaTrack.getPeerConnection()) != null) {
            peerConnection.getStats(new MilatroCall2$17$1(this));
        }
    }
}
