package com.milatro.call;

import java.math.BigInteger;
import java.util.Map;

import org.webrtc.RTCStats;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;

/**
 * Turns a WebRTC stats report into one call stats snapshot. Inbound audio and video entries are
 * found by key prefix.
 */
public class MilatroCall2$17$1 implements RTCStatsCollectorCallback
{
    public final MilatroCall2$17 this$1;
    
    public MilatroCall2$17$1(final MilatroCall2$17 this$1) {
        this.this$1 = this$1;
    }
    
    @Override
    public void onStatsDelivered(final RTCStatsReport rtcStatsReport) {
        // Without a stats map the listener is never called.
        if (rtcStatsReport.getStatsMap() == null) {
            return;
        }
        final MilatroCall2.MilatroCallStats listener = new MilatroCall2.MilatroCallStats();
        // The timestamp is taken from the local clock when the stats arrive, not from the report.
        listener.timeStamp = System.currentTimeMillis();
        for (final Map.Entry<String, RTCStats> entry : rtcStatsReport.getStatsMap().entrySet()) {
            // If several entries share a prefix, the last one iterated overwrites the earlier
            // values.
            if (entry.getKey().startsWith("RTCInboundRTPAudioStream")) {
                // The byte count arrives as a BigInteger and the packet count as a Long. intValue
                // keeps only their low 32 bits.
                listener.callBytesReceived = ((BigInteger)((RTCStats)entry.getValue()).getMembers().get("bytesReceived")).intValue();
                listener.callPacketsReceived = ((Long)((RTCStats)entry.getValue()).getMembers().get("packetsReceived")).intValue();
                listener.callPacketsLost = (Integer)((RTCStats)entry.getValue()).getMembers().get("packetsLost");
            }
            if (entry.getKey().startsWith("RTCInboundRTPVideoStream")) {
                listener.videoBytesReceived = ((BigInteger)((RTCStats)entry.getValue()).getMembers().get("bytesReceived")).intValue();
                listener.videoPacketsReceived = ((Long)((RTCStats)entry.getValue()).getMembers().get("packetsReceived")).intValue();
                listener.videoPacketsLost = (Integer)((RTCStats)entry.getValue()).getMembers().get("packetsLost");
            }
        }
        this.this$1.val$listener.onCallStats(listener);
    }
}
