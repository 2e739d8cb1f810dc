/*
 * Checks both launch paths of MilatroScreenCapture. From a plain Activity, the capture starts the
 * media projection intent for a result, and the app passes the result data to createCapture. From
 * an AppCompatActivity built between create and start, delivering the result to the activity is
 * enough. Either way the listener gets exactly one SCREEN track, and its ScreenCapturerAndroid is
 * already capturing at capture.dimensions.
 */
package com.milatro.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;

import androidx.appcompat.app.AppCompatActivity;

import com.milatro.messaging.listeners.CallbackListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SurfaceTextureHelper;

/**
 * Screen capture from a plain Activity and from an AppCompatActivity, which runs on the R classes
 * and resources that the build makes for the test manifest.
 */
@RunWith(RobolectricTestRunner.class)
public class MilatroScreenCaptureTest {

    @Test
    public void startCaptureAsksForTheScreenAndCreateCaptureGivesAScreenTrack() {
        // setup drives the activity through create, start and resume before the capture is built.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MilatroScreenCapture capture = new MilatroScreenCapture.Builder().buildWithActivity(activity);
        List<MilatroVideoTrack> tracks = new ArrayList<>();

        // Request code 7 is any value; it must come back as the requestCode of the launched
        // intent.
        capture.startCapture(7, new CallbackListener<MilatroVideoTrack>() {
            @Override
            public void onSuccess(MilatroVideoTrack track) {
                tracks.add(track);
            }
        });

        // Robolectric records activities started for a result instead of launching them, and
        // returns them with their request codes.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(7, started.requestCode);
        Intent expected = ((MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE))
                .createScreenCaptureIntent();
        // filterEquals compares action, data, type, component and categories but not extras, so
        // this checks the intent's identity only.
        assertTrue(expected.filterEquals(started.intent));
        // No track exists until the permission result arrives.
        assertTrue(tracks.isEmpty());

        // The app hands over the result data it got in onActivityResult.
        capture.createCapture(new Intent());

        assertEquals(1, tracks.size());
        MilatroVideoTrack track = tracks.get(0);
        // The capture keeps the same track object it handed to the listener.
        assertSame(capture.track, track);
        assertEquals(MilatroVideoTrack.TrackType.SCREEN, track.trackType);
        assertTrue(track.isLocal() && track.isScreenCapture());
        // Capture runs at the window size found by the constructor.
        ScreenCapturerAndroid capturer = (ScreenCapturerAndroid) track.videoCapturer;
        assertTrue(capturer.capturing && capturer.width > 0);
        assertEquals(capture.dimensions.width, capturer.width);
        assertEquals(capture.dimensions.height, capturer.height);

        // Stopping the share frees its capture thread.
        SurfaceTextureHelper helper = track.surfaceTextureHelper;
        // Releasing the track stops the capturer and disposes the helper that was read before the
        // call.
        track.release();
        assertFalse(capturer.capturing);
        assertTrue(helper.disposed);
    }

    @Test
    public void appCompatActivityStartCaptureLaunchesTheRequestAndItsResultGivesAScreenTrack() {
        // Only create has run, so the capture is built before the activity has started.
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).create();
        AppCompatActivity activity = controller.get();
        MilatroScreenCapture capture = new MilatroScreenCapture.Builder().buildWithAppCompatActivity(activity);
        // The activity is started only after the capture has been built.
        controller.start();
        List<MilatroVideoTrack> tracks = new ArrayList<>();

        capture.startCapture(new CallbackListener<MilatroVideoTrack>() {
            @Override
            public void onSuccess(MilatroVideoTrack track) {
                tracks.add(track);
            }
        });

        // This launch is read as a plain started activity; no request code is checked.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertTrue(capture.projectionManager.createScreenCaptureIntent().filterEquals(started));
        assertTrue(tracks.isEmpty());

        // Delivers RESULT_OK with an empty data Intent, as if the permission screen had returned
        // it; no createCapture call is needed here.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent());

        assertEquals(1, tracks.size());
        assertSame(capture.track, tracks.get(0));
        assertEquals(MilatroVideoTrack.TrackType.SCREEN, tracks.get(0).trackType);
        ScreenCapturerAndroid capturer = (ScreenCapturerAndroid) tracks.get(0).videoCapturer;
        assertTrue(capturer.capturing && capturer.width > 0);
        // Only the width is compared on this path.
        assertEquals(capture.dimensions.width, capturer.width);
    }
}
