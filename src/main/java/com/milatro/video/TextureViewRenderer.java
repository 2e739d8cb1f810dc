// Stand-in for the SDK's own renderer here: it keeps a renderer's state and draws nothing (the WebRTC stand-in has no frames).
package com.milatro.video;

import android.content.Context;
import android.view.TextureView;

import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.VideoSink;

/**
 * A TextureView that is added to a video track as its sink: the TextureView counterpart of
 * org.webrtc.SurfaceViewRenderer, for layouts where a SurfaceView does not fit (a view that is
 * moved, scaled, faded or overlapped like any other). It keeps the EGL context it is initialized
 * with, which WebRtcFactory shares with the codecs, and its scaling settings.
 * MilatroVideoTrack.getView2 makes it and renderView2 attaches it.
 */
public class TextureViewRenderer extends TextureView implements VideoSink {
    /**
     * Set by init, cleared by release: the renderer draws only in between.
     */
    public EglBase.Context sharedContext;
    /**
     * Null before init and after release, like sharedContext.
     */
    public RendererCommon.RendererEvents rendererEvents;
    /**
     * False until setEnableHardwareScaler sets it; release leaves it as it is.
     */
    public boolean hardwareScaler;
    public RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;

    /**
     * Only builds the view; the renderer holds no EGL context until init.
     */
    public TextureViewRenderer(Context context) {
        super(context);
    }

    /**
     * Nothing is checked: calling init again replaces both values, and a null context is accepted.
     */
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        this.sharedContext = sharedContext;
        this.rendererEvents = rendererEvents;
    }

    /**
     * The scaling settings survive, so a later init keeps the last scaler flag and scaling type.
     */
    public void release() {
        sharedContext = null;
        rendererEvents = null;
    }

    public void setEnableHardwareScaler(boolean enabled) {
        hardwareScaler = enabled;
    }

    /**
     * Any ScalingType is stored as given, null included, and it replaces the SCALE_ASPECT_BALANCED
     * default.
     */
    public void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
    }
}
