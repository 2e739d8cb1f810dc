/*
 * Obtains the user's consent for screen capture and turns the granted result into a local
 * screen-sharing MilatroVideoTrack. Both constructors prepare a track flagged as local screen
 * capture, with audio and video off, and compute the capture dimensions. The AppCompatActivity
 * constructor also registers a result launcher, so startCapture(listener) completes on its own.
 * With the Activity constructor, the caller calls startCapture(requestCode, listener) and then
 * passes the returned Intent to createCapture. In either path the stored captureListener receives
 * the track once it is initialized.
 */
package com.milatro.video;

import app.webrtc.ScreenCaptureCallback;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowInsets;
import android.view.WindowMetrics;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;

import com.milatro.messaging.listeners.CallbackListener;

import org.webrtc.ScreenCapturerAndroid;

/**
 * MediaProjection and its manager exist only from API 21, hence the requirement.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class MilatroScreenCapture {

    public MilatroVideoTrack track;
    public ActivityResultLauncher<Intent> launcher;
    public MediaProjectionManager projectionManager;
    public CallbackListener<MilatroVideoTrack> captureListener;
    public VideoDimensions dimensions;
    public Activity activity;

    /**
     * Sets launcher, which startCapture(captureListener) relies on; registerForActivityResult must
     * run before the activity is started, so build this during onCreate.
     */
    public MilatroScreenCapture(AppCompatActivity activity) {
        track = new MilatroVideoTrack();
        track.setLocal(true);
        track.setAudioEnabled(false);
        track.setVideoEnabled(false);
        track.setScreenCapture(true);
        track.setTrackType(MilatroVideoTrack.TrackType.SCREEN);

        // From API 30 the size is the current window bounds minus the system bar insets; for
        // example, 1080x2400 with 80 at the top and 48 at the bottom gives 1080x2272.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics windowMetrics = activity.getWindowManager().getCurrentWindowMetrics();
            Insets insets = windowMetrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
            int width = windowMetrics.getBounds().width() - insets.left - insets.right;
            int height = windowMetrics.getBounds().height() - insets.top - insets.bottom;
            dimensions = new VideoDimensions(width, height);
        } else {
            // Before API 30 the full real display size is halved, so 1080x2400 becomes 540x1200.
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            dimensions = new VideoDimensions(metrics.widthPixels / 2, metrics.heightPixels / 2);
        }
        
        launcher = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                // A denied or cancelled request is ignored, and the listener is not called.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    track.initializeScreen(activity, dimensions, new ScreenCapturerAndroid(result.getData(), new ScreenCaptureCallback()));
                    if (captureListener != null) {
                        captureListener.onSuccess(track);
                    }
                }
            }
        });
        projectionManager = (MediaProjectionManager) activity.getApplication().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    }

    /**
     * Stores the activity for startCapture(requestCode, ...) and createCapture, and registers no
     * launcher, so only that overload works with an instance built this way.
     */
    public MilatroScreenCapture(Activity activity) {
        this.activity = activity;
        track = new MilatroVideoTrack();
        track.setLocal(true);
        track.setAudioEnabled(false);
        track.setVideoEnabled(false);
        track.setScreenCapture(true);
        track.setTrackType(MilatroVideoTrack.TrackType.SCREEN);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics windowMetrics = activity.getWindowManager().getCurrentWindowMetrics();
            Insets insets = windowMetrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
            int width = windowMetrics.getBounds().width() - insets.left - insets.right;
            int height = windowMetrics.getBounds().height() - insets.top - insets.bottom;
            dimensions = new VideoDimensions(width, height);
        } else {
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            dimensions = new VideoDimensions(metrics.widthPixels / 2, metrics.heightPixels / 2);
        }

        projectionManager = (MediaProjectionManager) activity.getApplication().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    }

    public void startCapture(CallbackListener<MilatroVideoTrack> captureListener) {
        this.captureListener = captureListener;
        // Asks the system for capture consent; the result arrives in the launcher callback
        // registered in the constructor.
        launcher.launch(projectionManager.createScreenCaptureIntent());
    }

    public void startCapture(int requestCode, CallbackListener<MilatroVideoTrack> captureListener) {
        this.captureListener = captureListener;
        // The result comes to the activity's onActivityResult under requestCode, and the caller
        // must hand its Intent to createCapture.
        activity.startActivityForResult(projectionManager.createScreenCaptureIntent(), requestCode);
    }

    /**
     * Does not check the result code, so call it only with the data of a RESULT_OK result.
     */
    public void createCapture(Intent data) {
        track.initializeScreen(activity, dimensions, new ScreenCapturerAndroid(data, new MediaProjection.Callback() {
            @Override
            public void onStop() {
                super.onStop();
            }
        }));
        if (captureListener != null) {
            captureListener.onSuccess(track);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static class Builder {
        public Builder() {
        }

        public MilatroScreenCapture buildWithAppCompatActivity(AppCompatActivity activity) {
            return new MilatroScreenCapture(activity);
        }

        public MilatroScreenCapture buildWithActivity(Activity activity) {
            return new MilatroScreenCapture(activity);
        }
    }
}
