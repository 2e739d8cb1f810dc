/*
 * Media projection callback whose stop handling only runs the base class behaviour.
 */
package app.webrtc;

import android.media.projection.MediaProjection;

public class ScreenCaptureCallback extends MediaProjection.Callback {

    public ScreenCaptureCallback() {
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
