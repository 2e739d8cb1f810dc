package com.milatro.call;

import com.milatro.listener.StatusListener;
import com.milatro.video.MilatroVideo;
import com.milatro.video.MilatroVideoTrack;

/**
 * Replaces the call's published local track with a new audio and video track without screen share.
 * Nothing happens while the call has no room.
 */
public class MilatroCall2$1 implements Runnable
{
    public final MilatroCall2 this$0;
    
    public MilatroCall2$1(final MilatroCall2 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public void run() {
        if (this$0.room != null) {
            // Drop the previously published local track before publishing a new one
            if (this$0.localVideoTrack != null) {
                this$0.room.unpublish(this$0.localVideoTrack, new StatusListener() {
                    @Override
                    public void onSuccess() {
                    }
                });
            }
            final MilatroVideoTrack.Options options = new MilatroVideoTrack.Options();
            options.audio(true);
            options.video(true);
            options.screen(false);
            this$0.localVideoTrack = MilatroVideo.createLocalVideoTrack(this$0.client.getContext(), options);
            // The new track takes the call's current mute flag before publishing, so a muted call
            // stays muted after the swap.
            this$0.localVideoTrack.mute(this$0.muted);
            this$0.room.publish(this$0.localVideoTrack, new MilatroCall2$1$1(this));
        }
    }
}
