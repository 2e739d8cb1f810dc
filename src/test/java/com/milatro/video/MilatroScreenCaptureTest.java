package com.milatro.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;

import com.milatro.messaging.listeners.CallbackListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.webrtc.ScreenCapturerAndroid;

/**
 * Screen capture from a plain Activity. The AppCompatActivity constructor cannot run under
 * Robolectric here (appcompat needs an app's generated R classes), so it is not tested.
 */
@RunWith(RobolectricTestRunner.class)
public class MilatroScreenCaptureTest {

    @Test
    public void startCaptureAsksForTheScreenAndCreateCaptureGivesAScreenTrack() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MilatroScreenCapture capture = new MilatroScreenCapture.Builder().buildWithActivity(activity);
        List<MilatroVideoTrack> tracks = new ArrayList<>();

        capture.startCapture(7, new CallbackListener<MilatroVideoTrack>() {
            @Override
            public void onSuccess(MilatroVideoTrack track) {
                tracks.add(track);
            }
        });

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(7, started.requestCode);
        Intent expected = ((MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE))
                .createScreenCaptureIntent();
        assertTrue(expected.filterEquals(started.intent));
        assertTrue(tracks.isEmpty());

        // The app hands over the result data it got in onActivityResult.
        capture.createCapture(new Intent());

        assertEquals(1, tracks.size());
        MilatroVideoTrack track = tracks.get(0);
        assertSame(capture.track, track);
        assertEquals(MilatroVideoTrack.TrackType.SCREEN, track.trackType);
        assertTrue(track.isLocal() && track.isScreenCapture());
        // Capture runs at the window size found by the constructor.
        ScreenCapturerAndroid capturer = (ScreenCapturerAndroid) track.videoCapturer;
        assertTrue(capturer.capturing && capturer.width > 0);
        assertEquals(capture.dimensions.width, capturer.width);
        assertEquals(capture.dimensions.height, capturer.height);
    }
}
